/*
 * Runs one upload of a list of content Uris over the transporter's already-open socket, writing a
 * tagged binary stream through a DataOutputStream. run checks the socket and the byte total,
 * reports start, then runs the transporter's security check and protocol-version exchange before
 * it sends the file count, the total byte length, and then each file's display name followed by
 * its length and content. Each helper method writes one tagged field and turns an IOException into
 * a false return, so run decides when to stop. Progress accumulates in the transporter's shared
 * transferred-byte counter. After a step fails or the last file is sent, run closes the four
 * streams, closes and clears the socket through closeSocket, and removes the transport from the
 * callback.
 */
package app.handoff2;

import android.net.Uri;

import app.handoff15.FileUtils;
import app.metrics.DragDropReportManager;
import util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The constructor sets all four fields once, and run reads them for one request.
 */
public final class FileUploadTask implements Runnable {
        /**
         * Shared transporter: it supplies the socket, the Context used to resolve Uris, the
         * mTransferredBytes counter and the notifier; closeSocket and the progress code change its
         * fields.
         */
        public final HandoffFileTransporter transport;
        /**
         * String forms of the content Uris; run parses each one with Uri.parse. The array length
         * is the file count sent to the peer and passed with each progress and per-file success
         * notice.
         */
        public final String[] filePaths;
        /**
         * Byte total supplied by the caller, not measured here. It is sent in the header, is the
         * denominator of the 1% progress test and feeds the speed log and report. A negative value
         * stops run before anything is sent.
         */
        public final long totalLength;
        /**
         * Request whose path, callback and type are handed back in the result and success
         * notifications after the length check.
         */
        public final FileInput request;

        public FileUploadTask(HandoffFileTransporter transporter, String[] filePaths, long totalLength, FileInput request) {
            this.transport = transporter;
            this.filePaths = filePaths;
            this.totalLength = totalLength;
            this.request = request;
        }

        /**
         * Closes the transporter's socket and, after a successful close, sets the field to null so
         * a later call finds nothing to close; an IOException from close is logged and not
         * rethrown.
         */
        public final void closeSocket() {
            try {
                if (this.transport.mTransportSocket != null) {
                    this.transport.mTransportSocket.close();
                    this.transport.mTransportSocket = null;
                }
            } catch (IOException e) {
                LogUtils.logFileTransportError("upload. socket close failed! e: " + e.getMessage());
            }
        }

        /**
         * Sends one file as tag byte 17, an 8-byte length and the raw bytes, reporting progress
         * along the way. totalFileLength is the whole upload's size and is used only for progress;
         * fileIndex picks the path for the success notice. Returns false when the Uri does not
         * open as a FileInputStream or an IOException occurs, and closes the file stream on each
         * path that set fis.
         */
        public final boolean uploadFileContent(DataOutputStream dos, Uri fileUri, long totalFileLength, int fileIndex) {
            FileInputStream fis = null;
            try {
                // A null result or a stream that is not a FileInputStream leaves fis null, and the
                // file fails below before anything is written.
                InputStream ins = this.transport.context.getContentResolver().openInputStream(fileUri);
                if (ins instanceof FileInputStream) {
                    fis = (FileInputStream) ins;
                }
                if (fis == null) {
                    LogUtils.logFileTransportError("uploadFileContent openInputStream error, index = " + fileIndex);
                    return false;
                }
                // The length comes from the file channel, which is why a FileInputStream is
                // required. It precedes the content in the stream.
                long fileContentLength = fis.getChannel().size();
                // 64 KiB read buffer, so each write sends at most this many bytes.
                byte[] buffer = new byte[65536];
                // tmpSentSize counts the bytes since the last progress report and resets after
                // each report; sentSize counts all bytes of this file.
                long tmpSentSize = 0;
                long sentSize = 0;
                long startTime = System.currentTimeMillis();
                // The tag and length are written before the zero-total check, so the header goes
                // out even when no content follows.
                dos.writeByte(17);
                dos.writeLong(fileContentLength);
                // When the upload total is zero, no content is read, no per-file success is sent
                // and true is returned. This also keeps the progress ratio below from dividing by
                // zero.
                if (totalFileLength == 0) {
                    LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                    try {
                        fis.close();
                    } catch (IOException e2) {
                        LogUtils.logFileTransportError("fis.close. exception occurred: " + e2.getMessage());
                    }
                    return true;
                }
                // Streams until read returns -1 at end of file. A read can return fewer bytes than
                // the buffer holds, so only len bytes are written each time.
                int len = fis.read(buffer);
                while (len != -1) {
                    dos.write(buffer, 0, len);
                    sentSize += len;
                    tmpSentSize += len;
                    long endTime = System.currentTimeMillis();
                    long handoffInterval = endTime - startTime;
                    // report progress when the file is done or at least 1% of the total was sent over 500 ms
                    if (sentSize == fileContentLength || (((double) tmpSentSize) / ((double) totalFileLength) >= 0.01d && handoffInterval >= 500)) {
                        // Adds the unreported bytes to the transporter-wide counter, which keeps
                        // counting across files, and reports that running total. Example: a
                        // totalFileLength of 10,000,000 gives a 1% threshold of 100,000 bytes,
                        // which is reached after two 65,536-byte reads (131,072 bytes); the report
                        // fires once 500 ms have also passed.
                        long uploadedLength = this.transport.mTransferredBytes += tmpSentSize;
                        this.transport.mFileTransportNotifier.notifyProgress(this.request, totalFileLength, uploadedLength, this.filePaths.length, fileIndex);
                        LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                        // Restarting the timer and zeroing tmpSentSize make the next report wait
                        // for another 1% and another 500 ms.
                        startTime = System.currentTimeMillis();
                        tmpSentSize = 0;
                    }
                    // Flushing after each chunk pushes it through to the socket's output stream.
                    dos.flush();
                    len = fis.read(buffer);
                }
                // The per-file success is sent only after the whole file has been written, and it
                // carries the file's own length.
                this.transport.mFileTransportNotifier.notifySingleSuccess(this.filePaths[fileIndex], this.filePaths.length, this.request.callback, fileIndex, fileContentLength);
                try {
                    fis.close();
                } catch (IOException e) {
                    LogUtils.logFileTransportError("fis.close. exception occurred: " + e.getMessage());
                }
                return true;
            } catch (IOException e3) {
                LogUtils.logFileTransportError("uploadFileContent. exception occurred: " + e3.getMessage());
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e2) {
                        LogUtils.logFileTransportError("fis.close. exception occurred: " + e2.getMessage());
                    }
                }
                return false;
            } catch (Throwable th) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e4) {
                        LogUtils.logFileTransportError("fis.close. exception occurred: " + e4.getMessage());
                    }
                }
                throw th;
            }
        }

        /**
         * Writes tag byte 16 followed by the display name from FileUtils.getFileName; a null name
         * fails the file without writing anything. writeUTF sends a 2-byte length and modified
         * UTF-8, and throws UTFDataFormatException, caught here as an IOException, if the encoding
         * exceeds 65535 bytes.
         */
        public final boolean uploadFileName(DataOutputStream dos, Uri uri) {
            try {
                String displayName = FileUtils.getFileName(this.transport.context, uri);
                if (displayName == null) {
                    LogUtils.logFileTransportError("uploadFileName. file name is null");
                    return false;
                }
                dos.writeByte(16);
                dos.writeUTF(displayName);
                dos.flush();
                return true;
            } catch (IOException e) {
                LogUtils.logFileTransportError("uploadFileName. exception occurred: " + e.getMessage());
                return false;
            }
        }

        /**
         * Writes tag byte 1 and the file count as a 4-byte int, then flushes; returns false on
         * IOException.
         */
        public final boolean uploadFileNum(DataOutputStream dos, int fileNum) {
            try {
                dos.writeByte(1);
                dos.writeInt(fileNum);
                dos.flush();
                return true;
            } catch (IOException e) {
                LogUtils.logFileTransportError("uploadFileNum. exception occurred: " + e.getMessage());
                return false;
            }
        }

        /**
         * Writes tag byte 2 and the upload's byte total as an 8-byte long, then flushes; returns
         * false on IOException.
         */
        public final boolean uploadTotalFileLength(DataOutputStream dos, long totalLength) {
            try {
                dos.writeByte(2);
                dos.writeLong(totalLength);
                dos.flush();
                return true;
            } catch (IOException e) {
                LogUtils.logFileTransportError("uploadTotalFileLength. exception occurred: " + e.getMessage());
                return false;
            }
        }

        /**
         * Drives the whole upload in a fixed order: socket check, length check, notifyStart,
         * security check, sending this side's protocol version, reading the peer's, file count,
         * total length, then the name and content of each file, and finally the speed report and
         * notifySuccess. A failed step reports notifyResult with code -1, or -2 for the
         * missing-socket, negative-length and null-Uri cases, before teardown.
         */
        @Override
        public final void run() {
            int i;
            // Checked before notifyStart. This result passes a null path, a null callback and type
            // 0 instead of the request's values.
            if (HandoffFileTransporter.getTransportSocket(this.transport) == null) {
                LogUtils.logFileTransportError("upload. mTransportSocket is null");
                HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -2, null, null, 0);
                return;
            }
            int fileNum = this.filePaths.length;
            // Uris are built for all files before anything is sent, so their indices match
            // filePaths for the progress and success notices.
            Uri[] filesToUpload = new Uri[fileNum];
            for (i = 0; i < this.filePaths.length; i++) {
                filesToUpload[i] = Uri.parse(this.filePaths[i]);
            }
            // A zero total passes this check. Only a negative total stops here, after the Uris are
            // parsed but before notifyStart.
            if (this.totalLength < 0) {
                LogUtils.logFileTransportError("handleTransportRequest. totalLength is invalid");
                HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -2, this.request.path, this.request.callback, this.request.type);
                return;
            }
            HandoffFileTransporter.getCallback(this.transport).notifyStart(this.request);
            LogUtils.logInfo("HandoffFileTransportUtils", "upload enter. ");
            // Declared outside the try so the catch blocks can close whichever streams were opened
            // before the failure.
            DataInputStream innerDataInputStream = null;
            InputStream socketInputStream = null;
            OutputStream socketOutputStream = null;
            DataOutputStream outputStream = null;
            try {
                socketOutputStream = HandoffFileTransporter.getTransportSocket(this.transport).getOutputStream();
                socketInputStream = HandoffFileTransporter.getTransportSocket(this.transport).getInputStream();
                // If either socket stream is missing, the result is reported and the stream that
                // exists is closed before the socket.
                if (socketOutputStream == null || socketInputStream == null) {
                    LogUtils.logFileTransportError("uploadSocket.getOutputStream inputStream failure");
                    HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                    if (socketOutputStream != null) {
                        try {
                            socketOutputStream.close();
                        } catch (IOException e) {
                            LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                            return;
                        }
                    }
                    try {
                        if (socketInputStream != null) {
                            socketInputStream.close();
                        }
                        closeSocket();
                        HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                    } catch (IOException e) {
                        LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                    }
                    return;
                }
                // The Data streams wrap the socket streams. On exit both wrappers and the raw
                // streams are closed, and closeSocket closes the socket last.
                outputStream = new DataOutputStream(socketOutputStream);
                DataInputStream dataInputStream = new DataInputStream(socketInputStream);
                innerDataInputStream = dataInputStream;
                LogUtils.logInfo("HandoffFileTransportUtils", "upload start. totalFileLength: " + this.totalLength + " ,fileNum: " + fileNum);
                // Timing starts before the security check, so the duration includes the handshake
                // as well as the file data.
                long startTime = System.currentTimeMillis();
                // The security check comes first, then this side's protocol version, then the
                // peer's version. readProtocolVersion returning -1 aborts before any file header
                // is written.
                if (HandoffFileTransporter.checkSecurity(this.transport, outputStream, dataInputStream, this.request)) {
                    if (HandoffFileTransporter.uploadProtocolVersion(this.transport, outputStream)) {
                        if (HandoffFileTransporter.readProtocolVersion(this.transport, dataInputStream) == -1) {
                            LogUtils.logFileTransportError("readProtocolVersion failure");
                            HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                            try {
                                dataInputStream.close();
                                outputStream.close();
                                socketOutputStream.close();
                                socketInputStream.close();
                                closeSocket();
                                HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                return;
                            } catch (IOException e2) {
                                LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e2.getMessage());
                                return;
                            }
                        } else if (!uploadFileNum(outputStream, fileNum)) {
                            LogUtils.logFileTransportError("uploadFileNum failure");
                            HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                            try {
                                dataInputStream.close();
                                outputStream.close();
                                socketOutputStream.close();
                                socketInputStream.close();
                                closeSocket();
                                HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                return;
                            } catch (IOException e) {
                                LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                return;
                            }
                        } else if (uploadTotalFileLength(outputStream, this.totalLength)) {
                            // i is reused from the parsing loop and reset here. It advances only
                            // after both the name and the content of a file have been sent, so the
                            // failure log shows which index stopped the upload.
                            i = 0;
                            while (i < fileNum) {
                                if (filesToUpload[i] != null) {
                                    LogUtils.checkModuleLoggable("HandoffFileTransportUtils");
                                    if (uploadFileName(outputStream, filesToUpload[i])) {
                                        // Each file's content goes right after its name. The
                                        // upload total, not the file's size, is passed for the
                                        // progress ratio.
                                        if (!uploadFileContent(outputStream, filesToUpload[i], this.totalLength, i)) {
                                            LogUtils.logInfo("HandoffFileTransportUtils", "uploadFileContent failure index = " + i);
                                            HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                                            try {
                                                dataInputStream.close();
                                                outputStream.close();
                                                socketOutputStream.close();
                                                socketInputStream.close();
                                                closeSocket();
                                                HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                                return;
                                            } catch (IOException e) {
                                                LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                                return;
                                            }
                                        }
                                        // continue skips the null-Uri error block after a file has
                                        // been sent.
                                        i++;
                                        continue;
                                    } else {
                                        LogUtils.logFileTransportError("uploadFileName failure");
                                        HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                                        try {
                                            dataInputStream.close();
                                            outputStream.close();
                                            socketOutputStream.close();
                                            socketInputStream.close();
                                            closeSocket();
                                            HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                            return;
                                        } catch (IOException e) {
                                            LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                            return;
                                        }
                                    }
                                }
                                // Reached only for a null Uri entry, which reports code -2.
                                LogUtils.logFileTransportError("filesToUpload index = " + i + " is error");
                                HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -2, this.request.path, this.request.callback, this.request.type);
                                try {
                                    dataInputStream.close();
                                    outputStream.close();
                                    socketOutputStream.close();
                                    socketInputStream.close();
                                    closeSocket();
                                    HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                    return;
                                } catch (IOException e) {
                                    LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                    return;
                                }
                            }
                            // Milliseconds from before the security check to the end of the last
                            // file.
                            long duration = System.currentTimeMillis() - startTime;
                            // A zero duration would divide by zero in the speed formula, so
                            // success is reported without the speed log and without the
                            // DragDropReportManager record.
                            if (duration == 0) {
                                LogUtils.logFileTransportError("upload run error duration = 0");
                                HandoffFileTransporter.getCallback(this.transport).notifySuccess(this.request.path, this.request.type, this.request.callback, this.totalLength);
                                try {
                                    dataInputStream.close();
                                    outputStream.close();
                                    socketOutputStream.close();
                                    socketInputStream.close();
                                    closeSocket();
                                    HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                    return;
                                } catch (IOException e) {
                                    LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                    return;
                                }
                            }
                            // MB per second
                            double aveSpeed = (((double) this.totalLength) / 1048576.0d) / (((double) duration) / 1000.0d);
                            // Example: 20,971,520 bytes in 4,000 ms gives 20.0 MB divided by 4.0
                            // s, so an average of 5.0 is logged.
                            LogUtils.logInfo("HandoffFileTransportUtils", "upload end. totalFileLength: " + this.totalLength + ", aveSpeed：" + aveSpeed + ", duration: " + duration);
                            // Records the file count, byte total and duration with the report
                            // manager before the success callback.
                            DragDropReportManager.getInstance().setTransferFileMsg(fileNum, this.totalLength, duration);
                            // Success is reported only after every file was sent.
                            HandoffFileTransporter.getCallback(this.transport).notifySuccess(this.request.path, this.request.type, this.request.callback, this.totalLength);
                            try {
                                dataInputStream.close();
                                outputStream.close();
                                socketOutputStream.close();
                                socketInputStream.close();
                                closeSocket();
                                HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                return;
                            } catch (IOException e) {
                                LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                return;
                            }
                        } else {
                            LogUtils.logFileTransportError("uploadTotalFileLength failure");
                            HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                            try {
                                dataInputStream.close();
                                outputStream.close();
                                socketOutputStream.close();
                                socketInputStream.close();
                                closeSocket();
                                HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                                return;
                            } catch (IOException e) {
                                LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                                return;
                            }
                        }
                    } else {
                        LogUtils.logFileTransportError("uploadProtocolVersion failure");
                        HandoffFileTransporter.getCallback(this.transport).notifyResult(4, -1, this.request.path, this.request.callback, this.request.type);
                        try {
                            dataInputStream.close();
                            outputStream.close();
                            socketOutputStream.close();
                            socketInputStream.close();
                            closeSocket();
                            HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                            return;
                        } catch (IOException e) {
                            LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                            return;
                        }
                    }
                }
                // Reached only when checkSecurity returns false. This path logs and cleans up but
                // makes no notifyResult call.
                LogUtils.logFileTransportError("uploadBusinessChannel failure");
                try {
                    dataInputStream.close();
                    outputStream.close();
                    socketOutputStream.close();
                    socketInputStream.close();
                    closeSocket();
                    HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                } catch (IOException e) {
                    LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e.getMessage());
                }
            } catch (IOException e3) {
                LogUtils.logFileTransportError("upload. exception occurred: " + e3.getMessage());
                try {
                    if (innerDataInputStream != null) {
                        innerDataInputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socketOutputStream != null) {
                        socketOutputStream.close();
                    }
                    if (socketInputStream != null) {
                        socketInputStream.close();
                    }
                    closeSocket();
                    HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                } catch (IOException e4) {
                    LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e4.getMessage());
                }
            } catch (Throwable th) {
                try {
                    if (innerDataInputStream != null) {
                        innerDataInputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socketOutputStream != null) {
                        socketOutputStream.close();
                    }
                    if (socketInputStream != null) {
                        socketInputStream.close();
                    }
                    closeSocket();
                    HandoffFileTransporter.getCallback(this.transport).removeTransport(HandoffFileTransporter.getTaskType(this.transport));
                } catch (IOException e2) {
                    LogUtils.logFileTransportError("uploadWithUri. exception occurred: " + e2.getMessage());
                }
                throw th;
            }
        }
    }
