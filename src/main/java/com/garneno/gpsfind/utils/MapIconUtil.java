/*
 * Helpers for a map screen: a heading becomes a direction label, a time gap becomes readable text,
 * and a state plus heading becomes a rotated car icon. A view can be rendered to a bitmap, dates
 * are parsed and formatted, and there is an installed-app check. getInstance returns one shared
 * instance and replaces the static context. The label, time and app-check methods read that
 * context, so getInstance must run first.
 */
package com.garneno.gpsfind.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.garneno.gpsfind.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 图标更新类
 */
public class MapIconUtil {
    private static Context mContext;
    private static MapIconUtil mapIconUtil;

    private MapIconUtil() {
    }

    public static MapIconUtil getInstance(Context context) {
        if (mapIconUtil == null)
            mapIconUtil = new MapIconUtil();
        // Overwritten on every call, even when the instance already exists, so the most recent
        // caller's context is the one used.
        mContext = context;
        return mapIconUtil;
    }

    public int getResourceID() {
        return 0;
    }

    /**
     * 通过方向角获取字符串表示方向
     *
     * @param angle
     * @param
     * @return
     */
    public String getDirectionIcon(float angle, float panAngle , String isPan) {
        // angle is tested only when isPan is exactly "True". Otherwise 0 is compared and there is
        // no early return. A null isPan throws here.
        if ((isPan.equals("True") ? angle : 0.000f) < 0.000f){
            return "......";
        }
        Resources res = mContext.getResources();
        String[] symbols = res.getStringArray(R.array.hangxiang);
        // starts[i] and ends[i] pick symbols[i], and the first match wins, so 90 returns
        // symbols[5] before 80-100 is tried. Entries 0 and 1 match outside their bounds, so 358
        // gives symbols[0] and 352 gives symbols[1].
        int[] starts = {5, 10, 10, 30, 60, 85, 80, 100, 120, 150, 175, 170, 190, 210, 240, 265, 260, 280, 300, 330};
        int[] ends = {355, 350, 30, 60, 80, 95, 100, 120, 150, 170, 185, 190, 210, 240, 260, 275, 280, 300, 330, 350};
        for (int i = 0; i < starts.length; i++) {
            // 前两个区间跨越0度
            if (i == 0 || i == 1) {
                if (ends[i] <= panAngle || panAngle <= starts[i])
                    return symbols[i];
            } else if (starts[i] <= panAngle && panAngle <= ends[i])
                return symbols[i];

        }
        // Reached only when no comparison holds, as for NaN, since the ranges cover every finite
        // angle.
        return panAngle + "";
    }


    /**
     * 计算时间差，返回文本描述信息
     *
     * @param first
     * @param second
     * @return
     */
    public String diffStr(String first, String second) {
        String result = "";
        // When ExampleUtil.isEmpty accepts first, or first is the all-zero stamp, no text is
        // returned.
        if (ExampleUtil.isEmpty(first) || first.equals("0-0-0 0:0:0"))
            return "";
        double millis;
        try {
            // Both strings use the yyyy-MM-dd HH:mm:ss format of toDate.
            millis = toDate(second).getTime() - toDate(first).getTime();
        } catch (Exception e) {
            Logger.e("MapIconUtil.diffStr", e.toString());
            return result;
        }
        // A month counts as 30 days and a week as 7. A negative gap, where second is earlier,
        // fails every test below and yields the empty string, and so does any gap under a minute.
        double months = millis / 2592000000.0;
        double weeks = millis / 604800000.0;
        double days_d = millis / 86400000.0;
        double hours_d = millis / 3600000.0;
        double mins_d = millis / 60000.0;
        int days_i, hours_i, mins_i;
        try {
            Resources res = mContext.getResources();
            String[] symbols = res.getStringArray(R.array.time_remk);
            if (months >= 1) {
                days_i = (int) Math.floor(months);
                return ">" + days_i + symbols[1];
            } else if (weeks >= 1) {
                days_i = (int) Math.floor(weeks);
                return ">" + days_i + symbols[5];
            } else if (days_d >= 1) {
                days_i = (int) Math.floor(days_d);
                // Only the hours left over after whole days are shown. A gap of 90,000,000 ms is
                // 1.04 days and 25 hours, giving 1, symbols[2], 1, symbols[3].
                hours_i = (int) Math.floor(hours_d) % 24;
                return days_i + symbols[2] + hours_i + symbols[3];
            } else if (hours_d >= 1) {
                hours_i = (int) Math.floor(hours_d);
                mins_i = (int) Math.floor(mins_d) % 60;
                return hours_i + symbols[3] + mins_i + symbols[4];
            } else if (mins_d >= 1) {
                return (int) Math.floor(mins_d) + symbols[4];
            } else {
                return result;
            }
        } catch (Exception e) {
            Logger.e("MapIconUtil.diffStr", e.toString());
            return result;
        }
    }

    /**
     * 将字符串yyyy-MM-dd HH:mm:ss转为date类型
     *
     * @param d_str
     * @return
     */
    public Date toDate(String d_str) throws ParseException {
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // calls; the default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.parse(d_str);
    }

    /**
     * 将Date类型时间格式化为yyyy-MM-dd HH:mm:ss字符串
     *
     * @param d
     * @return
     */
    public String dateToStr(Date d) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(d);
    }

    /**
     * 判断安卓设备是否安装某个APP
     *
     * @param packageName
     * @return
     */
    public boolean isAvilible(String packageName) {
        final PackageManager packageManager = mContext.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        // A null package list leaves pName empty, so the result is false.
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    /**
     * Shared by every getIconByDir call. setRotate replaces its previous state, so no rotation
     * carries over.
     */
    private Matrix matrix = new Matrix();
    /**
     * 根据状态和方向获取汽车Icon，并按方向旋转
     * @param
     * @param heading 方向（度）
     * @param state
     * @return
     */
    public Bitmap getIconByDir(Context context, float heading, int iconType, String state) {

        int carAsset;
        try {
            // Every caller passes the heading in degrees; the icon is turned by it.
            matrix.setRotate(heading);
            String typeStr = "car_"+state+"_"+iconType;//根据状态获取文件名
            // state "x" with type 2 looks up car_x_2. An unknown name yields 0, which makes
            // getDrawable throw, and the unrotated fallback icon is returned.
            carAsset = context.getResources().getIdentifier(typeStr,"drawable",context.getPackageName());

            Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(carAsset)).getBitmap();
            return Bitmap.createBitmap(bm , 0 ,0 ,bm.getWidth(), bm.getHeight(), matrix, false);
        } catch (Exception e) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.car_offline_19)).getBitmap();
        }
    }

    /**
     * 获取View转bitmap
     *
     * @param view
     * @return
     */
    public Bitmap getViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        // UNSPECIFIED lets the view take the size it wants, which then sets the layout bounds and
        // the captured bitmap's size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        // Copies the cache into a new bitmap and leaves the drawing cache enabled on the view.
        return Bitmap.createBitmap(view.getDrawingCache());
    }

}
