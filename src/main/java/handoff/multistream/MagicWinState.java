/*
 * Holds a PcAdapter session and DMSDPDevice, both null until assigned, beside a static lock
 * object.
 */
package handoff.multistream;

import com.huawei.dmsdpsdk.PcAdapter;

import com.huawei.dmsdpsdk.DMSDPDevice;

public final class MagicWinState {
    public static final Object lock = new Object();
    public PcAdapter session = null;
    public DMSDPDevice device = null;

    public MagicWinState() {
    }
}
