/*
 * Static helpers around the application singleton and common intents. Reward and coin changes
 * persist through xSocksApplication (free times in preferences, the user as JSON), the int and
 * byte conversions use big-endian order, and the intent helpers start the store, share and VIP
 * screens.
 */
package free.unblock.vpnpro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.User;
import free.unblock.vpnpro.ui.VIPActivity;
import free.unblock.vpnpro.xSocksApplication;

import java.nio.ByteBuffer;
import java.util.List;

public class AppUtils {

    /**
     * Adds n free VIP times and tells the home screen to update its text.
     */
    public static void addReward(int n) {
        xSocksApplication app = xSocksApplication.getInstance();
        app.setFreeTimes(app.getFreeTimes() + n);
    }

    public static void consumeCoins(int coins) {
        xSocksApplication app = xSocksApplication.getInstance();
        // getCurrentUser builds a fresh User from the stored JSON on each call, so the change
        // lasts only because the whole user is saved back right after.
        User user = app.getCurrentUser();
        user.setCoins(user.getCoins() - coins);
        app.saveUser(new Gson().toJson(user));
    }

    public static byte[] intToByteArray(int value) {
        // Big-endian, ByteBuffer's default order: 258 becomes {0, 0, 1, 2}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int byteArrayToInt(byte[] bytes) {
        // Reads the first four bytes big-endian, the reverse of intToByteArray; fewer than four
        // bytes throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) xSocksApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A missing process list, or no entry for this process, counts as background; only
        // IMPORTANCE_FOREGROUND counts, not merely visible.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Opens this app's store page.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start it; with no app for market links,
        // startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareText(Context context, String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, title);
        // The flag goes on the chooser because that is the intent actually started.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Opens the VIP screen; its result comes back with request code 11.
     */
    public static void openVip(Activity activity) {
        activity.startActivityForResult(new Intent(activity, VIPActivity.class), 11);
    }

    public static void showVipTip(Activity activity) {
        Toast.makeText(activity, R.string.vip_server_tip, Toast.LENGTH_LONG).show();
    }
}
