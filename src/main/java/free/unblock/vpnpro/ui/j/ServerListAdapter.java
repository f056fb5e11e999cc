/*
 * Feeds a RecyclerView one flat list that mixes server rows and native ad rows. setServers and
 * addNativeAds fill two source lists, and rebuildItems merges them into items, which every
 * position-based method reads. Positions therefore count ads, so a server's row position can
 * differ from its index in the server list. No setter here notifies the RecyclerView, and
 * addNativeAds does not merge, so callers call rebuildItems and then notify for changes to show.
 */
package free.unblock.vpnpro.ui.j;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import free.unblock.vpnpro.R;
import free.unblock.vpnpro.model.ServerModel;
import free.unblock.vpnpro.xSocksApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The server rows with the native ads mixed in: one ad after every second server while ads
 * remain. Only server rows are clickable.
 */
public class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SERVER = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private ServerModel currentServer;
    private final List<ServerModel> servers = new ArrayList<>();
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * The merged rows, each either a ServerModel or a UnifiedNativeAd; getItemViewType tells them
     * apart by type alone.
     */
    private final List<Object> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public ServerListAdapter(Context context, ServerModel currentServer) {
        this.context = context;
        this.currentServer = currentServer;
    }

    public void setServers(List<ServerModel> servers) {
        List<ServerModel> copy = new ArrayList<>(servers);
        this.servers.clear();
        this.servers.addAll(copy);
        // Only the merged rows are rebuilt here; the RecyclerView itself is not notified.
        rebuildItems();
    }

    public void setCurrentServer(ServerModel currentServer) {
        // Only the check mark depends on this, and rows already bound keep their old mark until
        // they are bound again.
        this.currentServer = currentServer;
    }

    /**
     * Callers pass the ad manager's whole list each time, so ads already held are skipped.
     */
    public void addNativeAds(List<UnifiedNativeAd> ads) {
        for (UnifiedNativeAd ad : ads) {
            // contains compares with equals, so an ad already held is not added twice and ads keep
            // the order they first arrived in; they reach the rows only at the next rebuildItems.
            if (!nativeAds.contains(ad)) {
                nativeAds.add(ad);
            }
        }
    }

    public void rebuildItems() {
        items.clear();
        // Worked example: 3 servers and 1 ad give s0, s1, ad0, s2 (4 rows); 5 servers and 1 ad
        // give s0, s1, ad0, s2, s3, s4, because ads stop once all are used. A single server gets
        // no ad.
        int adIndex = 0;
        for (int i = 0; i < servers.size(); i++) {
            items.add(servers.get(i));
            if (i % 2 == 1 && adIndex < nativeAds.size()) {
                items.add(nativeAds.get(adIndex++));
            }
        }
    }

    public ServerModel getServer(int position) {
        // Precondition: position must hold a server row, or the cast throws ClassCastException;
        // positions from server-row clicks always qualify.
        return (ServerModel) items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ServerModel ? TYPE_SERVER : TYPE_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_AD) {
            return new AdHolder(inflater.inflate(R.layout.item_native_ad, parent, false));
        }
        final ServerHolder holder = new ServerHolder(inflater.inflate(R.layout.server_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so it stays right
                // after rows move; NO_POSITION, returned while the holder is being removed or
                // before layout after a data change, is ignored.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Ad rows show only the ad's headline and return before any server binding.
        if (viewHolder instanceof AdHolder) {
            ((AdHolder) viewHolder).headline.setText(((UnifiedNativeAd) items.get(position)).getHeadline());
            return;
        }
        ServerHolder holder = (ServerHolder) viewHolder;
        ServerModel server = (ServerModel) items.get(position);
        holder.title.setText(server.getVpnTitle());
        holder.vip.setVisibility(server.isIsVip() ? View.VISIBLE : View.GONE);
        // The mark follows id equality through isSameServer, so it is hidden for every row while
        // currentServer is null.
        holder.check.setVisibility(xSocksApplication.getInstance().isSameServer(currentServer, server) ? View.VISIBLE : View.GONE);
    }

    static class ServerHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView vip;
        TextView check;

        ServerHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.serverTitleTV);
            vip = (TextView) itemView.findViewById(R.id.serverVipTV);
            check = (TextView) itemView.findViewById(R.id.serverCheckTV);
        }
    }

    static class AdHolder extends RecyclerView.ViewHolder {
        TextView headline;

        AdHolder(View itemView) {
            super(itemView);
            headline = (TextView) itemView.findViewById(R.id.adHeadlineTV);
        }
    }
}
