// Stand-in for androidx.appcompat's R (AAR not served as a jar here): the AppCompatTextView styleable; the app declares no such attributes, so the array is empty.
package androidx.appcompat;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] AppCompatTextView = {};

        public static final int AppCompatTextView_emojiCompatEnabled = 0;

        private styleable() {
        }
    }
}
