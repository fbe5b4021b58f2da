/*
 * Holds the parse state that CmtpTransportParser drives across calls. It tracks two levels:
 * ERecvFrameStatus follows the frame currently being read into frameBuffer, and
 * EAssembleFrameStatus follows the joining of fragment payloads in packageBuffer. The constructor
 * allocates a frame buffer of MAX_FRM_PACKAGE_SIZE bytes, a package buffer 1.5 times that size,
 * 256 frame slots and a key latch with a count of one. resetRecvState and resetAssembleState clear
 * the two levels separately, so the parser can drop one bad frame and keep the package, or drop
 * both.
 */
package com.huawei.pcassistant.common.protocol.transport;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

import frame.FrameSlot;

import util.LogUtils;

public final class CMtpDataPackageReceiver
{
    /**
     * Upper bound on a frame's declared length and the size of the frame buffer; the parser also
     * refuses fragment payloads larger than this.
     */
    static final int MAX_FRM_PACKAGE_SIZE = 1049600;

    public String logTag = "handof-CmtpDataPkgRcv_";

    public int bufferSize = 0;

    public byte[] frameBuffer = null;

    public int frameBufferSize = 0;

    public int frameBufferPos = 0;

    public byte[] packageBuffer = null;

    public int packageBufferSize = 0;

    public int packageLength = 0;

    public ERecvFrameStatus recvStatus = ERecvFrameStatus.ERFS_WAITSYNC;

    public byte sizeByteCount = 0;

    public int sizeValue = 0;

    public int remainingLength = 0;

    public EAssembleFrameStatus assembleStatus = EAssembleFrameStatus.EAFS_WAITSTARTFRAME;

    public short lastFsn = 0;

    public FrameSlot[] frameSlots = null;

    public boolean encrypted = false;

    public CountDownLatch keyLatch = null;

    /**
     * Volatile, so a key written from any thread is seen by the parser when it checks again after
     * waiting on keyLatch.
     */
    public volatile byte[] sessionKey = null;

    /**
     * Number of times the parser may wait on keyLatch for a missing key; the parser decrements it
     * once per wait.
     */
    public int keyWaitRetries = 1;

    public enum ERecvFrameStatus
    {
        ERFS_WAITSYNC, ERFS_CALCSIZE, ERFS_RECVDATA, ERFS_RECVOVER;
    }

    public enum EAssembleFrameStatus
    {
        EAFS_WAITSTARTFRAME, EAFS_WAITENDFRAME, EAFS_FINISH;
    }

    public CMtpDataPackageReceiver()
    {
        logTag += Integer.toHexString(hashCode());

        this.bufferSize = MAX_FRM_PACKAGE_SIZE;
        this.frameBuffer = null;
        this.frameBufferSize = 0;
        this.frameBufferPos = 0;
        this.packageBuffer = null;
        this.packageBufferSize = 0;
        this.packageLength = 0;
        this.recvStatus = ERecvFrameStatus.ERFS_WAITSYNC;
        this.sizeByteCount = 0;
        this.sizeValue = 0;
        this.remainingLength = 0;
        this.assembleStatus = EAssembleFrameStatus.EAFS_WAITSTARTFRAME;
        this.lastFsn = 0;

        // 初始化密钥锁存器
        this.keyLatch = new CountDownLatch(1);

        // One slot for each possible FSN byte value from 0 to 255, so an FSN read as an unsigned
        // byte always indexes in range.
        this.frameSlots = new FrameSlot[256];
        for (int i = 0; i < 256; i++)
        {
            this.frameSlots[i] = new FrameSlot(1, null);
        }

        // bufferSize has just been set to the positive constant, so this branch always allocates.
        if (bufferSize <= 0)
        {
            Log.e(logTag, "createFrmBuffer len is zero");
        }
        else
        {
            frameBuffer = new byte[bufferSize];
            frameBufferSize = bufferSize;
        }

        // allocate package buffer(1.5 times of frame size)
        allocPackageBuffer(bufferSize * 3 / 2);
    }

    /**
     * Drops only the frame being read; the package joined so far is kept.
     */
    public final void resetRecvState()
    {
        recvStatus = ERecvFrameStatus.ERFS_WAITSYNC;
        sizeByteCount = 0;
        sizeValue = 0;
        remainingLength = 0;
        frameBufferPos =  0;
    }

    /**
     * Drops the partly joined package by zeroing packageLength; the buffer array itself is kept
     * for reuse.
     */
    public final void resetAssembleState()
    {
        assembleStatus = EAssembleFrameStatus.EAFS_WAITSTARTFRAME;
        lastFsn = 0;
        packageLength = 0;
    }

    /**
     * Copies at frameBufferPos and advances it; returns false without copying when data is null or
     * the bytes would run past frameBufferSize.
     */
    public final boolean appendToFrameBuffer(byte[] data, int offset, int size)
    {
        if (data == null)
        {
            return false;
        }

        if (frameBufferPos + size > frameBufferSize)
        {
            return false;
        }

        System.arraycopy(data, offset, frameBuffer, frameBufferPos, size);
        frameBufferPos += size;
        return true;
    }

    /**
     * Replaces packageBuffer with a new zeroed array of the given size; earlier contents are not
     * carried over, so callers must save them first.
     */
    public final boolean allocPackageBuffer(int size)
    {
        if (size <= 0)
        {
            Log.e(logTag, "createPkgBuffer len is zero");
            return false;
        }

        byte[] buffer = new byte[size];

        LogUtils.checkModuleLoggable(logTag);

        packageBuffer = buffer;
        packageBufferSize = size;
        return true;
    }

    public final void reset()
    {
        resetRecvState();
        resetAssembleState();
    }
}
