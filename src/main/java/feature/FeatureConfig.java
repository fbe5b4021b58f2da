package feature;

/**
 * Feature switches of the audio routing code.
 */
public final class FeatureConfig {
    private FeatureConfig() {
    }

    /**
     * Whether the single-sink-to-dual-source audio mode is on (VoIP audio then stays where it is
     * when an audio device comes or goes). No switch for that mode exists in this build, so it is
     * off.
     */
    public static boolean isFeatureEnabled() {
        return false;
    }
}
