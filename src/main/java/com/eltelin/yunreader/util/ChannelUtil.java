/*
 * Static access to the signed-in member's id, kept in the default SharedPreferences.
 */
package com.eltelin.yunreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 渠道与会员信息. The member id of the signed-in member is kept in the app's default
 * SharedPreferences under member_id by the sign-in, which is not part of this code.
 */
public final class ChannelUtil {
    private static SharedPreferences prefs;

    private ChannelUtil() {
    }

    /**
     * Must run before getMemberId, because prefs stays null until it does.
     */
    public static void init(final Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** Empty when nobody is signed in. */
    public static String getMemberId() {
        return prefs.getString("member_id", "");
    }
}
