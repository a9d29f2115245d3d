/*
 * Shows a small popup menu with three tappable rows and sends every row tap to one listener set
 * through setOnTopItemClick. The constructor builds the whole view, picks which map icon to
 * highlight from the map type string, wires the row listeners, and sizes the popup to its content.
 * The listener is read only when a row is tapped, so it must be set before the popup is shown.
 */
package com.garneno.gpsfind.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.gps.MapType;

public class TopPopWindow extends PopupWindow {

	private View mView;// 整个

	private LinearLayout ll_popmenu_book;
	private LinearLayout ll_popmenu_record;
	private LinearLayout ll_popmenu_search;


	public TopPopWindow(Activity context, int x, int y, String mapType) {

		mView = LayoutInflater.from(context).inflate(
				R.layout.popwindow_topright, null);

		// 找到相关的控件
		ll_popmenu_record = (LinearLayout) mView
				.findViewById(R.id.ll_popmenu_record);
		ll_popmenu_book = (LinearLayout) mView.findViewById(R.id.ll_popmenu_book);
		ll_popmenu_search = (LinearLayout) mView.findViewById(R.id.ll_popmenu_search);
		
		// mapType must not be null, since equals is called on it; any value other than the two
		// matched names highlights the imgBd icon.
		if (mapType.equals(MapType.GAODE.toString())) {
			mView.findViewById(R.id.imgGd).setBackgroundResource(R.drawable.icon_gdmap); 
		} else if (mapType.equals(MapType.GOOGLE.toString())) {
			mView.findViewById(R.id.imgGg).setBackgroundResource(R.drawable.icon_googlemap); 
		} else
			mView.findViewById(R.id.imgBd).setBackgroundResource(R.drawable.icon_bdmap); 

		
		
		// 各个按键的点击事件
		ll_popmenu_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes the whole content view plus the tapped row, so the listener can tell rows
				// apart by the sender's id.
				onItemClick.onClick(mView, v);
			}
		});
		ll_popmenu_book.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			onItemClick.onClick(mView, v);
			}
		});
		
		ll_popmenu_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			onItemClick.onClick(mView, v);
			}
		});


		setContentView(mView);

		// 设置布局的大小、尺寸、宽、高
		this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// 让popwindow有动画效果
		setAnimationStyle(R.style.AnimTools);

		// 设置背景显示
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
	}

	// click callback
	private OnTopItemClick onItemClick;

	public interface OnTopItemClick {

		void onClick(View v, View sender);
	}

	/**
	 * Replaces any earlier listener; taps that happen later use the new one.
	 */
	public void setOnTopItemClick(OnTopItemClick onItemClick) {
		this.onItemClick = onItemClick;
	}

}
