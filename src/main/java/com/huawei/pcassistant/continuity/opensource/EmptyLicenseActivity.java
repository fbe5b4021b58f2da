/*
 * Activity subclass with no members, so it keeps Activity's default behaviour.
 */
package com.huawei.pcassistant.continuity.opensource;

import android.app.Activity;

public class EmptyLicenseActivity extends Activity {

}
