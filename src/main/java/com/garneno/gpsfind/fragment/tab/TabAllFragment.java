/*
 * Tab that lists every device in a pull-to-refresh RecyclerView. A pull resets page to 1 and asks
 * the OnLoadData owner to load, passing handler; when the owner sends a message, handleMessage
 * replaces the list with DummyContent.all on page 1 or appends it on later pages. The list view,
 * adapter and refresh layout are static, so the static notifyData can push a new list from
 * elsewhere, but only after onCreateView has created them.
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

import java.util.List;

public class TabAllFragment extends TabFragment {

    /**
     * These static fields are shared by every instance; each onCreateView call overwrites them
     * with the newest view.
     */
    private static Context mContext;
    private static LoadMoreRecyclerView recyclerViewall;
    public static MyItemRecyclerViewAdapter myItemRecyclerViewAdapter;
    private static SwipeRefreshLayout swipeRefreshLayout;
    private int page = 1;
    /**
     * Created without a Looper, so it runs on the creating thread's looper. The message content is
     * ignored; only page decides between replacing and appending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (page == 1) {
                myItemRecyclerViewAdapter.setData(DummyContent.all);
                // Auto load-more is switched on only while DummyContent.hasMore reports more data
                // for the current page.
                recyclerViewall.setAutoLoadMoreEnable(DummyContent.hasMore(page));
                myItemRecyclerViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                if (getView() != null) {
                    getView().requestLayout();
                }
            } else if (page > 1) {
                myItemRecyclerViewAdapter.addDatas(DummyContent.all);
                recyclerViewall.notifyMoreFinish(false);
            }
        }

    };


    public static TabAllFragment newInstance(Context mContext, List<Device> datas) {

        TabAllFragment fragment = new TabAllFragment();
        // This class declares no datas field, so the list goes into TabFragment's static datas,
        // which every tab class that does not hide it shares.
        fragment.mContext = mContext;
        fragment.datas = datas;
        return fragment;
    }

    /**
     * Replaces the list, turns auto load-more off and stops the spinner. It must be called only
     * after onCreateView, because it uses the static views.
     */
    public static void notifyData(List<Device> datas) {
        myItemRecyclerViewAdapter.setData(datas);
        recyclerViewall.setAutoLoadMoreEnable(false);
        myItemRecyclerViewAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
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
                // Resetting page makes the handler take the replace branch. setOnLoadData must
                // have been called before the user pulls.
                page = 1;
                onLoadData.onRefresh(page, handler);
            }
        });
        recyclerViewall.setLayoutManager(new MyLinearLayoutManager(mContext));
        myItemRecyclerViewAdapter = new MyItemRecyclerViewAdapter(DummyContent.all, mContext);
        myItemRecyclerViewAdapter.setMyOnItemListener(new MyItemRecyclerViewAdapter.OnItemListener() {
            @Override
            public void itemListener(View view, View lastView) {
            }
        });
        recyclerViewall.setAdapter(myItemRecyclerViewAdapter);
        // Auto load-more stays off until the first page-1 message, when hasMore decides.
        recyclerViewall.setAutoLoadMoreEnable(false);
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
