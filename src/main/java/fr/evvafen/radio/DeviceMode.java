/*
 * Decides whether to run in TV mode: any one of the television UI mode, the leanback feature or
 * the television feature counts as a TV signal, but a touchscreen or a build identity that
 * contains one of the listed substrings vetoes it, and every input is logged.
 */
package fr.evvafen.radio;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

final class DeviceMode {
    private static final String TAG = "EvvaFenDeviceMode";
    private DeviceMode() {}
    static boolean isTelevision(Context context) {
        PackageManager pm = context.getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean uiTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean touchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean tvType = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        // Lowercasing with Locale.ROOT keeps the substring checks independent of the device
        // locale, where case rules such as the Turkish dotted and dotless i differ.
        String identity = (Build.MANUFACTURER + ' ' + Build.BRAND + ' ' + Build.MODEL + ' ' + Build.PRODUCT + ' ' + Build.DEVICE + ' ' + Build.FINGERPRINT).toLowerCase(Locale.ROOT);
        boolean bluestacks = identity.contains("bluestacks") || identity.contains("blue stacks") || identity.contains("bstemu") || identity.contains("bst_");
        // Either veto wins over every TV signal: for example, leanback true with touchscreen true
        // returns false.
        boolean isTv = (uiTv || leanback || tvType) && !bluestacks && !touchscreen;
        Log.i(TAG, "tv=" + isTv + " uiTV=" + uiTv + " leanback=" + leanback + " touchscreen=" + touchscreen + " tvHardware=" + tvType + " bluestacks=" + bluestacks);
        return isTv;
    }
}
