/*
 * Checks two screens. In ScrollingActivity the toolbar title appears only when the app bar is
 * fully collapsed and is an empty string otherwise. On both home screens a word is centred over
 * connectIV. A press on that word reaches connectIV, which shrinks to 90 percent and, on release,
 * returns to MATCH_PARENT and starts a connect. Without a granted permission, the connect asks for
 * VPN permission with request code 12.
 */
package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import free.unblock.vpnpro.ui.BaseHomeActivity;
import free.unblock.vpnpro.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The collapsing title of ScrollingActivity and the connect control with its word. */
@RunWith(RobolectricTestRunner.class)
public class ScrollingActivityTest {

    @Test
    public void titleShowsOnlyWhenTheAppBarIsFullyCollapsed() {
        ScrollingActivity activity = Robolectric.buildActivity(ScrollingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollingActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The list holds 30 items, so it is long enough to scroll.
        assertEquals(30, list.getAdapter().getItemCount());
        AppBarLayout bar = (AppBarLayout) activity.findViewById(R.id.app_bar);
        CoordinatorLayout parent = (CoordinatorLayout) bar.getParent();
        // Its behavior is used to feed a nested scroll to the bar as the list would.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior();
        String name = activity.getString(R.string.app_name);
        // A null title would print as "null", so this also shows that the expanded bar sets an
        // empty title, not null.
        assertEquals("", title(activity));

        // Passing false for animate applies the offset at once, so a single idle is enough before
        // the title is checked.
        bar.setExpanded(false, false);
        AppHarness.idle();
        assertEquals(name, title(activity));
        bar.setExpanded(true, false);
        AppHarness.idle();
        assertEquals("", title(activity));
        bar.setExpanded(false, false);
        AppHarness.idle();
        assertEquals(name, title(activity));
        // the list pulled down by half the range leaves the bar in between
        behavior.onNestedScroll(parent, bar, list, 0, 0, 0, -bar.getTotalScrollRange() / 2, 0);
        // From fully collapsed, with a range of 400, the offset starts at -400 and a dy of -200
        // moves it to -200, halfway between.
        assertEquals(-bar.getTotalScrollRange() / 2, behavior.getTopAndBottomOffset());
        assertEquals("", title(activity));
    }

    @Test
    public void pressingConnectShrinksItAndReleasingRestoresItAndConnects() {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        ImageView connect = (ImageView) home.findViewById(R.id.connectIV);
        int width = connect.getWidth();
        int height = connect.getHeight();
        // A measured size is needed to check the 90 percent shrink.
        assertTrue(width > 0 && height > 0);
        // forget what the launch started (the permission screen)
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }

        // pressed on the word: the touch goes through it to the circle
        ViewGroup frame = wordOnConnect(home);
        frame.dispatchTouchEvent(touch(frame, MotionEvent.ACTION_DOWN));
        // The size is truncated to int, for example 0.9 × 301 = 270.9 gives 270.
        assertEquals((int) (width * 0.9), connect.getLayoutParams().width);
        assertEquals((int) (height * 0.9), connect.getLayoutParams().height);

        frame.dispatchTouchEvent(touch(frame, MotionEvent.ACTION_UP));
        AppHarness.idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, connect.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, connect.getLayoutParams().height);
        // the tap connects: the VPN permission is asked for first
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(12, request.requestCode);
    }

    @Test
    public void aTapOnTheWordConnectsFromTheFragmentHome() {
        BaseHomeActivity home = AppHarness.launch(BaseHomeActivity.class);
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }
        ViewGroup frame = wordOnConnect(home);
        frame.dispatchTouchEvent(touch(frame, MotionEvent.ACTION_DOWN));
        frame.dispatchTouchEvent(touch(frame, MotionEvent.ACTION_UP));
        AppHarness.idle();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(request);
        // The requested intent must match the one VpnService.prepare returns, which shows the
        // permission request comes from the connect.
        assertTrue(request.intent.filterEquals(VpnService.prepare(home)));
    }

    /** The word shown centred over connectIV, drawn after it; returns their container. */
    private static ViewGroup wordOnConnect(Activity home) {
        View connect = home.findViewById(R.id.connectIV);
        ViewGroup frame = (ViewGroup) connect.getParent();
        // The word is the sibling right after connectIV, so it is drawn on top of it and receives
        // touches first.
        TextView word = (TextView) frame.getChildAt(frame.indexOfChild(connect) + 1);
        assertTrue(word.isShown());
        assertEquals(home.getString(R.string.connect), word.getText().toString());
        // Sums of left and right are twice the centre, so this compares centres within 1 px; for
        // example 0 + 200 for the circle and 60 + 140 for the word.
        assertEquals(connect.getLeft() + connect.getRight(), word.getLeft() + word.getRight(), 1);
        assertEquals(connect.getTop() + connect.getBottom(), word.getTop() + word.getBottom(), 1);
        return frame;
    }

    /** A touch at the centre of the view. */
    private static MotionEvent touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are the centre of the container the event is sent to, with down time and
        // event time both set to now.
        return MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
    }

    private static String title(ScrollingActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
