package handoff.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import java.util.Optional;

import util.LogUtils;

/**
 * Base of the connect-notify dialog views. The intent extras (DEVICE_TYPE, TYPE_NAME,
 * DETECT_TYPE) are read in the constructor; createView inflates the shared PC dialog layout and
 * binds the view fields, which stay null until then. The cancel and connect buttons report to
 * this object's onClick.
 */
public abstract class DetectViewBase implements View.OnClickListener {
    private static final String TAG = "handoff-DetectViewBase";

    public Context context;

    public String deviceType;

    public String titleText;

    /**
     * -1 when the extra is absent.
     */
    public int detectType;

    public View rootView;

    public TextView titleView;

    public TextView subtitleView;

    public TextView contentView;

    public View contentLayout;

    public ImageView iconView;

    public View buttonLayout;

    public Button cancelButton;

    public Button connectButton;

    public Button knownButton;

    public DetectViewBase(Context context, Intent intent) {
        this.context = context;
        this.deviceType = intent.getStringExtra("DEVICE_TYPE");
        this.titleText = intent.getStringExtra("TYPE_NAME");
        this.detectType = intent.getIntExtra("DETECT_TYPE", -1);
    }

    /**
     * Returns empty only when inflation yields null.
     */
    public Optional<View> createView() {
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.huawei_pc_dialog, null);
        if (this.rootView == null) {
            Log.e(TAG, "Inflate detect view layout failed");
            return Optional.empty();
        }
        this.titleView = this.rootView.findViewById(R.id.title_of_pc);
        this.subtitleView = this.rootView.findViewById(R.id.connect_subtitle);
        this.contentView = this.rootView.findViewById(R.id.subtitle_of_pc);
        this.contentLayout = this.contentView;
        this.iconView = this.rootView.findViewById(R.id.image_of_pc);
        this.buttonLayout = this.rootView.findViewById(R.id.large_button_layout);
        this.cancelButton = this.rootView.findViewById(R.id.left_pc_button);
        this.connectButton = this.rootView.findViewById(R.id.click_pc_button);
        this.knownButton = this.rootView.findViewById(R.id.known_pc_button);
        this.cancelButton.setOnClickListener(this);
        this.connectButton.setOnClickListener(this);
        return Optional.of(this.rootView);
    }

    /**
     * Shows the title, the content text and the cancel/connect pair, hiding the single "known"
     * button.
     */
    public void setupViews() {
        LogUtils.logInfo(TAG, "setupViews deviceType " + this.deviceType);
        this.titleView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.VISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.connectButton.setVisibility(View.VISIBLE);
        this.knownButton.setVisibility(View.GONE);
    }
}
