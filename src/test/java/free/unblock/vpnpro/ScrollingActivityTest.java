package free.unblock.vpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import free.unblock.vpnpro.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Issue 9: the collapsing title of ScrollingActivity and the pressed connect control. */
@RunWith(RobolectricTestRunner.class)
public class ScrollingActivityTest {

    @Test
    public void titleShowsOnlyWhenTheAppBarIsFullyCollapsed() {
        ScrollingActivity activity = Robolectric.buildActivity(ScrollingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollingActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(30, list.getAdapter().getItemCount());
        AppBarLayout bar = (AppBarLayout) activity.findViewById(R.id.app_bar);
        CoordinatorLayout parent = (CoordinatorLayout) bar.getParent();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior();
        String name = activity.getString(R.string.app_name);
        assertEquals("", title(activity));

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
        assertEquals(-bar.getTotalScrollRange() / 2, behavior.getTopAndBottomOffset());
        assertEquals("", title(activity));
    }

    @Test
    public void pressingConnectShrinksItAndReleasingRestoresItAndConnects() {
        HomeActivity home = AppHarness.launch(HomeActivity.class);
        ImageView connect = (ImageView) home.findViewById(R.id.connectIV);
        int width = connect.getWidth();
        int height = connect.getHeight();
        assertTrue(width > 0 && height > 0);
        // forget what the launch started (the permission screen)
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }

        connect.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals((int) (width * 0.9), connect.getLayoutParams().width);
        assertEquals((int) (height * 0.9), connect.getLayoutParams().height);

        connect.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        AppHarness.idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, connect.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, connect.getLayoutParams().height);
        // the tap connects: the VPN permission is asked for first
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(12, request.requestCode);
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private static String title(ScrollingActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
