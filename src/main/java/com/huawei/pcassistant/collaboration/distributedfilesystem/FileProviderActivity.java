/*
 * Receives an open-file request and decides whether the calling package may use it, identifying
 * the caller by its referrer. System apps are trusted, and other callers are trusted only if one
 * of their signature hashes is listed for their package in the certificate white list. That white
 * list lives in a static map on CertificateConfigParser and is filled from an XML resource when
 * the map is empty. A trusted caller other than "android" that sends a VIEW action has its intent
 * passed to a task on the distributed file manager's handler. Every other path finishes the
 * activity.
 */
package com.huawei.pcassistant.collaboration.distributedfilesystem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff.dfs.CertificateConfigParser;
import handoff.dfs2.HandoffDistributedFileManager;
import app.handoff15.SignatureUtils;
import util.CommUtils;
import util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProviderActivity extends Activity {
    private static final String TAG = "handoff-dfs-FileProviderActivity";
    private static final String TRUST_TAG = "Handoff-FileExtendTrustManager";
    /**
     * Starts at 1, so one successful updateRefCount call brings it to 0 and finishes the activity.
     */
    public int refCount = 1;

    /**
     * Decrements the count while holding the activity's monitor and finishes the activity once the
     * count reaches zero. If the count is already zero or below, it returns false and changes
     * nothing, so after 1 goes to 0 a second call returns false.
     */
    public final boolean updateRefCount() {
        synchronized (this) {
            if (this.refCount <= 0) {
                Log.e(TAG, "updateRefCount: refCount <= 0!");
                return false;
            }
            this.refCount--;
            if (this.refCount <= 0) {
                finish();
            }
            return true;
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_provider);
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "intent is null!");
            finish();
            return;
        }
        // The caller is taken from the referrer, not from anything inside the intent, and an empty
        // result ends the activity before any trust check runs.
        String callingPackage = CommUtils.getReflectedReferrer(this);
        if (TextUtils.isEmpty(callingPackage)) {
            LogUtils.logInfo(TAG, "FileProviderActivity onCreate callingPackage is invalid !");
            finish();
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        Objects.requireNonNull(CertificateConfigParser.getInstance());
        boolean isSystemApp;
        if (TextUtils.isEmpty(callingPackage)) {
            Log.e(TRUST_TAG, "isSystemApp context or packageName is null!");
            isSystemApp = false;
        } else {
            PackageManager packageManager = getPackageManager();
            if (packageManager == null) {
                Log.e(TRUST_TAG, "isSystemApp package manager is null!");
                isSystemApp = false;
            } else {
                try {
                    // A package that cannot be found counts as non-system and goes on to the
                    // signature check below.
                    PackageInfo packageInfo = packageManager.getPackageInfo(callingPackage, 0);
                    ApplicationInfo applicationInfo = packageInfo != null ? packageInfo.applicationInfo : null;
                    isSystemApp = applicationInfo != null
                            && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TRUST_TAG, "isSystemApp: NameNotFoundException");
                    isSystemApp = false;
                }
            }
        }
        // Non-system apps are trusted only if one of their signatures is in the white list
        boolean isTrusted = true;
        if (!isSystemApp) {
            // Each hash is wrapped in an Optional, and absent entries are skipped in the match
            // loop further down.
            List<Optional<String>> signatureHashes = SignatureUtils.getSignatureHashes(this, callingPackage);
            CertificateConfigParser certificateParser = CertificateConfigParser.getInstance();
            Objects.requireNonNull(certificateParser);
            boolean matched = false;
            if (!TextUtils.isEmpty(callingPackage)) {
                // The XML white list is parsed only while the shared map is empty, so later
                // creations reuse the stored entries. If parsing throws, nothing is stored and the
                // next creation parses again.
                if (CertificateConfigParser.appCertificates.isEmpty()) {
                    XmlResourceParser xmlParser = null;
                    try {
                        xmlParser = getResources().getXml(R.xml.file_extend_white_list);
                    } catch (Resources.NotFoundException e) {
                        Log.e(TRUST_TAG, "parseAppCertificate white list not found");
                    }
                    if (xmlParser == null) {
                        Log.e(TRUST_TAG, "parseAppCertificate parser is null!");
                    } else {
                        try {
                            int eventType = xmlParser.getEventType();
                            String packageName = "";
                            ArrayList<String> certificates = new ArrayList<>();
                            // Walks every parse event and hands each start tag to
                            // parseAppCertificate, which takes and returns the current package
                            // name and adds to the certificates list.
                            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    packageName = certificateParser.parseAppCertificate(xmlParser, packageName, certificates);
                                }
                            }
                            CertificateConfigParser.appCertificates.put(packageName, certificates);
                        } catch (XmlPullParserException e) {
                            Log.e(TRUST_TAG, "parseAppCertificate XmlPullParserException.");
                        } catch (IOException e) {
                            Log.e(TRUST_TAG, "parseAppCertificate IOException.");
                        } catch (NumberFormatException e) {
                            Log.e(TRUST_TAG, "parseAppCertificate NumberFormatException.");
                        } finally {
                            // Closing in finally releases the resource parser whether parsing
                            // succeeds or throws.
                            xmlParser.close();
                        }
                    }
                }
                // A package missing from the white list, or listed with no certificates, leaves
                // matched false and is rejected.
                if (CertificateConfigParser.appCertificates.containsKey(callingPackage)) {
                    List<?> savedCertificates = (List<?>) CertificateConfigParser.appCertificates.get(callingPackage);
                    if (savedCertificates != null && !savedCertificates.isEmpty()) {
                        for (Optional<String> hash : signatureHashes) {
                            // One matching hash is enough, so a caller with two signatures passes
                            // if either hash is in the saved list.
                            if (hash.isPresent() && savedCertificates.contains(hash.get())) {
                                matched = true;
                                break;
                            }
                        }
                    } else {
                        Log.e(TRUST_TAG, "savedCertificates is empty");
                    }
                }
            } else {
                Log.e(TRUST_TAG, "checkTrustApp param is null!");
            }
            isTrusted = matched;
        }
        // The platform package "android" is rejected here even though it may have passed the
        // system-app check.
        if (isTrusted && !"android".equals(callingPackage)) {
            String action = intent.getAction();
            if (action != null && action.equals("android.intent.action.VIEW")) {
                Uri data = intent.getData();
                // This one package is accepted only for VIEW data whose path contains the given
                // provider name. Null data or a null path is rejected as well.
                if (callingPackage.equals("com.easy.abroad") && (data == null || data.getPath() == null
                        || !data.getPath().contains("jp.naver.line.android.line.MessageContentProvider"))) {
                    LogUtils.logInfo(TAG, "except LINE in gbox, other is not trust app, return");
                    finish();
                    return;
                }
                HandoffDistributedFileManager manager = HandoffDistributedFileManager.getInstance();
                Objects.requireNonNull(manager);
                // The intent and this activity go to the task on the manager's handler, and
                // onCreate returns without calling finish on this path.
                manager.postToHandler(new OpenFileTask(manager, intent, this));
                return;
            }
            // A trusted caller with any action other than VIEW, or with no action, ends here.
            LogUtils.logInfo(TAG, "action is invalid");
            finish();
            return;
        }
        LogUtils.logInfo(TAG, callingPackage + " is not trust app, return");
        // An untrusted caller has result code -36 written to the intent through setOpenFileResult
        // before the activity finishes.
        CollaborationUtils.setOpenFileResult(intent, -36);
        finish();
    }
}
