/*
 * Base for the phone-side connection dialogs: it records intent extras and radio state at
 * construction, inflates the shared dialog layout, and routes every button to the subclass's
 * onClick. The permission path uses three objects created together in inflateView: a
 * BaseViewHandler on the main looper, a PermissionInfoHelper whose clickable span sends message 0
 * to it, and the PermissionView, which also gets the handler. The handler turns messages into
 * setPermissionVisible calls, which subclasses override. inflateView must run before
 * adjustImageRatio or any view field is used, because those fields stay null until then.
 */
package handoff6;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.handoff.message2.NearbyDeviceManager;
import app.handoff2.TextHelper;
import util.HandoffRadioUtil;
import util.LogUtils;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

/**
 * Subclasses supply onClick and setPermissionVisible; the base supplies layout inflation, image
 * sizing and radio enabling.
 */
public abstract class PhoneConnectBaseView implements View.OnClickListener {
    public Context context;

    public int orientation;

    public String typeName;

    /**
     * Holds -1 when the intent has no DETECT_TYPE; a value of 4 makes enableRadios return without
     * doing anything.
     */
    public int detectType;

    public String connectReason;

    public String subModelId;

    public boolean nfcSupported;

    public NfcAdapter nfcAdapter;

    public WifiManager wifiManager;

    /**
     * wifiEnabled, bluetoothEnabled and nfcEnabled are read once in the constructor and stay false
     * when the matching service or adapter is unavailable.
     */
    public boolean wifiEnabled;

    public boolean bluetoothEnabled;

    public boolean nfcEnabled;

    public View rootView;

    public TextView titleText;

    public TextView subtitleText;

    public TextView connectSubtitle;

    public TextView connectPrompt;

    public TextView promptText;

    public TextView bottomText;

    public Button clickButton;

    public Button knownButton;

    public Button leftButton;

    public Button largeConnectButton;

    public Button largeCancelButton;

    public ImageView midlineImage;

    public PermissionView permissionView;

    public ImageView pcImageView;

    public ConstraintLayout bottomLayout;

    /**
     * Created in inflateView on the main looper, so setPermissionVisible runs on the UI thread
     * whichever thread sends the message.
     */
    public BaseViewHandler viewHandler;

    public PermissionInfoHelper permissionHelper;

    public ConstraintLayout titleLayout;

    public ConstraintLayout imageLayout;

    public ConstraintLayout connectPromptLayout;

    /**
     * String extras are null when absent. Radio state is sampled only here, so a later Wi-Fi,
     * Bluetooth or NFC change is not reflected in these flags unless enableRadios updates them.
     */
    public PhoneConnectBaseView(@NonNull Context context, @NonNull Intent intent) {
        this.context = context;
        typeName = intent.getStringExtra("TYPE_NAME");
        detectType = intent.getIntExtra("DETECT_TYPE", -1);
        connectReason = intent.getStringExtra("CONNECT_REASON");
        subModelId = intent.getStringExtra("DEVICE_SUB_MODEL_ID");
        nfcSupported = context.getPackageManager().hasSystemFeature("android.hardware.nfc");
        if (nfcSupported) {
            // Looked up only when the NFC feature exists, so nfcAdapter stays null on devices
            // without it.
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
        Object obj = context.getSystemService(Context.WIFI_SERVICE);
        if (null == obj || !(obj instanceof WifiManager)) {
            Log.e("handoff-PhoneConnectBaseView-phone", "mWifiManager is null ");
        } else {
            wifiManager = (WifiManager) obj;
            wifiEnabled = wifiManager.isWifiEnabled();
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == bluetoothAdapter) {
            Log.e("handoff-PhoneConnectBaseView-phone", "mBluetoothAdapter is null");
        } else {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
        }
        // nfcEnabled stays false unless an adapter was obtained above.
        if ((null != nfcAdapter) && (nfcSupported)) {
            nfcEnabled = nfcAdapter.isEnabled();
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("mIsNfcEnable is :"), nfcEnabled,
                    "handoff-PhoneConnectBaseView-phone");
        }
    }

    public Optional<View> inflateView(int ori) {
        LogUtils.logInfo("handoff-PhoneConnectBaseView-phone", "onCreate");
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout params from the root tag are not applied to
        // rootView itself.
        rootView = layoutInflater.inflate(R.layout.huawei_pc_dialog, null);

        if (rootView == null) {
            Log.e("handoff-PhoneConnectBaseView-phone", "Inflate pc view layout failed");
            return Optional.empty();
        }
        // Stored before adjustImageRatio can run, since that method scales the ratio in landscape.
        orientation = ori;
        titleLayout = rootView.findViewById(R.id.title_of_pc_layout);
        connectPromptLayout = rootView.findViewById(R.id.connect_prompt_layout);
        titleText = rootView.findViewById(R.id.title_of_pc);
        connectSubtitle = rootView.findViewById(R.id.connect_subtitle);
        imageLayout  = rootView.findViewById(R.id.image_of_pc_layout);
        subtitleText = rootView.findViewById(R.id.subtitle_of_pc);
        connectPrompt = rootView.findViewById(R.id.connect_prompt);
        promptText = rootView.findViewById(R.id.prompt_pc);
        pcImageView = rootView.findViewById(R.id.image_of_pc);
        bottomText = rootView.findViewById(R.id.bottom_text_of_pc);
        clickButton = rootView.findViewById(R.id.click_pc_button);
        knownButton = rootView.findViewById(R.id.known_pc_button);
        leftButton = rootView.findViewById(R.id.left_pc_button);
        midlineImage = rootView.findViewById(R.id.dialog_btn_midline);
        largeCancelButton = rootView.findViewById(R.id.large_cancel_button);
        largeConnectButton = rootView.findViewById(R.id.large_connect_button);
        // All five buttons share this object as listener, so the subclass onClick tells them apart
        // by view id.
        clickButton.setOnClickListener(this);
        knownButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        largeCancelButton.setOnClickListener(this);
        largeConnectButton.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_of_pc_layout);
        subtitleText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Order matters: the handler must exist before the helper and the permission view receive
        // it.
        viewHandler = new BaseViewHandler(Looper.getMainLooper());
        permissionHelper = new PermissionInfoHelper(viewHandler);
        permissionView = rootView.findViewById(R.id.permission_dialog);
        permissionView.handler = viewHandler;
        // Set up the permission description content shown inside the permission view
        View permissionLayout = LayoutInflater.from(context)
                .inflate(R.layout.permission_view_in_share_screen, null);
        // If the inflated root is not a LinearLayout, the permission view gets no container and
        // only an error is logged; the rest of the dialog is still returned.
        if (!(permissionLayout instanceof LinearLayout)) {
            Log.e("handoff-PermissionView-phone", "init permissionView fail");
        } else {
            permissionView.container = (LinearLayout) permissionLayout;
            Button knowButton = permissionView.container.findViewById(R.id.permission_know_button);
            permissionView.titleView =
                    (TextView) permissionView.container.findViewById(R.id.permission_content_1);
            // Formatted with the display locale, unlike the Locale.ROOT formatting in
            // PermissionInfoHelper, so the number follows the user's locale.
            String description = String.format(Locale.getDefault(Locale.Category.DISPLAY),
                    permissionView.getResources().getString(R.string.subtitle_text_permission_description), 7);
            permissionView.titleView.setText(description);
            knowButton.setOnClickListener(new PermissionClickListener(permissionView));
        }
        return Optional.ofNullable(rootView);
    }

    /**
     * Shows the drawable resId and sets the image layout's aspect ratio from the bitmap's height
     * over width. Example: a bitmap 200 wide and 100 high gives 0.5 and the string "w,1:0.5"; in
     * landscape the ratio is multiplied by 0.8, giving "w,1:0.4". The image is set even when
     * decoding fails or a dimension is zero, but then the ratio is left unchanged.
     */
    public final void adjustImageRatio(int resId) {
        if (null == pcImageView) {
            Log.e("handoff-PhoneConnectBaseView-phone", "mPcImageView is null");
            return;
        }
        pcImageView.setImageResource(resId);
        if (null == context || null == imageLayout) {
            Log.e("handoff-PhoneConnectBaseView-phone",
                    "mContext is null or mImageViewLayout is null!");
            return;
        }
        // The resource is decoded a second time only to read its pixel dimensions.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (null == bitmap) {
            Log.e("handoff-PhoneConnectBaseView-phone", "bitmap is null!");
            return;
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        if (imageWidth > 0 && imageHeight > 0) {
            double dimensionRatio = (double) imageHeight / (double) imageWidth;
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("curOrientation = "), orientation,
                    "handoff-PhoneConnectBaseView-phone");
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dimensionRatio = dimensionRatio * 0.8;
            }
            LogUtils.logInfo("handoff-PhoneConnectBaseView-phone",
                    "dimensionRatio is " + dimensionRatio);
            ViewGroup.LayoutParams lp = imageLayout.getLayoutParams();
            // Only ConstraintLayout params carry dimensionRatio; the object is changed in place
            // and not passed back through setLayoutParams.
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)lp;
                params.dimensionRatio = "w,1:" + dimensionRatio;
            } else {
                Log.e("handoff-PhoneConnectBaseView-phone", "getLayoutParams error");
            }
        }
    }

    /**
     * Called by BaseViewHandler. The base version throws, so a subclass that can receive
     * permission messages needs its own version.
     */
    public void setPermissionVisible(boolean isVisible) {
        throw new UnsupportedOperationException();
    }

    /**
     * Switches on Wi-Fi, Bluetooth and NFC where they are off, and does nothing when detectType is
     * 4. Errors from the NFC reflection calls are caught and logged, so that part does not throw.
     */
    public final void enableRadios() {
        LogUtils.logInfo("handoff-PhoneConnectBaseView-phone", "set switch on");
        if (detectType == 4) {
            return;
        }
        // Wi-Fi is switched on if either the cached flag or the live state says it is off.
        if (null != wifiManager && (!wifiEnabled || !wifiManager.isWifiEnabled())) {
            wifiManager.setWifiEnabled(true);
            wifiEnabled = true;
        }
        // Only the construction-time flag is checked for Bluetooth; the discover policy is sent
        // before the radio is switched on.
        if (!bluetoothEnabled) {

            final NearbyDeviceManager instance = NearbyDeviceManager.getInstance();
            int bluetoothAutodisableMode = 100;
            long durationSecond = 15000L;
            instance.notifyDiscoverPolicy(bluetoothAutodisableMode, durationSecond);
            HandoffRadioUtil.enableBluetoothNoAutoConnect();
        }
        if (nfcSupported && !nfcEnabled && null != nfcAdapter) {
            try {
                LogUtils.logInfo("handoff-PhoneConnectBaseView-phone", "begin turn on nfc");
                // NFC is switched on by reflection: getService is looked up on the adapter's
                // runtime class and enable on the object it returns, so both calls depend on those
                // methods existing at run time.
                Method getServiceMethod = nfcAdapter.getClass().getMethod("getService");
                Object nfcService = getServiceMethod.invoke(nfcAdapter);
                if (null != nfcService) {
                    Method enableMethod = nfcService.getClass().getMethod("enable");
                    enableMethod.invoke(nfcService);
                } else {
                    Log.e("handoff-PhoneConnectBaseView-phone", "Can not get nfc service");
                }
            } catch (NoSuchMethodException e) {
                Log.e("handoff-PhoneConnectBaseView-phone", "Can not find enable nfc method");
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Log.e("handoff-PhoneConnectBaseView-phone", "Turn on nfc failed");
            }
        }
    }

    /**
     * Message 0 shows the permission view; 1 and every other code hide it.
     */
    public final class BaseViewHandler extends Handler {
        public BaseViewHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage( Message message) {
            int what = message.what;
            switch (what) {
                case 0:
                    setPermissionVisible(true);
                    break;
                case 1:
                    setPermissionVisible(false);
                    break;
                default:
                    setPermissionVisible(false);
                    break;
            }
        }
    }
}
