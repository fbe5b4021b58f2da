/*
 * Decodes a byte stream into transport packages. Each frame is a 0x5A sync byte, a 4-byte
 * big-endian length, that many payload bytes and a 2-byte CRC. parseFrame runs a receive state
 * machine whose state lives in a CMtpDataPackageReceiver, so a frame split across calls is resumed
 * on the next call. Each complete frame has its checksum and fragment sequence checked, and its
 * payload is appended to a growing package buffer until a single or last fragment completes the
 * package. A finished package is AES-CBC decrypted when flagged, must start with a 0xA1 marker and
 * a type byte of 1 to 5, and is returned through the out-parameters.
 */
package com.huawei.pcassistant.common.protocol.transport;

import app.handoff2.TextHelper;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import handoff.security.SequenceGenerator;

import util.LogUtils;
import util.HandoffSecurity;
import util.CryptoException;

/**
 * Each instance owns one receiver whose state carries partial frames and packages from one
 * parseFrame call to the next, so one instance serves one byte stream fed in order.
 */
public final class CmtpTransportParser
{
    public static final String logTag = TextHelper.appendSimpleName(CmtpTransportParser.class, TextHelper.startBuilder("handoff-"));

    /**
     * If this is null when parseFrame runs, parsing fails at once with the position set to -1.
     */
    public CMtpDataPackageReceiver receiver = null;

    public CmtpTransportParser()
    {
        // The created object is discarded, so only the effects of its constructor matter here.
        new TransportInitializer();
        receiver = new CMtpDataPackageReceiver();
    }

    /**
     * input holds inputLength readable bytes and recvStatus.counter is the read position into it.
     * On true, data holds the package and frameType and sourceId hold its second and third bytes.
     * A false with the position at the end means more input is needed, -1 marks a null receiver or
     * a rejected frame, and the remaining failures keep the position after a full receiver reset.
     */
    public final boolean parseFrame(byte[] input, int inputLength, SequenceGenerator frameType,
        SequenceGenerator sourceId, com.google.zxing.qrcode.encoder.ParsedFrame data,
        SequenceGenerator recvStatus)
    {
        if(receiver == null){
            Log.e(logTag, "CmtpTransport::Parse failed - 1");
            recvStatus.counter = -1;
            return false;
        }

        // Each pass either consumes input or handles a finished frame, and the loop leaves only by
        // a return, so bytes after a returned package stay in input for the next call.
        while(true){
            if(recvStatus.counter >= inputLength){
                return false;
            }

            switch(receiver.recvStatus)
            {
                case ERFS_WAITSYNC:
                    // Bytes before a sync byte are dropped one at a time, and each such stray byte
                    // also discards any half-built multi-frame package.
                    int currByte = input[recvStatus.counter];
                    recvStatus.counter++;
                    if(currByte == 0x5A){
                        receiver.recvStatus = CMtpDataPackageReceiver.ERecvFrameStatus.ERFS_CALCSIZE;
                        receiver.sizeValue = 0;
                        receiver.sizeByteCount = 0;
                        receiver.remainingLength = 0;
                    }
                    else{
                        receiver.resetAssembleState();
                    }
                    break;
                case ERFS_CALCSIZE:
                    if(receiver.sizeByteCount >= 4){
                        receiver.resetRecvState();
                        receiver.resetAssembleState();
                        break;
                    }
                    // The length is read big-endian: bytes 00 00 01 02 give
                    // ((0*256+0)*256+1)*256+2 = 258.
                    short calcByte = (short)(input[recvStatus.counter] & 0xFF);
                    recvStatus.counter++;
                    receiver.sizeValue = (receiver.sizeValue << 8) + calcByte;
                    receiver.sizeByteCount++;
                    if(receiver.sizeByteCount == 4){
                        // A zero length, or one above MAX_FRM_PACKAGE_SIZE, rejects the frame and
                        // resets both the receive state and the assembly state.
                        if(receiver.sizeValue < 1 || receiver.sizeValue > CMtpDataPackageReceiver.MAX_FRM_PACKAGE_SIZE){
                            receiver.resetRecvState();
                            receiver.resetAssembleState();
                            break;
                        }
                        // Two extra bytes cover the CRC that trails the payload, so a length of
                        // 258 means 260 more bytes to read.
                        receiver.remainingLength = receiver.sizeValue + 2;

                        // The header is rebuilt into frameBuffer because the checksum later covers
                        // the sync byte and the length too; the payload is then written from index
                        // 5.
                        receiver.frameBuffer[0] = 0x5A;
                        ByteBuffer buffer  = ByteBuffer.allocate(4).putInt(receiver.sizeValue);
						boolean status = true;
						try{
	                        System.arraycopy(buffer.array(), 0, receiver.frameBuffer, 1, 4);
						}
						catch(IndexOutOfBoundsException | ArrayStoreException | NullPointerException execption) {
                            Log.e(receiver.logTag, "onCalcSizeStatus array copy Exception");
							status = false;
						}
						if(status == true)
						{
	                        receiver.recvStatus = CMtpDataPackageReceiver.ERecvFrameStatus.ERFS_RECVDATA;
	                        receiver.sizeByteCount = 0;
	                        receiver.frameBufferPos = 5;
						}
						else
						{
                            receiver.resetRecvState();
                            receiver.resetAssembleState();
						}
                    }
                    break;
                case ERFS_RECVDATA:
                    boolean copyStatus = false;
                    // When the whole remainder is available it is copied and the frame is marked
                    // complete. Otherwise all bytes left are taken, remainingLength shrinks by
                    // that count, and the loop top returns false to wait for more input.
                    if((inputLength - recvStatus.counter >= receiver.remainingLength)){
                        copyStatus = receiver.appendToFrameBuffer(input, recvStatus.counter, receiver.remainingLength);
                        recvStatus.counter += receiver.remainingLength;
                        receiver.recvStatus = CMtpDataPackageReceiver.ERecvFrameStatus.ERFS_RECVOVER;
                        receiver.sizeByteCount = 0;
                        receiver.remainingLength = 0;
                    }
                    else{
                        copyStatus = receiver.appendToFrameBuffer(input, recvStatus.counter, inputLength - recvStatus.counter);
                        receiver.remainingLength -= inputLength - recvStatus.counter;
                        recvStatus.counter = inputLength;
                    }

                    // A failed append drops both the frame and any package in progress.
                    if(copyStatus == false){
                        receiver.resetRecvState();
                        receiver.resetAssembleState();
                    }
                    break;
                // A complete frame is now in frameBuffer and is handled after the switch.
                case ERFS_RECVOVER:
                    break;
                default:
                    receiver.resetRecvState();
                    receiver.resetAssembleState();
                    break;
            }

            if(receiver.recvStatus != CMtpDataPackageReceiver.ERecvFrameStatus.ERFS_RECVOVER){
                continue;
            }

            // The do-while(false) lets every check below break out with getResult false, and all
            // such exits are handled together after the block.
            boolean getResult = true;
            do {

                if(receiver.frameBuffer == null
                    || receiver.frameBuffer.length <= 5){

                    Log.e(receiver.logTag, "data check error");
                    getResult = false;

                    break;
                }

                final CMtpDataPackageReceiver.EAssembleFrameStatus curStatus = receiver.assembleStatus;
                // Byte 5, the first payload byte, is a control byte: bit 7 flags encryption and
                // bits 0-1 give the fragment type (0 single, 1 first, 2 middle, 3 last). The flag
                // is taken from each frame, so the last frame of a package decides it.
                short firstByte = receiver.frameBuffer[5];
                receiver.encrypted = (firstByte & 0x80) != 0;
                short frmType = (short)(firstByte & 0x03);
                short fsn = 0;
                // 检查FSN
                if(frmType != 0)
                {
                    // Fragments carry a sequence byte at index 6, so their payload needs at least
                    // two bytes.
                    if(receiver.sizeValue < 2
                        || receiver.frameBuffer.length <= 6) {

                        Log.e(receiver.logTag, "updateFrameInfo failed - 1");
                        getResult = false;

                        break;
                    }

                    // 当前包使用的序列号
                    fsn = (short)(receiver.frameBuffer[6] & 0xFF);
                    // 决定是否有多包，fsn！=0表示当前包是多包中的一个。
                    boolean checkResult = true;
                    // For middle and last fragments, zero is rejected and 255 is allowed only on a
                    // last fragment. Any accepted number must be exactly one past the previous
                    // fragment while a package awaits its end. After a first fragment 0, this
                    // means 1, 2 and onward, and a last fragment 255 is accepted only right after
                    // 254.
                    if(frmType != 0 && frmType != 1)
                    {
                        if(fsn == 0)
                        {
                            checkResult = false;
                        }
                        else
                        {
                            if(fsn == 255)
                            {
                                if(frmType == 3)
                                {
                                    checkResult = true;
                                }
                                else
                                {
                                    checkResult = false;
                                }
                            }
                            else
                            {
                                Log.e(receiver.logTag, TextHelper.concatStringInt("unknown FSN: ", fsn));
                            }

                            if(checkResult == true)
                            {
                                if (curStatus == CMtpDataPackageReceiver.EAssembleFrameStatus.EAFS_WAITENDFRAME
                                    && fsn == receiver.lastFsn + 1) {
                                    checkResult = true;
                                } else {
                                    checkResult = false;
                                }
                            }
                        }
                    }
                    else
                    {
                        // 首包的FSN必须为0
                        checkResult = (fsn == 0);
                    }

                    if(checkResult == false)
                    {
                        Log.e(receiver.logTag, "updateFrameInfo failed - 2");
                        getResult = false;

                        break;
                    }
                }

                // Single and last fragments finish the package, while first and middle ones leave
                // it waiting for more.
                CMtpDataPackageReceiver.EAssembleFrameStatus nextStatus = curStatus;
                if(frmType != 0 && frmType != 3) {	// 不是单包或最后一包
                    nextStatus = CMtpDataPackageReceiver.EAssembleFrameStatus.EAFS_WAITENDFRAME;
                } else {
                    nextStatus = CMtpDataPackageReceiver.EAssembleFrameStatus.EAFS_FINISH;
                }

                // A single or first fragment starts a new package, dropping whatever partial
                // package was being built.
                if(frmType == 0 || frmType == 1){	// 单包和首包
                    receiver.lastFsn = 0;
                    receiver.packageLength = 0;
                }

                // The status is stored before the CRC check, but a bad checksum still resets the
                // assembly state below.
                receiver.assembleStatus = nextStatus;

                // 开始计算校验和
                int dataSize = receiver.sizeValue;
                byte[] frameBuffer = receiver.frameBuffer;
                // 5字节头部（同步字节+4字节长度）之后是数据，再之后是2字节校验和
                int checksumPos = dataSize + 5;
                if(frameBuffer.length <= checksumPos + 1) {

                    Log.e(receiver.logTag, "data check error after change");
                    getResult = false;

                } else {

                    short origCheckSum = (short)( ((frameBuffer[checksumPos] & 0xFF) << 8) | (frameBuffer[checksumPos + 1] & 0xFF) );
                    // CRC16 查表计算
                    short checkValue = 0;
                    for (int i = 0; i < checksumPos; i++) {
                        // This is a table-driven CRC-16 starting from 0 and processed high byte
                        // first. The & 0xFF keeps the index in range even though shifting a
                        // negative short sign-extends.
                        checkValue = (short)(checkValue << 8 ^ TransportInput.CRC_TABLE[(frameBuffer[i] ^ checkValue >> 8) & 0xFF]);
                    }
                    if(origCheckSum != checkValue) {

                        Log.e(receiver.logTag, "updateFrameInfo failed - 3");
                        getResult = false;

                    }
                }

                if(getResult == false) {
                    break;
                }

                // 从第7位开始，前6位是帧的头部信息,因为这里分片传
                int dataStart = 6;
                if(frmType != 0) {
                    dataStart += 1;	// 分片包需要跳过FSN字节。
                }

                // 包长度，从第7位到校验和的第一位 - 跳过头部
                dataSize = dataSize + 5 - dataStart;

                // A frame is kept only if frameSlots has a slot for its sequence number with a
                // value set; that slot then records the frame's payload size.
                if(receiver.frameSlots == null
                    || receiver.frameSlots.length <= fsn
                    || receiver.frameSlots[fsn].value == null){

                    Log.e(receiver.logTag, "checkFrameInfoResult input error");
                    getResult = false;
                    break;
                }
                receiver.frameSlots[fsn].size = dataSize;
                receiver.lastFsn = fsn;	// 更新这一个包的序列号

                // 拷贝数据到内存
                boolean copyResult = false;
                do {

                    byte[] dataBuffer = receiver.frameBuffer;
                    int slotDataSize = receiver.frameSlots[fsn].size;
                    if (dataBuffer == null || slotDataSize > CMtpDataPackageReceiver.MAX_FRM_PACKAGE_SIZE) {
                        Log.e(receiver.logTag, TextHelper.concatStringInt("copyDataToPkgBuffer param error: dataBuffer=null, dataSize=", slotDataSize));
                        break;
                    }

                    int neededLen = receiver.packageLength + slotDataSize;
                    // 如果缓存不足，则重新分配缓存
                    if(receiver.packageBufferSize < neededLen) {	// 已缓存的包长不足

                        int newBufferSize = receiver.packageBufferSize;
                        if(newBufferSize == 0) {
                            newBufferSize = receiver.bufferSize;
                        }

                        do {
                            newBufferSize = newBufferSize * 2;	// 扩容2倍
                        } while(newBufferSize < neededLen);

                        // The bytes gathered so far are copied aside because allocPackageBuffer
                        // replaces the buffer; they are copied back once the new one exists.
                        byte[] savedData = null;
                        do {
                            int curLen = receiver.packageLength;
                            if(curLen == 0) {
                                break;	// 已经是空缓存
                            }

                            savedData = new byte[curLen];
                            LogUtils.checkModuleLoggable(receiver.logTag);

                            System.arraycopy(receiver.packageBuffer, 0, savedData, 0, receiver.packageLength);

                        } while(false);
                        receiver.packageBuffer = null;
                        receiver.packageBufferSize = 0;

                        LogUtils.checkModuleLoggable(receiver.logTag);

                        receiver.allocPackageBuffer(newBufferSize);

                        if(receiver.packageBuffer == null) {
                            Log.e(receiver.logTag, "recreate pkg buffer for save bigger data failed");
                            break;
                        }

                        if(receiver.packageLength != 0
                            && savedData != null) {
                            System.arraycopy(savedData, 0, receiver.packageBuffer, 0, savedData.length);
                        }
                    }

                    copyResult = true;

                    // The fragment payload is appended at packageLength, so fragments join in the
                    // order they arrive.
                    if(slotDataSize > 0){
                        if(receiver.packageBuffer != null){
                            System.arraycopy(dataBuffer, dataStart, receiver.packageBuffer, receiver.packageLength, slotDataSize);
                            receiver.packageLength += slotDataSize;
                        } else {

                            Log.e(receiver.logTag, "pkg buffer is null");
                            copyResult = false;
                        }
                    }

                } while(false);

                if(copyResult == false) {
                    Log.e(receiver.logTag, "updateFrameInfo failed - 4");
                    getResult = false;
                }

            } while(false);

            // On success only the per-frame state is cleared, and an unfinished package sends the
            // loop back to read the next frame from the same input.
            if(getResult == true){

                // 包接收完成
                receiver.resetRecvState();

                if (receiver.assembleStatus != CMtpDataPackageReceiver.EAssembleFrameStatus.EAFS_FINISH) {
                    continue;
                }
            }
            else{
                // Any frame failure also drops the package and reports position -1, so the rest of
                // this input is not parsed.
                Log.e(receiver.logTag, "getFrame updateFrameInfo failed");
                receiver.resetRecvState();
                receiver.resetAssembleState();
                recvStatus.counter = -1;
                return false;
            }

            boolean waitFrame = false;
            if(receiver.assembleStatus == CMtpDataPackageReceiver.EAssembleFrameStatus.EAFS_FINISH
                && receiver.packageBuffer != null){

                // The first five package bytes are kept in the clear and are placed in front of
                // the decrypted data.
                byte[] frmHeader = new byte[5];
                boolean copyStatus = true;
                try{
                    System.arraycopy(receiver.packageBuffer, 0, frmHeader, 0 , 5);
                }
                catch (IndexOutOfBoundsException | ArrayStoreException exception) {
                    Log.e(receiver.logTag, "writeTo IndexOutOfBoundsException or ArrayStoreException");
                    copyStatus = false;
                }

                if(copyStatus){
                    do {
                        // An encrypted package is laid out as 5 header bytes, a 16-byte IV and the
                        // ciphertext. At 21 bytes or fewer there is no ciphertext, and the package
                        // is passed on undecrypted through the else branch.
                        if (receiver.encrypted && receiver.packageLength > 21) {
                            byte IV[] = new byte[16];
                            byte[] encryptedData = new byte[receiver.packageLength - 5 - 16];
                            // With no session key yet, the calling thread blocks for up to two
                            // seconds on keyLatch. This happens once per package while
                            // keyWaitRetries is above zero.
                            if (receiver.sessionKey == null && receiver.keyWaitRetries > 0) {
                                int timeout = 2000;
                                LogUtils.logInfo(receiver.logTag,
                                    "lockReceiver Time:" + timeout);

                                if (receiver.keyLatch != null) {
                                    try {
                                        receiver.keyLatch.await(timeout, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        Log.e(receiver.logTag, "lockReceiver error");
                                        Thread.currentThread().interrupt();
                                    }
                                }
                                receiver.keyWaitRetries--;
                            }

                            // If there is still no key, the package is dropped and the receiver is
                            // fully reset below.
                            if (receiver.sessionKey == null) {
                                Log.e(receiver.logTag, "sessionKey is null, while do decryt");
                                break;
                            }
                            try{
                                System.arraycopy(receiver.packageBuffer,5 , IV, 0 , 16);
                                System.arraycopy(receiver.packageBuffer, 5 + 16, encryptedData, 0, receiver.packageLength - 16 - 5);
                                byte[] rawData = HandoffSecurity.aesCbcDecrypt(encryptedData, receiver.sessionKey, IV);

                                // 构建最终数据
                                data.bytes = new byte[rawData.length + frmHeader.length];
                                System.arraycopy(frmHeader, 0, (byte[]) data.bytes, 0, frmHeader.length);
                                System.arraycopy(rawData, 0, (byte[]) data.bytes, frmHeader.length, rawData.length);
                                data.offset = 0;
                                data.length = rawData.length + frmHeader.length;
                            } catch (CryptoException | IndexOutOfBoundsException | ArrayStoreException exception) {
                                Log.e(receiver.logTag, TextHelper.startBuilder( "onDataRead AES_CBC_DeDecrypt Exception error ").append(exception.getLocalizedMessage()).toString());
                                break;
                            }
                        } else {
                            // data refers to the receiver's own package buffer, not a copy.
                            data.bytes = receiver.packageBuffer;
                            data.offset = 0;
                            data.length = receiver.packageLength;
                        }
                        // The assembly state is cleared only after the package has been handed to
                        // data.
                        receiver.resetAssembleState();
                        waitFrame = true;
                    } while(false);
                }
            }

            // A decryption failure or a missing package buffer resets the whole receiver and
            // returns false without moving the position to -1.
            if(waitFrame == false) {
                Log.e(logTag, "CmtpTransport::Parse failed - 3");
                receiver.reset();
                return false;
            }

            // At least three bytes are needed for the marker, type and source reads below.
            if(data.length < 3){
                Log.e(logTag, "CmtpTransport::Parse failed - 4");
                receiver.reset();
                return false;
            }

            // A package without the 0xA1 marker, or with a type outside 1 to 5, is skipped, and
            // parsing goes on with the remaining input.
            if(((byte[])data.bytes)[data.offset + 0] != (byte)0xA1) {

                Log.e(logTag, "CmtpTransport::Parse failed - 4.1");
                continue;

            }

            if (((byte[])data.bytes)[data.offset + 1] < 1
                || ((byte[])data.bytes)[data.offset + 1] > 5) {

                Log.e(logTag, "CmtpTransport::Parse failed - 4.2");
                continue;
            }

            frameType.counter = ((byte[])data.bytes)[data.offset + 1];
            // The bytes are signed, so a source byte of 0xC8 yields -56.
            sourceId.counter = ((byte[])data.bytes)[data.offset + 2];

            // The position stays just past this package's last frame, so a later call with the
            // same input can return the next package.
            return true;
        }
    }

}
