/*
 * Builds the shared base dialog layout and lets subclasses send button choices as in-process local
 * broadcasts. createView inflates the layout, stores its child views in the DialogViews holder and
 * sets this object as click listener of the left, right and middle buttons, so a subclass's
 * onClick override receives those clicks. The two send methods wrap an int in an Intent and pass
 * it to the LocalBroadcastManager obtained in the constructor.
 */
package app.handoff4;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.huawei.pcassistant.R;

import app.handoff2.TextHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.LogUtils;

public class BaseDialogView implements View.OnClickListener
{
    public static final String TAG = TextHelper.appendSimpleName(BaseDialogView.class, TextHelper.startBuilder("handoff- "));
    public LocalBroadcastManager broadcaster;
    public Context context = null;
    public View rootView = null;
    public DialogViews viewHolder = new DialogViews();

    public BaseDialogView(Context context)
    {
        this.context = context;
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Must run before any use of viewHolder. With a null context it returns the current rootView
     * without inflating; if a button is missing from the layout, setOnClickListener throws
     * NullPointerException.
     */
    public final View createView()
    {
        LogUtils.logInfo(TAG, "onCreate");
        if (context == null)
        {
            Log.e(TAG, "mContext is null ");
            return rootView;
        }
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_base_dialog, null);
        if (rootView == null)
        {
            Log.e(TAG, "Inflate base view layout failed");
            return rootView;
        }
        viewHolder.earView = rootView.findViewById(R.id.image_of_ear_layout);
        viewHolder.deviceIcon = ((ImageView)rootView.findViewById(R.id.iv_devices));
        viewHolder.titleView = ((TextView)rootView.findViewById(R.id.tv_title));
        viewHolder.subtitleView = ((TextView)rootView.findViewById(R.id.tv_subtitle));
        viewHolder.progressGroup = ((Group)rootView.findViewById(R.id.progressBar_group));
        viewHolder.connectingView = ((TextView)rootView.findViewById(R.id.tv_connecting));
        viewHolder.leftButton = ((Button)rootView.findViewById(R.id.left_button));
        viewHolder.rightButton = ((Button)rootView.findViewById(R.id.right_button));
        viewHolder.middleButton = ((Button)rootView.findViewById(R.id.middle_button));
        viewHolder.buttonGroup = ((Group)rootView.findViewById(R.id.button_group));
        viewHolder.leftButton.setOnClickListener(this);
        viewHolder.rightButton.setOnClickListener(this);
        viewHolder.middleButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * The action comes from the caller but the extra key is fixed; receivers read the value under
     * that key, which has a dot before dialog, unlike the left-button key.
     */
    public final void sendRightButtonBroadcast(String action, int value)
    {
        Intent intent = new Intent(action).putExtra("com.huawei.pcassistant.dialog_right_button", value);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Action and extra key are the same string, so a receiver filtering on that action reads the
     * value under its own action name.
     */
    public final void sendLeftButtonBroadcast(int value)
    {
        Intent localIntent = new Intent("com.huawei.pcassistant_dialog_left_button")
                .putExtra("com.huawei.pcassistant_dialog_left_button", value);
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onClick(View view)
    {
        LogUtils.logInfo(TAG, "onClick");
    }
}
