package store;

import android.content.Context;
import android.os.Handler;

import com.huawei.pcassistant.common.OneHopApplication;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State a pairing flow keeps: the context and handler it runs on, its state and attempt counter,
 * and the device it targets. Kind 2, the PIN pairing managers, starts with the app context and
 * both numbers at 0; other kinds start empty and are filled by their callers.
 */
public class BaseStore {
    public final int kind;

    public Context context;

    public Handler handler;

    public AtomicInteger state;

    public AtomicInteger counter;

    public String targetDeviceId;

    /**
     * Name, udid and pairing token of the target device, for kind 3 (a device to bring onto the
     * network).
     */
    public String deviceName;

    public String udid;

    public String token;

    public BaseStore(int kind, Object target) {
        this.kind = kind;
        if (kind == 2) {
            this.context = OneHopApplication.themeContext;
            this.state = new AtomicInteger(0);
            this.counter = new AtomicInteger(0);
        }
        if (target instanceof String) {
            this.targetDeviceId = (String) target;
        }
    }
}
