/*
 * Shows each of the user's devices as a marker on an AMap map, pages through the device list and,
 * for the Google map type, draws a remote tile layer backed by a local file cache. onCreateView
 * creates the MapView and the lifecycle overrides forward to it; onActivityCreated takes the AMap,
 * configures it in initDatas and starts loadDevices at page 1. Each page arriving on the handler
 * becomes markers through getLocationByLL, and a non-empty page triggers the next request, so
 * loading stops at the first empty page. Tapping a marker opens an info window whose content
 * showInfo builds, and the map-type button toggles between normal and satellite views.
 */
package com.garneno.gpsfind.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.MapIconUtil;
import com.garneno.gpsfind.utils.MapImageCache;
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

public class GdMoreFragment extends Fragment {
    private Context mContext;
    private MapView mapView;
    private AMap aMap = null;
    /**
     * Marker whose info window was opened last; the marker and map click handlers use it to close
     * that window.
     */
    private Marker lastMarker = null;

    private String currImei = "";
    private MapIconUtil mapUtil;

    private DeviceImple deviceImple;
    private UserImple userImple;
    private View iconView = null;
    /**
     * Next page to request; set to 1 for a fresh load and advanced by the handler after each page.
     */
    private int pageindex = 1;

    /**
     * Markers added since the last clear; emptied together with the map when a load restarts at
     * page 1.
     */
    private List<Marker> mkList = new ArrayList<Marker>();

    private View popUpView;
    private TextView tvAddre;

    private boolean isInfoShow = true;
    private View myIconLocation;
    private boolean isDragMap = false;
    private boolean isPhone = false;

    // Local cache directory for downloaded map tiles
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/amapdemo/Cache/";

    /**
     * Closes the open info window unless the tap lands within 0.0001 degrees of the last marker in
     * both latitude and longitude; a tap 0.00005 degrees off in each axis keeps it open, one
     * 0.0002 degrees off closes it.
     */
    AMap.OnMapClickListener onMapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (lastMarker == null) return;
            LatLng lat = lastMarker.getPosition();
            if ((lat.latitude + 0.0001 > latLng.latitude) && (lat.latitude - 0.0001 < latLng.latitude)) {
                if ((lat.longitude + 0.0001 > latLng.longitude) && (lat.longitude - 0.0001 < latLng.longitude)) {
                } else if (lastMarker.isInfoWindowShown())
                    lastMarker.hideInfoWindow();
            } else if (lastMarker.isInfoWindowShown())
                lastMarker.hideInfoWindow();
        }
    };

    InfoWinAdapter infoWindow = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mapView is assigned in onCreateView, which runs before this callback, so the map can be
        // taken here.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        initDatas();
        // A fresh load starts from page 1, which clears old markers, and only this first request
        // shows the loading indicator.
        pageindex = 1;
        loadDevices(true);
    }

    /**
     * A message with what == 1 carries one page of devices in obj. The counter advances after
     * every page and an empty page ends the chain, so 250 devices arrive as pages of 100, 100 and
     * 50, followed by one empty request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                List<Device> list = (List<Device>) msg.obj;
                for (Device device : list) {
                    getLocationByLL(device);
                }
                pageindex++;
                if (list.size() > 0)
                    loadDevices(false);

            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanstate) {
        View view = inflater.inflate(R.layout.activity_gd_more, container, false);
        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before it is used; the overrides
        // below forward resume, pause, save and destroy for the same reason.
        mapView.onCreate(savedInstanstate);
        mContext = getActivity();

        view.findViewById(R.id.mapType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSwitchMapType(view);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private TileOverlay googleTileOverlay = null;

    /**
     * Decides the direction from the button's current background. While it shows the satellite
     * icon, this adds remote layer "y" for the Google map type or sets AMap's satellite mode
     * otherwise, then sets the normal icon; the other branch does the reverse with layer "m". If
     * the resource id cannot be read it comes back as 0 and the normal branch runs.
     */
    public void onSwitchMapType(View view) {
        if (getV7ImageResourceId(view) == R.drawable.map_type_satellite) {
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

    // Reads the background resource id of an AppCompat view through reflection
    public static int getV7ImageResourceId(View view) {
        // Only fields declared directly on the view's runtime class are searched, so a view whose
        // helper field sits on a superclass yields 0; an access failure is printed and also leaves
        // 0.
        int resultId = 0;
        Field[] declaredFields = view.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals("mBackgroundTintHelper")) {
                field.setAccessible(true);
                try {
                    Object appCompatBackgroundHelper = field.get(view);
                    Field[] backgroundHelperFields = appCompatBackgroundHelper.getClass().getDeclaredFields();
                    for (Field helperField : backgroundHelperFields) {
                        if (helperField.getName().equals("mBackgroundResId")) {
                            helperField.setAccessible(true);
                            int id = helperField.getInt(appCompatBackgroundHelper);
                            Log.d("1111", "Image ResourceId:" + id);
                            resultId = id;
                        }
                    }
                } catch (IllegalAccessException igAcEx) {
                    igAcEx.printStackTrace();
                }
            }
        }
        return resultId;
    }

    /**
     * Must run after aMap is set. Zoom 18 is applied before any marker exists, and both click
     * listeners rely on lastMarker and on the Device attached to each marker.
     */
    private void initDatas() {
        deviceImple = DeviceImple.getInstance(mContext);
        userImple = UserImple.getInstance(mContext);
        mapUtil = MapIconUtil.getInstance(mContext);
        currImei = DiskActivity.currImei;

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(18);
        aMap.moveCamera(cameraUpdate);

        aMap.setOnMapClickListener(onMapClickListener);
        // Returning true consumes the tap. If this marker's window is already open, the tap only
        // closes the window last opened; otherwise that window is closed, this marker's device is
        // shown and the marker becomes lastMarker.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean shown = marker.isInfoWindowShown();
                if (lastMarker != null) {
                    lastMarker.hideInfoWindow();
                }
                if (!shown) {
                    Device device = (Device) marker.getObject();
                    showInfo(device);
                    marker.showInfoWindow();
                    lastMarker = marker;
                }
                return true;
            }
        });

        // For the Google map type, AMap's own labels are hidden, its logo is shifted by negative
        // margins and the remote "m" layer is drawn over the base map.
        if (userImple.getMapType().equals(MapType.GOOGLE.toString())) {
            aMap.showMapText(false);
            aMap.getUiSettings().setLogoBottomMargin(-60);
            aMap.getUiSettings().setLogoLeftMargin(-50);
            addRemoteOverlay("m");
        }
    }

    /**
     * Renders the marker layout for one device into an icon chosen by direction, icon type and
     * whether isOnline equals "true" ignoring case. The Device is attached to the marker so clicks
     * can read it back. The device whose imei matches DiskActivity.currImei gets its window opened
     * and, unless isDragMap is set, the camera moved onto it.
     */
    private void getLocationByLL(Device device) {
        LatLng gpsLocation = new LatLng(device.getNewlat(), device.getNewlon());
        iconView = LayoutInflater.from(mContext).inflate(R.layout.layout_marker, null);
        ImageView icon_mk = (ImageView) iconView.findViewById(R.id.icon_mk);
        TextView mk_title = (TextView) iconView.findViewById(R.id.mk_title);
        String onlineStr = device.getIsOnline().toLowerCase().equals("true") ? "online" : "offline";
        icon_mk.setImageBitmap(mapUtil.getIconByDir(mContext, device.getDir(), device.getIcotype(), onlineStr));
        mk_title.setText(device.getGpsname());

        Marker marker = addMapMarker(gpsLocation, iconView);
        marker.setObject(device);
        mkList.add(marker);

        if (currImei.equals(device.getImei())) {
            this.showInfo(device);
            marker.showInfoWindow();
            lastMarker = marker;

            if (!isDragMap)
                panTo(gpsLocation);
        }
    }

    private void panTo(LatLng gpsLocation) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(gpsLocation);
        aMap.moveCamera(cameraUpdate);
    }

    /**
     * Builds a fresh popup view and adapter on each call and installs it as the map's single info
     * window adapter, so whichever marker opens its window next shows this device. Unlike the
     * marker icon, the status here compares isOnline exactly with "True" or "False" and uses a
     * third label for anything else.
     */
    private void showInfo(Device device) {
        popUpView = LayoutInflater.from(mContext).inflate(R.layout.popups, null);
        infoWindow = new InfoWinAdapter(popUpView);
        String addre = getString(R.string.loading);
        if (!ExampleUtil.isEmpty(device.getAddre())) {
            addre = device.getAddre();
        }

        TextView t = (TextView) popUpView.findViewById(R.id.PoiName);
        t.setText(getString(R.string.device_name) + ":" + device.getGpsname());

        StringBuilder sbSta = new StringBuilder(" ");
        if (device.getIsOnline().equals("True")) {
            sbSta.append(getString(R.string.online));
        } else if (device.getIsOnline().equals("False")) {
            sbSta.append(getString(R.string.offline));
        } else {
            sbSta.append(getString(R.string.nodw));
        }

        sbSta.append(" " + device.getVol() + "%");
        String dirStr = mapUtil.getDirectionIcon(device.getSpeed(), device.getDir(), device.getIsOnline());

        // Time elapsed since the last report
        String endDateStr = "";
        // If formatting the current time fails, endDateStr stays empty and the elapsed-time suffix
        // is omitted; otherwise diffStr compares itvtime with now and a non-empty result is
        // appended in parentheses after the speed.
        try {
            endDateStr = mapUtil.dateToStr(new Date());
        } catch (Exception ex) {
        }
        String strDiff = "";
        if (!ExampleUtil.isEmpty(endDateStr)) {
            strDiff = mapUtil.diffStr(device.getItvtime(), endDateStr);
            if (!ExampleUtil.isEmpty(strDiff)) strDiff = "(" + strDiff + ")";
        }

        t = (TextView) popUpView.findViewById(R.id.txtSta);
        t.setText(sbSta.toString());

        t = (TextView) popUpView.findViewById(R.id.tvspeed);
        t.setText(getString(R.string.speed) + ":" + device.getSpeed() + "km/h" + strDiff);

        t = (TextView) popUpView.findViewById(R.id.tvdir);
        t.setText(getString(R.string.dir) + ":" + dirStr);
        t = (TextView) popUpView.findViewById(R.id.tvsta);
        t.setText(getString(R.string.status) + ":" + device.getStatus());

        String[] LocTypes = getResources().getStringArray(R.array.location_type_v);
        t = (TextView) popUpView.findViewById(R.id.tvislac);
        // islac counts from 1, so islac 1 picks the first entry of location_type_v.
        t.setText(getString(R.string.location_type) + ":" + LocTypes[device.getIslac() - 1]);
        t = (TextView) popUpView.findViewById(R.id.tvgpstime);
        t.setText(getString(R.string.gpstime) + ":" + device.getGpstime());
        t = (TextView) popUpView.findViewById(R.id.tvitvtime);
        t.setText(getString(R.string.itvtime) + ":" + device.getItvtime());

        aMap.setInfoWindowAdapter(infoWindow);
    }

    /**
     * Adds a draggable marker whose icon is the bitmap drawn from the given view, with its info
     * window offset by 10 and 60.
     */
    private Marker addMapMarker(LatLng gpsLocation, View view) {
        Bitmap bitmap = mapUtil.getViewBitmap(view);
        BitmapDescriptor mIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        MarkerOptions markOptions = new MarkerOptions()
                .position(gpsLocation)
                .icon(mIcon)
                .setInfoWindowOffset(10, 60)
                .draggable(true);
        return aMap.addMarker(markOptions);
    }

    /**
     * Page 1 wipes markers and the map before requesting, while later pages add to what is shown.
     * The query sends userImple.getUid as sortID, pages of 100 and the Google map type string, and
     * the reply arrives on handler.
     */
    private void loadDevices(boolean showloading) {
        if (pageindex == 1)
            clearMapAll();

        String query = "sortID=" + userImple.getUid() + "&pageindex=" + pageindex + "&pagesize=100&mapType=" + MapType.GOOGLE.toString();
        deviceImple.loadDevices(query, showloading, handler);
    }

    private void clearMapAll() {
        mkList.clear();
        aMap.clear();
    }

    // Replaces the remote tile layer, serving cached tiles from local storage when present
    private void addRemoteOverlay(final String lyrs) {
        final String url = "http://tiles.example/vt/?lyrs=" + lyrs + "@194&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                .tileProvider(new UrlTileProvider(256, 256) {

                    @Override
                    public URL getTileUrl(int x, int y, int z) {
                        try {
                            // The cache folder uses zoom + 1 with two digits, so z=3 gives
                            // "L04/<lyrs>/".
                            String lyrsStr = String.format("L%02d/%s/", z + 1, lyrs);
                            // The quadkey names the cache file; a tile registered in MapImageCache
                            // under lyrsStr plus quadKey is served from ALBUM_PATH as a file URL
                            // with no network call.
                            String quadKey = TileXYToQuadKey(x, y, z);
                            quadKey = String.format("%s", quadKey);
                            String filepath = ALBUM_PATH + lyrsStr + quadKey;
                            boolean isHaveMap = MapImageCache.getInstance().isBitmapExit(lyrsStr + quadKey);
                            if (isHaveMap) {
                                return new URL("file://" + filepath);
                            }
                            // On a miss the tile is downloaded here, decoded and saved in the
                            // background, and the remote URL is still returned so the map fetches
                            // the tile itself; any exception returns null for this tile.
                            String path = String.format(url, x, y, z);
                            InputStream ims = getImageStream(path);
                            Bitmap bitmap = getImageBitmap(ims);
                            // The stream is closed after decoding has read it to the end; a null
                            // stream from a failed request is skipped.
                            if (ims != null) ims.close();
                            try {
                                saveFile(bitmap, quadKey, lyrsStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return new URL(path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
        // The map's own disk cache is off, as tiles are kept under ALBUM_PATH instead; zIndex
        // -9999 places this layer below overlays with a higher z-index.
        tileOverlayOptions.diskCacheEnabled(false)
                .diskCacheDir("/storage/emulated/0/amap/OMCcache")
                .diskCacheSize(1000 * 1024)
                .memoryCacheEnabled(true)
                .memCacheSize(100 * 1024)
                .zIndex(-9999);
        // Only one remote layer is kept: the previous overlay is removed before the new one is
        // added, so switching layers replaces rather than stacks.
        if (googleTileOverlay != null) googleTileOverlay.remove();
        googleTileOverlay = aMap.addTileOverlay(tileOverlayOptions);
    }

    // Converts tile coordinates and zoom level into a quadkey string
    private String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        // Each zoom level, from the highest bit down, adds one digit: 1 for the x bit, 2 for the y
        // bit, 3 for both. For x = 3, y = 5, z = 3 the digits are 2, 1 and 3, giving "213"; zoom 0
        // gives an empty string.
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
     * Reads the whole stream in 4096-byte chunks, growing the array by copying on each read, then
     * decodes the bytes. An empty stream returns null, and so does a null one, because its read
     * throws and the exception ends the loop with no data.
     */
    public Bitmap getImageBitmap(InputStream inputStream) {
        int l;
        byte[] tmp = new byte[4096];
        byte[] data = null;
        while (true) {
            try {
                if ((l = inputStream.read(tmp)) != -1) {
                    byte[] temp = new byte[l + (null == data ? 0 : data.length)];
                    if (null != data) {
                        System.arraycopy(data, 0, temp, 0, data.length);
                        System.arraycopy(tmp, 0, temp, data.length, l);
                    } else {
                        System.arraycopy(tmp, 0, temp, 0, l);
                    }
                    data = temp;
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Waits at most 5 seconds to connect; any status other than 200 disconnects and returns null,
     * which yields a null bitmap that saveFile then skips.
     */
    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }

    // Writes the tile bitmap to the local cache on a background thread
    public void saveFile(final Bitmap bm, final String fileName, final String fileDirName) throws IOException {
        // Runs on its own thread so tile requests are not held up by disk writes, and a null
        // bitmap writes nothing. The directory is created when missing, and the tile is re-encoded
        // as JPEG at quality 80 rather than stored as the downloaded bytes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bm != null) {
                        File dirFile = new File(ALBUM_PATH + fileDirName);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        if (!dirFile.exists())
                            dirFile.mkdir();

                        File myCaptureFile = new File(ALBUM_PATH + fileDirName + fileName);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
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
}
