/*
 * Tab listing offline devices, with pull-to-refresh, paged load-more and single-row highlighting.
 * Refresh and load-more both call onLoadData.onRefresh with the current page and handler.
 * handleMessage then replaces the adapter data with this class's static datas on page 1, or
 * appends that list on later pages. Tapping an item greys its row and resets the previously tapped
 * row to transparent. mContext and datas are static, so the last value written by newInstance or
 * initFragment applies to every instance.
 */
package com.garneno.gpsfind.fragment.tab;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.fragment.MyLinearLayoutManager;
import com.garneno.gpsfind.view.DummyContent;
import com.garneno.gpsfind.view.LoadMoreRecyclerView;
import com.garneno.gpsfind.view.MyItemRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabOfflineFragment extends TabFragment {

    private static Context mContext;
    /**
     * This field hides TabFragment.datas, so TabFragment.setData does not change the list shown
     * here.
     */
    private static List<Device> datas = new ArrayList<>();
    private LoadMoreRecyclerView recyclerViewall;
    private MyItemRecyclerViewAdapter myItemRecyclerViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int page = 1;
    /**
     * On page 1 the list is replaced and auto load-more stays off; the spinner is not stopped here
     * because the refresh listener has already stopped it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (page == 1) {
                myItemRecyclerViewAdapter.setData(datas);
                recyclerViewall.setAutoLoadMoreEnable(false);
                myItemRecyclerViewAdapter.notifyDataSetChanged();
                if (getView() != null) {
                    getView().requestLayout();
                }
            } else if (page > 1) {
                myItemRecyclerViewAdapter.addDatas(datas);
                recyclerViewall.notifyMoreFinish(false);
            }
        }
    };


    public static TabOfflineFragment newInstance(Context mContext, List<Device> datas) {

        TabOfflineFragment fragment = new TabOfflineFragment();
        fragment.mContext = mContext;
        // Assigns this class's own static datas, not the one in TabFragment.
        fragment.datas = datas;
        return fragment;
    }

    /**
     * Sets the context without creating a fragment. It must run before onCreateView, because the
     * layout manager and the row colours read mContext.
     */
    public static void initFragment(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_car_item, container, false);
        recyclerViewall = (LoadMoreRecyclerView) view.findViewById(R.id.listall);
        recyclerViewall.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        initDatas();
        return view;
    }

    private void initDatas() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped immediately, before the load is even requested.
                swipeRefreshLayout.setRefreshing(false);
                page = 1;
                onLoadData.onRefresh(page, handler);
            }
        });
        recyclerViewall.setLayoutManager(new MyLinearLayoutManager(mContext));
        // DummyContent.offline is shown until the first page-1 message replaces it with datas.
        myItemRecyclerViewAdapter = new MyItemRecyclerViewAdapter(DummyContent.offline, mContext);
        myItemRecyclerViewAdapter.setMyOnItemListener(new MyItemRecyclerViewAdapter.OnItemListener() {
            @Override
            public void itemListener(View view, View lastView) {
                // lastView is null on the first tap, so there is no earlier row to reset.
                if (lastView != null) {
                    lastView.setBackgroundColor(mContext.getColor(android.R.color.transparent));
                }
                view.setBackgroundColor(mContext.getColor(R.color.gray_text_light));
            }
        });
        recyclerViewall.setAdapter(myItemRecyclerViewAdapter);
        recyclerViewall.setAutoLoadMoreEnable(false);
        recyclerViewall.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more waits 1000 ms, then moves to the next page: after a refresh at page 1,
                // the next load asks for page 2, then page 3.
                recyclerViewall.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        page ++;
                        onLoadData.onRefresh(page,handler);
                    }
                }, 1000);
            }
        });
        myItemRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onRefresh(int page, Handler handler) {

    }

}
