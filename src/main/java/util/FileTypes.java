/*
 * Keeps a registry that maps upper-case file extensions to numeric document types, and answers
 * whether a path names a supported document. The static block fills the shared formats map with
 * nine entries before any method runs. getExtension and isSupported both take the text after the
 * last dot and upper-case it, so matching ignores case.
 */
package util;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * 支持文件类型及其定义
 */
public final class FileTypes {
    /**
     * Type codes run 1 through 9 in declaration order, and isSupported relies on this contiguous
     * PPT..RICHTEXT range.
     */
    private static final int PPT = 1;

    private static final int PPTX = PPT + 1;

    private static final int XLSX = PPTX + 1;

    private static final int XLS = XLSX + 1;

    private static final int DOC = XLS + 1;

    private static final int DOCX = DOC + 1;

    private static final int PDF = DOCX + 1;

    private static final int TEXT = PDF + 1;

    private static final int RICHTEXT = TEXT + 1;

    public static HashMap<String, FormatInfo> formats;

    static {
        formats = new HashMap<String, FormatInfo>();
        addFormat("PPT", PPT);
        addFormat("PPTX", PPTX);
        addFormat("XLSX", XLSX);
        addFormat("XLS", XLS);
        addFormat("DOC", DOC);
        addFormat("DOCX", DOCX);
        addFormat("PDF", PDF);
        addFormat("TXT", TEXT);
        addFormat("RTF", RICHTEXT);

        String exts = calcutateExts();
    }

    /**
     * A null path gives "", a path with no dot gives null, and a trailing dot gives ""; for
     * example "/a/Report.docx" gives "DOCX".
     */
    public static String getExtension(String path) {
        if (null == path) {
            Log.e("handoff-DocumentFileUtils", "path is null!");
            return "";
        }
        int index = path.lastIndexOf(".");
        if (index < 0) {
            return null;
        }
        try {
            return path.substring(index + 1).toUpperCase(Locale.ENGLISH);
        } catch (StringIndexOutOfBoundsException exception) {
            return null;
        }
    }

    public static boolean isSupported(String path) {
        if (null == path) {
            Log.e("handoff-DocumentFileUtils", "path is null!");
            return false;
        }
        FormatInfo formatInfo = null;
        int index = path.lastIndexOf(".");
        if (index >= 0) {
            try {
                String ext = path.substring(index + 1).toUpperCase(Locale.ENGLISH);
                formatInfo = formats.get(ext);
            } catch (StringIndexOutOfBoundsException exception) {
                formatInfo = null;
            }
        }
        // A registered extension still fails if addFormat gave it a type outside 1..9. For
        // example, "x.pdf" maps to 7 and passes, while "x.tar.gz" looks up "GZ" and fails.
        return (formatInfo != null && (formatInfo.type >= PPT && formatInfo.type <= RICHTEXT));
    }

    public static void addFormat(String ext, int type) {
        formats.put(ext, new FormatInfo(type));
    }

    /**
     * Joins the registered extensions with commas in HashMap iteration order, which is
     * unspecified.
     */
    private static String calcutateExts() {
        Iterator<String> it = formats.keySet().iterator();
        StringBuilder exts = new StringBuilder();
        while (it.hasNext()) {
            if (exts.length() > 0) {
                exts.append(',');
            }
            exts.append(it.next());
        }
        return exts.toString();
    }

    public static final class FormatInfo {

        public int type;

        public FormatInfo(int type) {
            this.type = type;
        }

    }
}
