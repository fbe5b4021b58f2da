/*
 * Wraps a byte channel in a packet transport layer. Data passed to read is packed, and encrypted
 * when needEncrypt is set and a key is held, into packets written one by one to the wrapped
 * channel. Bytes arriving at write are parsed into frames and fanned out to every registered sink.
 * This wrapper registers itself as a sink of the wrapped channel only while it has sinks of its
 * own. setPaused and setEncryptParams set the encryption state and also hand the key to the
 * parser's receiver, releasing its key latch.
 */
package app.handoff.channel;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.handoff2.TextHelper;

import com.google.zxing.qrcode.encoder.ParsedFrame;
import com.huawei.pcassistant.common.protocol.transport.CMtpDataPackageReceiver;
import com.huawei.pcassistant.common.protocol.transport.CmtpPacketBuilder;
import com.huawei.pcassistant.common.protocol.transport.CmtpTransportParser;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.security.SequenceGenerator;

import channel.Channel;
import stream.ByteChannel;
import stream.ControlChannel;

import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class HandoffChannel
        implements ByteChannel, ByteChannel.DataSink {
    @NonNull
    public final List<DataSink> readListeners = TextHelper.synchronizedArrayList();
    @NonNull
    public final ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();
    @Nullable
    public Listener listener = null;
    @Nullable
    public CmtpTransportParser mtpTransport = null;
    @NonNull
    public String logTag = "Handoff-TransCh_";
    /**
     * Passed with sessionKey to the packet builder on every send, and set by setEncryptParams.
     */
    public boolean needEncrypt = false;
    @Nullable
    public byte[] sessionKey = null;
    @Nullable
    public CmtpPacketBuilder packetTransport;
    @Nullable
    public ByteChannel channel;

    /**
     * Peer device id of the wrapped channel, when it is a channel.Channel that knows it.
     */
    @Nullable
    public String deviceId;

    /**
     * Channel events for the owner of this channel. All have defaults, so an owner overrides only
     * what it handles.
     */
    public interface Listener {
        default void onReady() {
        }

        default void onClosed() {
        }

        /**
         * Whether the channel may be taken over by another connection.
         */
        default boolean isIdle() {
            return false;
        }

        /**
         * A packet no sink took; serviceId is its first 3 bytes. True asks for it to be delivered
         * to all sinks again.
         */
        default boolean onCmdPacketNotHandled(byte[] serviceId) {
            return false;
        }
    }

    /**
     * 建立传输数据包的协议栈
     */
    public HandoffChannel(@NonNull ByteChannel channel) {
        // Suffixing the hash in hex gives each instance its own log tag, so log lines from several
        // channels can be told apart.
        logTag = logTag + Integer.toHexString(this.hashCode());
        this.channel = channel;
        // Only a channel.Channel reports a peer; an empty Optional or any other channel type
        // leaves deviceId null.
        if (channel instanceof Channel) {
            this.deviceId = ((Channel) channel).getPeerDeviceId().orElse(null);
        }
        LogUtils.logInfo(logTag, "-new: " + this + " channel " + channel);
        this.packetTransport = new CmtpPacketBuilder();

        this.mtpTransport = new CmtpTransportParser();
    }

    /**
     * 通过传输通道发送数据，封包失败时返回-1
     */
    @Override
    public int read(@NonNull byte[] buffer) {
        int ret = 0;
        listLock.writeLock().lock();
        try {
            final boolean result =
                    packetTransport.writeToResult
                            (buffer, needEncrypt, sessionKey);
            if (result) {
                // Packets are written in order. The first nonzero result clears the queue, which
                // ends the loop and is returned. A fully successful send returns 0.
                while (!packetTransport.packetList.isEmpty()) {
                    final byte[] write = packetTransport.pollPacket();
                    ret = channel.read(write);
                    if (ret != 0) {
                        packetTransport.packetList.clear();
                    }
                }
            } else {
                // A packing failure returns -1, and nothing is written to the wrapped channel.
                ret = -1;
                Log.e(logTag, "write failed writeToResult false");
            }
        } finally {
            listLock.writeLock().unlock();
        }
        return ret;
    }

    /**
     * 数据到达之后读的入口，进行响应的解包
     */
    @Override
    public void write(@NonNull byte[] buffer, int offset, int length) {
        // The sink count is read only for a warning; parsing goes on even with no sinks.
        int cbCount;
        synchronized (readListeners) {
            cbCount = readListeners.size();
        }
        if (cbCount <= 0) {
            Log.w(logTag, "onDataRead cbCount is 0");
        }
        final ParsedFrame packet = new ParsedFrame(1);
        final SequenceGenerator consumed = new SequenceGenerator(1);
        final SequenceGenerator remaining = new SequenceGenerator(1);
        final SequenceGenerator written = new SequenceGenerator(1);

        // 做传输解包
        while (mtpTransport.parseFrame(buffer, offset, remaining, written, packet, consumed)) {
            final int consumedSz = consumed.counter;
            // A count above offset or below zero resets the receiver, when there is one, and stops
            // parsing this buffer.
            if ( consumedSz > offset || consumedSz < 0) {
                Log.e(logTag, TextHelper.startBuilder("consumed size is invalid ").append(consumed.counter).append(" length ").append(offset).toString());
                final CMtpDataPackageReceiver receiver = mtpTransport.receiver;
                if (receiver != null) receiver.reset();
                break;
            }
            // Every sink gets the packet; the result is 0 only when a RouterChannel sink matched
            // the packet's service id.
            final int resRead = processReadCallbacks(packet, length, true);

            if (resRead != 0) {
                Log.w(logTag, TextHelper.startBuilder("onDataRead: unhandled pkt:").append(HexUtils.bytesToHex((byte[]) packet.bytes, 5)).toString());

                if (listener != null) {
                    // The first 3 payload bytes form the service id handed to the listener; a
                    // packet starting 01 02 03 09 gives serviceId {01, 02, 03}.
                    final byte[] serviceId = Arrays.copyOf(((byte[]) packet.bytes), 3);

                    // 包命令没有被处理时，交给监听者处理
                    final boolean handled = this.listener.onCmdPacketNotHandled(serviceId);
                    if (handled) {
                        LogUtils.logInfo(logTag, "onDataRead: try to buffer pkt");
                        // The redelivery goes to every sink again with no id check, and its result
                        // is ignored.
                        processReadCallbacks(packet, length, false);
                    }
                }
            }
            // Once consumed reaches offset the whole input has been parsed; otherwise parseFrame
            // is called again for the next frame.
            if (consumed.counter == offset) {
                break;
            }
        }
    }

    /**
     * 添加数据监听回调
     */
    @Override
    public boolean addSink(@NonNull DataSink sink) {
        int cbCount;
        synchronized (this.readListeners) {
            this.readListeners.add(sink);
            cbCount = this.readListeners.size();
        }
        // The first sink hooks this wrapper into the wrapped channel; later ones only join the
        // list.
        if (cbCount == 1) {
            // 添加数据监听回调时，外背通道也添加本通道为数据读回调
            this.channel.addSink((DataSink) this);
        }
        // Always reports success.
        return true;
    }

    /**
     * 设置是否需要加密，并取当前会话密钥
     */
    @Override
    public void setPaused(boolean needEncrypt) {
        SinkLogHelper.logStringAndFlag("setIsNeedEncrypt: ", needEncrypt, this.logTag);
        byte[] secK = null;
        // The key is read from HandoffSecurity's hex string at call time. When it is absent, the
        // settings are still applied with a null key, which clears the stored key.
        final String sessionK = HandoffSecurity.sessionKey;
        if (sessionK != null) {
            secK = HandoffSecurity.hexToBytes(sessionK, sessionK.length());
        } else {
            Log.w(this.logTag, "setIsNeedEncrypt: sessionKey is null " + needEncrypt);
        }
        this.setEncryptParams(needEncrypt, secK);
    }

    /**
     * 移除数据回调
     */
    @Override
    public void removeSink(@NonNull DataSink sink) {
        int cbCount;
        synchronized (this.readListeners) {
            this.readListeners.remove((Object) sink);
            cbCount = this.readListeners.size();
        }
        // Removing the last sink unhooks this wrapper, so the wrapped channel stops feeding data
        // that no sink would receive.
        if (cbCount == 0) {
            // 所有回调都移除时，再把本体的写入回调移除
            this.channel.removeSink((ByteChannel.DataSink) this);
        }
    }

    /**
     * 设置当前的数据包加解密参数
     */
    public void setEncryptParams(boolean needEncrypt, @Nullable byte[] bytes) {
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("changeEncryptParas ").append(needEncrypt).append(" secK "), bytes != null, this.logTag);

        LogUtils.logInfo(logTag, TextHelper.startBuilder("setSessionKey ").append(bytes != null).append(" mMtpTransport ").append(mtpTransport).toString());
        if (bytes != null) {
            // The field holds a copy, while the receiver below gets the caller's array itself.
            sessionKey = bytes.clone();
        } else {
            sessionKey = null;
        }
        if (null != mtpTransport) {
            final CMtpDataPackageReceiver receiver = mtpTransport.receiver;
            if (receiver != null) {
                // 记录秘钥
                receiver.sessionKey = bytes;
                if (bytes != null) {
                    // Counting the latch down releases whatever waits in the receiver for a key; a
                    // null key leaves the latch untouched.
                    final CountDownLatch _lock = receiver.keyLatch;
                    if (_lock != null) {
                        _lock.countDown();
                    }

                    LogUtils.logInfo(receiver.logTag, "unlockReceiver");
                }
            } else {
                Log.e(CmtpTransportParser.logTag, "CMtpTransport::setSessionKey failed: mReceiver is null");
            }
        }
        this.needEncrypt = needEncrypt;
        // Encrypting with a key, the channel is ready for what waits on its encryption.
        if (needEncrypt && bytes != null && listener != null) {
            listener.onReady();
        }
    }

    /**
     * 获取当前使用的密钥
     */
    @NonNull
    public byte[]
    getSessionKey() {
        // Callers get an empty array instead of null, and otherwise a copy, so changes to the
        // result never touch the stored key.
        if (sessionKey == null) {
            Log.w(logTag, "getSessionKey: mSessionKeyBytes is null");
            return new byte[0];
        }
        return sessionKey.clone();
    }

    /**
     * 回调处理注册过的读回调
     */
    public int processReadCallbacks(ParsedFrame packet, int length, boolean checkServiceId) {
        synchronized (readListeners) {
            // Taking a snapshot first gives the loop a fixed count and order of sinks.
            final DataSink[] sinks = readListeners.toArray(new DataSink[0]);
            final int cbCount = sinks.length;
            if (cbCount <= 0) {
                Log.w(logTag, "processReadCbList: mListReadCB cbCount " + cbCount);
            }
            // 轮询每个回调，直到最后一个
            int res = -1;
            // res starts at -1 and becomes 0 at the first RouterChannel whose service id matches.
            // Later sinks are still called but no longer checked. Without checkServiceId it stays
            // -1.
            int i = 0;
            try {
                for (; i < cbCount; ++i) {
                    final DataSink sink = sinks[i];
                    if (sink != null) {
                        // packet.length goes in the offset position and the caller's length is
                        // passed on unchanged.
                        sink.write((byte[]) packet.bytes, packet.length, length);
                        if (checkServiceId && 0 != res) {
                            if (sink instanceof RouterChannel) {
                                final RouterChannel channel = (RouterChannel) sink;
                                res = channel.isServiceIdMatch((byte[]) packet.bytes, channel.serviceId) ? 0 : -1;
                            }
                        }
                    }
                }

            } catch (final IndexOutOfBoundsException exp) {
                Log.e(logTag, "processReadCbList: exception: mListReadCB.get " + i + " cbCount " + cbCount);
            }
            return res;
        }
    }

    @Override
    public boolean connect(@NonNull ByteChannel other) {
        // Only reports whether other is the wrapped channel; nothing is opened.
        return channel != null && channel.equals(other);
    }

    /**
     * Closes the wrapped channel when it can be closed; a plain byte stream is left as is.
     */
    public void close() {
        // Other ByteChannel kinds have no close here, so the call does nothing for them.
        if (channel instanceof ControlChannel) {
            ((ControlChannel) channel).close();
        }
    }
}
