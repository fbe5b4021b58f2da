/*
 * Declares indexed character access plus per-index code and flag lookups.
 */
package app.bits;

public interface CharSource {
    int length();
    char charAt(int index);
    CharSequence subSequence(int start, int end);
    int getCode(int index);
    boolean isSet(int index);
}
