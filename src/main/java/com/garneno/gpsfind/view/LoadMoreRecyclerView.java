package com.garneno.gpsfind.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that asks for the next page when it is scrolled to its last item. onLoadMore is
 * called once and not again until notifyMoreFinish, and only while auto load-more is enabled.
 */
public class LoadMoreRecyclerView extends RecyclerView {
    private LoadMoreListener mLoadMoreListener;
    private boolean mAutoLoadMore;
    private boolean mLoadingMore;

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!mAutoLoadMore || mLoadingMore || mLoadMoreListener == null) {
                    return;
                }
                LayoutManager layoutManager = getLayoutManager();
                Adapter adapter = getAdapter();
                if (!(layoutManager instanceof LinearLayoutManager) || adapter == null) {
                    return;
                }
                int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (last >= 0 && last == adapter.getItemCount() - 1) {
                    mLoadingMore = true;
                    mLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setAutoLoadMoreEnable(boolean enable) {
        mAutoLoadMore = enable;
    }

    /**
     * Ends the current load-more. hasMore decides whether reaching the end loads again.
     */
    public void notifyMoreFinish(boolean hasMore) {
        mAutoLoadMore = hasMore;
        mLoadingMore = false;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
