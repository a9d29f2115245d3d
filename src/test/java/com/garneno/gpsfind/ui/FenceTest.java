/*
 * Checks the geofence screens reached from the fence tile: the list, the Baidu and AMap editors,
 * and save, update and delete against the in-process tracker server. openFences signs in and opens
 * the list, and assertRows waits until the list adapter yields the expected
 * "name|radius|centre,remark" rows. returnTo hands a finished editor's result back to the list,
 * since the tests pass it on themselves. The server stores centres in WGS-84, while the Baidu
 * editor works in BD-09 (reached through GCJ-02) and the AMap editor in GCJ-02, so expected
 * positions are converted with PositionUtil and compared within a tolerance.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import trackerserver.TrackerState;

public class FenceTest extends AppTestCase {

    @Test
    public void listShowsTheDevicesFences() {
        FenceActivity fence = openFences("demo", "123456", true, "BAIDU");
        // Rows are the row view's texts joined by pipes: name, radius, then centre and alarm kind.
        assertRows(fence, "公司|200m|22.5431,114.0579,alarm on entering", "家|500m|22.5600,114.0900,alarm on leaving");
    }

    @Test
    public void deletingTheLastFenceEmptiesTheList() {
        FenceActivity fence = openFences("guest", "888888", true, "BAIDU");
        assertRows(fence, "停车场|300m|22.5300,113.9640,alarm on entering");
        ListView list = fence.findViewById(R.id.listview);
        // Long-presses position 0 with no view; the listener works from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the last fence gone, the list opens the Baidu editor by itself, as an empty list
        // does.
        assertTrue(Harness.next(fence, 5000) instanceof FenceMapActivity);
        assertEquals(0, list.getCount());
    }

    @Test
    public void saveTheServerRefusesKeepsTheEditorOpen() throws Exception {
        for (String map : new String[]{"BAIDU", "GAODE"}) {
            // Each map type starts over, because the previous pass cleared the server's fences and
            // left an editor open.
            startFromScratch();
            FenceActivity fence = openFences("guest", "888888", true, map);
            assertRows(fence, "停车场|300m|22.5300,113.9640,alarm on entering");
            ListView list = fence.findViewById(R.id.listview);
            // A row view built by the adapter is passed to the click, as a real tap would supply.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            Activity editor = Harness.next(fence, 5000);
            // Deleted elsewhere meanwhile: the server answers the update with success false.
            Harness.server.state().fences.clear();
            editor.findViewById(R.id.txtRight).performClick();
            // The map type is the assertion message, so a failure shows which editor failed.
            assertTrue(map, Harness.until(() -> editor.getString(R.string.openstor_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
            // On failure the editor stays open with the user's edits.
            assertFalse(editor.isFinishing());
        }
    }

    @Test
    public void switchingTheGoogleMapTypeKeepsOneTileLayer() {
        // Signing in by device imei (account false) reaches an empty fence list, which opens the
        // editor at once; the Google map type uses the AMap editor.
        GdFenceActivity editor = Harness.next(openFences("868120300000037", "123456", false, "GOOGLE"), 5000);
        com.amap.api.maps.AMap map = ((com.amap.api.maps.MapView) editor.findViewById(R.id.mapView)).getMap();
        // Switching twice shows the layer is replaced each time, never stacked.
        for (int i = 0; i < 2; i++) {
            editor.findViewById(R.id.mapType).performClick();
            assertEquals(1, map.getTileOverlays().size());
        }
    }

    @Test
    public void createOnBaiduStartsAtDeviceFollowsTapAndBarAndIsListed() {
        FenceActivity fence = openFences("demo", "123456", true, "BAIDU");
        assertRows(fence, "公司|200m|22.5431,114.0579,alarm on entering", "家|500m|22.5600,114.0900,alarm on leaving");
        fence.findViewById(R.id.txtRight).performClick();
        FenceMapActivity editor = Harness.next(fence, 5000);
        BaiduMap map = ((com.baidu.mapapi.map.MapView) editor.findViewById(R.id.mapView)).getMap();
        Marker marker = overlay(map, Marker.class);
        Circle circle = overlay(map, Circle.class);
        // The device's WGS-84 position goes to GCJ-02, then to BD-09, the frame Baidu overlays
        // use; the marker and circle start there.
        Gps gcj = PositionUtil.getInstance().gps84_To_Gcj02(22.54310, 114.05790);
        Gps bd = PositionUtil.getInstance().gcj02_To_Bd09(gcj.getWgLat(), gcj.getWgLon());
        assertEquals(bd.getWgLat(), marker.getPosition().latitude, 1e-9);
        assertEquals(bd.getWgLon(), circle.getCenter().longitude, 1e-9);
        SeekBar bar = editor.findViewById(R.id.seekBar_speed);
        // A new fence starts with a 200 m radius on both the bar and the circle.
        assertEquals(200, bar.getProgress());
        assertEquals(200, circle.getRadius());

        LatLng tap = new LatLng(22.57, 114.03);
        // A map tap moves the marker and the circle centre together.
        map.performMapClick(tap);
        assertEquals(tap, marker.getPosition());
        assertEquals(tap, circle.getCenter());
        bar.setProgress(1500);
        assertEquals(1500, circle.getRadius());
        // Radii of a kilometre or more show in km with two decimals: 1500 m reads "1.50km", while
        // 800 m below reads "800m".
        assertEquals("Radius:1.50km", text(editor, R.id.tvradiu));
        // As the saved fence shows below, radio2 gives the name Company and fentype2 gives alarm
        // on entering, model 1.
        editor.findViewById(R.id.radio2).performClick();
        editor.findViewById(R.id.fentype2).performClick();
        editor.findViewById(R.id.txtRight).performClick();

        returnTo(fence, editor);
        assertEquals(editor.getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
        // The device already had two fences, so the new one is at index 2.
        TrackerState.Fence saved = fences("868120300000011").get(2);
        // The tap is converted back from BD-09 to WGS-84; the round trip is approximate, so 6e-5
        // degrees (about 6.7 m in latitude) is allowed.
        Gps wgs = PositionUtil.getInstance().bd09_To_Gps84(tap.latitude, tap.longitude);
        String[] ll = saved.latlng.split(",");
        assertEquals(wgs.getWgLat(), Double.parseDouble(ll[0]), 6e-5);
        assertEquals(wgs.getWgLon(), Double.parseDouble(ll[1]), 6e-5);
        assertEquals(Arrays.asList("Company", 1500, 1), Arrays.asList(saved.name, saved.region, saved.model));
        assertRows(fence, "公司|200m|22.5431,114.0579,alarm on entering", "家|500m|22.5600,114.0900,alarm on leaving",
                "Company|1500m|" + saved.latlng + ",alarm on entering");
    }

    @Test
    public void emptyListOpensAmapCreateWhichSavesAndLists() {
        FenceActivity fence = openFences("868120300000037", "123456", false, "GAODE");
        GdFenceActivity editor = Harness.next(fence, 5000);
        com.amap.api.maps.AMap map = ((com.amap.api.maps.MapView) editor.findViewById(R.id.mapView)).getMap();
        // The AMap editor works in GCJ-02, so the device position is converted once.
        Gps gcj = PositionUtil.getInstance().gps84_To_Gcj02(22.55500, 114.00000);
        com.amap.api.maps.model.Marker marker = map.getMarkers().get(0);
        assertEquals(gcj.getWgLat(), marker.getPosition().latitude, 1e-9);
        assertEquals(gcj.getWgLon(), map.getCircles().get(0).getCenter().longitude, 1e-9);
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);

        com.amap.api.maps.model.LatLng tap = new com.amap.api.maps.model.LatLng(22.56, 114.01);
        map.performMapClick(tap);
        // A tap moves the one circle rather than adding another.
        assertEquals(1, map.getCircles().size());
        assertEquals(tap, marker.getPosition());
        assertEquals(tap, map.getCircles().get(0).getCenter());
        ((SeekBar) editor.findViewById(R.id.seekBar_speed)).setProgress(800);
        assertEquals(800, map.getCircles().get(0).getRadius(), 0);
        assertEquals("Radius:800m", text(editor, R.id.tvradiu));
        // radio3 gives the name School and, with no alarm box clicked, model 0, alarm on leaving.
        editor.findViewById(R.id.radio3).performClick();
        editor.findViewById(R.id.txtRight).performClick();

        returnTo(fence, editor);
        assertEquals(editor.getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
        TrackerState.Fence saved = fences("868120300000037").get(0);
        // The AMap tap is in GCJ-02, so it is converted straight back to WGS-84.
        Gps wgs = PositionUtil.getInstance().gcj_To_Gps84(tap.latitude, tap.longitude);
        assertEquals(wgs.getWgLat(), Double.parseDouble(saved.latlng.split(",")[0]), 6e-5);
        assertEquals(Arrays.asList("School", 800, 0), Arrays.asList(saved.name, saved.region, saved.model));
        assertRows(fence, "School|800m|" + saved.latlng + ",alarm on leaving");
    }

    @Test
    public void emptyOrBracketedNameIsRefusedAndNothingSent() {
        FenceActivity fence = openFences("demo", "123456", true, "BAIDU");
        assertRows(fence, "公司|200m|22.5431,114.0579,alarm on entering", "家|500m|22.5600,114.0900,alarm on leaving");
        fence.findViewById(R.id.txtRight).performClick();
        FenceMapActivity editor = Harness.next(fence, 5000);
        TextView name = editor.findViewById(R.id.tvName);
        name.setText("");
        editor.findViewById(R.id.txtRight).performClick();
        // An empty name is refused with the fence_name toast.
        assertEquals(editor.getString(R.string.fence_name), ShadowToast.getTextOfLatestToast());
        name.setText("Home(2)");
        editor.findViewById(R.id.txtRight).performClick();
        // A name with brackets is refused with the fence_name_vaid toast.
        assertEquals(editor.getString(R.string.fence_name_vaid), ShadowToast.getTextOfLatestToast());
        // Over 500 ms the device keeps exactly two fences and the editor stays open; until returns
        // false because the condition never held.
        assertFalse(Harness.until(() -> fences("868120300000011").size() != 2 || editor.isFinishing(), 500));
    }

    @Test
    public void editOpensTheFenceAndSavesTheChange() {
        FenceActivity fence = openFences("guest", "888888", true, "GAODE");
        assertRows(fence, "停车场|300m|22.5300,113.9640,alarm on entering");
        ListView list = fence.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        GdFenceActivity editor = Harness.next(fence, 5000);
        com.amap.api.maps.AMap map = ((com.amap.api.maps.MapView) editor.findViewById(R.id.mapView)).getMap();
        Gps gcj = PositionUtil.getInstance().gps84_To_Gcj02(22.5300, 113.9640);
        // The existing fence's WGS-84 centre shows in GCJ-02 on the AMap editor.
        assertEquals(gcj.getWgLat(), map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(300, map.getCircles().get(0).getRadius(), 0);
        assertEquals(300, ((SeekBar) editor.findViewById(R.id.seekBar_speed)).getProgress());
        assertEquals("停车场", text(editor, R.id.tvName));
        // This fence alarms on entering, which shows as fentype2 checked and fentype1 clear.
        assertTrue(((CheckBox) editor.findViewById(R.id.fentype2)).isChecked());
        assertFalse(((CheckBox) editor.findViewById(R.id.fentype1)).isChecked());

        ((TextView) editor.findViewById(R.id.tvName)).setText("车库 & 50%");
        editor.findViewById(R.id.fentype1).performClick();
        ((SeekBar) editor.findViewById(R.id.seekBar_speed)).setProgress(450);
        editor.findViewById(R.id.txtRight).performClick();

        returnTo(fence, editor);
        assertEquals(editor.getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
        assertRows(fence, "车库 & 50%|450m|22.5300,113.9640,alarm on leaving");
        // Editing updates the fence in place; the device still has one.
        assertEquals(1, fences("868120300000052").size());
    }

    @Test
    public void longPressConfirmDeletesAndReloads() {
        FenceActivity fence = openFences("demo", "123456", true, "BAIDU");
        assertRows(fence, "公司|200m|22.5431,114.0579,alarm on entering", "家|500m|22.5600,114.0900,alarm on leaving");
        ListView list = fence.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The long press asks first with the conf_deleted message.
        assertEquals(fence.getString(R.string.conf_deleted), text(dialog.findViewById(android.R.id.message)));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the delete to finish; the assertion after it reports the toast if the wait ran
        // out.
        Harness.until(() -> fence.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(fence.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertRows(fence, "家|500m|22.5600,114.0900,alarm on leaving");
        // The first fence was removed on the server, leaving one.
        assertEquals(1, fences("868120300000011").size());
    }

    private static FenceActivity openFences(String user, String pwd, boolean account, String mapType) {
        return Harness.openTile(Harness.signIn(user, pwd, account, mapType), R.string.icon_fence);
    }

    /** Waits for the list to show these rows (name|radius|remark) and checks it does. */
    private static void assertRows(FenceActivity fence, String... expected) {
        ListView list = fence.findViewById(R.id.listview);
        // The wait ends as soon as the rows match; the assertion after it gives a readable
        // difference if they never did.
        Harness.until(() -> rows(list).equals(Arrays.asList(expected)), 5000);
        assertEquals(Arrays.asList(expected), rows(list));
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Before the list has loaded, the adapter may be null, which gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", Harness.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Waits for the editor to finish and hands its result to the list, as the system does. */
    private static void returnTo(FenceActivity fence, Activity editor) {
        assertTrue(Harness.until(editor::isFinishing, 5000));
        // The editor's starting intent is passed so the result is matched to the list's request,
        // along with the editor's result code and data.
        shadowOf(fence).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static List<TrackerState.Fence> fences(String imei) {
        List<TrackerState.Fence> out = new ArrayList<>();
        for (TrackerState.Fence f : Harness.server.state().fences) {
            if (f.imei.equals(imei)) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Finds the overlay of the given type and asserts there is exactly one, so a duplicated marker
     * or circle fails the test.
     */
    private static <T extends Overlay> T overlay(BaiduMap map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                found.add(type.cast(o));
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void fenceCentresKeepTheirDotsUnderACommaLocale() {
        Locale before = Locale.getDefault();
        // The German locale uses a comma as decimal separator, so centres formatted with the
        // default locale would show commas where the rows expect dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            listShowsTheDevicesFences();
        } finally {
            // The default locale is restored even if the test fails, so later tests run with the
            // original one.
            Locale.setDefault(before);
        }
    }
}
