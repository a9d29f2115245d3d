/*
 * Opens a street-level panorama at the "lat" and "lon" string extras and closes with a long toast
 * if the panorama cannot be loaded. initBMapManager runs before setContentView, so the
 * application-wide BMapManager is set up before the layout's PanoramaView is inflated; it is
 * created once and kept on the application object. testPanoByType installs the listener and then
 * picks a lookup mode, and onCreate only ever passes GEO. A load error posts PID to handler, which
 * shows the toast and finishes, and onDestroy releases the panorama view before the activity is
 * torn down.
 */
package com.garneno.gpsfind.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.application.BdLocationApplication;

public class StreetBdViewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LTAG = StreetBdViewActivity.class.getSimpleName();
    private PanoramaView mPanoView;
    /**
     * These codes select the lookup mode in testPanoByType; PID is also reused as the handler's
     * message code for a panorama load error.
     */
    public static final int PID = 0;
    public static final int GEO = 1;
    public static final int MERCATOR = 2;
    public static final int UID_STREET = 3;
    public static final int UID_INTERIOR = 4;
    public static final int MARKER = 5;
    public static final int COORDINATE_CONVERTER = 6;
    public static final int OTHER = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBMapManager();
        setContentView(R.layout.activity_street_bd_view);
        mPanoView = (PanoramaView) findViewById(R.id.panorama);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        Intent intent = getIntent();
        String lat_str = intent.getStringExtra("lat");
        String lon_str = intent.getStringExtra("lon");
        // A missing or non-numeric extra makes Double.parseDouble throw here, before any panorama
        // is requested.
        double lat = Double.parseDouble(lat_str);
        double lon = Double.parseDouble(lon_str);
        testPanoByType(GEO, lat, lon);
    }

    private void initBMapManager() {
        BdLocationApplication app = (BdLocationApplication) this.getApplication();
        // The null check makes the manager be created and initialized only once per application
        // process; later openings of this screen reuse it.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(app);
            app.mBMapManager.init(new BdLocationApplication.MyGeneralListener());
        }

    }

    /**
     * 测试不同类型下全景的设置
     *
     * @param type 全景图片的类型
     */
    private void testPanoByType(int type, double lat, double lon) {

        // 显示街景路标箭头
        mPanoView.setShowTopoLink(true);

        mPanoView.setPanoramaViewListener(new PanoramaViewListener() {

            @Override
            public void onMessage(String arg0, int arg1) {
            }

            @Override
            public void onCustomMarkerClick(String arg0) {
            }

            @Override
            public void onDescriptionLoadEnd(String arg0) {
            }

            @Override
            public void onLoadPanoramaBegin() {
            }

            @Override
            public void onLoadPanoramaEnd(String arg0) {
            }

            @Override
            public void onLoadPanoramaError(String arg0) {
                // The error is passed through handler so that the toast and finish() run on the
                // thread the handler belongs to, which is the one that built the activity.
                handler.sendEmptyMessage(PID);
            }

            @Override
            public void onMoveEnd() {
            }

            @Override
            public void onMoveStart() {
            }
        });


        switch (type) {
            case PID: {
                // 已知全景ID设置
                mPanoView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionHigh);
                mPanoView.setPanorama("0900220000141205144547300IN");
                break;
            }


            case GEO: {
                // 根据经纬度查找全景（传入的是百度经纬度）
                mPanoView.setPanorama(lon, lat);
                break;
            }


            case MERCATOR: {
                // 使用百度墨卡托坐标查找全景
                mPanoView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionHigh);
                mPanoView.setPanorama(12971348, 4826239);
                break;
            }


            case UID_STREET: {
                // 使用UID查找全景图，还可以设置UID关联二楼全景ID，需要所有权限ak。
                mPanoView.setPanoramaZoomLevel(5);
                mPanoView.setArrowTextureByUrl("http://d.lanrentuku.com/down/png/0907/system-cd-disk/arrow-up.png");
                mPanoView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
                mPanoView.setPanoramaByUid("bff8fa7deabc06b9c9213da4", 65538);
                break;
            }


            case UID_INTERIOR: {
                // 使用UID查找室内图，需要有所有权限ak。
                mPanoView.setPanoramaByUid("7c5e480b109e67adacb22aae", 65537);
                break;
            }

            case MARKER: {
                mPanoView.setPanorama("0900220001150514054806738T5");
                mPanoView.setShowTopoLink(false);// 没有links，请设为false，防止生成无效的箭头view
                break;
            }

            // Choosing this type sets only the listener and the arrow flag; no panorama is
            // requested.
            case COORDINATE_CONVERTER: {

                break;
            }

            case OTHER: {
                mPanoView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionHigh);
                mPanoView.setPanorama("0900220001150514054806738T5");

                break;
            }
        }
    }

    /**
     * 界面响应
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The panorama view is released before super.onDestroy() runs.
        mPanoView.destroy();
        super.onDestroy();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only PID is handled; any other message code is ignored.
                case PID:
                    Toast.makeText(StreetBdViewActivity.this, getString(R.string.nosupper_mapqj), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    };
}
