package multicast;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.PcAdapter;

/**
 * The DMSDP adapter and connected device a multi-cast manager sends through; set when the adapter
 * arrives and cleared when share screen stops. pcAdapter is guarded by LOCK.
 */
public final class PcAdapterHolder {
    public static final Object LOCK = new Object();

    public PcAdapter pcAdapter;

    public DMSDPDevice device;
}
