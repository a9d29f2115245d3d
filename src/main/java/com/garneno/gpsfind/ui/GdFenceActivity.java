/*
 * Lets the user place and size a circular fence around a device's point on an AMap map, then save
 * it to the server as a new or changed fence. init reads the intent extras (imei, a "lat,lng"
 * string, radius in metres, fence id, name and type). It converts the point with
 * PositionUtil.gps84_To_Gcj02 for display and draws a marker and circle there; map taps convert
 * back with gcj_To_Gps84, rewrite latlng and move both. The seek bar's progress becomes region and
 * resizes the circle and radius label, the checkbox groups pick the name and fence type, and
 * modifySafe sends these fields and finishes with result 1 on success. For the MapType.GOOGLE map
 * type, a remote tile layer draws the base map, and fetched tiles are stored as JPEG files under
 * ALBUM_PATH in one folder per zoom level and layer.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceSafeImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.CommonUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.MapImageCache;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GdFenceActivity extends AppCompatActivity implements View.OnClickListener {
    private MapView mapView;
    private AMap aMap;
    private MapIconUtil mapUtil;
    UserImple userImple;
    String imei = "";
    /**
     * Kept in the same "lat,lng" form as the intent extra, rewritten by map taps with four
     * decimals per part, and sent as is in the save request; placement in init needs a comma in
     * it.
     */
    String latlng = "";//纬度，经度
    /**
     * Radius in metres as text; the seek bar listener replaces it with its integer progress, and
     * setRegion parses it with Integer.parseInt.
     */
    String region = "200";
    String id = "";
    /**
     * Fence type as text, compared with the tags of the fenceTypes checkboxes; an absent "model"
     * extra gives "0".
     */
    String model = "0";
    String safename = "";
    private Circle circle = null;
    private Marker deviceMarker = null;
    private View iconView = null;
    private TextView tvRadius, tvName;
    SeekBar seekBar;
    /**
     * Both lists act as single-choice groups: changeRadios and changeFenceType clear every box in
     * the group and then check the clicked one.
     */
    private List<CheckBox> radios = new ArrayList<>();
    private List<CheckBox> fenceTypes = new ArrayList<>();
    /**
     * Becomes true only after a save succeeds; the back button then returns result 1 instead of 0.
     */
    private boolean isEdit = false;

    /**
     * 保存离线地图的根目录
     */
    private final static String ALBUM_PATH = Environment
            .getExternalStorageDirectory() + "/amapdemo/Cache/";

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private Handler handler2 = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_fence);
        mapView = findViewById(R.id.mapView);
        // The MapView needs every lifecycle call forwarded, starting here with the saved state,
        // before getMap is used in init; onResume, onPause, onSaveInstanceState and onDestroy
        // below forward the rest.
        mapView.onCreate(savedInstanceState);
        // 此方法必须重写
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write access to external storage is requested, with request code 101, because
            // saveFile writes tile images under ALBUM_PATH.
            String[] mPermissionList = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (String perm : mPermissionList) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(mPermissionList, 101);
                }
            }
        }
        init();
    }

    private void init() {
        userImple=UserImple.getInstance(this);
        // The map is fetched once. For the GOOGLE map type, AMap's own labels are hidden and
        // negative margins move its logo, because the road tile layer "m" added here draws the
        // base map.
        if (aMap == null) {
            aMap = mapView.getMap();
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                aMap.showMapText(false);
                aMap.getUiSettings().setLogoBottomMargin(-60);
                aMap.getUiSettings().setLogoLeftMargin(-50);
                addRemoteOverlay("m");
            }
        }
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtRight = (TextView) findViewById(R.id.txtRight);
        TextView tvTitle = (TextView) findViewById(R.id.title);
        txtRight.setBackgroundResource(R.drawable.selector_bg_edit_save);
        txtRight.setOnClickListener(this);
        ImageView btnsearch = (ImageView) findViewById(R.id.btnsearch);
        seekBar = findViewById(R.id.seekBar_speed);
        btnsearch.setOnClickListener(this);
        Intent intent = getIntent();
        tvTitle.setVisibility(View.VISIBLE);
        imei = intent.getStringExtra("imei");
        latlng = intent.getStringExtra("latlng");
        region = intent.getStringExtra("region");
        id = intent.getStringExtra("id");
        safename = intent.getStringExtra("safename");
        model = intent.getIntExtra("model", 0) + "";
        tvTitle.setText(intent.getStringExtra("gpsname") + "(" + imei + ")");
        // Progress is the rounded radius, e.g. "200" gives 200 and "150.6" gives 151.
        int seek = Math.round(Float.parseFloat(region));

        seekBar.setProgress(seek);
        initDatas();
        // Inflated once and reused: setMapData sets its image, and addMapMarker turns it into a
        // bitmap only when it first creates the marker.
        iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker,
                null);
        iconView.findViewById(R.id.mk_title).setVisibility(View.GONE); //默认隐藏，显示文字用
        tvRadius = findViewById(R.id.tvradiu);
        // Without a comma, no camera move, marker, circle or tap listener is set up, so circle
        // stays null and setCircleRadius only changes the label.
        if (latlng.indexOf(",") != -1) {
            String lat_lng[] = latlng.split(",");
            // The first part is read as latitude and the second as longitude; the converted point
            // is shown at zoom level 16.
            Gps point = PositionUtil.getInstance().gps84_To_Gcj02(Double.parseDouble(lat_lng[0]), Double.parseDouble(lat_lng[1]));
            LatLng location = new LatLng(point.getWgLat(), point.getWgLon());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    location, 16);
            aMap.moveCamera(update);
            setMapData(location);
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Taps only count once a circle exists. The tapped point is converted back
                    // before it is stored in latlng, while the marker and circle use the tapped
                    // point itself.
                    if (circle != null) {
                        Gps point = PositionUtil.getInstance().gcj_To_Gps84( latLng.latitude, latLng.longitude);
                        latlng = StringUtils.getFormateDouble(point.getWgLat(), "0.0000") + "" + "," + StringUtils.getFormateDouble(point.getWgLon(), "0.0000");
                        setMapData(latLng);
                    }
                }
            });
        }
        tvTitle.setText(intent.getStringExtra("gpsname") + "(" + imei + ")");
        // The listener is attached after setProgress(seek), so that initial value does not reach
        // it, and region keeps the intent's text until the user moves the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                region = String.valueOf(seekBar.getProgress());
                // E.g. progress 1500 sets the circle radius to 1500 m and the label to "1.50"
                // followed by the R.string.qm text.
                setCircleRadius(Integer.parseInt(region));
            }
        });
    }

    private void initDatas() {

        tvName = (TextView) findViewById(R.id.tvName);
        CheckBox radio1 = (CheckBox) findViewById(R.id.radio1);
        CheckBox radio2 = (CheckBox) findViewById(R.id.radio2);
        CheckBox radio3 = (CheckBox) findViewById(R.id.radio3);
        radio1.setOnClickListener(this);
        radio2.setOnClickListener(this);
        radio3.setOnClickListener(this);
        radios.add(radio1);
        radios.add(radio2);
        radios.add(radio3);
        CheckBox fenceType1 = (CheckBox) findViewById(R.id.fentype1);
        CheckBox fenceType2 = (CheckBox) findViewById(R.id.fentype2);
        fenceTypes.add(fenceType1);
        fenceTypes.add(fenceType2);
        fenceType1.setOnClickListener(this);
        fenceType2.setOnClickListener(this);
        // The name label starts as the first radio box's text and is replaced by safename when
        // that is not empty; no radio box is checked here.
        tvName.setText(radios.get(0).getText().toString());
        if (!ExampleUtil.isEmpty(safename)) {
            tvName.setText(safename);
        }
        // The first box whose tag equals model is checked through changeFenceType, which also
        // rewrites model; when no tag matches, nothing is checked and model keeps the intent
        // value.
        for (int i = 0; i < fenceTypes.size(); i++) {
            if (fenceTypes.get(i).getTag().toString().equals(model)) {
                changeFenceType(fenceTypes.get(i));
                break;
            }
        }
        // mapUtil must be set before setMapData, which init calls after this method returns.
        mapUtil = MapIconUtil.getInstance(this);

    }

    public void onSwitchMapType(View view){
        // The button's current background shows the mode it switches to. The satellite icon means
        // switch to satellite (layer "y" or AMap's satellite type) and show the normal icon;
        // anything else, including 0 when the id cannot be read, switches back to normal.
        int resourceId= getV7ImageResourceId(view);

        if(resourceId==R.drawable.map_type_satellite){
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("y");
            }else{
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
            view.setBackgroundResource(R.drawable.map_type_normal);
        }else{
            if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                addRemoteOverlay("m");
            }else{
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
            view.setBackgroundResource(R.drawable.map_type_satellite);
        }
    }

    void changeRadios(CheckBox rb) {
        CommonUtil.unCheck(radios);
        rb.setChecked(true);
        // The label shows what CommonUtil.getOne returns for the group after the clicked box is
        // checked.
        String s = CommonUtil.getOne(radios);
        Log.d("选择的值：", s);
        tvName.setText(s);

    }

    void changeFenceType(CheckBox rb) {
        CommonUtil.unCheck(fenceTypes);
        rb.setChecked(true);
        String s = CommonUtil.getOne(fenceTypes);
        Log.d("选择的值：", s);
        // model takes whatever CommonUtil.getOne returns for the group, and modifySafe sends that
        // value as the model parameter.
        model = s;

    }

    private void setMapData(LatLng latLng) {

        ImageView icon_mk = (ImageView) iconView
                .findViewById(R.id.icon_mk);
        // Label, marker icon and marker position are updated, then the circle is redrawn with
        // radius ceil(region), e.g. "200" gives 200 metres.
        setRegion(region);
        icon_mk.setImageBitmap(mapUtil.getIconByDir(this, 0, 19, "online"));
        addMapMarker(latLng, iconView);

        int fenceSize = (int) Math.ceil(Double.parseDouble(region));
        drawCircle(fenceSize, latLng);
    }

    private void setRegion(String radius) {
        // Radii over 1000 are shown in kilometres with two decimals, e.g. "1500" as "1.50"; 1000
        // and below stay in metres, so "1000" shows as "1000".
        if (Integer.parseInt(radius) > 1000) {
            tvRadius.setText(getString(R.string.redius_title) + ":" + String.format("%.2f", (Float.parseFloat(radius) / 1000)) + getString(R.string.qm));
        } else {
            tvRadius.setText(getString(R.string.redius_title) + ":" + radius + getString(R.string.mm));
        }
    }

    private void addMapMarker(LatLng latLng, View view) {
        // The first call builds the marker from the view's bitmap, draggable and at zIndex 1000;
        // later calls only move it, so the icon is not rebuilt.
        if (deviceMarker == null) {
            BitmapDescriptor requestedBitmapDescriptor = BitmapDescriptorFactory
                    .fromBitmap(mapUtil.getViewBitmap(view));
            MarkerOptions mo = new MarkerOptions().position(latLng)
                    .icon(requestedBitmapDescriptor)
                    .zIndex(1000)
                    .draggable(true);// 可拖动

            deviceMarker = aMap.addMarker(mo);
        } else {
            deviceMarker.setPosition(latLng);

        }

    }

    /**
     * 重新将地图中心移动到该位置
     *
     * @param latlng
     */
    private void panTo(LatLng latlng) {
        // Moves the camera centre to the point without changing the zoom.
        CameraUpdate update = CameraUpdateFactory
                .newLatLng(latlng);
        aMap.moveCamera(update);

    }

    private void drawCircle(int fenceSize, LatLng latLng) {
        // Fill and stroke share the same RGB with alphas 0x38 and 0x78, so the fill is fainter
        // than the border; zIndex 1000 keeps it above the tile layer at -9999.
        CircleOptions options = new CircleOptions().fillColor(
                0x384D73B3).center(latLng)
                .strokeColor(0x784D73B3).strokeWidth(3).zIndex(1000)
                .radius(fenceSize);
        // The old circle is removed first, so only one fence circle is on the map.
        if (circle != null) {
            circle.remove();
            circle = null;
        }
        circle = aMap.addCircle(options);
    }

    private void setCircleRadius(int fenceSize) {
        // Resizes the existing circle in place rather than redrawing it; the label is updated even
        // when there is no circle.
        if (circle != null) {
            circle.setRadius(fenceSize);
        }
        setRegion(fenceSize + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Result 1 tells the caller that a save succeeded during this visit, and 0 that
                // nothing changed.
                if (isEdit) {
                    setResult(1);
                } else {
                    setResult(0);
                }
                finish();
                break;
            case R.id.txtRight:
                modifySafe();
                break;
            case R.id.btnsearch:
                show();
                break;
            case R.id.radio1:
                changeRadios((CheckBox) v);
                break;
            case R.id.radio2:
                changeRadios((CheckBox) v);
                break;
            case R.id.radio3:
                changeRadios((CheckBox) v);
                break;

            case R.id.fentype1:
                changeFenceType((CheckBox) v);
                break;
            case R.id.fentype2:
                changeFenceType((CheckBox) v);
                break;
        }

    }

    private void modifySafe() {
        // Checks run in order: the name must be non-empty and contain no "(" or ")", and latlng
        // must be non-empty; the first failure shows its toast and stops.
        if (ExampleUtil.isEmpty(tvName.getText().toString())) {
            ExampleUtil.showToast(getString(R.string.fence_name), this);
            return;
        }
        if (tvName.getText().toString().indexOf("(") != -1 || tvName.getText().toString().indexOf(")") != -1) {
            ExampleUtil.showToast(getString(R.string.fence_name_vaid), this);
            return;
        }


        if (ExampleUtil.isEmpty(latlng)) {
            ExampleUtil.showToast(getString(R.string.fence_latlng), this);
            return;
        }
        safename = tvName.getText().toString();
        String params = "";
        String action = "";
        // An empty id means a new fence: action AddSafeWl with key name, imei and an empty
        // address; otherwise UpdataSafeDetail with id and key safeName. Both send the time window
        // 00:00 to 23:59 on days 0 to 6, and only the name is URI-encoded.
        if (ExampleUtil.isEmpty(id)) {
            params = "name=" + Uri.encode(safename) + "&imei=" + imei
                    + "&latlng=" + latlng + "&region=" + region + "&address="
                    + "" + "&model=" + model + "&etime=23:59&btime=00:00&haoWeek=0,1,2,3,4,5,6";
            action = "AddSafeWl";
        } else {
            params = "id=" + id
                    + "&safeName=" + Uri.encode(safename) + "&latlng=" + latlng + "&region=" + region + "&model=" + model + "&etime=23:59&btime=00:00&haoWeek=0,1,2,3,4,5,6";
            action = "UpdataSafeDetail";
        }
        DeviceSafeImple.getInstance(this).modifySafe(params, action, new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                Logger.d("修改围栏返回：", result);
                try {
                    JSONObject jsObj = new JSONObject(result);
                    // Success is a "success" field that is true or, when that field is absent, an
                    // "id" field; anything else, and any JSON error, shows the failure toast and
                    // keeps the screen open.
                    if (jsObj.has("success")) {
                        if (jsObj.getBoolean("success")) {
                            ExampleUtil.showToast(getString(R.string.openstor_suc), GdFenceActivity.this);
                            isEdit = true;
                            setResult(1);
                            finish();
                        } else {
                            ExampleUtil.showToast(getString(R.string.openstor_fail), GdFenceActivity.this);
                        }
                    } else if (jsObj.has("id")) {
                        ExampleUtil.showToast(getString(R.string.openstor_suc), GdFenceActivity.this);
                        isEdit = true;
                        setResult(1);
                        finish();
                    } else {
                        ExampleUtil.showToast(getString(R.string.openstor_fail), GdFenceActivity.this);

                    }
                } catch (Exception e) {
                    Logger.e("FenceMapActivity.onCallResultStr", e.toString());
                    ExampleUtil.showToast(getString(R.string.openstor_fail), GdFenceActivity.this);
                }

            }
        });
    }

    private void show() {
        LayoutInflater factory = LayoutInflater.from(this);
        // Shows the searchbar layout as a dialog at the top of the screen, at full width, with a
        // transparent window background and no padding.
        final View view = factory.inflate(R.layout.searchbar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        window.getDecorView().setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置对话框的宽度为屏幕的宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置对话框的高度适应内容大小
        window.setAttributes(lp);
        dialog.show();


    }




    public static int getV7ImageResourceId(View view) {
        // Reads the background resource id by reflection: first the view's field
        // mBackgroundTintHelper, then that object's mBackgroundResId. getDeclaredFields lists only
        // fields of the view's exact class, not inherited ones, so the result is 0 when the field
        // is absent or access fails.
        Field[] fields = view.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                try {
                    Object mBackgroundTintHelper = field.get(view);
                    Field[] backgroundTintFields = mBackgroundTintHelper.getClass().getDeclaredFields();
                    int resourceId = 0;
                    for (Field backgroundTintField : backgroundTintFields) {
                        if (backgroundTintField.getName().equals("mBackgroundResId")) {
                            backgroundTintField.setAccessible(true);
                            resourceId = backgroundTintField.getInt(mBackgroundTintHelper);
                            Log.d("1111", "Image ResourceId:" + resourceId);

                        }
                    }

                    return resourceId;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Holds the remote tile layer now on the map, so addRemoteOverlay can replace it when the
     * layer type changes.
     */
    private TileOverlay googleTileOverlay = null;

    private void addRemoteOverlay(final String type) {
        // type goes into the lyrs parameter; this class passes "m" for the road map and "y" for
        // satellite, and the three %d take x, y and zoom.
        final String urlTemplate = "http://maptiles.example/vt/?lyrs=" + type + "@194&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";

        TileOverlayOptions overlayOptions = new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                try {
                    // Cache paths use a folder per zoom and layer plus the quadkey, e.g. x=3, y=5,
                    // z=3 and type "m" give "L04/m/213".
                    String dir = String.format("L%02d/%s/", (z + 1), type);
                    String tileName = String.format("%s", TileXYToQuadKey(x, y, z));
                    String tilePath = ALBUM_PATH + dir + tileName;
                    //判断本地缓存地址是否存在，若不存在则联网请求并且缓存图片，若存在则调用缓存图片
                    if (MapImageCache.getInstance().isBitmapExit(dir + tileName)) {
                        return new URL("file://" + tilePath);
                    } else {
                        String url = String.format(urlTemplate, x, y, z);
                        InputStream inputStream = getImageStream(url);
                        Bitmap bitmap = getImageBitmap(inputStream);
                        try {
                            saveFile(bitmap, tileName, dir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return new URL(url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any error while building the URL or fetching the tile gives null for this tile.
                return null;
            }
        });
        // The overlay's own disk cache is off, so on-disk caching is only done by saveFile. The
        // very low zIndex keeps tiles under the circle and marker, which use 1000. The layer it
        // replaces is removed.
        overlayOptions.diskCacheEnabled(false)
                .diskCacheDir("/storage/emulated/0/amap/OMCcache")
                .diskCacheSize(1000 * 1024)
                .memoryCacheEnabled(true)
                .memCacheSize(100 * 1024)
                .zIndex(-9999f);

        if (googleTileOverlay != null) {
            googleTileOverlay.remove();
        }
        googleTileOverlay = aMap.addTileOverlay(overlayOptions);
    }

    /**
     * 将 x, y, zoom 变换成 bing maps quadkey
     */
    private String TileXYToQuadKey(int x, int y, int zoom) {
        // Each zoom level adds one digit, from the highest bit down: the x bit adds 1 and the y
        // bit adds 2. For x=3 (011), y=5 (101) and zoom 3, bit 4 gives 0+2, bit 2 gives 1+0 and
        // bit 1 gives 1+2, so "213"; zoom 0 gives "".
        StringBuilder quadKey = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((x & mask) != 0) {
                digit++;
            }
            if ((y & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * 读取图片的二进制流并解码为位图
     *
     * @return
     */
    public Bitmap getImageBitmap(InputStream inputStream) {
        // The whole stream is read into one array that grows by each chunk of up to 4096 bytes.
        // For example, 4096 + 4096 + 1808 bytes give a 10000-byte array. The stream is closed at
        // its end. After a read error, decoding uses whatever was read so far.
        byte[] buf = new byte[1024 * 4];
        int len = 0;
        byte[] data = null;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                // 新数组长度为已读数据与本次读取之和
                byte[] newData = new byte[len
                        + ((data == null) ? 0 : data.length)];
                if (data != null) {
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(buf, 0, newData, data.length, len);
                } else {
                    System.arraycopy(buf, 0, newData, 0, len);
                }
                data = newData;
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // decodeByteArray returns null when the bytes are not a decodable image, and saveFile then
        // writes nothing.
        return BitmapFactory.decodeByteArray(data, 0, data.length);

    }

    /**
     * 获取网络连接
     *
     * @param urlString
     * @return
     * @throws Exception
     */
    public InputStream getImageStream(String urlString) throws Exception {
        // Only an HTTP 200 response returns the body stream; any other code disconnects and
        // returns null. The connect timeout is 5 seconds.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;

    }

    /**
     * 将图片缓存至本地
     *
     * @param bitmap
     * @throws IOException
     */
    public void saveFile(final Bitmap bitmap, final String fileName,
                         final String fileDirName) throws IOException {

        // Each call writes on its own new thread, so getTileUrl does not wait for the disk, and a
        // null bitmap writes nothing. The tile is stored as a JPEG at quality 80 under ALBUM_PATH
        // plus the folder and name, with folders created as needed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (bitmap != null) {
                        File dir = new File(ALBUM_PATH + fileDirName);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        String path = ALBUM_PATH + fileDirName + fileName;
                        File bitmapFile = new File(path);

                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(bitmapFile));

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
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
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
