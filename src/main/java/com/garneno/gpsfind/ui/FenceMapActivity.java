/*
 * Lets the user place and size a circular fence for one device on a Baidu map and then save it to
 * the server. The launching Intent supplies the device, the fence's stored position, radius, id,
 * name and type. init converts the position into map coordinates, draws a marker and a circle
 * there, and wires map taps and the seek bar to move and resize them. The fields latlng, region
 * and model, together with the name in tvName, are the shared state these handlers update.
 * modifySafe reads them to send an add request when id is empty or an update request otherwise,
 * and a successful reply closes the screen with result 1.
 */
package com.garneno.gpsfind.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceSafeImple;
import com.garneno.gpsfind.utils.CommonUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FenceMapActivity extends AppCompatActivity implements View.OnClickListener {
    String imei = "";//设备ID
    /**
     * Fence center as "lat,lon" text. A map tap rewrites it from bd09_To_Gps84 with four decimals,
     * and it is sent unchanged as the latlng parameter.
     */
    String latlng = "";
    /**
     * Fence radius as text. The seek bar rewrites it from its integer progress, and the same
     * string feeds the label, the circle and the saved region parameter.
     */
    String region = "200";
    /**
     * Server id of the fence being edited; when it is empty, modifySafe sends the add request
     * instead of the update.
     */
    String id = "";
    /**
     * Tag text of the checked fence-type box, sent as model. It starts from the Intent's int
     * extra, so 0 becomes "0".
     */
    String model = "0";
    String safename = "";
    SeekBar seekBar;
    private MapView mapView;
    private BaiduMap baiduMap;
    private Circle circle = null;
    private Marker deviceMarker = null;
    private MapIconUtil mapUtil;
    private View iconView = null;
    private TextView tvRadius;
    private List<CheckBox> radios = new ArrayList<>();
    private List<CheckBox> fenceTypes = new ArrayList<>();
    private TextView tvName;
    /**
     * Set only when a save succeeds, just before the screen closes itself.
     */
    private boolean isEdit = false;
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
        setContentView(R.layout.activity_fence_map);
        init();

    }

    /**
     * Reads the Intent extras, then draws the fence and attaches listeners; the steps run in this
     * order because later ones use views and values found earlier.
     */
    private void init() {
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtRight = (TextView) findViewById(R.id.txtRight);
        TextView title = (TextView) findViewById(R.id.title);
        txtRight.setBackgroundResource(R.drawable.selector_bg_edit_save);
        txtRight.setOnClickListener(this);
        ImageView ivsearch = (ImageView) findViewById(R.id.btnsearch);
        seekBar = (SeekBar) findViewById(R.id.seekBar_speed);
        ivsearch.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.mapView);
        baiduMap = mapView.getMap();

        Intent intent = getIntent();
        title.setVisibility(View.VISIBLE);
        imei = intent.getStringExtra("imei");
        latlng = intent.getStringExtra("latlng");
        region = intent.getStringExtra("region");
        id = intent.getStringExtra("id");
        safename = intent.getStringExtra("safename");
        model = "" + intent.getIntExtra("model", 0);
        title.setText(intent.getStringExtra("gpsname") + "(" + imei + ")");
        // The radius text is rounded for the seek bar, e.g. "200" gives progress 200. Progress is
        // set here, before the listener is attached at the end, so no change callback runs while
        // tvRadius and the circle do not exist yet.
        int seek = Math.round(Float.parseFloat(region));
        seekBar.setProgress(seek);
        initDatas();
        // The icon view, tvRadius and mapUtil (set in initDatas) must all exist before setMapData runs
        // below, which needs all three.
        iconView = LayoutInflater.from(this).inflate(R.layout.layout_marker, null);
        iconView.findViewById(R.id.mk_title).setVisibility(View.GONE);
        tvRadius = (TextView) findViewById(R.id.tvradiu);

        // Without a comma no center is known. The map is not moved, and no marker, circle or tap
        // listener is added, so later seek-bar moves only change the label.
        if (latlng.indexOf(",") != -1) {
            String lats[] = latlng.split(",");
            // The stored position goes through gps84_To_Gcj02 and then gcj02_To_Bd09 before it is
            // used as the map point. Taps apply bd09_To_Gps84 to go back, so latlng stays in the
            // stored form.
            Gps mGps = PositionUtil.getInstance().gps84_To_Gcj02(Double.parseDouble(lats[0]), Double.parseDouble(lats[1]));
            Gps baidu = PositionUtil.getInstance().gcj02_To_Bd09(mGps.getWgLat(), mGps.getWgLon());
            Log.d("LatLng3", "lat=" + baidu.getWgLon() + ",lon=" + baidu.getWgLat());
            final LatLng center = new LatLng(baidu.getWgLat(), baidu.getWgLon());

            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(center).zoom(16f).build());
            baiduMap.setMapStatus(msu);
            setMapData(center);
            baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap moves the marker and circle to the tapped point and keeps the current
                    // radius. latlng gets the converted point, with each part formatted by the
                    // pattern 0.0000.
                    if (circle != null) {
                        Gps mGps = PositionUtil.getInstance().bd09_To_Gps84(latLng.latitude, latLng.longitude);
                        latlng = StringUtils.getFormateDouble(mGps.getWgLat(), "0.0000") + "," + StringUtils.getFormateDouble(mGps.getWgLon(), "0.0000");
                        setMapData(latLng);
                    }


                }

                @Override
                public void onMapPoiClick(MapPoi mapPoi) {

                }
            });
        }
        title.setText(intent.getStringExtra("gpsname") + "(" + imei + ")");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is an int, so region becomes whole-number text here, e.g. progress 350
                // gives "350". Only the circle's radius and the label change, not its center.
                region = String.valueOf(seekBar.getProgress());
                setCircleRadius(Integer.parseInt(region));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Collects the two checkbox groups, fills in the name and preselects the fence type. tvName
     * starts as the first name box's text and is replaced by safename when that is not empty.
     */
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
        tvName.setText(radios.get(0).getText().toString());
        if (!ExampleUtil.isEmpty(safename))
            tvName.setText(safename);
        for (int i = 0; i < fenceTypes.size(); i++) {
            // The fence-type box whose tag text equals model is checked. If none matches, no box
            // is checked and model keeps its Intent value.
            if (fenceTypes.get(i).getTag().toString().equals(model)) {
                changeFenceType(fenceTypes.get(i));
                break;
            }
        }
        mapUtil = MapIconUtil.getInstance(this);
    }

    /**
     * The group is passed to CommonUtil.unCheck before the tapped box is checked, and the text
     * CommonUtil.getOne returns for the group becomes the fence name. modifySafe later saves the
     * text of tvName, not the box.
     */
    void changeRadios(CheckBox view) {
        CommonUtil.unCheck(radios);
        view.setChecked(true);
        String sn = CommonUtil.getOne(radios);
        Log.d("选择的值：", sn);
        tvName.setText(sn);
    }

    /**
     * Follows the same steps as changeRadios, but the returned value is stored in model, which
     * initDatas compares with the boxes' tags and modifySafe sends.
     */
    void changeFenceType(CheckBox view) {
        CommonUtil.unCheck(fenceTypes);
        view.setChecked(true);
        String sn = CommonUtil.getOne(fenceTypes);
        Log.d("选择的值：", sn);
        model = sn;
    }


    /**
     * Each call relabels the radius, moves or creates the marker and places the circle at latLng
     * with region rounded up, e.g. "200" gives 200.
     */
    private void setMapData(LatLng latLng) {
        ImageView icon = (ImageView) iconView.findViewById(R.id.icon_mk);
        setRegion(region);
        icon.setImageBitmap(mapUtil.getIconByDir(this, 0F, 19, "online"));
        //将自定义图标view添加到覆盖物上
        addMapMarker(latLng, iconView);
        drawCircle((int) Math.ceil(Double.parseDouble(region)), latLng);
    }

    private void setRegion(String radius) {
        // Radii above 1000 are shown divided by 1000 with two decimals and the R.string.qm suffix,
        // e.g. "1500" shows 1.50. A radius of 1000 or below shows the text as is, with
        // R.string.mm.
        if (Integer.parseInt(radius) > 1000) {
            tvRadius.setText(getString(R.string.redius_title) + ":" + String.format("%.2f", Float.parseFloat(radius) / 1000) + getString(R.string.qm));
        } else {
            tvRadius.setText(getString(R.string.redius_title) + ":" + radius + getString(R.string.mm));
        }
    }

    /**
     * Only the first call turns the view into a bitmap and adds a draggable marker at z-index 9.
     * Later calls just move that marker, so its image stays as first drawn.
     */
    private void addMapMarker(LatLng latLng, View view) {
        if (deviceMarker == null) {
            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromBitmap(mapUtil.getViewBitmap(view));
            MarkerOptions option = new MarkerOptions().position(latLng).icon(bd).zIndex(9).draggable(true);
            deviceMarker = (Marker) (baiduMap.addOverlay(option));
            baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return false;
                }
            });
        } else {
            deviceMarker.setPosition(latLng);
        }
    }

    /**
     * Recentres the map on latLng without setting a zoom.
     */
    private void panTo(LatLng latLng) {

        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
        baiduMap.setMapStatus(u);
    }

    /**
     * The circle overlay is created once and afterwards only moved and resized, so at most one
     * fence circle is on the map. Fill and stroke share one ARGB color with alpha 0x38 and 0x78,
     * which makes the border of width 3 more opaque than the fill.
     */
    private void drawCircle(int radius, LatLng point) {

        CircleOptions ooCircle = new CircleOptions().fillColor(0x384D73B3).center(point)
                .stroke(new Stroke(3, 0x784D73B3)).radius(radius);
        if (circle == null) {
            circle = (Circle) baiduMap.addOverlay(ooCircle);
        } else {
            circle.setCenter(point);
            circle.setRadius(radius);
        }

    }

    /**
     * 修改围栏半径
     *
     * @param radius
     */
    private void setCircleRadius(int radius) {
        // Before a circle exists, only the label changes.
        if (circle != null) {
            circle.setRadius(radius);
        }
        setRegion(radius + "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Back reports result 1 only if a save has succeeded and set isEdit, otherwise 0.
                if (isEdit)
                    setResult(1);
                else {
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
                changeRadios((CheckBox) view);
                break;
            case R.id.radio2:
                changeRadios((CheckBox) view);
                break;
            case R.id.radio3:
                changeRadios((CheckBox) view);
                break;
            case R.id.fentype1:
                changeFenceType((CheckBox) view);
                break;
            case R.id.fentype2:
                changeFenceType((CheckBox) view);
                break;
        }
    }

    /**
     * Checks in order that the name is not empty, that it has no parenthesis and that latlng is
     * set. It shows a toast and stops at the first check that fails.
     */
    private void modifySafe() {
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
        String action = "";
        String param = "";
        // With no id a new fence is added; otherwise the update action is used. Both requests send
        // the same fixed window from 00:00 to 23:59 with haoWeek 0 through 6. Only the name goes
        // through Uri.encode, so a name "A B" is sent as "A%20B".
        if (ExampleUtil.isEmpty(id)) {
            action = "AddSafeWl";
            param = "name=" + Uri.encode(safename) + "&imei=" + imei +
                    "&latlng=" + latlng + "&region=" + region + "&address=&model=" + model + "&etime=23:59&btime=00:00&haoWeek=0,1,2,3,4,5,6";
        } else {
            action = "UpdataSafeDetail";
            param = "id=" + id + "&safeName=" + Uri.encode(safename) + "&latlng=" + latlng + "&region=" + region +
                    "&model=" + model + "&etime=23:59&btime=00:00&haoWeek=0,1,2,3,4,5,6";
        }
        DeviceSafeImple.getInstance(this).modifySafe(param, action, new CallbackReslut() {
            @Override
            public void onCallResultStr(String reslutStr) {
                Logger.d("修改围栏返回：", reslutStr);

                try {
                    JSONObject jb = new JSONObject(reslutStr);
                    // A reply with "success" true, or without "success" but with an "id" key,
                    // shows the success toast and closes the screen with result 1. Any other reply
                    // keeps the screen open with the failure toast.
                    if (jb.has("success")) {
                        if (jb.getBoolean("success")) {
                            ExampleUtil.showToast(getString(R.string.openstor_suc), FenceMapActivity.this);
                            isEdit = true;
                            setResult(1);
                            finish();
                        } else {
                            ExampleUtil.showToast(getString(R.string.openstor_fail), FenceMapActivity.this);
                        }
                    } else if (jb.has("id")) {
                        ExampleUtil.showToast(getString(R.string.openstor_suc), FenceMapActivity.this);
                        isEdit = true;
                        setResult(1);
                        finish();
                    } else {
                        ExampleUtil.showToast(getString(R.string.openstor_fail), FenceMapActivity.this);
                    }
                } catch (Exception ex) {
                    // If the reply cannot be parsed, the error is logged, the failure toast shown
                    // and the screen stays open.
                    Logger.e("FenceMapActivity.onCallResultStr", ex.toString());
                    ExampleUtil.showToast(getString(R.string.openstor_fail), FenceMapActivity.this);
                }
            }
        });

    }

    /**
     * 地址搜索
     */
    private void show() {
        // Inflates the search bar layout into a dialog pinned to the top of the screen, full width
        // and content height, with the decor padding removed. The transparent background is
        // applied only on API 16 and above.
        View view = LayoutInflater.from(this).inflate(R.layout.searchbar, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        window.getDecorView().setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

    }

    /**
     * The MapView's lifecycle calls are forwarded from the matching Activity callbacks, here and
     * in onPause and onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
        mapView.onDestroy();
    }
}
