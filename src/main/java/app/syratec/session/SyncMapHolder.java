/*
 * Holds a map that is a plain HashMap when the constructor is given type 1 and a synchronized
 * HashMap for any other type, plus a static field for a shared instance.
 */
package app.syratec.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SyncMapHolder {

    public static SyncMapHolder instance;

    public Map map;

    public SyncMapHolder(int type) {
        if (type != 1) {
            this.map = Collections.synchronizedMap(new HashMap());
        } else {
            map = new HashMap();
        }
    }
}
