/*
 * Shows recorded voice clips as rows with their length in seconds and a time label, and passes
 * taps and long presses on the clip bar to two listener interfaces by position. Views are inflated
 * from layout_from_voice and looked up once in ViewHolder. Each bind sets new listeners on the bar
 * that capture the bound position. The voice list is held by reference, so addDatas also changes
 * the caller's list, and setData only swaps it without notifying the view.
 */
package com.garneno.gpsfind.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Voice;

import java.util.List;

public class MyItemRecorderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Voice> mValues;
    private OnItemListener myOnItemListener;
    private OnItemLongListener longListener;
    private View rootView;

    public void setMyOnItemListener(OnItemListener l) {
        this.myOnItemListener = l;
    }

    public void setMyOnItemLongListener(OnItemLongListener l) {
        this.longListener = l;
    }

    public MyItemRecorderAdapter(List<Voice> items) {
        mValues = items;
    }

    public void setData(List<Voice> items) {
        mValues = items;
    }

    public void addDatas(List<Voice> items) {

        mValues.addAll(items);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_from_voice, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolder mHolder = (ViewHolder) holder;

        // Only the bar view reacts, not the whole row, yet the callbacks are handed the row view.
        // Both listeners must be set before a touch, since they are called without a null check.
        mHolder.length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myOnItemListener.itemListener(mHolder.mView, position);
            }
        });
        mHolder.length.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                longListener.itemLongListener(mHolder.mView, position);

                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });
        Voice item = mValues.get(position);
        // Seconds are shown with two apostrophes, so 12 becomes 12''.
        mHolder.seconds.setText(item.getSeconds() + "''");
        mHolder.tvtime.setText(item.getTime());

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView seconds;
        View length;
        TextView tvtime;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            seconds = (TextView) mView.findViewById(R.id.id_recoder_time);
            length = mView.findViewById(R.id.id_recoder_lenght);
            tvtime = (TextView) mView.findViewById(R.id.tvtime);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }

    public interface OnItemListener {
        void itemListener(View view, int position);
    }

    public interface OnItemLongListener {
        void itemLongListener(View view, int position);
    }
}
