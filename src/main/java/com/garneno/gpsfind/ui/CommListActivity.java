/*
 * Shows one device's commands one page at a time. loadData asks CommendImple for the page in the
 * page field and names handler as the reply target. handler then replaces the adapter data on page
 * 1 or appends it on later pages, and tells the recycler view whether more pages remain. Refresh,
 * load-more and handler all share page, so it must still hold the requested page number when the
 * reply arrives.
 */
package com.garneno.gpsfind.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Commend;
import com.garneno.gpsfind.imple.CommendImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.view.LoadMoreRecyclerView;
import com.garneno.gpsfind.view.MyItemCommAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the commands sent to one device, the one named by the "imei" extra, in the order the
 * server returns them. Pages are loaded through handler. Pulling to refresh reloads from page 1.
 */
public class CommListActivity extends AppCompatActivity implements View.OnClickListener {
    private LoadMoreRecyclerView recyclerViewall;
    private MyItemCommAdapter myItemCommAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CommendImple commendImple;

    private List<Commend> list = new ArrayList<>();
    /**
     * This is the page last requested. handler reads it to choose between replacing and appending.
     */
    private int page = 1;
    /**
     * The value is overwritten in onCreate; getStringExtra gives null if the intent has no "imei".
     */
    private String imei = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_list);
        findViewById(R.id.back).setOnClickListener(this);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");

        recyclerViewall = (LoadMoreRecyclerView) findViewById(R.id.listall);
        recyclerViewall.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is hidden at once, so no progress indicator shows while page
                // 1 reloads.
                swipeRefreshLayout.setRefreshing(false);
                // Page 1 makes handler replace the adapter's data instead of appending to it.
                page = 1;
                loadData();
            }
        });
        // The adapter starts out with this list. handler later reassigns the list field, so new
        // rows reach the adapter through setData and addDatas, not through this reference.
        myItemCommAdapter = new MyItemCommAdapter(list, this);
        recyclerViewall.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewall.setAdapter(myItemCommAdapter);
        myItemCommAdapter.notifyDataSetChanged();
        recyclerViewall.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Waits one second before asking for the next page. LoadMoreRecyclerView keeps its
                // loading flag set until notifyMoreFinish, so scrolling during the wait does not
                // start a second load.
                recyclerViewall.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // page is incremented before the request, so the reply sees page > 1 and
                        // appends. For example, after page 1 this asks for page 2.
                        page++;
                        loadData();
                    }
                }, 1000);
            }
        });

        loadData();
    }

    private void loadData() {
        commendImple = CommendImple.getInstance(this);
        commendImple.loadCommendList(imei, page, handler);
    }

    /**
     * msg.what is -1 for a failed request, 0 for no data, and 1 for a list in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // For -1 and 0 only a toast is shown; the recycler view's load-more state is left
                // unchanged.
                case -1:
                    ExampleUtil.showToast(getString(R.string.data_error), CommListActivity.this);
                    break;
                case 0:
                    ExampleUtil.showToast(getString(R.string.not_data), CommListActivity.this);
                    break;
                case 1:
                    // The list field now holds only the page just received, not every row shown.
                    list = (List<Commend>) msg.obj;
                    // Page 1 replaces the data and re-enables auto load. Later pages append.
                    if (page == 1) {
                        myItemCommAdapter.setData(list);
                        recyclerViewall.setAutoLoadMoreEnable(true);
                        recyclerViewall.notifyMoreFinish(commendImple.hasMore(page));
                    } else if (page > 1) {
                        myItemCommAdapter.addDatas(list);
                        recyclerViewall.notifyMoreFinish(commendImple.hasMore(page));
                    }
                    myItemCommAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // back is the only view whose click is handled here.
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
        }
    }
}
