// Stand-in for the AndroidX appcompat AppCompatTextView styleable (AAR not served as a jar here): the app declares no such attributes, so the array is empty.
package attr;

public final class Styleable {
    public static final int[] AppCompatTextView = {};

    public static final int AppCompatTextView_emojiCompatEnabled = 0;

    private Styleable() {
    }
}
