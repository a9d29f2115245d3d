/*
 * Checks the monitor tab reached from the bottom navigation after a demo sign-in, for the BAIDU,
 * GAODE and GOOGLE map types. Each marker test first opens the tab, then asks the test server's
 * CarList for the same account's cars and keys them by imei. It waits until the map holds one
 * marker per car, then matches marker positions and imei sets, the current device's open info
 * window, the effect of a marker tap and a map click, and the map-type toggle. The GOOGLE test
 * only checks that toggling the type twice leaves a single tile layer.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amap.api.maps.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The monitor tab of an account sign-in: every device on the map, its info window, the map type. */
public class MonitorTabTest extends AppTestCase {

    /** Signs in demo with the map provider and selects the monitor tab as a tap would. */
    private static DiskActivity openMonitor(String mapType) {
        DiskActivity disk = Harness.signIn("demo", "123456", true, mapType);
        ((BottomNavigationView) disk.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_monitor);
        // Waits up to 5000 ms for the map view, so callers can cast it and read its map without a
        // null check.
        Harness.until(() -> disk.findViewById(R.id.mapView) != null, 5000);
        return disk;
    }

    /** The account's devices as the server's CarList sends them for the map type, by imei. */
    private static Map<String, JSONObject> serverCars(String mapType) throws Exception {
        // setDoOutput on the next line makes this a POST to the CarList method, with the form body
        // written below.
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.server.url() + "android/userapi.ashx?method=CarList").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // pagesize=1000 asks for the whole account in one page; the Baidu test needs more than
            // 100 cars, and a short page would fail the key-set comparison.
            out.write(("sortID=1001&pageindex=1&pagesize=1000&mapType=" + mapType).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // getInputStream throws on an HTTP error status, which fails the test, and transferTo
            // copies the body to its end.
            in.transferTo(body);
        }
        // Expects a body shaped like {"list":{"car":[...]}}; a missing key throws JSONException.
        JSONArray cars = new JSONObject(body.toString("UTF-8")).getJSONObject("list").getJSONArray("car");
        Map<String, JSONObject> out = new HashMap<>();
        for (int i = 0; i < cars.length(); i++) {
            // A repeated imei keeps only the later record, so the map's size counts distinct
            // devices, which is what the marker wait compares against.
            out.put(cars.getJSONObject(i).getString("imei"), cars.getJSONObject(i));
        }
        return out;
    }

    /** The info window's lines, checked against the server's record of the device. */
    private static void assertWindow(View window, JSONObject car, String status, String speed, String dir, String locType) throws Exception {
        // Index 0 must be the device line and index 1 the status line; the remaining lines are
        // matched by contains, so their order is free.
        List<String> texts = Harness.texts(window);
        assertEquals("Device:" + car.getString("gpsname"), texts.get(0));
        // For status Online and vol 86 the expected line is " Online 86%".
        assertEquals(texts.toString(), " " + status + " " + car.getString("vol") + "%", texts.get(1));
        assertTrue(texts.toString(), texts.contains("Direction:" + dir));
        assertTrue(texts.toString(), texts.contains("Status:" + car.getString("sta")));
        assertTrue(texts.toString(), texts.contains("Location type:" + locType));
        assertTrue(texts.toString(), texts.contains("Location time:" + car.getString("gpstime")));
        assertTrue(texts.toString(), texts.contains("Last update:" + car.getString("itvtime")));
        // Matched by prefix because the speed line goes on after "km/h" with an age, as in
        // "45.0km/h(>2w)".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Speed:" + speed + "km/h")));
    }

    @Test
    public void baiduMonitorShowsEveryDeviceAndTheirWindows() throws Exception {
        DiskActivity disk = openMonitor("BAIDU");
        BaiduMap map = ((com.baidu.mapapi.map.MapView) disk.findViewById(R.id.mapView)).getMap();
        Map<String, JSONObject> cars = serverCars("BAIDU");
        // Makes sure the marker load is tested against a large account, not a handful of devices.
        assertTrue(cars.size() > 100);
        // Every overlay is cast to Marker below, so any other overlay on this map would throw
        // ClassCastException.
        Harness.until(() -> map.getOverlays().size() == cars.size(), 15000);
        Map<String, Marker> byImei = new HashMap<>();
        for (Overlay o : map.getOverlays()) {
            Marker m = (Marker) o;
            // Each marker carries its Device under "device", which links it back to the server
            // record by imei.
            Device d = (Device) m.getExtraInfo().getSerializable("device");
            byImei.put(d.getImei(), m);
            // The 1e-9 tolerance requires the marker to sit exactly at the server's lat and lon
            // for this map type.
            assertEquals(cars.get(d.getImei()).getDouble("lat"), m.getPosition().latitude, 1e-9);
            assertEquals(cars.get(d.getImei()).getDouble("lon"), m.getPosition().longitude, 1e-9);
        }
        // With the size wait above, equal key sets mean each server device has exactly one marker
        // and no marker is extra.
        assertEquals(cars.keySet(), byImei.keySet());

        // The current device's window is open, over its marker, and the map is centred there.
        Marker current = byImei.get("868120300000011");
        // A null here means no window opened on load, and the next line throws.
        InfoWindow shown = map.getShownInfoWindow();
        assertEquals(current.getPosition(), shown.getPosition());
        assertEquals(current.getPosition(), map.getMapStatus().getTarget());
        assertWindow(shown.getView(), cars.get("868120300000011"), "Online", "45.0", "East", "GPS");

        // Another marker's tap opens its window; a tap on the map closes it.
        map.performMarkerClick(byImei.get("868120300000037"));
        // The second device is expected to show Offline, speed 0.0 and an LBS fix.
        assertWindow(map.getShownInfoWindow().getView(), cars.get("868120300000037"), "Offline", "0.0", "East-southeast", "LBS");
        // A click away from any marker must close the open window, so getShownInfoWindow returns
        // null.
        map.performMapClick(new LatLng(22.6, 114.2));
        assertNull(map.getShownInfoWindow());

        View type = disk.findViewById(R.id.mapType);
        // The type button toggles: the first click gives satellite, the second gives normal again.
        type.performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        type.performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void amapMonitorShowsEveryDeviceAndTheirWindows() throws Exception {
        DiskActivity disk = openMonitor("GAODE");
        AMap map = ((com.amap.api.maps.MapView) disk.findViewById(R.id.mapView)).getMap();
        Map<String, JSONObject> cars = serverCars("GAODE");
        Harness.until(() -> map.getMarkers().size() == cars.size(), 15000);
        Map<String, com.amap.api.maps.model.Marker> byImei = new HashMap<>();
        // Collects every marker whose window is shown, to prove that exactly one is open after
        // loading.
        List<com.amap.api.maps.model.Marker> open = new ArrayList<>();
        for (com.amap.api.maps.model.Marker m : map.getMarkers()) {
            // AMap markers carry the Device as their object rather than in a bundle.
            Device d = (Device) m.getObject();
            byImei.put(d.getImei(), m);
            assertEquals(cars.get(d.getImei()).getDouble("lat"), m.getPosition().latitude, 1e-9);
            assertEquals(cars.get(d.getImei()).getDouble("lon"), m.getPosition().longitude, 1e-9);
            if (m.isInfoWindowShown()) {
                open.add(m);
            }
        }
        assertEquals(cars.keySet(), byImei.keySet());

        com.amap.api.maps.model.Marker current = byImei.get("868120300000011");
        // Only the current device's window is open.
        assertEquals(List.of(current), open);
        assertEquals(current.getPosition(), map.getCameraTarget());
        assertWindow(current.getInfoWindowView(), cars.get("868120300000011"), "Online", "45.0", "East", "GPS");

        com.amap.api.maps.model.Marker other = byImei.get("868120300000037");
        map.performMarkerClick(other);
        // Opening another marker's window must close the current one.
        assertFalse(current.isInfoWindowShown());
        assertWindow(other.getInfoWindowView(), cars.get("868120300000037"), "Offline", "0.0", "East-southeast", "LBS");
        map.performMapClick(new com.amap.api.maps.model.LatLng(22.6, 114.2));
        assertFalse(other.isInfoWindowShown());

        View type = disk.findViewById(R.id.mapType);
        type.performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        type.performClick();
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void googleMapTypeSwitchesKeepOneTileLayer() {
        DiskActivity disk = openMonitor("GOOGLE");
        // The GOOGLE type still uses the AMap view, with its map drawn by a tile overlay.
        AMap map = ((com.amap.api.maps.MapView) disk.findViewById(R.id.mapView)).getMap();
        View type = disk.findViewById(R.id.mapType);
        type.performClick();
        type.performClick();
        // After two toggles the overlays must have been replaced, not stacked, so one tile layer
        // remains.
        assertEquals(1, map.getTileOverlays().size());
    }
}
