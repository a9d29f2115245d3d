/*
 * Drives the single-device monitor screen opened from a sign-in tile: MainActivity for BAIDU and
 * GdMapActivity for GAODE, against the test tracker server, whose state the tests edit directly.
 * Expected positions are built from the server's WGS-84 values through PositionUtil, as GCJ-02 for
 * AMap and then BD-09 for Baidu, and compared within 2e-6 degrees. The phone's own location comes
 * from Robolectric's sensor and location-manager shadows, and the main looper is idled to step the
 * refresh countdown. The static screen field holds the open activity, so that the @After hook and
 * the loops over map types can destroy it before the next one starts.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import trackerserver.TrackerState;

/** The monitor tile: live tracking of the current device on the Baidu and AMap screens. */
public class MonitorTest extends AppTestCase {
    /**
     * The current device; moveAndRefresh edits this server record, and the tests expect its seeded
     * coordinates and texts.
     */
    private static final String IMEI = "868120300000011";
    /**
     * Static so the static monitor helper can record the activity; leaveScreen destroys it and
     * clears it.
     */
    private static Activity screen;


    /** Signs in, grants location as the person did before, and opens the monitor tile. */
    private static <T extends Activity> T monitor(String user, String mapType) {
        // Granted before the screen opens so it finds location allowed;
        // refusedLocationLeavesTheScreenWorking skips this and answers the request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The third argument is true only for the demo account; signing in with a device imei
        // passes false.
        DiskActivity disk = Harness.signIn(user, "123456", user.equals("demo"), mapType);
        // T is inferred from the caller's variable, so the wrong activity type for the map type
        // fails with ClassCastException at the call.
        T opened = Harness.openTile(disk, R.string.icon_monitor);
        screen = opened;
        return opened;
    }

    /** Leaves the screen as the person would: its onDestroy ends the location SDK's threads. */
    @After
    public void leaveScreen() {
        // Null before a loop's first screen or after leaving, so repeated calls do not destroy the
        // same activity twice.
        if (screen != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            screen = null;
        }
    }

    private static BaiduMap baidu(Activity a) {
        // The Baidu screen's map is bmapView and the AMap screen's is gdView; calling the wrong
        // helper casts a missing or foreign view.
        return ((com.baidu.mapapi.map.MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    private static com.amap.api.maps.AMap amap(Activity a) {
        return ((com.amap.api.maps.MapView) a.findViewById(R.id.gdView)).getMap();
    }

    private static List<Marker> markers(BaiduMap map) {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            // Polylines are skipped, and overlay order is kept, so the tests take index 0 as the
            // device and index 1 as the phone.
            if (o instanceof Marker) {
                out.add((Marker) o);
            }
        }
        return out;
    }

    private static Gps gcj(double lat, double lon) {
        // Converts WGS-84 to GCJ-02, which is what AMap markers are expected to use.
        return PositionUtil.getInstance().gps84_To_Gcj02(lat, lon);
    }

    private static Gps bd(double lat, double lon) {
        // BD-09 is reached in two steps: WGS-84 to GCJ-02, then GCJ-02 to BD-09.
        Gps g = gcj(lat, lon);
        return PositionUtil.getInstance().gcj02_To_Bd09(g.getWgLat(), g.getWgLon());
    }

    static void assertAt(Gps want, double lat, double lon) {
        // The 2e-6 degree tolerance absorbs rounding between the app's conversion and this one.
        assertEquals(want.getWgLat(), lat, 2e-6);
        assertEquals(want.getWgLon(), lon, 2e-6);
    }

    /** Title bar and info window of the seeded device 粤B·A1234 (online, 86%, 45 km/h, GPS). */
    private static void assertDeviceTexts(Activity a, List<String> info) {
        // The title joins the plate, the online string and the battery label, e.g. "粤B·A1234
        // <online> <battery>:86%".
        assertEquals("粤B·A1234 " + a.getString(R.string.online) + " " + a.getString(R.string.battery) + ":86%",
                ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(a.getString(R.string.device_name) + ":粤B·A1234", info.get(0));
        assertTrue(info.contains(" " + a.getString(R.string.online) + " 86%"));
        // The "(" after km/h begins the fix-age suffix, checked in full by
        // fixTwoWeeksOldShowsItsAgeInWeeks.
        assertTrue(info.stream().anyMatch(s -> s.startsWith(a.getString(R.string.speed) + ":45.0km/h(")));
        assertTrue(info.stream().anyMatch(s -> s.startsWith(a.getString(R.string.dir) + ":") && s.length() > 4));
        assertTrue(info.contains(a.getString(R.string.status) + ":行驶"));
        assertTrue(info.contains(a.getString(R.string.location_type) + ":GPS"));
        // Only the start of the fix time is checked, so any timestamp whose year begins with 20
        // passes.
        assertTrue(info.stream().anyMatch(s -> s.startsWith(a.getString(R.string.gpstime) + ":20")));
        assertEquals(a.getString(R.string.addre) + ":广东省深圳市福田区深南大道6008号",
                ((TextView) a.findViewById(R.id.txtAddre)).getText().toString());
    }

    /** Moves the device on the server and runs the 10 s countdown until the marker follows. */
    private static void moveAndRefresh(Activity a, java.util.function.Supplier<double[]> marker) {
        TrackerState.Device d = Harness.server.state().devices.get(IMEI);
        // Moves the device 0.01 degrees north and east on the server, so the next refresh must
        // move the marker.
        d.lat += 0.01;
        d.lon += 0.01;
        // Snapshot taken before the countdown, so a changed latitude proves a refresh happened.
        double[] before = marker.get();
        // After 1 s the resh text must show the countdown; %d becomes \d+, so any remaining count
        // matches.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) a.findViewById(R.id.resh)).getText().toString()
                .matches(a.getString(R.string.resh_str).replace("%d", "\\d+")));
        // The other 9 s complete the 10 s countdown, then up to 5000 ms are allowed for the new
        // position; only the latitude is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(Harness.until(() -> marker.get()[0] != before[0], 5000));
    }

    @Test
    public void baiduTrackingShowsDeviceRefreshesPansAndSwitchesType() {
        MainActivity main = monitor("demo", "BAIDU");
        BaiduMap map = baidu(main);
        // Waits for both the device marker and its info window, which opens on load.
        assertTrue(Harness.until(() -> !markers(map).isEmpty() && map.getShownInfoWindow() != null, 5000));
        Marker m = markers(map).get(0);
        assertAt(bd(22.54310, 114.05790), m.getPosition().latitude, m.getPosition().longitude);
        // The car is drawn turned by the device's heading, 90°.
        String icon = shadowOf(m.getIcon().getBitmap()).getDescription();
        assertTrue(icon, icon.contains("drawable/car_online_22") && icon.contains("rotate=90.0"));
        assertDeviceTexts(main, Harness.texts(map.getShownInfoWindow().getView()));
        // A touch before the move; after the refresh the camera is asserted to stay away from the
        // marker, and deviceloc brings it back.
        map.performMapTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        moveAndRefresh(main, () -> new double[]{m.getPosition().latitude, m.getPosition().longitude});
        TrackerState.Device d = Harness.server.state().devices.get(IMEI);
        assertAt(bd(d.lat, d.lon), m.getPosition().latitude, m.getPosition().longitude);
        assertFalse(m.getPosition().latitude == map.getMapStatus().getTarget().latitude);
        main.findViewById(R.id.deviceloc).performClick();
        // Pressing deviceloc centres the map on the moved marker to within 1e-9.
        assertEquals(m.getPosition().latitude, map.getMapStatus().getTarget().latitude, 1e-9);
        main.findViewById(R.id.mapType).performClick();
        // The type button toggles satellite, then normal.
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        main.findViewById(R.id.mapType).performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void buttonsBeforeTheDeviceLoadsAndLeaving() throws Exception {
        // Each map type gets fresh statics and a fresh server; leaveScreen first destroys the
        // screen from the previous round.
        for (String mapType : new String[]{"BAIDU", "GAODE"}) {
            leaveScreen();
            Harness.resetStatics();
            Harness.startServer();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            DiskActivity disk = Harness.signIn("demo", "123456", true, mapType);
            Activity a;
            // Reads the marker count from whichever map the current screen holds, chosen by its
            // class.
            java.util.function.IntSupplier count = () -> screen instanceof MainActivity
                    ? markers(baidu(screen)).size() : amap(screen).getMarkers().size();
            // The server answers nothing while its state is held, so the device is not loaded yet.
            synchronized (Harness.server.state()) {
                // deviceloc is pressed while the device is still unloaded, so the screen must cope
                // with no device position.
                a = screen = Harness.openTile(disk, R.string.icon_monitor);
                a.findViewById(R.id.deviceloc).performClick();
                // Adds an orientation sensor and presses my-location, so the first marker to
                // appear is the phone's.
                phoneFix(a, 22.55, 114.06);
                // Keeps feeding fixes, since one may arrive before the location listener is ready,
                // until the phone's marker is the only one.
                assertTrue(Harness.until(() -> { feed(screen, 22.55, 114.06); return count.getAsInt() == 1; }, 20000));
            }
            // Leaving the synchronized block lets the server answer, so the device marker arrives
            // as the second.
            assertTrue(Harness.until(() -> count.getAsInt() == 2, 15000));
            // Leaving stops the orientation sensor and the countdown.
            leaveScreen();
            // Destroying the screen must leave no sensor listener registered.
            assertTrue(shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
            String shown = ((TextView) a.findViewById(R.id.resh)).getText().toString();
            // Two idle seconds leave the resh text unchanged, which shows the countdown stopped.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(shown, ((TextView) a.findViewById(R.id.resh)).getText().toString());
        }
    }

    @Test
    public void amapTrackingShowsDeviceRefreshesPansAndSwitchesType() {
        GdMapActivity gd = monitor("demo", "GAODE");
        com.amap.api.maps.AMap map = amap(gd);
        assertTrue(Harness.until(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0).getInfoWindowView() != null, 5000));
        com.amap.api.maps.model.Marker m = map.getMarkers().get(0);
        // AMap positions are GCJ-02, with no BD-09 step.
        assertAt(gcj(22.54310, 114.05790), m.getPosition().latitude, m.getPosition().longitude);
        // Only checks that an icon bitmap exists; the rotation is checked on the Baidu screen
        // alone.
        assertNotNull(m.getIcon().getBitmap());
        assertDeviceTexts(gd, Harness.texts(m.getInfoWindowView()));
        map.performMapTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        moveAndRefresh(gd, () -> new double[]{m.getPosition().latitude, m.getPosition().longitude});
        TrackerState.Device d = Harness.server.state().devices.get(IMEI);
        assertAt(gcj(d.lat, d.lon), m.getPosition().latitude, m.getPosition().longitude);
        assertFalse(m.getPosition().latitude == map.getCameraTarget().latitude);
        gd.findViewById(R.id.deviceloc).performClick();
        assertEquals(m.getPosition().latitude, map.getCameraTarget().latitude, 1e-9);
        gd.findViewById(R.id.mapType).performClick();
        assertEquals(com.amap.api.maps.AMap.MAP_TYPE_SATELLITE, map.getMapType());
        gd.findViewById(R.id.mapType).performClick();
        assertEquals(com.amap.api.maps.AMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void gpsonWaitsForTheDeviceAnswer() {
        MainActivity main = monitor("demo", "BAIDU");
        assertTrue(Harness.until(() -> !markers(baidu(main)).isEmpty(), 5000));
        int before = ShadowDialog.getShownDialogs().size();
        // gpson sends a command to the device and shows a waiting dialog, found at the first index
        // past the earlier count.
        main.findViewById(R.id.gpson).performClick();
        Dialog wait = ShadowDialog.getShownDialogs().get(before);
        assertTrue(wait.isShowing());
        // The dialog must close within 10 s, once the device has answered.
        assertTrue(Harness.until(() -> !wait.isShowing(), 10000));
        List<TrackerState.Order> got = Harness.server.devices().received(IMEI);
        // The latest order for the device must be GPSON and marked as received.
        assertEquals("GPSON", got.get(got.size() - 1).cmd);
        assertTrue(got.get(got.size() - 1).isReceive);
        assertPollingEnded();
    }

    /** Once the device has answered, polling has ended: emptied orders later bring no "no data" toast. */
    static void assertPollingEnded() {
        synchronized (Harness.server.state()) {
            // Cleared under the state's lock, so the server sees no order while a polling request
            // is handled.
            Harness.server.state().orders.clear();
        }
        int toasts = ShadowToast.shownToastCount();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Allows up to 2000 ms more for any late toast; the result is ignored, because the
        // assertion after it decides.
        Harness.until(() -> ShadowToast.shownToastCount() > toasts, 2000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void gpsonToAnOfflineDeviceIsRefused() {
        // Signs in with the offline device's imei as the user, so that device is the monitored
        // one.
        GdMapActivity gd = monitor("868120300000037", "GAODE");
        assertTrue(Harness.until(() -> !amap(gd).getMarkers().isEmpty(), 5000));
        // Counts the device's orders before the press, to show the refusal sends none.
        int orders = Harness.server.state().ordersOf("868120300000037").size();
        gd.findViewById(R.id.gpson).performClick();
        assertEquals(gd.getString(R.string.device_online_fail), ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this only lets 500 ms pass, giving a wrongly sent order
        // time to reach the server.
        Harness.until(() -> false, 500);
        assertEquals(orders, Harness.server.state().ordersOf("868120300000037").size());
    }

    /** Adds an orientation sensor, presses my-location and feeds one GPS fix (WGS-84). */
    private static void phoneFix(Activity a, double lat, double lon) {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Adds an orientation sensor so that pressing myloc has one to listen to; the assertion
        // below requires exactly one listener.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        a.findViewById(R.id.myloc).performClick();
        assertEquals(1, shadowOf(sm).getListeners().size());
        // Sends an orientation reading with 100 as its first value; the Baidu test then expects
        // the phone marker rotated by 55.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{100f, 0f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        feed(a, lat, lon);
    }

    private static void feed(Activity a, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Accuracy of 5 m, with wall-clock and elapsed times set to now, so the fix reads as
        // fresh.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void baiduPhoneLocationDrawsLineAndDistance() {
        MainActivity main = monitor("demo", "BAIDU");
        BaiduMap map = baidu(main);
        assertTrue(Harness.until(() -> !markers(map).isEmpty(), 5000));
        phoneFix(main, 22.55, 114.06);
        // The second marker is the phone, drawn at the fed fix converted to BD-09.
        assertTrue(Harness.until(() -> markers(map).size() == 2, 3000));
        Marker device = markers(map).get(0);
        Marker phone = markers(map).get(1);
        assertAt(bd(22.55, 114.06), phone.getPosition().latitude, phone.getPosition().longitude);
        assertEquals(55f, phone.getRotate(), 0.01);
        // The first Polyline among the overlays; get() throws if none was drawn.
        Polyline line = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
        assertEquals(main.getResources().getColor(R.color.ind_red), line.getColor());
        // The line runs from the device marker to the phone marker.
        assertEquals(device.getPosition(), line.getPoints().get(0));
        assertEquals(phone.getPosition().latitude, line.getPoints().get(1).latitude, 1e-9);
        // tvdance must show exactly the string getDistance returns for the two marker positions.
        assertEquals(PositionUtil.getInstance().getDistance(device.getPosition().latitude, device.getPosition().longitude,
                phone.getPosition().latitude, phone.getPosition().longitude), ((TextView) main.findViewById(R.id.tvdance)).getText().toString());
    }

    @Test
    public void amapPhoneLocationDrawsLineAndDistance() throws Exception {
        GdMapActivity gd = monitor("demo", "GAODE");
        com.amap.api.maps.AMap map = amap(gd);
        assertTrue(Harness.until(() -> !map.getMarkers().isEmpty(), 5000));
        phoneFix(gd, 22.55, 114.06);
        // The expected phone position comes from AMap's own converter, so the app's drawn position
        // is compared exactly, not within a tolerance.
        DPoint want = new CoordinateConverter(gd).from(CoordinateConverter.CoordType.GPS).coord(new DPoint(22.55, 114.06)).convert();
        // The AMap location SDK listens from its own threads, so a fix fed before it listens is lost: feed until it takes one up.
        assertTrue(Harness.until(() -> {
            feed(gd, 22.55, 114.06);
            return map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == want.getLatitude();
        }, 30000));
        com.amap.api.maps.model.Marker device = map.getMarkers().get(0);
        com.amap.api.maps.model.Marker phone = map.getMarkers().get(1);
        assertEquals(want.getLongitude(), phone.getPosition().longitude, 1e-9);
        com.amap.api.maps.model.Polyline line = map.getPolylines().get(0);
        assertEquals(gd.getResources().getColor(R.color.ind_red), line.getColor());
        // The line starts at the device and ends at the phone.
        assertEquals(device.getPosition().latitude, line.getPoints().get(0).latitude, 1e-9);
        assertEquals(phone.getPosition().latitude, line.getPoints().get(1).latitude, 1e-9);
        // tvdance must show exactly the string getDistance returns for the two marker positions.
        assertEquals(PositionUtil.getInstance().getDistance(device.getPosition().latitude, device.getPosition().longitude,
                phone.getPosition().latitude, phone.getPosition().longitude), ((TextView) gd.findViewById(R.id.tvdance)).getText().toString());
    }

    @Test
    public void trackerStartsAnInstalledNavigationApp() {
        MainActivity main = monitor("demo", "BAIDU");
        BaiduMap map = baidu(main);
        assertTrue(Harness.until(() -> !markers(map).isEmpty(), 5000));
        // With no navigation app installed, the press only shows the uninstall_nav toast.
        main.findViewById(R.id.tracker).performClick();
        assertEquals(main.getString(R.string.uninstall_nav), ShadowToast.getTextOfLatestToast());
        // Once the Baidu Maps package is present, the press starts a geo: URI at the marker's
        // position.
        install("com.baidu.BaiduMap");
        main.findViewById(R.id.tracker).performClick();
        Marker m = markers(map).get(0);
        assertEquals("geo:" + m.getPosition().latitude + "," + m.getPosition().longitude,
                shadowOf(main).getNextStartedActivity().getData().toString());
        // With both packages installed, the press starts an AMap route whose destination is the
        // device in GCJ-02, matched inside the query string.
        install("com.autonavi.minimap");
        main.findViewById(R.id.tracker).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        Gps g = gcj(22.54310, 114.05790);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString(), route.getDataString().startsWith("amapuri://route/plan/?")
                && route.getDataString().contains("&dlat=" + g.getWgLat() + "&dlon=" + g.getWgLon() + "&"));
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow package manager, so the app's lookup finds it
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void panoramaOpensAtTheDeviceInBd09FromBothMaps() throws Exception {
        for (String mapType : new String[]{"BAIDU", "GAODE"}) {
            Activity a = again(mapType);
            // Waits for the device marker on whichever screen was opened.
            assertTrue(Harness.until(() -> a instanceof MainActivity ? !markers(baidu(a)).isEmpty() : !amap(a).getMarkers().isEmpty(), 5000));
            a.findViewById(R.id.panorma).performClick();
            // The panorama screen must start within 1000 ms of the press.
            StreetBdViewActivity street = Harness.next(a, 1000);
            PanoramaView pano = street.findViewById(R.id.panorama);
            // The panorama opens in BD-09 from both maps, even where the map shows GCJ-02.
            assertAt(bd(22.54310, 114.05790), pano.getLatitude(), pano.getLongitude());
            // The street screen must stay open for the whole second, closing only when back is
            // pressed.
            assertFalse(mapType, Harness.until(street::isFinishing, 1000));
            street.findViewById(R.id.back).performClick();
            assertTrue(street.isFinishing());
        }
    }

    @Test
    public void refusedLocationLeavesTheScreenWorking() throws Exception {
        for (String mapType : new String[]{"BAIDU", "GAODE"}) {
            Harness.resetStatics();
            Harness.startServer();
            DiskActivity disk = Harness.signIn("demo", "123456", true, mapType);
            Activity a = Harness.openTile(disk, R.string.icon_monitor);
            // No permission was granted in this test, so the screen has asked, and both
            // permissions are denied.
            refuseLocation(a);
            a.findViewById(R.id.back).performClick();
            assertTrue(a.isFinishing());
            // Destroyed here because screen was never set, so leaveScreen would not reach this
            // activity.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        }
    }

    /** Refuses the location request; the screen toasts and its phone-location button does nothing. */
    static void refuseLocation(Activity a) {
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        // One denial for each of the two requested permissions.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
        // After the refusal, pressing myloc must not throw; nothing else is asserted.
        a.findViewById(R.id.myloc).performClick();
    }

    /** A fresh start, server and monitor screen, leaving the one before. */
    private Activity again(String mapType) throws Exception {
        // Destroys the previous screen before the statics and server are reset.
        leaveScreen();
        Harness.resetStatics();
        Harness.startServer();
        return monitor("demo", mapType);
    }

    @Test
    public void amapFailedPhoneFixIsNotDrawn() {
        GdMapActivity gd = monitor("demo", "GAODE");
        com.amap.api.maps.AMap map = amap(gd);
        assertTrue(Harness.until(() -> !map.getMarkers().isEmpty(), 5000));
        // No GPS fix is fed: the location SDK reports a failed fix at 0,0 after about 2.5 s.
        gd.findViewById(R.id.myloc).performClick();
        // The 6 s window covers the failed fix, and no second marker may appear at any point in
        // it.
        assertFalse(Harness.until(() -> map.getMarkers().size() > 1, 6000));
    }

    @Test
    public void fixTwoWeeksOldShowsItsAgeInWeeks() {
        // A fix 15 days old (15 × 86400000 ms before now) must show the ">2w" age after the speed.
        Harness.server.state().devices.get(IMEI).gpstime = TrackerState.format(System.currentTimeMillis() - 15 * 86400000L);
        MainActivity main = monitor("demo", "BAIDU");
        BaiduMap map = baidu(main);
        assertTrue(Harness.until(() -> map.getShownInfoWindow() != null, 5000));
        List<String> info = Harness.texts(map.getShownInfoWindow().getView());
        assertTrue(info.toString(), info.contains(main.getString(R.string.speed) + ":45.0km/h(>2w)"));
    }

    @Test
    public void baiduPhoneFixOutsideChinaIsNotShifted() {
        MainActivity main = monitor("demo", "BAIDU");
        BaiduMap map = baidu(main);
        assertTrue(Harness.until(() -> !markers(map).isEmpty(), 5000));
        // In North Korea, just east of the closing edge of the China border: no GCJ-02 offset.
        phoneFix(main, 39.7, 125.0);
        assertTrue(Harness.until(() -> markers(map).size() == 2, 3000));
        Marker phone = markers(map).get(1);
        // Expected is BD-09 converted straight from the raw coordinates, skipping the WGS-84 to
        // GCJ-02 shift.
        assertAt(PositionUtil.getInstance().gcj02_To_Bd09(39.7, 125.0), phone.getPosition().latitude, phone.getPosition().longitude);
    }
}
