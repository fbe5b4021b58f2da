/*
 * Shows the about screen: it fills a version label from the installed package info, adds a beta
 * marker and the build time on beta builds, and turns two text views into links that open
 * ProtocalActivity pages. onCreate sets the layout and toolbar before any findViewById call,
 * because those lookups read from the content view just set.
 */
package com.huawei.pcassistant.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.util.ApkChannelUtil;
import app.handoff11.AppLogger;

/**
 * 关于页面
 * 
 */
public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolbarFromRes(R.string.about, true, false);
        TextView versionTV = findViewById(R.id.app_version);
        PackageInfo packageInfo;
        android.content.pm.PackageManager packageManager = this.getPackageManager();
        try
        {
            // Flag 0 asks for no extra package details. The name is this app's own, so if the
            // lookup fails the label keeps its layout text and only an error is logged.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionTV.setText(getString(R.string.app_version, packageInfo.versionName));
            if (ApkChannelUtil.isBetaBuild(AboutActivity.this))
            {
                // On beta builds the text set just above is replaced by the same string, then
                // blank lines, the word BETA and the build_time resource, separated by CRLF.
                versionTV.setText(getString(R.string.app_version, packageInfo.versionName).concat("\r\n\r\n\r\nBETA\r\nBuildTime:").concat(getString(R.string.build_time)));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AppLogger.error("AbountActivity", " onCreate NameNotFoundException error");
        }
        setupAgreementLink((TextView)findViewById(R.id.app_agreement));
        setupPermitLink((TextView)findViewById(R.id.app_permit));
    }

    /**
     * 设置使用许可
     * 
     * @param permitTV
     */
    private void setupPermitLink(TextView permitTV)
    {
        permitTV.setClickable(true);
        permitTV.setText(getString(R.string.dialog_tile_permit));
        permitTV.setMovementMethod(LinkMovementMethod.getInstance());
        permitTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ProtocalActivity.openOpenSourcePermit(AboutActivity.this);
            }
        });
    }

    /**
     * 设置用户协议
     * 
     * @param permitTV
     */
    private void setupAgreementLink(TextView permitTV)
    {
        permitTV.setClickable(true);
        // A country code of "cn" in any letter case shows the service terms title, and any other
        // code shows the privacy notice title. Both branches open the same openServiceTerms target
        // on click.
        if (ApkChannelUtil.getCountryCode().toLowerCase().equals("cn"))
        {
            permitTV.setText(getString(R.string.dialog_tile_serviceterms));
        }
        else
        {
            permitTV.setText(getString(R.string.about_privicy_notice));
        }
        permitTV.setMovementMethod(LinkMovementMethod.getInstance());
        permitTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ProtocalActivity.openServiceTerms(AboutActivity.this);
            }
        });
    }
}
