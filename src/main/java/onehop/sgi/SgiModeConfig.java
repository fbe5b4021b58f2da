/*
 * Fixes the mode, then computes sgiValue during construction.
 */
package onehop.sgi;

import android.content.Context;

public final class SgiModeConfig extends SgiConfigBase{
    public final int mode;

    public SgiModeConfig(Context context, long value, int mode){
        // Must be set before configure, which switches on mode.
        this.mode = mode;
        configure(context,value);
    }

}
