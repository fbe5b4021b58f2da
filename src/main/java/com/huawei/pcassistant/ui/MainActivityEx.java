/*
 * Checks the calling package before forwarding a launch. The caller passes if it is a system app
 * or if one of its signing-certificate hashes is in the certificate list. A passing VIEW intent
 * has its data handed to CloseRangeListenerService, and a passing smarthome action opens
 * IntelligentLifeActivity for a result. The activity usually finishes straight away. Only when the
 * smarthome intent carries deleteFlag true does it stay open until onActivityResult, which copies
 * the returned isDelete value into resultCode so that finish can pass it back through setResult.
 */
package com.huawei.pcassistant.ui;

import app.handoff2.TextHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import java.util.ArrayList;
import java.util.Optional;

import app.handoff15.SignatureUtils;
import app.handoff15.AppCertificateParser;

import util.CommUtils;
import util.LogUtils;

public class MainActivityEx extends Activity {
    /**
     * Result code that finish passes to setResult. It is set only from the isDelete extra of a 222
     * reply to request 666; otherwise it stays 0.
     */
    public int resultCode;

    /**
     * True only while a smarthome launch with deleteFlag true is waiting on
     * IntelligentLifeActivity. It keeps onCreate from finishing and makes finish call setResult.
     */
    public boolean deleteFlag = false;

    /**
     * Hash code of the last VIEW intent routed from a trusted caller; 0 until one is routed.
     */
    public static volatile int intentHashCode = 0;

    public static int getIntentHashCode() {
        return intentHashCode;
    }

    @Override
    public final void finish() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("finish mFlag : ").append(this.deleteFlag).append(", mResult : "), this.resultCode, "Handoff-MainActivityEx");
        // A result is set only for the smarthome delete flow; every other launch finishes without
        // an explicit result, and clearing the flag means a later finish sets none.
        if (this.deleteFlag) {
            Intent tmpIntent = new Intent();
            setResult(this.resultCode, tmpIntent);
        }
        this.deleteFlag = false;
        super.finish();
        // Passing 0 for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        TextHelper.logDebugFiveParts("onActivityResult requestCode :", requestCode, ", resultCode : ", resultCode, "Handoff-MainActivityEx");
        // 666 matches the request code used to start IntelligentLifeActivity in onCreate. Only a
        // 222 reply has its isDelete extra read, and a missing extra gives -1. Any reply,
        // including other request codes, still finishes this activity.
        if (requestCode == 666) {
            if (resultCode == 222) {
                this.resultCode = CollaborationUtils.readIntExtra(intent, "isDelete", -1);
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("isDelete :"), this.resultCode, "Handoff-MainActivityEx");
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String checkAction;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_activity_ex);
        Intent intent = getIntent();
        if (intent == null) {
            Log.w("Handoff-MainActivityEx", " onCreate : intent is null");
            finish();
            return;
        }
        boolean allowed = true;
        // The caller is identified from the referrer, and without one the launch ends before any
        // permission work.
        String callingPackage = CommUtils.getReflectedReferrer(this);
        LogUtils.logInfo("Handoff-MainActivityEx", "MainActivityEx onCreate callingPackage:" + callingPackage);
        if (TextUtils.isEmpty(callingPackage)) {
            LogUtils.logInfo("Handoff-MainActivityEx", "MainActivityEx onCreate callingPackage is invalid !");
            finish();
            return;
        }
        // The certificate map is filled lazily on first use and shared through the
        // AppCertificateParser singleton, so it must be loaded before the lookups below.
        if (AppCertificateParser.getInstance().mCertificates.isEmpty()) {
            AppCertificateParser.getInstance().parseAppCertificate(this);
        }
        // System apps pass; other callers need a signing certificate from the trusted list
        if (TextUtils.isEmpty(callingPackage)) {
            Log.e("HandoffCallPermission", "check error 2");
            allowed = false;
        } else {
            boolean isSystemApp;
            try {
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(callingPackage, 0);
                // Bit 1 of ApplicationInfo.flags is FLAG_SYSTEM; a package the manager cannot find
                // counts as non-system and goes on to the certificate check.
                isSystemApp = pkgInfo != null && pkgInfo.applicationInfo != null && (pkgInfo.applicationInfo.flags & 1) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HandoffCallPermission", "isSystemApp: NameNotFoundException");
                isSystemApp = false;
            }
            // System apps skip certificate matching and keep allowed at true.
            if (isSystemApp) {
                Log.e("HandoffCallPermission", "check error 3");
            } else {
                ArrayList<Optional<String>> result = (ArrayList) SignatureUtils.getSignatureHashes(this, callingPackage);
                if (result.size() == 0) {
                    Log.e("HandoffCallPermission", "check error 4");
                    allowed = false;
                } else {
                    Log.i("HandoffCallPermission", TextHelper.startBuilder("check size:").append(result.size()).toString());
                    // Starts denied and grants only when a present, non-empty hash is a key of the
                    // certificate map. Empty Optionals are skipped and the first match ends the
                    // loop; for example, hashes [empty, A, B] with only B in the map give allowed
                    // true after B is checked.
                    allowed = false;
                    for (Optional<String> cert : result) {
                        if (cert.isPresent()) {
                            AppCertificateParser parser = AppCertificateParser.getInstance();
                            String fingerprint = cert.get();
                            boolean contained;
                            if (TextUtils.isEmpty(fingerprint)) {
                                Log.e("HandoffPcConfigParser", "isContainsApp fingerPrinter is invalid.");
                                contained = false;
                            } else if (!parser.mCertificates.isEmpty()) {
                                contained = parser.mCertificates.containsKey(fingerprint);
                            } else {
                                Log.e("HandoffPcConfigParser", "isContainsApp list is empty.");
                                contained = false;
                            }
                            if (contained) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The framework package "android" is refused even when the system-app branch allowed it.
        if (!allowed || "android".equals(callingPackage)) {
            Log.e("Handoff-MainActivityEx", "MainActivityEx onCreate:" + callingPackage + " is not in trust list");
            finish();
            return;
        }
        checkAction = intent.getAction();
        Intent closeRangeServiceIntent;
        if ("android.intent.action.VIEW".equals(checkAction)) {
            // Records this intent's hash in the static field, which getIntentHashCode returns to
            // other components.
            intentHashCode = intent.hashCode();
            closeRangeServiceIntent = new Intent(this, CloseRangeListenerService.class);
            closeRangeServiceIntent.setAction(checkAction);
            closeRangeServiceIntent.setData(intent.getData());
            startService(closeRangeServiceIntent);
        } else if (checkAction == null || !checkAction.equals("com.huawei.pcassistant.smarthome")) {
            TextHelper.logDebugStrings("action is null or action is not action.view,action :", checkAction, "Handoff-MainActivityEx");
        } else {
            closeRangeServiceIntent = new Intent();
            closeRangeServiceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Stored in the field before the final check so that a true flag keeps this activity
            // open for the result.
            this.deleteFlag = CollaborationUtils.readBooleanExtra(intent, "deleteFlag", false);
            String mID = CollaborationUtils.readStringExtra(intent, "deviceId");
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("flag : "), this.deleteFlag, "Handoff-MainActivityEx");
            closeRangeServiceIntent.putExtra("deleteFlag", this.deleteFlag);
            closeRangeServiceIntent.putExtra("deviceId", mID);
            closeRangeServiceIntent.setClass(this, IntelligentLifeActivity.class);
            startActivityForResult(closeRangeServiceIntent, 666);
        }
        // Finishes now unless the smarthome flow is waiting on request 666; in that case
        // onActivityResult finishes instead.
        if (!this.deleteFlag) {
            LogUtils.logInfo("Handoff-MainActivityEx", "mFlag is false");
            finish();
        }
    }
}
