/*
 * Runs the reader handoff on both ends of a session. On the source end, startTransfer asks the
 * foreground app for its data, and onSessionStart takes that data: it keeps any listed file URIs
 * in fileUris and sends the JSON to the peer over handoffChannel. The anonymous callback from
 * getRemoteDevice then times and reports the outgoing transfer. On the sink end, handleData stores
 * the received JSON in pendingParams. If no files are listed, it launches the app at once;
 * otherwise ReaderSinkListener collects the received files and launches the app once they have all
 * arrived. startReaderActivity is the single launch gate: the app must be installed, must handle
 * the action, and must be a system app or have a signature found in the trusted list.
 */
package com.huawei.pcassistant.adapter.continuity;

import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff4.PadCommonUtils;
import handoff4.ParsingXmlPropertyUtil;
import handoff4.ThreadPoolUtil;

import app.handoff11.AppLogger;

import app.handoff15.OpenFileUtils;
import app.handoff15.SignatureUtils;

import util.LogUtils;

import app.device.HandoffUtils;

import app.continuity.SinkContinuityManager;

import app.handoff.dfx.HandoffBdReport;

import com.huawei.pcassistant.adapter.sinkadapter.continuity.notification.SinkContinuityNotificationManger;

import app.onehop2.ContinuityManager;
import app.onehop2.OneHopViewManager;
import app.onehop2.OnehopApiRecord;
import app.onehop2.SessionInfo;

import handoff.sdk.HandoffAppRegistry;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReaderContinuity extends Continuity
{
    /**
     * Set by handleData only when files are still to arrive. onSessionEnd uses it to filter
     * callers, and ReaderSinkListener.onSuccess uses it as the pendingParams key and the package
     * to launch.
     */
    public String pendingPackageName;

    /**
     * The package whose data this source side last sent.
     */
    public String currentPackageName;
    
    /**
     * App name passed with pendingPackageName to startReaderActivity after the transfer;
     * startReaderActivity needs it to open the download page when the package is missing.
     */
    public String pendingAppName;
    
    /**
     * Assigned only when the parsed list holds exactly one URI; it is the name shown in the
     * receive-progress notification.
     */
    public String fileName;
    
    /**
     * Raw list of Uri objects; it is rebuilt by parseSinkReaderJson and set back to null by
     * onNotified. Whether it is non-empty decides needsReconnect, getTimeout and
     * getLocalFilePaths.
     */
    public ArrayList fileUris = null;
    
    /**
     * Each file received through onSingleSuccess is added here as a URI string; onSuccess copies
     * the whole array into the stored para.
     */
    public JSONArray receivedFilePaths = new JSONArray();
    
    /**
     * Read in ReaderSinkListener.onResult to skip the receive-result notification.
     */
    public boolean isCancelled = false;
    
    public ReaderContinuity(Context context, Handler handler)
    {
        super(context, handler);
        // The listener stays registered from construction until onNotified removes it.
        HandoffAppRegistry.getInstance().addListener(oneHopListener);
    }
    
    @Override
    public final void cancelFileTransfer()
    {
        LogUtils.logInfo("Handoff-ReaderContinuity", "cancelFileTransfer");
        // The flag is set before the base cancel runs, so a later onResult on the sink listener
        // already sees it.
        this.isCancelled = true;
        super.cancelFileTransfer();
    }
    
    @Override
    public final void onNotified()
    {
        // Detaching the listener and dropping the file list makes needsReconnect false again, so
        // getTimeout returns to its short value.
        HandoffAppRegistry.getInstance().removeListener(this.oneHopListener);
        this.fileUris = null;
    }
    
    @Override
    public final List<Uri> getLocalFilePaths()
    {
        if ((this.fileUris != null) && (this.fileUris.size() > 0))
        {
            LogUtils.logInfo("Handoff-ReaderContinuity", "get reader file paths");
            // Hands back the field's own list rather than a copy; when nothing is listed, an empty
            // list is returned.
            return this.fileUris;
        }
        return Collections.emptyList();
    }
    
    @Override
    public final Optional<FileTransferCallback> getLocalDevice()
    {
        // Each call builds a new listener. Every instance reads and writes the same outer fields
        // (fileName, receivedFilePaths, pending names).
        return Optional.of(new ReaderSinkListener());
    }
    
    @Override
    public final Optional<FileTransferCallback> getRemoteDevice()
    {
        // Source-side transfer callback. Only onStart, onResult and onSuccess act: they stamp
        // times on the shared report entry and report under currentPackageName.
        return Optional.of(new FileTransferCallback()
        {
            @Override
            public final void onProgress(String foreGroundPackage,
                                                long totalLength,
                                                long leftLength,
                                                int errCode,
                                                int totalNum)
            {
                LogUtils.logInfo("Handoff-ReaderContinuity", "onProgressChanged do your things");
            }
            
            @Override
            public final void onStart(String foreGroundPackage,
                                      int errCode)
            {
                LogUtils.logInfo("Handoff-ReaderContinuity", "onStart do your things");
                // The start time goes on the same shared entry that reportResult later fills and
                // sends.
                HandoffBdReport.getContinuityApiEntry().fileTransferTimeBegin = System.currentTimeMillis();
            }
            
            @Override
            public final void onSingleSuccess(String foreGroundPackage,
                                              int totalNum,
                                              int currentIndex,
                                              long totalLength)
            {
                LogUtils.logInfo("Handoff-ReaderContinuity", "onSingleSuccess do your things");
            }
            
            @Override
            public final void onResult(String foreGroundPackage,
                                        int errCode,
                                        int serviceType)
            {
                LogUtils.logInfo("Handoff-ReaderContinuity", "onFailure and notify to control center.");
                HandoffBdReport.getContinuityApiEntry().fileTransferTimeEnd = System.currentTimeMillis();
                // Cost is measured from the inherited createTime, so it spans the whole session
                // and not only the transfer; the int cast keeps the millisecond count.
                long cost = System.currentTimeMillis() - ReaderContinuity.this.createTime;
                // Action type 2 matches the value handleData uses when the para carries file_path,
                // i.e. a transfer with files.
                ReaderContinuity.this.reportResult(ReaderContinuity.this.currentPackageName,
                                                   "",
                                                   (int) cost,
                                                   ResultType.FAILED,
                                                   2);
            }
            
            @Override
            public final void onSuccess(String remotePackage, int serviceType, long totalLength)
            {
                LogUtils.logInfo("Handoff-ReaderContinuity", "onSuccess and notify to control center.");
                // The inherited filePath is notified before the end time and size are stamped and
                // the success is reported.
                ReaderContinuity.this.notifyFileEvent(ReaderContinuity.this.filePath);
                HandoffBdReport.getContinuityApiEntry().fileTransferTimeEnd = System.currentTimeMillis();
                HandoffBdReport.getContinuityApiEntry().offLineFileSize = totalLength;
                long cost = System.currentTimeMillis() - ReaderContinuity.this.createTime;
                ReaderContinuity.this.reportResult(ReaderContinuity.this.currentPackageName,
                                                   "",
                                                   (int) cost,
                                                   ResultType.SUCC,
                                                   2);
            }
        });
    }
    
    @Override
    public final void startTransfer()
    {
        LogUtils.logInfo("Handoff-ReaderContinuity", "handleConnectedEvent");
        // Only the package in the foreground is offered. If the registry has no entry for it under
        // type 7, the failure view is shown instead.
        String packageName = PadCommonUtils.getCurrentPackageName();
        if (HandoffAppRegistry.getInstance().getAppInfo(packageName, 7).isPresent())
        {
            LogUtils.logInfo("Handoff-ReaderContinuity", "curPackageName:" + packageName);
            // A return of -1 marks the shared manager as not connected; any other value leaves the
            // connection state unchanged.
            if (AppLogger.notifyDataEvent(packageName, 7, null) == -1)
            {
                Log.e("Handoff-ReaderContinuity", "notifyDataEvent failed.");
                ContinuityManager.getInstance().connected = false;
            }
        }
        else
        {
            OneHopViewManager.getInstance().showContinuityFailed();
        }
    }
    
    /**
     * Sink entry point. The session fields carry other data: sessionKey holds the package,
     * deviceAddress holds the app name and deviceName holds the JSON para, just as onSessionStart
     * fills sessionKey and deviceName on the sending side.
     */
    @Override
    public final void handleData(SessionInfo sessionInfo)
    {
        String readerPkgName;
        String readerAppName;
        int transferMode;
        JSONObject para;
        // Without a context neither the launch nor the wake-up below can run, so the session is
        // ignored.
        if (this.context == null)
        {
            Log.e("Handoff-ReaderContinuity", "ReaderSinkContinuity mContext is null");
            return;
        }
        readerPkgName = sessionInfo.sessionKey;
        if (TextUtils.isEmpty(readerPkgName))
        {
            Log.e("Handoff-ReaderContinuity", "ReaderSinkContinuity current package name is null or empty");
            return;
        }
        readerAppName = sessionInfo.deviceAddress;
        try
        {
            para = new JSONObject(sessionInfo.deviceName);
            // With the fallback set to null, a missing key yields null and not an empty string,
            // which lets the check below tell "absent" apart from "present".
            String optString = para.optString("diff_package_name", null);
            Optional optional = Optional.ofNullable(para.optString("diff_app_name", null));
            // The mode is used only as the action type in the reports: 2 when files are listed, 1
            // otherwise.
            if (para.has("file_path"))
            {
                transferMode = 2;
            }
            else
            {
                transferMode = 1;
            }
            // For example, with sessionKey "a" and diff_package_name "b", success is reported for
            // "b", package "b" is launched, and diff_app_name replaces the app name when it is
            // present.
            if ((optString == null) || optString.equals(readerPkgName))
            {
                // The success is reported at once with cost 0, before any launch has been tried.
                reportResult(readerPkgName, "same package", 0, ResultType.SUCC, transferMode);
            }
            else
            {
                if (optional.isPresent())
                {
                    readerAppName = (String) optional.get();
                }
                reportResult(optString, "different package", 0, ResultType.SUCC, transferMode);
                readerPkgName = optString;
            }
            LogUtils.logInfo("Handoff-ReaderContinuity", "handleContinuity parseSinkReaderJson");
            // This must run before needsReconnect below, because the file list it builds decides
            // whether the launch waits.
            parseSinkReaderJson(para);
        }

        catch (JSONException e)
        {
            // A malformed para does not abort: the raw string is still stored, and the launch path
            // still runs using the session-key package.
            Log.e("Handoff-ReaderContinuity", "ReaderSinkContinuity handlePara get JSONException");
        }
        // The key is the final package, possibly the substituted one; ReaderSinkListener.onSuccess
        // later looks it up under pendingPackageName, which is set to the same value below.
        this.pendingParams.put(readerPkgName, sessionInfo.deviceName);
        // With no files expected, the app is launched now and the manager's message 1 (the
        // close-connection countdown, as its log says) is removed.
        if (!needsReconnect())
        {
            startReaderActivity(readerPkgName, readerAppName);
            SinkContinuityManager manager = SinkContinuityManager.getInstance();
            Objects.requireNonNull(manager);
            LogUtils.logInfo("Handoff-SinkContinuityManager",
                             "close connection count down has be stopped");
            Handler managerHandler = manager.handler;
            if (managerHandler != null)
            {
                managerHandler.removeMessages(1);
            }
        }
        else
        {
            // the activity is started once the files have arrived
            this.pendingPackageName = readerPkgName;
            this.pendingAppName = readerAppName;
        }
        // The screen is woken on either branch, so a locked device shows the launch or the
        // progress.
        if (HandoffUtils.isKeyguardLocked(this.context))
        {
            PadCommonUtils.wakeLockScreen(this.context, 0L, "PAD-HandoffContinuityManager");
        }
    }
    
    @Override
    public final boolean needsReconnect()
    {
        // True exactly when the last parsed para listed at least one file; this is what switches
        // handleData to waiting and getTimeout to its longer value.
        if ((this.fileUris != null) && (this.fileUris.size() > 0))
        {
            LogUtils.logInfo("Handoff-ReaderContinuity", "is FileTransferMode");
            return true;
        }
        return false;
    }
    
    @Override
    public final void onSessionStart(String packageName, String data)
    {
        // Set before the task is queued, so the source-side callbacks report under this package
        // even if they fire early.
        this.currentPackageName = packageName;
        // the handling task runs on the shared worker pool: the files the app lists are taken for
        // transfer and its data goes to the peer as a continuity para (package in the session
        // key, the JSON in the device name), as handleData reads them on the other side
        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> {
            try
            {
                // fileUris is filled before the para is sent, so by then getLocalFilePaths already
                // has the files to push.
                parseSinkReaderJson(new JSONObject(data));
            }
            catch (JSONException e)
            {
                Log.e("Handoff-ReaderContinuity", "handoff data parse json error.");
            }
            SessionInfo para = new SessionInfo();
            para.sessionKey = packageName;
            para.deviceName = data;
            // Marks the para as reader business for the receiving side.
            para.channelType = BusinessType.READER.getType();
            // With no channel, the data is still parsed locally but nothing is sent.
            if (handoffChannel != null)
            {
                handoffChannel.sendContinuityPara(para);
            }
        });
    }
    
    /**
     * Sink side. The app's reply is accepted only from pendingPackageName, which handleData sets
     * only while files are expected.
     */
    @Override
    public final void onSessionEnd(String packageName, String extra)
    {
        JSONObject para;
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(extra))
        {
            TextHelper.logDebugStrings("sinkSyncHandoffData, packageName: ",
                         packageName,
                         "Handoff-ReaderContinuity");
            if (!packageName.equals(this.pendingPackageName))
            {
                LogUtils.logInfo("Handoff-ReaderContinuity",
                                 "receive app data not from same package.");
                return;
            }
            // Starting from an empty object means a parse failure leaves no "onehop_send_over"
            // key, and the method then ends quietly.
            para = new JSONObject();
            try
            {
                para = new JSONObject(extra);
            }
            
            catch (JSONException ex)
            {
                Log.e("Handoff-ReaderContinuity", "sendAppPara parse json error.");
            }
            // Only the key's presence is checked; its boolean value is logged but does not change
            // what happens. Like a finished receive in ReaderSinkListener.onResult, it removes
            // message 1 and posts message 3.
            if (para.has("onehop_send_over"))
            {
                LogUtils.logInfo("Handoff-ReaderContinuity",
                                 TextHelper.startBuilder(
                                 "receive app notify file copy result: ")
                                 .append(para.optBoolean("onehop_send_over"))
                                 .toString());
                if (this.handler != null)
                {
                    this.handler.removeMessages(1);
                    this.handler.sendEmptyMessage(3);
                }
            }
        }
        else
        {
            Log.e("Handoff-ReaderContinuity", "syncSinkHandoffData get pkgName or para empty.");
        }
    }
    
    /**
     * Fills the single shared report entry (already holding any timestamps set by the callbacks)
     * and sends it. The business type is always 2, and sessionId is actually a package name.
     */
    public final void reportResult(final String sessionId,
                   String msg,
                   int costTime,
                   ResultType type,
                   int actionType)
    {
        OnehopApiRecord record = HandoffBdReport.getContinuityApiEntry();
        record.packageName = sessionId;
        record.ext = msg;
        record.costTime = costTime;
        record.result = type.getValue();
        record.actionType = actionType;
        record.businessType = 2;
        HandoffBdReport.reportContinuityApiEvent(record);
    }
    
    /**
     * Sums sizes only for streams that are FileInputStreams; any other stream adds 0. For example,
     * a 1000-byte file plus one non-file stream gives 1000.
     */
    public final long getTransferFilesLength()
    {
        long fileTotalLengthSum = 0L;
        if ((this.fileUris != null) && (this.fileUris.size() > 0))
        {
            for (Object item : this.fileUris)
            {
                Uri fileUri = (Uri) item;
                // try-with-resources closes each stream. A URI that cannot be opened is logged and
                // skipped, so the total can come out low.
                try (InputStream is = app.handoff16.HandoffUtils.getCurrentApplication().getContentResolver().openInputStream(fileUri))
                {
                    if (is instanceof FileInputStream)
                    {
                        fileTotalLengthSum += ((FileInputStream) is).getChannel().size();
                    }
                }
                
                catch (FileNotFoundException exception)
                {
                    Log.e("Handoff-ReaderContinuity", "[FileNotFoundException]");
                }
                
                catch (IOException exception)
                {
                    Log.e("Handoff-ReaderContinuity", "[IOException]");
                }
            }
        }
        LogUtils.logInfo("Handoff-ReaderContinuity",
                         "transfer files lengths are : " + fileTotalLengthSum);
        return fileTotalLengthSum;
    }
    
    /**
     * Acts only when file_path is present; otherwise fileUris keeps its previous value.
     */
    public final void parseSinkReaderJson(JSONObject jsonExtra)
    {
        try
        {
            if (jsonExtra.has("file_path"))
            {
                // A new list replaces the old one. If an element fails to parse, the list keeps
                // the URIs read so far, and the exception is logged below.
                this.fileUris = new ArrayList();
                JSONArray array = jsonExtra.getJSONArray("file_path");
                for (int i = 0; i < array.length(); i++)
                {
                    Uri readerFile = Uri.parse(array.getString(i));
                    this.fileUris.add(readerFile);
                }
                // The name is taken only for a single file; with several files the notification
                // gets whatever fileName already holds.
                if ((this.fileUris != null) && (this.fileUris.size() == 1))
                {
                    if (this.fileUris.get(0) != null)
                    {
                        this.fileName = OpenFileUtils.getInstance().getFileName(
                                                    ((Uri) this.fileUris.get(0)).toString());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("Handoff-ReaderContinuity", "parseReaderJson JSONException");
        }
    }
    
    /**
     * Checks run in this order: installed, action resolvable, trusted, then checkAndNotify and
     * launch. Only the first two failures remove the stored para and open the download activity
     * (with 0 or 1 as the last argument).
     */
    public final void startReaderActivity(String Pkg, String appName)
    {
        LogUtils.logInfo("Handoff-ReaderContinuity",
                         "ReaderSinkContinuity try to start: " + Pkg + "(" + appName + ")");
        if (!PadCommonUtils.checkAppInstalled(this.context, Pkg))
        {
            Log.e("Handoff-ReaderContinuity",
                  "ReaderSinkContinuity current package is not installed");
            this.pendingParams.remove(Pkg);
            // With no app name, the download page is skipped and only an error is logged.
            if ((appName == null) || (appName.isEmpty()))
            {
                Log.e("Handoff-ReaderContinuity",
                      "ReaderSinkContinuity current app name is null or empty");
            }
            else
            {
                OneHopViewManager.getInstance().startDownloadActivity(Pkg, appName, 0);
            }
            return;
        }
        Intent intent = new Intent();
        intent.setPackage(Pkg);
        intent.setAction("com.huawei.onehop.ACTION_START");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no activity in the package declares the action, so the
        // launch below would fail.
        if (intent.resolveActivity(this.context.getPackageManager()) == null)
        {
            Log.e("Handoff-ReaderContinuity",
                  "ReaderSinkContinuity no activity to deal with the action");
            this.pendingParams.remove(Pkg);
            OneHopViewManager.getInstance().startDownloadActivity(Pkg, appName, 1);
            return;
        }
        SinkContinuityManager manager = SinkContinuityManager.getInstance();
        boolean trustApp = false;
        // Without the manager's context or a package name, trustApp stays false and the launch is
        // refused.
        if ((manager.context != null) && !TextUtils.isEmpty(Pkg))
        {
            // system apps are trusted without a certificate check
            boolean systemApp = false;
            Context managerContext = manager.context;
            if ((managerContext != null) && !TextUtils.isEmpty(Pkg))
            {
                PackageManager packageManager = managerContext.getPackageManager();
                if (packageManager == null)
                {
                    Log.e("Handoff-PAD-CommonUtils", "isSystemApp package manager is null!");
                }
                else
                {
                    PackageInfo info = null;
                    try
                    {
                        // If the package is not found, info stays null; the app then counts as
                        // non-system and falls through to the signature check.
                        info = packageManager.getPackageInfo(Pkg, 0);
                    }
                    
                    catch (PackageManager.NameNotFoundException e)
                    {
                        String message = SinkLogHelper.concatStrings(
                                "isSystemApp: NameNotFoundException, when get info with: ", Pkg);
                        Log.e("Handoff-PAD-CommonUtils", message);
                    }
                    if (info != null)
                    {
                        ApplicationInfo applicationInfo = info.applicationInfo;
                        // An app is treated as a system app only when FLAG_SYSTEM is set in its
                        // ApplicationInfo flags.
                        systemApp = (applicationInfo != null)
                                && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    }
                }
            }
            else
            {
                Log.e("Handoff-PAD-CommonUtils", "isSystemApp context or packageName is null!");
            }
            if (systemApp)
            {
                TextHelper.logDebugStrings(Pkg, " is system app", "Handoff-SinkContinuityManager");
                trustApp = true;
            }
            else
            {
                // The hashes are read before the trusted list is loaded. Empty Optional entries
                // never match.
                List<Optional<String>> signatures = SignatureUtils.getSignatureHashes(manager.context, Pkg);
                // The static map is filled lazily on the first non-system check. If the XML yields
                // nothing, the map stays empty, the load is retried next time, and the check
                // fails.
                if (SinkContinuityManager.map.isEmpty())
                {
                    // load the trusted certificates from the bundled xml once
                    HashMap trustApps = SinkContinuityManager.map;
                    Context parseContext = manager.context;
                    HashMap<String, HashSet<String>> certificates = new HashMap<>();
                    if (parseContext == null)
                    {
                        Log.e("Handoff-ParsingXmlPropertyUtil", "parseAppCertificate context is null!");
                    }
                    else
                    {
                        XmlResourceParser xml = parseContext.getResources().getXml(R.xml.trusted_app_list);
                        if (xml != null)
                        {
                            try
                            {
                                int eventType = xml.getEventType();
                                String currentPackage = "";
                                // Each start tag is handed to parseAppCertificate together with
                                // the package carried from the previous tag. The package it
                                // returns becomes the current one, so certificate tags following a
                                // package tag are filed under that package.
                                for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
                                {
                                    if (eventType == XmlPullParser.START_TAG)
                                    {
                                        currentPackage = ParsingXmlPropertyUtil.parseAppCertificate(xml,
                                                                                            currentPackage,
                                                                                            certificates);
                                    }
                                }
                            }
                            
                            catch (XmlPullParserException e)
                            {
                                Log.e("Handoff-ParsingXmlPropertyUtil",
                                      "parseAppCertificate XmlPullParserException.");
                            }
                            
                            catch (IOException e)
                            {
                                Log.e("Handoff-ParsingXmlPropertyUtil", "parseAppCertificate IOException.");
                            }
                            
                            catch (NumberFormatException e)
                            {
                                // The parse stops at the first error, but the entries gathered up
                                // to then are still merged below.
                                Log.e("Handoff-ParsingXmlPropertyUtil",
                                      "parseAppCertificate NumberFormatException.");
                            }
                            finally
                            {
                                // The parser is closed in finally, on success and on every
                                // exception.
                                xml.close();
                            }
                        }
                    }
                    trustApps.putAll(certificates);
                }
                HashMap trustApps = SinkContinuityManager.map;
                // Trust needs the package in the map, a non-empty certificate set, and at least
                // one present hash in that set. For example, with map {p: {h1}} and signatures
                // [empty, h1], trustApp becomes true.
                if (!trustApps.isEmpty() && !TextUtils.isEmpty(Pkg))
                {
                    if (!trustApps.containsKey(Pkg))
                    {
                        Log.w("Handoff-PAD-CommonUtils", "checkTrustApp, but callingPackage not in trustApps");
                    }
                    else
                    {
                        HashSet savedCertificates = (HashSet) trustApps.get(Pkg);
                        if ((savedCertificates != null) && !savedCertificates.isEmpty())
                        {
                            for (Optional<String> signature : signatures)
                            {
                                if (signature.isPresent() && savedCertificates.contains(signature.get()))
                                {
                                    trustApp = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Log.w("Handoff-PAD-CommonUtils",
                                  "checkTrustApp, but callingPackage not have saved certificates in trustApps");
                        }
                    }
                }
                else
                {
                    Log.e("Handoff-PAD-CommonUtils", "checkTrustApp get empty or null para");
                }
            }
        }
        else
        {
            Log.e("Handoff-SinkContinuityManager", "isTrustApp get mContext null or packageName empty error.");
        }
        // An untrusted app is not launched. Unlike the earlier failures, its stored para is kept.
        if (!trustApp)
        {
            TextHelper.logErrorStrings("startActivity not trust app of pkg: ",
                          Pkg,
                          "Handoff-ReaderContinuity");
            return;
        }
        // checkAndNotify runs only for an app that passed every check, and always before the
        // launch.
        checkAndNotify(Pkg);
        try
        {
            ActivityOptions option = ActivityOptions.makeBasic();
            // The activity is launched on the display returned by getDisplayId. FLAG_ACTIVITY_NEW_TASK was
            // added to the intent above.
            option.setLaunchDisplayId(AppLogger.getDisplayId());
            this.context.startActivity(intent, option.toBundle());
        }
        
        catch (ActivityNotFoundException e)
        {
            Log.e("Handoff-ReaderContinuity", "startActivityApi ActivityNotFoundException");
        }
    }
    
    public final long getTransferFileSize()
    {
        // Same result as getTransferFilesLength, reading every listed stream again.
        return getTransferFilesLength();
    }
    
    @Override
    public final long getTimeout()
    {
        // 30000 is returned while a file list is pending and 5000 otherwise, following
        // needsReconnect.
        if (needsReconnect())
        {
            return 30000L;
        }
        return 5000L;
    }
    
    /**
     * Sink-side receive callbacks. Their parameter names do not match their use: in onProgress,
     * leftLength is logged as the sent amount and used as the numerator, and in onSingleSuccess
     * the first string is a file path.
     */
    public final class ReaderSinkListener implements FileTransferCallback
    {
        @Override
        public final void onStart(String peerPackage, int totalNum)
        {
        }
        
        @Override
        public final void onProgress(String remotePackage,
                                            long totalLength,
                                            long leftLength,
                                            int errCode,
                                            int serviceType)
        {
            LogUtils.logInfo("Handoff-ReaderContinuity",
                             "Recv onProgressChanged, totalLength: "
                             + totalLength
                                     + ", hasSent: " + leftLength
                                     + ", totalNum: " + errCode
                                     + ", currentIndex: " + serviceType);
            // Guards the division below; a zero total only logs and leaves the notification as it
            // was.
            if (totalLength == 0L)
            {
                Log.e("Handoff-ReaderContinuity",
                      "Recv onProgressChanged, but totalLength = 0.");
                return;
            }
            // For example, leftLength 250 and totalLength 1000 give round(25.0) = 25 percent.
            int percent = Math.round(100.0F * (float) leftLength / (float) totalLength);
            LogUtils.logInfo("Handoff-ReaderContinuity", "percent: " + percent);
            SinkContinuityNotificationManger.getInstance()
                    .showReceiveFileProgressNotification(percent, ReaderContinuity.this.fileName, totalLength);
        }
        
        @Override
        public final void onSingleSuccess(String foreGroundPackage,
                                          int totalNum,
                                          int currentIndex,
                                          long length)
        {
            LogUtils.logInfo("Handoff-ReaderContinuity",
                             "Recv onSingleSuccess, index: "
                             + totalNum + ", totalNum: " + currentIndex);
            Application application = app.handoff16.HandoffUtils.getCurrentApplication();
            if ((application != null)
                        && (!TextUtils.isEmpty(foreGroundPackage)))
            {
                // The first argument is used as a path on disk. The Uri built from it with the
                // application is kept as a string for onSuccess.
                Uri fileUri = FileProvider.b(application, new File(foreGroundPackage));
                ReaderContinuity.this.receivedFilePaths.put(fileUri.toString());
            }
        }
        
        /**
         * Ends a receive that did not succeed. The progress notification is cleared first. Unless
         * the manager has marked the connection failed, the handler then gets the same remove-1 /
         * post-3 pair as onSessionEnd.
         */
        @Override
        public final void onResult(String remotePackage, int reason, int serviceType)
        {
            TextHelper.logDebugFiveParts("Recv onFailure, reason: ",
                                           reason,
                                           ", serviceType: ",
                                           serviceType,
                                           "Handoff-ReaderContinuity");
            // With no handler the result cannot be posted, so the method returns before touching
            // any notification.
            if (ReaderContinuity.this.handler == null)
            {
                Log.e("Handoff-ReaderContinuity", "mContinuityHandler null error.");
                return;
            }
            SinkContinuityNotificationManger.getInstance().cancelProgressNotification();
            SinkContinuityManager manager = SinkContinuityManager.getInstance();
            boolean failRes;
            // Reads the flag under the manager's monitor, so it is not checked mid-update by code
            // that locks the same object.
            synchronized (manager)
            {
                failRes = manager.connectionFailed.get();
            }
            if (!failRes)
            {
                // A cancelled transfer still posts message 3 but shows no result notification.
                if (!ReaderContinuity.this.isCancelled)
                {
                    SinkContinuityNotificationManger.getInstance().showReceiveResultNotification();
                }
                ReaderContinuity.this.handler.removeMessages(1);
                ReaderContinuity.this.handler.sendEmptyMessage(3);
            }
        }
        
        /**
         * Adds the received URIs to the stored para and then launches. For example, a stored para
         * {"file_path":[...]} with two received files gains "onehop_receive_filepath" holding
         * their two URI strings.
         */
        @Override
        public final void onSuccess(String foreGroundPackage, int errCode, long length)
        {
            LogUtils.logInfo("Handoff-ReaderContinuity",
                             "Recv onSuccess, serviceType: " + errCode + ", totalLength: " + length);
            JSONObject mPara;
            ReaderContinuity outer = ReaderContinuity.this;
            if (outer.pendingParams.containsKey(outer.pendingPackageName))
            {
                LogUtils.logInfo("Handoff-ReaderContinuity",
                                 "addReceivePathToPara, contains para.");
                String paraString = outer.pendingParams.get(outer.pendingPackageName);
                if (TextUtils.isEmpty(paraString))
                {
                    Log.e("Handoff-ReaderContinuity", "get current pkg para empty.");
                }
                else
                {
                    mPara = null;
                    try
                    {
                        mPara = new JSONObject(paraString);
                        // The live receivedFilePaths array is inserted; its contents are fixed in
                        // the stored text by the toString call below.
                        mPara.put("onehop_receive_filepath", outer.receivedFilePaths);
                    }
                    
                    catch (JSONException e)
                    {
                        Log.e("Handoff-ReaderContinuity", "parse json exception.");
                    }
                    // When the stored text fails to parse, the old para is left as it was and the
                    // launch still goes ahead.
                    if (mPara != null)
                    {
                        outer.pendingParams.put(outer.pendingPackageName, mPara.toString());
                    }
                }
            }
            
            else
            {
                Log.e("Handoff-ReaderContinuity",
                      TextHelper.startBuilder(
                                              "no para for pkg: ")
                                .append(outer.pendingPackageName)
                                .toString());
            }
            // The launch runs even when no para was found, and only after pendingParams has been
            // updated, so checkAndNotify sees the merged para.
            ReaderContinuity.this.startReaderActivity(
            ReaderContinuity.this.pendingPackageName, ReaderContinuity.this.pendingAppName);
            SinkContinuityNotificationManger.getInstance().cancelProgressNotification();
        }
    }
}
