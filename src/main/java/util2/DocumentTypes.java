package util2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Document file types for transfer reports: a document is a file whose extension is one the
 * office viewers open (the same extensions OpenFileUtils maps to a document MIME type).
 */
public final class DocumentTypes {
    private static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<>(Arrays.asList(
            "chm", "csv", "xls", "xlt", "xlsm", "xlsx", "xltm", "xltx", "doc", "dot", "rtf", "txt", "xml",
            "docm", "docx", "dotm", "dotx", "pdf", "ppt", "pptx"));

    private DocumentTypes() {
    }

    /**
     * Returns the lower-case extension of the file name, or "" when it has none.
     */
    public static String getDocumentType(String fileName) {
        if (fileName == null) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0 || lastDot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastDot + 1).toLowerCase(Locale.US);
    }

    public static boolean isDocument(String fileName) {
        return DOCUMENT_EXTENSIONS.contains(getDocumentType(fileName));
    }
}
