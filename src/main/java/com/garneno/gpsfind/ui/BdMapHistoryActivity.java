/*
 * Replays a device's recorded track on a Baidu map, one point per timer tick. An hour range is
 * chosen in a bottom popup; loadHistory clears the map and asks DeviceHistoryImple for the points,
 * which come back through `handler`. `handler` filters the points by the option flags, sizes the
 * progress bar and posts `runnable` on handlerPlay. Each tick draws point `index` through
 * setMapData and posts itself again after speed_time milliseconds. The runnable, the seek bar, the
 * Play button and clearOverlay all share `index`, `list`, `isPlayStatus`, `isComplete`, the
 * mileage and the stop state, and the Play button's tag records whether it is in play or pause
 * mode.
 */
package com.garneno.gpsfind.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.DeviceHistory;
import com.garneno.gpsfind.imple.DeviceHistoryImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.view.ButtomPopWindow;
import com.garneno.gpsfind.view.date.JudgeDate;
import com.garneno.gpsfind.view.date.ScreenInfo;
import com.garneno.gpsfind.view.date.WheelMain;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BdMapHistoryActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private ButtomPopWindow buttomPopWindow = null;
    private MapView mapView;
    private BaiduMap mBaiduMap;
    private SeekBar seekBarHintPlay, seekBar_speed;
    private ImageView btnPlay;
    private TextView txtTime;
    /**
     * Hour precision only; start and end strings get ":00:00" or ":59:59" appended to form full
     * second-level timestamps.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
    private String currImei = "";
    private String gpsname = "";
    /**
     * Query bounds sent by loadHistory; Play opens the range popup instead of playing while either
     * one is empty.
     */
    private String start = "", end = "";
    /**
     * Replaced by the list delivered to `handler`, then filtered in place; its size bounds both
     * `index` and the progress bar.
     */
    private List<DeviceHistory> list = new ArrayList<DeviceHistory>();
    /**
     * A single marker moved on each tick, unless ismarker asks for a new marker per point.
     */
    private Marker deviceMarker = null;
    private MapIconUtil mapUtil;
    private UserImple userImple;
    /**
     * popUpView is inflated once and reused as the info window content; iconView is re-inflated
     * for every drawn point.
     */
    private View iconView = null, popUpView = null;
    /**
     * islac, ispy, isstop and ismarker mirror the options dialog checkboxes; isComplete marks a
     * track played to its end, and isInfoShow is the info window visibility toggled by marker
     * clicks.
     */
    private boolean isInfoShow = true, isComplete = false, islac = true, ispy = false, isstop = false, ismarker = false;
    private int indexStop = 0;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A max of 0 means no points are available: nothing has been loaded yet, or the loaded
            // list filtered down to empty.
            if (seekBar.getMax() == 0) {
                seekBar.setProgress(0);
                ExampleUtil.showToast(getString(R.string.not_data), BdMapHistoryActivity.this);
                return;
            }
            // The next tick draws from the dragged position. Each segment joins list[index-1] and
            // list[index], so skipped points get no line, and their legs are not added to the
            // mileage.
            index = seekBar.getProgress();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekSpeed = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Used as the postDelayed delay in milliseconds, so a larger progress value means
            // slower playback; 0 posts the next tick with no delay.
            speed_time = seekBar.getProgress();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private int speed_time;
    /**
     * Kept so the options dialog's buttons can dismiss it.
     */
    Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd_map_history);
        initView();
    }

    /**
     * Assigned in showDateMenu and read back by that picker's OK listener.
     */
    WheelMain wheelMain;

    @SuppressLint("WrongViewCast")
    private void initView() {
        txtTime = (TextView) findViewById(R.id.txtTime);
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtAction = (TextView) findViewById(R.id.txtRight);
        mapView = (MapView) findViewById(R.id.mapView);
        mBaiduMap = mapView.getMap();
        txtAction.setBackgroundResource(R.drawable.setting_setting);
        txtAction.setOnClickListener(this);
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setVisibility(View.VISIBLE);
        seekBarHintPlay = (SeekBar) findViewById(R.id.seekBar_play);
        seekBar_speed = (SeekBar) findViewById(R.id.seekBar_speed);
        // Starts at 0 so the seek listener reports "no data" until a load sets the real max.
        seekBarHintPlay.setMax(0);
        speed_time = seekBar_speed.getProgress();
        // Inflated once; showInfo rewrites its text views on every tick instead of building a new
        // view.
        popUpView = LayoutInflater.from(this).inflate(R.layout.popups, null);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        // The tag holds the drawable id currently shown, and onClick reads it to choose play or
        // pause, so every place that changes the image also changes the tag.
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
        //若有传经纬度，则把当前地图的中心移到该经纬度
        String latlng = intent.getStringExtra("latlng");
        // Expects "lat,lng", e.g. "30.5,114.3" centres the map on latitude 30.5 and longitude
        // 114.3 at zoom 18; without a comma the map keeps its default view.
        if (latlng.indexOf(",") != -1) {
            String[] arrLatlng = latlng.split(",");
            LatLng target = new LatLng(Double.parseDouble(arrLatlng[0]), Double.parseDouble(arrLatlng[1]));
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(target).zoom(18).build());
            mBaiduMap.setMapStatus(msu);
        }
        txtTitle.setText(gpsname + "(" + currImei + ")");
        // Default range built from DatesUtil's day bounds formatted to the hour, so the first tap
        // on Play loads data instead of opening the range popup.
        start = dateFormat.format(DatesUtil.getDayBegin()) + ":00:00";
        end = dateFormat.format(DatesUtil.getDayEnd()) + ":59:59";
        mapUtil = MapIconUtil.getInstance(this);
        // addMapMarker installs its own click listener whenever it creates a marker, and that
        // listener replaces this one.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Nothing has been drawn yet, so there is no window to toggle.
                if (infoWindow == null) return false;
                // The flag outlives this click because showInfo reads it on every tick to keep the
                // chosen visibility.
                isInfoShow = !isInfoShow;
                if (isInfoShow) {
                    mBaiduMap.showInfoWindow(infoWindow);
                } else {
                    mBaiduMap.hideInfoWindow(infoWindow);
                }
                return false;
            }
        });
    }

    /**
     * 弹出底部栏菜单
     */
    private void showButtomRightPopMenu() {
        // Built on first use and reused afterwards; onClick handles the OK, cancel and date field
        // ids that belong to this popup.
        if (buttomPopWindow == null) {
            buttomPopWindow = new ButtomPopWindow(this, this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        // Focusable so the popup takes focus and its fields accept input; focus loss then
        // dismisses it through the listener above.
        buttomPopWindow.setFocusable(true);
        buttomPopWindow.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM, 0, 0);
        buttomPopWindow.update();
    }

    /***
     * 显示菜单
     */
    private void showDialogMenu() {
        // A fresh view on each call, with the checkboxes seeded from the current flags.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
        final CheckBox lbs = (CheckBox) view.findViewById(R.id.cblbs);
        lbs.setChecked(islac);
        final CheckBox py = (CheckBox) view.findViewById(R.id.cbpy);
        py.setChecked(ispy);
        CheckBox stop = (CheckBox) view.findViewById(R.id.cbstop);
        stop.setChecked(isstop);
        CheckBox marker = (CheckBox) view.findViewById(R.id.cbmarker);
        marker.setChecked(ismarker);
        // Each toggle writes its flag at once through onCheckedChanged, so both buttons only close
        // the dialog and Cancel does not revert changes. isstop and ismarker affect the next tick;
        // islac and ispy take effect at the next load.
        lbs.setOnCheckedChangeListener(this);
        py.setOnCheckedChangeListener(this);
        stop.setOnCheckedChangeListener(this);
        marker.setOnCheckedChangeListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.history_tip));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (BdMapHistoryActivity.this.dialog != null) {
                    BdMapHistoryActivity.this.dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (BdMapHistoryActivity.this.dialog != null) {
                    BdMapHistoryActivity.this.dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /***
     * 选择日期
     */
    private void showDateMenu(EditText v) {
        // Defaults to the current time when the field is empty or not in hour format.
        Calendar c = Calendar.getInstance();
        View timepickerview = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        wheelMain = new WheelMain(timepickerview, true);
        wheelMain.screenheight = screenInfo.getHeight();
        String time = v.getText().toString();
        if (JudgeDate.isDate(time, "yyyy-MM-dd HH")) {
            try {
                // DateFormat.parse reads from the start of the text, so a value with a ":00:00"
                // suffix still yields its hour.
                c.setTime(dateFormat.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        wheelMain.initDateTimePicker(year, month, day, hour, minute);
        new AlertDialog.Builder(BdMapHistoryActivity.this).setTitle(getString(R.string.select_time)).setView(timepickerview).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The picker's minutes are dropped by the hour-precision format. Picking hour
                    // 08 gives "… 08:00:00" in the start field or "… 08:59:59" in the end field,
                    // so an end hour covers its whole hour.
                    Date date = dateFormat.parse(wheelMain.getTime());
                    String timeS = dateFormat.format(date) + ":00:00";
                    if (v.getId() == R.id.edtEndDate)
                        timeS = dateFormat.format(date) + ":59:59";
                    // On a parse failure the field keeps its previous text.
                    v.setText(timeS);
                } catch (ParseException e) {
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView is driven by the activity lifecycle, so resume, pause and destroy are forwarded
        // to it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks, and the one a load finishing later posts, so the runnable does not
        // touch views after the activity is gone.
        isPlayStatus = false;
        handlerPlay.removeCallbacks(runnable);
        mapView.onDestroy();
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
            case R.id.btnOK:
                // Both fields must be filled; otherwise a toast shows, the popup stays open and
                // the current range is kept.
                String[] startAndEnd = buttomPopWindow.getStartAndEndDate();
                if (ExampleUtil.isEmpty(startAndEnd[0]) || ExampleUtil.isEmpty(startAndEnd[1])) {
                    ExampleUtil.showToast(getString(R.string.data_error), BdMapHistoryActivity.this);
                    return;
                } else {
                    start = startAndEnd[0];
                    end = startAndEnd[1];
                }
                buttomPopWindow.dismiss();
                // A new range always restarts from an empty map at the first point.
                loadHistory();
                break;
            case R.id.btnCancel:
                buttomPopWindow.dismiss();
                break;
            case R.id.edtStartDate:
                showDateMenu((EditText) v);
                break;
            case R.id.edtEndDate:
                showDateMenu((EditText) v);
                break;
            case R.id.btnPlay:
                if (ExampleUtil.isEmpty(start) || ExampleUtil.isEmpty(end)) {
                    showButtomRightPopMenu();
                    return;
                }
                // The tag was set in initView and is kept in step with the image, so the cast
                // always sees an int.
                int status = (int) v.getTag();
                if (status == R.drawable.play) {
                    // Nothing loaded yet, so a load runs instead; `handler` starts playback when
                    // the data arrives. A load that filters down to nothing leaves the list empty,
                    // so every later tap loads again.
                    if (list.size() == 0) {
                        loadHistory();
                        return;
                    }
                    isPlayStatus = true;
                    v.setTag(R.drawable.psua);
                    v.setBackgroundResource(R.drawable.psua);
                    // Replaying a finished track clears the map and resets `index` to 0 through
                    // clearOverlay.
                    if (isComplete) {
                        isComplete = false;
                        clearOverlay();
                    }
                    // The first tick runs at once and continues from the current `index`, so a
                    // paused track resumes where it stopped.
                    handlerPlay.post(runnable);
                } else {
                    // Pausing only removes pending ticks; `index` and the drawn overlays stay for
                    // resuming.
                    v.setTag(R.drawable.play);
                    v.setBackgroundResource(R.drawable.play);
                    isPlayStatus = false;
                    handlerPlay.removeCallbacks(runnable);
                }
                break;
        }
    }

    public void onSwitchMapType(View view) {
        // The button's background shows the type that the next tap switches to, and the icon is
        // swapped after each switch.
        if (getV7ImageResourceId(view) == R.drawable.map_type_satellite) {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            view.setBackgroundResource(R.drawable.map_type_normal);
        } else {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            view.setBackgroundResource(R.drawable.map_type_satellite);
        }
    }

    /**
     * Reads the background resource id through reflection on AppCompat internals: the view's own
     * class must declare mBackgroundTintHelper, which in turn must declare mBackgroundResId. When
     * no such field is found the result stays 0, so onSwitchMapType takes its normal-map branch.
     */
    public static int getV7ImageResourceId(View view) {
        int resourceId = 0;
        // getDeclaredFields lists only the runtime class's own fields, not inherited ones.
        Field[] fields = view.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                try {
                    Object mBackgroundTintHelper = field.get(view);
                    Field[] backgroundTintFields = mBackgroundTintHelper.getClass().getDeclaredFields();
                    for (Field backgroundTintField : backgroundTintFields) {
                        if (backgroundTintField.getName().equals("mBackgroundResId")) {
                            backgroundTintField.setAccessible(true);
                            resourceId = backgroundTintField.getInt(mBackgroundTintHelper);
                            Log.d("1111", "Image ResourceId:" + resourceId);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return resourceId;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what == 1 carries the point list in obj. Any other value resets the button to Play
            // and shows an error, and no ticks are posted.
            if (msg.what != 1) {
                btnPlay.setBackgroundResource(R.drawable.play);
                btnPlay.setTag(R.drawable.play);
                ExampleUtil.showToast(getString(R.string.data_error), BdMapHistoryActivity.this);
            } else {
                list = (List<DeviceHistory>) msg.obj;
                Iterator<DeviceHistory> iterator = list.iterator();
                while (iterator.hasNext()) {
                    DeviceHistory temp = iterator.next();
                    // islac takes precedence: when it is set, only points whose islac value is 2
                    // stay. Otherwise ispy drops points at speed 2 or below, so speeds 0, 5, 1
                    // keep only the 5. With both cleared every point stays.
                    if (islac) {
                        if (temp.getIslac() != 2) {
                            iterator.remove();
                        }
                    } else if (ispy) {
                        if (temp.getSpeed() <= 2) {
                            iterator.remove();
                        }
                    }
                }
                // The max equals the point count, so progress runs from 0 to list.size(), and the
                // bar is full when the end-of-track check in the runnable fires.
                seekBarHintPlay.setMax(list.size());
                // Playback starts at once: loadHistory already set isPlayStatus and clearOverlay
                // reset `index` to 0.
                handlerPlay.post(runnable);
            }
        }
    };

    /**
     * Created during activity construction, so it posts to the main thread, where the runnable
     * updates views.
     */
    private Handler handlerPlay = new Handler();
    /**
     * Next point to draw; written by the runnable, the seek bar and clearOverlay.
     */
    private int index = 0;
    private boolean isPlayStatus = false;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The guard stops a tick that is already running or queued once play is turned off.
            if (isPlayStatus) {
                seekBarHintPlay.setProgress(index);
                // Passing the last index ends playback once the final point has been drawn. The
                // reset of mileage and stop state plus isComplete makes the next Play clear the map
                // and start again from index 0. With an empty list, playback ends on the first
                // tick.
                if (index >= list.size()) {
                    isPlayStatus = false;
                    totalMil = 0;
                    indexStop = 0;
                    isComplete = true;
                    handlerPlay.removeCallbacks(this);
                    btnPlay.setBackgroundResource(R.drawable.play);
                    btnPlay.setTag(R.drawable.play);
                    return;
                } else {
                    setMapData(index);
                }
                // The bar shows the index before the increment, so it reaches list.size() on the
                // tick that ends playback.
                index++;
                // speed_time is read on each tick, so a speed change applies from the next delay.
                handlerPlay.postDelayed(this, speed_time);
            }
        }
    };

    /**
     * First point of the current stationary run, or null when the device is moving.
     */
    private DeviceHistory lastObject = null;
    /**
     * Handled as metres: showInfo divides it by 1000 and labels the result km.
     */
    private double totalMil = 0;

    /***
     * 分析是否停车
     *
     * @param previous
     * @param current
     */
    private void analyseStop(DeviceHistory previous, DeviceHistory current) {
        double dis = PositionUtil.getInstance().getDistanceFloat(previous.getLat(), previous.getLon(), current.getLat(), current.getLon());
        // Mileage accumulates on every leg, even when stop detection is off.
        totalMil += dis;
        if (!isstop) return;
        // Legs under 1 keep the run open, anchored at its first point; the first longer leg closes
        // the run.
        if (dis < 1) {
            if (lastObject == null) lastObject = previous;
        } else {
            if (lastObject != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date lastDate = format.parse(lastObject.getGpstime());
                    Date currDate = format.parse(current.getGpstime());
                    // Math.abs makes the order of the two times irrelevant. With the anchor at
                    // 10:00:00 and the moving point at 10:03:00 the gap is 180 s, which passes the
                    // 60 s threshold, so a stop marker with the duration label is placed at the
                    // anchor.
                    long diff = DatesUtil.dateDiff(lastDate, currDate);
                    long minus = Math.abs(diff / 1000);
                    if (minus >= 60) {
                        String timeS = mapUtil.diffStr(lastObject.getGpstime(), current.getGpstime());
                        addStopMarker(new LatLng(lastObject.getLat(), lastObject.getLon()), timeS);
                    }
                } catch (ParseException e) {
                    // An unparsable gpstime skips the marker, but lastObject is still cleared
                    // below so the next run starts fresh.
                    e.printStackTrace();
                }
                // A run still open at the end of the track is never closed, so it gets no marker.
                lastObject = null;
            }
        }
    }

    /***
     * 设置播放数据
     *
     * @param index
     */
    private void setMapData(int index) {
        // The runnable checks the bound first, so this guard only matters for other callers.
        if (index < list.size()) {
            DeviceHistory history = list.get(index);
            // A new view each tick because its icon depends on this point's direction.
            iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
            LatLng pt = new LatLng(history.getLat(), history.getLon());
            ImageView imgBg = (ImageView) iconView.findViewById(R.id.icon_mk);
            TextView tvName = (TextView) iconView.findViewById(R.id.mk_title);
            tvName.setText(gpsname);
            imgBg.setImageBitmap(mapUtil.getIconByDir(this, history.getDir(),19, "online"));
            addMapMarker(pt, iconView);
            // Runs before showInfo, so the window's mileage includes this leg, and before the
            // same-position return below, so repeated fixes still count toward stop detection.
            if (index > 0) analyseStop(list.get(index - 1), history);
            showInfo(pt, history);
            panTo(pt);
            if (index > 0) {
                List<LatLng> points = new ArrayList<LatLng>();
                DeviceHistory lastObj = list.get(index - 1),
                        currObj = list.get(index);
                // Identical consecutive fixes draw no zero-length segment; marker, info window and
                // mileage above have already been updated.
                if (lastObj.getLat() == currObj.getLat() && lastObj.getLon() == currObj.getLon())
                    return;
                points.add(new LatLng(lastObj.getLat(), lastObj.getLon()));
                points.add(new LatLng(currObj.getLat(), currObj.getLon()));
                int lineColor = getColor(R.color.colorPrimary);
                // The colour follows the previous point's speed: 100 gives accent and 130 gives
                // red. Exactly 80 or exactly 120 matches neither branch and keeps the primary
                // colour.
                if (lastObj.getSpeed() > 80 && lastObj.getSpeed() < 120) {
                    lineColor = getColor(R.color.colorAccent);
                } else if (lastObj.getSpeed() > 120) {
                    lineColor = getColor(R.color.ind_red);
                }
                setOverlayLine(points, lineColor);
            }
        }
    }

    private InfoWindow infoWindow = null;

    /**
     * 显示详情
     *
     * @param pt
     * @param history
     */
    private void showInfo(LatLng pt, DeviceHistory history) {
        // The same popUpView is refilled on every call, so the text always describes the newest
        // point.
        TextView tv = (TextView) popUpView.findViewById(R.id.PoiName);
        tv.setText(getString(R.string.device_name) + ":" + gpsname);
        String direction = mapUtil.getDirectionIcon(history.getSpeed(), history.getDir(),
                "True");
        popUpView.findViewById(R.id.txtSta).setVisibility(View.GONE);
        ((TextView) popUpView.findViewById(R.id.tvspeed)).setText(getString(R.string.speed) + ":" + history.getSpeed() + "km/h");
        ((TextView) popUpView.findViewById(R.id.tvdir)).setText(getString(R.string.dir) + ":" + direction);
        popUpView.findViewById(R.id.tvsta).setVisibility(View.GONE);
        popUpView.findViewById(R.id.tvislac).setVisibility(View.GONE);
        ((TextView) popUpView.findViewById(R.id.tvgpstime)).setText(getString(R.string.gpstime) + ":" + history.getGpstime());
        // Mileage such as 1234 gives 1.234, which the format shows as "1.2km".
        double km = totalMil / 1000;
        DecimalFormat df = new DecimalFormat("0.0");
        String kmStr = df.format(km) + "km";
        ((TextView) popUpView.findViewById(R.id.tvitvtime)).setText(getString(R.string.mil) + ":" + kmStr);
        // One window is created and then only moved, and clearOverlay drops it so the next draw
        // builds a new one.
        if (infoWindow == null) {
            infoWindow = new InfoWindow(popUpView, pt, -47);
        } else {
            infoWindow.setPosition(pt);
        }
        if (isInfoShow) {
            mBaiduMap.showInfoWindow(infoWindow);
        } else {
            mBaiduMap.hideInfoWindow(infoWindow);
        }
    }

    /**
     * 显示折线
     *
     * @param points
     * @param color  折线的颜色
     */
    private void setOverlayLine(List<LatLng> points, int color) {
        // Each leg is its own polyline so its colour can differ; all of them stay until
        // clearOverlay clears the map.
        OverlayOptions ooPolyline = new PolylineOptions().width(8).color(color).dottedLine(false).points(points);
        mBaiduMap.addOverlay(ooPolyline);
    }

    /***
     * 移动中心点
     *
     * @param target
     */
    private void panTo(LatLng target) {
        // Only the centre changes; the zoom stays where the user left it.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(target);
        mBaiduMap.setMapStatus(msu);
    }

    /***
     * 添加停止点
     *
     * @param latLng
     * @param time
     */
    private void addStopMarker(LatLng latLng, String time) {
        View stopView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
        TextView tv = (TextView) stopView.findViewById(R.id.mk_title);
        tv.setText(time);
        ImageView img = (ImageView) stopView.findViewById(R.id.icon_mk);
        img.setBackgroundResource(R.drawable.icon_stop);
        // The stop icon is drawn from a view, with the duration as its title, and uses the same
        // z-index as the device marker.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(stopView);
        OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap).zIndex(9).draggable(true);
        mBaiduMap.addOverlay(option);
    }

    /***
     * 移动图标加到地图上
     *
     * @param target
     * @param markerView
     */
    private void addMapMarker(LatLng target, View markerView) {
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromBitmap(mapUtil.getViewBitmap(markerView));
        // With ismarker set, each point adds a marker and the earlier ones stay, leaving a trail;
        // otherwise the single marker is moved and re-iconed. After clearOverlay deviceMarker is
        // null, so a new marker is created.
        if (deviceMarker != null && !ismarker) {
            deviceMarker.setIcon(icon);
            deviceMarker.setPosition(target);
        } else {
            OverlayOptions options = new MarkerOptions().position(target).icon(icon).zIndex(9).draggable(true);
            deviceMarker = (Marker) mBaiduMap.addOverlay(options);
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return false;
                }
            });
        }
    }

    /**
     * Resets marker, info window, index, mileage and stop detection together, since addMapMarker
     * and showInfo only reuse them when they are non-null.
     */
    private void clearOverlay() {
        // Cancelled first so a queued tick cannot draw on the cleared map with stale state.
        handlerPlay.removeCallbacks(runnable);
        // Removes every overlay, including stop markers and the info window, which is why the
        // references below are dropped as well.
        mBaiduMap.clear();
        deviceMarker = null;
        infoWindow = null;
        index = 0;
        totalMil = 0;
        lastObject = null;
    }

    /***
     * 通过开始跟结束时间查询数据
     */
    private void loadHistory() {
        // Play mode is set before the data arrives, so the post in `handler` runs ticks right away
        // and the button shows pause meanwhile.
        isPlayStatus = true;
        btnPlay.setBackgroundResource(R.drawable.psua);
        btnPlay.setTag(R.drawable.psua);
        clearOverlay();
        DeviceHistoryImple historyImple = DeviceHistoryImple.getInstance(this);
        // A single page of up to 10000 points; islac is sent as "true" or "false".
        String parameter = "imei=" + currImei + "&pageindex=1&pagesize=10000&mapType=" + userImple.getMapType() + "&startTime=" + start + "&endTime=" + end + "&islac=" + islac;
        // The result comes back to `handler` as a Message, not as a return value.
        historyImple.loadHistory(parameter, start, end, handler);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkboxes belong to the options dialog; each one writes its flag straight away.
        switch (buttonView.getId()) {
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
        }
    }
}
