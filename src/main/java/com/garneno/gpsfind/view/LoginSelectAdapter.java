/*
 * Shows a list of saved logins, one row per map, and reports taps on each row's image button by
 * position. getView inflates layout_login_item only when no recycled row is passed in, caches its
 * three views in a ViewHold stored as the view's tag, then fills the two texts from the map's
 * "username" and "pwd" entries. The listener given to setOnClickMyTextView receives the row index.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneno.gpsfind.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginSelectAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String,String>> list=new ArrayList<>();
    /**
     * Receives the row index when a row's image button is tapped; it must be set before any tap,
     * since the click handler calls it without a null check.
     */
    private onClickMyTextIndex onClickMyTextView;//按钮事件接口定义
    public void setOnClickMyTextView(onClickMyTextIndex onClickMyTextView) {
        this.onClickMyTextView = onClickMyTextView;
    }

    public LoginSelectAdapter(Context context, List<Map<String,String>> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHold viewHold;
        if (view == null) {
            view = View.inflate(mContext, R.layout.layout_login_item, null);
            viewHold = new ViewHold();
            viewHold.text = (TextView) view.findViewById(R.id.txtText);
            viewHold.hid = (TextView) view.findViewById(R.id.txtHid);
            viewHold.imgBtn = (ImageView) view.findViewById(R.id.imgBtn);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHold) view.getTag();
        }

        final Map<String, String> map = list.get(i);
        // Each map must hold both keys, because a missing key yields null and toString would then
        // throw.
        viewHold.text.setText(map.get("username").toString());
        viewHold.hid.setText(map.get("pwd").toString());

        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMyTextView.itemIndex(i);

            }
        };
        viewHold.imgBtn.setOnClickListener(btnClick);

        return view;
    }

    class ViewHold {
        private TextView text;
        private TextView hid;
        private ImageView imgBtn;
    }
    public interface onClickMyTextIndex {
        void itemIndex(int index);
    }
}
