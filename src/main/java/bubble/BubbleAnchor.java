package bubble;

import android.content.Context;
import android.view.View;

import com.huawei.qrb.api.QRBAction;

import java.lang.ref.WeakReference;
import java.util.List;

import model.FaultInfo;

/**
 * What a feedback bubble is shown for: the view it points at (held weakly), the actions it offers,
 * the fault it reports and who is told when it closes.
 */
public final class BubbleAnchor {
    /**
     * 0: no anchor view; 1: anchorRef holds the view.
     */
    public int anchorType;

    public WeakReference<View> anchorRef;

    public Context context;

    public List<QRBAction> actions;

    public FaultInfo faultInfo;

    public BubbleCloseListener closeListener;

    /**
     * Set while the bubble is shown, so one anchor shows one bubble at a time.
     */
    public boolean showing;

    public BubbleAnchor(View anchor) {
        if (anchor != null) {
            this.anchorType = 1;
            this.anchorRef = new WeakReference<>(anchor);
            this.context = anchor.getContext();
        }
    }
}
