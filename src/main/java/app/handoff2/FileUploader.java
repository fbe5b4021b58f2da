/*
 * Sends a batch of files over a session's already-open socket as a tagged binary stream and
 * reports progress and outcome through the session's callback. run first checks the socket and the
 * total length, then announces the start. It then runs a security check and a protocol version
 * exchange, then writes the file count (tag 1), the total length (tag 2), and for each file a name
 * record (tag 16) followed by a content record (tag 17). Progress accumulates in the session's
 * transferred-byte counter, which uploadFileContent updates. Once the start notice is sent, the
 * finally block closes the streams and socket and removes the transport from the callback.
 */
package app.handoff2;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import util.LogUtils;

/**
 * Each instance performs one upload of one request's files, driven by run.
 */
public final class FileUploader implements Runnable {
    /**
     * Supplies the socket, the callback, and the shared transferred-byte counter and progress
     * notifier.
     */
    public final HandoffFileTransporter session;
    /**
     * Its path, type and callback are passed back with every result, progress and success notice.
     */
    public final FileInput request;
    /**
     * Sent in array order, and the array index is the file index reported in progress and per-file
     * success notices.
     */
    public final File[] files;

    public FileUploader(HandoffFileTransporter session, FileInput request, File[] files) {
        this.session = session;
        this.request = request;
        this.files = files;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Without a socket, the code reports -2 with a null path and type 0 and returns before the
        // start notice, so the finally cleanup never runs.
        if (HandoffFileTransporter.getTransportSocket(this.session) == null) {
            LogUtils.logFileTransportError("upload. mTransportSocket is null");
            HandoffFileTransporter.getCallback(this.session).notifyResult(4, -2, null, this.request.callback, 0);
            return;
        }
        // A negative total is treated as invalid and reported as -2 before anything is written to
        // the socket.
        long totalLength = HandoffFileTransporter.calculateTotalLength(this.session, this.files);
        if (totalLength < 0) {
            LogUtils.logFileTransportError("handleTransportRequest. totalLength is invalid");
            HandoffFileTransporter.getCallback(this.session).notifyResult(4, -2, this.request.path, this.request.callback, this.request.type);
            return;
        }
        HandoffFileTransporter.getCallback(this.session).notifyStart(this.request);
        LogUtils.logInfo("HandoffFileTransportUtils", "upload enter. ");
        // Declared outside the try so the finally block can close whichever of them were actually
        // obtained.
        DataOutputStream dataOutputStream = null;
        OutputStream outputStream = null;
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;
        try {
            LogUtils.logInfo("HandoffFileTransportUtils", "upload. socket connected");
            outputStream = HandoffFileTransporter.getTransportSocket(this.session).getOutputStream();
            inputStream = HandoffFileTransporter.getTransportSocket(this.session).getInputStream();
            if (outputStream == null || inputStream == null) {
                LogUtils.logFileTransportError("uploadSocket.getOutputStream getInputStream failure");
                HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                return;
            }
            dataOutputStream = new DataOutputStream(outputStream);
            dataInputStream = new DataInputStream(inputStream);
            LogUtils.logInfo("HandoffFileTransportUtils", "upload start. totalFileLength = " + totalLength + ", fileNum = " + this.files.length);
            // Start of the whole-batch timing used for the average speed log.
            long startTime = System.currentTimeMillis();
            // On failure this returns without a notifyResult from here, but the finally block
            // still closes everything and removes the transport.
            if (!HandoffFileTransporter.checkSecurity(this.session, dataOutputStream, dataInputStream, this.request)) {
                LogUtils.logFileTransportError("uploadBusinessChannel failure");
                return;
            }
            // Sends this side's version first, then reads the peer's, where -1 signals a failed
            // read.
            if (!HandoffFileTransporter.uploadProtocolVersion(this.session, dataOutputStream)) {
                LogUtils.logFileTransportError("uploadProtocolVersion failure");
                HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                return;
            }
            if (HandoffFileTransporter.readProtocolVersion(this.session, dataInputStream) == -1) {
                LogUtils.logFileTransportError("upload readProtocolVersion failure");
                HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                return;
            }
            // The count and total headers precede any per-file records.
            if (!uploadFileNum(dataOutputStream, this.files.length)) {
                LogUtils.logFileTransportError("uploadFileNum failure");
                HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                return;
            }
            if (!uploadTotalFileLength(dataOutputStream, totalLength)) {
                LogUtils.logFileTransportError("uploadTotalFileLength failure");
                HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                return;
            }
            for (int i = 0; i < this.files.length; i++) {
                // Each file is rechecked just before sending, so a file missing mid-batch aborts
                // with -2 after earlier files have already gone out.
                if (this.files[i] == null || !this.files[i].exists()) {
                    LogUtils.logFileTransportError("filesToUpload i: " + i + " is error,   filesToUpload[i].exists():" + (this.files[i] != null && this.files[i].exists()));
                    HandoffFileTransporter.getCallback(this.session).notifyResult(4, -2, this.request.path, this.request.callback, this.request.type);
                    return;
                }
                this.files[i].length();
                LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                if (!uploadFileName(dataOutputStream, this.files[i].getName())) {
                    LogUtils.logFileTransportError("uploadFileName failure");
                    HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                    return;
                }
                // totalLength drives the progress percentage, while the file count and index
                // identify this file in the notices.
                if (!uploadFileContent(dataOutputStream, this.files[i], totalLength, this.files.length, i)) {
                    LogUtils.logInfo("HandoffFileTransportUtils", "uploadFileContent failure index = " + i);
                    HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                    return;
                }
            }
            long duration = System.currentTimeMillis() - startTime;
            // With zero elapsed milliseconds the speed would be divided by zero seconds, so
            // success is reported without the speed log.
            if (duration == 0) {
                LogUtils.logFileTransportError("upload run error duration = 0");
                HandoffFileTransporter.getCallback(this.session).notifySuccess(this.request.path, this.request.type, this.request.callback, totalLength);
                return;
            }
            // The speed is in MiB per second; for example, 10485760 bytes in 2000 ms gives 10 /
            // 2.0 = 5.0.
            LogUtils.logInfo("HandoffFileTransportUtils", "upload end. totalFileLength: " + totalLength + " aveSpeed：" + (totalLength / 1048576.0d / (duration / 1000.0d)) + " duration = " + duration);
            HandoffFileTransporter.getCallback(this.session).notifySuccess(this.request.path, this.request.type, this.request.callback, totalLength);
        } catch (IOException e) {
            LogUtils.logFileTransportError("upload, exception occurred: " + e.getMessage());
            HandoffFileTransporter.getCallback(this.session).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
        } finally {
            // The wrappers close before the raw streams, then the socket. An IOException from any
            // close jumps to the catch, so in that case the later closes, closeSocket and
            // removeTransport are not reached.
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                closeSocket();
                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getBusinessType(this.session));
            } catch (IOException e) {
                TextHelper.logIoException(e, TextHelper.startBuilder("upload. exception occurred: "));
            }
        }
    }

    /**
     * Writes tag 17 and the file's length, then streams the body in 64 KiB chunks, flushing after
     * each chunk. It returns false on any IOException and always closes the file stream.
     */
    public final boolean uploadFileContent(DataOutputStream dataOutputStream, File file, long totalLength, int fileCount, int index) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            dataOutputStream.writeByte(17);
            dataOutputStream.writeLong(file.length());
            // With a zero batch total, only the header is written, and neither a progress notice
            // nor a per-file success notice is sent.
            if (totalLength == 0) {
                LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                return true;
            }
            byte[] buffer = new byte[65536];
            long startTime = System.currentTimeMillis();
            int read = fileInputStream.read(buffer);
            long fileSent = 0;
            long pendingBytes = 0;
            // read returns the count actually filled, which may be less than the buffer size, and
            // -1 at end of file.
            while (read != -1) {
                dataOutputStream.write(buffer, 0, read);
                fileSent += read;
                pendingBytes += read;
                long elapsed = System.currentTimeMillis() - startTime;
                // The length is re-read on each pass and compared with fileSent to detect the
                // final chunk.
                long length = file.length();
                // Progress is reported at the end of the file, or once at least 1% of the total has been sent and 500 ms have passed
                if (fileSent == length || ((double) pendingBytes / totalLength >= 0.01 && elapsed >= 500)) {
                    // pendingBytes is added to the session-wide counter, so the total spans all
                    // files; resetting pendingBytes afterwards counts each byte once. For example,
                    // with totalLength 10000000, 1% is 100000 bytes, which two 65536-byte chunks
                    // exceed, but the report still waits until 500 ms have passed.
                    long transferred = this.session.mTransferredBytes += pendingBytes;
                    this.session.mFileTransportNotifier.notifyProgress(this.request, totalLength, transferred, fileCount, index);
                    file.length();
                    LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                    startTime = System.currentTimeMillis();
                    pendingBytes = 0;
                }
                // Flushing after every chunk pushes each chunk out before the next read.
                dataOutputStream.flush();
                read = fileInputStream.read(buffer);
            }
            // When called from run, files[index] is the same file being sent, and its canonical
            // path identifies it in the per-file notice.
            this.session.mFileTransportNotifier.notifySingleSuccess(this.files[index].getCanonicalPath(), fileCount, this.request.callback, index, file.length());
            return true;
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", "uploadFileContent. exception occurred: " + e.getMessage());
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("fis.close. exception occurred: "), "HandoffFileTransportUtils");
                }
            }
        }
    }

    /**
     * writeUTF emits a two-byte length and then modified UTF-8. A name over 65535 encoded bytes
     * throws UTFDataFormatException, which is an IOException, so the method returns false.
     */
    public final boolean uploadFileName(DataOutputStream dataOutputStream, String fileName) {
        try {
            dataOutputStream.writeByte(16);
            dataOutputStream.writeUTF(fileName);
            dataOutputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("uploadFileName. exception occurred: ")));
            return false;
        }
    }

    /**
     * Tag 1 followed by the count as a four-byte big-endian int.
     */
    public final boolean uploadFileNum(DataOutputStream dataOutputStream, int fileNum) {
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(fileNum);
            dataOutputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("uploadFileNum. exception occurred: ")));
            return false;
        }
    }

    /**
     * Tag 2 followed by the total as an eight-byte big-endian long.
     */
    public final boolean uploadTotalFileLength(DataOutputStream dataOutputStream, long totalLength) {
        try {
            dataOutputStream.writeByte(2);
            dataOutputStream.writeLong(totalLength);
            dataOutputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("uploadTotalFileLength. exception occurred: ")));
            return false;
        }
    }

    /**
     * Clearing the field after closing makes later getTransportSocket checks see null. If close
     * throws, the field keeps the socket.
     */
    public final void closeSocket() {
        try {
            Socket socket = this.session.mTransportSocket;
            if (socket != null) {
                socket.close();
                this.session.mTransportSocket = null;
            }
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtils", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("upload. socket close failed ! e: ")));
        }
    }
}
