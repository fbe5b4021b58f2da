/*
 * When the watched service binder dies, clears the owning TransferStation's connection flag so a
 * later unbind call skips unbinding, and unlinks itself from that same binder.
 */
package handoff.transfer;

import android.os.IBinder;
import android.util.Log;

public final class BinderDeathWatcher implements IBinder.DeathRecipient {
    public final IBinder mIBinder;
    public final TransferStation mOwner;

    public BinderDeathWatcher(TransferStation transferStation, IBinder iBinder) {
        this.mOwner = transferStation;
        this.mIBinder = iBinder;
    }

    @Override // android.os.IBinder.DeathRecipient
    public void binderDied() {
        Log.e(TransferStation.TAG, "binderDied");
        this.mOwner.mIsServiceConnected = false;
        this.mIBinder.unlinkToDeath(this, 0);
    }
}
