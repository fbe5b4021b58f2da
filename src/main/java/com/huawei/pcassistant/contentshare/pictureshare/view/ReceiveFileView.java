/*
 * Shows a floating preview window for a file received on the device, with a progress ring while
 * the transfer runs and a thumbnail or file-type icon at the end, and lets the user share, open or
 * dismiss it. getInstance creates one shared instance and stores the inflated layout and the
 * window manager in static fields. All later work runs as numbered messages on a
 * ReceiveFileHandler backed by its own HandlerThread. Message 1 resets state, sizes the preview in
 * setupPreview, picks an icon and calls updateLayoutParams, which queues message 2 to add the
 * window. Messages 10 and 11 move the ring toward mTargetProgress, and reaching 100 queues message
 * 3, which shows the result and schedules removal by message 4. Message 8 prepares a
 * document-viewing intent that message 9 then starts.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.FileNameUtils;
import app.handoff2.TextHelper;
import app.handoff6.ShareCallback;
import app.handoff15.FileTypes;
import app.handoff15.MediaScanClient;
import app.handoff15.NotificationUtils;
import app.handoff15.OpenFileUtils;
import app.handoff.ui.ReceiveFilePreviewClickListener;
import app.handoff.ui.RemoveMessageOnStartListener;
import app.handoff.ui.SlideDismissTouchListener;
import app.handoff.ui.TranslationUpdateListener;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Keeps all preview state in public fields; the touch, click, config and animator listeners are
 * each given this instance.
 */
public final class ReceiveFileView {
    private static final String TAG = "Handoff - ReceiveFileViewNew";

    /**
     * Root view of the preview window, inflated once in getInstance; it stays null if inflation
     * did not yield a ScreenshotCustLayout, and message 1 then stops early.
     */
    public static ScreenshotCustLayout sScreenshotLayout = null;

    /**
     * Window manager used to add, update and remove sScreenshotLayout; set once in getInstance.
     */
    public static WindowManager sWindowManager = null;

    /**
     * The single instance, created lazily by getInstance; later calls return it and ignore their
     * context argument.
     */
    public static ReceiveFileView sInstance = null;

    /**
     * Progress value the ring currently draws; message 11 raises it by 4 per tick until it reaches
     * mTargetProgress, and message 12 puts it in a notification.
     */
    public int sweepProgress;
    public ImageView mShadowView;
    public ImageView mThumbnailView;
    /**
     * Set once message 12 has posted a progress notification; cleared again by message 1.
     */
    public boolean mProgressSaved;
    public boolean isFinishing;
    /**
     * Handed to the media scan client in message 1 as its listener.
     */
    public ShareCallback mConfigListener;
    /**
     * Scan result callback given to the MediaScanClient in message 1. Message 5 shares the uri it
     * stores for every file type except 10, because only type 10 builds its own uri.
     */
    public MediaScanClient.ScanCallback docCallback = new MediaScanClient.ScanCallback() {
        @Override
        public void recordCallBack(Uri uri) {
            // A null uri means the scan failed; the preview then keeps the uri it had.
            if (uri != null) {
                mShareUri = uri;
            }
        }
    };
    /**
     * Real screen size in pixels, measured again on each setupPreview call and used for both the
     * preview size and the window position.
     */
    public Display mDisplay;
    public DisplayMetrics mDisplayMetrics;
    /**
     * Window parameters rebuilt by updateLayoutParams; message 2 adds or updates the window with
     * them.
     */
    public WindowManager.LayoutParams mLayoutParams;
    public Configuration mConfiguration;
    public Resources mResources;
    /**
     * Starts as the decoded white_bg resource in message 1 and is replaced by the file thumbnail
     * in message 7; messages 3 and 11 draw it for non-media files.
     */
    public Bitmap mScreenBitmap;
    public RoundedBitmapDrawable mScreenDrawable;
    /**
     * Copy of the final window position and size, written at the end of updateLayoutParams.
     */
    public int mWindowX;
    public int mWindowY;
    public int mWindowWidth;
    public int mWindowHeight;
    public int mNavigationBarHeight;
    /**
     * Preview size in pixels from setupPreview; it is the target size for every rounded drawable
     * and for the thumbnail crop.
     */
    public int mWidth;
    public int mHeight;
    public Uri mShareUri;
    public ImageView mIvFileType;
    public FrameLayout mScreenshotPreviewLayout;
    public CustomProgress mCustomProgress;
    public ImageView mScreenshotPreview;
    public Context mContext;
    /**
     * Kind of received file: the code treats 8 as an image or video and 10 as a document, and any
     * other value takes the paths for neither.
     */
    public int mFileType;
    /**
     * 1 for media and 2 for documents, set in message 1; starts at 1.
     */
    public int mFileCategory = 1;
    public ReceiveFileHandler mHandler;
    public boolean mIsRTL = false;
    /**
     * Path of the received file; messages 1, 5 and 7 read it and log or stop when it is null.
     */
    public String mFilePath;
    /**
     * Goal for the progress ring in percent. Message 1 resets it to 0; 100 or more lets message 11
     * finish the animation and stops message 12 from posting a notification.
     */
    public int mTargetProgress = 0;
    /**
     * While this animator is started, removeViewSafely postpones window removal.
     */
    public ValueAnimator mTranslationYAnim;
    /**
     * True once message 1 has finished setup. Messages 3 to 10 do nothing until then, and
     * setupPreview and updateLayoutParams use it to tell a first setup from a later refresh.
     */
    public boolean mIsInitDone = false;
    /**
     * Set when the final preview is shown (message 3 or 11); it stops message 12 from posting a
     * notification.
     */
    public boolean mIsPreviewReady = false;

    /**
     * Applies a platform theme when the resource lookup finds it (getIdentifier returns 0 when it
     * does not), then starts a dedicated HandlerThread so all message work runs off the caller's
     * thread.
     */
    public ReceiveFileView(Context context) {
        this.mContext = context;
        int styleId = this.mContext.getApplicationContext().getResources().getIdentifier(
                "androidhwext:style/Theme.Emui", null, null);
        if (styleId != 0) {
            this.mContext.getApplicationContext().setTheme(styleId);
        }
        HandlerThread handlerThread = new HandlerThread("HandoffReceiveFileView");
        handlerThread.start();
        mHandler = new ReceiveFileHandler(handlerThread.getLooper());
    }

    /**
     * Builds, but does not start, a 400 ms decelerating animator from 0 to 1 for moving the window
     * between startY and endY. Its listeners get this view, the two positions, the reverse flag
     * and the window's own layout params. It returns null while the root has no
     * WindowManager.LayoutParams, which holds for a root inflated with a null parent before
     * message 2 adds it.
     */
    public static ValueAnimator createTranslationAnimator(ReceiveFileView receiveFileView, int startY, int endY,
            boolean reverse) {
        if (!(sScreenshotLayout.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return null;
        }
        WindowManager.LayoutParams layoutParams =
                (WindowManager.LayoutParams) sScreenshotLayout.getLayoutParams();
        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimatorOfFloat.setDuration(400L);
        valueAnimatorOfFloat.setInterpolator(new DecelerateInterpolator());
        valueAnimatorOfFloat.addUpdateListener(
                new TranslationUpdateListener(receiveFileView, startY, endY, reverse, layoutParams));
        valueAnimatorOfFloat.addListener(new RemoveMessageOnStartListener(receiveFileView));
        return valueAnimatorOfFloat;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances. The first call also
     * inflates the preview layout and fetches the window manager; without an inflater the instance
     * is still returned with sScreenshotLayout unset, and message 1 then stops at its null check.
     */
    public static synchronized ReceiveFileView getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReceiveFileView(context);
            if (context.getSystemService("layout_inflater") instanceof LayoutInflater) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) context.getSystemService("layout_inflater");
                if (layoutInflater == null) {
                    return sInstance;
                }
                // The layout is inflated once for the type check and again for the view that is
                // stored, so the stored root is a separate inflation.
                if ((layoutInflater.inflate(R.layout.view_receive_file, null)
                        instanceof ScreenshotCustLayout)) {
                    sScreenshotLayout =
                            (ScreenshotCustLayout) layoutInflater.inflate(R.layout.view_receive_file,
                                    null);
                }
                if (context.getSystemService("window") instanceof WindowManager) {
                    sWindowManager = (WindowManager) context.getSystemService("window");
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs each preview step as a message code on the HandlerThread looper, so the steps run one
     * at a time in the order they are queued, and delays are measured on this queue.
     */
    public final class ReceiveFileHandler extends Handler {
        public ReceiveFileHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            int suffixType;
            super.handleMessage(message);
            if (message == null) {
                Log.e(TAG, "msg is null");
                return;
            }
            int msgId = message.what;
            TextHelper.logWarnStringInt("msgId : ", msgId, TAG);
            switch (msgId) {
                // Setup: clears all progress and readiness flags first, so setupPreview treats
                // this as a first setup and looks up the child views again.
                case 1:
                    sweepProgress = 0;
                    mTargetProgress = 0;
                    mIsInitDone = false;
                    mIsPreviewReady = false;
                    mProgressSaved = false;
                    if (sScreenshotLayout == null) {
                        Log.e(TAG, "sScreenshotLayout  is null");
                        return;
                    }
                    if (sWindowManager == null) {
                        Log.e(TAG, "sWindowManager is null");
                        return;
                    }
                    // Keeps a copy of the current configuration, so setupPreview and
                    // updateLayoutParams read one fixed orientation.
                    Configuration configuration = new Configuration();
                    mConfiguration = configuration;
                    configuration.updateFrom(mContext.getResources().getConfiguration());
                    mResources = mContext.getResources();
                    mNavigationBarHeight = mResources.getDimensionPixelSize(
                            R.dimen.navigation_bar_height);
                    // The white background bitmap is the placeholder preview until a thumbnail
                    // replaces it; without it setup stops here and mIsInitDone stays false.
                    Bitmap bitmap = BitmapFactory.decodeResource(mResources, R.drawable.white_bg);
                    mScreenBitmap = bitmap;
                    if (bitmap == null) {
                        Log.e(TAG, "mScreenBitmap is null ");
                        return;
                    }
                    setupPreview();
                    String filePath = mFilePath;
                    if (filePath == null) {
                        Log.e(TAG, "mFilePath is null! ");
                    } else {
                        // Type 8 marks media: images and videos share the picture icon, and
                        // anything else gets the unknown icon.
                        if (mFileType == 8) {
                            mFileCategory = 1;
                            if (FileTypes.isImage(filePath)) {
                                mIvFileType.setImageResource(R.drawable.ic_picture);
                            } else if (FileTypes.isVideo(mFilePath)) {
                                mIvFileType.setImageResource(R.drawable.ic_picture);
                            } else {
                                mIvFileType.setImageResource(R.drawable.ic_na);
                                Log.e(TAG, "unknow file type");
                            }
                        } else if (mFileType == 10) {
                            // Type 10 marks documents; the extension is matched case-sensitively
                            // against the upper-case names below.
                            String extension = util.FileTypes.getExtension(filePath);
                            mFileCategory = 2;
                            if (extension == null) {
                                Log.e(TAG, "fileSuffix is null!");
                            } else {
                                // Maps the extension to an index and then the index to an icon.
                                // For example DOCX gives 7 and the word icon, RTF gives 4 and also
                                // the word icon, and an unlisted suffix gives -1 and the unknown
                                // icon.
                                switch (extension) {
                                    case "CSV":
                                        suffixType = 0;
                                        break;
                                    case "DOC":
                                        suffixType = 1;
                                        break;
                                    case "PDF":
                                        suffixType = 2;
                                        break;
                                    case "PPT":
                                        suffixType = 3;
                                        break;
                                    case "RTF":
                                        suffixType = 4;
                                        break;
                                    case "TXT":
                                        suffixType = 5;
                                        break;
                                    case "XLS":
                                        suffixType = 6;
                                        break;
                                    case "DOCX":
                                        suffixType = 7;
                                        break;
                                    case "PPTX":
                                        suffixType = 8;
                                        break;
                                    case "XLSX":
                                        suffixType = 9;
                                        break;
                                    default:
                                        suffixType = -1;
                                        break;
                                }
                                switch (suffixType) {
                                    case 0:
                                    case 6:
                                    case 9:
                                        mIvFileType.setImageResource(R.drawable.ic_excel);
                                        break;
                                    case 1:
                                    case 7:
                                        mIvFileType.setImageResource(R.drawable.ic_word);
                                        break;
                                    case 2:
                                        mIvFileType.setImageResource(R.drawable.ic_pdf);
                                        break;
                                    case 3:
                                    case 8:
                                        mIvFileType.setImageResource(R.drawable.ic_ppt);
                                        break;
                                    case 4:
                                        mIvFileType.setImageResource(R.drawable.ic_word);
                                        break;
                                    case 5:
                                        mIvFileType.setImageResource(R.drawable.ic_txt);
                                        break;
                                    default:
                                        mIvFileType.setImageResource(R.drawable.ic_na);
                                        break;
                                }
                            }
                        }
                    }
                    // mIsInitDone is still false here, so updateLayoutParams builds fresh params
                    // and queues message 2 to add the window; that message runs after this one
                    // returns.
                    updateLayoutParams();
                    // Touch and click handling go on the preview frame, and both listeners receive
                    // this instance.
                    mScreenshotPreviewLayout.setOnTouchListener(new SlideDismissTouchListener(ReceiveFileView.this));
                    mScreenshotPreviewLayout.setOnClickListener(new ReceiveFilePreviewClickListener(ReceiveFileView.this));
                    // From here on messages 3 to 10 are accepted.
                    mIsInitDone = true;
                    sScreenshotLayout.setiConfigChanged(new ConfigListenerAdapter(ReceiveFileView.this));
                    // This client takes over the shared scan handler, so scans call it back: it gets the
                    // share manager's listener too.
                    MediaScanClient scanClient = new MediaScanClient(mContext);
                    scanClient.callback = docCallback;
                    scanClient.listener = mConfigListener;
                    return;
                // Shows the progress ring and puts the window on screen, updating it in place when
                // it is already attached so the view is never added twice; it relies on
                // mLayoutParams from updateLayoutParams.
                case 2:
                    if (sScreenshotLayout == null) {
                        Log.e(TAG, "sScreenshotLayout is null");
                        return;
                    }
                    mCustomProgress.setVisibility(View.VISIBLE);
                    if (sScreenshotLayout.isAttachedToWindow()) {
                        sWindowManager.updateViewLayout(sScreenshotLayout, mLayoutParams);
                        return;
                    } else {
                        sWindowManager.addView(sScreenshotLayout, mLayoutParams);
                        return;
                    }
                // Finish: schedules automatic removal (message 4) five seconds after the latest
                // call, replacing any earlier schedule, then shows the final preview.
                case 3:
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_SET_PARAMS : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    mHandler.removeMessages(4);
                    mHandler.sendEmptyMessageDelayed(4, 5000L);
                    // Media get a real thumbnail from message 7; other types show the placeholder
                    // bitmap at full opacity and hide the shadow.
                    if (mFileType == 8) {
                        mHandler.sendEmptyMessage(7);
                    } else {
                        Drawable drawableCreateRoundedDrawable = createRoundedDrawable(mScreenBitmap,
                                mWidth, mHeight, 255);
                        mScreenDrawable = (RoundedBitmapDrawable) drawableCreateRoundedDrawable;
                        if (drawableCreateRoundedDrawable != null) {
                            mScreenshotPreview.setImageDrawable(drawableCreateRoundedDrawable);
                        }
                        mShadowView.setVisibility(View.GONE);
                    }
                    mIsPreviewReady = true;
                    // Alpha 0 hides the ring but keeps it laid out, unlike message 7, which sets
                    // it GONE.
                    mCustomProgress.setAlpha(0.0f);
                    return;
                // Removal: cancels any pending removal and progress ticks so nothing redraws a
                // window that is going away.
                case 4:
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_REMOVE_VIEW : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    mHandler.removeMessages(4);
                    mHandler.removeMessages(11);
                    if (sScreenshotLayout == null) {
                        Log.e(TAG, "sScreenshotLayout is null");
                        return;
                    }
                    Log.i(TAG, TextHelper.startBuilder("sScreenshotLayout.isAttachedToWindow(): ").append(sScreenshotLayout.isAttachedToWindow()).toString());
                    // A window that is not attached has nothing to remove.
                    if (sScreenshotLayout.isAttachedToWindow()) {
                        removeViewSafely(sScreenshotLayout);
                        return;
                    }
                    return;
                // Share: needs a path that passes the external-path check.
                case 5:
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_SHARE_FILE : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    String sharePath = mFilePath;
                    if (sharePath == null || !FileNameUtils.checkExternalFilePath(sharePath)) {
                        Log.e(TAG, "mFilePath is null !");
                        return;
                    }
                    // Documents get a content uri from FileProvider.b, and a failure sets
                    // mShareUri to null and ends sharing. Other types rely on the uri from
                    // docCallback and stop if no scan has delivered one.
                    if (mFileType == 10) {
                        Uri uri = null;
                        try {
                            uri = FileProvider.b(mContext, new File(mFilePath));
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, TextHelper.startBuilder("getFileContentUri IllegalArgumentException : ").append(e.getMessage()).toString());
                        }
                        mShareUri = uri;
                    }
                    if (mShareUri == null) {
                        Log.e(TAG, "uri is null");
                        return;
                    }
                    Objects.toString(mShareUri);
                    Context context = mContext;
                    Uri shareUri = mShareUri;
                    Log.i(TAG, "shareScreenshot : uri :" + shareUri);
                    if (context == null) {
                        Log.e(TAG, "context is null !");
                        return;
                    }
                    if (shareUri == null) {
                        Log.e(TAG, "uri is null !!");
                        return;
                    }
                    // Sends the uri as a stream of any type so any receiving app can be offered;
                    // the chooser title changes when the brand-customized check passes.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.STREAM", shareUri);
                    Intent intentCreateChooser = Intent.createChooser(intent, context.getText(
                            R.string.huawei_share_title));
                    if (EmuiUtils.isBrandCustomized()) {
                        intentCreateChooser = Intent.createChooser(intent,
                                context.getText(R.string.huawei_share_title_sp));
                    }
                    intentCreateChooser.addFlags(268468224);
                    // A missing chooser target is logged so the handler thread keeps running.
                    try {
                        context.startActivity(intentCreateChooser);
                        return;
                    } catch (ActivityNotFoundException e2) {
                        Log.e(TAG, "shareScreenshot catch ActivityNotFoundException");
                        return;
                    }
                // Works like message 4 but leaves pending messages 4 and 11 queued, so a scheduled
                // removal or progress tick still runs later.
                case 6:
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_TOUCH_REMOVE_VIEW : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    ScreenshotCustLayout screenshotCustLayout = sScreenshotLayout;
                    if (screenshotCustLayout == null) {
                        return;
                    }
                    removeViewSafely(screenshotCustLayout);
                    return;
                // Thumbnail: builds a bitmap from the file itself, images by sampled decoding and
                // videos by grabbing a frame.
                case 7: {
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_SHOW_THUMBNAIL : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    String thumbnailPath = mFilePath;
                    if (thumbnailPath == null) {
                        return;
                    }
                    if (FileTypes.isImage(thumbnailPath)) {
                        // The first decode reads only the image size, and the null it returns is
                        // overwritten by the second decode. Both ratios are whole numbers, and the
                        // smaller one becomes the sample size only when both exceed 1: a 4000x3000
                        // image and a 432x288 preview give 4000/432 = 9 and 3000/288 = 10, so
                        // inSampleSize is 9.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        mScreenBitmap = BitmapFactory.decodeFile(mFilePath, options);
                        int widthRatio = options.outWidth / mWidth;
                        int heightRatio = options.outHeight / mHeight;
                        if (widthRatio > 1 && heightRatio > 1) {
                            if (widthRatio < heightRatio) {
                                options.inSampleSize = widthRatio;
                            } else {
                                options.inSampleSize = heightRatio;
                            }
                        }
                        options.inJustDecodeBounds = false;
                        mScreenBitmap = BitmapFactory.decodeFile(mFilePath, options);
                    } else if (FileTypes.isVideo(mFilePath)) {
                        String videoPath = mFilePath;
                        Log.i(TAG, "getVideoThumbNail");
                        // A retrieval failure leaves the frame null, and release runs in every
                        // case.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap frameAtTime = null;
                        try {
                            retriever.setDataSource(videoPath);
                            frameAtTime = retriever.getFrameAtTime();
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "IllegalArgumentException e: " + e.getMessage());
                        } finally {
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                Log.e(TAG, "IOException e: " + e.getMessage());
                            }
                        }
                        mScreenBitmap = frameAtTime;
                    } else {
                        Log.e(TAG, "unkonw file type!");
                        return;
                    }
                    // A null decode or frame leaves the progress ring visible and the preview
                    // unchanged.
                    if (mScreenBitmap == null) {
                        Log.e(TAG, "mScreenBitmap is null");
                        return;
                    }
                    mCustomProgress.setVisibility(View.GONE);
                    Bitmap thumbnail = mScreenBitmap;
                    int width = mWidth;
                    int height = mHeight;
                    if (height != 0 && width != 0) {
                        if (thumbnail.getHeight() != 0 && thumbnail.getWidth() != 0) {
                            // Whole-number ratios of the bitmap size to the preview size
                            float widthScale = thumbnail.getWidth() / width;
                            float heightScale = thumbnail.getHeight() / height;
                            // A zero ratio means the bitmap is smaller than the preview on that
                            // side. Cropping is then skipped, and createRoundedDrawable later
                            // stretches the uncropped bitmap to the preview size.
                            if (!(Math.abs(widthScale) <= 1e-06) && !(Math.abs(heightScale) <= 1e-06)) {
                                // Images have already been sampled close to the preview size, so
                                // they are center-cropped directly; a 444x333 bitmap and a 432x288
                                // preview give a crop starting at (6, 22).
                                if (FileTypes.isImage(mFilePath)) {
                                    thumbnail = Bitmap.createBitmap(thumbnail, (thumbnail.getWidth() - width) / 2,
                                            (thumbnail.getHeight() - height) / 2, width, height);
                                } else if (widthScale > heightScale) {
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnail,
                                            CommUtils.floatToInt(thumbnail.getWidth() / heightScale), height, true);
                                    thumbnail = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() - width) / 2,
                                            0, width, height);
                                } else {
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnail, width,
                                            CommUtils.floatToInt(thumbnail.getHeight() / widthScale), true);
                                    thumbnail = Bitmap.createBitmap(scaledBitmap, 0,
                                            (scaledBitmap.getHeight() - height) / 2, width, height);
                                }
                            } else {
                                Log.e(TAG, "widthScale or heightScale is zero!");
                            }
                        } else {
                            Log.e(TAG, "scaledBitmap width or height is zero!");
                        }
                    } else {
                        Log.e(TAG, "width or height is zero!");
                    }
                    mScreenBitmap = thumbnail;
                    // The same rounded drawable goes to the preview and the thumbnail view, but
                    // only the thumbnail view stays visible, over a fully opaque shadow.
                    Drawable roundedDrawable = createRoundedDrawable(mScreenBitmap,
                            mWidth, mHeight, 255);
                    mScreenDrawable = (RoundedBitmapDrawable) roundedDrawable;
                    if (roundedDrawable != null) {
                        mScreenshotPreview.setImageDrawable(roundedDrawable);
                        mThumbnailView.setImageDrawable(mScreenDrawable);
                    }
                    mScreenshotPreview.setVisibility(View.GONE);
                    setShadowBackground(255);
                    mShadowView.setVisibility(View.VISIBLE);
                    mThumbnailView.setVisibility(View.VISIBLE);
                    return;
                }
                // Open preparation: decides how a document should be opened and stores the intent
                // in OpenFileUtils for message 9. It launches nothing itself except through
                // openWithSystemFramework at the end.
                case 8: {
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_OPEN_FILE_MODE : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    // The path and the optional reading position come from the message bundle, not
                    // from mFilePath.
                    BaseBundle data = message.getData();
                    if (data == null) {
                        Log.e(TAG, "bundle is null");
                        return;
                    }
                    String docPath = data.getString("filePath");
                    String docProgress = data.getString("pcDocProgress");
                    // OpenFileUtils is a shared singleton, so the mode flag, preferred package and
                    // intent set here are what message 9 later reads.
                    OpenFileUtils openFileUtils = OpenFileUtils.getInstance();
                    Context openContext = mContext;
                    if (docPath == null || TextUtils.isEmpty(docPath) || !FileNameUtils.checkExternalFilePath(docPath)) {
                        Log.e("handoffOpenFileUtils", "filePath is null or illegal");
                        return;
                    }
                    if (docProgress != null) {
                        TextHelper.logDebugStrings("pcDocProgress :", docProgress, "handoffOpenFileUtils");
                    }
                    TextHelper.logDebugStrings("filePath ", docPath, "handoffOpenFileUtils");
                    // Reset before the search so a default found for an earlier file cannot carry
                    // over.
                    openFileUtils.mIsHaveDefaultMode = false;
                    String mimeType = openFileUtils.getMimeType(openFileUtils.getFileSuffix(new File(docPath)));
                    // The filter describes viewing this MIME type over content or file uris; if
                    // the type is rejected, the filter keeps no data type.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.VIEW");
                    filter.addDataScheme("content");
                    filter.addDataScheme("file");
                    try {
                        filter.addDataType(mimeType);
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        Log.e("handoffOpenFileUtils", "addDataType error");
                    }
                    // Query intent built from the filter, used to find apps that can view the file
                    Intent queryIntent = new Intent(filter.getAction(0));
                    if (filter.countCategories() > 0 && !TextUtils.isEmpty(filter.getCategory(0))) {
                        queryIntent.addCategory(filter.getCategory(0));
                    }
                    if (filter.countDataSchemes() > 0 && !TextUtils.isEmpty(filter.getDataScheme(0))) {
                        Uri schemeUri = Uri.parse(filter.getDataScheme(0) + "://");
                        String dataType;
                        if (filter.countDataTypes() > 0 && !TextUtils.isEmpty(filter.getDataType(0))) {
                            dataType = filter.getDataType(0);
                            if (!dataType.contains("\\") && !dataType.contains("/")) {
                                dataType = SinkLogHelper.concatStrings(dataType, "/*");
                            }
                        } else {
                            dataType = null;
                        }
                        queryIntent.setDataAndType(schemeUri, dataType);
                    }
                    queryIntent.putExtra("isDocType", true);
                    PackageManager packageManager = openContext.getPackageManager();
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(queryIntent, 0);
                    ArrayList<ComponentName> preferredComponents = new ArrayList<>();
                    ArrayList<IntentFilter> preferredFilters = new ArrayList<>();
                    // For each app that can view the file, looks for a preferred-activity entry
                    // for the same component whose schemes and first data type match the filter,
                    // and records that package as the default. The break leaves only the inner
                    // loop, so when several apps match, the last one found wins.
                    for (ResolveInfo info : resolveInfos) {
                        preferredComponents.clear();
                        preferredFilters.clear();
                        packageManager.getPreferredActivities(preferredFilters, preferredComponents,
                                info.activityInfo.packageName);
                        int size = preferredFilters.size();
                        for (int index = 0; index < size; index++) {
                            if (info.activityInfo.packageName.equals(preferredComponents.get(index).getPackageName())
                                    && info.activityInfo.name.equals(preferredComponents.get(index).getClassName())) {
                                IntentFilter preferredFilter = preferredFilters.get(index);
                                int countDataSchemes = filter.countDataSchemes();
                                int preferredCountDataSchemes = preferredFilter.countDataSchemes();
                                boolean matched = true;
                                // Schemes are compared position by position only when both filters
                                // list the same nonzero count; otherwise the scheme check is
                                // skipped and the match rests on the data type check below.
                                if (countDataSchemes > 0 && preferredCountDataSchemes > 0
                                        && countDataSchemes == preferredCountDataSchemes) {
                                    for (int schemeIndex = 0; schemeIndex < countDataSchemes; schemeIndex++) {
                                        if (filter.getDataScheme(schemeIndex) == null
                                                || preferredFilter.getDataScheme(schemeIndex) == null
                                                || !filter.getDataScheme(schemeIndex)
                                                .equals(preferredFilter.getDataScheme(schemeIndex))) {
                                            matched = false;
                                            break;
                                        }
                                    }
                                }
                                // Data types are compared case-insensitively, and only when both
                                // sides have a non-empty first type.
                                if (matched && filter.countDataTypes() > 0 && preferredFilter.countDataTypes() > 0
                                        && !TextUtils.isEmpty(filter.getDataType(0))
                                        && !TextUtils.isEmpty(preferredFilter.getDataType(0))) {
                                    matched = filter.getDataType(0).equalsIgnoreCase(preferredFilter.getDataType(0));
                                }
                                if (matched) {
                                    openFileUtils.mPreferredAppPkgName = info.activityInfo.packageName;
                                    openFileUtils.mIsHaveDefaultMode = true;
                                    break;
                                }
                            }
                        }
                    }
                    Intent openIntent;
                    if (!FileNameUtils.checkExternalFilePath(docPath)) {
                        Log.e("handoffOpenFileUtils", "filePath is null or illegal!");
                        openIntent = null;
                    } else {
                        // The viewing intent grants read access to a FileProvider uri; if building
                        // the uri throws, the intent stays null and null is stored.
                        File docFile = new File(docPath);
                        String fileSuffix = openFileUtils.getFileSuffix(docFile);
                        String fileMimeType = openFileUtils.getMimeType(fileSuffix);
                        openIntent = null;
                        try {
                            Uri docUri = FileProvider.b(openContext, docFile);
                            openIntent = new Intent();
                            openIntent.setAction("android.intent.action.VIEW");
                            // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read
                            // the content URI.
                            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity
                            // from a non-activity context.
                            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openIntent.setDataAndType(docUri, fileMimeType);
                        } catch (IllegalArgumentException e) {
                            Log.e("handoffOpenFileUtils",
                                    TextHelper.startBuilder("generateCommonIntent e:").append(e.getMessage()).toString());
                        }
                        TextHelper.logDebugStrings("fileSuffix :", fileSuffix, "handoffOpenFileUtils");
                    }
                    openFileUtils.mOpenDocIntent = openIntent;
                    if (openIntent == null) {
                        Log.e("handoffOpenFileUtils", "openDocument return null");
                        return;
                    }
                    // An existing default app wins. Only when it is the first hard-coded viewer
                    // package does the intent get the caller and page-position extras and a fixed
                    // target package; any other default leaves the intent without a target
                    // package.
                    if (openFileUtils.mIsHaveDefaultMode) {
                        LogUtils.logInfo("handoffOpenFileUtils",
                                TextHelper.startBuilder("use wps default open :mIsHaveDefaultMode :")
                                        .append(openFileUtils.mIsHaveDefaultMode)
                                        .append(" pcDocProgress:").append(docProgress).toString());
                        if (openFileUtils.mPreferredAppPkgName.equals("cn.wps.moffice_eng")) {
                            openFileUtils.mOpenDocIntent.putExtra("ThirdPackage", "com.huawei.pcassistant");
                            openFileUtils.mOpenDocIntent.putExtra("ScrollIntoPage", docProgress);
                            openFileUtils.mOpenDocIntent.setPackage("cn.wps.moffice_eng");
                        }
                        return;
                    }
                    // Without a default, the first hard-coded package is used if it resolves, then
                    // the second, each getting the same extras and target. The intent still waits
                    // for message 9 to start it.
                    boolean hasWps = false;
                    for (ResolveInfo info : resolveInfos) {
                        if ("cn.wps.moffice_eng".equals(info.activityInfo.packageName)) {
                            LogUtils.logInfo("handoffOpenFileUtils", "wps  isExist");
                            hasWps = true;
                            break;
                        }
                    }
                    if (hasWps) {
                        LogUtils.logInfo("handoffOpenFileUtils",
                                TextHelper.startBuilder("use wps open :mIsHaveDefaultMode :")
                                        .append(openFileUtils.mIsHaveDefaultMode)
                                        .append(" pcDocProgress:").append(docProgress).toString());
                        openFileUtils.mOpenDocIntent.putExtra("ThirdPackage", "com.huawei.pcassistant");
                        openFileUtils.mOpenDocIntent.putExtra("ScrollIntoPage", docProgress);
                        openFileUtils.mOpenDocIntent.setPackage("cn.wps.moffice_eng");
                        return;
                    }
                    boolean hasOverseaWps = false;
                    for (ResolveInfo info : resolveInfos) {
                        if ("cn.wps.moffice_i18n".equals(info.activityInfo.packageName)) {
                            LogUtils.logInfo("handoffOpenFileUtils", "oversea wps  isExist");
                            hasOverseaWps = true;
                            break;
                        }
                    }
                    if (hasOverseaWps) {
                        LogUtils.logInfo("handoffOpenFileUtils",
                                TextHelper.startBuilder("use oversea wps open :mIsHaveDefaultMode :")
                                        .append(openFileUtils.mIsHaveDefaultMode)
                                        .append(" pcDocProgress:").append(docProgress).toString());
                        openFileUtils.mOpenDocIntent.putExtra("ThirdPackage", "com.huawei.pcassistant");
                        openFileUtils.mOpenDocIntent.putExtra("ScrollIntoPage", docProgress);
                        openFileUtils.mOpenDocIntent.setPackage("cn.wps.moffice_i18n");
                        return;
                    }
                    LogUtils.logInfo("handoffOpenFileUtils", "mPreferredAppPkgName is null");
                    LogUtils.logInfo("handoffOpenFileUtils", "wps is unInstall");
                    LogUtils.logInfo("handoffOpenFileUtils", "use system framework open");
                    // With neither package present, OpenFileUtils takes over through its
                    // system-framework path.
                    openFileUtils.openWithSystemFramework(openContext);
                    return;
                }
                // Launch: starts whatever intent message 8 stored, so it must come after message 8
                // for the same file; a missing intent or target app is only logged.
                case 9: {
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_OPEN_DOC_ACTIVITY : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    OpenFileUtils docOpenUtils = OpenFileUtils.getInstance();
                    Context docContext = mContext;
                    if (docContext == null) {
                        Log.e("handoffOpenFileUtils", "context is null");
                        return;
                    }
                    Intent docIntent = docOpenUtils.mOpenDocIntent;
                    if (docIntent == null) {
                        Log.e("handoffOpenFileUtils", "mOpenDocIntent is null");
                        return;
                    }
                    try {
                        docContext.startActivity(docIntent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.e("handoffOpenFileUtils", "start open doc activity exception ");
                        return;
                    }
                }
                // Progress update: restarts the tick chain 8 ms from now. Removing pending ticks
                // first keeps a single chain running however often this message arrives.
                case 10:
                    if (!mIsInitDone) {
                        Log.e(TAG, TextHelper.startBuilder("MSG_UPDATE_PROGRESS : mIsInitDone :").append(mIsInitDone).toString());
                        return;
                    }
                    if (mIvFileType == null) {
                        Log.e(TAG, "mIvFileType is null !");
                        return;
                    } else if (mCustomProgress == null) {
                        Log.e(TAG, "mCustomProgress is null !");
                        return;
                    } else {
                        mHandler.removeMessages(11);
                        mHandler.sendEmptyMessageDelayed(11, 8L);
                        return;
                    }
                // One tick moves the ring 4 toward the target and queues the next tick; a smaller
                // gap jumps straight to the target and ends the chain. From 0 to a target of 10
                // the ring shows 4, 8 and then 10, and from 0 to 100 it takes 25 ticks of 8 ms.
                case 11:
                    int targetProgress = mTargetProgress;
                    int currentProgress = sweepProgress;
                    if (targetProgress - currentProgress >= 4) {
                        sweepProgress = currentProgress + 4;
                        CustomProgress customProgress = mCustomProgress;
                        if (customProgress == null) {
                            Log.e(TAG, "mCustomProgress is null");
                        } else {
                            customProgress.setmSweepAngle(sweepProgress);
                        }
                        mHandler.sendEmptyMessageDelayed(11, 8L);
                    } else {
                        sweepProgress = targetProgress;
                        CustomProgress customProgress = mCustomProgress;
                        if (customProgress == null) {
                            Log.e(TAG, "mCustomProgress is null");
                        } else {
                            customProgress.setmSweepAngle(sweepProgress);
                        }
                    }
                    // At 100 the tick queued above is cancelled, message 3 is queued and the final
                    // preview is also drawn here; for media, both this step and message 3 queue
                    // message 7.
                    if (sweepProgress >= 100) {
                        mHandler.removeMessages(11);
                        mHandler.sendEmptyMessage(3);
                        if (mFileType == 8) {
                            mHandler.sendEmptyMessage(7);
                        } else {
                            Drawable roundedDrawable = createRoundedDrawable(mScreenBitmap,
                                    mWidth, mHeight, 255);
                            mScreenDrawable = (RoundedBitmapDrawable) roundedDrawable;
                            if (roundedDrawable != null) {
                                mScreenshotPreview.setImageDrawable(roundedDrawable);
                            }
                            mShadowView.setVisibility(View.GONE);
                        }
                        mIsPreviewReady = true;
                        mCustomProgress.setAlpha(0.0f);
                        return;
                    }
                    return;
                // Posts the current ring value as a progress notification only while the transfer
                // is unfinished, meaning the preview is not shown and the target is below 100.
                case 12:
                    if (mIsPreviewReady || mTargetProgress >= 100) {
                        return;
                    }
                    NotificationUtils.getInstance(mContext).showProgressNotification(sweepProgress);
                    mProgressSaved = true;
                    return;
                default:
                    TextHelper.logWarnStringInt("unknow msgId ", msgId, TAG);
                    return;
            }
        }
    }

    /**
     * On a first setup it looks up the child views and resets the ring, shadow and thumbnail; on
     * every call it measures the screen again and resizes the preview. It needs mConfiguration and
     * mScreenBitmap, which message 1 sets before calling it.
     */
    public final void setupPreview() {
        if (!mIsInitDone) {
            mScreenshotPreviewLayout =
                    (FrameLayout) sScreenshotLayout.findViewById(R.id.global_screenshot_preview_layout);
            mScreenshotPreview =
                    (ImageView) sScreenshotLayout.findViewById(R.id.global_screenshot_preview);
            mCustomProgress = sScreenshotLayout.findViewById(R.id.custom_progress);
            mCustomProgress.setVisibility(View.VISIBLE);
            mCustomProgress.setmSweepAngle(0);
            mCustomProgress.setAlpha(1.0f);
            mIvFileType = sScreenshotLayout.findViewById(R.id.iv_file_type);
            sScreenshotLayout.setFocusable(true);
            mShadowView = sScreenshotLayout.findViewById(R.id.shadow_background);
            mShadowView.setVisibility(View.VISIBLE);
            mThumbnailView = sScreenshotLayout.findViewById(R.id.iv_thumbnail);
            mThumbnailView.setVisibility(View.GONE);
            sScreenshotLayout.setVisibility(View.VISIBLE);
        }
        mDisplay = sWindowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplayMetrics = displayMetrics;
        mDisplay.getRealMetrics(displayMetrics);
        // Preview is 40% of the shorter screen side, with a 3:2 aspect ratio
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int dimension = (int) (mDisplayMetrics.heightPixels * 0.4f);
            mWidth = dimension;
            mHeight = (int) (dimension / 1.5f);
        } else {
            // A 1080x2340 portrait screen gives 1080 * 0.4 = 432 and 432 / 1.5 = 288, so the
            // preview is 432x288.
            int dimension = (int) (mDisplayMetrics.widthPixels * 0.4f);
            mWidth = dimension;
            mHeight = (int) (dimension / 1.5f);
        }
        // The ring's background circle paint size is a quarter of the preview height, 72 for a
        // height of 288.
        mCustomProgress.setBgCirclePaintSize((int) (mHeight * 0.25f));
        // The first preview drawable is the white placeholder at alpha 0, so only the shadow at
        // alpha 200 shows behind the ring until message 3 or 7 runs.
        if (!mIsInitDone) {
            setShadowBackground(200);
            Drawable drawableCreateRoundedDrawable =
                    createRoundedDrawable(mScreenBitmap, mWidth, mHeight, 0);
            mScreenDrawable = (RoundedBitmapDrawable) drawableCreateRoundedDrawable;
            if (drawableCreateRoundedDrawable != null) {
                mScreenshotPreview.setImageDrawable(drawableCreateRoundedDrawable);
            }
        }
    }

    /**
     * Removes the view only when it is attached and no translation animation is running. While
     * mTranslationYAnim is started it queues message 4, which calls back here, so removal is
     * retried until the animation stops.
     */
    public final void removeViewSafely(View view) {
        if (view == null) {
            Log.e(TAG, "remove null View return");
        } else {
            if (!view.isAttachedToWindow()) {
                Log.w(TAG, "view not attached to window remove cancel");
                return;
            }
            ValueAnimator valueAnimator = mTranslationYAnim;
            if (valueAnimator == null || !valueAnimator.isStarted()) {
                sWindowManager.removeView(view);
            } else {
                Log.i(TAG, "TranslationYAnim is started cancel remove");
                mHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Scales the bitmap to exactly width x height, ignoring its aspect ratio, and wraps it with
     * 24-pixel rounded corners and the given alpha (0 transparent, 255 opaque). It returns null
     * only for a null bitmap; a zero or negative size makes Bitmap.createScaledBitmap throw.
     */
    public final Drawable createRoundedDrawable(Bitmap bitmap, int width, int height, int alpha) {
        if (bitmap == null) {
            Log.e(TAG, "bitmap is null !");
            return null;
        }
        Resources resources = mContext.getResources();
        Bitmap bitmapCreateScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(resources, bitmapCreateScaledBitmap);
        float screenShotRadius = 24;
        if (roundedDrawable.getCornerRadius() != screenShotRadius) {
            roundedDrawable.setCornerRadius(screenShotRadius);
        }
        roundedDrawable.setAntiAlias(true);
        roundedDrawable.invalidateSelf();
        roundedDrawable.setAlpha(alpha);
        return roundedDrawable;
    }

    /**
     * Decodes the white background again on each call and shows it in the shadow view at the
     * preview size with the given alpha: 200 during progress and 255 behind a thumbnail.
     */
    public final void setShadowBackground(int alpha) {
        Drawable drawableCreateRoundedDrawable = createRoundedDrawable(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.white_bg), mWidth, mHeight, alpha);
        mShadowView.setImageDrawable(drawableCreateRoundedDrawable);
    }

    /**
     * Rebuilds the window parameters: the size is the preview plus a shadow padding on each side,
     * and the position depends on orientation and text direction. On a first setup it queues
     * message 2 to add the window; after that it only updates a window that is already attached.
     */
    public final void updateLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams(-2, -2, 2038, 17302144, -3);
        String language = Locale.getDefault().getLanguage();
        // Locales in these languages put the window at the right edge and use the Right animation
        // style.
        this.mIsRTL = "ar".equals(language) || "fa".equals(language) || "iw".equals(
                language) || "ur".equals(language) || "ug".equals(language);
        int identifier = this.mIsRTL ? R.style.Animation_ScreenShotRight : R.style.Animation_ScreenShotLeft;
        WindowManager.LayoutParams layoutParams = this.mLayoutParams;
        layoutParams.gravity = 8388659;
        layoutParams.windowAnimations = identifier;
        int shadowPadding = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_shadow_padding_left);
        // For example a 432x288 preview with a 20-pixel padding gives a 472x328 window.
        this.mLayoutParams.width = this.mWidth + (shadowPadding * 2);
        this.mLayoutParams.height = this.mHeight + (shadowPadding * 2);
        int shadowPaddingBottom = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_shadow_padding_bottom);
        int marginStart = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_marginstart);
        int marginEnd = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_marginend);
        int marginBottom = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_marginbottom);
        if (this.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displayMetrics = this.mDisplayMetrics;
            // f scales margins on screens of other widths relative to 2160 pixels and is inverted
            // when above 1, so it never exceeds 1: 1920 gives 0.89, and 2340 gives 2160/2340 =
            // 0.92.
            float f = displayMetrics.widthPixels / 2160.0f;
            if (f > 1.0f) {
                f = 1.0f / f;
            }
            if (this.mIsRTL) {
                // Right-side placement subtracts the preview width, the scaled padding and margin,
                // and the navigation bar height from the screen width.
                this.mLayoutParams.x =
                        (int) (((displayMetrics.widthPixels - this.mWidth) - ((shadowPaddingBottom + marginEnd) * f)) - this.mNavigationBarHeight);
            } else {
                this.mLayoutParams.x = (int) (marginStart * f);
            }
            // The preview's bottom edge ends up a shadow padding plus the bottom margin above the
            // bottom of the screen.
            this.mLayoutParams.y = this.mDisplayMetrics.heightPixels - this.mHeight;
            this.mLayoutParams.y -= (shadowPadding + marginBottom);
        } else {
            int portraitShadowPadding = this.mResources.getDimensionPixelSize(R.dimen.screenshot_preview_shadow_padding_bottom);
            if (this.mIsRTL) {
                DisplayMetrics displayMetrics = this.mDisplayMetrics;
                // In portrait the right-side x subtracts 40% of the screen width, which is the
                // preview width apart from rounding, rather than the full window width.
                this.mLayoutParams.x = (int) ((displayMetrics.widthPixels - (displayMetrics.widthPixels * 0.4f)) - (portraitShadowPadding + marginEnd));
            } else {
                this.mLayoutParams.x = marginStart;
            }
            // Subtracts the full window height and then 1.7 navigation bar heights; a 2340 screen,
            // a 328 window and a 126 bar give 2340 - 328 - 214 = 1798.
            this.mLayoutParams.y = this.mDisplayMetrics.heightPixels - this.mLayoutParams.height;
            this.mLayoutParams.y -= (int) (this.mNavigationBarHeight * 1.7f);
        }
        // Keeps the final window rectangle in public fields that other classes can read.
        this.mWindowX = this.mLayoutParams.x;
        this.mWindowY = this.mLayoutParams.y;
        this.mWindowWidth = this.mLayoutParams.width;
        this.mWindowHeight = this.mLayoutParams.height;
        SinkLogHelper.appendAndLogInfo(TextHelper.startBuilder(
                "mWindowLayoutParams.width : ").append(this.mLayoutParams.width).append(
                " ; mWindowLayoutParams.height :").append(this.mLayoutParams.height).append(
                " ; mWindowLayoutParams.x :").append(this.mLayoutParams.x).append(";mWindowLayoutParams.y:").append(this.mLayoutParams.y).append(
                " ;  mDisplayMetrics.heightPixels :").append(
                this.mDisplayMetrics.heightPixels).append(
                "; mDisplayMetrics.widthPixels :"), this.mDisplayMetrics.widthPixels, TAG);
        // After setup, a refresh applies only to a window already on screen; a detached window
        // keeps the new params until a later message 2 uses them.
        if (this.mIsInitDone) {
            if (sScreenshotLayout.isAttachedToWindow()) {
                sWindowManager.updateViewLayout(sScreenshotLayout, this.mLayoutParams);
                return;
            }
            return;
        }
        if (this.mHandler != null) {
            this.mHandler.sendEmptyMessage(2);
        } else {
            Log.e(TAG, "mHandler is null");
        }
    }
}
