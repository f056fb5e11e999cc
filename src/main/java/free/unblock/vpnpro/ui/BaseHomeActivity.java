/*
 * Hosts the home screen as a fragment: onCreate sets up the toolbar and adds HomeFragment once,
 * and showCoinsPage shows the coin balance in a dialog. HomeFragment fills in VpnHomeFragment's
 * hooks. It binds the server, status and countdown views, makes the connect button either connect
 * or ask before disconnecting depending on active, and writes each state, server and countdown
 * into those views.
 */
package free.unblock.vpnpro.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.ui.fragment.VpnHomeFragment;
import free.unblock.vpnpro.utils.AppUtils;
import free.unblock.vpnpro.utils.Constants;

/**
 * The fragment-based home screen: it hosts a HomeFragment, which runs the connect flow.
 */
public class BaseHomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding another here would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.homeContainer, new HomeFragment()).commit();
        }
    }

    public void showCoinsPage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.coins_title)
                .setMessage(String.valueOf(dataManager.getCurrentUser().getCoins()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static class HomeFragment extends VpnHomeFragment {

        private TextView serverNameText;
        private TextView statusText;
        private TextView countdownText;
        /**
         * False only while the service is stopped: a tap then connects, otherwise it asks before
         * disconnecting.
         */
        private boolean active = false;

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_home;
        }

        @Override
        protected void initSubclassViews() {
            serverNameText = (TextView) rootView.findViewById(R.id.serverNameTV);
            statusText = (TextView) rootView.findViewById(R.id.statusTV);
            countdownText = (TextView) rootView.findViewById(R.id.countdownTV);
            // The share and server rows send clicks to the fragment itself; HomeFragment defines
            // no onClick, so the handler is the one it inherits from VpnHomeFragment.
            rootView.findViewById(R.id.shareRL).setOnClickListener(this);
            rootView.findViewById(R.id.selectServerRL).setOnClickListener(this);
            rootView.findViewById(R.id.connectIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While stopped, a tap connects at once; in any other state, including
                    // connecting, it first asks before stopping the service.
                    if (!active) {
                        connectVpn();
                        return;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.discinnect_warning_dialog_message)
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setPositiveButton(R.string.discinnect_warning_dialog_disconnect, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopVpnService();
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public void onStateChanged(Constants.State state) {
            // Every state except STOPPED counts as active, so a tap during CONNECTING or STOPPING
            // also leads to the disconnect dialog.
            active = state != Constants.State.STOPPED;
            // The state's ordinal indexes vpn_states, so that array must hold one string per
            // Constants.State, in declaration order.
            statusText.setText(getResources().getStringArray(R.array.vpn_states)[state.ordinal()]);
        }

        @Override
        protected void updateConnectedUi() {
            // Sets active as well as the text, so a tap after this asks before disconnecting.
            active = true;
            statusText.setText(R.string.state_connected);
        }

        @Override
        protected void showServer(ServerModel server) {
            serverNameText.setText(server.getVpnTitle());
        }

        @Override
        protected void showLoadingState(boolean connectFailed) {
            // Shows the failed or stopped text; in either case active is left as it was.
            statusText.setText(connectFailed ? R.string.state_failed : R.string.state_stopped);
        }

        @Override
        protected void openVipPage() {
            AppUtils.openVip(getActivity());
        }

        @Override
        protected void setCountdownTime(int time) {
            // setCountdownTime and onCountdownTick write the same countdown_seconds text; for
            // example, 30 shows as that string formatted with 30.
            countdownText.setText(getString(R.string.countdown_seconds, time));
        }

        @Override
        protected void onCountdownTick(int time) {
            countdownText.setText(getString(R.string.countdown_seconds, time));
        }
    }
}
