/*
 * Shows the application's servers in a vertical RecyclerView, and the adapter marks as current the
 * server passed in the CurentConnectServer extra. A tap looks up the server at that position. A
 * VIP server chosen by a non-VIP user shows the VIP tip; any other pick is stored as the selected
 * server and ends the screen.
 */
package free.unblock.vpnpro.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.ui.j.ServerListAdapter;
import free.unblock.vpnpro.utils.AppUtils;

/**
 * Lists the servers with the current one marked. A pick the user may use becomes the selected
 * server and closes the list with RESULT_OK.
 */
public class VPNServerList extends BaseActivity {

    private ServerListAdapter serverAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.label_select_server);
        setSupportActionBar(toolbar);

        // The extra key is spelled CurentConnectServer, so callers must use exactly that string;
        // without the extra, the adapter gets null.
        ServerModel current = (ServerModel) getIntent().getSerializableExtra("CurentConnectServer");
        RecyclerView serverListView = (RecyclerView) findViewById(R.id.recyclerView);
        serverListView.setLayoutManager(new LinearLayoutManager(this));
        serverAdapter = new ServerListAdapter(this, current);
        serverAdapter.setServers(dataManager.getServers());
        serverListView.setAdapter(serverAdapter);
        serverAdapter.setOnItemClickListener(new ServerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ServerModel serverModel = serverAdapter.getServer(position);
                // Non-VIP users cannot pick a VIP server: they get the VIP tip and stay here.
                if (serverModel.isIsVip() && !dataManager.getCurrentUser().isIsVip()) {
                    AppUtils.showVipTip(VPNServerList.this);
                    return;
                }
                // The choice is stored on the application before finishing, so the caller reads it
                // from there; the result carries no data of its own.
                dataManager.setSelectedServer(serverModel);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
