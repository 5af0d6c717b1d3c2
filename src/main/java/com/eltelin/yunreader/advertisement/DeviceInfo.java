/*
 * Static helpers that read the phone number, the IMEI and the app's own version name. Every
 * failure or missing value becomes an empty string, so callers never get null or an exception from
 * the telephony lookups.
 */
package com.eltelin.yunreader.advertisement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/** 设备信息 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The line's phone number, empty when the device refuses or has none. */
    public static String getPhoneNumber(final Context ctx) {
        try {
            return orEmpty(telephony(ctx).getLine1Number());
        } catch (final RuntimeException e) {
            return "";
        }
    }

    /** The device's IMEI, empty when the device refuses or has none. */
    public static String getImei(final Context ctx) {
        try {
            return orEmpty(telephony(ctx).getDeviceId());
        } catch (final RuntimeException e) {
            return "";
        }
    }

    /** The package's versionName, such as 2.1.15. */
    public static String getVersionName(final Context ctx) {
        try {
            // Looks up this app's own package with no extra flags.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(final Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(final String text) {
        // Turns a null from the platform into an empty string.
        return text == null ? "" : text;
    }
}
