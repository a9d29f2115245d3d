/*
 * Lists tracked devices with their online state, speed or stopped time, name and imei, and keeps
 * one row highlighted as the current device. Tapping a row clears the old highlight held in the
 * static CarListFragment.cView, highlights the tapped row, copies its imei and name into the
 * static DiskActivity fields and broadcasts them locally. Binding resets each row's background and
 * highlights it again only when its imei matches DiskActivity.currImei, so the selection survives
 * scrolling and view recycling. The list is held by reference, and setData and addDatas do not
 * notify the view.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.fragment.CarListFragment;
import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.MapIconUtil;

import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Device}.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Device> mValues;
    private Context mContext;
    private OnItemListener myOnItemListener;
    private View mCurrView = null;
    /**
     * Shared helper that formats the current time and turns the gap between a device's GPS time
     * and now into the text shown after the stopped label.
     */
    private MapIconUtil mapUtil;
    //是否瀑布流标记
    private boolean mIsStagger;

    public void setMyOnItemListener(OnItemListener l) {
        this.myOnItemListener = l;
    }

    public MyItemRecyclerViewAdapter(List<Device> items, Context context) {
        mValues = items;
        mContext = context;
        mapUtil=MapIconUtil.getInstance(mContext);
    }

    public void switchMode(boolean mode) {
        mIsStagger = mode;
    }

    public void setData(List<Device> items) {
        mValues = items;
    }

    public View getCurrView() {

        return mCurrView;
    }

    public void addDatas(List<Device> items) {

        mValues.addAll(items);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);

        // The listener is set once per created view and reads the imei and name from the row's own
        // text views, so it acts on whichever device is currently bound there.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the previously highlighted row first means only the tapped row keeps
                // the gray background.
                if (CarListFragment.cView != null) {
                    CarListFragment.cView.setBackgroundColor(mContext.getColor(android.R.color.transparent));
                }
                view.setBackgroundColor(mContext.getColor(R.color.line_gray));
                CarListFragment.cView = view;
                TextView textView = view.findViewById(R.id.tvimei);
                DiskActivity.currImei = textView.getText().toString();
                DiskActivity.gpsName = ((TextView)view.findViewById(R.id.txtName)).getText().toString();

                // The in-app broadcast carries the selected imei and gpsname for whoever listens on
                // "com.garneno.settitle".
                Intent intent = new Intent("com.garneno.settitle");
                intent.putExtra("imei", DiskActivity.currImei);
                intent.putExtra("gpsname", DiskActivity.gpsName);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder mHolder = (ViewHolder) holder;
        mHolder.mItem = mValues.get(position);
        String timediff="";
        String nowTime="";
        // If formatting the current time fails, nowTime stays empty, the difference is skipped,
        // and the remark stays blank for devices that are not moving.
        try{
            Date ndate=new Date();
            nowTime=mapUtil.dateToStr(ndate);

        }catch(Exception ex){

        }
        int strStatus=R.string.offline;
        // The stopped time is computed only when both the current time and the device's GPS time
        // are non-empty.
        if (!ExampleUtil.isEmpty(nowTime) && !ExampleUtil.isEmpty(mHolder.mItem.getGpstime()))
            timediff=mapUtil.diffStr(mHolder.mItem.getGpstime(),nowTime);
        if (!ExampleUtil.isEmpty(timediff))
            timediff=mContext.getString(R.string.car_stop)+":"+timediff;
        //设置当前设备的状态
         if (mHolder.mItem.getIsOnline().equals("True")){
            strStatus=R.string.online;
            mHolder.imgIcon.setBackgroundResource(R.drawable.device_state1);
            if (mHolder.mItem.getSpeed()>0){
                mHolder.imgIcon.setBackgroundResource(R.drawable.device_state2);
                strStatus=R.string.car_run;
                timediff=mContext.getString(R.string.speed)+":"+mHolder.mItem.getSpeed()+"km/h";
            }

        }else{
             mHolder.imgIcon.setBackgroundResource(R.drawable.device_state0);

        }

        mHolder.mContentView.setText(strStatus);
        mHolder.mIdView.setText(mValues.get(position).getGpsname());
        mHolder.mImeiView.setText(mValues.get(position).getImei());
        mHolder.mRemarkView.setText(timediff);
        // The background is reset first because a recycled view may still carry the highlight of
        // the device it showed before.
        mHolder.mView.setBackgroundColor(mContext.getColor(android.R.color.transparent));

        if (mHolder.mItem.getImei().equals(DiskActivity.currImei)) {
            mHolder.mView.setBackgroundColor(mContext.getColor(R.color.line_gray));
            // This row is recorded as the highlighted one so that the next tap can clear it.
            CarListFragment.cView = mHolder.mView;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView mRemarkView;
        public final TextView mImeiView;
        public final ImageView imgIcon;
        public Device mItem;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            imgIcon=(ImageView)mView.findViewById(R.id.icon_car);
            mImeiView = (TextView) mView.findViewById(R.id.tvimei);
            mIdView = (TextView) mView.findViewById(R.id.txtName);
            mContentView = (TextView) mView.findViewById(R.id.txtStatus);
            mRemarkView = (TextView) view.findViewById(R.id.remk);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface OnItemListener {
        void itemListener(View view, View itemview);
    }
}
