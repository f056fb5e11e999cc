/*
 * Launches each home screen as Android would and prints its class name followed by every text the
 * screen shows. These runs only print, with no checks. The qualifiers fix a tall screen, so more
 * rows are laid out and shown.
 */
package free.unblock.vpnpro;

import android.app.Activity;

import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric (README): each home screen is launched as Android launches
 * it and the texts it shows are printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void launcherHome() {
        print(AppHarness.launch(HomeActivity.class));
    }

    @Test
    public void fragmentHome() {
        print(AppHarness.launch(BaseHomeActivity.class));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
