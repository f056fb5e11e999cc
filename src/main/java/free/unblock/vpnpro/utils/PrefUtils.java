/*
 * Typed get and put wrappers over one preferences file. Every put uses apply, which updates the
 * in-memory values at once and writes to disk in the background, so a get right after a put sees
 * the new value.
 */
package free.unblock.vpnpro.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import free.unblock.vpnpro.xSocksApplication;

/**
 * The app's default shared preferences.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        // Needs the application instance, so these helpers fail if called before
        // xSocksApplication.onCreate has set it.
        return PreferenceManager.getDefaultSharedPreferences(xSocksApplication.getInstance());
    }

    public static String getString(String key, String def) {
        // A key stored with another type makes a get throw ClassCastException.
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
