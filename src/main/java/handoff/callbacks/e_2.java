package handoff.callbacks;

import android.view.inputmethod.InputContentInfo;

/**
 * Content committed by an input method, as handed to {@link d_2#k}. a holds the platform
 * implementation, an {@link a_2}.
 */
public final class e_2 {
    public final Object a;

    public e_2(InputContentInfo info) {
        this.a = new a_2(info);
    }

    /**
     * Wraps the platform InputContentInfo: a() returns it, b() asks the input method for read
     * permission on its content URI.
     */
    public static final class a_2 {
        public final InputContentInfo a;

        public a_2(InputContentInfo info) {
            this.a = info;
        }

        public final Object a() {
            return this.a;
        }

        public final void b() {
            this.a.requestPermission();
        }
    }
}
