// Stand-in for androidx.core ContentInfoCompat (AAR not served as a jar here): content handed to a view, built through its Builder.
package androidx.core.view;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Content handed to a view: clip, source, link URI and extras.
 */
public final class ContentInfoCompat {
    public static final int SOURCE_INPUT_METHOD = 2;

    private final ClipData clip;
    private final int source;
    private Uri linkUri;
    private Bundle extras;

    private ContentInfoCompat(ClipData clip, int source) {
        this.clip = clip;
        this.source = source;
    }

    public ClipData getClip() {
        return this.clip;
    }

    public int getSource() {
        return this.source;
    }

    public Uri getLinkUri() {
        return this.linkUri;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    /** The platform's ContentInfo with the same clip, source, link URI and extras (API 31 and up). */
    public ContentInfo toContentInfo() {
        return new ContentInfo.Builder(this.clip, this.source)
                .setLinkUri(this.linkUri)
                .setExtras(this.extras)
                .build();
    }

    /** The platform's ContentInfo as a ContentInfoCompat (API 31 and up). */
    public static ContentInfoCompat toContentInfoCompat(ContentInfo info) {
        ContentInfoCompat result = new ContentInfoCompat(info.getClip(), info.getSource());
        result.linkUri = info.getLinkUri();
        result.extras = info.getExtras();
        return result;
    }

    public static final class Builder {
        private final ContentInfoCompat info;

        public Builder(ClipData clip, int source) {
            this.info = new ContentInfoCompat(clip, source);
        }

        public Builder setLinkUri(Uri linkUri) {
            this.info.linkUri = linkUri;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.info.extras = extras;
            return this;
        }

        public ContentInfoCompat build() {
            return this.info;
        }
    }
}
