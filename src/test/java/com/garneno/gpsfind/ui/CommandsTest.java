/*
 * Drives the device command screens under Robolectric against the test server reached through
 * Harness.server: the command panel in CommendActivity, the air purifier screen GasCheckActivity
 * opened from its right title button, and the sent-command list in CommListActivity. Each test
 * signs in as a device IMEI, opens a home tile, waits for the screen's data, then acts through
 * views as a user would. It checks both what the screen shows and what the server recorded,
 * through TrackerState orders and each device's received list. The helpers keep a required order:
 * rows must load and row 0 must select itself before another row is chosen, and send and press
 * block until the device's answer shows.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.view.ButtomPopWindow;
import com.garneno.gpsfind.view.date.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import trackerserver.TrackerState;

public class CommandsTest extends AppTestCase {
    /**
     * IMEI of the device whose panel lists six command types and whose purifier screen these tests
     * open; press and lastOrder read its received list and orders.
     */
    private static final String ZL900 = "868120300000029";


    /**
     * Signs in as the device itself with password 123456, then waits through the other overload
     * until the panel is ready.
     */
    private static CommendActivity openCommands(String imei) {
        return openCommands(Harness.signIn(imei, "123456", false, "BAIDU"));
    }

    /**
     * Waits in two stages: first for the adapter and at least one row, then for a non-empty
     * command title.
     */
    private static CommendActivity openCommands(DiskActivity disk) {
        CommendActivity c = Harness.openTile(disk, R.string.icon_commend);
        ListView list = c.findViewById(R.id.listView);
        assertTrue(Harness.until(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000));
        // the stored values have come when the first row is selected by itself
        TextView title = c.findViewById(R.id.cmd_title);
        assertTrue(Harness.until(() -> title.getText().length() > 0, 5000));
        return c;
    }

    /**
     * Scrolls before clicking because a ListView only has child views for visible positions, and
     * getChildAt takes an index counted from the first visible one. For example, row 5 with first
     * visible position 3 is child 2. Returns the panel whose first child is the editor built for
     * the chosen type.
     */
    private static ViewGroup choose(CommendActivity c, int row) {
        ListView list = c.findViewById(R.id.listView);
        list.setSelection(row);
        assertTrue(Harness.until(() -> list.getFirstVisiblePosition() <= row && list.getLastVisiblePosition() >= row, 2000));
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        return c.findViewById(R.id.layout_panel);
    }

    /** Presses OK and waits for the device's answer in responData; the loading dialog shows until then. */
    private static String send(CommendActivity c) {
        TextView resp = c.findViewById(R.id.responData);
        c.findViewById(R.id.btnOK).performClick();
        // The loading dialog is the newest dialog right after the click. Seeing it shown here and
        // hidden after the answer proves the wait spans the whole round trip.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(Harness.until(() -> resp.getText().length() > 0, 8000));
        assertFalse(loading.isShowing());
        return resp.getText().toString();
    }

    /**
     * The tests rely on index 0 being the newest order, so right after a send it is the command
     * just sent.
     */
    private static TrackerState.Order lastOrder(String imei) {
        return Harness.server.state().ordersOf(imei).get(0);
    }

    @Test
    public void commandPanelShowsTypesStoredValuesAndSendsTillAnswered() {
        CommendActivity c = openCommands(ZL900);
        ListView list = c.findViewById(R.id.listView);
        // This device has six command types; row 0's title is checked against the first one.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("净化器开关", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // row 0 is chosen by itself once the stored values are in
        assertTrue(Harness.until(() -> "净化器开关".contentEquals(((TextView) c.findViewById(R.id.cmd_title)).getText()), 5000));

        // switch: the device last accepted WAOPEN ON (seed), the type's default is OFF
        ViewGroup panel = choose(c, 1);
        assertEquals("自动模式", ((TextView) c.findViewById(R.id.cmd_title)).getText().toString());
        assertEquals("按空气质量自动开关", ((TextView) c.findViewById(R.id.remk)).getText().toString());
        // A checked box means the panel took the stored ON over the type's OFF default.
        assertTrue(((CheckBox) panel.getChildAt(0)).isChecked());

        // radio choices from value[], the stored one checked
        RadioGroup radios = (RadioGroup) choose(c, 2).getChildAt(0);
        // Seven choices from the type's value list; the first is checked because it matches the
        // stored value.
        assertEquals(7, radios.getChildCount());
        assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
        assertEquals("10分钟", ((RadioButton) radios.getChildAt(1)).getText().toString());

        // text field: edit, send, answer; choosing it again shows what the device accepted
        EditText field = (EditText) choose(c, 4).getChildAt(0);
        // The field starts with the number the device last accepted.
        assertEquals("13900139000", field.getText().toString());
        field.setText("13911112222");
        assertEquals("CENTER 13911112222 OK", send(c));
        // The typed text reaches the server as the order's msg.
        assertEquals("13911112222", lastOrder(ZL900).msg);
        // Each poll chooses row 4 again and reads the freshly built editor, so this passes once
        // the panel is rebuilt from the accepted value.
        assertTrue(Harness.until(() -> "13911112222".equals(((EditText) choose(c, 4).getChildAt(0)).getText().toString()), 5000));

        // tip 1: asks first, sends on OK
        choose(c, 5);
        // On this row OK does not send at once; it opens a confirm dialog with the yg_msg text.
        c.findViewById(R.id.btnOK).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.yg_msg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Counted before the positive button so that exactly one delivery can be proved after it.
        int before = Harness.server.devices().received(ZL900).size();
        TextView resp = c.findViewById(R.id.responData);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.until(() -> resp.getText().toString().equals("APN cmnet OK"), 8000));
        assertEquals(before + 1, Harness.server.devices().received(ZL900).size());
    }

    @Test
    public void airPurifierShowsTheStoredWindowAndARefusedSendEndsTheWait() {
        TrackerState st = Harness.server.state();
        // Seeds a delivered WOPEN order with a stored window before the screens open, so the
        // purifier screen has a saved window to show.
        Harness.server.devices().deliver(st.devices.get(ZL900), st.addOrder(ZL900, "WOPEN", "ON", "08:00:00,08:30:00", "", System.currentTimeMillis()));
        CommendActivity c = openCommands(ZL900);
        c.findViewById(R.id.txtRight).performClick();
        GasCheckActivity g = Harness.next(c, 5000);
        // The newest dialog after the screen opens is its sync wait. Letting it close first means
        // the stored window is loaded before the window row is tapped.
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(Harness.until(() -> !sync.isShowing(), 5000));
        g.findViewById(R.id.layYy).performClick();
        // Each start and end value is a date and a time joined by a space. split(" ")[1] keeps the
        // time, so the seeded window reads back as its two times joined by a comma.
        String[] window = ((ButtomPopWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getStartAndEndDate();
        assertEquals("08:00:00,08:30:00", window[0].split(" ")[1] + "," + window[1].split(" ")[1]);
        // switch_button3 sends the stored window as WOPEN ON.
        TrackerState.Order o = press(g.findViewById(R.id.switch_button3));
        assertEquals("WOPEN ON", o.cmd + " " + o.msg);

        // the server no longer knows the device: the send is refused and the wait ends
        st.devices.remove(ZL900);
        // With the device unknown to the server, both the purifier switch and the panel's OK must
        // close their loading dialogs instead of waiting forever.
        g.findViewById(R.id.switch_button1).performClick();
        assertTrue(Harness.until(() -> !g.loadingDialog.isShowing(), 5000));
        c.findViewById(R.id.btnOK).performClick();
        assertTrue(Harness.until(() -> !c.loadingDialog.isShowing(), 5000));
    }

    /**
     * Reads the text of one view inside a recycler row.
     */
    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sentCommandListShowsNewestFirstAndPullReloads() throws Exception {
        // This device starts with two sent orders, DEFENSE newest and TIMER next.
        DiskActivity disk = Harness.signIn("868120300000011", "123456", false, "BAIDU");
        CommListActivity l = Harness.openTile(disk, R.string.icon_com_list);
        RecyclerView rv = l.findViewById(R.id.listall);
        assertTrue(Harness.until(() -> rv.getChildCount() == 2, 5000));
        View first = rv.getChildAt(0);
        assertEquals("DEFENSE", rowText(first, R.id.tvcmd_name));
        assertEquals("DEFENSE ON OK", rowText(first, R.id.tvmsg));
        TrackerState.Order defense = Harness.server.state().ordersOf("868120300000011").get(0);
        // Both times are compared with the server's own TrackerState.format of the order's time
        // and responseTime.
        assertEquals(TrackerState.format(defense.time), rowText(first, R.id.tvtime));
        assertEquals(TrackerState.format(defense.responseTime), rowText(first, R.id.tvresponse_time));
        assertEquals("TIMER", rowText(rv.getChildAt(1), R.id.tvcmd_name));

        TrackerState st = Harness.server.state();
        // The new SOS order is delivered to the device so that it is already answered when the
        // list reloads.
        Harness.server.devices().deliver(st.devices.get("868120300000011"),
                st.addOrder("868120300000011", "SOS", "110", "", "", System.currentTimeMillis()));
        SwipeRefreshLayout srl = l.findViewById(R.id.refresh_layout);
        pull(srl);
        // A long enough drag starts the refresh spinner.
        assertTrue(srl.isRefreshing());
        // the spinner then calls the listener at the end of an animation that only drawn frames
        // advance, and Robolectric draws none: hand on what the frames would
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        // The reload adds the SOS row on top, making three rows.
        assertTrue(Harness.until(() -> rv.getChildCount() == 3, 5000));
        assertEquals("SOS", rowText(rv.getChildAt(0), R.id.tvcmd_name));
        assertEquals("SOS 110 OK", rowText(rv.getChildAt(0), R.id.tvmsg));
    }

    /** A finger drawn down the list, as a person pulls to refresh. */
    private static void pull(View v) {
        // Every event shares downTime t while event times grow. The moves run from y 30 to 1500 in
        // steps of 30, which is 50 moves.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1500; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release comes at t + 1600, after the last move at t + 1500, at the same final y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, 1500, 0));
    }

    /** Presses the view and waits for the device's answer ("saved"); returns the command it got. */
    private static TrackerState.Order press(View v) {
        int before = Harness.server.devices().received(ZL900).size();
        // Cleared so the wait below can only be satisfied by a toast caused by this click.
        ShadowToast.reset();
        v.performClick();
        assertTrue(Harness.until(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals(v.getContext().getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
        // Exactly one more command reached the device.
        assertEquals(before + 1, Harness.server.devices().received(ZL900).size());
        return lastOrder(ZL900);
    }

    @Test
    public void airPurifierSwitchesAndTimeWindowSendTheirCommands() {
        CommendActivity c = openCommands(ZL900);
        c.findViewById(R.id.txtRight).performClick();
        GasCheckActivity g = Harness.next(c, 5000);
        assertEquals("空气净化器设置", ((TextView) g.findViewById(R.id.title)).getText().toString());

        // switch_button1 sends WMS ON, and switch_button2 sends WAOPEN ON.
        TrackerState.Order o = press(g.findViewById(R.id.switch_button1));
        assertEquals("WMS ON", o.cmd + " " + o.msg);
        o = press(g.findViewById(R.id.switch_button2));
        assertEquals("WAOPEN ON", o.cmd + " " + o.msg);

        // the window: now to now + 30 min, sent as WOPEN ON with "HH:mm:ss,HH:mm:ss"
        g.findViewById(R.id.layYy).performClick();
        // The time window editor is a PopupWindow, found through the application shadow rather
        // than a dialog.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String[] st = ((ButtomPopWindow) pop).getStartAndEndDate();
        o = press(pop.getContentView().findViewById(R.id.btnOK));
        // The window travels in the order's sendTime field as the start and end times joined by a
        // comma.
        assertEquals("WOPEN ON " + st[0].split(" ")[1] + "," + st[1].split(" ")[1], o.cmd + " " + o.msg + " " + o.sendTime);

        // an end a year later is over an hour: refused, nothing sent
        g.findViewById(R.id.layYy).performClick();
        // The end-date field opens a wheel picker in a platform AlertDialog.
        pop.getContentView().findViewById(R.id.edtEndDate).performClick();
        android.app.AlertDialog pick = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        WheelView year = pick.findViewById(R.id.year);
        // Moves the picker's year wheel forward by one, pushing the end a year past the start.
        year.setCurrentItem(year.getCurrentItem() + 1);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int n = Harness.server.devices().received(ZL900).size();
        // Waits until the popup's end value reflects the picker.
        assertTrue(Harness.until(() -> ((ButtomPopWindow) pop).getStartAndEndDate()[1].endsWith(":30:59"), 2000));
        pop.getContentView().findViewById(R.id.btnOK).performClick();
        assertEquals("两者时间不能超过1个小时", ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this only lets time pass; any send would have arrived
        // before the count is compared.
        Harness.until(() -> false, 500);
        assertEquals(n, Harness.server.devices().received(ZL900).size());
    }

    @Test
    public void switchesSendOnOffOrOneZeroAndRadiosSendTheChosenValue() {
        CommendActivity c = openCommands("868120300000011");
        // On this device row 4 is DEFENSE, stored as checked; unchecking it and sending gives OFF.
        CheckBox defense = (CheckBox) choose(c, 4).getChildAt(0);
        assertTrue(defense.isChecked());
        defense.performClick();
        assertEquals("DEFENSE OFF OK", send(c));
        CheckBox lbs = (CheckBox) choose(c, 5).getChildAt(0);
        assertTrue(lbs.isChecked());
        lbs.performClick();
        // The LBSON switch sends 0 when unchecked, not OFF.
        assertEquals("LBSON 0 OK", send(c));
        RadioGroup modes = (RadioGroup) choose(c, 7).getChildAt(0);
        assertTrue(((RadioButton) modes.getChildAt(1)).isChecked());
        // Choosing the third radio unchecks the stored second one and sends MODE 3.
        modes.getChildAt(2).performClick();
        assertFalse(((RadioButton) modes.getChildAt(1)).isChecked());
        assertEquals("MODE 3 OK", send(c));
    }

    @Test
    public void offlineDeviceKeepsDefaultsTimesOutAndListsTheCommandAsWaiting() {
        // This device never answers, so its stored DEFENSE ON was never accepted.
        DiskActivity disk = Harness.signIn("868120300000037", "123456", false, "BAIDU");
        CommendActivity c = openCommands(disk);
        // its DEFENSE ON was never received: the panel keeps the default OFF
        CheckBox defense = (CheckBox) choose(c, 4).getChildAt(0);
        assertFalse(defense.isChecked());
        defense.performClick();
        c.findViewById(R.id.btnOK).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Each pass waits 200 ms, then advances the main looper's clock 2 s. That allows up to 12
        // passes, or 24 s of looper time, and stops early once the dialog closes on its own
        // timeout.
        for (int i = 0; i < 12 && loading.isShowing(); i++) {
            Harness.until(() -> false, 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertFalse(loading.isShowing());
        // No answer came, so the response area stays empty.
        assertEquals("", ((TextView) c.findViewById(R.id.responData)).getText().toString());
        // The server still recorded the order even though the device never answered it.
        assertEquals("DEFENSE ON", lastOrder("868120300000037").cmd + " " + lastOrder("868120300000037").msg);

        // Finished first so the list opens on top of the home screen, not the command panel.
        c.finish();
        CommListActivity l = Harness.openTile(disk, R.string.icon_com_list);
        RecyclerView rv = l.findViewById(R.id.listall);
        assertTrue(Harness.until(() -> rv.getChildCount() == 2, 5000));
        // An unanswered order shows the wait_response text and "..." for its response time.
        assertEquals(l.getString(R.string.wait_response), rowText(rv.getChildAt(0), R.id.tvmsg));
        assertEquals("...", rowText(rv.getChildAt(0), R.id.tvresponse_time));
    }

    @Test
    public void sentCommandListLoadsTheNextPageAtTheEnd() {
        TrackerState st = Harness.server.state();
        // Adds 50 day-old TIMER orders; one day is 86,400,000 ms. With the two seeded orders the
        // device has 52.
        for (int i = 0; i < 50; i++) {
            st.addOrder("868120300000011", "TIMER", "60", "", "", System.currentTimeMillis() - 86400000L);
        }
        CommListActivity l = Harness.openTile(Harness.signIn("868120300000011", "123456", false, "BAIDU"), R.string.icon_com_list);
        RecyclerView rv = l.findViewById(R.id.listall);
        // The first page holds 50 items.
        assertTrue(Harness.until(() -> rv.getAdapter().getItemCount() == 50, 5000));
        rv.scrollToPosition(49);
        // Scrolling to the last item loads the next page, which brings the remaining 2.
        assertTrue(Harness.until(() -> rv.getAdapter().getItemCount() == 52, 8000));
    }
}
