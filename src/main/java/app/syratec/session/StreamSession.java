/*
 * Wraps one remote session as a pair of streams. Bytes received for the session are written into
 * an in-process pipe that SyratecInputStream reads. Bytes written to SyratecOutputStream are held
 * in memory and sent over the session only on flush. close2 closes the remote session first, then
 * both streams.
 */
package app.syratec.session;

import app.handoff2.TextHelper;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import util.LogUtils;

public final class StreamSession {
    public SyratecInputStream server;
    public final Session session;
    public SyratecOutputStream output;
    public final String streamId;

    public StreamSession(Session session) {
        this.session = session;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(session.getPeerDeviceId());
        stringBuilder.append(":");
        stringBuilder.append(session.getPeerSessionName());
        this.streamId = stringBuilder.toString();
        LogUtils.logInfo("StreamSession", "init streamSession");
        // If building the pipe throws, the error is only logged and both stream fields stay null.
        try {
            this.server = new SyratecInputStream();
            this.output = new SyratecOutputStream();
        } catch (IOException e) {
            TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("IOException:"), "StreamSession");
        }
    }

    public final void close2() {
        SessionService.closeSession(this.session);
        LogUtils.logInfo("StreamSession", "[Syratec VideoRecord] sessionService close session");
        try {
            // The input side closes before the output side, and an IOException from the first
            // close skips the second.
            this.server.close();
            this.output.close();
        } catch (IOException e) {
            TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("[Syratec VideoRecord] IOException:"), "StreamSession");
        }
    }

    public static final class SyratecInputStream extends InputStream {
        public PipedInputStream pipeReader;
        /**
         * The write end that SessionServer feeds with received bytes.
         */
        public PipedOutputStream pipeWriter = new PipedOutputStream();

        public SyratecInputStream() throws IOException {
            // Connects the reader to the writer with a 65535-byte buffer, so writes block once it
            // is full.
            this.pipeReader = new PipedInputStream(this.pipeWriter, 65535);
        }

        /**
         * The base InputStream close does nothing, so this closes the pipe writer and then the
         * reader.
         */
        public final void close() throws IOException {
            LogUtils.logInfo("StreamSession", "[Syratec VideoRecord] SyratecInputStream close");
            super.close();
            this.pipeWriter.close();
            this.pipeReader.close();
        }

        /**
         * Blocks until the pipe has a byte and returns -1 once the stream has ended.
         */
        public final int read() throws IOException {
            return this.pipeReader.read();
        }
    }

    public final class SyratecOutputStream extends OutputStream {

        /**
         * Starts with room for 65535 bytes and grows as needed.
         */
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream(65535);

        public SyratecOutputStream() {
        }

        /**
         * Sends everything buffered in a single sendBytes call, and sends a zero-length array when
         * nothing is buffered. Bytes reach the peer only through this method, since close does not
         * call it.
         */
        public final void flush() throws IOException {
            byte[] bytes = this.buffer.toByteArray();
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("[Syratec VideoRecord] bytes length:"), bytes.length, "StreamSession");
            StreamSession.this.session.sendBytes(bytes);
            this.buffer.reset();
        }

        public final void write(int b) throws IOException {
            this.buffer.write(b);
        }
    }
}
