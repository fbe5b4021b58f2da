/*
 * Holds one int code, set to -1 until a caller assigns it.
 */
package report;

public final class CodeEntry {
    public int code;

    public CodeEntry() {
        this.code = -1;
    }
}
