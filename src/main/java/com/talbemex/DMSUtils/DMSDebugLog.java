package com.talbemex.DMSUtils;

import android.content.Context;
import android.util.Log;

/**
 * Debug log of the scanning screens: writes to android.util.Log under the tag _appName.
 */
public class DMSDebugLog {

    public static Context _appContext = null;
    public static String _appName = null;

    public static void Write(String message) {
        Log.d(_appName, message);
    }

    public static void Write(String message, Exception e) {
        Log.e(_appName, message, e);
    }
}
