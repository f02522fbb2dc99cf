package com.gizwits.gizwifisdk.log;

import android.util.Log;

/**
 * The SDK's log: a for call traces, d for debug, e for errors, all under one tag.
 */
public class SDKLog {
    private static final String TAG = "GizWifiSDK";

    public static void a(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
