package handoff.multistream;

import app.pc.PcAdapter;

import com.huawei.dmsdpsdk.DMSDPDevice;

public final class MagicWinState {
    /**
     * Static, so a single lock is shared by all instances.
     */
    public static final Object lock = new Object();
    public PcAdapter session = null;
    public DMSDPDevice device = null;

    public MagicWinState() {
    }
}
