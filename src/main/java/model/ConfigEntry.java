/*
 * Config record; category starts as "default", priority -1, key null.
 */
package model;

public final class ConfigEntry {
    public String mCategory = "default";
    public String mKey;
    public int mPriority = -1;
}
