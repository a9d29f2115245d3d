/*
 * Singleton that stores int values by key in the private shared preferences file "alerm_tip".
 * Missing keys read as 1, and writes use commit, which saves synchronously.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.content.SharedPreferences;

public class AlarmTipImple {

    private final String ALARM_TIP_PREFS = "alerm_tip";
    private Context context;
    private SharedPreferences sp;
    private static AlarmTipImple alarmTipImple;

    private AlarmTipImple(Context context) {
        this.context = context;
        sp = this.context.getSharedPreferences(ALARM_TIP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static AlarmTipImple getInstance(Context context) {
        if (alarmTipImple == null) {
            alarmTipImple = new AlarmTipImple(context);
        }
        return alarmTipImple;
    }

    //alerm_tip
    public void setAlarmKey(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }


    public int getAlarmKey(String key) {
        return sp.getInt(key, 1);
    }


}
