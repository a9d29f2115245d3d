/*
 * A popup for choosing a time range, with start and end text fields, Cancel and OK buttons, and
 * four preset labels. The first constructor fills the fields with the DatesUtil day-begin/day-end
 * range and highlights the `today` label. Taps on the preset labels are handled here by onClick,
 * which rewrites both fields. Taps on the fields and buttons go to the caller's listener, which
 * can read the text back through getStartAndEndDate. The second constructor hides the presets and
 * shows caller-supplied dates instead.
 */
package com.garneno.gpsfind.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ButtomPopWindow extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View mView;
    private Button btnOK;
    private Button btnCancel;
    private EditText edtStart,edtEnd;
    private TextView tvsz,tvbz,tvzt,tvjt;

    /**
     * Holds the four preset labels so onClick can clear every highlight before marking the tapped
     * one.
     */
    private List<TextView> list = new ArrayList<>();

    /**
     * Hour precision only; setDate appends the minutes and seconds.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");

    public ButtomPopWindow(Activity context, View.OnClickListener itemsOnClick, int width, int height) {
        this.mContext = context;

        mView = LayoutInflater.from(mContext).inflate(R.layout.layout_history_buttom_menu,null);

        edtStart = mView.findViewById(R.id.edtStartDate);
        edtEnd = mView.findViewById(R.id.edtEndDate);
        btnCancel = mView.findViewById(R.id.btnCancel);
        btnOK = mView.findViewById(R.id.btnOK);
        // Initial range; it matches the `today` label highlighted below.
        setDate(dateFormat.format(DatesUtil.getDayBegin()),dateFormat.format(DatesUtil.getDayEnd()));

        // The fields cannot take focus, so the keyboard does not open for them, while taps still
        // reach the click listener set below.
        edtEnd.setFocusable(false);
        edtStart.setFocusable(false);

        tvsz = mView.findViewById(R.id.sz);
        tvsz.setOnClickListener(this);

        tvbz = mView.findViewById(R.id.bz);
        tvbz.setOnClickListener(this);

        tvzt = mView.findViewById(R.id.yestoday);
        tvzt.setOnClickListener(this);

        tvjt = mView.findViewById(R.id.today);
        tvjt.setOnClickListener(this);

        list.add(tvsz);
        list.add(tvbz);
        list.add(tvzt);
        list.add(tvjt);

        tvjt.setBackgroundColor(mContext.getColor(R.color.line_gray));

        // The listener wiring and the content view, size, animation and background are all applied
        // only when a listener is given.
        if (itemsOnClick != null){
            edtEnd.setOnClickListener(itemsOnClick);
            edtStart.setOnClickListener(itemsOnClick);
            btnCancel.setOnClickListener(itemsOnClick);
            btnOK.setOnClickListener(itemsOnClick);

            this.setContentView(mView);
            this.setWidth(width);
            this.setHeight(height);
            this.setAnimationStyle(R.style.AnimTools);
            // Fully transparent, so only the layout's own background shows.
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            this.setBackgroundDrawable(dw);
        }
    }

    public ButtomPopWindow(Activity context, View.OnClickListener itemsOnClick, int width, int height, Date startDate,
                           Date endDate){
        this.mContext = context;

        mView = LayoutInflater.from(mContext).inflate(R.layout.layout_history_buttom_menu,null);
        // The presets are hidden and get no listeners, so this popup shows only the supplied
        // range.
        mView.findViewById(R.id.sz).setVisibility(View.GONE);
        mView.findViewById(R.id.bz).setVisibility(View.GONE);
        mView.findViewById(R.id.yestoday).setVisibility(View.GONE);
        mView.findViewById(R.id.today).setVisibility(View.GONE);

        edtStart = mView.findViewById(R.id.edtStartDate);
        edtEnd = mView.findViewById(R.id.edtEndDate);
        btnCancel = mView.findViewById(R.id.btnCancel);
        btnOK = mView.findViewById(R.id.btnOK);
        // Same shape that setDate produces from the hour format plus ":00:00", so
        // getStartAndEndDate returns one layout from either constructor.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        edtStart.setText(sdf.format(startDate));
        edtEnd.setText(sdf.format(endDate));
        edtEnd.setFocusable(false);
        edtStart.setFocusable(false);

        if (itemsOnClick != null){
            edtEnd.setOnClickListener(itemsOnClick);
            edtStart.setOnClickListener(itemsOnClick);
            btnCancel.setOnClickListener(itemsOnClick);
            btnOK.setOnClickListener(itemsOnClick);

            this.setContentView(mView);
            this.setWidth(width);
            this.setHeight(height);
            this.setAnimationStyle(R.style.AnimTools);
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            this.setBackgroundDrawable(dw);
        }
    }

    /**
     * Index 0 is the start text and index 1 the end text, returned exactly as displayed without
     * parsing.
     */
    public String[] getStartAndEndDate(){
        String[] strs = new String[2];

        strs[0] = edtStart.getText().toString();
        strs[1] = edtEnd.getText().toString();
        return strs;
    }

    @Override
    public void onClick(View view) {
        String startTime = "",endTime = "";
        int id = view.getId();
        // Resetting all four labels first leaves at most one highlighted after the switch.
        for (TextView v: list){
            v.setBackgroundColor(mContext.getColor(android.R.color.transparent));
        }
        switch (id) {
            case R.id.sz:
                startTime = dateFormat.format(DatesUtil.getBeginDayOfLastWeek());
                endTime = dateFormat.format(DatesUtil.getEndDayOfLastWeek());
                view.setBackgroundColor(mContext.getColor(R.color.line_gray));
                break;
            case R.id.bz:
                startTime = dateFormat.format(DatesUtil.getBeginDayOfWeek());
                endTime = dateFormat.format(DatesUtil.getEndDayOfWeek());
                view.setBackgroundColor(mContext.getColor(R.color.line_gray));
                break;
            case R.id.yestoday:
                startTime = dateFormat.format(DatesUtil.getBeginDayOfYesterday());
                endTime = dateFormat.format(DatesUtil.getEndDayOfYesterDay());
                view.setBackgroundColor(mContext.getColor(R.color.line_gray));
                break;
            case R.id.today:
                //今天
                startTime = dateFormat.format(DatesUtil.getDayBegin());
                endTime = dateFormat.format(DatesUtil.getDayEnd());
                view.setBackgroundColor(mContext.getColor(R.color.line_gray));
                break;
        }
        // Only a matched preset id fills the strings; for any other id both stay empty and the
        // fields keep their current text.
        if (ExampleUtil.isEmpty(startTime) && ExampleUtil.isEmpty(endTime)){

        }else {
            setDate(startTime,endTime);
        }
    }

    /**
     * A start value ending in hour 08 becomes "…08:00:00", and an end value ending in hour 23
     * becomes "…23:59:59", so the range covers whole hours.
     */
    private void setDate(String startTime,String endTime){
        edtStart.setText(startTime + ":00:00");
        edtEnd.setText(endTime + ":59:59");
    }
}
