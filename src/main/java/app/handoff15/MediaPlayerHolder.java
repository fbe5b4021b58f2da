/*
 * Lazily creates one shared holder whose mediaPlayer field callers set and read; getInstance is
 * synchronized, so simultaneous first calls get the same object.
 */
package app.handoff15;

import android.media.MediaPlayer;

public final class MediaPlayerHolder {
    public static MediaPlayerHolder instance;
    public MediaPlayer mediaPlayer;

    /**
     * getInstance
     *
     * @return instance  The instance of MediaPlayerHolder
     */
    public static synchronized MediaPlayerHolder getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHolder();
        }
        return instance;
    }
}
