/*
 * Lists sent device commands with their send time and, once available, the device's response.
 * onBindViewHolder fills each row from a Commend: the name and send time always, then the response
 * time and text only when the command is both OK and received, otherwise "..." and the
 * wait_response string. The list is held by reference, so addDatas changes the caller's list, and
 * neither setData nor addDatas tells the view to refresh.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Commend;

import java.util.List;

public class MyItemCommAdapter extends RecyclerView.Adapter  {
    private List<Commend> mValues;
    private OnItemListener myOnItemListener;
    private Context mContext;

    public void setMyOnItemListener(OnItemListener l) {
        this.myOnItemListener = l;
    }
    public MyItemCommAdapter(List<Commend> items,Context context) {
        mValues = items;
        // The context is kept for looking up the wait_response string while binding.
        mContext=context;
    }

    public void setData(List<Commend> items) {
        mValues = items;
    }
    public void addDatas(List<Commend> items) {

        mValues.addAll(items);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_cmd_record, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder.
        final ViewHolder mHolder=(ViewHolder) holder;
        mHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Commend commend = mValues.get(position);
        // getCmd must not be null here, since equals is called on it.
        if(commend.getCmd().equals("DXTC")){
            mHolder.tvmsg.setText(commend.getMsg());

        }

        mHolder.tvtime.setText(commend.getSend_time());
        mHolder.tvname.setText(commend.getCmd());
        // Every branch sets both tvrestime and tvmsg, so a recycled row never keeps text from an
        // earlier command. For example, a command with isOK true but isRevice false shows "..."
        // and the waiting message.
        if (commend.isOK()){
            if (commend.isRevice() ){
                mHolder.tvrestime.setText(commend.getRespone_time());
                mHolder.tvmsg.setText(commend.getRespone_msg());
            }else {
                mHolder.tvrestime.setText("...");
                mHolder.tvmsg.setText(mContext.getString(R.string.wait_response));
            }
        }else{
            mHolder.tvrestime.setText("...");
            mHolder.tvmsg.setText(mContext.getString(R.string.wait_response));
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tvname;
        TextView tvmsg;
        TextView tvrestime;
        TextView tvtime;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvname = (TextView) mView.findViewById(R.id.tvcmd_name);
            tvmsg = (TextView) mView.findViewById(R.id.tvmsg);
            tvrestime=(TextView)mView.findViewById(R.id.tvresponse_time);
            tvtime=(TextView)mView.findViewById(R.id.tvtime);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }

    public interface OnItemListener {
        void itemListener(View view, int position);
    }
}
