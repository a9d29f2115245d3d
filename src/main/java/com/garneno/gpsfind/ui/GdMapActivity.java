/*
 * Shows one tracked device and the phone's own position on an AMap map, and refreshes the device
 * every ten seconds. A one-second countdown calls loadDevices, and the device list comes back
 * through handler to getLocationByLL, which updates the device marker, the title bar and the info
 * window. Location fixes arrive through handlerLoc and move the phone marker and the red distance
 * line, while the orientation sensor and the camera bearing rotate its icon. The flags isDragMap
 * and isPhone decide whether the camera follows the device, the phone or neither. The GPSON button
 * sends a command and then polls for its answer every two seconds.
 */
package com.garneno.gpsfind.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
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
import com.garneno.gpsfind.utils.MapImageCache;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.view.InfoWinAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the layout giving these view ids, including a click on R.id.back. The id is wired
 * twice, once in onCreate and once in initView.
 */
public class GdMapActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int PRIVATE_CODE = 1315;
    private static final int LOCATION_PERMISSION_REQUEST = 100;//地图权限
    /**
     * Phone heading in degrees, 0 to 360, after the sensor offset. It rotates the mylocation arrow
     * in setMyLocationIcon.
     */
    private float myCurrentX = 0f;
    /**
     * The single device marker, created on the first device update. Most device actions return
     * early while it is null.
     */
    private Marker deviceMarker = null;
    private View iconView = null, popUpView;
    private boolean isFirst = true;
    private GPSLocation location = null;
    /**
     * IMEI from the launching intent's "imei" extra. It goes into every device and command
     * request.
     */
    private String currImei = "";
    /**
     * Runs the one-second refresh countdown. onDestroy clears it.
     */
    private Handler handlerTime = new Handler();
    /**
     * Seconds left until the next device reload. It counts down from 10 to 1, then wraps.
     */
    private int index = 10;
    /**
     * When true, each device update rebuilds the popup and reopens the info window. A map click
     * near the marker flips it.
     */
    private boolean isInfoShow = true;
    /**
     * isDragMap is set by any map touch and stops auto-panning. isPhone makes the camera follow
     * the phone instead of the device. Both are cleared by the two locate buttons.
     */
    private boolean isDragMap = false, isPhone = false;
    private TextView tvResh, tvAddre, tvDistance;
    private DeviceImple deviceImple;
    private MapView mapView;
    private AMap aMap;
    private UserImple userImple;
    MapIconUtil mapUtil;
    UiSettings uiSettings = null;
    /**
     * Online state from the last device update, set only for the exact text "True". sendCmd
     * refuses to send while it is false.
     */
    private boolean isOnline = false;
    /**
     * Built once by the first showInfo call. Later calls reuse its view.
     */
    private InfoWinAdapter infoWinAdapter = null;
    private boolean isMarker = true;
    /**
     * Root of the local tile cache. The overlay checks files under it through MapImageCache and
     * saveFile writes them.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/amapdemo/Cache/";

    /**
     * A click counts as "on the marker" when it lies within 0.0001 degrees of the marker on both
     * latitude and longitude. For example, with the marker at 30.00000 latitude, a click at
     * 30.00005 matches and a click at 30.0002 does not.
     */
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (deviceMarker != null) {
                LatLng position = deviceMarker.getPosition();
                // 点击设备标记附近时切换信息窗
                if (position.latitude + 0.0001 > latLng.latitude && position.latitude - 0.0001 < latLng.latitude
                        && position.longitude + 0.0001 > latLng.longitude && position.longitude - 0.0001 < latLng.longitude) {
                    // A flag that becomes true hides the window and a flag that becomes false
                    // shows it. A click away from the marker closes an open window and puts the
                    // flag back to true.
                    isInfoShow = !isInfoShow;
                    if (isInfoShow) {
                        deviceMarker.hideInfoWindow();
                    } else {
                        deviceMarker.showInfoWindow();
                    }
                } else if (deviceMarker.isInfoWindowShown()) {
                    deviceMarker.hideInfoWindow();
                    isInfoShow = true;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_map);
        mapView = (MapView) findViewById(R.id.gdView);
        // MapView needs the saved state before getMap is called in initView.
        mapView.onCreate(savedInstanceState);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        // Storage write access is for the tile cache under ALBUM_PATH. onRequestPermissionsResult
        // only acts on LOCATION_PERMISSION_REQUEST, so this request's outcome changes nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mStringArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (String str : mStringArray) {
                if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(mStringArray, 101);
                }
            }
        }
        initView();

    }

    /**
     * 初始化AMap对象
     */
    private void initView() {
        // The guard keeps listeners and camera setup from being added twice if initView runs
        // again.
        if (aMap == null) {
            aMap = mapView.getMap();
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(15);
            aMap.moveCamera(cameraUpdate);
            // Any touch, even a tap, stops auto-follow until deviceLocation or myPhoneLocation
            // clears isDragMap.
            aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
                @Override
                public void onTouch(MotionEvent motionEvent) {
                    isDragMap = true;
                }
            });
            uiSettings = aMap.getUiSettings();
            aMap.setOnMapClickListener(mapClickListener);
            // Only the phone icon depends on the bearing, so camera changes are ignored until
            // myMarker exists.
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (myMarker == null) return;
                    // The view is rotated opposite to the map. A bearing of 30 gives 330, and a
                    // bearing of 0 gives 360. The check below only matters for bearings above 360.
                    cameraBearing = cameraPosition.bearing;
                    cameraBearing = 360 - cameraBearing;
                    if (cameraBearing < 0) cameraBearing = 360f;
                    setMyLocationIcon();
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                }
            });
        }
        tvResh = (TextView) findViewById(R.id.resh);
        tvResh.setBackgroundColor(getResources().getColor(R.color.line_color));
        tvResh.getBackground().setAlpha(80);
        findViewById(R.id.myloc).setOnClickListener(this);
        findViewById(R.id.deviceloc).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        tvAddre = (TextView) findViewById(R.id.txtAddre);
        findViewById(R.id.panorma).setOnClickListener(this);
        findViewById(R.id.tracker).setOnClickListener(this);
        findViewById(R.id.gpson).setOnClickListener(this);
        tvDistance = (TextView) findViewById(R.id.tvdance);
        tvDistance.setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);
        userImple = UserImple.getInstance(this);
        // With the GOOGLE map type, the base map's labels are hidden and a remote tile layer is
        // put beneath the markers. The "m" layer is used first, as in normal mode.
        if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
            aMap.showMapText(false);
            uiSettings.setLogoBottomMargin(-60);
            uiSettings.setLogoLeftMargin(-50);
            addRemoteOverlay("m");
        }
        // Must run after the views above are found, because the countdown writes to tvResh and
        // device updates write to tvAddre.
        initDatas();
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // The getInstance calls return shared helpers, and each is passed this activity.
        deviceImple = DeviceImple.getInstance(GdMapActivity.this);
        myLocationMap = MyLocationMap.getInstance(GdMapActivity.this, MapType.GAODE);
        mapUtil = MapIconUtil.getInstance(GdMapActivity.this);
        currImei = getIntent().getStringExtra("imei");
        // Location starts here, or after the permission grant in onRequestPermissionsResult.
        myLocationMarker();
        loadDevices(true);
        // Each tick shows index and then decrements it. The tick that shows 1 sets index to 11,
        // reloads without the isRef flag, and then decrements to 10. So the label runs 10, 9, … 1
        // and a reload happens about every ten seconds.
        handlerTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvResh.setText(String.format(getString(R.string.resh_str), index));
                if (index <= 1) {
                    index = 11;
                    loadDevices(false);
                }
                index--;
                handlerTime.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void loadDevices(boolean isRef) {
        // Asks for page 1 with page size 1 for the device keyed by currImei. The mapType parameter
        // always sends the GOOGLE value, whatever map is in use. The reply arrives on handler.
        String params = "sortID=" + currImei + "&pageindex=1&pagesize=1&mapType=" + MapType.GOOGLE.toString();
        deviceImple.loadDevices(params, isRef, handler);
    }

    /**
     * 我的位置
     */
    private void myLocationMarker() {
        //开启定位
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fine and coarse grants are needed. If either is missing, both are requested
            // together. Below Android 6.0, install-time grants apply, so location starts directly.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                getLocation();
            } else {
                // Android6.0及以上系统 动态申请权限
                String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                ActivityCompat.requestPermissions(this, perms, LOCATION_PERMISSION_REQUEST);// 自定义常量,任意整型
            }
        } else {
            getLocation();
        }
    }

    /**
     * 获取定位权限后，初始我的位置组件
     */
    private void getLocation() {
        // Fixes are posted to handlerLoc with what 0. The orientation listener is created here but
        // only started by myPhoneLocation. Until the user taps myloc, myOrientationListener stays
        // non-null yet silent.
        myLocationMap.initLocation(handlerLoc);
//方向
        myOrientationListener = new MyOrientationListener(getApplicationContext());
        //实现监听接口
        myOrientationListener.setOnOrientationListener(new MyOrientationListener.OnOrientationListener() {
            @Override
            public void onOrientationChanged(float x) {
                // The sensor value is offset by 45 and wraps below 0: x=30 gives 345, x=100 gives 55.
                myCurrentX = x - 45;
                if (myCurrentX < 0) {
                    myCurrentX += 360f;
                }
                setMyLocationIcon();
            }
        });
    }

    /**
     * A fresh view is inflated on every call, so the two rotations are applied to a clean layout
     * each time. mydir follows the inverted camera bearing and mylocation follows the phone
     * heading.
     */
    private void setMyLocationIcon() {
        if (myMarker == null) return;
        myIconLocation = LayoutInflater.from(GdMapActivity.this).inflate(R.layout.layout_lp_dir, null);
        myIconLocation.findViewById(R.id.mydir).setRotation(cameraBearing);
        myIconLocation.findViewById(R.id.mylocation).setRotation(myCurrentX);
        myMarker.setIcon(BitmapDescriptorFactory.fromView(myIconLocation));
    }

    /**
     * 距离
     */
    private Polyline polyline = null;

    /**
     * Needs location to be set; does nothing until deviceMarker is. One red polyline at z-index
     * 1000 is created once and then only gets new end points.
     */
    private void drawLine() {
        if (deviceMarker == null) return;
        tvDistance.setVisibility(View.VISIBLE);
        // The line runs from the device marker to the latest phone fix. location is always set
        // when this runs, because myLocation calls it only after its own null check.
        List<LatLng> latLngs = new ArrayList<LatLng>();
        latLngs.add(deviceMarker.getPosition());
        latLngs.add(new LatLng(location.getLat(), location.getLon()));

        // The distance text comes formatted from PositionUtil and is shown as is in tvDistance.
        String distance = PositionUtil.getInstance().getDistance(
                deviceMarker.getPosition().latitude,
                deviceMarker.getPosition().longitude,
                location.getLat(), location.getLon()
        );
        if (polyline == null) {
            PolylineOptions polylineOptions = new PolylineOptions().width(5).
                    color(getResources().getColor(R.color.ind_red))
                    .zIndex(1000);
            polylineOptions.setPoints(latLngs);
            polyline = aMap.addPolyline(polylineOptions);
        } else {
            polyline.setPoints(latLngs);
        }
        tvDistance.setText(distance);
    }

    /**
     * 定位设备
     */
    private void deviceLocation() {
        // Does nothing until deviceMarker is set. Clearing isDragMap and isPhone makes later device
        // updates follow the device again.
        if (deviceMarker == null) return;
        uiSettings.setCompassEnabled(false);
        isDragMap = false;
        isPhone = false;
        panTo(deviceMarker.getPosition());
    }

    /**
     * 我的位置
     */
    private void myPhoneLocation() {
        // The listener only exists after location permission led to getLocation. Without it, the
        // button does nothing.
        if (myOrientationListener == null) return;
        uiSettings.setCompassEnabled(true);
        isDragMap = false;
        isPhone = true;
        // Both the sensor and location updates are started on demand here. The camera moves at
        // once only if a fix has already arrived. Otherwise the next fix pans it, through
        // myLocation, because isPhone is now true.
        myOrientationListener.start();
        myLocationMap.start();
        if (location != null) {
            panTo(new LatLng(location.getLat(), location.getLon()));
        }
    }

    /**
     * Phone-position marker, created on the first fix.
     */
    private Marker myMarker = null;
    private View myIconLocation;
    /**
     * Inverted camera bearing used for the direction view. It starts at 360, so the first icon is
     * unrotated.
     */
    private float cameraBearing = 360f;

    /**
     * 我的坐标
     */
    private void myLocation() {
        // A null fix is ignored, so no marker or line is drawn until handlerLoc delivers one.
        if (location != null) {
            LatLng latLng = new LatLng(location.getLat(), location.getLon());
            // The first marker gets an unrotated icon centred on the fix. Later fixes move it and
            // rebuild the icon with the current rotations.
            if (myMarker == null) {
                myIconLocation = LayoutInflater.from(GdMapActivity.this).inflate(R.layout.layout_lp_dir, null);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromView(myIconLocation);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .icon(icon)
                        .anchor(0.5f, 0.5f)
                        .draggable(false);
                myMarker = aMap.addMarker(markerOptions);
            } else {
                myMarker.setPosition(latLng);
                setMyLocationIcon();
            }
            drawLine();
            // The camera follows the phone only in phone mode and when the user hasn't touched the
            // map since the last locate button.
            if (!isDragMap) {
                if (isPhone) {
                    panTo(latLng);
                }
            }
        }
    }


    /**
     * 设备
     */
    private void getLocationByLL(Device item) {
        // The marker view is rebuilt on every update, but addMapMarker only uses it to create the
        // marker. Later updates just move the existing marker.
        iconView = LayoutInflater.from(GdMapActivity.this).inflate(R.layout.layout_marker, null);
        LatLng latLng = new LatLng(item.getNewlat(), item.getNewlon());
        ImageView ivIcon = (ImageView) iconView.findViewById(R.id.icon_mk);
        // The icon test is case-insensitive, while the text test below needs exactly "True" or
        // "False". For example, "TRUE" gives the online icon but the nodw text and isOnline false.
        String status = item.getIsOnline().toLowerCase().equals("true") ? "online" : "offline";
        ivIcon.setImageBitmap(mapUtil.getIconByDir(GdMapActivity.this, item.getDir(), item.getIcotype(), status));
        TextView title = (TextView) iconView.findViewById(R.id.mk_title);
        title.setText(item.getGpsname());
        StringBuilder sb = new StringBuilder(item.getGpsname() + " ");
        if (item.getIsOnline().equals("True")) {
            sb.append(getString(R.string.online));
            isOnline = true;
        } else if (item.getIsOnline().equals("False")) {
            sb.append(getString(R.string.offline));
            isOnline = false;
        } else {
            sb.append(getString(R.string.nodw));
            isOnline = false;
        }
        sb.append(" " + getString(R.string.battery) + ":" + item.getVol() + "%");
        TextView tv = findViewById(R.id.title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(sb);
        // showInfo must run before addMapMarker, because addMapMarker may open the window that
        // showInfo's adapter supplies. On the very first update, showInfo builds the adapter
        // before the marker exists.
        if (isInfoShow) {
            showInfo(item);
        }
        addMapMarker(latLng, iconView);
        // The Device is kept on the marker so the tracker button can read its raw lat/lon later.
        deviceMarker.setObject(item);
        // The device is followed unless the user touched the map or switched to phone mode.
        if (!isDragMap && !isPhone) {
            panTo(latLng);
        }
    }


    /**
     * Recentres the camera without animation and keeps the current zoom.
     */
    private void panTo(LatLng latLng) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
        aMap.moveCamera(cameraUpdate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled here. The storage request from onCreate is ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {//地图权限
            // Only the first result, fine location, is checked before location starts.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                getLocation();
            } else {
                ExampleUtil.showToast(getString(R.string.data_error), GdMapActivity.this);
            }
        }
    }


    /**
     * 添加设备标记
     */
    private void addMapMarker(LatLng latLng, View view) {
        // The icon is a bitmap of the first view passed in. Later calls only move the marker. The
        // marker is draggable, and the click handler compares clicks with its current position.
        if (deviceMarker == null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mapUtil.getViewBitmap(view));
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .setInfoWindowOffset(0, 60)
                    .icon(icon)
                    .visible(true)
                    .infoWindowEnable(true)
                    .draggable(true);
            deviceMarker = aMap.addMarker(markerOptions);
        } else {
            deviceMarker.setPosition(latLng);
        }
        // The window opens again on every update while isInfoShow is true.
        if (isInfoShow)
            deviceMarker.showInfoWindow();
    }

    /**
     * 显示标签
     */
    private void showInfo(Device item) {

        // Fills the info-window view with the device's name, status, battery, speed, direction,
        // status, location type, GPS time and interval. The location type is looked up in the
        // location_type_v array at getIslac() minus 1, so a value of 1 picks the first entry.
        if (infoWinAdapter == null) {
            popUpView = LayoutInflater.from(GdMapActivity.this).inflate(R.layout.popups, null);
            infoWinAdapter = new InfoWinAdapter(popUpView);
        } else {
            // On later calls the view comes from the adapter for the current marker, and the call
            // stops if no marker exists yet.
            if (deviceMarker == null) return;
            popUpView = infoWinAdapter.getInfoWindow(deviceMarker);
        }
        String loading = getString(R.string.loading);
        // The address line outside the popup shows the loading text until the device reports a
        // non-empty address.
        String add = ExampleUtil.isEmpty(item.getAddre()) ? loading : item.getAddre();
        tvAddre.setText(getString(R.string.addre) + ":" + add);
        TextView popuText = (TextView) popUpView.findViewById(R.id.PoiName);
        popuText.setText(getString(R.string.device_name) + ":" + item.getGpsname());
        StringBuilder sb = new StringBuilder(" ");
        if (item.getIsOnline().equals("True")) {
            sb.append(getString(R.string.online));
        } else if (item.getIsOnline().equals("False")) {
            sb.append(getString(R.string.offline));
        } else {
            sb.append(getString(R.string.nodw));
        }
        sb.append(" " + item.getVol() + "%");

        // The direction text is built from speed, direction and online state together.
        String direction = mapUtil.getDirectionIcon(item.getSpeed(), item.getDir(), item.getIsOnline());

        // The age suffix is left out when the current time can't be formatted or when diffStr
        // returns empty. Otherwise it is wrapped in parentheses after the speed.
        String diffStr = "";
        String nowStr = "";
        try {
            nowStr = mapUtil.dateToStr(new Date());
        } catch (Exception ex) {
        }
        if (!ExampleUtil.isEmpty(nowStr)) {
            diffStr = mapUtil.diffStr(item.getGpstime(), nowStr);
            if (!ExampleUtil.isEmpty(diffStr)) {
                diffStr = "(" + diffStr + ")";
            }
        }
        ((TextView) popUpView.findViewById(R.id.txtSta)).setText(sb.toString());
        ((TextView) popUpView.findViewById(R.id.tvspeed)).setText(getString(R.string.speed) + ":" + item.getSpeed() + "km/h" + diffStr);
        ((TextView) popUpView.findViewById(R.id.tvdir)).setText(getString(R.string.dir) + ":" + direction);
        ((TextView) popUpView.findViewById(R.id.tvsta)).setText(getString(R.string.status) + ":" + item.getStatus());
        // islac
        String[] locationTypes = getResources().getStringArray(R.array.location_type_v);
        ((TextView) popUpView.findViewById(R.id.tvislac)).setText(getString(R.string.location_type) + ":" + locationTypes[item.getIslac() - 1]);
        ((TextView) popUpView.findViewById(R.id.tvgpstime)).setText(getString(R.string.gpstime) + ":" + item.getGpstime());
        ((TextView) popUpView.findViewById(R.id.tvitvtime)).setText(getString(R.string.itvtime) + ":" + item.getItvtime());
        // The adapter is set again on each call, so the map uses the view that was just filled.
        aMap.setInfoWindowAdapter(infoWinAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.myloc:
                myPhoneLocation();
                break;
            case R.id.deviceloc:
                deviceLocation();
                break;
            case R.id.panorma:
                // The panorama screen receives the IMEI and the converted coordinates as strings.
                if (deviceMarker != null) {
                    LatLng latLng = deviceMarker.getPosition();
                    // The Baidu panorama takes BD09; the marker stands at GCJ-02.
                    Gps bd09 = PositionUtil.getInstance().gcj02_To_Bd09(latLng.latitude, latLng.longitude);
                    Intent intent = new Intent(GdMapActivity.this, StreetBdViewActivity.class);
                    intent.putExtra("imei", currImei);
                    intent.putExtra("lat", String.valueOf(bd09.getWgLat()));
                    intent.putExtra("lon", String.valueOf(bd09.getWgLon()));
                    startActivity(intent);
                } else {
                    ExampleUtil.showToast(getString(R.string.data_error), GdMapActivity.this);
                }
                break;
            case R.id.tracker:
                // The first navigation package found wins. With it installed but no device marker,
                // the code falls through to the toast without trying the second package.
                if (mapUtil.isAvilible("com.autonavi.minimap")) {
                    if (deviceMarker != null) {
                        // The route uses the raw lat/lon stored on the Device rather than the
                        // marker position. It converts them from WGS-84 to GCJ-02 and leaves the
                        // start point empty.
                        Device device = (Device) deviceMarker.getObject();
                        double lon = device.getLon();
                        double lat = device.getLat();
                        Gps point = PositionUtil.getInstance().gps84_To_Gcj02(lat, lon);
                        String stationName = "";
                        String endStation = "";
                        String uri = "amapuri://route/plan/?sid=BGVIS1&slat=" + "" + "&slon=" + "" + "&sname=" + stationName +
                                "&did=" + "" + "&dlat=" + point.getWgLat() + "&dlon=" + point.getWgLon() + "&dname=" + endStation + "&dev=0&t=0";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                        return;
                    }
                } else if (mapUtil.isAvilible("com.baidu.BaiduMap") && deviceMarker != null) {

                    // The second package gets a plain geo: URI built from the marker position as
                    // it stands.
                    Uri uri = Uri.parse("geo:" + deviceMarker.getPosition().latitude + "," + deviceMarker.getPosition().longitude);
                    Intent logMapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(logMapIntent);
                    return;
                }
                // Reached when neither package is installed, or when there is no device marker
                // yet.
                ExampleUtil.showToast(getString(R.string.uninstall_nav), GdMapActivity.this);
                break;
            case R.id.gpson:
                sendCmd("GPSON", "");
                break;
        }
    }

    /**
     * 切换地图类型
     */
    public void onSwitchMapType(View view) {
        // The button's current background tells the mode. A satellite background means switch to
        // satellite now, and the button then shows the normal icon. A result of 0, when reflection
        // fails, always falls to the normal branch.
        int id = getV7ImageResourceId(view);
        // With the GOOGLE type, switching adds another remote tile layer, y or m, instead of
        // changing the AMap base type.
        if (id == R.drawable.map_type_satellite) {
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

    /**
     * 通过反射读取控件当前背景的资源ID
     */
    public static int getV7ImageResourceId(View res) {
        // Reads the private background resource id kept by the view's tint helper.
        // getDeclaredFields covers only the view's own runtime class, so fields declared higher up
        // are not found.
        Field[] fields = res.getClass().getDeclaredFields();
        int resId = 0;
        for (Field field : fields) {
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                try {
                    Object helper = field.get(res);
                    // If the helper field holds null, this line throws a NullPointerException,
                    // which the IllegalAccessException catch does not handle.
                    Field[] helperFields = helper.getClass().getDeclaredFields();
                    for (Field helperField : helperFields) {
                        if (helperField.getName().equals("mBackgroundResId")) {
                            helperField.setAccessible(true);
                            resId = helperField.getInt(helper);
                            Log.d("1111", "Image ResourceId:" + resId);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns 0 when either field is missing or can't be read.
        return resId;
    }

    private MyLocationMap myLocationMap;
    private MyOrientationListener myOrientationListener;
    /**
     * A fix arrives as a GPSLocation in msg.obj with what 0. Other message codes are ignored.
     */
    private Handler handlerLoc = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                location = (GPSLocation) msg.obj;
                myLocation();
            }
        }
    };

    private CommendImple commendImple;
    LoadingDialog loadingDialog = null;
    /**
     * Poll budget for one command. Each poll uses one unit, and it is reset to 10 when polling
     * ends or the answer arrives.
     */
    int gpsIndex = 10;

    private void sendCmd(String cmd, String content) {
        // A command is refused unless the last device update said exactly "True".
        if (!isOnline) {
            ExampleUtil.showToast(getString(R.string.device_online_fail), GdMapActivity.this);
            return;
        }
        loadingDialog = new LoadingDialog(GdMapActivity.this);
        loadingDialog.setMessage(getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
        loadingDialog.show();
        commendImple = CommendImple.getInstance(GdMapActivity.this);
        // The content and remote fields are sent as given, here empty and blank.
        String params = "cmd=" + cmd + "&imei=" + currImei + "&content=" + content + "&remote=";
        commendImple.sendCommend(params, true, new CallbackReslut() {
            @Override
            public void onCallResultStr(final String result) {
                try {
                    if (ExampleUtil.isEmpty(result)) {
                        ExampleUtil.showToast(getString(R.string.not_data), GdMapActivity.this);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        // The first poll runs at once and then every two seconds. With gpsIndex at
                        // 10, there are ten polls at 0, 2, … 18 seconds. The tick at 20 seconds
                        // closes the dialog and resets the count if no answer came first.
                        handlerCmd.post(new Runnable() {
                            @Override
                            public void run() {
                                // At zero, the budget is reset and the dialog closed, so the next
                                // command starts fresh.
                                if (gpsIndex <= 0) {
                                    gpsIndex = 10;
                                    if (loadingDialog != null)
                                        loadingDialog.dismiss();
                                    handlerCmd.removeCallbacks(this);
                                    return;
                                }
                                gpsIndex--;
                                getReslut(cmd);
                                handlerCmd.postDelayed(this, 2000);
                            }
                        });

                    } else {
                        ExampleUtil.showToast(getString(R.string.data_res_error), GdMapActivity.this);
                    }
                } catch (JSONException ex) {
                    ExampleUtil.showToast(getString(R.string.data_res_error), GdMapActivity.this);

                }
            }
        });
    }

    /**
     * Runs the command polling. getReslut and onDestroy clear it.
     */
    private Handler handlerCmd = new Handler();

    private void getReslut(String cmd) {
        // Queries the command results for this IMEI, command and user. The answer is handled on a
        // fresh Handler.
        String params = "imei=" + currImei + "&cmd=" + cmd + "&uid=" + userImple.getUid();
        commendImple.loadCommend(params, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what==1 carries a List<Commend>. The command counts as answered when any item is
                // both isOK and isRevice, which closes the dialog, stops the polling and resets
                // gpsIndex.
                if (msg.what == 1 && msg.obj != null) {
                    List<Commend> items = (List<Commend>) msg.obj;
                    // An empty list shows a toast but does not stop polling. Polling keeps going
                    // until gpsIndex runs out.
                    if (items.size() > 0) {
                        for (Commend item : items) {
                            if (item.isOK() && item.isRevice()) {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                handlerCmd.removeCallbacksAndMessages(null);
                                gpsIndex = 10;
                                return;
                            }
                        }
                    } else {
                        ExampleUtil.showToast(getString(R.string.not_data), GdMapActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Device list replies carry what 1 and a List<Device>. Each item updates the same marker in
     * turn, so the last item decides the final position.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                List<Device> items = (List<Device>) msg.obj;
                for (Device item : items) {
                    getLocationByLL(item);
                }
            }
        }
    };

    /**
     * Each call adds a new overlay, and googleTileOverlay then holds the latest one.
     */
    private void addRemoteOverlay(final String lyrs) {
        // The three %d placeholders are filled in x, y, z order at the format call below. lyrs is
        // the layer code passed by callers ("m" at start and for normal, "y" for satellite) and
        // also names the cache folder.
        final String url = "http://tiles.example/vt/?lyrs=" + lyrs + "@194&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                .tileProvider(new UrlTileProvider(256, 256) {
                    @Override
                    public URL getTileUrl(int x, int y, int zoom) {
                        try {
                            // Tiles are cached as ALBUM_PATH/L<zoom+1>/<lyrs>/<quadkey>. For
                            // example, zoom 9 gives the folder "L10/m/".
                            String fileNamePath = String.format("L%02d/%s/", zoom + 1, lyrs);
                            String fileName = String.format("%s", TileXYToQuadKey(x, y, zoom));
                            String path = ALBUM_PATH + fileNamePath + fileName;
                            // On a cache hit, the file URL is returned and the network is skipped.
                            if (MapImageCache.getInstance().isBitmapExit(fileNamePath + fileName)) {
                                return new URL("file://" + path);
                            }
                            String fUrl = String.format(url, x, y, zoom);

                            // A non-200 reply gives a null stream, so getImageBitmap throws. The
                            // outer catch then makes this tile's URL null.
                            InputStream inputStream = getImageStream(fUrl);
                            Bitmap bitmap = getImageBitmap(inputStream);
                            try {
                                saveFile(bitmap, fileName, fileNamePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The tile is fetched once here to cache it, and the returned URL
                            // makes the map fetch it again. The save runs on its own thread, so
                            // the file may not exist yet when the next request for the same tile
                            // comes.
                            return new URL(fUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                })
                .diskCacheEnabled(false)
                .diskCacheDir("/storage/emulated/0/amap/OMCcache")
                .diskCacheSize(1024000)
                .memoryCacheEnabled(true)
                .memCacheSize(102400)
                .zIndex(-9999);
        // The disk cache above is off and only the memory cache is used, so repeat loads across
        // sessions rely on the files under ALBUM_PATH.
        googleTileOverlay = aMap.addTileOverlay(tileOverlayOptions);

    }

    private TileOverlay googleTileOverlay = null;

    /**
     * Builds the quadkey used as the cache file name, one digit per zoom level from the top bit
     * down. Each digit is 0 plus 1 for an x bit plus 2 for a y bit. For example, x=3, y=5 at level
     * 3 gives "213". Level 0 gives an empty string.
     */
    private String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        StringBuilder quadKey = new StringBuilder();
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
     * Reads the whole stream into one array, copying the collected bytes each time a chunk
     * arrives. A 5000-byte tile read as 4096 and then 904 ends as one 5000-byte array. Read errors
     * are caught, and decoding works on whatever was collected.
     */
    public Bitmap getImageBitmap(InputStream in) {
        int i = -1;
        byte[] buffer = new byte[4096];
        byte[] total = null;
        try {
            while ((i = in.read(buffer)) != -1) {
                byte[] temp = new byte[total == null ? i : total.length + i];
                if (total != null) {
                    System.arraycopy(total, 0, temp, 0, total.length);
                    System.arraycopy(buffer, 0, temp, total.length, i);
                } else {
                    System.arraycopy(buffer, 0, temp, 0, i);
                }
                total = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeByteArray(total, 0, total.length);
    }


    /**
     * 下载图片
     */
    public InputStream getImageStream(String httpUrl) throws Exception {
        // Only the connect timeout is set, at 5000 ms. The stream is returned for HTTP 200, and
        // null is returned otherwise.
        InputStream inputStream = null;
        URL url = new URL(httpUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            inputStream = conn.getInputStream();
        }
        return inputStream;
    }

    /**
     * Writing happens on a new thread, so the method returns before the file exists, and write
     * errors are only logged there. A null bitmap writes nothing.
     */
    public void saveFile(final Bitmap bm, final String fileName, final String fileDirName) throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bm != null) {
                        File dirFile = new File(ALBUM_PATH + fileDirName);
                        if (!dirFile.exists())
                            dirFile.mkdirs();
                        if (!dirFile.exists()) {
                            dirFile.mkdir();
                        }
                        File myCaptureFile = new File(ALBUM_PATH + fileDirName + fileName);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                        // Tiles are stored as JPEG at quality 80 whatever format they were
                        // downloaded in.
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        bos.flush();
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each lifecycle call forwarded to it.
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
        // Lets MapView keep its own state next to the activity's.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // myLocationMap is always set by onCreate, through initDatas. The orientation listener
        // exists only after location permission.
        myLocationMap.stop();
        if (myOrientationListener != null) myOrientationListener.stop();
        // Removing both handlers' callbacks stops the refresh countdown and any command polling
        // after the activity is gone.
        handlerTime.removeCallbacksAndMessages(null);
        handlerCmd.removeCallbacksAndMessages(null);
        mapView.onDestroy();
    }
}
