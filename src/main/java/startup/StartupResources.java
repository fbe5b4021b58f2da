/*
 * Holds the resource id of the string that StartupManager compares metadata values against.
 */
package startup;

public final class StartupResources
{
    public static final int androidx_startup = 2131689512;
}
