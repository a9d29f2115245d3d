/*
 * Tab listing online devices, with pull-to-refresh, paged load-more and single-row highlighting.
 * Refresh resets page to 1 and load-more increments it after a 1000 ms delay; both pass page and
 * handler to onLoadData.onRefresh. handleMessage then replaces the adapter data with this class's
 * static datas on page 1, or appends it on later pages. The static setData lets the owner swap
 * that list ahead of the next page-1 message. mContext and datas are static, so every instance
 * sees the last value written.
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

public class TabOnlineFragment extends TabFragment {

    private static Context mContext;
    /**
     * This field hides TabFragment.datas; only this class's setData and newInstance write to it.
     */
    private static List<Device> datas = new ArrayList<>();
    private LoadMoreRecyclerView recyclerViewall;
    private MyItemRecyclerViewAdapter myItemRecyclerViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int page = 1;
    /**
     * The message content is ignored: page alone decides between replacing and appending, and on
     * page 1 the spinner is stopped again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (page == 1) {
                myItemRecyclerViewAdapter.setData(datas);
                recyclerViewall.setAutoLoadMoreEnable(false);
                myItemRecyclerViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                if (getView() != null) {
                    getView().requestLayout();
                }
            } else if (page > 1) {
                myItemRecyclerViewAdapter.addDatas(datas);
                recyclerViewall.notifyMoreFinish(false);
            }
        }
    };


    public static TabOnlineFragment newInstance(Context mContext, List<Device> datas) {

        TabOnlineFragment fragment = new TabOnlineFragment();
        fragment.mContext = mContext;
        fragment.datas = datas;
        return fragment;
    }

    /**
     * Hides TabFragment.setData. A call through this class updates only this list, which is shown
     * at the next page-1 message.
     */
    public static void setData(List<Device> data) {
        datas = data;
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
                // The spinner is stopped before the request; the handler stops it again when page
                // 1 arrives.
                swipeRefreshLayout.setRefreshing(false);
                page = 1;
                onLoadData.onRefresh(page, handler);
            }
        });
        recyclerViewall.setLayoutManager(new MyLinearLayoutManager(mContext));
        myItemRecyclerViewAdapter = new MyItemRecyclerViewAdapter(DummyContent.online, mContext);
        myItemRecyclerViewAdapter.setMyOnItemListener(new MyItemRecyclerViewAdapter.OnItemListener() {
            @Override
            public void itemListener(View view, View lastView) {
                // lastView is null on the first tap, so only the tapped row is coloured.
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
                // Waits 1000 ms before loading; pages then go 2, 3 and onward until a refresh
                // resets page to 1.
                recyclerViewall.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
