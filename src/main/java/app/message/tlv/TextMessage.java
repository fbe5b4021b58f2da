/*
 * Encodes clipboard text for sending. A ClipData item string becomes one type 1 text chunk, while
 * an HTML string becomes a type 2 HTML chunk followed, for each image it references under
 * /storage/, by a type 3 chunk of the file's bytes and a type 4 chunk of the original path. These
 * are the chunks RichTextMessage's unpacker reads back. Unpacking returns an empty TextMessage
 * without reading the buffer.
 */
package app.message.tlv;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.clipboard.HtmlUtils;
import app.clipboard.ImageFileUtils;
import app.parcel.MessageBuffer;
import app.parcel.Packable;
import app.parcel.ParcelWriter;

import handoff11.HicomApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextMessage is writer of message.
 *
 */
public final class TextMessage extends Packable {
    public static final Unpacker factory = new Packable.Unpacker<TextMessage>() {
        @Override
        public TextMessage unpack(MessageBuffer buffer) {
            TextMessage message = new TextMessage();
            return message;
        }
    };
    public static final int MESSAGE_TYPE = 0x0101;

    public String text;

    public TextMessage() {
        this.messageType = MESSAGE_TYPE;
    }

    @Override
    public void write(MessageBuffer writer) {
        // text is expected to look like "ClipData.Item { T:hello }"; dropping the 18-character
        // prefix and the last two characters gives "hello". Non-empty text shorter than 20
        // characters makes substring throw.
        String tlvText = "";
        if (!TextUtils.isEmpty(text)) {
            tlvText = text.substring(18, text.length() - 2);
        }
        //this text is not a inner application object
        boolean isNotInnerObject = false;
        if (!TextUtils.isEmpty(text)
                && text.startsWith("ClipData.Item { T:")) {
            isNotInnerObject = true;
        }
        if (isNotInnerObject) {
            ParcelWriter parcelWriter = (ParcelWriter) writer;
            parcelWriter.writeString(1, tlvText);
        } else if (HtmlUtils.isHtmlString(text)){
            //into ParcelWritter add fix
            String fixedHtml = HtmlUtils.fixWebpUrls(tlvText);
            // The HTML branch also works on the stripped tlvText rather than on text; if fixing
            // WebP URLs yields an empty string, the stripped text is kept.
            if (!fixedHtml.isEmpty()) {
                tlvText = fixedHtml;
            }
            ParcelWriter parcelWriter = (ParcelWriter) writer;
            parcelWriter.writeString(2, tlvText);
            // get all image paths according to the source label
            ArrayList<String> tmpPaths = new ArrayList<String>();
            if (TextUtils.isEmpty(tlvText)) {
                tmpPaths = new ArrayList<String>(0);
            } else {
                // Collects the quoted src value of each img tag, in upper or lower case, from an
                // NFKC-normalized copy of the HTML; tags without a quoted src are skipped and
                // duplicates are kept.
                final Pattern imgPattern = Pattern.compile("<(img|IMG)(.*?)(>|></img>|/>)");
                Matcher matcher = imgPattern.matcher(Normalizer.normalize(tlvText, Normalizer.Form.NFKC));
                boolean result = matcher.find();

                while (result) {
                    String attributes = matcher.group(2);
                    final Pattern srcPattern = Pattern.compile("(src|SRC)=([\"'])(.*?)([\"'])");
                    Matcher tmpMatcher = srcPattern.matcher(attributes);
                    boolean srcResult = tmpMatcher.find();
                    if (srcResult) {
                        tmpPaths.add(tmpMatcher.group(3));
                    }
                    result = matcher.find();
                }
            }

            for (String imagePath : tmpPaths) {
                // Only paths containing /storage/ get image and path chunks; other references are
                // left in the HTML as they are.
                if (!TextUtils.isEmpty(imagePath) && imagePath.contains("/storage/")) {
                    //add img tag
                    /*get the image to be transferred according to imagePath*/
                    byte[] imgValue = new byte[0];
                    String filePath = "";
                    //get filePath
                    if (TextUtils.isEmpty(imagePath)) {
                        Log.w("ImageManager", "the path of image is invalid.");
                        filePath = "";
                    } else {
                        Uri uri = Uri.parse(imagePath);
                        filePath = uri.getPath();
                        if (filePath == null || !new File(filePath).exists()) {
                            filePath = "";
                        }
                    }
                    //get imgValue
                    if (TextUtils.isEmpty(filePath)) {
                        Log.e("ImageManager", "filePath is empty.");
                    } else {
                        filePath = Normalizer.normalize(filePath, Normalizer.Form.NFKC);
                        if (!ImageFileUtils.isFileNameLegal(filePath)) {
                            Log.e("ImageManager", "filePath is invalid.");
                        } else {
                            FileInputStream fis = null;
                            ByteArrayOutputStream bos = null;
                            try {
                                File file = new File(filePath);
                                file = file.getCanonicalFile();
                                // After normalization, the legality check and canonical
                                // resolution, the real path must still begin with /storage/, so a
                                // path that only contains that segment, or leaves it through .. or
                                // links, is not read.
                                if (!file.getPath().startsWith("/storage/")) {
                                    throw new IOException("image path is not in storage");
                                }
                                fis = new FileInputStream(file);
                                bos = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];

                                int len = 0;
                                // Reads the whole file into memory in 1024-byte steps; any I/O
                                // error leaves imgValue empty.
                                while ((len = fis.read(buffer)) != -1) {
                                    bos.write(buffer, 0, len);
                                }
                                imgValue = bos.toByteArray();
                            } catch (IOException e) {
                                Log.w("ImageManager", "transImageToByte: " + e.getMessage());
                            } finally {
                                ImageFileUtils.closeQuietly(fis);
                                ImageFileUtils.closeQuietly(bos);
                            }
                        }
                    }
                    //wtite into parcelWritter
                    if (imgValue.length != 0) {
                        // The chunk is assembled by hand as one tag byte, the length bytes and the
                        // raw bytes: if encodeLength returns 2 bytes for a 2000-byte image,
                        // chunkLength is 1 + 2 + 2000 = 2003. totalLength grows by the same amount
                        // to stay matched to the buffers list.
                        byte[] valueLen = HicomApi.encodeLength(imgValue.length);
                        int chunkLength = 1 + valueLen.length + imgValue.length;
                        // The tag byte is the first byte HtmlUtils.intToBytes returns for 3.
                        byte[] byteTag = HtmlUtils.intToBytes(3);
                        ByteBuffer byteBuffer = ByteBuffer.allocate(chunkLength).
                                put(byteTag[0]).put(valueLen).put(imgValue);
                        parcelWriter.buffers.add(byteBuffer);
                        parcelWriter.totalLength += chunkLength;
                    }
                    // The path chunk is written even when no bytes were read, so the receiver may
                    // find a type 4 chunk with no type 3 chunk before it.
                    parcelWriter.writeString(4, imagePath);
                }
            }
        } else {
            Log.w("SendInfoNotification", "TLV is not text or html");
        }
    }
}
