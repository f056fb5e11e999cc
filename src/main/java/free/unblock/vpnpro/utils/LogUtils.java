/*
 * Logging under one tag: d writes at debug level, log at info level.
 */
package free.unblock.vpnpro.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "vpnpro";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
