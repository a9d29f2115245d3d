package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import trackerserver.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private static final String ZL900 = "868120300000029";

    @Before
    public void setUp() throws Exception {
        Harness.resetStatics();
        Harness.startServer();
    }

    @After
    public void tearDown() {
        Harness.stopServer();
    }

    private static CommendActivity openCommands(String imei) {
        DiskActivity disk = Harness.signIn(imei, "123456", false, "BAIDU");
        CommendActivity c = Harness.openTile(disk, R.string.icon_commend);
        ListView list = c.findViewById(R.id.listView);
        assertTrue(Harness.until(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000));
        return c;
    }

    private static ViewGroup choose(CommendActivity c, int row) {
        ListView list = c.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(row), row, row);
        return c.findViewById(R.id.layout_panel);
    }

    /** Presses OK and waits for the device's answer in responData; the loading dialog shows until then. */
    private static String send(CommendActivity c) {
        TextView resp = c.findViewById(R.id.responData);
        c.findViewById(R.id.btnOK).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(Harness.until(() -> resp.getText().length() > 0, 8000));
        assertFalse(loading.isShowing());
        return resp.getText().toString();
    }

    private static TrackerState.Order lastOrder(String imei) {
        List<TrackerState.Order> got = Harness.server.devices().received(imei);
        return got.get(got.size() - 1);
    }

    @Test
    public void commandPanelShowsTypesStoredValuesAndSendsTillAnswered() {
        CommendActivity c = openCommands(ZL900);
        ListView list = c.findViewById(R.id.listView);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("净化器开关", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // row 0 is chosen by itself once the stored values are in
        assertTrue(Harness.until(() -> "净化器开关".contentEquals(((TextView) c.findViewById(R.id.cmd_title)).getText()), 5000));

        // switch: the device last accepted WAOPEN ON (seed), the type's default is OFF
        ViewGroup panel = choose(c, 1);
        assertEquals("自动模式", ((TextView) c.findViewById(R.id.cmd_title)).getText().toString());
        assertEquals("按空气质量自动开关", ((TextView) c.findViewById(R.id.remk)).getText().toString());
        assertTrue(((CheckBox) panel.getChildAt(0)).isChecked());

        // radio choices from value[], the stored one checked
        RadioGroup radios = (RadioGroup) choose(c, 2).getChildAt(0);
        assertEquals(7, radios.getChildCount());
        assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
        assertEquals("10分钟", ((RadioButton) radios.getChildAt(1)).getText().toString());

        // text field: edit, send, answer; choosing it again shows what the device accepted
        EditText field = (EditText) choose(c, 4).getChildAt(0);
        assertEquals("13900139000", field.getText().toString());
        field.setText("13911112222");
        assertEquals("CENTER 13911112222 OK", send(c));
        assertEquals("13911112222", lastOrder(ZL900).msg);
        assertTrue(Harness.until(() -> "13911112222".equals(((EditText) choose(c, 4).getChildAt(0)).getText().toString()), 5000));

        // tip 1: asks first, sends on OK
        choose(c, 5);
        c.findViewById(R.id.btnOK).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.yg_msg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        int before = Harness.server.devices().received(ZL900).size();
        TextView resp = c.findViewById(R.id.responData);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.until(() -> resp.getText().toString().equals("APN cmnet OK"), 8000));
        assertEquals(before + 1, Harness.server.devices().received(ZL900).size());
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sentCommandListShowsNewestFirstAndPullReloads() throws Exception {
        DiskActivity disk = Harness.signIn("868120300000011", "123456", false, "BAIDU");
        CommListActivity l = Harness.openTile(disk, R.string.icon_com_list);
        RecyclerView rv = l.findViewById(R.id.listall);
        assertTrue(Harness.until(() -> rv.getChildCount() == 2, 5000));
        View first = rv.getChildAt(0);
        assertEquals("DEFENSE", rowText(first, R.id.tvcmd_name));
        assertEquals("DEFENSE ON OK", rowText(first, R.id.tvmsg));
        TrackerState.Order defense = Harness.server.state().ordersOf("868120300000011").get(0);
        assertEquals(TrackerState.format(defense.time), rowText(first, R.id.tvtime));
        assertEquals(TrackerState.format(defense.responseTime), rowText(first, R.id.tvresponse_time));
        assertEquals("TIMER", rowText(rv.getChildAt(1), R.id.tvcmd_name));

        TrackerState st = Harness.server.state();
        Harness.server.devices().deliver(st.devices.get("868120300000011"),
                st.addOrder("868120300000011", "SOS", "110", "", "", System.currentTimeMillis()));
        SwipeRefreshLayout srl = l.findViewById(R.id.refresh_layout);
        pull(srl);
        assertTrue(srl.isRefreshing());
        // the spinner then calls the listener at the end of an animation that only drawn frames
        // advance, and Robolectric draws none: hand on what the frames would
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        assertTrue(Harness.until(() -> rv.getChildCount() == 3, 5000));
        assertEquals("SOS", rowText(rv.getChildAt(0), R.id.tvcmd_name));
        assertEquals("SOS 110 OK", rowText(rv.getChildAt(0), R.id.tvmsg));
    }

    /** A finger drawn down the list, as a person pulls to refresh. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1500; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, 1500, 0));
    }
}
