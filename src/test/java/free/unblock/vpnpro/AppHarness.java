/*
 * Starts the app's screens in Robolectric tests and reads back what they show. launch creates
 * xSocksVpnService, registers its binder for the screen's bind call, brings the activity to
 * resumed, runs InitializeService once and lets a second of main-looper time pass. It leaves the
 * service and the controller in static fields that later calls and tests share. idle, advance and
 * await move the paused main looper forward, and texts collects the visible strings of a view
 * tree.
 */
package free.unblock.vpnpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.unblock.vpnpro.service.xSocksVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's screens under Robolectric the way Android starts them. */
public final class AppHarness {

    /** The VPN service that the screens bind, once launch has run. */
    public static xSocksVpnService service;
    /** The screen that launch started last, to take it through the rest of its life. */
    public static ActivityController<?> controller;

    /**
     * Creates and resumes the activity with xSocksVpnService bound as the system binds it, then
     * runs the InitializeService that the screen starts.
     */
    public static <T extends Activity> T launch(Class<T> activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, xSocksVpnService.class).setAction("io.github.xSocks.SERVICE_VPNHi");
        // The service is created before the activity so that its binder already exists when the
        // screen binds during setup. Each launch replaces the service from the previous one.
        service = Robolectric.buildService(xSocksVpnService.class, bind).create().get();
        // Robolectric hands this binder to any bindService call whose intent matches bind, so the
        // action string here has to match the one the screens use.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, xSocksVpnService.class), service.onBind(bind));
        // setup runs create, start, postCreate, resume and visible, so the layout has been
        // measured when launch returns.
        ActivityController<T> screen = Robolectric.buildActivity(activity).setup();
        controller = screen;
        // handleIntent calls onHandleIntent directly on the test thread, so the startup job is
        // finished before the looper is advanced.
        Robolectric.buildIntentService(InitializeService.class, new Intent(app, InitializeService.class))
                .create().handleIntent();
        // the home screens start their ads 300 and 800 ms after they are shown
        advance(1);
        return screen.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 rounds of a 20 ms sleep plus an idle, about six seconds in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more so that the answer reflects the work run by the last idle.
        return condition.getAsBoolean();
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Visits in pre-order, so a parent's text comes before its children's, and empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
