/*
 * Keeps the fragment's resources in step with configuration changes by pushing each new
 * configuration, together with the hosting activity's current display metrics, into them.
 */
package com.huawei.android.dynamicfeature.plugin.language;

import android.app.Fragment;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Re-applies the configuration to the resources when it changes.
 */
public class LanguagePluginFragment extends Fragment {
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        getResources().updateConfiguration(newConfig, dm);
    }
}
