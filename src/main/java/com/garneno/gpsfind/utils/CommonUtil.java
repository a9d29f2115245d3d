package com.garneno.gpsfind.utils;

import android.widget.CheckBox;

import java.util.List;

/**
 * Lets a list of CheckBoxes act as one single-choice group.
 */
public class CommonUtil {

    public static void unCheck(List<CheckBox> checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setChecked(false);
        }
    }

    /**
     * Returns the tag, as text, of the first checked box, or "" when none is checked.
     */
    public static String getOne(List<CheckBox> checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                return checkBox.getTag().toString();
            }
        }
        return "";
    }
}
