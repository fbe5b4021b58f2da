/*
 * Base for a handoff continuity session: subclasses supply startTransfer, handleData and
 * onNotified, while the base holds the context, handler and current ContinuityServer and reports
 * API results. Data waiting for an app sits in pendingParams under its package name; when the
 * OneHop listener sees that package registered or updated, checkAndNotify delivers it and calls
 * onNotified on success, and removal of the app drops it. startHandoffChannel swaps in a server
 * for a new channel, and cancelFileTransfer and handleBluetoothDisconnect act only while a server
 * is set. Failures and file events go to the device state machine.
 */
package com.huawei.pcassistant.adapter.continuity;

import handoff.GarnetorDeviceStateMachine;

import app.handoff2.HandoffFileTransport;
import app.handoff2.FileTransferCallback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.handoff.message.IntStringMessage2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import app.handoff12.HandoffConnMgr;

import util.LogUtils;

import app.onehop2.OnehopApiRecord;
import app.onehop2.ContinuityServer;
import app.onehop2.ContinuityManager;
import app.onehop2.ParcelableRegistry;
import app.onehop2.SessionInfo;

import app.handoff.dfx.BdReporter;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import handoff11.HicomApi;

import app.handoff11.AppLogger;

import handoff.sdk.AppRegistryListener;

public abstract class Continuity {

  private static final String LOG_TAG = "Handoff-Continuity";

  /**
   * One entry per package name, so a second put for the same package replaces the first; changed
   * by the listener callbacks and by checkAndNotify.
   */
  public HashMap<String, String> pendingParams = new HashMap<>();

  public Handler handler;
  /**
   * Null until startHandoffChannel runs, and set back to null when a matching channel disconnects.
   */
  public ContinuityServer handoffChannel;
  public Context context;
  public String filePath;
  public String peerId;
  public long lastEventTime;

  public long createTime;

  public Continuity(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    this.createTime = System.currentTimeMillis();
  }

  public abstract void startTransfer();

  public abstract void handleData(SessionInfo data);

  public abstract void onNotified();

  /**
   * Hooks subclasses may override; the base answers 5000, false, 0, an immutable empty list and
   * empty Optionals.
   */
  public long getTimeout() {
    return 5000L;
  }

  public boolean needsReconnect() {
    return false;
  }

  public void onSessionStart(String peerId, String serviceVersion) {}

  public void onSessionEnd(String peerId, String serviceVersion) {}

  public long getDelay() {
    return 0L;
  }

  public List<Uri> getLocalFilePaths() {
    LogUtils.logInfo(LOG_TAG, "Base getLocalFilePaths");
    return Collections.emptyList();
  }

  public Optional<FileTransferCallback> getLocalDevice() {
    return Optional.empty();
  }

  public Optional<FileTransferCallback> getRemoteDevice() {
    return Optional.empty();
  }

  // Only events for connect type 7 (OneHop) are handled.
  public final AppRegistryListener oneHopListener = new AppRegistryListener() {
    @Override
    public final void onAppRegistered(final String packageName, final int connectId) {
      if (connectId != 7) {
        return;
      }
      // Both registration and update try delivery, so data queued before the app was ready is sent
      // once it is.
      reportResult(packageName, "registerOneHop", ResultType.SUCC);
      checkAndNotify(packageName);
    }

    @Override
    public final void onAppUpdated(final String packageName, final int connectId) {
      if (connectId != 7) {
        return;
      }
      reportResult(packageName, "registerOneHop", ResultType.SUCC);
      checkAndNotify(packageName);
    }

    @Override
    public final void onAppRemoved(final String packageName, final int connectId) {
      if (connectId != 7) {
        return;
      }
      // Dropping the entry keeps stale data from being delivered if the package registers again
      // later.
      reportResult(packageName, "unregisterOneHop", ResultType.SUCC);
      if (pendingParams != null && pendingParams.containsKey(packageName)) {
        pendingParams.remove(packageName);
      }
    }
  };

  public enum ResultType {
    SUCC(0),
    FAILED(-1),
    VERSION_UNSUPPORT(-2),
    FRONT_PAGE_UNSUPPORT(-3),
    FILE_EXCEED_SIZE(-4),
    READ_FILE_FAILED(-5),
    WEB_CONTINUITY_REFUSED(-6);

    private int value;

    ResultType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The version recorded is this host app's own, because getAppVersion looks up
   * context.getPackageName(), not packageName.
   */
  public final void reportResult(String packageName, String apiName, ResultType resultType) {
    String version = getAppVersion();
    int result = resultType.getValue();
    OnehopApiRecord record = new OnehopApiRecord();
    record.packageName = packageName;
    record.serviceName = "OneHop Kit";
    record.version = version;
    record.apiName = apiName;
    record.result = result;
    record.ext = "";
    record.costTime = 0;
    record.businessType = 0;
    record.actionType = 0;
    BdReporter.getInstance().reportContinuityApi(record);
  }

  public final String getAppVersion() {
    String verName = "";
    // Requires a non-null context, unlike notifyStatus and notifyFileEvent, which check it first.
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
      verName = pkgInfo.versionName;
    } catch (PackageManager.NameNotFoundException err) {
      Log.e(LOG_TAG, "get verion failed ");
    }
    // Returns "" when the package lookup throws.
    return verName;
  }

  public void cancelFileTransfer() {
    LogUtils.logInfo(LOG_TAG, "cancelFileTransfer");
    if (handoffChannel != null) {
      IntStringMessage2 msg = new IntStringMessage2();
      // The peer is told first, then transport 8 is cancelled locally.
      msg.code = 2;
      handoffChannel.sendSinkFileTransferPara(msg);
      HandoffFileTransport.getInstance().cancelTransport(8);
    }
  }

  public final void checkAndNotify(String packageName) {
    LogUtils.logInfo(LOG_TAG, "checkAndNotify() called with: packageName = [" + packageName + "]");
    if (pendingParams == null) {
      Log.e(LOG_TAG, "paraMap is null");
      // A missing map also clears the manager's connected flag before returning.
      ContinuityManager.getInstance().connected = false;
      return;
    }
    if (pendingParams.containsKey(packageName)) {
      LogUtils.logInfo(LOG_TAG, "checkAndNotify, contains para.");
      // -1 means the event could not be delivered
      int result = AppLogger.notifyDataEvent(packageName,
              7, pendingParams.get(packageName));
      // The entry stays on failure, so the next registration or update retries; e.g. a first
      // attempt returning -1 keeps it, and a later one returning 0 removes it and calls
      // onNotified.
      if (result != -1) {
        LogUtils.logInfo(LOG_TAG, "checkAndNotify, notifyDataEvent succeed.");
        pendingParams.remove(packageName);
        onNotified();
      }
    }
  }

  public final void startHandoffChannel(final HandoffChannel channel) {
    // The old server is released first, so only one is held at a time.
    if (handoffChannel != null) {
      handoffChannel.release();
      handoffChannel = null;
    }
    // Gets a clone of HicomApi.stopFrame rather than the shared value itself.
    ModelChannel transport = HandoffConnMgr.buildChannelTransport(channel,
            ParcelableRegistry.INSTANCE, HicomApi.stopFrame.clone());
    ContinuityServer continuityServer = new ContinuityServer(transport);
    LogUtils.logInfo(LOG_TAG, "to build handoff HandoffApp channel.");
    handoffChannel = continuityServer;
    LogUtils.checkModuleLoggable("HandoffContinuityServer");
    // The server becomes the receiver of its own transport's channel, so incoming data reaches it.
    continuityServer.channel.setReceiver(continuityServer);
  }

  public final void handleBluetoothDisconnect(final HandoffChannel disconnectedChannel) {
    // Any null, or a disconnect on a channel the current server does not hold, only logs and keeps
    // the server.
    if (handoffChannel == null
            || disconnectedChannel == null
            || handoffChannel.channel == null
            || !handoffChannel.channel.hasChannel(disconnectedChannel.channel)) {
      LogUtils.logInfo(LOG_TAG, "other bluetooth channel is disconnected - handoff App.");
    } else {
      handoffChannel.release();
      handoffChannel = null;
    }
  }

  public final void notifyStatus(final int status, final String message) {
    if (context != null) {
      GarnetorDeviceStateMachine.getInstance(context).reportFailure(status, message);
    }
    // Each target is checked on its own, so the handler message is still sent without a context.
    if (handler != null) {
      handler.sendEmptyMessage(2);
    }
  }

  public final void notifyFileEvent(final String event) {
    if (context != null) {
      // Uses event type 1 and, unlike notifyStatus, sends no handler message.
      GarnetorDeviceStateMachine.getInstance(context).reportEvent(1, event);
    }
  }


}
