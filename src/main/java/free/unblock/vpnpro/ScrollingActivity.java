/*
 * Shows a collapsing app bar over a list of 30 server_item rows. An offset listener sorts each
 * scroll position into expanded, collapsed or in between. It shows the app name as the toolbar
 * title only when the bar is fully collapsed. collapseState remembers the last state, so the title
 * is set and a log line is written only when the state changes. The rows are inflated but never
 * bound, so each row shows the layout's own content.
 */
package free.unblock.vpnpro;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.unblock.vpnpro.utils.LogUtils;

public class ScrollingActivity extends AppCompatActivity {

    /**
     * Null until the first offset callback, so that first callback always counts as a change of
     * state.
     */
    private CollapsingToolbarLayoutState collapseState;

    private RecyclerView recyclerView;

    //Collapsed state
    private enum CollapsingToolbarLayoutState {
        EXPANDED,COLLAPSED,INTERNEDIATE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts with an empty title, to match the expanded bar.
        getSupportActionBar().setTitle("");
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // AppBarLayout reports 0 when fully expanded, and negative values down to
                // -totalScrollRange as the bar scrolls up.
                if (verticalOffset==0){
                    // Already expanded, so nothing is redone.
                    if (collapseState == CollapsingToolbarLayoutState.EXPANDED){
                    }else {
                        collapseState = CollapsingToolbarLayoutState.EXPANDED;
                        getSupportActionBar().setTitle("");
                        LogUtils.d("status 1:展开");
                    }
                }else if(Math.abs(verticalOffset)>=appBarLayout.getTotalScrollRange()){
                    if (collapseState == CollapsingToolbarLayoutState.COLLAPSED){
                    }else {
                        getSupportActionBar().setTitle(R.string.app_name);
                        LogUtils.d("status 1:关闭");
                        collapseState = CollapsingToolbarLayoutState.COLLAPSED;
                    }
                }else {
                    // Any partial offset clears the title, so the name only appears once the bar
                    // has fully collapsed.
                    if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE){
                        getSupportActionBar().setTitle("");//设置为空
                        LogUtils.d("status 1:打开中...");
                        collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;
                    }
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layout = new LinearLayoutManager(ScrollingActivity.this);
        recyclerView.setLayoutManager(layout);
        // VERTICAL is also LinearLayoutManager's default, so the list scrolls vertically either
        // way.
        layout.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                // A fixed count: the list always has 30 rows, with no data behind them.
                return 30;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // attachToRoot is false because RecyclerView adds the row view to its parent
                // itself.
                View view = LayoutInflater.from(ScrollingActivity.this).inflate(R.layout.server_item, viewGroup, false);
                return new ServerViewHolder(view);
            }
        });


    }


    /**
     * Holds only the row view. As an inner class, it also keeps a reference to the activity.
     */
    class ServerViewHolder extends RecyclerView.ViewHolder{

        public ServerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
