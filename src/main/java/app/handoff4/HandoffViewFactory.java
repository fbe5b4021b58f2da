/*
 * Builds the handoff dialog content for a notification. The show id picks one of five view
 * classes, whose layout is inflated and then filled in place through its viewHolder from the
 * layout type, device name, result code, radio state and cast type. The first two-button view also
 * gets icon scale and fade-in animations tied to layout. Each built view receives the notifyInfo
 * reference so its click handler can broadcast the show id later. The result is stored in the view
 * field and returned, and a view whose inflation yields null is returned as null.
 */
package app.handoff4;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.anim.AnimationInterpolator;
import app.device.HandoffUtils;
import app.handoff.ui.FadeInAnimator;
import app.handoff.ui.PivotScaleUpdateListener;
import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import handoff.selrario.WifiSelraRioViewManager;
import seldelin.AppTag;
import util.HandoffRadioUtil;
import util.LogUtils;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

public final class HandoffViewFactory {
    public static final String TAG = TextHelper.appendSimpleName(HandoffViewFactory.class, TextHelper.startBuilder("handoff-"));

    /**
     * Handed to the constructor of every view the factory builds.
     */
    public Context context;

    /**
     * Holds the result of the latest createView call and is not reset at the start of a call, so a
     * show id matching no case returns whatever the previous call left here (null on the first
     * call).
     */
    public View view = null;

    /**
     * One factory can build many views; each createView call reuses this context.
     */
    public HandoffViewFactory(Context context) {
        super();
        this.context = context;
    }

    /**
     * 根据任务ID创建不同的视图对象
     *
     * @param notifyInfo 通知信息
     * @return 返回对应的view
     */
    public View createView(HandoffDeviceInfo notifyInfo) {
        // notifyInfo must be non-null, and its show id alone chooses the case: for example 5 goes
        // to the two-button case and 8 to the connect-fail case.
        int showId = notifyInfo.getShowId();
        TextHelper.logDebugStringInt("showId : ", showId, TAG);
        switch (showId) {
            // Show ids 1, 5 and 9 share one two-button view; 5 and 9 differ only in the text set
            // below for the two detect layout types.
            case 1:
            case 5:
            case 9:
                // 确认是否连接
                HandoffLeftRightButtonView leftRightButtonView = new HandoffLeftRightButtonView(context);
                LogUtils.checkModuleLoggable(HandoffLeftRightButtonView.TAG5);
                // createView comes from BaseDialogView, and its viewHolder fields are only touched
                // below when it returns non-null.
                View confirmLeftRightView = leftRightButtonView.createView();
                if (confirmLeftRightView == null) {
                    Log.e(HandoffLeftRightButtonView.TAG5, "view is null");
                } else {
                    // Assigned before the text is filled so the click handler can later broadcast
                    // this show id.
                    leftRightButtonView.notifyInfo = notifyInfo;
                    // 设置视图
                    if ("00000A".equals(notifyInfo.getLayoutType()) || "00000B".equals(notifyInfo.getLayoutType())) {
                        LogUtils.logInfo(AppTag.TAG, "Create detect view, and the showId = " + notifyInfo.getShowId());
                        int detectShowId = notifyInfo.getShowId();
                        // Show id 1 with a detect layout type matches neither branch and keeps the
                        // layout's own icon and texts.
                        if (detectShowId == 5) {
                            // Show id 5 replaces the icon and sets the title, subtitle and both
                            // button labels from resources, with the device name formatted into
                            // the title.
                            leftRightButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.ic_tv_detect);
                            leftRightButtonView.viewHolder.titleView.setText(leftRightButtonView.context.getResources()
                                    .getString(R.string.title_text_device_name, notifyInfo.getDevicesName()));
                            leftRightButtonView.viewHolder.subtitleView.setText(leftRightButtonView.context.getResources()
                                    .getString(R.string.subtitle_text_add_belnevex));
                            leftRightButtonView.viewHolder.leftButton
                                    .setText(leftRightButtonView.context.getResources().getString(R.string.button_cancel));
                            leftRightButtonView.viewHolder.rightButton
                                    .setText(leftRightButtonView.context.getResources().getString(R.string.button_connect));
                        } else if (detectShowId == 9) {
                            // Show id 9 hides the ear view and puts the device name in the
                            // subtitle instead, because its title is hidden further down.
                            leftRightButtonView.viewHolder.earView.setVisibility(View.GONE);
                            leftRightButtonView.viewHolder.subtitleView.setText(leftRightButtonView.context.getResources()
                                    .getString(R.string.subtitle_text_confirm_belnevex, notifyInfo.getDevicesName()));
                            leftRightButtonView.viewHolder.leftButton
                                    .setText(leftRightButtonView.context.getResources().getString(R.string.button_cancel));
                            leftRightButtonView.viewHolder.rightButton
                                    .setText(leftRightButtonView.context.getResources().getString(R.string.button_connect));
                        }
                    } else {
                        // Switching on a String throws NullPointerException for null, so
                        // non-detect dialogs need a layout type set.
                        String type = leftRightButtonView.notifyInfo.getLayoutType();
                        // Listed type codes map to fixed drawables, and any other code is drawn by
                        // HandoffUtils.setDeviceImage. The same mapping is repeated in the other
                        // three view cases, so a new code has to be added in all four.
                        switch (type) {
                            case "00001C":
                                leftRightButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_cm530_res);
                                break;
                            case "00011E":
                            case "000120":
                            case "000121":
                                leftRightButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.iconnect_box_default_res);
                                break;
                            case "00002E":
                            case "00011F":
                                leftRightButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_res);
                                break;
                            default:
                                // isXPrefixed only decides whether to log a warning;
                                // setDeviceImage runs either way.
                                if (!HandoffUtils.isXPrefixed(leftRightButtonView.notifyInfo.getLayoutType())) {
                                    Log.w(HandoffLeftRightButtonView.TAG5, "error device type. use default resource.");
                                }
                                HandoffUtils.setDeviceImage(leftRightButtonView.viewHolder.deviceIcon, leftRightButtonView.notifyInfo.getLayoutType());
                                break;
                        }
                        LogUtils.logInfo(HandoffLeftRightButtonView.TAG5, "Devices name " + leftRightButtonView.notifyInfo.getDevicesName());
                        // Non-detect two-button dialogs show the raw device name as the title.
                        leftRightButtonView.viewHolder.titleView.setText(leftRightButtonView.notifyInfo.getDevicesName());
                        // 1 表示蓝牙投送
                        if (SelraRioViewManager.InstanceHolder.instance.castType == 1) {
                            // When Bluetooth is off, the subtitle asks to turn it on; when it is
                            // on, the subtitle is hidden.
                            if (!HandoffRadioUtil.isBluetoothEnabled()) {
                                leftRightButtonView.viewHolder.subtitleView.
                                        setText(leftRightButtonView.context.getResources()
                                                .getString(R.string.subtitle_text_turn_on_bt));
                            } else {
                                leftRightButtonView.viewHolder.subtitleView.setVisibility(View.GONE);
                            }
                        } else {
                            // Any cast type other than 1 checks Wi-Fi through the application's
                            // theme context rather than this view's context, hiding the subtitle
                            // when Wi-Fi is on.
                            if (!HandoffRadioUtil.isWifiEnabled(OneHopApplication.themeContext)) {
                                leftRightButtonView.viewHolder.subtitleView.
                                        setText(leftRightButtonView.context.getResources()
                                                .getString(R.string.msg_wlan_is_closed));
                            } else {
                                leftRightButtonView.viewHolder.subtitleView.setVisibility(View.GONE);
                            }
                        }
                        // Both button labels are set for every non-detect two-button dialog.
                        leftRightButtonView.viewHolder.leftButton
                                .setText(leftRightButtonView.context.getResources().getString(R.string.button_cancel));
                        leftRightButtonView.viewHolder.rightButton
                                .setText(leftRightButtonView.context.getResources().getString(R.string.button_connect));
                    }

                    // Runs for all layout types, so show id 9 never shows a title even when the
                    // non-detect branch set one.
                    if (notifyInfo.getShowId() == 9) {
                        leftRightButtonView.viewHolder.titleView.setVisibility(View.GONE);
                    } else {
                        leftRightButtonView.viewHolder.titleView.setVisibility(View.VISIBLE);
                    }
                    // 初始状态ButtonGroup view为显示状态
                    leftRightButtonView.viewHolder.buttonGroup.setVisibility(View.VISIBLE);
                    leftRightButtonView.viewHolder.progressGroup.setVisibility(View.GONE);
                    // The progress group and middle button belong to the connecting and result
                    // states, so they are hidden for this two-button state.
                    leftRightButtonView.viewHolder.middleButton.setVisibility(View.GONE);

                    //开机动效
                    Context animContext = leftRightButtonView.context;
                    View iconView = leftRightButtonView.viewHolder.deviceIcon;
                    View titleView = leftRightButtonView.viewHolder.titleView;
                    View subtitleView = leftRightButtonView.viewHolder.subtitleView;
                    LogUtils.checkModuleLoggable("AnimationEffects");
                    // A null context or any missing holder view skips all three animations, and
                    // the views keep their current alpha.
                    if (animContext == null) {
                        Log.e("AnimationEffects", "context is null");
                    } else if (iconView != null && titleView != null && subtitleView != null) {
                        LogUtils.checkModuleLoggable("AnimationEffects");
                        // The icon starts fully transparent and is revealed by the 350 ms
                        // animator, whose updates go to PivotScaleUpdateListener.
                        iconView.setAlpha(0.0F);
                        ValueAnimator iconAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                        iconAnimator.setInterpolator(new AnimationInterpolator());
                        iconAnimator.setDuration(350L);
                        iconAnimator.addUpdateListener(new PivotScaleUpdateListener(iconView, animContext));
                        ValueAnimator titleAnimator = FadeInAnimator.createFadeInAnimator(titleView);
                        ValueAnimator subtitleAnimator = FadeInAnimator.createFadeInAnimator(subtitleView);
                        // None of the three animators is started here; each is handed to a
                        // StartOnLayoutListener registered for that view's global layout events.
                        iconView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new FadeInAnimator.StartOnLayoutListener(iconAnimator));
                        titleView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new FadeInAnimator.StartOnLayoutListener(titleAnimator));
                        subtitleView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new FadeInAnimator.StartOnLayoutListener(subtitleAnimator));
                    } else {
                        Log.e("AnimationEffects", "view is null");
                    }
                }
                // 返回view
                view = confirmLeftRightView;
                break;
            // Show ids 2 and 6 give the connecting view, which shows the progress group and a
            // single cancel button.
            case 2:
            case 6:
                // 显示连接view
                HandoffMiddleButtonView middleButtonView = new HandoffMiddleButtonView(context);
                View connectingView = middleButtonView.createView();
                if (connectingView == null) {
                    Log.e(HandoffMiddleButtonView.TAG4, "view is null");
                } else {
                    middleButtonView.notifyInfo = notifyInfo;
                    if ("00000A".equals(middleButtonView.notifyInfo.getLayoutType()) || "00000B".equals(middleButtonView.notifyInfo.getLayoutType())) {
                        LogUtils.logInfo(AppTag.TAG, "Create connecting view, and the showId = " + notifyInfo.getShowId());
                        // Show id 2 with a detect layout type gets no icon or connecting text here
                        // and keeps the layout defaults.
                        if (notifyInfo.getShowId() == 6) {
                            // Show id 6 swaps in the detect icon and sets the connecting text.
                            middleButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.ic_tv_detect);
                            middleButtonView.viewHolder.connectingView.setText(middleButtonView.context.getResources()
                                    .getString(R.string.bottomtitle_text_connecting));
                        }
                    } else {
                        String type = middleButtonView.notifyInfo.getLayoutType();
                        switch (type) {
                            case "00001C":
                                middleButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_cm530_res);
                                break;
                            case "00011E":
                            case "000120":
                            case "000121":
                                middleButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.iconnect_box_default_res);
                                break;
                            case "00002E":
                            case "00011F":
                                middleButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_res);
                                break;
                            default:
                                if (!HandoffUtils.isXPrefixed(middleButtonView.notifyInfo.getLayoutType())) {
                                    Log.w(HandoffMiddleButtonView.TAG4, "error device type. use default resource.");
                                }
                                HandoffUtils.setDeviceImage(middleButtonView.viewHolder.deviceIcon, middleButtonView.notifyInfo.getLayoutType());
                                break;
                        }
                        // Non-detect layout types get the connecting text for both show ids.
                        middleButtonView.viewHolder.connectingView.setText(middleButtonView.context.getResources()
                                .getString(R.string.bottomtitle_text_connecting));

                    }
                    //连接view
                    middleButtonView.viewHolder.middleButton.setText(middleButtonView.context.getResources()
                            .getString(R.string.button_cancel));
                    // These visibilities apply to every connecting view, detect type or not:
                    // progress and cancel shown; title, subtitle and two-button group hidden.
                    middleButtonView.viewHolder.progressGroup.setVisibility(View.VISIBLE);
                    middleButtonView.viewHolder.middleButton.setVisibility(View.VISIBLE);
                    middleButtonView.viewHolder.titleView.setVisibility(View.GONE);
                    middleButtonView.viewHolder.subtitleView.setVisibility(View.GONE);
                    middleButtonView.viewHolder.buttonGroup.setVisibility(View.GONE);
                }
                // 返回view
                view = connectingView;
                break;
            // Show ids 3 and 7 give the result view with a single got-it button.
            case 3:
            case 7:
                HandoffThreeButtonView threeButtonView = new HandoffThreeButtonView(context);
                LogUtils.checkModuleLoggable(HandoffThreeButtonView.TAG3);
                View threeButtonDialogView = threeButtonView.createView();
                if (threeButtonDialogView == null) {
                    Log.e(HandoffThreeButtonView.TAG3, "view is null");
                } else {
                    threeButtonView.notifyInfo = notifyInfo;
                    if ("00000A".equals(threeButtonView.notifyInfo.getLayoutType()) || "00000B".equals(threeButtonView.notifyInfo.getLayoutType())) {
                        LogUtils.logInfo(AppTag.TAG, "Create, and the showId = " + threeButtonView.notifyInfo.getShowId());
                        // Only show id 7 is configured for detect types; show id 3 with a detect
                        // type gets only notifyInfo and keeps the inflated layout untouched.
                        if (threeButtonView.notifyInfo.getShowId() == 7) {
                            threeButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.ic_tv_detect);
                            threeButtonView.viewHolder.titleView.setText(threeButtonView.context.getResources()
                                    .getString(R.string.title_text_connected, threeButtonView.notifyInfo.getDevicesName()));
                            threeButtonView.viewHolder.subtitleView.setText(threeButtonView.context.getResources()
                                    .getString(R.string.subtitle_text_add_belnevex_success));
                            threeButtonView.viewHolder.subtitleView.setVisibility(View.VISIBLE);
                            threeButtonView.viewHolder.middleButton
                                    .setText(threeButtonView.context.getResources().getString(R.string.dialog_btn_gotit));
                            threeButtonView.viewHolder.titleView.setVisibility(View.VISIBLE);
                            threeButtonView.viewHolder.middleButton.setVisibility(View.VISIBLE);
                            threeButtonView.viewHolder.progressGroup.setVisibility(View.GONE);
                            threeButtonView.viewHolder.buttonGroup.setVisibility(View.GONE);
                        }
                    } else {
                        String type = threeButtonView.notifyInfo.getLayoutType();
                        switch (type) {
                            case "00001C":
                                threeButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_cm530_res);
                                break;
                            case "00011E":
                            case "000120":
                            case "000121":
                                threeButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.iconnect_box_default_res);
                                break;
                            case "00002E":
                            case "00011F":
                                threeButtonView.viewHolder.deviceIcon.setImageResource(R.drawable.box_res);
                                break;
                            default:
                                if (!HandoffUtils.isXPrefixed(threeButtonView.notifyInfo.getLayoutType())) {
                                    Log.w(HandoffThreeButtonView.TAG3, "error device type. use default resource.");
                                }
                                HandoffUtils.setDeviceImage(threeButtonView.viewHolder.deviceIcon, threeButtonView.notifyInfo.getLayoutType());
                                break;
                        }
                        // Every non-detect result uses the connected title formatted with the
                        // device name.
                        threeButtonView.viewHolder.titleView.setText(threeButtonView.context.getResources()
                                .getString(R.string.title_text_connected, threeButtonView.notifyInfo.getDevicesName()));
                        // The subtitle is made visible first so only result code -2 can hide it.
                        // Code 0 picks the success text, -1 picks the failure text, and any other
                        // code leaves the layout's own subtitle text showing.
                        threeButtonView.viewHolder.subtitleView.setVisibility(View.VISIBLE);
                        //投屏成功失败
                        if (threeButtonView.notifyInfo.getmResultCode() == 0) {
                            //投屏成功
                            threeButtonView.viewHolder.subtitleView
                                    .setText(threeButtonView.context.getResources().getString(R.string.subtitle_text_video_phone_to_box));
                        } else if (threeButtonView.notifyInfo.getmResultCode() == -1) {
                            //投屏失败
                            threeButtonView.viewHolder.subtitleView
                                    .setText(threeButtonView.context.getResources().getString(R.string.dialog_title_projection_fail));
                        } else if (threeButtonView.notifyInfo.getmResultCode() == -2) {
                            //其他，不显示提示
                            threeButtonView.viewHolder.subtitleView.setVisibility(View.GONE);
                        } else {
                            LogUtils.checkModuleLoggable(HandoffThreeButtonView.TAG3);
                        }

                        // The button and group visibilities match those set for show id 7 in the
                        // detect branch.
                        threeButtonView.viewHolder.middleButton
                                .setText(threeButtonView.context.getResources().getString(R.string.dialog_btn_gotit));
                        threeButtonView.viewHolder.titleView.setVisibility(View.VISIBLE);
                        threeButtonView.viewHolder.middleButton.setVisibility(View.VISIBLE);
                        threeButtonView.viewHolder.progressGroup.setVisibility(View.GONE);
                        threeButtonView.viewHolder.buttonGroup.setVisibility(View.GONE);
                    }
                }
                // 返回view
                view = threeButtonDialogView;
                break;
            // Show ids 4 and 8 give the connect-fail view with a got-it button.
            case 4:
            case 8:
                ConnectDialogView connectView = new ConnectDialogView(context);
                LogUtils.checkModuleLoggable(ConnectDialogView.TAG2);
                View connectFailView = connectView.createView();
                if (connectFailView == null) {
                    Log.e(ConnectDialogView.TAG2, "view is null");
                } else {
                    connectView.notifyInfo = notifyInfo;
                    if ("00000A".equals(connectView.notifyInfo.getLayoutType()) || "00000B".equals(connectView.notifyInfo.getLayoutType())) {
                        LogUtils.logInfo(AppTag.TAG, "Create connect fail view, and the showId = " + connectView.notifyInfo.getShowId());
                        // Only show id 8 is set up for detect types; it hides the title and ear
                        // view and puts the failure text in the subtitle.
                        if (connectView.notifyInfo.getShowId() == 8) {
                            connectView.viewHolder.subtitleView.setText(connectView.context.getResources()
                                    .getString(R.string.subtitle_text_add_belnevex_failure));
                            connectView.viewHolder.titleView.setVisibility(View.GONE);
                            connectView.viewHolder.subtitleView.setVisibility(View.VISIBLE);
                            connectView.viewHolder.earView.setVisibility(View.GONE);
                            connectView.viewHolder.middleButton
                                    .setText(connectView.context.getResources().getString(R.string.dialog_btn_gotit));
                            connectView.viewHolder.middleButton.setVisibility(View.VISIBLE);
                            connectView.viewHolder.buttonGroup.setVisibility(View.GONE);
                            connectView.viewHolder.progressGroup.setVisibility(View.GONE);
                        }
                    } else {
                        String type = connectView.notifyInfo.getLayoutType();
                        switch (type) {
                            case "00001C":
                                connectView.viewHolder.deviceIcon.setImageResource(R.drawable.box_cm530_res);
                                break;
                            case "00011E":
                            case "000120":
                            case "000121":
                                connectView.viewHolder.deviceIcon.setImageResource(R.drawable.iconnect_box_default_res);
                                break;
                            case "00002E":
                            case "00011F":
                                connectView.viewHolder.deviceIcon.setImageResource(R.drawable.box_res);
                                break;
                            default:
                                if (!HandoffUtils.isXPrefixed(connectView.notifyInfo.getLayoutType())) {
                                    Log.w(ConnectDialogView.TAG2, "error device type. use default resource.");
                                }
                                HandoffUtils.setDeviceImage(connectView.viewHolder.deviceIcon, connectView.notifyInfo.getLayoutType());
                                break;
                        }

                        // The subtitle starts hidden and only reappears when a pending Wi-Fi
                        // failure message is present.
                        connectView.viewHolder.subtitleView.setVisibility(View.GONE);
                        // Cast type 1 gets the generic connect-fail title; other cast types get
                        // the connect-failed title and possibly a message.
                        if (SelraRioViewManager.InstanceHolder.instance.castType == 1) {
                            connectView.viewHolder.titleView.
                                    setText(connectView.context.getResources().getString(R.string.dialog_title_connect_fail));
                        } else {
                            // 连接失败
                            connectView.viewHolder.titleView.setText(R.string.title_text_connect_failed);
                            // The message is a static field of WifiSelraRioViewManager, and a null
                            // or empty value leaves the subtitle hidden. It is cleared right after
                            // use, so one message appears on one view only.
                            String strFail = WifiSelraRioViewManager.toastMessage;
                            if (!TextUtils.isEmpty(strFail)) {
                                connectView.viewHolder.subtitleView.setText(strFail);
                                connectView.viewHolder.subtitleView.setVisibility(View.VISIBLE);
                                WifiSelraRioViewManager.toastMessage = "";
                            }
                        }
                        // Title and got-it button are shown for both cast types, and the
                        // two-button and progress groups are hidden.
                        connectView.viewHolder.titleView.setVisibility(View.VISIBLE);
                        connectView.viewHolder.middleButton

                                .setText(connectView.context.getResources().getString(R.string.dialog_btn_gotit));
                        connectView.viewHolder.middleButton.setVisibility(View.VISIBLE);
                        connectView.viewHolder.buttonGroup.setVisibility(View.GONE);
                        connectView.viewHolder.progressGroup.setVisibility(View.GONE);
                    }
                }
                view = connectFailView;
                break;
            // Show id 22 inflates the PC authorization layout directly instead of calling
            // createView, and wires only a cancel button.
            case 22:
                ConfirmView confirmView = new ConfirmView(context);
                LogUtils.checkModuleLoggable("handoff-ConfirmView");
                // Inflated with a null parent, so no parent layout params are applied to the root
                // view.
                View pcAuthView = LayoutInflater.from(confirmView.context).inflate(R.layout.layout_pc_auth, null);
                confirmView.rootView = pcAuthView;
                View confirmViewCheckAuth;
                if (pcAuthView == null) {
                    Log.e("handoff-ConfirmView", "view is null");
                    confirmViewCheckAuth = confirmView.rootView;
                } else {
                    confirmView.notifyInfo = notifyInfo;
                    ImageView pcImage = pcAuthView.findViewById(R.id.image_of_pc);
                    PairDevice pairDevice = HandoffConnMgr.getInstance().mPairDev;
                    // With no paired device the type is 0. Type 6 selects desktop_detect_image, 7
                    // selects all_in_one_pc_detect_image, and any other value selects
                    // pc_detect_image.
                    int pcType = pairDevice != null ? pairDevice.pcType : 0;
                    if (pcType == 6) {
                        pcImage.setImageDrawable(confirmView.context.getDrawable(R.drawable.desktop_detect_image));
                    } else if (pcType == 7) {
                        pcImage.setImageDrawable(confirmView.context.getDrawable(R.drawable.all_in_one_pc_detect_image));
                    } else {
                        pcImage.setImageDrawable(confirmView.context.getDrawable(R.drawable.pc_detect_image));
                    }
                    ((TextView) confirmView.rootView.findViewById(R.id.bottom_text_of_pc))
                            .setText(confirmView.context.getResources().getString(R.string.multi_screen_comfirm_text));
                    // Cancel is the only button left visible; the title layout, click and left
                    // buttons, and midline image are hidden below.
                    Button cancelButton = confirmView.rootView.findViewById(R.id.cancel_pc_button);
                    cancelButton.setText(confirmView.context.getResources().getString(R.string.button_cancel));
                    // Cancel clicks are handled by the ConfirmView itself.
                    cancelButton.setOnClickListener(confirmView);
                    cancelButton.setVisibility(View.VISIBLE);
                    ((ConstraintLayout) confirmView.rootView.findViewById(R.id.title_of_pc_layout)).setVisibility(View.GONE);
                    ((Button) confirmView.rootView.findViewById(R.id.click_pc_button)).setVisibility(View.GONE);
                    ((Button) confirmView.rootView.findViewById(R.id.left_pc_button)).setVisibility(View.GONE);
                    ((ImageView) confirmView.rootView.findViewById(R.id.dialog_btn_midline)).setVisibility(View.GONE);
                    // Both branches return rootView, which holds the inflated layout or null.
                    confirmViewCheckAuth = confirmView.rootView;
                }
                view = confirmViewCheckAuth;
                break;
            // Unknown show ids are only logged and leave the view field unchanged.
            default:
                TextHelper.logDebugStringInt("unknow deviceId :", showId, TAG);
                break;
        }
        // 返回视图
        return view;
    }
}
