/*
 * Asks the platform audio service to remove a virtual audio route and returns the service's int
 * result. It does this by calling removeVirtualAudio through reflection, and it returns -1 when
 * that call cannot be made. Holder supplies one shared instance.
 */
package audio.virtual;

import com.huawei.android.media.AudioServiceEx;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import util.LogUtils;

public final class VirtualAudioProxy {
    public static final class Holder {
        public static final VirtualAudioProxy instance = new VirtualAudioProxy();
    }

    public final int stopAudio(int i, Map map) {
        int intValue;
        try {
            Object obj = AudioServiceEx.getInstance();
            // getDeclaredMethod looks only at methods declared on the runtime class itself, not
            // inherited ones. The two string arguments are always passed empty, so only i and map
            // vary between calls.
            intValue = ((Integer) obj.getClass().getDeclaredMethod("removeVirtualAudio", String.class, String.class, Integer.TYPE, Map.class).invoke(obj, "", "", Integer.valueOf(i), map)).intValue();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtils.logError("SDK_VirtualAudioProxy", e.getMessage());
            // -1 stands for any lookup, access or invocation failure.
            intValue = -1;
        }
        LogUtils.logInfo("SDK_VirtualAudioProxy", "audioStopResult is:" + intValue);
        return intValue;
    }
}
