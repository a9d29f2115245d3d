package com.garneno.gpsfind.view.date;

import android.view.View;

import com.garneno.gpsfind.R;

import java.util.Calendar;

/**
 * Date and time picker made of the five wheels in the timepicker layout (year, month, day, hour,
 * minute). The day wheel follows the length of the chosen month.
 */
public class WheelMain {
    private static final int START_YEAR = 1990;
    private static final int END_YEAR = 2100;

    private View view;
    private WheelView wv_year;
    private WheelView wv_month;
    private WheelView wv_day;
    private WheelView wv_hours;
    private WheelView wv_mins;
    private boolean hasSelectTime;
    /**
     * Screen height in pixels; the wheel text size is derived from it.
     */
    public int screenheight;

    /**
     * @param hasSelectTime whether the hour and minute wheels are shown
     */
    public WheelMain(View view, boolean hasSelectTime) {
        this.view = view;
        this.hasSelectTime = hasSelectTime;
    }

    /**
     * @param month 0-based, as Calendar.MONTH gives it
     */
    public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
        wv_year = (WheelView) view.findViewById(R.id.year);
        wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
        wv_year.setCurrentItem(year - START_YEAR);

        wv_month = (WheelView) view.findViewById(R.id.month);
        wv_month.setAdapter(new NumericWheelAdapter(1, 12));
        wv_month.setCyclic(true);
        wv_month.setCurrentItem(month);

        wv_day = (WheelView) view.findViewById(R.id.day);
        wv_day.setAdapter(new NumericWheelAdapter(1, getDaysOfMonth(year, month)));
        wv_day.setCyclic(true);
        wv_day.setCurrentItem(day - 1);

        wv_hours = (WheelView) view.findViewById(R.id.hour);
        wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
        wv_hours.setCyclic(true);
        wv_hours.setCurrentItem(hour);

        wv_mins = (WheelView) view.findViewById(R.id.min);
        wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
        wv_mins.setCyclic(true);
        wv_mins.setCurrentItem(minute);

        // A new year or month re-ranges the day wheel to 28, 29, 30 or 31 days.
        OnWheelChangedListener dateListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int days = getDaysOfMonth(START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem());
                wv_day.setAdapter(new NumericWheelAdapter(1, days));
                if (wv_day.getCurrentItem() > days - 1) {
                    wv_day.setCurrentItem(days - 1);
                }
            }
        };
        wv_year.addChangingListener(dateListener);
        wv_month.addChangingListener(dateListener);

        if (!hasSelectTime) {
            wv_hours.setVisibility(View.GONE);
            wv_mins.setVisibility(View.GONE);
        }

        int textSize = (screenheight / 100) * 3;
        wv_year.textSize = textSize;
        wv_month.textSize = textSize;
        wv_day.textSize = textSize;
        wv_hours.textSize = textSize;
        wv_mins.textSize = textSize;
    }

    /**
     * The chosen time as "yyyy-MM-dd HH:mm", e.g. "2024-05-01 14:30".
     */
    public String getTime() {
        return (START_YEAR + wv_year.getCurrentItem()) + "-"
                + twoDigits(wv_month.getCurrentItem() + 1) + "-"
                + twoDigits(wv_day.getCurrentItem() + 1) + " "
                + twoDigits(wv_hours.getCurrentItem()) + ":"
                + twoDigits(wv_mins.getCurrentItem());
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private static int getDaysOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
