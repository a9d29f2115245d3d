/*
 * Shows voice recordings in a ListView as rows whose bar width grows with the recording's length.
 * The constructor measures the screen once to fix the bar's bounds at 15% and 70% of the screen
 * width. getView reuses rows through a ViewHolder stored in the tag and sets the seconds label and
 * bar width from each Recorder's time.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garneno.gpsfind.R;

import java.util.List;

public class RecoderAdapter extends ArrayAdapter<Recorder> {
    private int mMinWidth;
    private int mMaxWidth;
    private LayoutInflater mInflater;
    public RecoderAdapter(Context context, List<Recorder> datas){
        // The resource id is -1 because getView inflates item_recoder itself instead of relying on
        // ArrayAdapter's default view.
        super(context, -1, datas);
        WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        //设置录音条目的最大和最小宽度
        mMaxWidth=(int) (metrics.widthPixels*0.7f);
        mMinWidth=(int) (metrics.widthPixels*0.15f);
        mInflater=LayoutInflater.from(context);
    }
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder holder=null;
        if(convertView==null){
            convertView=mInflater.inflate(R.layout.item_recoder, null);
            holder=new ViewHolder();
            holder.seconds=(TextView)convertView.findViewById(R.id.id_recoder_time);
            holder.length=convertView.findViewById(R.id.id_recoder_lenght);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();

        }
        // The time is rounded for the label, so 4.6 shows as 5 followed by a double quote.
        holder.seconds.setText(Math.round(getItem(position).time)+"\"");
        ViewGroup.LayoutParams lp = holder.length.getLayoutParams();
        // Width grows linearly with time. On a 1080 px screen, 30 s gives 162 + (756 - 162) / 60 *
        // 30 = 459 px.
        lp.width=(int) (mMinWidth+((mMaxWidth-mMinWidth)/60f*getItem(position).time));
        return convertView;
    }
    final class ViewHolder{
        TextView seconds;
        View length;


    }
}
