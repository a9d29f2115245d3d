package com.garneno.gpsfind.view.date;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue, shown with at least two digits
 * (5 becomes "05").
 */
public class NumericWheelAdapter implements WheelAdapter {
    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return String.format("%02d", minValue + index);
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        int length = Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length());
        return Math.max(length, 2);
    }
}
