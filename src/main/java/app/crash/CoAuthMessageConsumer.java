/*
 * Runs one CoAuthManager handler action chosen by type, reaching the manager through the stored
 * CoAuthHandler. Most actions that read a payload expect an Integer in Message.obj, check it with
 * instanceof and ignore anything else. Between them the actions create and destroy the pair group,
 * reset, retry init and pair-group creation against counters stored on the manager, unlock the
 * keyguard, cancel, tear down multi-display support and react to screen status. The retry counters
 * live on the shared manager and are only incremented here, so each limit counts failures across
 * every consumer instance.
 */
package app.crash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.pcassistant.adapter.dft.DftReporter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.function.Consumer;

import handoff4.PadCommonUtils;
import util.LogUtils;

public final class CoAuthMessageConsumer implements Consumer {
    /**
     * Selects the action in accept; every value above 9 except 10 falls to the screen-status
     * branch.
     */
    public final int type;
    // Message action map of the manager's handler; gives access to the owning CoAuthManager
    public final CoAuthManager.CoAuthHandler value;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Cases 0 and 2 run the same destroy, and cases 3 and 5 run the same create, so two
        // message kinds can share one action.
        switch (this.type) {
            case 0:
                this.value.getCoAuthManager().destroyCoAuthPairGroup();
                return;
            case 1:
                this.value.getCoAuthManager().reset();
                return;
            case 2:
                this.value.getCoAuthManager().destroyCoAuthPairGroup();
                return;
            case 3:
                CoAuthManager.createCoAuthPairGroup(this.value.getCoAuthManager());
                return;
            case 4:
                Objects.requireNonNull(this.value);
                // The argument must be a Message; any other object throws ClassCastException at
                // this cast.
                Object obj2 = ((Message) obj).obj;
                if (obj2 instanceof Integer) {
                    CoAuthManager coAuthManager = this.value.getCoAuthManager();
                    int intValue = ((Integer) obj2).intValue();
                    Objects.requireNonNull(coAuthManager);
                    // Code 17 means the device has no coauth service: it is logged, with no retry
                    // and no error report. Any other code counts as one failure. Failures 1 to 3
                    // re-post message 15 to retry, and the fourth sends status -1. For example,
                    // with initRetryCount at 3, one more failure makes it 4, which is over the
                    // limit, so status -1 is sent instead of a retry.
                    if (intValue != 17) {
                        coAuthManager.initRetryCount++;
                        if (coAuthManager.initRetryCount <= 3) {
                            coAuthManager.sendMessageToHandler(15, null);
                        } else {
                            coAuthManager.sendStatus(-1);
                        }
                        // The error is reported on every counted failure, including the ones that
                        // are retried.
                        DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010005, 1);
                        return;
                    }
                    LogUtils.logInfo("Handoff-SourceCoAuthManager", "current device coauth service not supported.");
                    return;
                }
                return;
            case 5:
                CoAuthManager.createCoAuthPairGroup(this.value.getCoAuthManager());
                return;
            case 6:
                Objects.requireNonNull(this.value);
                Object obj3 = ((Message) obj).obj;
                if (obj3 instanceof Integer) {
                    CoAuthManager coAuthManager2 = this.value.getCoAuthManager();
                    // Every pair-group failure first reports status -1 and an error, then retries
                    // only while the count stays at 3 or below.
                    coAuthManager2.sendStatus(-1);
                    DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010005, 2);
                    coAuthManager2.pairRetryCount++;
                    if (coAuthManager2.pairRetryCount <= 3) {
                        Handler handler = coAuthManager2.handler;
                        // The retry is posted 30000 ms later instead of at once. With no handler,
                        // no retry is scheduled, and the counter has still been incremented.
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(CoAuthManager.HANDLER_MSG_RETRY_CREATE_PAIR_GROUP, 30000L);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 7:
                Objects.requireNonNull(this.value);
                Object obj4 = ((Message) obj).obj;
                if (obj4 instanceof Integer) {
                    CoAuthManager coAuthManager3 = this.value.getCoAuthManager();
                    int intValue3 = ((Integer) obj4).intValue();
                    Objects.requireNonNull(coAuthManager3);
                    // Only a result other than 1 posts message 13; result 1 returns with no
                    // action.
                    if (intValue3 != 1) {
                        coAuthManager3.sendMessageToHandler(13, null);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                CoAuthManager coAuthManager4 = this.value.getCoAuthManager();
                // The keyguard handler only exists after the pair group has been created
                // successfully, so an unlock before that does nothing. The unlocking flag is set
                // before message 1 is posted to the keyguard handler.
                if (coAuthManager4.keyGuardHandler != null) {
                    coAuthManager4.keyguardUnlocking = true;
                    Message.obtain(coAuthManager4.keyGuardHandler, 1).sendToTarget();
                    return;
                }
                return;
            case 9:
                Objects.requireNonNull(this.value);
                Object obj5 = ((Message) obj).obj;
                if (obj5 instanceof Integer) {
                    // The Integer payload is passed to cancelCoAuth as is.
                    this.value.getCoAuthManager().cancelCoAuth(((Integer) obj5).intValue());
                    return;
                }
                return;
            case 10:
                CoAuthManager coAuthManager6 = this.value.getCoAuthManager();
                Objects.requireNonNull(coAuthManager6);
                LogUtils.logInfo("Handoff-SourceCoAuthManager", "deInitCoAuthBusiness");
                // The reset runs before the multi-display teardown, whether or not a messenger
                // exists.
                coAuthManager6.reset();
                Messenger messenger = coAuthManager6.multiDisplayMessenger;
                // The messenger is unregistered first, then queued work is cleared and the looper
                // is stopped safely. Setting both fields to null makes a repeated deinit skip this
                // block.
                if (messenger != null) {
                    ActivityManagerEx.unregisterMultiDisplayMessenger(messenger);
                    coAuthManager6.multiDisplayHandler.removeCallbacksAndMessages(null);
                    coAuthManager6.multiDisplayHandler.getLooper().quitSafely();
                    coAuthManager6.multiDisplayHandler = null;
                    coAuthManager6.multiDisplayMessenger = null;
                }
                // The setting is set back to 0 even when no multi-display messenger was
                // registered.
                Settings.Secure.putInt(coAuthManager6.context.getContentResolver(), "coauth_multidisplay_mode_pad", 0);
                return;
            default:
                Objects.requireNonNull(this.value);
                Object obj7 = ((Message) obj).obj;
                if (obj7 instanceof Integer) {
                    CoAuthManager coAuthManager7 = this.value.getCoAuthManager();
                    int screenStatus = ((Integer) obj7).intValue();
                    Objects.requireNonNull(coAuthManager7);
                    LogUtils.logInfo("Handoff-SourceCoAuthManager", "handleScreenStatusChanged, screenStatus: " + screenStatus);
                    // Status 0 goes straight to sending status 0 and waking the screen. Status 1
                    // does the same only when the lock screen is disabled. Any other value is
                    // ignored.
                    if (screenStatus != 0) {
                        if (screenStatus != 1) {
                            LogUtils.logInfo("Handoff-SourceCoAuthManager", "ignore screenStatus");
                            return;
                        }
                        Context context = coAuthManager7.context;
                        boolean isLockScreenDisabled;
                        if (context == null) {
                            Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled error, context is null.");
                            isLockScreenDisabled = false;
                        } else {
                            // The default is false, so a missing context, any caught reflection
                            // exception or a non-Boolean result leaves the status ignored.
                            isLockScreenDisabled = false;
                            try {
                                Class<?> cls = Class.forName("com.android.internal.widget.LockPatternUtils");
                                Constructor<?> constructor = cls.getConstructor(Context.class);
                                // Reflection builds a LockPatternUtils for this context and calls
                                // isLockScreenDisabled with argument 0.
                                Object result = cls.getDeclaredMethod("isLockScreenDisabled", Integer.TYPE).invoke(constructor.newInstance(context), 0);
                                if (result instanceof Boolean) {
                                    isLockScreenDisabled = ((Boolean) result).booleanValue();
                                    LogUtils.logInfo("Handoff-PAD-CommonUtils", "isLockScreenDisabled, isDisabled: " + isLockScreenDisabled);
                                } else {
                                    isLockScreenDisabled = false;
                                }
                            } catch (ClassNotFoundException unused) {
                                Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled, ClassNotFoundException");
                            } catch (IllegalAccessException unused2) {
                                Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled, IllegalAccessException");
                            } catch (NoSuchMethodException unused3) {
                                Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled, NoSuchMethodException");
                            } catch (InvocationTargetException unused4) {
                                Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled, InvocationTargetException");
                            } catch (InstantiationException unused5) {
                                Log.e("Handoff-PAD-CommonUtils", "isLockScreenDisabled, InstantiationException");
                            }
                        }
                        if (!isLockScreenDisabled) {
                            LogUtils.logInfo("Handoff-SourceCoAuthManager", "ignore screenStatus");
                            return;
                        }
                    }
                    // Reached for status 0, or for status 1 with the lock screen disabled.
                    coAuthManager7.sendStatus(0);
                    PadCommonUtils.wakeUpScreen(coAuthManager7.context);
                }
                return;
        }
    }

    /**
     * The handler supplies access to the manager; the type fixes the action for this consumer's
     * life.
     */
    public CoAuthMessageConsumer(CoAuthManager.CoAuthHandler messageActions, int type) {
        this.type = type;
        this.value = messageActions;
    }
}
