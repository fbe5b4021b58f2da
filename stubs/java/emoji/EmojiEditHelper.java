// Stand-in for the AndroidX emoji2 views-integration edit-text helper (AAR not served as a jar here): holds the EditText and its emoji state.
package emoji;

import android.widget.EditText;

public final class EmojiEditHelper {
    public final EmojiConfig config;

    public EmojiEditHelper(EditText editText) {
        this.config = new EmojiConfig(editText);
    }

    public static final class EmojiConfig {
        public final EditText editText;

        public final EmojiState state = new EmojiState();

        public EmojiConfig(EditText editText) {
            this.editText = editText;
        }
    }
}
