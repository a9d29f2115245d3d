/*
 * Shows one tracked device on an AMap view together with the phone's own position and heading, and
 * offers panorama, external navigation and a remote GPSON command for that device. onCreate reads
 * the intent extras and calls initView, which converts the device coordinates, sets up the camera
 * and listeners, and then calls initDatas and addMapMarker. Phone fixes arrive through handlerLoc
 * and go to myLocation, which moves the phone marker and redraws the line to the device.
 * Orientation and camera callbacks share myCurrentX and mapBearing to redraw the phone icon.
 * sendCmd and getReslut share handlerCmd, gpsIndex and loadingDialog to poll for a command's
 * result, and the lifecycle methods pass each event on to mapView.
 */
package com.garneno.gpsfind.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.garneno.gpsfind.utils.PositionUtil;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button taps arrive in onClick and are dispatched by view id.
 */
public class MapMsgActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Request code that onRequestPermissionsResult matches to restart phone positioning.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 100;//定位权限请求
    private static final int PRIVATE_CODE = 1315;

    /**
     * lat and lon arrive as strings and are parsed with Double.parseDouble in initView and the
     * tracker case, so a missing extra throws NullPointerException and a non-numeric one throws
     * NumberFormatException.
     */
    private String imei, lat, lon; //GPS 经度 纬度
    /**
     * Device id put into every server query and into the panorama extras.
     */
    private String currImei = "";//地图上记住 imei
    private String gpsname; //设备名
    private String title;//标题
    MapIconUtil mapUtil; //地图工具

    //手机定位
    // 定位图标显示
    private View myIconLocation;
    private MyLocationMap myLocationMap;
    private MyOrientationListener myOrientationListener;
    /**
     * Phone heading in degrees, kept in [0, 360) by the orientation callback and used as the
     * rotation of the mylocation view.
     */
    private float myCurrentX = 0f;
    /**
     * Last phone fix from handlerLoc; it stays null until the first fix, so myPhoneLocation does
     * not pan before then.
     */
    private GPSLocation location = null; //手机gps定位时记住的 中心点
    /**
     * Rotation for the mydir pointer: 360 minus the camera bearing. It starts at 360 because the
     * camera has not moved yet.
     */
    private float mapBearing = 360f; //地图显示方向

    //googlemap的定位图标
    private View popUpView;
    private TextView tvAddre;

    private TextView tvResh;       //刷新按钮
    private TextView tvDistance;//两点距离
    private AMap aMap;        // 高德地图

    private MapView mapView;
    /**
     * Set by the my-location button and cleared by the device button; together with isDragMap it
     * decides whether new phone fixes move the camera.
     */
    private boolean isPhone = false; //是否为手机定位
    /**
     * The single Google tile layer in use; addRemoteOverlay removes it before adding a new one.
     */
    private TileOverlay googleTileOverlay = null;

    /**
     * Null until initView reads it from aMap, so deviceLocation and myPhoneLocation depend on
     * initView having run.
     */
    UiSettings uiSettings  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_msg);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        currImei = imei;
        lat = intent.getStringExtra("lat");
        lon = intent.getStringExtra("lon");
        gpsname = intent.getStringExtra("gpsname");
        title = intent.getStringExtra("title");
        //地图
        mapView = (MapView) findViewById(R.id.gdView);
        // mapView gets the saved state before initView asks it for the map.
        mapView.onCreate(savedInstanceState);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);//隐藏按钮
        TextView titleView = findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        // The title bar shows gpsname, while the device marker label uses the separate title
        // extra.
        titleView.setText(gpsname);
        initView();
    }

    private void initView() {
        // The intent coordinates pass through PositionUtil.gps84_To_Gcj02 before they are drawn,
        // the same conversion the tracker button applies.
        Gps lastGps = PositionUtil.getInstance().gps84_To_Gcj02(Double.parseDouble(lat), Double.parseDouble(lon));
        LatLng latLng = new LatLng(lastGps.getWgLat(), lastGps.getWgLon());
        // aMap is only null on the first call, so the camera and the listeners are set up once.
        if (aMap == null) {
            aMap = mapView.getMap();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
            aMap.moveCamera(cameraUpdate);
            //地图拖动事件
            aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
                @Override
                public void onTouch(MotionEvent motionEvent) {
                    // Any touch marks the map as dragged, so later phone fixes stop panning until
                    // a location button clears the flag.
                    isDragMap = true;
                }
            });
            //方向控件
            uiSettings = aMap.getUiSettings();

            //监听地图
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Until the first phone fix creates myMarker there is no icon to redraw.
                    if (myMarker == null)
                        return;
                    float bearing = cameraPosition.bearing;
                    // For example, a camera bearing of 30 gives 330 and a bearing of 0 gives 360.
                    mapBearing = 360f - bearing;
                    if (mapBearing < 0) {
                        mapBearing = 360.0f;
                    }
                    setMyLocationIcon();//设置定位指示符号
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {

                }
            });
            // 定位按钮
        }
        findViewById(R.id.myloc).setOnClickListener(this);
        findViewById(R.id.deviceloc).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        tvAddre = (TextView) findViewById(R.id.txtAddre);
        tvAddre.setVisibility(View.GONE);
        findViewById(R.id.panorma).setOnClickListener(this); //街景
        findViewById(R.id.tracker).setOnClickListener(this); //导航
        findViewById(R.id.gpson).setOnClickListener(this); //gps continue
        tvDistance = (TextView) findViewById(R.id.tvdance);
        tvDistance.setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);

        //用户数据类
        userImple = UserImple.getInstance(this);
        // With the GOOGLE map type, AMap's own labels are hidden, its logo margins are set
        // negative and road tiles from addRemoteOverlay are layered under the markers.
        if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
            aMap.showMapText(false);
            uiSettings.setLogoBottomMargin(-60);
            uiSettings.setLogoLeftMargin(-50);
            //地图方式 google交通
            this.addRemoteOverlay("m");
        }
        // initDatas must come before addMapMarker because it sets mapUtil, which addMapMarker uses
        // to render the marker bitmap.
        initDatas();
        addMapMarker(latLng);
    }


    /**
     * 初始化数据
     */
    private void initDatas() {
        //初始化显示
        myLocationMap = MyLocationMap.getInstance(this, MapType.GAODE);
        mapUtil = MapIconUtil.getInstance(this);
        // This may only ask for permission; fixes then reach handlerLoc asynchronously.
        myLocationMarker();//启动定位
        // The device's state decides whether commands may be sent.
        DeviceImple.getInstance(this).loadDevices("sortID=" + currImei + "&pageindex=1&pagesize=1&mapType="
                + MapType.GAODE.toString(), false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only a what of 1 is handled. The first device's status is compared
                // case-sensitively, so any value other than exactly "True" leaves isOnline false.
                if (msg.what == 1) {
                    isOnline = ((List<Device>) msg.obj).get(0).getIsOnline().equals("True");
                }
            }
        });

    }

    /**
     * Created once by addMapMarker; the device button, drawLine, the panorama and the Baidu
     * navigation branch all read its position.
     */
    private Marker deviceMarker = null;
    private View iconView = null;
    private boolean isFirst = true;

    private int index = 10;
    private Handler handlerTime = new Handler();
    private boolean isInfoShow = true; //显示设备点信息
    /**
     * Created by the first drawLine and afterwards only given new points.
     */
    private Polyline polyline = null;

    /**
     * Stays false until loadDevices answers, and sendCmd refuses to send while it is false.
     */
    private boolean isOnline = false; //设备是否在线


    /**
     * 添加gps到地图
     */
    private void addMapMarker(LatLng latLng) {
        // The marker icon is built from the layout_marker view, with the title text and the
        // offline car drawable, and then turned into a bitmap.
        iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker
                , null);
        ImageView imageView = iconView.findViewById(R.id.icon_mk);
        TextView textView = iconView.findViewById(R.id.mk_title);
        textView.setText(title);
        imageView.setBackgroundResource(R.drawable.car_offline_19);

        // Only the first call adds the marker and centres the camera on it; later calls only move
        // the marker and keep the old icon.
        if (deviceMarker == null) {
            // 将信息窗口View 转为 bitmap 显示
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromBitmap(mapUtil.getViewBitmap(iconView));
            // The marker is draggable and its info window is offset by (0, 60).
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).setInfoWindowOffset(0, 60) //Marker 窗口显示的位置
                    .icon(bitmap).visible(true).infoWindowEnable(true).draggable(true);
            deviceMarker = aMap.addMarker(markerOptions);
            panTo(deviceMarker.getPosition());
        } else {
            //更新
            deviceMarker.setPosition(latLng);
        }
        if (isInfoShow) {
            deviceMarker.showInfoWindow();
        }
    }

    /**
     * Set by any map touch and cleared by deviceLocation and myPhoneLocation.
     */
    private boolean isDragMap = false;
    private boolean isMarker = true;

    /**
     * 绘制两个点之间的连线
     *
     */
    private void drawLine() {
        // Precondition: deviceMarker and location must both be non-null. It is only called from
        // myLocation after a fix has been stored.
        tvDistance.setVisibility(View.VISIBLE);
        List<LatLng> latLngs = new ArrayList<LatLng>();
        latLngs.add(deviceMarker.getPosition());
        // The phone point is built from the fix exactly as received, with no coordinate
        // conversion, while the device point is the GCJ-02 marker position.
        latLngs.add(new LatLng(location.getLat(), location.getLon()));
        // The distance text is displayed exactly as getDistance returns it.
        String dis = PositionUtil.getInstance().getDistance(deviceMarker.getPosition().latitude, deviceMarker.getPosition().longitude, location.getLat(), location.getLon());

        //绘制线段
        if (null == polyline) {
            PolylineOptions polylineOptions = new
                    PolylineOptions().width(5).color(getResources().getColor(R.color.ind_red)).zIndex(1000);
            polylineOptions.setPoints(latLngs);
            polyline = aMap.addPolyline(polylineOptions);
        } else {
            polyline.setPoints(latLngs);
        }
        tvDistance.setText(dis);
    }

    /**
     * 设备位置
     */
    private void deviceLocation() {
        // Turns the compass off and leaves phone mode, so later fixes no longer move the camera
        // away from the device.
        uiSettings.setCompassEnabled(false);
        isDragMap = false;
        isPhone = false;
        panTo(deviceMarker.getPosition());
    }

    /**
     * 手机位置
     */
    private void myPhoneLocation() {
        // myOrientationListener only exists once getLocation has run, which needs location
        // permission; without it this button does nothing.
        if (myOrientationListener == null) return;
        uiSettings.setCompassEnabled(true);
        isDragMap = false;
        isPhone = true;
        // Both the sensor and positioning are started on every tap.
        myOrientationListener.start();
        myLocationMap.start();
        // Without a fix yet, the camera waits, and the first fix pans there because isPhone is now
        // true.
        if (location != null) {
            panTo(new LatLng(location.getLat(), location.getLon()));
        }

    }

    /**
     * Phone marker, created on the first fix; while it is null, icon redraws from the sensor and
     * the camera are skipped.
     */
    private Marker myMarker = null;

    private void myLocationMarker() {
        // From API 23, both fine and coarse location must be granted at runtime. Otherwise they
        // are requested with LOCATION_PERMISSION_REQUEST and handled in onRequestPermissionsResult.
        // Older versions grant them at install, so positioning starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //获取手机gps定位
                getLocation();
            } else {
                //权限申请
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        }, LOCATION_PERMISSION_REQUEST);
            }
        } else {
            //获取手机gps定位
            getLocation();
        }
    }

    /**
     * 获取手机gps定位
     */
    private void getLocation() {
        //获取定位位置
        myLocationMap.initLocation(handlerLoc);
        //获取方向
        myOrientationListener = new MyOrientationListener(getApplicationContext());
        // Each heading change redraws the phone icon with the adjusted angle.
        myOrientationListener.setOnOrientationListener(new MyOrientationListener.OnOrientationListener() {
            @Override
            public void onOrientationChanged(float x) {
                // The sensor value is shifted by 45 degrees and negatives wrap around. For example,
                // x = 100 gives 55, and x = 30 gives 345.
                myCurrentX = x - 45f;//调整方向
                if (myCurrentX < 0) {
                    myCurrentX += 360f;
                }
                setMyLocationIcon();//设置定位指示符号
            }
        });
    }

    private void setMyLocationIcon() {

        //设置我当前位置的图标
        if (myMarker == null)
            return;
        // A fresh layout_lp_dir view is inflated on every call, so the two rotations always start
        // from zero rather than adding up.
        myIconLocation = LayoutInflater.from(this).inflate(R.layout.layout_lp_dir, null);
        View myDir = myIconLocation.findViewById(R.id.mydir);
        View myLoc = myIconLocation.findViewById(R.id.mylocation);
        //指针
        myDir.setRotation(mapBearing);
        //手机方向
        myLoc.setRotation(myCurrentX);
        // The rotated view is rendered into the marker's icon; this runs on every sensor event and
        // every camera change.
        myMarker.setIcon(BitmapDescriptorFactory.fromView(myIconLocation));
    }

    /**
     * Receives phone fixes from MyLocationMap; only what == 0 with a GPSLocation object is
     * handled.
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


    /**
     * 我的位置
     */
    private void myLocation() {
        if (location != null) {
            LatLng p = new LatLng(location.getLat(), location.getLon());
            //设置我当前的 定位的位置
            if (myMarker == null) {
                // The first fix creates a centred, non-draggable marker with an unrotated icon.
                // Later fixes move it and redraw the icon with the current angles.
                myIconLocation = LayoutInflater.from(this).inflate(R.layout.layout_lp_dir, null);
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(myIconLocation);

                MarkerOptions markerOptions = new MarkerOptions().position(p)
                        .icon(bitmap).anchor(0.5f, 0.5f).draggable(false);
                myMarker = aMap.addMarker(markerOptions);
            } else {
                myMarker.setPosition(p);
                setMyLocationIcon();
            }
            // The line and distance are refreshed on every fix.
            drawLine();

            // The camera follows the phone only in phone mode and only until the user touches the
            // map.
            if (!isDragMap && isPhone)
                panTo(p);

        }
    }

    private UserImple userImple;
    /**
     * Set by sendCmd; getReslut uses it and only runs from the polling that sendCmd starts.
     */
    private CommendImple commendImple;
    /**
     * A new dialog is created for each command, and polling or a confirmed result dismisses it.
     */
    LoadingDialog loadingDialog = null;
    /**
     * Number of result polls left for the current command: 10 per command, and it is reset to 10
     * when polling stops.
     */
    int gpsIndex = 10;
    /**
     * Runs the polling runnable; getReslut and onDestroy clear it.
     */
    private Handler handlerCmd = new Handler();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }

            case R.id.deviceloc: {
                deviceLocation();
                break;
            }

            case R.id.gpson: {
                // GPSON is sent with empty content.
                sendCmd("GPSON", "");
                break;
            }

            case R.id.myloc: {
                myPhoneLocation();
                break;
            }


            case R.id.panorma: {
                //百度街景
                if (deviceMarker != null) {
                    LatLng ll = deviceMarker.getPosition();
                    // The Baidu panorama takes BD09; the marker stands at GCJ-02.
                    Gps bd09 = PositionUtil.getInstance().gcj02_To_Bd09(ll.latitude, ll.longitude);
                    Intent intent = new Intent(this, StreetBdViewActivity.class);
                    intent.putExtra("imei", currImei);
                    intent.putExtra("lat", String.valueOf(bd09.getWgLat()));
                    intent.putExtra("lon", String.valueOf(bd09.getWgLon()));
                    startActivity(intent);
                } else {
                    ExampleUtil.showToast(getString(R.string.data_error), this);
                }
                break;
            }

            case R.id.tracker: {
                //调用高德地图app导航
                if (mapUtil.isAvilible("com.autonavi.minimap") && deviceMarker != null) {
                    //高德坐标系
                    double gdlat = Double.parseDouble(lat);
                    double gdlon = Double.parseDouble(lon);
                    Gps lastGps = PositionUtil.getInstance().gps84_To_Gcj02(gdlat, gdlon);
                    String url = "amapuri://route/plan/?sid=BGVIS1&slat=&slon=&sname=&did=&dlat=" + lastGps.getWgLat()
                            + "&dlon=" + lastGps.getWgLon() + "&dname=&dev=0&t=0";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (mapUtil.isAvilible("com.baidu.BaiduMap") && deviceMarker != null) {
                    Uri mUri = Uri.parse("geo:" + deviceMarker.getPosition().latitude + "," + deviceMarker.getPosition().longitude);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    startActivity(mIntent);
                } else {
                    // Neither app is installed, or there is no device marker.
                    ExampleUtil.showToast(getString(R.string.uninstall_nav), this);
                }
            }
        }
    }

    public void onSwitchMapType(View view) {
        // The current background resource of the button decides the direction of the toggle; the
        // button then swaps to the other icon.
        int resID = getV7ImageResourceId(view);
        if (resID == R.drawable.map_type_satellite) {
            // The GOOGLE map type swaps the tile layer (y or m), and other types change AMap's own
            // map type.
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("y");//卫星混合
            } else
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            view.setBackgroundResource(R.drawable.map_type_normal);
        } else {
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("m");//交通
            } else
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            view.setBackgroundResource(R.drawable.map_type_satellite);
        }
    }

    //获取当前设置的 图片id
    public static int getV7ImageResourceId(View view) {
        // Only fields declared on the view's own class are searched, not its superclasses.
        final Field[] fields = view.getClass().getDeclaredFields();
        int id = 0;
        for (final Field field : fields) {
            // If no field with this name exists, id stays 0 and onSwitchMapType takes the branch
            // that switches to the normal map.
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                final Object helper;
                try {
                    helper = field.get(view);
                    final Field[] helperFields = helper.getClass().getDeclaredFields();
                    for (final Field helperField : helperFields) {
                        if (helperField.getName().equals("mBackgroundResId")) {
                            helperField.setAccessible(true);
                            // If several fields match, the last one found wins.
                            id = helperField.getInt(helper);
                            Log.d("1111", "Image ResourceId:" + id);
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A failure is logged and 0 is returned.
                    e.printStackTrace();
                }
            }
        }

        return id;
    }

    /**
     * 设置移动到下一个点
     *
     * @param position
     */
    private void panTo(LatLng position) {
        // The camera moves at once and keeps the current zoom.
        CameraUpdate update = CameraUpdateFactory.newLatLng(position);
        aMap.moveCamera(update);
    }

    /**
     * 发送命令
     *
     * @param cmd
     * @param data
     */
    private void sendCmd(String cmd, String data) {
        // Commands are refused until loadDevices has reported the device online.
        if (!isOnline) {
            ExampleUtil.showToast(getString(R.string.device_online_fail), this);
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
        loadingDialog.show();
        commendImple = CommendImple.getInstance(this);
        // Values are joined into the query without encoding, and remote is left empty.
        String params = "cmd=" + cmd + "&imei=" + currImei + "&content=" + data + "&remote=";

        commendImple.sendCommend(params, true, new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                try {
                    if (ExampleUtil.isEmpty(result)) {
                        ExampleUtil.showToast(getString(R.string.not_data), MapMsgActivity.this);
                    } else {
                        JSONObject jObject = new JSONObject(result);
                        // Polling starts only when the response has a success field that is true.
                        if (jObject.has("success") && jObject.getBoolean("success")) {
                            // The runnable's first run happens at once, and each later run is two
                            // seconds after the previous one. With gpsIndex at 10 it polls 10
                            // times, covering about 20 seconds, and on the eleventh run it finds
                            // 0, dismisses the dialog and resets the counter.
                            handlerCmd.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (gpsIndex <= 0) {
                                        gpsIndex = 10;
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();
                                        handlerCmd.removeCallbacks(this);
                                    } else {
                                        gpsIndex--;
                                        getReslut(cmd);
                                        handlerCmd.postDelayed(this, 2000);
                                    }
                                }
                            });
                        } else {
                            ExampleUtil.showToast(getString(R.string.data_res_error), MapMsgActivity.this);
                        }
                    }
                } catch (JSONException e) {
                    ExampleUtil.showToast(getString(R.string.data_res_error), MapMsgActivity.this);
                }
            }
        });

    }


    /**
     * 获取命令执行结果,自己轮询服务器
     *
     * @param cmd
     */
    private void getReslut(final String cmd) {
        // Only what == 1 with a non-null list is handled. The first entry that is both isOK and
        // isRevice closes the dialog, stops the polling and sets the poll counter back to 10.
        String params = "imei=" + currImei + "&cmd=" + cmd + "&uid=" + userImple.getUid();
        // Every poll also sends the user's uid.
        commendImple.loadCommend(params, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    if (msg.obj != null) {
                        List<Commend> list = (List<Commend>) msg.obj;
                        if (list.size() > 0) {
                            for (Commend p : list) {
                                if (p.isOK() && p.isRevice()) {
                                    if (loadingDialog != null)
                                        loadingDialog.dismiss();
                                    // Removing everything on handlerCmd cancels the pending poll,
                                    // so no further requests go out.
                                    handlerCmd.removeCallbacksAndMessages(null);
                                    gpsIndex = 10;
                                    break;
                                }
                            }
                        } else {
                            // An empty list shows a toast on each poll that returns one, and
                            // polling continues.
                            ExampleUtil.showToast(getString(R.string.not_data), MapMsgActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * 该方法负责加载覆盖物至地图上。
     *
     * @param lyrsValue m 交通 y 卫星 要调出的图层服务，取值如下 m 为标准路网图，y 为卫星影像图
     */
    private void addRemoteOverlay(String lyrsValue) {
        //添加远程瓦片图层
        if (googleTileOverlay != null)
            googleTileOverlay.remove();
        //hl代表语言 gl代表区域
        String url = "https://mt3.google.cn/maps/vt?lyrs=" + lyrsValue + "@194&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
        // Tiles are 256 pixels square. The tile x, y and zoom are filled into the format string,
        // and a URL that cannot be built yields null for that tile.
        TileOverlayOptions options = new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                URL tileUrl = null;
                try {
                    tileUrl = new URL(String.format(url, x, y, zoom));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return tileUrl;
            }
        });
        // Disk and memory caching are both enabled, and zIndex -9999 keeps the tiles under the
        // markers and the line.
        options.diskCacheEnabled(true) // 设置启用磁盘缓存
                .diskCacheDir("/storage/emulated/0/amap/OMCcache") // 设置磁盘缓存目录
                .diskCacheSize(100000) // 设置磁盘缓存大小

                .memoryCacheEnabled(true) // 设置启用内存缓存
                .memCacheSize(100000)     // 设置内存缓存大小
                .zIndex(-9999f);             // 设置zIndex
        googleTileOverlay = aMap.addTileOverlay(options);

    }


    /**
     * 请求定位权限请求权限结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the fine-location entry in the order requested, decides. On denial
        // a toast is shown and myOrientationListener stays null.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            } else {
                ExampleUtil.showToast(getString(R.string.data_error), this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView. onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Phone positioning, the orientation sensor and command polling are stopped before the map
        // view is destroyed.
        myLocationMap.stop();//void stopLocation()： 停止定位。
        // The sensor listener exists only if permission was granted.
        if (myOrientationListener != null) myOrientationListener.stop();
        handlerCmd.removeCallbacksAndMessages(null);
        //在activity执行onDestroy时执行mMapView. onDestroy ()，实现地图生命周期管理
        mapView.onDestroy();
    }


}
