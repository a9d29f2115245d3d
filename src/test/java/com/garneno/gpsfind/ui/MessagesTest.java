/*
 * Tests the message tile against the fake tracker server. The list loads from the server and
 * reloads on a refresh, and a long press followed by confirming deletes a message both on the
 * server and from the list. A tap opens MapMsgActivity at the message's converted position, with a
 * panorama in BD09 and a GPSON command sent from there. A last test checks that deleting after a
 * second page has loaded reloads from the first page. Rows are read through row(), which forces a
 * layout so that view holders exist.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import trackerserver.TrackerState;

/** The message tile: the device's messages of the last five days, delete, and one on the map. */
public class MessagesTest extends AppTestCase {

    /**
     * RecyclerView creates view holders only during layout. Measuring and laying out at 1080 by
     * 20000 pixels creates holders for many rows at once, so findViewHolderForAdapterPosition(i)
     * returns a view whose texts can be read.
     */
    private static List<String> row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return Harness.texts(list.findViewHolderForAdapterPosition(i).itemView);
    }

    @Test
    public void messagesListRefreshDeleteAndShowOnMap() throws Exception {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        MessageOneActivity messages = Harness.openTile(disk, R.string.icon_message);
        RecyclerView list = messages.findViewById(R.id.listall);
        // The demo data gives the device six messages. Each row ends with the title followed by
        // the plate in brackets, then the content followed by its time as [yyyy-MM-dd HH:mm:ss].
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() == 6, 5000));
        List<String> first = row(list, 0);
        assertEquals("超速报警(粤B·A1234)", first.get(first.size() - 2));
        assertTrue(first.get(first.size() - 1).matches("车辆超速，当前速度132km/h\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));

        // Pull to refresh picks up a message the server got since.
        TrackerState state = Harness.server.state();
        // Removes the newest message from the server before refreshing, so the reloaded list must
        // drop from 6 to 5.
        TrackerState.Msg newest = state.messages.get(0);
        state.messages.removeIf(m -> m.id == newest.id);
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection and called directly, as a pull gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(messages.findViewById(R.id.refresh_layout))).onRefresh();
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() == 5, 5000));

        // Long press, confirm: deleted on the server and the list reloads.
        List<String> second = row(list, 0);
        assertEquals("进入围栏(粤B·A1234)", second.get(second.size() - 2));
        // The server's message count before the delete, for checking that exactly one is removed.
        int stored = state.messages.size();
        // Pressed and held, then lifted: only the delete question shows, no map.
        View held = list.findViewHolderForAdapterPosition(0).itemView;
        long down = SystemClock.uptimeMillis();
        held.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moves the looper past the long-press timeout plus 200 ms so the long press fires before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        held.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The lift after a long press must not count as a tap, so no map screen may have started.
        assertNull(shadowOf(messages).peekNextStartedActivity());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(messages.getString(R.string.conf_deleted), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() == 4, 5000));
        assertEquals(stored - 1, state.messages.size());
        assertTrue(state.messages.stream().noneMatch(m -> m.title.equals("进入围栏")));

        // A tap shows the message's position and title on the map.
        TrackerState.Msg shown = state.messages.stream().filter(m -> m.imei.equals("868120300000011"))
                .sorted((a, b) -> Long.compare(b.time, a.time)).findFirst().get();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MapMsgActivity map = Harness.next(messages, 1000);
        AMap amap = ((MapView) map.findViewById(R.id.gdView)).getMap();
        Marker m = amap.getMarkers().get(0);
        // The marker sits at the message's WGS84 position converted to GCJ-02, within 1e-6
        // degrees.
        Gps g = PositionUtil.getInstance().gps84_To_Gcj02(shown.lat, shown.lon);
        assertEquals(g.getWgLat(), m.getPosition().latitude, 1e-6);
        assertEquals(g.getWgLon(), m.getPosition().longitude, 1e-6);
        assertEquals("粤B·A1234", ((TextView) map.findViewById(R.id.title)).getText().toString());
        // The panorama opens at the message's position in BD09.
        map.findViewById(R.id.panorma).performClick();
        StreetBdViewActivity street = Harness.next(map, 1000);
        PanoramaView pano = street.findViewById(R.id.panorama);
        // The panorama takes the GCJ-02 point converted once more to BD09.
        MonitorTest.assertAt(PositionUtil.getInstance().gcj02_To_Bd09(g.getWgLat(), g.getWgLon()),
                pano.getLatitude(), pano.getLongitude());
        MonitorTest.refuseLocation(map);
        map.findViewById(R.id.back).performClick();
        assertTrue(map.isFinishing());
        // Destroys the finishing activity directly so its teardown runs within this test.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(map);
    }

    @Test
    public void gpsonFromTheMessageMapReachesTheDevice() throws Exception {
        // Grants both location permissions up front, so the my-location button further down can
        // start without a permission prompt.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        MessageOneActivity messages = Harness.openTile(disk, R.string.icon_message);
        RecyclerView list = messages.findViewById(R.id.listall);
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() > 0, 5000));
        row(list, 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MapMsgActivity map = Harness.next(messages, 1000);
        // Tapped until the device's state has loaded; then the wait shows and ends with the answer.
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(Harness.until(() -> {
            if (ShadowDialog.getShownDialogs().size() == shown) map.findViewById(R.id.gpson).performClick();
            return ShadowDialog.getShownDialogs().size() > shown;
        }, 5000));
        // The wait dialog, found at index shown, must close within 10 s. By then the device's last
        // received order has to be GPSON.
        assertTrue(Harness.until(() -> !ShadowDialog.getShownDialogs().get(shown).isShowing(), 10000));
        List<TrackerState.Order> got = Harness.server.devices().received("868120300000011");
        assertEquals("GPSON", got.get(got.size() - 1).cmd);
        MonitorTest.assertPollingEnded();
        // Leaving stops the orientation sensor that the my-location button started.
        android.hardware.SensorManager sm = (android.hardware.SensorManager) map.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Adds an orientation sensor so that the my-location button has one to register a listener
        // on. Exactly one listener is expected, and destroying the activity must remove it.
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION));
        map.findViewById(R.id.myloc).performClick();
        assertEquals(1, shadowOf(sm).getListeners().size());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(map);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void deleteAfterTheSecondPageReloadsFromTheFirst() {
        TrackerState state = Harness.server.state();
        // Adds 50 messages for the device, one a minute apart going back from a minute ago, with
        // ids 1000 to 1049. As these are newer, they fill the first page ahead of the six seeded
        // ones.
        for (int i = 0; i < 50; i++) {
            TrackerState.Msg m = new TrackerState.Msg();
            m.id = 1000 + i;
            m.imei = "868120300000011";
            m.time = System.currentTimeMillis() - 60000L * (i + 1);
            m.typeId = 1;
            m.title = "超速报警";
            m.content = "车辆超速";
            state.messages.add(m);
        }
        int stored = state.messages.size();
        MessageOneActivity messages = Harness.openTile(Harness.signIn("demo", "123456", true, "BAIDU"), R.string.icon_message);
        RecyclerView list = messages.findViewById(R.id.listall);
        // The first page holds 50 rows. Scrolling to the last of them loads the second page, which
        // brings the count to 56.
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() == 50, 5000));
        list.scrollToPosition(49);
        row(list, 49);
        assertTrue(Harness.until(() -> list.getAdapter().getItemCount() == 56, 5000));
        row(list, 49);
        list.findViewHolderForAdapterPosition(49).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, the list holds 50 rows again: it was reloaded from the first page
        // only. The server has one message fewer.
        assertTrue(Harness.until(() -> state.messages.size() == stored - 1 && list.getAdapter().getItemCount() == 50, 5000));
    }
}
