/*
 * Watches drag-and-drop sessions on the device and forwards drag content through DragFileManager.
 * After registerDragListeners hooks two window-manager listeners, the bitmap listener keeps the
 * latest drag shadow in mShadowBitmap under mLock. The clip listener looks at the first item to
 * decide whether the drag is text or files. Text goes to DragTextManager with the shadow. For
 * files, computeTotalSize resets the per-drag state, fills mUriQueue and sums sizes,
 * processDuplicates derives names, and sendFileInfo packs names, count, sequence id, size and the
 * encoded shadow into a FileSendPacket; pollUri later hands out the queued URIs one at a time.
 */
package app.handoff16;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HwMultiDisplayBitmapDragListenerEx;
import com.huawei.android.app.HwMultiDisplayDragListenerEx;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.MultiStreamCastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.handoff11.AppLogger;

import app.device.DragFileTypeRecorder;

import handoff.drag.DragTextManager;

import app.handoff12.CastFeatures;

import app.handoff15.FileUtils;

import app.handoff2.TextHelper;

import dragdrop.transfer.DragFileManager;
import dragdrop.transfer.FileSendPacket;

import util.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DragEventHandler {
    /**
     * Lazily created by getInstance; the per-drag fields below live here, so every caller shares
     * one set of drag state.
     */
    public static DragEventHandler sDragEventHandler;

    public static final String TAG = TextHelper.appendSimpleName(DragEventHandler.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * Filled by computeTotalSize or, for XML manifests, by parseFileUri, and drained through
     * pollUri. A concurrent queue, so polling from another thread does not break iteration here.
     */
    public ConcurrentLinkedQueue<Uri> mUriQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set only by parseXml, when the manifest contains filename tags; when it is non-null,
     * onDragStart sends it as-is and skips processDuplicates.
     */
    public String mFilesName = null;

    /**
     * Starts as the clip item count and is raised to mUriCount when an XML manifest lists more
     * URLs than the clip has items.
     */
    public int mFileCount;

    /**
     * Wraps within 0..99, incremented once per non-null drag.
     */
    public int mSequenceId;

    /**
     * Counts url tags seen in an XML manifest, including ones whose URI could not be queued; stays
     * 0 for ordinary drags.
     */
    public int mUriCount;

    public String mTopPackageName;

    /**
     * One entry per queued URI whose file name resolved, in queue order, holding the possibly
     * renamed name.
     */
    public ArrayList<NameHolder> mFileInfos = new ArrayList<>();

    public Application mApplication = HandoffUtils.getCurrentApplication();

    /**
     * Guarded by mLock; recycled after each use so a shadow is sent with at most one drag.
     */
    public Bitmap mShadowBitmap = null;

    public final Object mLock = new Object();

    /**
     * Runs as a separate callback from the clip listener, so the shadow may arrive before or after
     * onDragStart.
     */
    public HwMultiDisplayBitmapDragListenerEx mBitmapDragListener = new HwMultiDisplayBitmapDragListenerEx() {
        @Override
        public void onDragStart(Bitmap bitmap) {
            TextHelper.logDebugBuilderInt(
                    TextHelper.startBuilder("BitmapDragListener onDragStart bitmap:"),
                    bitmap == null ? -1 : bitmap.getByteCount(), TAG);
            synchronized (mLock) {
                // Recycles any shadow left from a previous drag that was never consumed before
                // keeping the new one.
                if (mShadowBitmap != null && !mShadowBitmap.isRecycled()) {
                    mShadowBitmap.recycle();
                    mShadowBitmap = null;
                }
                mShadowBitmap = bitmap;
            }
        }
    };

    /**
     * Called with the dragged ClipData; every non-null drag ends by sending the top package name
     * and resolving the drag-out window name.
     */
    public HwMultiDisplayDragListenerEx mDragListener = new HwMultiDisplayDragListenerEx() {
        @Override
        public void onDragStart(ClipData data) {
            PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.getTraceId(PadCastHitraceManager.TraceBusinessId.DRAG_TRACE).ifPresent(SinkMessageConsumer.onTraceIdSetA);
            LogUtils.logInfo(TAG, "DragListener onDragStart");
            // Records the top activity's package before the null check, so mTopPackageName keeps
            // the last known value when the current one is empty.
            ActivityInfo info = (ActivityInfo) ActivityManagerEx.getTopActivity().getParcelable("activityInfo");
            if (info != null && !TextUtils.isEmpty(info.packageName)){
                mTopPackageName = info.packageName;
            }
            if (data == null) {
                Log.e(TAG, "clipData from WMS is null!");
                return;
            }
            mFileCount = data.getItemCount();
            mSequenceId++;
            // Example: 99 becomes 100, then 100 % 100 gives 0.
            mSequenceId = mSequenceId % 100;
            // Only the first item decides the branch: non-empty text means a text drag, anything
            // else is treated as files.
            ClipData.Item item = data.getItemAt(0);
            CharSequence text = item.getText();
            if (!TextUtils.isEmpty(text)) {
                // The wait happens once with no recheck; if the shadow is still missing, the text
                // is sent with a null bitmap.
                if (mShadowBitmap == null) {
                    // the shadow bitmap may arrive shortly after the drag starts
                    Log.e(TAG, "mShadowBitmap is not got, wait for a while.");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "catch an InterruptedException");
                    }
                }
                String txtContent = text.toString();
                // Holding mLock keeps the bitmap listener from recycling or replacing the shadow
                // while DragTextManager uses it.
                synchronized (mLock) {
                    DragTextManager.sendDragText(txtContent, mShadowBitmap);
                    if (mShadowBitmap != null && !mShadowBitmap.isRecycled()) {
                        mShadowBitmap.recycle();
                        mShadowBitmap = null;
                        LogUtils.checkModuleLoggable(TAG);
                    }
                }
                HiTrace.clearId();
            } else {
                // Also resets and refills mUriQueue, mFileInfos, mFilesName and mUriCount, so all
                // later steps here depend on this call coming first.
                long totalSize = computeTotalSize(data);
                DragFileManager.fileTotalSize = totalSize;
                LogUtils.logInfo(TAG, "handleDragFilesContent, totalSize: "
                        + totalSize + ", file count: " + mFileCount
                        + ", mFilesName is null : " + TextUtils.equals(mFilesName, null));
                // A manifest total can drop below zero after apk/exe sizes are subtracted; that
                // case lands in the error branch and nothing is sent.
                if (totalSize >= 0) {
                    int containUriNum = mUriCount;

                    // Example: 1 clip item pointing to a manifest that lists 5 urls gives
                    // mFileCount 5.
                    if (mFileCount < containUriNum) {
                        mFileCount = containUriNum;
                    }
                    DragFileManager.fileCount = mFileCount;
                    int index = 0;
                    // Names are derived from the queued URIs only when the manifest supplied none.
                    if (mFilesName == null) {
                        processDuplicates();
                    }

                    // illegal path detected, break.
                    if (!hasIllegalPath()) {
                        // Values are copied into locals before sending, so the packet matches the
                        // state computed for this drag.
                        ConcurrentLinkedQueue uriQueue = mUriQueue;
                        int totalNum = mFileCount;
                        int sequenceId = mSequenceId;
                        if (uriQueue.isEmpty()) {
                            Log.e(TAG, "uri queue is empty!");
                        } else {
                            StringBuilder builder = new StringBuilder();
                            // Names come from mFileInfos, so URIs whose name could not be resolved
                            // are absent from this string although totalNum still counts them.
                            if (TextUtils.equals(mFilesName, null)) {
                                for (NameHolder eachFileName : mFileInfos) {
                                    String value = eachFileName.value;
                                    DragFileTypeRecorder.addFileType(value);
                                    // Joins names with "|", for example "a.txt", "b.txt" gives
                                    // "a.txt|b.txt"; each name is also recorded by
                                    // DragFileTypeRecorder.
                                    if (index > 0) {
                                        builder.append("|");
                                        builder.append(value);
                                    } else {
                                        builder.append(value);
                                    }
                                    index++;
                                }
                                LogUtils.logInfo(TAG, "get file name from list, totalNum: " + totalNum
                                        + ", totalSize: " + totalSize);
                                sendFileInfo(builder.toString(), totalNum, sequenceId, totalSize);
                            } else {
                                LogUtils.logInfo(TAG, "get file name from xml, totalNum: " + totalNum
                                        + ", totalSize: " + totalSize);
                                sendFileInfo(mFilesName, totalNum, sequenceId, totalSize);
                            }
                        }
                        HiTrace.clearId();
                    }
                } else {
                    Log.e(TAG, "get null from clipData item.");
                    HiTrace.clearId();
                }
            }
            // Runs for text and file drags alike, including drags stopped by an illegal path.
            DragFileManager.sendToChannel((short) 246, HandoffUtils.stringToUtf8Bytes(mTopPackageName));
            int displayId = ActivityManagerEx.getTopFocusedDisplayId();
            HandoffMultiCastBaseManager streamCastManager = DragFileManager.service;
            // Only a MultiStreamCastManager can map the focused display to a window name;
            // otherwise pendingName keeps its old value.
            if (streamCastManager instanceof MultiStreamCastManager) {
                DragFileManager.pendingName = ((MultiStreamCastManager) streamCastManager).getWindowNameByDisplayId(displayId);
            } else {
                Log.e(DragFileManager.TAG, "setDragOutWindowName: sStreamCastManager is invalid");
            }
        }
    };

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized DragEventHandler getInstance() {
        if (sDragEventHandler == null) {
            sDragEventHandler = new DragEventHandler();
        }
        return sDragEventHandler;
    }

    /**
     * Scales the bitmap down and PNG-encodes it until the result is at most 1,048,576 bytes. The
     * first scale assumes the byte count shrinks with it. Example: a 4,194,304-byte bitmap starts
     * at scale 0.25, then tries 0.15 and 0.05.
     */
    public final byte[] compressBitmap(Bitmap shadowBitmap) {
        int byteCount = shadowBitmap.getByteCount();
        byte[] shadowBytes = null;
        if (byteCount == 0) {
            Log.e(TAG, "compressBitmap byte count is 0");
            return new byte[0];
        }
        // sendFileInfo calls this only for bitmaps of at least 1,048,576 bytes, so the starting
        // scale is at most 1.
        float scale = 1048576f / byteCount;
        do {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            Bitmap newBitmap = Bitmap.createBitmap(shadowBitmap, 0, 0,
                    shadowBitmap.getWidth(), shadowBitmap.getHeight(), matrix, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            shadowBytes = baos.toByteArray();
            scale -= 0.1f;
        } while (shadowBytes.length > 1048576 && scale > 0);
        return shadowBytes;
    }

    /**
     * Returns 0 for a null URI, a stream that is not a FileInputStream, or any open or read
     * failure.
     */
    public final long getDragFileSize(Uri uri) {
        long fileSize = 0;
        if (uri == null) {
            Log.e(TAG, "getDragFileSize uri is null!");
            return 0;
        }
        try (InputStream in = mApplication.getContentResolver().openInputStream(uri)) {
            if (in instanceof FileInputStream) {
                FileChannel fc = ((FileInputStream) in).getChannel();
                fileSize = fc.size();
            }
        } catch (FileNotFoundException notFoundException) {
            Log.e(TAG, "[getDragFileSize FileNotFoundException]");
        } catch (IOException e) {
            Log.e(TAG, "[getDragFileSize IOException]");
        }
        return fileSize;
    }

    public final String getFileExtension(Uri uri) {
        String fileName;
        String extension = "";
        if (uri != null) {
            fileName = uri.getLastPathSegment();
            // Requires the dot after position 0: "report.pdf" gives "pdf", while ".hidden" and
            // "README" give "".
            int extStartIndex = (fileName == null) ? -1 : fileName.lastIndexOf(".");
            if (extStartIndex > 0) {
                extension = fileName.substring(extStartIndex + 1);
            }
        }
        return extension;
    }

    /**
     * Reports true as soon as any queued URI resolves to a path under either of the two listed
     * private-data prefixes; onDragStart then sends no file info.
     */
    public final boolean hasIllegalPath() {
        ConcurrentLinkedQueue<Uri> uriQueue = mUriQueue;
        for (Uri uri : uriQueue) {
            Context context = mApplication;
            String filePath = FileUtils.getFilePathFromUri(context, uri);
            if (filePath != null && (filePath.startsWith("/data/data/com.huawei.pcassistant")
                    || filePath.startsWith("/data/user/0/com.huawei.pcassistant"))) {
                Log.e(TAG, "illegal filePath.");
                return true;
            }
        }
        return false;
    }

    /**
     * Example: index 0 with "a" appends "a" and returns 1; index 1 with "b" appends "|b" and
     * returns 2.
     */
    public final int appendFileName(int index, StringBuilder builder, String fileName) {
        if (index > 0) {
            builder.append("|" + fileName);
        } else {
            builder.append(fileName);
        }
        ++index;
        return index;
    }

    /**
     * Converts the content URI to the absolute form used for ordinary drags as well, so both paths
     * fill the queue the same way.
     */
    public final void parseFileUri(String uri) {
        Uri newUriPath = HandoffUtils.generateAbsoluteUriFromContentUri(Uri.parse(uri));
        if (newUriPath == null || !mUriQueue.offer(newUriPath)) {
            Log.e(TAG, "parseFileUri failed to add uri to the queue!");
        }
        // Incremented even when the URI could not be queued, so mUriCount counts url tags, not
        // queue entries.
        ++mUriCount;
    }

    /**
     * Reads a manifest with totalSize, url and filename elements; nextText returns an element's
     * text. Returns the last totalSize read, or 0 if none was read.
     */
    public final long parseXml(InputStream in) {
        LogUtils.logInfo(TAG, "parseXml");
        long totalSize = 0;
        StringBuilder builder = new StringBuilder();
        int index = 0;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, "utf-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("totalSize".equals(parser.getName())) {
                            String parserSize = parser.nextText();
                            if (parserSize != null) {
                                // A non-numeric value throws NumberFormatException, which ends the
                                // whole parse, so later url and filename tags are skipped.
                                totalSize = Long.parseLong(parserSize);
                            }
                        } else if ("url".equals(parser.getName())) {
                            String uri = parser.nextText();
                            parseFileUri(uri);
                        } else if ("filename".equals(parser.getName())) {
                            String parserName = parser.nextText();
                            index = appendFileName(index, builder, parserName);
                        } else {
                            LogUtils.logInfo(TAG, "parser name not using.");
                        }
                        break;
                    default:
                        LogUtils.logInfo(TAG, "XmlPullParser type: " + event);
                        break;
                }
                event = parser.next();
            }
            // Set only after the loop completes, so any parse error leaves mFilesName null and
            // names are derived from the URIs instead.
            if (builder.length() > 0) {
                mFilesName = builder.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "parseXml totalSize IOException");
        } catch (XmlPullParserException e) {
            Log.e(TAG, "parseXml totalSize XmlPullParserException");
        } catch (NumberFormatException exception) {
            Log.e(TAG, "parse fileSize: NumberFormatException occur ");
        }
        LogUtils.checkModuleLoggable(TAG);
        return totalSize;
    }

    /**
     * Must run before any drag is reported; it also replaces mApplication and restarts the
     * sequence at 0.
     */
    public final void registerDragListeners(Application context) {
        LogUtils.logInfo(TAG, "registerDragStartListener");

        mApplication = context;
        WindowManagerEx.registerDragListenerForMultiDisplay(mDragListener);
        WindowManagerEx.registerBitmapDragListenerForMultiDisplay(mBitmapDragListener);
        mSequenceId = 0;
    }

    /**
     * The whole send runs under mLock so the bitmap listener cannot swap or recycle the shadow
     * between encoding and clearing it.
     */
    public final void sendFileInfo(String fileName, int totalNum, int sequenceId, long totalSize) {
        synchronized (mLock) {
            byte[] shadowBytes;
            // judge the size of bitmap before convert it to byte array.
            if (mShadowBitmap == null || mShadowBitmap.isRecycled()) {
                Log.e(TAG, "sendFileInfo shadow bitmap is unavailable");
                shadowBytes = new byte[0];
            } else if (mShadowBitmap.getByteCount() >= 1048576) {
                shadowBytes = compressBitmap(mShadowBitmap);
            } else {
                shadowBytes = HandoffUtils.bitmapToBytes(mShadowBitmap);
            }
            LogUtils.logInfo(TAG, "send filename shadowBytes length:" + shadowBytes.length);

            FileSendPacket fsp = new FileSendPacket(fileName, totalNum, sequenceId,
                    totalSize, shadowBytes);
            DragFileManager.sendToChannel((short) 169, fsp.toBytes());
            // Clearing the shadow after sending keeps it from being reused for the next drag.
            if (mShadowBitmap != null && !mShadowBitmap.isRecycled()) {
                mShadowBitmap.recycle();
                mShadowBitmap = null;
                LogUtils.checkModuleLoggable(TAG);
            }
        }
    }

    /**
     * Builds mFileInfos from the queued URIs and renames names that collide ignoring case by
     * adding "(n)" before the extension, repeating until every lowercased name is distinct.
     */
    private void processDuplicates() {
        LogUtils.logInfo(TAG, "processDuplicates");
        ArrayList<String> fileName = new ArrayList<>();
        ArrayList<Uri> normalizedUri = new ArrayList<>();
        // URIs whose name cannot be resolved are skipped, so fileName and normalizedUri stay the
        // same length and aligned by index.
        for (Uri uri : mUriQueue) {
            String originName = FileUtils.getFileName(mApplication, uri);
            if (originName != null) {
                normalizedUri.add(uri);
                fileName.add(originName);
            }
        }

        int count = AppLogger.maxCount;
        ArrayList<String> retNames = fileName;
        // Elements of single drag do not need to mark duplication.
        if (retNames.size() != 1) {
            // An empty list also exits at once, because an empty set matches an empty list.
            while (true) {
                HashSet<String> pathNameSet = new HashSet<>();
                for (String name : retNames) {
                    pathNameSet.add(name.toLowerCase(Locale.ROOT));
                }
                if (pathNameSet.size() == retNames.size()) {
                    break;
                }
                // counts[i] is how many times the lowercased name has appeared up to and including
                // position i.
                ArrayList<Integer> counts = new ArrayList<>();
                HashMap<String, Integer> fileNameCount = new HashMap<>(retNames.size());
                for (String name : retNames) {
                    String fileNolowerCaseName = name.toLowerCase(Locale.ROOT);
                    if (fileNameCount.get(fileNolowerCaseName) == null) {
                        fileNameCount.put(fileNolowerCaseName, 1);
                        counts.add(1);
                        continue;
                    }
                    Integer countObj = fileNameCount.get(fileNolowerCaseName);
                    int currentCount = countObj == null ? 0 : countObj.intValue();
                    fileNameCount.put(fileNolowerCaseName, currentCount + 1);
                    counts.add(currentCount + 1);
                }

                // Example: "a.txt", "A.TXT", "a.txt" get counts 1, 2, 3 and, when
                // AppLogger.hasExtension reports an extension, become "a.txt", "A(1).TXT",
                // "a(2).txt". The outer loop then checks again, because a new name can clash with
                // an existing one.
                ArrayList<String> newFileName = new ArrayList<>();
                for (int i = 0, length = retNames.size(); i < length; i++) {
                    String filename = retNames.get(i);

                    int curCount = counts.get(i);
                    if (curCount == 1) {
                        newFileName.add(filename);
                    } else {
                        StringBuilder builder = new StringBuilder();

                        // cut out the file's name prefix
                        String prefix = filename;
                        // Without an extension the whole name is the prefix, so "notes" becomes
                        // "notes(1)".
                        if (AppLogger.hasExtension(filename)) {
                            int sufBegIndex = filename.lastIndexOf(".");
                            prefix = "";
                            if (sufBegIndex != -1) {
                                if (sufBegIndex >= 0 && sufBegIndex <= filename.length()) {
                                    prefix = filename.substring(0, sufBegIndex);
                                } else {
                                    Log.e("n", "cutPrefix StringIndexOutOfBounds");
                                }
                            }
                        }

                        builder.append(prefix);
                        builder.append("(");
                        builder.append(curCount - 1);
                        builder.append(")");

                        // cut out the file's name suffix
                        String suffix = "";
                        if (AppLogger.hasExtension(filename)) {
                            int preEndIndex = filename.lastIndexOf(".");
                            suffix = "";
                            if (preEndIndex != -1) {
                                int len = filename.length();
                                if (preEndIndex >= 0 && preEndIndex <= len) {
                                    suffix = filename.substring(preEndIndex, len);
                                } else {
                                    Log.e("n", "cutSuffix StringIndexOutOfBoundsException");
                                }
                            }
                        }

                        // suffix can become empty string
                        if (!"".equals(suffix)) {
                            builder.append(suffix);
                        }
                        newFileName.add(builder.toString());
                    }
                }
                // The renamed list feeds the next round of the duplicate check.
                retNames = newFileName;
            }
        }
        // retNames has the same order as normalizedUri, so entries stay paired with their URIs.
        for (int i = 0, length = normalizedUri.size(); i < length; i++) {
            Uri uri = normalizedUri.get(i);
            String name = retNames.get(i);
            mFileInfos.add(new NameHolder(name));
        }
    }

    /**
     * Clears the per-drag state and returns the total byte size of the dragged files, or 0 for
     * null data.
     */
    public final long computeTotalSize(ClipData data) {
        long xmlTotalSize = 0;
        long totalSize = 0;
        mUriCount = 0;
        mUriQueue.clear();
        mFileInfos.clear();
        mFilesName = null;
        if (data == null) {
            Log.e(TAG, "totalSize, clip data is null.");
            return 0;
        } else {

            int size = data.getItemCount();
            for (int i = 0; i < size; ++i) {
                ClipData.Item item = data.getItemAt(i);
                Uri uri = item.getUri();
                if (uri == null) {
                    Log.e(TAG, TextHelper.concatStringInt("null uri for clip data item, index: ", i));
                } else {
                    ClipDescription descriptionL = data.getDescription();
                    CharSequence label = descriptionL.getLabel();
                    long fileSize = 0;
                    // uri more than max
                    if ("urinummorethanmax".equals(label)) {
                        Uri xmlUri = uri;
                        InputStream in;
                        // With the manifest label, the first item with a URI is read as the XML
                        // manifest and the method returns right after it, so later items are
                        // ignored.
                        try (InputStream inputStream = mApplication.getContentResolver().openInputStream(xmlUri)) {
                            in = inputStream;
                            if (in == null) {
                                Log.e(TAG, "getFileSizeFromXml inputStream is null");
                                return xmlTotalSize;
                            }
                            // get total size in all the files
                            xmlTotalSize = parseXml(inputStream);
                            // Outside the China region, apk and exe files are left out of the
                            // manifest total by subtracting each one's size.
                            if (!CastFeatures.isChinaRegion()) {
                                for (Uri field : mUriQueue) {
                                    String suffix = getFileExtension(field);
                                    if ("apk".equalsIgnoreCase(suffix) || "exe".equalsIgnoreCase(suffix)) {
                                        xmlTotalSize = xmlTotalSize - getDragFileSize(field);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "openInputStream FileNotFoundException");
                        } catch (IOException e) {
                            Log.e(TAG, "close IOException");
                        }
                        return xmlTotalSize;
                    } else {
                        Uri contentUri = uri;
                        // Items whose URI cannot be converted are neither queued nor counted.
                        Uri uriTem = HandoffUtils.generateAbsoluteUriFromContentUri(contentUri);
                        if (uriTem != null) {
                                    try (InputStream inputStream = mApplication.getContentResolver().openInputStream(uriTem)) {
                                        if (inputStream == null) {
                                            Log.e(TAG, "getFileSizeFromContentUri inputStream is null");
                                        } else {
                                            // A URI is queued only if its stream opens, regardless
                                            // of whether its size can be read.
                                            if (!mUriQueue.offer(uriTem)) {
                                                Log.e(TAG, "failed to add uri to the queue!");
                                            }
                                            // if input stream is instance of FileInputStream, get file size.
                                            if (inputStream instanceof FileInputStream) {
                                                String suffix = getFileExtension(uriTem);
                                                // Outside the China region, apk and exe files are
                                                // still queued but add 0 to the total.
                                                if (CastFeatures.isChinaRegion() || (!("apk".equalsIgnoreCase(suffix)) && (!"exe".equalsIgnoreCase(suffix)))) {
                                                    FileChannel fc = ((FileInputStream) inputStream).getChannel();
                                                    fileSize = fc.size();
                                                }
                                            } else {
                                                Log.e(TAG, "inputStream is not instanceof FileInputStream");
                                            }
                                        }
                                    } catch (FileNotFoundException e) {
                                        Log.e(TAG, "FileNotFoundException");
                                    } catch (IOException e) {
                                        Log.e(TAG, "close IOException");
                                    }
                            } else {
                                Log.e(TAG, "getFileSizeFromContentUri uri is null!");
                            }
                        // fileSize stays 0 when the stream failed or was skipped, so those items
                        // do not change the total.
                        totalSize += fileSize;
                    }
                }
            }
        }
        return totalSize;

    }

    /**
     * Removes and returns the head of the queue, or null when it is empty.
     */
    public final Uri pollUri() {
        Uri filePath = null;
        filePath = (Uri) mUriQueue.poll();
        return filePath;
    }
}
