/*
 * Shows a screen over the keyguard that wakes the display and shows the connected PC's name on the
 * wallpaper, or a running notice when no name is known. Each instance registers itself in the
 * static instances list and removes itself in onDestroy. A REFRESH_VIEW message to the main-looper
 * handler closes every listed instance at once through finishAll.
 */
package com.huawei.pcassistant.ui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import app.handoff11.AppLogger;
import com.huawei.pcassistant.util.ConnectionSettings;

import java.util.ArrayList;
import java.util.List;

public class LockScreenActivity extends Activity
{
    private static final String TAG = LockScreenActivity.class.getSimpleName();

    /**
     * Every created instance is added once and kept until it is destroyed or finishAll clears the list.
     */
    private static List<LockScreenActivity> instances = new ArrayList<LockScreenActivity>();

    private static final int REFRESH_VIEW = 1;

    /**
     * Bound to the main looper, so finishAll and the list it walks run on the UI thread wherever
     * the message is posted from. Any other message code goes to the default handling.
     */
    private static Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_VIEW:
                    finishAll();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private TextView connectInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These flags let the window show above and dismiss the keyguard, turn the screen on when
        // it appears, and keep the screen on while it is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Uses the current wallpaper drawable as the window background.
        window.setBackgroundDrawable(WallpaperManager.getInstance(LockScreenActivity.this).getDrawable());
        
        setContentView(R.layout.activity_lockscreen);
        setupViews();
        if (!instances.contains(this))
        {
            instances.add(this);
        }
    }
    
    private void setupViews()
    {
        connectInfoView = findViewById(R.id.connect_device_info);
        String pcName = ConnectionSettings.getInstance().getConnectedPcName(this);
        // A null or empty name falls back to the generic running text.
        if (pcName != null && !pcName.isEmpty())
        {
            connectInfoView.setText(getString(R.string.pc_connect_phone_info, pcName));
        }
        else
        {
            connectInfoView.setText(getString(R.string.pcassistant_is_running));
        }
        
        findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // 判断屏幕是否点亮
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // When an intent arrives while the screen is off, a wake lock with ACQUIRE_CAUSES_WAKEUP
        // turns the screen on as it is acquired. The lock is released at once, and
        // FLAG_KEEP_SCREEN_ON keeps the screen lit while this window is visible.
        if (!pm.isScreenOn())
        {
		    // 获取wakeLock，点亮屏幕
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wl.acquire();
            wl.release();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Removal happens before super.onDestroy so the list does not keep destroyed activities.
        // After finishAll has cleared the list, this call finds nothing and does nothing.
        instances.remove(this);
        super.onDestroy();
    }

    private static void finishAll()
    {
        AppLogger.info(TAG, "finish all activity. size is " + instances.size());
        // finish only schedules destruction, so no onDestroy removal runs during this loop and the
        // list is not changed while it is being walked. clear then empties it in one step.
        for (LockScreenActivity activity : instances)
        {
            activity.finish();
        }
        instances.clear();
    }
}
