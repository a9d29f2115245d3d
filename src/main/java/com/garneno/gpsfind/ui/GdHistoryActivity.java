/*
 * Plays back a device's recorded track on an AMap map. The user picks a start and end hour in a
 * bottom popup. loadHistory then clears the map and requests the points with the current filters.
 * The reply arrives as a message on handler, which drops filtered points, sizes the progress bar
 * and posts the playback runnable. Each tick of the runnable calls setMapData for the point at
 * index, which moves the device marker, refreshes the info window and mileage, optionally flags
 * stops, and draws a coloured segment from the previous point. When the stored map type equals
 * MapType.GOOGLE, a URL tile overlay is laid under the track, and downloaded tiles are also
 * written to external storage under quadkey names.
 */
package com.garneno.gpsfind.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.DeviceHistory;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.DeviceHistoryImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.MapImageCache;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.view.ButtomPopWindow;
import com.garneno.gpsfind.view.InfoWinAdapter;
import com.garneno.gpsfind.view.date.JudgeDate;
import com.garneno.gpsfind.view.date.ScreenInfo;
import com.garneno.gpsfind.view.date.WheelMain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener for its own views and for the popup's buttons and date fields,
 * whose ids onClick handles. It is also the checked-change listener for the checkboxes in the
 * filter dialog.
 */
public class GdHistoryActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private MapView mapView;
    private AMap aMap;
    WheelMain wheelMain;
    private ButtomPopWindow buttomPopWindow = null;
    /**
     * Keeps only the date and hour. Every range string is this format plus ":00:00" for a start or
     * ":59:59" for an end, and showDateMenu parses field text back with the same pattern.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
    /**
     * initView sets start and end to the bounds of the current day, and the popup's OK button
     * replaces them. The play button opens the popup instead of playing while either is empty.
     */
    private String currImei = "", gpsname = "", start = "", end = "";
    private UserImple userImple;
    private TextView txtTime;
    private SeekBar seekBarHintPlay, seekBar_speed;
    private ImageView btnPlay;
    private List<DeviceHistory> list = new ArrayList<DeviceHistory>();
    private Marker deviceMarker = null;
    private View iconView = null, popUpView = null;
    /**
     * isInfoShow decides whether addMapMarker shows the marker's info window, and map clicks near
     * the marker flip it. isComplete is set when playback reaches the last point, so the next
     * press of play clears the map and restarts from 0.
     */
    private boolean isInfoShow = true, isComplete = false;
    /**
     * islac and ispy filter points when a load arrives, and islac is also sent in the query.
     * isstop turns on stop markers in analyseStop. ismarker makes addMapMarker add a new marker
     * for each point instead of moving one. Only the dialog's checkboxes change these flags.
     */
    private boolean islac = true, ispy = false, isstop = false, ismarker = false;
    /**
     * The marker the map-click handler toggles. addMapMarker sets it to deviceMarker after each
     * drawn point.
     */
    private Marker lastMarker = null;
    private MapIconUtil mapUtil;
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (lastMarker != null) {
                LatLng loc = lastMarker.getPosition();
                // A click counts as a hit when it falls within 0.003 degrees of the marker in both
                // latitude and longitude. With the marker at 30.000, 120.000, a click at 30.002,
                // 119.998 toggles the window, and a click at 30.004, 120.000 is a miss.
                if (loc.latitude + 0.003 > latLng.latitude
                        && loc.latitude - 0.003 < latLng.latitude
                        && loc.longitude + 0.003 > latLng.longitude
                        && loc.longitude - 0.003 < latLng.longitude
                ) {
                    isInfoShow = !isInfoShow;
                    if (isInfoShow) {
                        lastMarker.showInfoWindow();
                    } else {
                        lastMarker.hideInfoWindow();
                    }
                } else {
                    // On a miss, a shown window is hidden and isInfoShow goes back to true, so the
                    // marker drawn on the next tick shows its window again.
                    if (lastMarker.isInfoWindowShown()) {
                        lastMarker.hideInfoWindow();
                        isInfoShow = true;
                    }
                }

            }
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The max is 0 before any load and when filtering left no points, so a drag then snaps
            // back with a toast. Otherwise the next tick draws from the chosen point. Segments
            // already on the map stay, and the next segment starts at the point just before the
            // new index.
            if (seekBar.getMax() == 0) {
                seekBar.setProgress(0);
                ExampleUtil.showToast(getString(R.string.not_data), GdHistoryActivity.this);
            } else {
                index = seekBar.getProgress();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };
    private int speed_time;
    private SeekBar.OnSeekBarChangeListener seekSpeed = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The value is the delay in milliseconds between playback ticks, so a higher setting
            // plays more slowly. It is read on every change, including changes made in code.
            speed_time = seekBar.getProgress();
        }
    };
    Dialog dialog = null;
    /**
     * Created while the activity is constructed, so messages are handled on the main thread. what
     * 1 carries the loaded list. Any other value is treated as a failed load and turns the button,
     * which loadHistory set to pause, back to play.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Replaces the whole list, and the iterator removals below run on this object, so
                // it must support removal.
                list = (List<DeviceHistory>) msg.obj;
                //去除Lac为0的误差数据
                Iterator<DeviceHistory> it = list.iterator();
                while (it.hasNext()) {
                    DeviceHistory h = it.next();
                    // islac takes priority. When it is set, every point whose getIslac() is not 2
                    // is removed, whatever its speed. ispy is checked only when islac is off: a
                    // point with speed 2 is dropped and one with speed 3 is kept.
                    if (islac) {
                        if (h.getIslac() != 2) {
                            it.remove();
                        }
                    } else if (ispy) {
                        if (h.getSpeed() <= 2) {
                            it.remove();
                        }
                    }
                }
                // The max is the size, not size minus one. The tick that finds index equal to the
                // size therefore pushes the bar to its end before playback stops.
                seekBarHintPlay.setMax(list.size());
                // loadHistory has already set isPlayStatus and reset index to 0 through
                // clearOverlay, so this post starts playback at the first kept point.
                handlerPlay.post(runnable);
            } else {
                btnPlay.setBackgroundResource(R.drawable.play);
                btnPlay.setTag(R.drawable.play);
                ExampleUtil.showToast(getString(R.string.data_error), GdHistoryActivity.this);
            }
        }
    };
    private Handler handlerPlay = new Handler();
    private int index = 0;
    private boolean isPlayStatus = false;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick draws point index, joins it to the previous point, and schedules the next
            // tick after speed_time ms. For an empty list, playback ends on the first tick.
            if (isPlayStatus) {
                // Progress is set before the end check so the bar shows the final position on the
                // closing tick.
                seekBarHintPlay.setProgress(index);
                if (index >= list.size()) {
                    isPlayStatus = false;
                    isComplete = true;
                    handlerPlay.removeCallbacks(this);
                    btnPlay.setBackgroundResource(R.drawable.play);
                    btnPlay.setTag(R.drawable.play);
                } else {
                    setMapData(index);
                    index++;
                    handlerPlay.postDelayed(this, speed_time);
                }
            }
        }
    };
    /**
     * The point where a run of near-zero movement began, or null when no stop is being tracked.
     * clearOverlay resets it.
     */
    private DeviceHistory lastObject = null;
    /**
     * The sum of the distances between consecutive drawn points. showInfo divides it by 1000 and
     * shows it as km. analyseStop adds to it, and clearOverlay zeroes it.
     */
    private double totalMil = 0;
    /**
     * Created on the first showInfo call after each clearOverlay, then reused to fetch the window
     * view of deviceMarker.
     */
    private InfoWinAdapter infoWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_history);
        mapView = findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before initView calls getMap and adds
        // listeners and layers.
        mapView.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // Requests the whole array with code 101 once for each missing entry. With a single
            // entry that makes at most one request.
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 101);
                }
            }
        }
        initView();
    }

    public void onSwitchMapType(View view) {
        // Reads the background resource currently set on the button by reflection. A result of 0
        // falls to the else branch. After each switch the icon shows the other choice, so the
        // button alternates.
        if (getV7ImageResourceId(view) == R.drawable.map_type_satellite) {
            // For the GOOGLE type the tile overlay is rebuilt with "y" for the satellite choice or
            // "m" for the normal one. Otherwise the built-in map type is switched.
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("y");
            } else {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
            view.setBackgroundResource(R.drawable.map_type_normal);
        } else {
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("m");
            } else {
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
            view.setBackgroundResource(R.drawable.map_type_satellite);
        }
    }

    private void initView() {
        txtTime = findViewById(R.id.txtTime);
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtsetting = findViewById(R.id.txtRight);
        // aMap must exist before the camera move, the click listener and the tile overlay below
        // use it.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        txtsetting.setBackgroundResource(R.drawable.setting_setting);
        txtsetting.setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        seekBarHintPlay = findViewById(R.id.seekBar_play);
        seekBar_speed = findViewById(R.id.seekBar_speed);
        seekBarHintPlay.setMax(0);
        // Seeded from the layout's initial progress, because the listener only fires when the
        // progress changes.
        speed_time = seekBar_speed.getProgress();
        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setTag(R.drawable.play);
        btnPlay.setOnClickListener(this);
        txtTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showButtomRightPopMenu();
            }
        });
        seekBarHintPlay.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBar_speed.setOnSeekBarChangeListener(seekSpeed);
        userImple = UserImple.getInstance(this);
        Intent intent = getIntent();
        currImei = intent.getStringExtra("imei");
        gpsname = intent.getStringExtra("gpsname");
        String latlng = intent.getStringExtra("latlng");
        // The extra is expected as "lat,lon". For example, "30.5,114.3" centres the camera on
        // latitude 30.5, longitude 114.3 at zoom 15. Text without a comma leaves the camera where
        // it is.
        if (latlng.indexOf(",") != -1) {
            String[] latlngStr = latlng.split(",");
            LatLng gLatLng = new LatLng(Double.parseDouble(latlngStr[0]), Double.parseDouble(latlngStr[1]));
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(gLatLng, 15);
            aMap.moveCamera(update);
        }
        title.setText(gpsname + "(" + currImei + ")");
        // The hour format drops minutes, so the range runs from the first hour of DatesUtil's day
        // begin at :00:00 to the last hour of its day end at :59:59.
        start = dateFormat.format(DatesUtil.getDayBegin()) + ":00:00";
        end = dateFormat.format(DatesUtil.getDayEnd()) + ":59:59";
        mapUtil = MapIconUtil.getInstance(this);
        aMap.setOnMapClickListener(mapClickListener);
        // For the GOOGLE type the base map's labels are hidden, the logo margins are shifted, and
        // the "m" tile layer is added at start-up.
        if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
            aMap.showMapText(false);//隐藏底图文字注记
            aMap.getUiSettings().setLogoBottomMargin(-60);
            aMap.getUiSettings().setLogoLeftMargin(-50);
            addRemoteOverlay("m");
        }
    }

    private void showButtomRightPopMenu() {
        // The popup is built once and reused. Losing focus dismisses it. Its buttons and date
        // fields reach onClick, where btnOK copies the chosen range into start and end.
        if (buttomPopWindow == null) {
            buttomPopWindow = new ButtomPopWindow(this, this,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttomPopWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        buttomPopWindow.dismiss();
                    }
                }
            });
            buttomPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    buttomPopWindow.dismiss();
                }
            });
        }
        // Focus is set on every showing so that the focus listener above can dismiss it.
        buttomPopWindow.setFocusable(true);
        buttomPopWindow.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM, 0, 0);
        buttomPopWindow.update();
    }

    private void showDialogMenu() {
        // A fresh dialog is built each time, seeded from the current flags. Because
        // onCheckedChanged writes the flags as soon as a box is toggled, OK and Cancel both only
        // dismiss, and Cancel does not undo changes. islac and ispy take effect on the next load,
        // while isstop and ismarker are read on every tick.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        CheckBox cblbs = view.findViewById(R.id.cblbs);
        cblbs.setChecked(islac);
        CheckBox cbpy = view.findViewById(R.id.cbpy);
        cbpy.setChecked(ispy);
        CheckBox cbstop = view.findViewById(R.id.cbstop);
        cbstop.setChecked(isstop);
        CheckBox cbmarker = view.findViewById(R.id.cbmarker);
        cbmarker.setChecked(ismarker);
        cblbs.setOnCheckedChangeListener(this);
        cbpy.setOnCheckedChangeListener(this);
        cbstop.setOnCheckedChangeListener(this);
        cbmarker.setOnCheckedChangeListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(GdHistoryActivity.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.history_tip));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (GdHistoryActivity.this.dialog != null) {
                    GdHistoryActivity.this.dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (GdHistoryActivity.this.dialog != null) {
                    GdHistoryActivity.this.dialog.dismiss();
                }
            }
        });
        // Stored in the field so the button handlers can dismiss it through the activity.
        dialog = builder.create();
        dialog.show();
    }

    private void showDateMenu(final EditText textview) {
        Calendar calendar = Calendar.getInstance();
        final View timepickerview = LayoutInflater.from(GdHistoryActivity.this).inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(GdHistoryActivity.this);
        wheelMain = new WheelMain(timepickerview, true);
        wheelMain.screenheight = screenInfo.getHeight();
        String time = textview.getText().toString();
        // Seeds the wheels from the field's text when JudgeDate accepts it for the hour pattern.
        // Otherwise the current time is used. A failed parse also leaves the current time.
        if (JudgeDate.isDate(time, "yyyy-MM-dd HH")) {
            try {
                calendar.setTime(dateFormat.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        wheelMain.initDateTimePicker(year, month, day, hour, minute);
        new AlertDialog.Builder(GdHistoryActivity.this).setTitle(getString(R.string.select_time)).setView(
                timepickerview).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // The wheel's time is parsed with the hour pattern, so minutes are dropped. A
                    // wheel at hour 08 gives "... 08:00:00" for the start field and "... 08:59:59"
                    // for the end field. If the parse fails, the field is left unchanged.
                    Date date = dateFormat.parse(wheelMain.getTime());
                    String dateStr = dateFormat.format(date) + ":00:00";
                    if (textview.getId() == R.id.edtEndDate) {
                        dateStr = dateFormat.format(date) + ":59:59";
                    }
                    textview.setText(dateStr);
                } catch (ParseException e) {

                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtRight:
                showDialogMenu();
                break;
            case R.id.btnCancel:
                buttomPopWindow.dismiss();
                break;
            case R.id.btnOK:
                String[] startAndEnd = buttomPopWindow.getStartAndEndDate();
                String startDate = startAndEnd[0];
                String endDate = startAndEnd[1];
                // Both ends are required. A missing one shows a toast and keeps the popup open. On
                // success the popup closes and the new range is loaded at once.
                if (ExampleUtil.isEmpty(startDate) || ExampleUtil.isEmpty(endDate)) {
                    ExampleUtil.showToast(getString(R.string.data_error), this);
                } else {
                    start = startAndEnd[0];
                    end = startAndEnd[1];
                    buttomPopWindow.dismiss();
                    loadHistory();
                }
                break;
            case R.id.edtStartDate:
                showDateMenu((EditText) v);
                break;
            case R.id.edtEndDate:
                showDateMenu((EditText) v);
                break;
            case R.id.btnPlay:
                // Until a range exists, play opens the range popup instead.
                if (ExampleUtil.isEmpty(start) || ExampleUtil.isEmpty(end)) {
                    showButtomRightPopMenu();
                } else {
                    // The tag always holds the drawable id last set as the button's background, so
                    // it tells which icon is showing.
                    int resourceId = (int) v.getTag();
                    if (resourceId == R.drawable.play) {
                        // With no points, play loads the current range, and the handler starts
                        // playback when the data arrives. An earlier load that filtering left
                        // empty is loaded again this way.
                        if (list.size() == 0) {
                            loadHistory();
                        } else {
                            isPlayStatus = true;
                            v.setTag(R.drawable.psua);
                            v.setBackgroundResource(R.drawable.psua);
                            // After playback has finished, play clears the map and restarts from
                            // the first point. After a pause, it resumes from index with the drawn
                            // track kept.
                            if (isComplete) {
                                isComplete = false;
                                clearOverlay();
                            }
                            handlerPlay.post(runnable);
                        }
                    } else {//暂停
                        // Pausing keeps index, so the next play continues from the same point.
                        v.setTag(R.drawable.play);
                        v.setBackgroundResource(R.drawable.play);
                        isPlayStatus = false;
                        handlerPlay.removeCallbacks(runnable);
                    }

                }
                break;
            default:
                break;
        }
    }

    public static int getV7ImageResourceId(View view) {
        // Reads the private fields mBackgroundTintHelper and then mBackgroundResId of the view's
        // own class. getDeclaredFields does not look at superclasses, so the field must be
        // declared on the exact runtime class. When it is not found, the result stays 0.
        Field[] fields = view.getClass().getDeclaredFields();
        int resId = 0;
        for (Field field : fields) {
            String name = field.getName();
            if (name.equals("mBackgroundTintHelper")) {
                try {
                    field.setAccessible(true);
                    Object mBackgroundTintHelper = field.get(view);
                    Field[] backgroundTintFields = mBackgroundTintHelper.getClass().getDeclaredFields();
                    for (Field backgroundTintField : backgroundTintFields) {
                        String backgroundTintName = backgroundTintField.getName();
                        if (backgroundTintName.equals("mBackgroundResId")) {
                            backgroundTintField.setAccessible(true);
                            resId = backgroundTintField.getInt(mBackgroundTintHelper);
                            Log.d("1111", "Image ResourceId:" + resId);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return resId;
    }

    /**
     * 判断车辆停车
     *
     * @param history
     */
    private void analyseStop(DeviceHistory last, DeviceHistory history) {
        // The distance is added to the total on every call, even with stop detection off, so the
        // info window's mileage is always kept.
        double dis = PositionUtil.getInstance().getDistanceFloat(last.getLat(), last.getLon(), history.getLat(), history.getLon());
        totalMil += dis;
        if (!isstop) {
            return;
        }
        // Under 1 unit of distance counts as standing still. The first such pair marks the earlier
        // point as the start of the stop, and later still pairs keep that start.
        if (dis < 1) {
            //判断是否为停止开始点
            if (lastObject == null) {
                lastObject = last;
            }
        } else {
            // When movement resumes after a tracked stop, a marker is placed at the stop's start
            // if the stop lasted at least 60 seconds. A stop from 10:00:00 to 10:02:30 gives 150
            // seconds and a marker, while one ending at 10:00:45 gives 45 and none.
            if (lastObject != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    long diff = DatesUtil.dateDiff(df.parse(lastObject.getGpstime()), df.parse(history.getGpstime()));
                    // Math.abs makes the check independent of the order in which dateDiff
                    // subtracts.
                    if (Math.abs(diff / 1000) >= 60) {
                        String duration = mapUtil.diffStr(lastObject.getGpstime(), history.getGpstime());
                        addStopMarker(new LatLng(lastObject.getLat(), lastObject.getLon()), duration);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Cleared whether or not a marker was added, and also after a parse failure, so
                // the next still pair starts a new stop.
                lastObject = null;
            }
        }

    }

    private void setMapData(int index) {
        // An index past the end draws nothing. The runnable ends playback on that index instead.
        if (index < list.size()) {
            DeviceHistory history = list.get(index);
            // A new marker view is inflated for each point, titled with the device name and
            // holding a heading icon from mapUtil.
            iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
            LatLng latLng = new LatLng(history.getLat(), history.getLon());
            ImageView icon = iconView.findViewById(R.id.icon_mk);
            ((TextView) iconView.findViewById(R.id.mk_title)).setText(gpsname);
            icon.setImageBitmap(mapUtil.getIconByDir(this, history.getDir(), 19, "online"));
            // Runs before showInfo, so the window's mileage includes this leg, and before the
            // same-position check below, so repeated points still count toward stop detection.
            if (index > 0) analyseStop(list.get(index - 1), history);
            showInfo(history);
            addMapMarker(latLng, iconView);
            panTo(latLng);//移动地图
            if (index > 0) {
                List<LatLng> latlngList = new ArrayList<LatLng>();
                DeviceHistory lastHistory = list.get(index - 1);
                DeviceHistory deviceHistory = list.get(index);
                // Skips a zero-length segment when the position has not changed. The marker and
                // info window have already been updated for this point.
                if (lastHistory.getLat() == deviceHistory.getLat() && lastHistory.getLon() == deviceHistory.getLon()) return;
                latlngList.add(new LatLng(lastHistory.getLat(), lastHistory.getLon()));
                latlngList.add(new LatLng(deviceHistory.getLat(), deviceHistory.getLon()));
                int lineColor = getColor(R.color.colorPrimary);
                // Colour depends on the earlier point's speed. For example, 100 uses the accent
                // colour, 121 uses red, and 80 or exactly 120 keep the primary colour, because
                // both bounds are strict.
                if (lastHistory.getSpeed() > 80 && lastHistory.getSpeed() < 120) {
                    lineColor = getColor(R.color.colorAccent);
                } else if (lastHistory.getSpeed() > 120) {
                    lineColor = getColor(R.color.ind_red);
                }
                setOverlayLine(latlngList, lineColor);
            }
        }
    }

    private void showInfo(DeviceHistory h) {
        // The first call after a clear inflates a new view and adapter. Later calls fetch the
        // adapter's view for deviceMarker and return early while no marker exists.
        if (infoWindow == null) {//infoWindow为空重新创建infowindow
            popUpView = LayoutInflater.from(this).inflate(R.layout.popups, null);
            infoWindow = new InfoWinAdapter(popUpView);
        } else {
            if (deviceMarker == null) return;
            popUpView = infoWindow.getInfoWindow(deviceMarker);
        }
        TextView t = (TextView) popUpView.findViewById(R.id.PoiName);
        t.setText(getString(R.string.device_name) + ":" + gpsname);
        String direction = mapUtil.getDirectionIcon(h.getSpeed(), h.getDir(), "True");
        popUpView.findViewById(R.id.txtSta).setVisibility(View.GONE);
        ((TextView) popUpView.findViewById(R.id.tvspeed)).setText(getString(R.string.speed) + ":" + h.getSpeed() + "km/h");
        ((TextView) popUpView.findViewById(R.id.tvdir)).setText(getString(R.string.dir) + ":" + direction);
        ((TextView) popUpView.findViewById(R.id.tvsta)).setVisibility(View.GONE);
        ((TextView) popUpView.findViewById(R.id.tvislac)).setVisibility(View.GONE);
        ((TextView) popUpView.findViewById(R.id.tvgpstime)).setText(getString(R.string.gpstime) + ":" + h.getGpstime());
        // For example, a total of 12345 becomes 12.345 and is shown as "12.3km".
        double mil = totalMil / 1000;
        DecimalFormat df = new DecimalFormat("0.0");
        String text = df.format(mil) + "km";
        ((TextView) popUpView.findViewById(R.id.tvitvtime)).setText(getString(R.string.mil) + ":" + text);
        // Set on every call, so the marker's window is built from the adapter holding the text
        // written above.
        aMap.setInfoWindowAdapter(infoWindow);
    }

    /**
     * 设置画轨迹线
     *
     * @param latlngList
     */
    private void setOverlayLine(List<LatLng> latlngList, int color) {
        // Each segment is its own 8-pixel polyline, so every segment can carry its own speed
        // colour.
        PolylineOptions polylineOptions = new PolylineOptions().width(8).color(color);
        polylineOptions.setPoints(latlngList);
        aMap.addPolyline(polylineOptions);
    }

    private void panTo(LatLng latLng) {
        // Recentres without changing zoom or animating, so the map follows the marker on every
        // tick.
        CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
        aMap.moveCamera(update);
    }

    private void addStopMarker(LatLng latlng, String duration) {
        // The stop's duration becomes the marker title, and the view is rendered into the icon.
        // The marker is not kept, so only aMap.clear removes it.
        View stopView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
        ((TextView) stopView.findViewById(R.id.mk_title)).setText(duration);
        ImageView icon = stopView.findViewById(R.id.icon_mk);
        icon.setBackgroundResource(R.drawable.icon_stop);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(stopView);
        MarkerOptions markerOptions = new MarkerOptions().position(latlng).infoWindowEnable(true).visible(true)
                .icon(descriptor).setInfoWindowOffset(10, 60).draggable(false);
        aMap.addMarker(markerOptions);
    }

    private void addMapMarker(LatLng latlng, View markerView) {
        // The marker view is turned into a bitmap through mapUtil before it becomes the icon.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(mapUtil.getViewBitmap(markerView));
        // A new marker is added for the first point after a clear, or for every point while
        // ismarker is set. The older markers then stay, and deviceMarker tracks the newest one.
        // Otherwise the single marker is moved and given the new icon.
        if (deviceMarker == null || ismarker) {
            MarkerOptions markerOptions = new MarkerOptions().position(latlng).infoWindowEnable(true).visible(true)
                    .icon(descriptor).setInfoWindowOffset(10, 60).draggable(false);
            deviceMarker = aMap.addMarker(markerOptions);
        } else {
            deviceMarker.setIcon(descriptor);
            deviceMarker.setPosition(latlng);
        }

        if (isInfoShow) {
            deviceMarker.showInfoWindow();
        } else {
            deviceMarker.hideInfoWindow();
        }
        // Hands the newest marker to the map-click handler for toggling its window.
        lastMarker = deviceMarker;
    }

    /**
     * Playback is stopped before the map is emptied, so a pending tick does not draw onto the
     * cleared map. The index restarts at 0, and stop detection starts afresh.
     */
    private void clearOverlay() {
        handlerPlay.removeCallbacks(runnable);
        // Clearing the map makes the old marker and adapter useless, so both are nulled below and
        // rebuilt on the next drawn point.
        aMap.clear();
        deviceMarker = null;
        infoWindow = null;
        index = 0;
        totalMil = 0;
        lastObject = null;
    }

    private void loadHistory() {
        // Play state is set before the request, so the runnable the handler posts on arrival
        // actually draws. A failed load turns the button back to play through the handler.
        isPlayStatus = true;
        btnPlay.setBackgroundResource(R.drawable.psua);
        btnPlay.setTag(R.drawable.psua);
        clearOverlay();
        // The page size of 10000 is the upper limit on points fetched for one range. start and end
        // go both in the query and as arguments, and the reply is delivered to handler.
        DeviceHistoryImple.getInstance(this).loadHistory("imei=" + currImei + "&pageindex=1&pagesize=10000&mapType=" + userImple.getMapType() +
                        "&startTime=" + start + "&endTime=" + end + "&islac=" + islac,
                start, end, handler);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each box writes its flag as soon as it is toggled, with no confirmation step.
        switch (compoundButton.getId()) {
            case R.id.cblbs:
                islac = isChecked;
                break;
            case R.id.cbpy:
                ispy = isChecked;
                break;
            case R.id.cbstop:
                isstop = isChecked;
                break;
            case R.id.cbmarker:
                ismarker = isChecked;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view is forwarded each lifecycle callback so it can pause, resume, save and
        // release its own state.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks, and the one a load finishing later posts, so the runnable does not
        // draw on the destroyed map.
        isPlayStatus = false;
        handlerPlay.removeCallbacks(runnable);
        mapView.onDestroy();
    }

    /**
     * The root of the tile cache on external storage. Tiles are stored as L<z+1>/<type>/<quadkey>
     * under it.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/amapdemo/Cache/";
    private TileOverlay googleTileOverlay = null;

    private void addRemoteOverlay(final String type) {
        // 在地图上添加一个图层, 使用自定义TileProvider
        final String remoteUrl = "http://tiles.example/vt/?lyrs=" + type + "@194&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
        // The provider serves 256 by 256 tiles. It is asked for each visible tile's URL, and a
        // null return means no URL for that tile.
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                try {
                    // For zoom 3 and type "m", the directory is "L04/m/". The file name is the
                    // tile's quadkey with no extension.
                    String filedir = String.format("L%02d/%s/", z + 1, type);
                    String filename = String.format("%s", TileXYToQuadKey(x, y, z));
                    String file = ALBUM_PATH + filedir + filename;
                    // A cached tile is served from its local file. On a miss, the tile is
                    // downloaded and decoded here only to fill the cache, and the overlay itself
                    // loads the returned remote URL. A failed download gives a null bitmap, which
                    // saveFile skips.
                    if (MapImageCache.getInstance().isBitmapExit(filedir + filename)) {
                        return new URL("file://" + file);
                    } else {
                        String httpurl = String.format(remoteUrl, x, y, z);
                        InputStream is = getImageStream(httpurl);
                        Bitmap bm = getImageBitmap(is);
                        try {
                            saveFile(bm, filename, filedir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return new URL(String.format(remoteUrl, x, y, z));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
        // Disk caching by the overlay is off and memory caching is on, with the sizes given here.
        tileOverlayOptions.diskCacheEnabled(false);
        tileOverlayOptions.diskCacheDir("/storage/emulated/0/amap/OMCcache");
        tileOverlayOptions.diskCacheSize(1024000);
        tileOverlayOptions.memoryCacheEnabled(true);
        tileOverlayOptions.memCacheSize(102400);
        // The low z-index keeps the tile layer under the track lines and markers. The layer it
        // replaces is removed.
        tileOverlayOptions.zIndex(-9999);
        // Only one tile layer is kept: the previous one is removed before the new one is added.
        if (googleTileOverlay != null) googleTileOverlay.remove();
        googleTileOverlay = aMap.addTileOverlay(tileOverlayOptions);
    }

    /**
     * 把瓦片坐标转换为quadkey
     */
    private String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        StringBuilder quadKey = new StringBuilder();
        // Builds one digit per zoom level, starting with the highest bit. Each digit is the x bit
        // plus twice the y bit. For x=3, y=1, z=2, the first level gives '1' and the second gives
        // '3', so the key is "13". Zoom 0 gives an empty string.
        for (int i = levelOfDetail; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0) {
                digit++;
            }
            if ((tileY & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * Grows the buffer on every read, so the result holds all bytes received, and closes the stream
     * at its end. If nothing was read, it returns null. A null stream throws inside the try, is
     * caught, and also returns null.
     */
    public Bitmap getImageBitmap(InputStream is) {
        byte[] data = null;
        byte[] buffer = new byte[1024 * 4];
        try {
            while (true) {
                int count = is.read(buffer);
                if (count == -1) {
                    break;
                }
                // Each read allocates a new array holding everything read so far plus the new
                // bytes. Reads of 4096 and then 100 bytes end with 4196 bytes in data.
                byte[] newData = new byte[count + (data == null ? 0 : data.length)];

                if (data != null) {
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(buffer, 0, newData, data.length, count);
                } else {
                    System.arraycopy(buffer, 0, newData, 0, count);
                }
                data = newData;
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            return null;
        }
        // BitmapFactory returns null when the bytes cannot be decoded, and the caller passes that
        // on to saveFile, which skips it.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns null for any status other than 200, after disconnecting. Only the connect timeout is
     * set here, at 5 seconds.
     */
    public InputStream getImageStream(String url) throws Exception {

        HttpURLConnection conn = (HttpURLConnection) new URL(url)
                .openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        // On success, the open stream is handed to the caller. getImageBitmap closes it after
        // reading to the end.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }

    public void saveFile(final Bitmap bm, final String fileName, final String fileDirName) throws IOException {
        // The write runs on a new thread, so the tile request returns without waiting for disk.
        // Failures are only logged there, so the declared IOException never reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bm != null) {
                        final File dirFile = new File(ALBUM_PATH + fileDirName);
                        // mkdirs creates any missing parent folders, such as the level folder,
                        // along with the type folder.
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        File file = new File(ALBUM_PATH + fileDirName + fileName);
                        if (!dirFile.exists()) {
                            dirFile.mkdir();
                        }
                        BufferedOutputStream bos = null;
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        // Saved as JPEG at quality 80, whatever format the downloaded tile had.
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        //将bitmap存储转为图像
                        bos.flush();
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
