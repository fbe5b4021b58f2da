// Stand-in for the AndroidX core library's content-info holder and its builders (obfuscated name, not served as a jar).
package f0;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Content handed to a view: clip, source, link URI and extras. Built through a_2 (API 31 and up)
 * or c_3 (older releases), both behind b_2.
 */
public final class c_2 {
    public final ClipData clip;
    public final int source;
    public Uri linkUri;
    public Bundle extras;

    public c_2(ClipData clip, int source) {
        this.clip = clip;
        this.source = source;
    }

    public interface b_2 {
        c_2 a();

        void b(Bundle extras);

        void c(Uri linkUri);
    }

    public static class c_3 implements b_2 {
        public final c_2 info;

        public c_3(ClipData clip, int source) {
            this.info = new c_2(clip, source);
        }

        @Override
        public c_2 a() {
            return this.info;
        }

        @Override
        public void b(Bundle extras) {
            this.info.extras = extras;
        }

        @Override
        public void c(Uri linkUri) {
            this.info.linkUri = linkUri;
        }
    }

    public static final class a_2 extends c_3 {
        public a_2(ClipData clip, int source) {
            super(clip, source);
        }
    }
}
