/*
 * Decodes a rich-text clipboard message from the TLV chunks a ParcelWriter holds, and encodes only
 * its plain text back. Unpacking takes the first type 1 chunk as text. Only when that text is
 * empty does it read the type 2 HTML and type 5 source-name chunks, then walk type 3 image / type
 * 4 original-path pairs, saving each image under the clipboard directory and rewriting its path
 * inside the HTML. The writer's chunkCount field is the cursor that each later scan reads and
 * advances, so the scans must run in this order on one writer.
 */
package app.message.tlv;

import app.clipboard.ClipboardPaths;
import app.clipboard.HtmlUtils;
import app.clipboard.ImageFileUtils;
import app.parcel.MessageBuffer;
import app.parcel.Packable;
import app.parcel.ParcelChunk;
import app.parcel.ParcelWriter;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Rich text message. The text message is treated as the whole,
 * while rich text is split into several chunks (html, images and their original paths).
 *
 */
public final class RichTextMessage extends Packable {
    /**
     * Reads the chunk list of the buffer cast to ParcelWriter; any other MessageBuffer makes the
     * cast throw ClassCastException.
     */
    public static final Unpacker factory = new Packable.Unpacker<RichTextMessage>() {
        @Override
        public RichTextMessage unpack(MessageBuffer buffer) {
            RichTextMessage message = new RichTextMessage();
            String text = "";

            ParcelWriter parcelWriter = (ParcelWriter) buffer;
            List<ParcelChunk> msgList = parcelWriter.currentChunk;
            if (msgList != null) {
                int length = msgList.size();
                for (int i = 0; i < length; i++) {
                    ParcelChunk msg = parcelWriter.currentChunk.get(i);
                    // Only the first type 1 chunk counts: the loop stops there even when its data
                    // is null, which leaves text empty.
                    if (msg.type == 1) {
                        if (msg.data != null) {
                            text = new String(msg.data, StandardCharsets.UTF_8);
                        } else {
                            Log.w("NBParceler", "readString, tlv value error.");
                        }
                        break;
                    }
                }
            }
            message.text = text;
            message.complete = false;

            if (TextUtils.isEmpty(message.text)) {
                String strHtml = "";
                List<ParcelChunk> list = parcelWriter.currentChunk;
                if (list != null) {
                    int length = list.size();
                    for (int i = 0; i < length; i++) {
                        ParcelChunk tlvHtml = parcelWriter.currentChunk.get(i);
                        // Null chunks and chunks with null data are skipped without moving
                        // chunkCount. Every other chunk moves chunkCount past itself, so after
                        // this loop the cursor sits just after the last chunk handled, or just
                        // after the type 5 chunk that ends the scan.
                        if (tlvHtml != null && tlvHtml.data != null) {
                            if (tlvHtml.type == 2) {
                                String html = new String(tlvHtml.data, StandardCharsets.UTF_8);
                                // An empty HTML chunk stops the scan with strHtml still empty, so
                                // the image loop below ends after its first image pair without
                                // replacing anything.
                                if (TextUtils.isEmpty(html)) {
                                    Log.w("NBParceler", "tlvHtml value is empty");
                                    break;
                                }
                                strHtml = HtmlUtils.fixWebpUrls(html);
                                parcelWriter.chunkCount = i + 1;
                            } else if (tlvHtml.type == 5) {
                                //get srcName
                                parcelWriter.name = new String(tlvHtml.data, StandardCharsets.UTF_8);
                                parcelWriter.chunkCount = i + 1;
                                break;
                            } else {
                                Log.w("NBParceler", "tlvHtml tag is wrong");
                                parcelWriter.chunkCount = i + 1;
                            }
                        }
                    }
                    // Each pass takes one image/path pair starting at the cursor. When no type 3
                    // or type 4 chunk is found, the cursor moves on by one and the pass is
                    // retried, so every pass advances and the loop ends once chunkCount reaches
                    // the list size.
                    while (parcelWriter.chunkCount < length) {
                        byte[] imgValue = new byte[0];
                        //get tlvImage for store value
                        List<ParcelChunk> tlvImgList = parcelWriter.currentChunk;
                        if (null != tlvImgList) {
                            int imageSize = tlvImgList.size();
                            for (int j = parcelWriter.chunkCount; j < imageSize; j++) {
                                ParcelChunk tlvImage = parcelWriter.currentChunk.get(j);
                                if (tlvImage != null && tlvImage.type == 3) {
                                    imgValue = tlvImage.data;
                                    parcelWriter.chunkCount = j + 1;
                                    break;
                                }
                            }
                        }
                        // imgValue keeps its empty initial value when no type 3 chunk lies at or
                        // after the cursor, and becomes null when the chunk found has no data.
                        if (imgValue == null || imgValue.length == 0) {
                            Log.w("NBParceler", "ImgValue is empty");
                            parcelWriter.chunkCount++;
                            continue;
                        }
                        //etaddr add
                        String etaddr = "";
                        List<ParcelChunk> etaddrList = parcelWriter.currentChunk;
                        if (null != etaddrList) {
                            int etaddrSize = etaddrList.size();
                            for (int k = parcelWriter.chunkCount; k < etaddrSize; k++) {
                                ParcelChunk etaddrValue = parcelWriter.currentChunk.get(k);
                                if (etaddrValue != null && etaddrValue.type == 4) {
                                    etaddr = (etaddrValue != null && etaddrValue.data != null)
                                            ? new String(etaddrValue.data, StandardCharsets.UTF_8)
                                            : "";
                                    parcelWriter.chunkCount = k + 1;
                                    break;
                                }
                            }
                        }
                        if (etaddr.length() == 0) {
                            Log.w("NBParceler", "imageOrigPath is empty");
                            parcelWriter.chunkCount++;
                            continue;
                        }
                        //legal image suffix
                        String suffix;
                        // The suffix is whatever follows the last dot; with no dot, lastIndexOf
                        // gives -1 and the whole path is taken. Example: "/x/pic.PNG" gives "PNG",
                        // which matches "png" below; "/x/photo" gives "photo", which is not listed
                        // and becomes "jpg"; "/x/pic." gives an empty suffix, also "jpg".
                        try {
                            suffix = etaddr.substring(etaddr.lastIndexOf(".") + 1);
                        } catch (IndexOutOfBoundsException ex) {
                            Log.e("NBParceler", "failed to get substring: " + ex.getMessage());
                            suffix = null;
                        }
                        if (suffix == null || suffix.isEmpty()) {
                            suffix = "jpg";
                        } else {
                            boolean isLegalType = false;
                            String[] imageTypes = {"jpg", "png", "gif", "tif", "psd", "dng", "nef"};
                            int typeLength = imageTypes.length;
                            for (int l = 0; l < typeLength; l++) {
                                // Lowercasing with the English locale keeps the match independent
                                // of the device locale, and the listed lowercase spelling replaces
                                // the incoming one.
                                if (suffix.toLowerCase(Locale.ENGLISH).equals(imageTypes[l])) {
                                    suffix = imageTypes[l];
                                    isLegalType = true;
                                    break;
                                }
                            }
                            if (!isLegalType) {
                                suffix = "jpg";
                            }
                        }
                        // The name joins the current time in milliseconds and the cursor position
                        // after the path chunk, e.g. 1234_4.png, so the images of one message get
                        // distinct names.
                        StringBuilder filePathBuilder = new StringBuilder();
                        filePathBuilder.append(System.currentTimeMillis()).
                                append("_").
                                append(parcelWriter.chunkCount).
                                append(".").
                                append(suffix);
                        String fileName = filePathBuilder.toString();
                        String imagePrefix = ClipboardPaths.clipboardDir;
                        File dir = new File(imagePrefix);
                        // The result of mkdirs is ignored; if the directory cannot be created,
                        // opening the file below fails and is only logged.
                        dir.mkdirs();
                        StringBuilder filePathTmp = new StringBuilder();
                        filePathTmp.append(imagePrefix).append("/").append(fileName);
                        String filePath = filePathTmp.toString();
                        // only image data of at least 3 bytes is stored
                        if (imgValue.length >= 3 &&
                                !TextUtils.isEmpty(filePath)) {
                            // The path is NFKC-normalized before the legality check and resolved
                            // to its canonical file before opening, while the security label is
                            // applied to the un-normalized path string.
                            String normalizedPath = Normalizer.normalize(filePath, Normalizer.Form.NFKC);
                            if (!ImageFileUtils.isFileNameLegal(normalizedPath)) {
                                Log.e("ImageManager", "transByteToImage path is illegal");
                            } else {
                                FileOutputStream fos = null;
                                try {
                                    File file = new File(normalizedPath);
                                    file = file.getCanonicalFile();
                                    fos = new FileOutputStream(file);
                                    fos.write(imgValue, 0, imgValue.length);
                                    ImageFileUtils.setFileSecurityLabel(filePath);
                                } catch (IOException e) {
                                    Log.e("ImageManager", "IOException" + e.getMessage());
                                } finally {
                                    ImageFileUtils.closeQuietly(fos);
                                }
                            }
                        }
                        StringBuilder imagePath = new StringBuilder();
                        // The HTML reference becomes ParcelWriter.PATH_PREFIX followed by the
                        // local path, whether or not the image bytes were stored.
                        imagePath.append(ParcelWriter.PATH_PREFIX).append(filePath);
                        String strImgClipPath = imagePath.toString();
                        if (TextUtils.isEmpty(strHtml)) {
                            break;
                        }
                        // String.replace swaps every literal occurrence of the sender's path, so
                        // an image referenced twice points to one local file.
                        strHtml = strHtml.replace(etaddr, strImgClipPath);
                    }
                }
                // source takes whatever name the writer holds; it is set above only when a type 5
                // chunk was reached.
                String strSrcName = parcelWriter.name;
                message.html = strHtml;
                message.source = strSrcName;
                message.complete = true;
            }
            return message;
        }
    };
    public static final int MESSAGE_TYPE = 0x0201;

    public String text;

    public String html;

    public String source;

    /**
     * True only when the plain text was empty and the unpacker went through the HTML, image and
     * source chunks.
     */
    public boolean complete = false;

    public RichTextMessage() {
        this.messageType = MESSAGE_TYPE;
    }

    /**
     * Passes only text to writeString with tag 1, the tag the unpacker reads as plain text; html,
     * source and complete are not written.
     */
    @Override
    public void write(MessageBuffer writer) {
        String data = text;

        ParcelWriter parcelWriter = (ParcelWriter) writer;
        parcelWriter.writeString(1, data);
    }


}
