// Stand-in for zxing-android-embedded's IntentResult (AAR not served as a jar here): the text and format a scan returned.
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    /** The scanned text, or null when the scan was cancelled. */
    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents + "\n";
    }
}
