/*
 * Shows device messages in a RecyclerView, one row per DeviceMessage, with separate callbacks for
 * tap and long press. The adapter keeps the list it is given rather than a copy, so addDatas also
 * grows the caller's list. setData only swaps the reference, and neither method notifies the view,
 * so the caller must call a notify method afterwards. Each bind attaches fresh listeners that
 * capture the bound position.
 */
package com.garneno.gpsfind.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.DeviceMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DeviceMessage> mValues;
    private MessageAdapter.OnItemListener myOnItemListener;
    private OnItemLongListener myOnItemLongListener;

    public void setMyOnItemListener(MessageAdapter.OnItemListener l) {
        this.myOnItemListener = l;
    }

    public void setMyOnItemLongListener(OnItemLongListener l) {
        this.myOnItemLongListener = l;
    }

    public MessageAdapter(List<DeviceMessage> items) {
        mValues = items;
    }

    public void setData(List<DeviceMessage> items) {
        mValues = items;
    }

    public void addDatas(List<DeviceMessage> items) {
        mValues.addAll(items);
    }

    public List<DeviceMessage> getMessageAll() {
        return mValues;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_msg_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        final MessageAdapter.ViewHolder mHolder = (MessageAdapter.ViewHolder) holder;
        mHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both listeners must be set before the user touches a row, since they are called
                // without a null check; they receive the position the row had when it was bound.
                myOnItemLongListener.itemListener(mHolder.mView, position);
                // Consumed, so the click does not also fire when the finger lifts.
                return true;
            }
        });
        mHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myOnItemListener.itemListener(mHolder.mView, position);
            }
        });

        DeviceMessage item = mValues.get(position);
        // The title reads as the title followed by the sender in brackets, so "Alarm" sent by
        // "Admin" becomes "Alarm(Admin)". The second line is the contents followed by the publish
        // time in square brackets.
        mHolder.title.setText(item.getTitle()+"("+item.getSend_name()+")");
        mHolder.rmk.setText(item.getContents()+"["+item.getPublishTime()+"]");

    }

    @Override
    public int getItemCount() {
        // The row count follows whichever list is current, so a list replaced by setData is read
        // on the next layout pass.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView icon;
        TextView title;
        TextView rmk;



        public ViewHolder(View view) {
            super(view);
            mView = view;
            icon=(TextView) mView.findViewById(R.id.tvicon);
            title = (TextView) mView.findViewById(R.id.tv_title);
            rmk = (TextView) mView.findViewById(R.id.tv_rmk);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }

    //点击
    public interface OnItemListener {
        void itemListener(View view, int position);
    }

    //长按
    public interface OnItemLongListener {
        void itemListener(View view, int position);
    }
}
