/*
 * Classifies file names by extension. A static map from upper-case extension to a numeric type
 * code is filled once at class load, and getFileType looks names up in it. isImage and isVideo
 * then test whether the code falls in their category's numeric range. The grouping of the code
 * values, not the map itself, decides the category.
 */
package app.handoff15;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class FileTypes {

    /** Mime type integers of audio files */
    public static final int MIME_MP3 = 1;

    public static final int MIME_M4A = 2;

    public static final int MIME_WAV = 3;

    public static final int MIME_AMR = 4;

    public static final int MIME_AWB = 5;

    public static final int MIME_WMA = 6;

    public static final int MIME_OGG = 7;

    /** Mime type integers of midi files */

    public static final int MIME_MID = 11;

    public static final int MIME_SMF = 12;

    public static final int MIME_IMY = 13;

    /** Mime type integers of video files */

    public static final int MIME_MP4 = 21;

    public static final int MIME_M4V = 22;

    public static final int MIME_3GPP = 23;

    public static final int MIME_3GPP2 = 24;

    public static final int MIME_WMV = 25;

    public static final int MIME_AVI = 26;

    public static final int MIME_MKV = 27;

    public static final int MIME_MPEG = 200;

    public static final int MIME_MOV = 201;

    /** Mime type integers of image files */

    public static final int MIME_JPEG = 31;

    public static final int MIME_GIF = 32;

    public static final int MIME_PNG = 33;

    public static final int MIME_BMP = 34;

    public static final int MIME_WBMP = 35;

    public static final int MIME_WEBP = 36;

    public static final int MIME_HEIF = 37;

    /** Mime type integers of playlist files */

    public static final int MIME_M3U = 41;

    public static final int MIME_PLS = 42;

    public static final int MIME_WPL = 43;

    /**
     * Wraps a single code; register creates a new instance for each extension, so extensions
     * sharing a code still get distinct objects.
     */
    public static final class FileType {

        public int code;

        public FileType(int code) {
            this.code = code;
        }
    }

    /**
     * Keys are upper-case extensions without the dot, and lookups must use the same form.
     */
    public static HashMap<String, FileType> types;

    /**
     * Registering an extension again replaces its earlier entry.
     */
    public static void register(String extension, int code) {
        types.put(extension, new FileType(code));
    }

    static {
        types = new HashMap<String, FileType>();

        /** Audio file types */

        register("MP3", MIME_MP3);

        register("M4A", MIME_M4A);

        register("WAV", MIME_WAV);

        register("AMR", MIME_AMR);

        register("AWB", MIME_AWB);

        register("WMA", MIME_WMA);

        register("OGG", MIME_OGG);

        /** Midi file types */

        register("MID", MIME_MID);

        register("XMF", MIME_MID); // XMF uses the same mime-type as MID

        register("RTTTL", MIME_MID);

        register("SMF", MIME_SMF);

        register("IMY", MIME_IMY);

        /** Video file types */

        register("MP4", MIME_MP4);

        register("M4V", MIME_M4V);

        register("3GP", MIME_3GPP);

        register("3GPP", MIME_3GPP);

        register("3G2", MIME_3GPP2);

        register("3GPP2", MIME_3GPP2);

        register("WMV", MIME_WMV);

        register("AVI", MIME_AVI);

        register("MKV", MIME_MKV);

        register("MPG", MIME_MPEG);

        register("MPEG", MIME_MPEG);

        register("MOV", MIME_MOV);

        /** Image types */

        register("JPG", MIME_JPEG);

        register("JPEG", MIME_JPEG);

        register("GIF", MIME_GIF);

        register("PNG", MIME_PNG);

        register("BMP", MIME_BMP);

        register("WBMP", MIME_WBMP);

        register("WEBP", MIME_WEBP);

        register("HEIC", MIME_HEIF);

        register("HEIF", MIME_HEIF);

        /** Playlist types */

        register("M3U", MIME_M3U);

        register("PLS", MIME_PLS);

        register("WPL", MIME_WPL);

        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = types.keySet().iterator();
        while (keys.hasNext()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(keys.next());
        }
    }

    /**
     * fileName must not be null. The extension is the text after the last dot, so "/a.b/file"
     * yields "B/FILE" and matches nothing. A name with no dot, a name ending in a dot (empty
     * extension) and any unregistered extension all return null.
     */
    public static FileType getFileType(String fileName) {
        FileType type;
        String extension;
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot < 0) {
            return null;
        }
        try {
            // Locale.US keeps upper-casing independent of the device locale; a Turkish locale, for
            // example, would turn "i" into a dotted capital and break matches.
            extension = fileName.substring(lastDot + 1).toUpperCase(Locale.US);
        } catch (StringIndexOutOfBoundsException ex) {
            return null;
        }
        type = types.get(extension);

        return type;
    }

    public static boolean isImage(String fileName) {
        FileType type;
        boolean isImage;
        if ((type = getFileType(fileName)) != null) {
            // Image codes form the contiguous block 31 to 37, so a new image type must get a code
            // inside it.
            isImage = type.code >= MIME_JPEG && type.code <= MIME_HEIF;
        } else {
            isImage = false;
        }
        return isImage;
    }

    public static boolean isVideo(String fileName) {
        FileType type;
        boolean isVideo;
        if ((type = getFileType(fileName)) != null) {
            // Video codes sit in two blocks, 21 to 27 and 200 to 201. "clip.MOV" gives 201 and
            // counts as video, while "song.mp3" gives 1 and does not.
            isVideo = type.code >= MIME_MP4 && type.code <= MIME_MKV
                || type.code >= MIME_MPEG && type.code <= MIME_MOV;
        } else {
            isVideo = false;
        }
        return isVideo;
    }
}
