/*
 * Runs one file transfer over a socket that is already connected. launch turns the FileInput array
 * into paths and File objects, then uses the first input's type to start either an upload or a
 * download runnable on its own named thread, passing this object along. The static helpers take a
 * transporter as their first argument. They expose its socket, notifier and inherited kind, and
 * carry out the handshake steps: a protocol version short, then an encrypted challenge that is
 * written out and a reply that is read back and verified. Results go to whichever notifier
 * singleton the constructor picked, and cancel resets progress and closes the shared socket.
 */
package app.handoff2;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.handoff15.FileUtils;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import handoff.filetransfer.TransferListener;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one socket and one batch of inputs; its fields are public and are also read
 * through the static accessors below.
 */
public final class HandoffFileTransporter extends TransferListener {
    /**
     * Set once in the constructor; every notifyResult call in this class goes through it.
     */
    public FileTransportNotifier mFileTransportNotifier;
    /**
     * Byte count for the current transfer; this class only resets it, at the start of launch and
     * in cancel.
     */
    public long mTransferredBytes;
    /**
     * May be null, in which case cancel only logs.
     */
    public Socket mTransportSocket;

    /**
     * The SDK flag only chooses which singleton receives results. The socket is kept so that
     * cancel can close it.
     */
    public HandoffFileTransporter(int businessType, Socket transportSocket, Context context, boolean isSdkTransportType) {
        super(businessType, context);
        if (isSdkTransportType) {
            this.mFileTransportNotifier = FileTransportManager.getInstance();
        } else {
            this.mFileTransportNotifier = HandoffFileTransport.getInstance();
        }
        this.mTransportSocket = transportSocket;
    }

    @Override
    public final void cancel() {
        // Reset before the null check, so progress is cleared even when there is no socket to
        // close.
        this.mTransferredBytes = 0;
        if (this.mTransportSocket == null) {
            Log.w("HandoffFileTransportUtils", "mTransportSocket is null, not need to cancel");
            return;
        }
        try {
            // Closing a Java socket makes reads or writes blocked on its streams in other threads
            // throw, which ends any I/O still using it.
            this.mTransportSocket.close();
        } catch (IOException e) {
            // A failed close is only logged; the counter is already zero and no result is
            // notified.
            Log.e("HandoffFileTransportUtils", "cancelRunningTransportRequest. mUploadSocket close error.");
        }
    }

    @Override
    public final void launch(FileInput[] fileInputs) {
        int i = 0;
        LogUtils.logInfo("HandoffFileTransportUtils", "handleTransportRequest. enter ");
        // With no notifier, or with a null or empty input array, the method only logs, because
        // nothing is notified and no thread is started.
        if (this.mFileTransportNotifier == null) {
            Log.e("HandoffFileTransportUtils", "handleTransportRequest. mFileTransManagerInterface is null");
        } else if (fileInputs == null || fileInputs.length <= 0) {
            Log.e("HandoffFileTransportUtils", "handleTransportRequest. inputs error");
        } else {
            long totalLength = 0;
            this.mTransferredBytes = 0;
            // The first input drives the whole dispatch (type, extraInfo, path, callback), so if
            // it is null the result is reported as 4 with -2 and no path or callback.
            if (fileInputs[0] == null) {
                Log.e("HandoffFileTransportUtils", "handleTransportRequest. inputs[0] is error");
                this.mFileTransportNotifier.notifyResult(4, -2, null, null, 0);
                return;
            }
            // filePaths and files are parallel to fileInputs and keep its indexes, so inputs [a,
            // null, c] give paths [a, null, c] rather than a shorter array.
            String[] filePaths = new String[fileInputs.length];
            File[] files;
            if (fileInputs.length <= 0) {
                Log.e("HandoffFileTransportUtils", "getFilesFromInputs. inputs error");
                files = new File[0];
            } else {
                files = new File[fileInputs.length];
                while (i < fileInputs.length) {
                    if (fileInputs[i] == null) {
                        StringBuilder stringBuilder = new StringBuilder("inputs i: ");
                        stringBuilder.append(i);
                        stringBuilder.append(" is error.");
                        Log.e("HandoffFileTransportUtils", stringBuilder.toString());
                    } else {
                        filePaths[i] = fileInputs[i].path;
                        files[i] = new File(filePaths[i]);
                    }
                    i++;
                }
            }
            if (files.length <= 0) {
                Log.e("HandoffFileTransportUtils", "handleTransportRequest. getFiles error");
                this.mFileTransportNotifier.notifyResult(4, -2, fileInputs[0].path, fileInputs[0].callback, fileInputs[0].type);
            } else if (fileInputs[0].type == 0) {
                // Without extra info the uploader gets File objects; the return keeps control from
                // falling through to the JSON parsing below.
                if (fileInputs[0].extraInfo.equals("")) {
                    FileUploader fileUploader = new FileUploader(this, fileInputs[0], files);
                    Thread thread = new Thread(fileUploader, "Handoff-upload");
                    // Each worker thread gets its own uncaught-exception handler, and start
                    // returns at once, so launch never waits for the transfer.
                    thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
                    thread.start();
                    return;
                }
                try {
                    // For extraInfo {"totalLength":2048} this gives 2048; invalid JSON or a
                    // missing key is logged and leaves 0, and the task still starts.
                    totalLength = new JSONObject(fileInputs[0].extraInfo).getLong("totalLength");
                } catch (JSONException e) {
                    StringBuilder stringBuilder = new StringBuilder("judgeUploadType JSONException: ");
                    stringBuilder.append(e.getMessage());
                    Log.e("HandoffFileTransportUtils", stringBuilder.toString());
                }
                // This path hands over path strings and the expected total instead of File
                // objects.
                FileUploadTask fileUploadTask = new FileUploadTask(this, filePaths, totalLength, fileInputs[0]);
                Thread thread = new Thread(fileUploadTask, "Handoff-uploadWithUri");
                thread.setUncaughtExceptionHandler(new ThreadCrashLogger());
                thread.start();
            } else if (fileInputs[0].type == 1) {
                // The download runnable gets the whole input array plus the paths, not the File
                // objects.
                DownloadRunnable handoffDownloader = new DownloadRunnable(this, fileInputs, filePaths);
                Thread thread = new Thread(handoffDownloader, "Handoff-downloadThread");
                thread.setUncaughtExceptionHandler(new CrashLogHandler());
                thread.start();
            } else {
                Log.e("HandoffFileTransportUtils", "handleUploadRequest mTransportDirection is invalid !!!");
            }
        }
    }

    /**
     * readUTF reads a two-byte length prefix and a modified UTF-8 string; an I/O failure counts as
     * a failed verification.
     */
    public final boolean readSecurityContent(DataInputStream inputStream) {
        try {
            return HandoffSecurity.verifyChallenge(inputStream.readUTF());
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder("readSecurityContent. exception occurred: ");
            stringBuilder.append(e.getMessage());
            Log.e("HandoffFileTransportUtils", stringBuilder.toString());
            return false;
        }
    }

    /**
     * A null or empty challenge returns false without writing anything; flush pushes the string to
     * the peer before this side goes on to read the reply.
     */
    public final boolean uploadSecurityContent(DataOutputStream outputStream) {
        try {
            String challengeResEncrypt = HandoffSecurity.encryptChallenge();
            if (TextUtils.isEmpty(challengeResEncrypt)) {
                Log.e("HandoffFileTransportUtils", "challengeResEncrypt is null");
                return false;
            }
            // writeUTF throws UTFDataFormatException, an IOException caught below, if the encoded
            // string exceeds 65535 bytes.
            outputStream.writeUTF(challengeResEncrypt);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder("uploadSecurityContent. exception occurred: ");
            stringBuilder.append(e.getMessage());
            Log.e("HandoffFileTransportUtils", stringBuilder.toString());
            return false;
        }
    }

    /**
     * getBusinessType, getTransportType and getTaskType all return the same inherited kind value.
     */
    public static int getBusinessType(HandoffFileTransporter transporter) {
        return transporter.kind;
    }

    public static int getTransportType(HandoffFileTransporter transporter) {
        return transporter.kind;
    }

    // Exchanges the challenge with the peer when security is enabled; notifies failure to the listener
    public static boolean checkSecurity(HandoffFileTransporter transporter, DataOutputStream outputStream, DataInputStream inputStream, FileInput input) {
        // When security is disabled, it returns true without touching either stream. Otherwise the
        // send happens before the read: a failed send reports -7 and a failed verification reports
        // -2, both with result 4 and a null path.
        if (HandoffSecurity.enabled) {
            if (!transporter.uploadSecurityContent(outputStream)) {
                Log.e("HandoffFileTransportUtils", "uploadSecurityContent failure");
                transporter.mFileTransportNotifier.notifyResult(4, -7, null, input.callback, input.type);
                return false;
            }
            if (!transporter.readSecurityContent(inputStream)) {
                Log.e("HandoffFileTransportUtils", "upload readSecurityContent failure");
                transporter.mFileTransportNotifier.notifyResult(4, -2, null, input.callback, input.type);
                return false;
            }
        }
        return true;
    }

    public static boolean readSecurityContentVia(HandoffFileTransporter transporter, DataInputStream inputStream) {
        return transporter.readSecurityContent(inputStream);
    }

    public static boolean uploadSecurityContentVia(HandoffFileTransporter transporter, DataOutputStream outputStream) {
        return transporter.uploadSecurityContent(outputStream);
    }

    /**
     * Reads a two-byte big-endian short; -1 is returned when the read fails.
     */
    public static short readProtocolVersion(HandoffFileTransporter transporter, DataInputStream inputStream) {
        short readVersion = (short) -1;
        try {
            return inputStream.readShort();
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder("readProtocolVersion. exception occurred: ");
            stringBuilder.append(e.getMessage());
            Log.e("HandoffFileTransportUtils", stringBuilder.toString());
            return readVersion;
        }
    }

    public static boolean uploadProtocolVersion(HandoffFileTransporter transporter, DataOutputStream outputStream) {
        try {
            // This side always sends version 1 as two big-endian bytes and flushes at once.
            outputStream.writeShort(1);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder("uploadProtocolVersion. exception occurred: ");
            stringBuilder.append(e.getMessage());
            Log.e("HandoffFileTransportUtils", stringBuilder.toString());
            return false;
        }
    }

    public static Socket getTransportSocket(HandoffFileTransporter transporter) {
        return transporter.mTransportSocket;
    }

    public static FileTransportNotifier getCallback(HandoffFileTransporter transporter) {
        return transporter.mFileTransportNotifier;
    }

    public static int getTaskType(HandoffFileTransporter transporter) {
        return transporter.kind;
    }

    /**
     * Builds the destination as a base directory chosen by the businessType argument followed
     * directly by srcFileName, with no separator added. For example, with external storage at
     * /storage/emulated/0, type 6 and name a.txt, it gives /storage/emulated/0/handoff/a.txt. Any
     * rejection returns null.
     */
    public static String getDestFileName(HandoffFileTransporter transporter, String srcFileName, int businessType, String subDir) {
        String canonicalExternalPath;
        // The capacity of 10 is only an initial size; the builder grows as needed.
        StringBuilder path = new StringBuilder(10);
        try {
            // The canonical form resolves symbolic links, so the prefix that checkFilePath
            // compares is the resolved storage root; if resolution fails, the IOException leads to
            // null.
            canonicalExternalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            // Both length limits are checked before anything is concatenated.
            if (canonicalExternalPath.length() > 1024) {
                Log.e("HandoffFileTransportUtils", "getDestFileName envPath is invalid");
                return null;
            } else if (srcFileName.length() > 8192) {
                Log.e("HandoffFileTransportUtils", "getDestFileName file name is invalid");
                return null;
            } else {
                // The switch reads the businessType argument, while the case 1 guard reads the
                // transporter's own kind.
                switch (businessType) {
                    case 1:
                        // A caller-supplied directory is only allowed for business types 7 and 8
                        if (transporter.kind != 7 && transporter.kind != 8) {
                            Log.e("HandoffFileTransportUtils", "getDestFileName not support business type");
                            return null;
                        }
                        // subDir is used as given, so it must end with a separator for the name to
                        // land inside it.
                        path.append(subDir);
                        break;
                    case 6:
                    case 7:
                        path.append(canonicalExternalPath);
                        path.append("/handoff/");
                        break;
                    case 8:
                        path.append(canonicalExternalPath);
                        path.append("/Pictures/Screenshots/");
                        break;
                    case 10:
                        path.append(canonicalExternalPath);
                        path.append(FileUtils.shareDirPath);
                        break;
                    default:
                        Log.e("HandoffFileTransportUtils", "getDestFileName file transportType error");
                        return null;
                }
                // The directory prefix is captured before the name is appended. The joined path is
                // returned only if checkFilePath accepts it as lying under that prefix.
                String nativePath = path.toString();
                path.append(srcFileName);
                String destFile = path.toString();
                if (CollaborationUtils.checkFilePath(nativePath, destFile)) {
                    return destFile;
                }
                Log.e("HandoffFileTransportUtils", "getDestFileName file path is illegal");
                return null;
            }
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", "getDestFileName exception occured");
            return null;
        }
    }

    /**
     * Sums File.length for each entry; a null array gives 0 and null entries are skipped.
     */
    public static long calculateTotalLength(HandoffFileTransporter transporter, File[] files) {
        long count = 0;
        if (files == null) {
            Log.e("HandoffFileTransportUtils", "files is null");
        } else {
            for (int i = 0; i < files.length; i++) {
                if (files[i] == null) {
                    StringBuilder stringBuilder = new StringBuilder("files i: ");
                    stringBuilder.append(i);
                    stringBuilder.append(" is error");
                    Log.e("HandoffFileTransportUtils", stringBuilder.toString());
                } else {
                    // A missing file is only logged and still added, and File.length returns 0 for
                    // it, so files of 100 and 200 bytes plus one missing file total 300.
                    if (!files[i].exists()) {
                        StringBuilder stringBuilder = new StringBuilder("files i: ");
                        stringBuilder.append(i);
                        stringBuilder.append(" is error, files[i].exists():");
                        stringBuilder.append(files[i].exists());
                        Log.e("HandoffFileTransportUtils", stringBuilder.toString());
                    }
                    count += files[i].length();
                }
            }
        }
        return count;
    }
}
