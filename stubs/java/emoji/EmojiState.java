// Stand-in for the AndroidX emoji2 views-integration text watcher state (AAR not served as a jar here): enabled flag, pending init callback and metadata; no emoji font is loaded.
package emoji;

public final class EmojiState {
    public boolean enabled = true;

    public InitCallback initCallback;

    public Object metadata;

    /**
     * Without an emoji font there is no metadata to register.
     */
    public static void registerMetadata(Object metadata, int loadState) {
    }

    public static class InitCallback {
    }
}
