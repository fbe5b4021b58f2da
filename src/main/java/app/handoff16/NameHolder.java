/*
 * Mutable holder whose single public string field callers read and reassign directly.
 */
package app.handoff16;

public final class NameHolder {
    public String value;

    public NameHolder(String v){
        value = v;
    }
}
