/*
 * Shows one tracked device and the phone's own position on a Baidu map, joins them with a line and
 * a distance, and sends commands to the device. onCreate builds the views, then initDatas checks
 * location permission, loads the device once and starts a countdown that reloads it every ten
 * seconds. Device lists reach handler and go through getLocationByLL, which moves the single
 * device marker and info window; phone fixes reach handlerLoc and go through myLocation, which
 * moves the phone marker and redraws the line. The flags isPhone and isDragMap decide which of the
 * two streams re-centres the map.
 */
package com.garneno.gpsfind.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.dialog.LoadingDialog;
import com.garneno.gpsfind.entity.Commend;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.gps.GPSLocation;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.gps.MyLocationMap;
import com.garneno.gpsfind.gps.MyOrientationListener;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.CommendImple;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.PositionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int PRIVATE_CODE = 1315;//开启GPS权限
    private final static int LOCATION_PERMISSION_REQUEST = 100;//定位权限请求
    /**
     * Heading in degrees for the phone marker, kept between 0 and 360 by the orientation callback
     * in getLocation and applied by myLocation on each fix.
     */
    private float myCurrentX = 0;

    private View myIconLocation;

    /**
     * Phone location source; getLocation hands it handlerLoc, myPhoneLocation starts it and
     * onDestroy stops it.
     */
    private MyLocationMap myLocationMap;

    private DeviceImple deviceImple;
    private UserImple userImple;

    /**
     * The one marker for the device, created by addMapMarker on the first refresh and only moved
     * afterwards; its extra info holds the latest Device under the key device, which the marker
     * click listener and the tracker button read back.
     */
    private Marker deviceMarker = null;
    private View iconView = null;

    //定义定位方式
    private MyLocationConfiguration.LocationMode locationMode;
    //是否首次定位
    private boolean isFirst = true;

    /**
     * Latest phone fix, set only by handlerLoc; it stays null until the first fix arrives, so
     * myLocation and myPhoneLocation check it before use.
     */
    private GPSLocation location = null;


    private MapView mapView;
    private BaiduMap mBaiduMap;


    /**
     * IMEI from the launching intent's imei extra; it is the sortID for device loads and the imei
     * in command sends, result polls and the street-view intent.
     */
    private String currImei = "";
    //方向传感器
    private MyOrientationListener myOrientationListener;


    /**
     * Drives the refresh countdown posted in initDatas; onDestroy removes everything posted on it.
     */
    private Handler handlerTime = new Handler();
    /**
     * Seconds shown before the next device reload; the countdown runnable keeps it cycling from 10
     * down to 1.
     */
    private int index = 10;
    private TextView tvResh, tvAddre, tvDistance;

    private BaiduMap bMap;
    //弹出窗口
    private View popUpView;
    //弹出view
    InfoWindow infoWindow;
    //marker信息窗口
    private boolean isInfoShow = true;
    //是否拖动地图
    private boolean isDragMap = false;

    //启动定位模式
    private boolean isPhone = false;
    //画线
    private Polyline polyline = null;

    //底图标注
    MapIconUtil mapUtil;
    private RotateAnimation rotate;
    UiSettings uiSettings = null;
    //在线
    private boolean isOnline = false;

    private Matrix matrix = new Matrix();


    /**
     * Receives phone fixes from myLocationMap; only what 0 is handled, and its obj must be a
     * GPSLocation.
     */
    private Handler handlerLoc = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                location = (GPSLocation) msg.obj;
                myLocation();

            }

        }
    };
    //手机定位的marker
    private Marker myMarker = null;
    /**
     * Receives device lists from deviceImple; what 1 carries a List<Device>, and each entry goes
     * through getLocationByLL, which updates the same single marker, so with several entries the
     * last one decides the marker position and the isOnline flag.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                List<Device> devices = (List<Device>) msg.obj;
                for (Device d : devices) {
                    getLocationByLL(d);
                }

            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView must run first: it sets mapView, mBaiduMap and tvResh, which the permission
        // path, the device callbacks and the countdown started by initDatas all use.
        initView();
        initDatas();
    }


    private void initDatas() {
        deviceImple = DeviceImple.getInstance(this);
        userImple = UserImple.getInstance(this);
        myLocationMap = MyLocationMap.getInstance(this, MapType.BAIDU);
        mapUtil = MapIconUtil.getInstance(this);
        // Read before loadDevices so the first request carries the IMEI; a missing extra leaves
        // null, which string concatenation turns into the text null in every query.
        currImei = getIntent().getStringExtra("imei");
        // Starts phone location or asks for permission first, then the cached first load fills the
        // map without waiting for the countdown.
        myLocationMarker();
        loadDevices(true);

        //倒计时刷新数据，更新设备状态
        handlerTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: index starts at 10, so the label reads 10, 9 and so on down to 1; on the
                // tick showing 1 index is set to 11, an uncached load runs, and the decrement
                // brings it back to 10 for the next tick, giving one reload every ten seconds.
                tvResh.setText(String.format(getString(R.string.resh_str), index));

                if (index <= 1) {
                    index = 11;
                    loadDevices(false);
                }
                index--;
                // Reposts itself each second until onDestroy removes all callbacks from
                // handlerTime.
                handlerTime.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity lifecycle forwarded to it; onResume, onPause and onDestroy
        // each pass the call on.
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
        // Stops the phone location updates and orientation sensor started through getLocation and
        // myPhoneLocation, and the countdown and command polling.
        myLocationMap.stop();
        if (myOrientationListener != null) myOrientationListener.stop();
        handlerTime.removeCallbacksAndMessages(null);
        handlerCmd.removeCallbacksAndMessages(null);
        mapView.onDestroy();
    }

    private void onBack() {
        finish();
    }

    private void initView() {
        mapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mapView.getMap();
        // Initial zoom of 18; later panTo calls change only the centre, so this zoom holds until
        // the user changes it.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
        mBaiduMap.setMapStatus(msu);


        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        //绘制马克
        myIconLocation = inflater.inflate(R.layout.layout_lp_dir, null);


        tvResh = (TextView) findViewById(R.id.resh);
        tvResh.setBackgroundColor(getResources().getColor(R.color.line_color));
        // An alpha of 80 out of 255 makes the countdown strip's background mostly transparent.
        tvResh.getBackground().setAlpha(80);
        findViewById(R.id.myloc).setOnClickListener(this);
        findViewById(R.id.deviceloc).setOnClickListener(this);

        findViewById(R.id.txtRight).setVisibility(View.GONE);
        tvAddre = (TextView) findViewById(R.id.txtAddre);
        findViewById(R.id.panorma).setOnClickListener(this);
        findViewById(R.id.tracker).setOnClickListener(this);
        findViewById(R.id.gpson).setOnClickListener(this);
        tvDistance = (TextView) findViewById(R.id.tvdance);
        // Stays hidden until drawLine has both a device marker and a phone fix.
        tvDistance.setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);

        // Any touch on the map counts as a drag and stops auto-centring until the device or phone
        // button clears isDragMap.
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {

                isDragMap = true;
            }
        });
        // Tapping the map hides the info window and clears isInfoShow, so later device refreshes
        // stop reopening it; a marker tap toggles it back on.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (infoWindow != null) {
                    mBaiduMap.hideInfoWindow(infoWindow);
                    isInfoShow = false;
                }
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {

            }
        });
        //指南针
        uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        mBaiduMap.setCompassPosition(new Point(60, 160));

        //icon旋转
        rotate = new RotateAnimation(0, 360);
        rotate.setDuration(3000);
    }

    //定位初始化
    private void myLocationMarker() {
        // Runtime permission applies from API 23. Both fine and coarse must already be granted to
        // skip the request, and the answer arrives in onRequestPermissionsResult under
        // LOCATION_PERMISSION_REQUEST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0系统动态申请权限
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_REQUEST);

            } else {
                //权限已经有了
                getLocation();
            }
        } else {
            //6.0系统以下，直接执行方法
            getLocation();
        }
    }

    //获取本地定位信息
    private void getLocation() {
        //手机定位
        myLocationMap.initLocation(handlerLoc);
        //开启方向传感器
        myOrientationListener = new MyOrientationListener(getApplicationContext());
        // The listener only stores and applies the heading; start is called on it only from
        // myPhoneLocation.
        myOrientationListener
                .setOnOrientationListener(new MyOrientationListener.OnOrientationListener() {
                    @Override
                    public void onOrientationChanged(float x) {
                        // A sensor reading of 100 gives a rotation of 55, and a reading of 30 wraps
                        // to 345.
                        myCurrentX = x - 45;
                        if (myCurrentX < 0) {
                            myCurrentX += 360;
                        }
                        if (myMarker != null) {

                            myMarker.setRotate(myCurrentX);
                        }
                    }
                });

    }

    /**
     * 画两点之间的线
     */
    private void drawLine() {
        // Requires location to be set and does nothing until deviceMarker is; it runs on every
        // phone fix from myLocation and redraws the line from device to phone with the distance
        // text.
        if (deviceMarker == null) return;
        tvDistance.setVisibility(View.VISIBLE);
        // Both endpoints are rebuilt on each call: the device marker's current position first,
        // then the latest phone fix.
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(deviceMarker.getPosition());
        points.add(new LatLng(location.getLat(), location.getLon()));
        // The distance text comes from PositionUtil for the device position to the phone position
        // and is shown exactly as returned.
        String distance = PositionUtil.getInstance().getDistance(deviceMarker.getPosition().latitude, deviceMarker.getPosition().longitude, location.getLat(), location.getLon());
        // The polyline overlay is added once and afterwards only has its points replaced, so
        // repeated fixes do not stack lines on the map.
        if (polyline == null) {
            //设置折线的属性
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(5)
                    .color(getResources().getColor(R.color.ind_red))
                    .dottedLine(false)
                    .points(points);
            //在地图上绘制折线
            polyline = (Polyline) mBaiduMap.addOverlay(polylineOptions);
        } else {
            polyline.setPoints(points);
        }

        tvDistance.setText(distance);
    }

    /**
     * 设备定位
     */
    private void deviceLocation() {
        // Does nothing until deviceMarker exists, after the first device refresh. Clearing isPhone
        // makes device refreshes the ones that re-centre the map.
        if (deviceMarker == null) return;
        isDragMap = false;
        isPhone = false;
        panTo(deviceMarker.getPosition());
    }

    /**
     * 手机定位
     */
    private void myPhoneLocation() {
        // myOrientationListener exists only after getLocation ran, which needs location permission
        // to have been granted; without it the button does nothing.
        if (myOrientationListener == null) return;
        isDragMap = false;
        isPhone = true;
        // Once isPhone is true, later fixes re-centre the map through myLocation; if a fix already
        // exists the map jumps to it at once.
        myOrientationListener.start();
        myLocationMap.start();
        if (location != null) {

            LatLng ll = new LatLng(location.getLat(), location.getLon());
            panTo(ll);
        }

    }

    /**
     * 本地图标定位
     */
    private void myLocation() {

        // Runs on every fix from handlerLoc: each fix re-sends the location-layer data and
        // configuration, redraws the device line, then creates the phone marker once and
        // afterwards only moves and turns it.
        if (location != null) {
            LatLng ll = new LatLng(location.getLat(), location.getLon());
            MyLocationData locData = new MyLocationData.Builder()
                    .latitude(location.getLat())
                    .longitude(location.getLon()).build();
            //设置定位数据
            mBaiduMap.setMyLocationData(locData);

            BitmapDescriptor loc = BitmapDescriptorFactory.fromResource(R.drawable.dir);
            MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, loc);
            mBaiduMap.setMyLocationConfigeration(config);
            drawLine();
            BitmapDescriptor upIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_dir);
            //构建MarkerOption，用于在地图上添加Marker
            MarkerOptions option = new MarkerOptions()
                    .position(ll)
                    .icon(upIcon)
                    .draggable(false)
                    .rotate(myCurrentX);
            //在地图上添加Marker，并显示
            if (myMarker == null) {

                myMarker = (Marker) mBaiduMap.addOverlay(option);
            } else {
                myMarker.setPosition(ll);
                myMarker.setRotate(myCurrentX);
            }

            // A phone fix re-centres only in phone mode and while no touch has set isDragMap;
            // device refreshes use the opposite isPhone check in getLocationByLL, so only one
            // source follows at a time.
            if (!isDragMap && isPhone) {

                panTo(ll);
            }
        }
    }


    private void getLocationByLL(Device d) {


        // A fresh marker view is inflated on each refresh, but addMapMarker turns it into a bitmap
        // only when it creates the marker, so later refreshes move the marker without redrawing
        // its icon.
        iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
        LatLng point = new LatLng(d.getNewlat(), d.getNewlon());

        ImageView iv = (ImageView) iconView.findViewById(R.id.icon_mk);
        // The icon state is online for any casing of true, while the title below matches only the
        // exact strings True and False; for example TRUE gives the online icon but the nodw text
        // and leaves isOnline false.
        String state = d.getIsOnline().toLowerCase().equals("true") ? "online" : "offline";
        iv.setImageBitmap(mapUtil.getIconByDir(this, d.getDir(), d.getIcotype(), state));
        TextView title = (TextView) iconView.findViewById(R.id.mk_title);
        title.setText(d.getGpsname());

        StringBuilder titleText = new StringBuilder(d.getGpsname() + " ");
        if (d.getIsOnline().equals("True")) {

            titleText.append(getString(R.string.online));
            // isOnline is true only for exactly True, and sendCmd refuses commands otherwise.
            isOnline = true;
        } else if (d.getIsOnline().equals("False")) {

            titleText.append(getString(R.string.offline));
            isOnline = false;
        } else {

            titleText.append(getString(R.string.nodw));
            isOnline = false;
        }
        titleText.append(" " + getString(R.string.battery) + ":" + d.getVol() + "%");
        // The screen title shows the device name, its status word and the battery percentage from
        // getVol.
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(titleText);


        // The marker must exist before its extra info is set, which addMapMarker ensures on the
        // first call.
        addMapMarker(point, iconView);

        Bundle b = new Bundle();

        b.putSerializable("device", d);
        deviceMarker.setExtraInfo(b);
        // A new InfoWindow replaces the field on each refresh, so the map click and marker toggle
        // act on the latest one.
        if (isInfoShow) {
            infoWindow = showInfo(point, d);
            mBaiduMap.showInfoWindow(infoWindow);
        }


        // Device refreshes re-centre only while not in phone mode and not after a touch;
        // deviceLocation clears both flags.
        if (!isDragMap && !isPhone) {
            panTo(point);
        }

    }

    /**
     * Moves only the map centre, keeping the current zoom.
     */
    private void panTo(LatLng ll) {
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(ll);
        mBaiduMap.setMapStatus(msu);
    }

    //自定义infowindow信息弹出框
    private InfoWindow showInfo(LatLng ll, Device d) {
        // Builds a fresh popup view from the device each time and, as a side effect, writes the
        // address line into tvAddre on the main screen, using the loading text while the device
        // has no address.
        String diffStr = "";
        popUpView = LayoutInflater.from(this).inflate(R.layout.popups, null);

        String loading = getString(R.string.loading);
        String addre = !ExampleUtil.isEmpty(d.getAddre()) ? d.getAddre() : loading;
        tvAddre.setText(getString(R.string.addre) + ":" + addre);

        ((TextView) popUpView.findViewById(R.id.PoiName)).setText(getString(R.string.device_name) + ":" + d.getGpsname());
        StringBuilder statusText = new StringBuilder(" ");
        if (d.getIsOnline().equals("True")) {

            statusText.append(getString(R.string.online));
        } else if (d.getIsOnline().equals("False")) {

            statusText.append(getString(R.string.offline));
        } else {

            statusText.append(getString(R.string.nodw));
        }
        statusText.append(" " + d.getVol() + "%");
        // The direction text is derived by mapUtil from the speed, heading and online state.
        String dir = mapUtil.getDirectionIcon(d.getSpeed(), d.getDir(), d.getIsOnline());
        String now = "";
        // If formatting the current time throws, now stays empty and the elapsed-time suffix is
        // left off.
        try {
            now = mapUtil.dateToStr(new Date());
        } catch (Exception e) {
        }
        if (!ExampleUtil.isEmpty(now)) {
            // The gap between the device's GPS time and now is appended after the speed inside
            // brackets; an empty result adds nothing.
            diffStr = mapUtil.diffStr(d.getGpstime(), now);
            if (!ExampleUtil.isEmpty(diffStr)) {
                diffStr = "(" + diffStr + ")";
            }
        }

        ((TextView) popUpView.findViewById(R.id.txtSta)).setText(statusText.toString());
        ((TextView) popUpView.findViewById(R.id.tvspeed)).setText(getString(R.string.speed) + ":" + d.getSpeed() + "km/h" + diffStr);
        ((TextView) popUpView.findViewById(R.id.tvdir)).setText(getString(R.string.dir) + ":" + dir);
        ((TextView) popUpView.findViewById(R.id.tvsta)).setText(getString(R.string.status) + ":" + d.getStatus());
        // getIslac is read as 1-based: a value of 1 selects the first entry of location_type_v and
        // 2 the second, so it must lie between 1 and the array length.
        String[] locationTypes = getResources().getStringArray(R.array.location_type_v);
        ((TextView) popUpView.findViewById(R.id.tvislac)).setText(getString(R.string.location_type) + ":" + locationTypes[d.getIslac() - 1]);
        ((TextView) popUpView.findViewById(R.id.tvgpstime)).setText(getString(R.string.gpstime) + ":" + d.getGpstime());
        ((TextView) popUpView.findViewById(R.id.tvitvtime)).setText(getString(R.string.itvtime) + ":" + d.getItvtime());


        //创建InfoWindow
        return new InfoWindow(popUpView, ll, -47);
    }


    /**
     * Creates the device marker on first use from the view drawn to a bitmap and registers the
     * marker click listener once; later calls only move the existing marker.
     */
    private void addMapMarker(LatLng point, View view) {


        //构建MarkerOption，用于在地图上添加Marker
        if (deviceMarker == null) {

            BitmapDescriptor upIcon = BitmapDescriptorFactory.fromBitmap(mapUtil.getViewBitmap(view));
            MarkerOptions option = new MarkerOptions()
                    .position(point)
                    .icon(upIcon)
                    .zIndex(9)
                    .draggable(true);
            //在地图上添加Marker，并显示
            deviceMarker = (Marker) mBaiduMap.addOverlay(option);
            // Each tap flips isInfoShow and either rebuilds the window from the Device stored in
            // deviceMarker's extras, placed at the tapped marker's position, or hides the current
            // window.
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    isInfoShow = !isInfoShow;

                    if (isInfoShow) {
                        Device d = (Device) deviceMarker.getExtraInfo().getSerializable("device");

                        infoWindow = showInfo(marker.getPosition(), d);
                        mBaiduMap.showInfoWindow(infoWindow);
                    } else {

                        mBaiduMap.hideInfoWindow(infoWindow);
                    }

                    return false;
                }
            });
        } else {
            deviceMarker.setPosition(point);
        }

    }


    /**
     * 加载设备
     *
     * @param isCatch 是否缓存
     */
    private void loadDevices(boolean isCatch) {

        // Asks for page 1 with a page size of 1 for the device keyed by currImei, with mapType set
        // to BAIDU; isCatch is true only for the first load from initDatas and false for the timed
        // refreshes.
        String params = "sortID=" + currImei + "&pageindex=1&pagesize=1&mapType=" + MapType.BAIDU.toString();
        // Results come back on handler as a what 1 message.
        deviceImple.loadDevices(params, isCatch, handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {

            // Only the first result, fine location, is checked; if it is denied a toast appears,
            // and phone location, the orientation sensor and the phone button stay inactive.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                getLocation();

            } else {
                ExampleUtil.showToast(getString(R.string.data_error), this);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.deviceloc:
                deviceLocation();
                break;
            case R.id.myloc:
                myPhoneLocation();
                break;
            case R.id.back:
                onBack();
                break;

            case R.id.panorma:
                // Street view needs a marker position, so before the first device refresh this
                // shows an error toast instead.
                if (deviceMarker != null) {
                    LatLng point = deviceMarker.getPosition();
                    Intent i = new Intent(this, StreetBdViewActivity.class);
                    i.putExtra("imei", currImei);
                    i.putExtra("lat", String.valueOf(point.latitude));
                    i.putExtra("lon", String.valueOf(point.longitude));
                    startActivity(i);
                } else {
                    ExampleUtil.showToast(getString(R.string.data_error), this);
                }

                break;

            case R.id.tracker:
                //使用高德导航
                if (mapUtil.isAvilible("com.autonavi.minimap")) {
                    if (deviceMarker != null) {
                        Device d = (Device) deviceMarker.getExtraInfo().getSerializable("device");
                        double lat = d.getLat();
                        double lon = d.getLon();

                        Gps g = PositionUtil.getInstance().gps84_To_Gcj02(lat, lon);
                        String uriString = "amapuri://route/plan/?sid=BGVIS1&slat=&slon=&sname=&did=&dlat=" + g.getWgLat()
                                + "&dlon=" + g.getWgLon() + "&dname=&dev=0&t=0";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                        startActivity(intent);
                        return;
                    }
                }
                //使用百度地图
                if (mapUtil.isAvilible("com.baidu.BaiduMap") && deviceMarker != null) {
                    Uri mUri = Uri.parse("geo:" + deviceMarker.getPosition().latitude + "," + deviceMarker.getPosition().longitude);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    startActivity(mIntent);
                    return;
                }
                ExampleUtil.showToast(getString(R.string.uninstall_nav), this);
                break;
            case R.id.gpson:
                // GPSON is sent with empty content; sendCmd refuses it unless the last refresh
                // marked the device online.
                sendCmd("GPSON", "");
                break;
            default:
                break;
        }
    }

    /**
     * 卫星地图切换
     */
    public void onSwitchMapType(View view) {
        // The button's own background tells the current state: a satellite icon means the map is
        // normal now, so it turns satellite and the icon flips to normal, and the reverse; a rid
        // of 0 from a failed lookup takes the normal branch.
        int rid = getV7ImageResourceId(view);
        //地图类型切换
        if (rid == R.drawable.map_type_satellite) {

            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            view.setBackgroundResource(R.drawable.map_type_normal);
        } else {

            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            view.setBackgroundResource(R.drawable.map_type_satellite);
        }
    }


    /**
     * 获取v7包中控件的背景图片id
     */
    public static int getV7ImageResourceId(View view) {
        // Reads the background resource id recorded by the AppCompat background helper through
        // reflection: it looks for mBackgroundTintHelper among the fields declared directly on the
        // view's runtime class, then for mBackgroundResId inside that helper, and returns 0 when
        // either field is absent.
        int rid = 0;
        Class clz = view.getClass();

        Field[] fields = clz.getDeclaredFields();

        for (Field field : fields) {
            //AppCompatImageHelper  AppCompatTextHelper  AppCompatBackgroundHelper
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                try {
                    Object helper = field.get(view);
                    Field[] helperFields = helper.getClass().getDeclaredFields();
                    for (Field helperField : helperFields) {
                        if (helperField.getName().equals("mBackgroundResId")) {

                            helperField.setAccessible(true);
                            rid = helperField.getInt(helper);


                            Log.d("1111", "Image ResourceId:" + rid);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }

        return rid;
    }

    //在线指令
    private CommendImple commendImple;
    /**
     * Shared between sendCmd and the polling in getReslut, which dismiss it when the device
     * answers or polling runs out.
     */
    LoadingDialog loadingDialog = null;
    /**
     * Polls left for a command answer; it starts at 10, and each path that ends polling resets it
     * to 10 for the next command.
     */
    int gpsIndex = 10;

    /*
     * 发送指令到终端
     * */
    private void sendCmd(final String cmd, String content) {

        // isOnline reflects the last device refresh, so a command for a device not marked online
        // is refused without a network call.
        if (!isOnline) {
            ExampleUtil.showToast(getString(R.string.device_online_fail), this);
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
        loadingDialog.show();
        commendImple = CommendImple.getInstance(this);
        // content and the empty remote value go into the query string as they are.
        String params = "cmd=" + cmd + "&imei=" + currImei + "&content=" + content + "&remote=";
        commendImple.sendCommend(params, true, new CallbackReslut() {

            @Override
            public void onCallResultStr(String result) {

                try {
                    if (!ExampleUtil.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        // A reply counts as success only when the JSON has a success key set to
                        // true; a missing key is treated as failure.
                        Boolean success = json.has("success") && json.getBoolean("success");
                        if (success) {

                            // Polling trace: the first run takes gpsIndex from 10 to 9 and polls
                            // at once, then one poll follows every 2 seconds; after the tenth poll
                            // it is 0, so the eleventh run, about 20 seconds in, dismisses the
                            // dialog and stops without an answer.
                            handlerCmd.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (gpsIndex <= 0) {
                                        gpsIndex = 10;
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();

                                        }
                                        handlerCmd.removeCallbacks(this);
                                        return;
                                    }
                                    gpsIndex--;
                                    getReslut(cmd);

                                    handlerCmd.postDelayed(this, 2000);
                                }
                            });
                        } else {
                            ExampleUtil.showToast(getString(R.string.data_res_error), MainActivity.this);
                        }
                    } else {

                        ExampleUtil.showToast(getString(R.string.not_data), MainActivity.this);
                    }
                } catch (JSONException e) {

                    ExampleUtil.showToast(getString(R.string.data_res_error), MainActivity.this);
                }
            }
        });


    }

    /**
     * Carries the command polling runnable; getReslut and onDestroy clear everything posted on it.
     */
    private Handler handlerCmd = new Handler();

    private void getReslut(final String cmd) {

        // Each poll asks, uncached, for results of this command for this IMEI and the current
        // user's uid.
        String params = "imei=" + currImei + "&cmd=" + cmd + "&uid=" + userImple.getUid();
        commendImple.loadCommend(params, false, new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);

                // Only what 1 with a list is handled; other messages are ignored and polling
                // continues.
                if (msg.what == 1 && msg.obj != null) {

                    List<Commend> commendList = (List<Commend>) msg.obj;
                    if (commendList.size() > 0) {

                        for (Commend cm : commendList) {
                            // A command counts as answered only when both isOK and isRevice are
                            // true; that ends the wait by dismissing the dialog, stopping the
                            // polling and resetting gpsIndex to 10.
                            if (cm.isOK() && cm.isRevice()) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();

                                }
                                handlerCmd.removeCallbacksAndMessages(null);
                                gpsIndex = 10;
                                return;
                            }
                        }

                    }else{
                        // An empty list shows a toast on each poll while polling goes on.
                        ExampleUtil.showToast(getString(R.string.not_data), MainActivity.this);
                    }
                }
            }
        });
    }
}
