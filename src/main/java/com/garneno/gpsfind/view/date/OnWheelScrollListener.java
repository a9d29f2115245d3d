package com.garneno.gpsfind.view.date;

/**
 * 滚轮程序
 */
public interface OnWheelScrollListener {

    /**
     * Callback method to be invoked when scrolling started.
     *
     */
	void onScrollingStarted(WheelView wheel);
	
    /**
     * Callback method to be invoked when scrolling ended.
     *
     */
	void onScrollingFinished(WheelView wheel);
}
