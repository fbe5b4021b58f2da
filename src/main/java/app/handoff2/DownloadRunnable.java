/*
 * Receives files over the session's transport socket, writes each one to a local destination, and
 * reports start, progress, per-file and overall results through the session's callback. run drives
 * the exchange in a fixed order: open the socket streams, optionally swap security content, swap
 * protocol versions, then read a count record (tag 0x01, int) and a total-size record (tag 0x02,
 * long). After that, each file has a name record (tag 0x10, UTF string) and a content record (tag
 * 0x11, long length, raw bytes). writeToFile consumes exactly one file's length so the next record
 * stays aligned, and it adds to the session's shared mTransferredBytes. Every exit path closes the
 * streams and the socket and removes the transport.
 */
package app.handoff2;

import android.util.Log;

import app.metrics.DragDropReportManager;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One instance serves a single download on the session it is given. run must be called once the
 * session holds a transport socket, because it takes both streams from that socket straight away
 * and closes the socket on every exit.
 */
public final class DownloadRunnable implements Runnable {
    /**
     * Set in run just before the handshake starts, so the logged duration and speed include the
     * security and version exchange as well as the file data. It stays zero until run reaches that
     * point.
     */
    public long startTime;
    /**
     * Destination paths. Only paths[0] is passed to getDestFileName, while paths.length is
     * reported as the file count in every progress notification.
     */
    public final String[] paths;
    /**
     * Requested transfers. Only tasks[0] is read: it supplies the start and progress
     * notifications, the callback and type for every result, the type used for destination naming,
     * and the path reported on overall success. It must hold at least one element, or run throws
     * on its first line.
     */
    public final FileInput[] tasks;
    /**
     * Shared transporter whose socket, callback, transport type and mTransferredBytes counter this
     * runnable reads and updates. The counter is never reset here, so progress reports carry its
     * running total rather than a per-file count.
     */
    public final HandoffFileTransporter session;

    /**
     * Closes the buffered wrapper first so its pending bytes are flushed into the file stream
     * before that stream closes. Closing the wrapper also closes the wrapped stream, so the second
     * close finds it already closed. Either argument may be null when opening the file failed
     * partway, and close errors are only logged, never thrown.
     */
    public final void closeStreams(BufferedOutputStream bufferedOutputStream, FileOutputStream fileOutputStream) {
        try {
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e,
                    TextHelper.startBuilder(" writeToFile. finally catch exception, IOException: "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
        }
    }

    public final void closeSocket() {
        try {
            Socket socket = this.session.mTransportSocket;
            if (socket != null) {
                socket.close();
                // Clearing the field after a successful close means later calls from other exit
                // paths see null and do nothing. If close throws, the error is logged and the
                // field keeps its value.
                this.session.mTransportSocket = null;
            }
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e,
                    TextHelper.startBuilder("download. socket close failed! e: "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
        }
    }

    /**
     * Creates an empty file at the given location. It returns false, with a log entry, when the
     * argument is null, when createNewFile reports the file already exists, or when it throws, for
     * example because the parent directory is missing. run creates the parent and removes any old
     * file before calling this, so false there means the name could not be claimed.
     */
    public final boolean createFile(File file) {
        if (file == null) {
            Log.e("HandoffFileTransportUtils", "create file. file is null");
            return false;
        }
        try {
            if (file.createNewFile()) {
                return true;
            }
            Log.e("HandoffFileTransportUtils", "create file fail!");
            return false;
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("create file fail!"));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
            return false;
        }
    }

    // getFileNameFromPath
    public final String getFileNameFromPath(String path) {
        // Returns the last segment of a remote path. It splits on backslashes if any is present
        // and otherwise on forward slashes, so both backslash-separated and slash-separated paths
        // reduce to a bare name. Example: "C:\docs\a.txt" gives "a.txt", and "a/b/" gives "b"
        // because split drops trailing empty segments. A null path returns null, and so does "/",
        // whose split leaves an empty array. An empty path yields one empty segment and returns
        // it.
        if (path == null) {
            Log.e("HandoffFileTransportUtils", "getFileNameFromPath. remoteFilePath is null");
            return null;
        }
        String[] tempStr;
        if (path.contains("\\")) {
            // The source needs four backslashes: two for the Java literal and two for the regex
            // escape, which together match one literal backslash.
            tempStr = path.split("\\\\");
        } else {
            tempStr = path.split("/");
        }
        if (tempStr.length > 0) {
            return tempStr[tempStr.length - 1];
        }
        Log.e("HandoffFileTransportUtils", "getFileNameFromPath. remoteFilePath is error");
        return null;
    }

    // readFileContent
    public final boolean readFileContent(DataInputStream dataInputStream, File file, long totalLength, int fileOrder) {
        // Reads the content record for one file: a tag byte that must be 0x11, then a long byte
        // count, after which writeToFile copies that many bytes from the same stream into the
        // file. A wrong tag closes the input stream, and with it the underlying socket stream,
        // then returns false. An IOException while reading the tag or the length also returns
        // false. totalLength and fileOrder are passed through only for progress reporting.
        try {
            byte type = dataInputStream.readByte();
            if (type == 0x11) {
                return writeToFile(dataInputStream, file, dataInputStream.readLong(), totalLength, fileOrder);
            }
            Log.e("HandoffFileTransportUtils", new StringBuilder("readFileContentFromInputStream error. type: ").append((int) type).toString());
            dataInputStream.close();
            return false;
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("IOException "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
            return false;
        }
    }

    // readFileName
    public final String readFileName(DataInputStream dataInputStream) {
        // Reads a name record: a tag byte that must be 0x10, then a string in DataInput's modified
        // UTF-8 form with a two-byte length prefix. It returns null when the tag is wrong, after
        // closing the stream, or when reading throws, including at end of stream. run hands that
        // null to getFileNameFromPath, which returns null for it.
        try {
            byte type = dataInputStream.readByte();
            if (type == 0x10) {
                return dataInputStream.readUTF();
            }
            Log.e("HandoffFileTransportUtils", new StringBuilder("readFileNameFromInputStream error. type: ").append((int) type).toString());
            dataInputStream.close();
            return null;
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("IOException: "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
            return null;
        }
    }

    // readFileNum
    public final int readFileNum(DataInputStream dataInputStream) {
        // Reads the count record: a tag byte 0x01 followed by a four-byte big-endian int. It
        // returns 0 on a wrong tag, after closing the stream, and also on an IOException, so a
        // failure looks the same as a sender announcing zero files. run treats any value of 0 or
        // below as an error. The result of checkModuleLoggable is not used.
        int fileNum = 0;
        try {
            byte type = dataInputStream.readByte();
            if (type != 0x01) {
                Log.e("HandoffFileTransportUtils", new StringBuilder("readFileNumFromInputStream error. type: ").append((int) type).toString());
                dataInputStream.close();
                return 0;
            }
            fileNum = dataInputStream.readInt();
            LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("IOException e: "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
        }
        return fileNum;
    }

    // readTotalLength
    public final long readTotalLength(DataInputStream dataInputStream) {
        // Reads the total-size record: a tag byte 0x02 followed by an eight-byte big-endian long,
        // used below as the byte total for all files. Like readFileNum, it returns 0 both for a
        // wrong tag and on an IOException. run rejects 0 only when the first task's type is 8, so
        // for other types a failed read continues into the per-file loop with a total of 0.
        long totalLength = 0;
        try {
            byte type = dataInputStream.readByte();
            if (type != 0x2) {
                Log.e("HandoffFileTransportUtils", new StringBuilder("readFileNumFromInputStream error. type: ").append((int) type).toString());
                dataInputStream.close();
                return 0;
            }
            totalLength = dataInputStream.readLong();
            LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
        } catch (IOException e) {
            String exceptionMessage = TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("IOException: "));
            Log.e("HandoffFileTransportUtils", exceptionMessage);
        }
        return totalLength;
    }

    /**
     * Copies exactly fileLength bytes from the stream into the file and returns true only if all
     * of them arrived. The file is opened by its canonical path, which replaces any existing
     * content. Reads never ask for more than the bytes still owed, so bytes belonging to the next
     * record stay in the stream. A null file or negative length fails at once. A fileLengthTotal
     * of 0 returns true without reading anything, which leaves the file as createFile made it.
     */
    public final boolean writeToFile(InputStream inputStream, File file, long fileLength, long fileLengthTotal, int fileOrder) {
        if (file == null) {
            Log.e("HandoffFileTransportUtils", "writeToFile. fileToWrite is null");
            return false;
        } else if (fileLength < 0) {
            Log.e("HandoffFileTransportUtils", "writeToFile. fileLength is negative: " + fileLength);
            return false;
        } else if (fileLengthTotal == 0) {
            LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
            return true;
        } else {
            BufferedOutputStream stream = null;
            FileOutputStream out = null;

            try {
                String canonicalPath = file.getCanonicalPath();
                out = new FileOutputStream(canonicalPath);
                stream = new BufferedOutputStream(out);

                // The buffer size is the smaller of fileLength and 8192. The int cast only happens
                // when the value is under 8192, so it cannot truncate. Example: a 3000-byte file
                // reads into a 3000-byte buffer, and a 20000-byte file into 8192 bytes.
                byte[] buff = new byte[fileLength < 8192 ? (int) fileLength : 8192];

                // The first read happens before the loop so the loop test can check its result.
                // read may return fewer bytes than the buffer holds, so the counters below add the
                // actual count in len.
                int len = inputStream.read(buff);
                // currFileTransCount holds the bytes of this file written so far and is compared
                // against fileLength to end the loop. currFileTransSize below holds the bytes
                // since the last progress report and is reset after each report.
                long currFileTransCount = 0;
                long currFileTransSize = 0;

                // Start of the current progress interval. It is reset after each report so the 500
                // ms wait begins again.
                long start_time = System.currentTimeMillis();
                // The loop ends at end of stream (-1) or once the whole file is written. When
                // exactly fileLength bytes have arrived, the last buffer allocated has size 0, and
                // reading into an empty array returns 0 rather than -1, so the count test is what
                // stops the loop.
                while (len != -1 && currFileTransCount < fileLength) {
                    stream.write(buff, 0, len);
                    currFileTransSize += len;
                    // The session-wide counter, not this file's count, is sent as the transferred
                    // amount, so progress is measured against the total of all files.
                    this.session.mTransferredBytes += len;
                    currFileTransCount += len;

                    // Example for the test below: with a 10 MiB total (10485760 bytes), the 1%
                    // threshold is about 104858 bytes. That is at least 13 full 8192-byte reads
                    // between reports, unless a file finishes first.
                    long cost_time = System.currentTimeMillis() - start_time;

                    // Report progress when the file is complete, or once 1% of the total has arrived and at least 500 ms passed
                    if (currFileTransCount == fileLength
                            || ((double) currFileTransSize / fileLengthTotal >= 0.01f && cost_time >= 500)) {
                        LogUtils.checkModuleLoggable("HandoffFileTransportUtils");

                        // Notify progress through callback and reset size for the next interval
                        this.session.mFileTransportNotifier.notifyProgress(tasks[0], fileLengthTotal,
                                this.session.mTransferredBytes, this.paths.length,
                                fileOrder);
                        // Restarting the clock as well as the byte count means both conditions
                        // must be met again after every report, including the report that marks a
                        // file's end.
                        start_time = System.currentTimeMillis();
                        currFileTransSize = 0;
                    }

                    // Prepare the next buffer for reading
                    long remainingLength = fileLength - currFileTransCount;
                    // Sizing the buffer to the remaining bytes, capped at 8192, keeps the final
                    // read from pulling the next record's tag byte off the stream. Example: with
                    // full reads, 20000 bytes arrive as 8192, 8192, then 3616, followed by a
                    // 0-byte buffer that ends the loop.
                    buff = new byte[remainingLength < 8192 ? (int) remainingLength : 8192];
                    len = inputStream.read(buff);
                }

                // Reached when the stream ended before the announced length. The partly written
                // file stays on disk, and false makes run report a failure.
                if (currFileTransCount < fileLength) {
                    String logMessage = "writeToFile : currFileTransCount :" + currFileTransCount + ", fileLength: " + fileLength;
                    Log.e("HandoffFileTransportUtils", logMessage);
                    return false;
                }

                // Flushing here means a successful return has pushed every buffered byte to the
                // file stream. The failure paths skip it and rely on close, which also flushes.
                stream.flush();
                return true;
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                String logMessage = "writeToFile. Exception occurred: " + errorMessage;
                Log.e("HandoffFileTransportUtils", logMessage);
                return false;
            } finally {
                // Ensure streams are closed
                closeStreams(stream, out);
            }
        }
    }

    /**
     * Runs the download protocol from start to finish on the calling thread and reports its
     * outcome only through the session's callback. Results use notifyResult with a first argument
     * of 5 and a negative second argument: -7 when sending a handshake step fails, -2 when a
     * received value is bad or missing, and -4 for local file problems and failed content reads.
     * Unchecked errors are rethrown after cleanup.
     */
    @Override
    public final void run() {
        String fileToDownload;
        String destFileName;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Start is reported before any I/O, so even a download that cannot open its streams has
        // announced its start with the first task.
        HandoffFileTransporter.getCallback(this.session).notifyStart(tasks[0]);
        LogUtils.logInfo("HandoffFileTransportUtils", "download enter. ");
        // Every result notification uses this first task's callback and type, whichever file in
        // the batch it concerns.
        FileInput virtualFileInfo = tasks[0];
        try {
            // Both streams come from the same socket. If either lookup throws, the catch below
            // closes whatever was obtained, closes the socket and removes the transport, without
            // any notifyResult call.
            inputStream = HandoffFileTransporter.getTransportSocket(this.session).getInputStream();
            outputStream = HandoffFileTransporter.getTransportSocket(this.session).getOutputStream();
        } catch (IOException e20) {
            LogUtils.logFileTransportError(new StringBuilder().append("download. exception occurred: ").append(e20.getMessage()).toString());
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                closeSocket();
                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
            } catch (IOException e21) {
                LogUtils.logFileTransportError(new StringBuilder().append("download. exception occurred: ").append(e21.getMessage()).toString());
            }
            return;
        } catch (Throwable th) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                closeSocket();
                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
            } catch (IOException e22) {
                TextHelper.logIoException(e22, TextHelper.startBuilder("download. exception occurred: "));
            }
            throw th;
        }
        // The else path at the end reports -2 when either stream is missing; only then does
        // control skip this block.
        if (inputStream != null && outputStream != null) {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            try {
                // Timing starts after the streams are obtained, so socket setup is not part of the
                // reported duration.
                this.startTime = System.currentTimeMillis();
                // With security enabled, this side sends its security content first and then reads
                // the peer's. A failed send reports -7 and a failed read reports -2, and each
                // closes everything and returns. With security off, the exchange goes straight to
                // protocol versions.
                if (HandoffSecurity.isEnabled()) {
                    if (!HandoffFileTransporter.uploadSecurityContentVia(this.session, dataOutputStream)) {
                        LogUtils.logFileTransportError("uploadSecurityContent failure");
                        HandoffFileTransporter.getCallback(this.session).notifyResult(5, -7, null, virtualFileInfo.callback, virtualFileInfo.type);
                        // Each early exit closes the data wrappers, then the raw streams, then the
                        // socket, then removes the transport. Closing the wrappers already closes
                        // the raw streams underneath them. If any close throws, the remaining
                        // steps in that block are skipped and only a log entry is made.
                        try {
                            dataInputStream.close();
                            dataOutputStream.close();
                            inputStream.close();
                            outputStream.close();
                            closeSocket();
                            HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                            return;
                        } catch (IOException e) {
                            TextHelper.logIoException(e, TextHelper.startBuilder("download. exception occurred: "));
                            return;
                        }
                    } else if (!HandoffFileTransporter.readSecurityContentVia(this.session, dataInputStream)) {
                        LogUtils.logFileTransportError("upload readSecurityContent failure");
                        HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                        try {
                            dataInputStream.close();
                            dataOutputStream.close();
                            inputStream.close();
                            outputStream.close();
                            closeSocket();
                            HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                            return;
                        } catch (IOException e2) {
                            TextHelper.logIoException(e2, TextHelper.startBuilder("download. exception occurred: "));
                            return;
                        }
                    }
                }
                // The version exchange mirrors the security step: send first, then read. A send
                // failure reports -7, and a read returning -1 reports -2. The value read is only
                // checked for -1 and is not kept here.
                if (!HandoffFileTransporter.uploadProtocolVersion(this.session, dataOutputStream)) {
                    LogUtils.logFileTransportError("uploadProtocolVersion fail ");
                    HandoffFileTransporter.getCallback(this.session).notifyResult(5, -7, null, virtualFileInfo.callback, virtualFileInfo.type);
                    try {
                        dataInputStream.close();
                        dataOutputStream.close();
                        inputStream.close();
                        outputStream.close();
                        closeSocket();
                        HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                        return;
                    } catch (IOException e3) {
                        TextHelper.logIoException(e3, TextHelper.startBuilder("download. exception occurred: "));
                        return;
                    }
                } else {
                    if (HandoffFileTransporter.readProtocolVersion(this.session, dataInputStream) == -1) {
                        LogUtils.logFileTransportError("readProtocolVersion failure");
                        HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                        try {
                            dataInputStream.close();
                            dataOutputStream.close();
                            inputStream.close();
                            outputStream.close();
                            closeSocket();
                            HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                            return;
                        } catch (IOException e4) {
                            TextHelper.logIoException(e4, TextHelper.startBuilder("download. exception occurred: "));
                            return;
                        }
                    } else {
                        // The file count must be positive. A 0 covers both an announced empty
                        // batch and a bad tag or read error in readFileNum.
                        int fileNum = readFileNum(dataInputStream);
                        if (fileNum <= 0) {
                            LogUtils.logFileTransportError("read fileNum error fileNum: " + fileNum);
                            HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                            try {
                                dataInputStream.close();
                                dataOutputStream.close();
                                inputStream.close();
                                outputStream.close();
                                closeSocket();
                                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                return;
                            } catch (IOException e5) {
                                TextHelper.logIoException(e5, TextHelper.startBuilder("download. exception occurred: "));
                                return;
                            }
                        } else {
                            // A negative total is rejected. A total of 0 is rejected only when the
                            // first task's type is 8. For any other type the loop runs with a
                            // total of 0, and writeToFile then returns true for each file without
                            // reading its bytes.
                            long totalLength = readTotalLength(dataInputStream);
                            if (totalLength < 0) {
                                LogUtils.logFileTransportError("read total length error totalLength: " + totalLength);
                                HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                                try {
                                    dataInputStream.close();
                                    dataOutputStream.close();
                                    inputStream.close();
                                    outputStream.close();
                                    closeSocket();
                                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                    return;
                                } catch (IOException e6) {
                                    TextHelper.logIoException(e6, TextHelper.startBuilder("download. exception occurred: "));
                                    return;
                                }
                            } else if (totalLength == 0) {
                                if (virtualFileInfo.type == 8) {
                                    LogUtils.logFileTransportError("read total length error totalLength: " + totalLength);
                                    HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                                    try {
                                        dataInputStream.close();
                                        dataOutputStream.close();
                                        inputStream.close();
                                        outputStream.close();
                                        closeSocket();
                                        HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                        return;
                                    } catch (IOException e7) {
                                        TextHelper.logIoException(e7, TextHelper.startBuilder("download. exception occurred: "));
                                        return;
                                    }
                                }
                            }
                            LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                            int fileIndex = 0;
                            // Each pass handles one announced file: read its name, build a local
                            // destination, make sure the parent exists, clear any old file, create
                            // the new one, copy its bytes, then report it. fileIndex advances only
                            // on success, and every failure returns from run, so a batch stops at
                            // its first bad file and later files are never read.
                            while (fileIndex < fileNum) {
                                String readFileName = readFileName(dataInputStream);
                                // The received path is reduced to its last segment before
                                // blockBigFileName sees it, so directory parts sent by the peer
                                // are dropped before destination naming.
                                String fileName = FileNameUtils.blockBigFileName(getFileNameFromPath(readFileName));
                                LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                                // A null here is reported as -2. getFileNameFromPath returns null
                                // both for a null name and for a path with no segments.
                                if (fileName == null) {
                                    LogUtils.logFileTransportError("fileName is null !");
                                    HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                                    try {
                                        dataInputStream.close();
                                        dataOutputStream.close();
                                        inputStream.close();
                                        outputStream.close();
                                        closeSocket();
                                        HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                        return;
                                    } catch (IOException e8) {
                                        TextHelper.logIoException(e8, TextHelper.startBuilder("download. exception occurred: "));
                                        return;
                                    }
                                } else {
                                    // Every file in the batch is placed using the first task's
                                    // type and the first destination path.
                                    destFileName = HandoffFileTransporter.getDestFileName(this.session, fileName, tasks[0].type, this.paths[0]);
                                    if (destFileName == null) {
                                        LogUtils.logFileTransportError("destFileName is null !");
                                        HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
                                        try {
                                            dataInputStream.close();
                                            dataOutputStream.close();
                                            inputStream.close();
                                            outputStream.close();
                                            closeSocket();
                                            HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                            return;
                                        } catch (IOException e9) {
                                            TextHelper.logIoException(e9, TextHelper.startBuilder("download. exception occurred: "));
                                            return;
                                        }
                                    } else if (destFileName.endsWith(File.separator)) {
                                        LogUtils.logFileTransportError("downloadFile. create file failed, file can't be a dir!");
                                        HandoffFileTransporter.getCallback(this.session).notifyResult(5, -4, null, virtualFileInfo.callback, virtualFileInfo.type);
                                        try {
                                            dataInputStream.close();
                                            dataOutputStream.close();
                                            inputStream.close();
                                            outputStream.close();
                                            closeSocket();
                                            HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                            return;
                                        } catch (IOException e10) {
                                            TextHelper.logIoException(e10, TextHelper.startBuilder("download. exception occurred: "));
                                            return;
                                        }
                                    } else {
                                        File file = new File(destFileName);
                                        File parentFile = file.getParentFile();
                                        // getParentFile returns null for a bare relative name with
                                        // no directory part, and that case is refused with -4.
                                        if (parentFile == null) {
                                            LogUtils.logFileTransportError("downloadFile. create parent dir failed,parentFile is null !");
                                            HandoffFileTransporter.getCallback(this.session).notifyResult(5, -4, null, virtualFileInfo.callback, virtualFileInfo.type);
                                            try {
                                                dataInputStream.close();
                                                dataOutputStream.close();
                                                inputStream.close();
                                                outputStream.close();
                                                closeSocket();
                                                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                                return;
                                            } catch (IOException e11) {
                                                TextHelper.logIoException(e11, TextHelper.startBuilder("download. exception occurred: "));
                                                return;
                                            }
                                        } else {
                                            // A missing parent directory is created together with
                                            // all its ancestors. If mkdirs returns false, the
                                            // transfer fails with -4.
                                            if (!parentFile.exists()) {
                                                LogUtils.logFileTransportError("downloadFile. parent dir is not existed, ready to create! ");
                                                if (!parentFile.mkdirs()) {
                                                    LogUtils.logFileTransportError("downloadFile. create parent dir failed!");
                                                    HandoffFileTransporter.getCallback(this.session).notifyResult(5, -4, null, virtualFileInfo.callback, virtualFileInfo.type);
                                                    try {
                                                        dataInputStream.close();
                                                        dataOutputStream.close();
                                                        inputStream.close();
                                                        outputStream.close();
                                                        closeSocket();
                                                        HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                                        return;
                                                    } catch (IOException e12) {
                                                        TextHelper.logIoException(e12, TextHelper.startBuilder("download. exception occurred: "));
                                                        return;
                                                    }
                                                }
                                            }
                                            // An existing file is deleted so createFile can claim
                                            // the name. Only when the delete fails is the file
                                            // replaced by the result of renameFileIfExists, and
                                            // createFile then runs on that.
                                            if (file.exists() && !file.delete()) {
                                                LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                                                file = FileNameUtils.renameFileIfExists(file);
                                            }
                                            // createFile returns false if the name is still taken,
                                            // if creation throws, or if the file is null. The
                                            // failure is reported as -4 without a path.
                                            if (!createFile(file)) {
                                                HandoffFileTransporter.getCallback(this.session).notifyResult(5, -4, null, virtualFileInfo.callback, virtualFileInfo.type);
                                                try {
                                                    dataInputStream.close();
                                                    dataOutputStream.close();
                                                    inputStream.close();
                                                    outputStream.close();
                                                    closeSocket();
                                                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                                    return;
                                                } catch (IOException e13) {
                                                    TextHelper.logIoException(e13, TextHelper.startBuilder("download. exception occurred: "));
                                                    return;
                                                }
                                            }
                                            // file cannot be null here, because a null would have
                                            // made createFile return false and run return.
                                            // Callbacks receive the canonical path as the file's
                                            // location.
                                            if (file != null) {
                                                fileToDownload = file.getCanonicalPath();
                                            } else {
                                                LogUtils.logInfo("HandoffFileTransportUtils", "download fileToDownload is null !");
                                                fileToDownload = null;
                                            }
                                            // fileIndex is passed as the file's order for
                                            // progress. A false result comes from a bad content
                                            // tag, a short stream or a write error. It reports -4
                                            // with the path and leaves the created file in place.
                                            if (!readFileContent(dataInputStream, file, totalLength, fileIndex)) {
                                                HandoffFileTransporter.getCallback(this.session).notifyResult(5, -4, fileToDownload, virtualFileInfo.callback, virtualFileInfo.type);
                                                LogUtils.logFileTransportError("download file fail");
                                                try {
                                                    dataInputStream.close();
                                                    dataOutputStream.close();
                                                    inputStream.close();
                                                    outputStream.close();
                                                    closeSocket();
                                                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                                    return;
                                                } catch (IOException e14) {
                                                    TextHelper.logIoException(e14, TextHelper.startBuilder("download. exception occurred: "));
                                                    return;
                                                }
                                            } else {
                                                LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                                                // Reports the finished file with its index, the
                                                // batch count and its size on disk after writing.
                                                HandoffFileTransporter.getCallback(this.session).notifySingleSuccess(fileToDownload, fileNum, virtualFileInfo.callback, fileIndex, file.length());
                                                fileIndex++;
                                            }
                                        }
                                    }
                                }
                            }
                            // Despite its name, endTime holds the elapsed milliseconds since
                            // startTime.
                            long endTime = System.currentTimeMillis() - this.startTime;
                            // A zero elapsed time ends run here after cleanup, without calling
                            // notifySuccess or notifyResult.
                            if (endTime == 0) {
                                LogUtils.logFileTransportError("download run error duration = 0");
                                try {
                                    dataInputStream.close();
                                    dataOutputStream.close();
                                    inputStream.close();
                                    outputStream.close();
                                    closeSocket();
                                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                                    return;
                                } catch (IOException e15) {
                                    TextHelper.logIoException(e15, TextHelper.startBuilder("download. exception occurred: "));
                                    return;
                                }
                            } else {
                                // Average speed in MiB per second: bytes divided by 1048576, over
                                // milliseconds divided by 1000. Example: 52428800 bytes in 10000
                                // ms gives 50 / 10 = 5.0.
                                double d = (CommUtils.longToDouble(totalLength) / 1048576d) / (CommUtils.longToDouble(endTime) / 1000.0);
                                LogUtils.logInfo("HandoffFileTransportUtils", new StringBuilder().append("Download end. totalFileLength: ").append(totalLength).append(", aveSpeed: ").append(d).append(", duration: ").append(endTime).toString());
                                // The batch's file count, total size and duration go to the
                                // metrics report before success is announced.
                                DragDropReportManager.getInstance().setTransferFileMsg(fileNum, totalLength, endTime);
                                // Overall success carries the first task's path, not the paths of
                                // the downloaded files, together with the announced total size.
                                HandoffFileTransporter.getCallback(this.session).notifySuccess(tasks[0].path, virtualFileInfo.type, virtualFileInfo.callback, totalLength);
                            }
                        }
                    }
                }
            } catch (IOException e16) {
                LogUtils.logFileTransportError(new StringBuilder().append("download. exception occurred: ").append(e16.getMessage()).toString());
                try {
                    dataInputStream.close();
                    dataOutputStream.close();
                    inputStream.close();
                    outputStream.close();
                    closeSocket();
                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                    return;
                } catch (IOException e17) {
                    LogUtils.logFileTransportError(new StringBuilder().append("download. exception occurred: ").append(e17.getMessage()).toString());
                    return;
                }
            } catch (Throwable th) {
                try {
                    dataInputStream.close();
                    dataOutputStream.close();
                    inputStream.close();
                    outputStream.close();
                    closeSocket();
                    HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                } catch (IOException e23) {
                    TextHelper.logIoException(e23, TextHelper.startBuilder("download. exception occurred: "));
                }
                throw th;
            }
            // Reached only after notifySuccess, because every other path inside the try returns.
            // It performs the same cleanup as the failure paths.
            try {
                dataInputStream.close();
                dataOutputStream.close();
                inputStream.close();
                outputStream.close();
                closeSocket();
                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
                return;
            } catch (IOException e18) {
                LogUtils.logFileTransportError(new StringBuilder().append("download. exception occurred: ").append(e18.getMessage()).toString());
                return;
            }
        }
        // Reached only when a stream lookup returned null without throwing. It reports -2, and the
        // finally block closes whichever stream exists, closes the socket and removes the
        // transport.
        try {
            LogUtils.logFileTransportError("inputStream or outputStream is null");
            HandoffFileTransporter.getCallback(this.session).notifyResult(5, -2, null, virtualFileInfo.callback, virtualFileInfo.type);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                closeSocket();
                HandoffFileTransporter.getCallback(this.session).removeTransport(HandoffFileTransporter.getTransportType(this.session));
            } catch (IOException e19) {
                TextHelper.logIoException(e19, TextHelper.startBuilder("download. exception occurred: "));
            }
        }
    }

    /**
     * Stores the references as given. The arrays are not copied, so later changes by the caller
     * are visible to run.
     */
    public DownloadRunnable(HandoffFileTransporter handoffFileTransporter, FileInput[] fileInputs, String[] destPaths) {
        this.session = handoffFileTransporter;
        this.tasks = fileInputs;
        this.paths = destPaths;
    }
}
