package feature;

/**
 * Holds the PC manager feature bytes the PC sends in its version query, for the rest of the
 * connection to read.
 */
public final class PcFeatures {
    private static volatile byte[] pcManagerFeatures;

    private PcFeatures() {
    }

    public static void setPcManagerFeatures(byte[] features) {
        pcManagerFeatures = features == null ? null : features.clone();
    }
}
