/*
 * Handles only the element the parser is positioned on and stores its text in the matching field.
 * Element names it does not know are ignored.
 */
package onehop.sgi;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class SgiXmlParser{

    public String version = "";
    public int length = 0;
    public long source = 0;
    public long sink = 0;

    public final void parseXml(XmlResourceParser parser) throws XmlPullParserException, IOException, NumberFormatException {
        String target;
        // getName is null for text and document events, so those positions are skipped.
        if(parser.getName() != null){
            target = parser.getName();
            switch(target){
                case "sgi_version":
                    // nextText moves the parser on to the element's end tag.
                    version = parser.nextText();
                    break;
                case "sgi_length":
                    target = parser.nextText();
                    if(target != null){
                        length = Integer.parseInt(target);
                    }
                    break;
                case "sgi_source":
                    target = parser.nextText();
                    if (target != null) {
                        // Source and sink are read as binary strings; for example, "1010" gives
                        // 10. More than 63 significant bits, or any digit other than 0 or 1,
                        // throws NumberFormatException.
                        source = Long.parseLong(target,2);
                    }
                    break;
                case "sgi_sink":
                    target = parser.nextText();
                    if (target != null) {
                        sink = Long.parseLong(target,2);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
