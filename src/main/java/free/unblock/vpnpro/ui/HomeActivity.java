/*
 * Implements DBaseHomeActivity's hooks for the launcher layout. onViewsBound finds the server,
 * status and countdown views and wires the connect button, which gets an ImageResizeTouchListener
 * for touches and toggles the VPN on click. The other overrides write states, server titles,
 * countdowns and failures into those views.
 */
package free.unblock.vpnpro.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.touch.ImageResizeTouchListener;
import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.Constants;

/**
 * The launcher: the home screen with the server list below the connect button.
 */
public class HomeActivity extends DBaseHomeActivity {

    private TextView serverNameText;
    private TextView statusText;
    private TextView countdownText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onViewsBound() {
        serverNameText = (TextView) findViewById(R.id.serverNameTV);
        statusText = (TextView) findViewById(R.id.statusTV);
        countdownText = (TextView) findViewById(R.id.countdownTV);
        final ImageView connectIV = (ImageView) findViewById(R.id.connectIV);
        connectIV.setOnTouchListener(new ImageResizeTouchListener(connectIV));
        connectIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleVpn comes from the base class and chooses between connecting and
                // disconnecting; this screen keeps no connection state of its own.
                toggleVpn();
            }
        });
        findViewById(R.id.selectServerRL).setOnClickListener(this);
    }

    @Override
    public void onVpnStateChanged(Constants.State state) {
        // The ordinal indexes vpn_states, which needs one entry per Constants.State, in order.
        statusText.setText(getResources().getStringArray(R.array.vpn_states)[state.ordinal()]);
    }

    @Override
    protected void onServerChanged(ServerModel currentServer) {
        serverNameText.setText(currentServer.getVpnTitle());
    }

    @Override
    protected void onCountdownUiChanged(int countdown) {
        countdownText.setText(getString(R.string.countdown_seconds, countdown));
    }

    @Override
    protected void onCountdownTick(int countdown) {
        countdownText.setText(getString(R.string.countdown_seconds, countdown));
    }

    @Override
    protected void onVpnFailedChanged(boolean connectFailed) {
        statusText.setText(connectFailed ? R.string.state_failed : R.string.state_stopped);
    }

    @Override
    protected void onFreeVipClicked() {
        AppUtils.openVip(this);
    }

    @Override
    protected void clearNativeAds() {
        // Empties and hides the base class's native ad container when it exists.
        if (otherNativeLayout != null) {
            otherNativeLayout.removeAllViews();
            otherNativeLayout.setVisibility(View.GONE);
        }
    }
}
