/*
 * Holds a file's URI, display name and thumbnail bitmap together, stored as given without checks.
 */
package handoff.dragdrop;

import android.graphics.Bitmap;
import android.net.Uri;

public final class FileThumbnail
{
    public Uri uri;
    public String name;
    public Bitmap bitmap;

    public FileThumbnail(Uri uri, String name, Bitmap bitmap)
    {
        this.uri = uri;
        this.name = name;
        this.bitmap = bitmap;
    }
}
