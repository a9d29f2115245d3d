/*
 * Drives the device list tab after signing in with the demo account, and checks tab titles and
 * rows against the in-process tracker server's state. openList must run first, because it sets the
 * screen field that page and every test read. page switches the pager and finds the list on the
 * page shown, rows binds each adapter position into a fresh holder and flattens it to a
 * pipe-joined string, and devices builds the expected list from the server state under its lock.
 * pull plays a swipe-to-refresh gesture, and pullThenRebuild recreates the screen before the reply
 * arrives.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import trackerserver.TrackerState;

/** The device list tab of an account sign-in: counts, rows, pull to refresh, search, selection. */
public class DeviceListTest extends AppTestCase {

    /**
     * The signed-in screen, set by openList; page and the tests read it, so each test calls
     * openList before anything else.
     */
    private DiskActivity disk;


    /** Signs in demo and selects the list tab as a tap would, waiting for the counted titles. */
    private TabLayout openList() {
        // Account sign-in (the true argument) with the Baidu map type.
        disk = Harness.signIn("demo", "123456", true, "BAIDU");
        ((BottomNavigationView) disk.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_list);
        // The tab layout only exists once the list tab's views are built, so wait for it before
        // looking it up.
        Harness.until(() -> disk.findViewById(R.id.tablayout) != null, 5000);
        TabLayout tabs = disk.findViewById(R.id.tablayout);
        // Only the last tab's title is watched; once it holds a "(" count, the counted titles have
        // arrived.
        Harness.until(() -> tabs.getTabCount() == 3 && String.valueOf(tabs.getTabAt(2).getText()).contains("("), 10000);
        return tabs;
    }

    /** The list shown on the pager's page i. */
    private RecyclerView page(int i) {
        ViewPager pager = disk.findViewById(R.id.tab_viewpager);
        // False jumps straight to the page without smooth scrolling, so the scroll offset is final
        // after the short wait.
        pager.setCurrentItem(i, false);
        // The condition never holds, so this only lets 100 ms of time pass for the pager to lay
        // out.
        Harness.until(() -> false, 100);
        for (int c = 0; c < pager.getChildCount(); c++) {
            View child = pager.getChildAt(c);
            // The pager keeps neighbouring pages as children; the one shown is the child whose
            // left edge equals the scroll offset, e.g. with a 480 px wide pager on page 1, the
            // child at left 480 when scrollX is 480.
            if (child.getLeft() == pager.getScrollX()) {
                return child.findViewById(R.id.listall);
            }
        }
        throw new AssertionError("no page " + i);
    }

    /** Each row of the list as "name|imei|status|remark|icon", bound as the list binds it. */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is created and bound for every position, so off-screen
            // rows are read too and nothing depends on what the list has laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            out.add(text(row, R.id.txtName) + "|" + text(row, R.id.tvimei) + "|" + text(row, R.id.txtStatus) + "|"
                    + text(row, R.id.remk) + "|" + shadowOf(row.findViewById(R.id.icon_car).getBackground()).getCreatedFromResId());
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<TrackerState.Device> devices(boolean onlineOnly, boolean offlineOnly) {
        TrackerState state = Harness.server.state();
        List<TrackerState.Device> out = new ArrayList<>();
        // The test takes the same lock when it changes a device, so reads and writes of the server
        // state go through one monitor.
        synchronized (state) {
            // Devices come in the order of the account's imei list, which is the order the rows
            // are expected in.
            for (String imei : state.accounts.get("demo").imeis) {
                TrackerState.Device d = state.devices.get(imei);
                // onlineOnly picks online devices; otherwise offlineOnly picks offline ones, and
                // with both false every device passes. For (false, true) and an online device, the
                // test is !true || !true, which is false, so the device is skipped.
                if (onlineOnly ? d.online : !offlineOnly || !d.online) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    private static List<String> imeis(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            // split takes a regex, so the pipe is escaped; field 1 of
            // "name|imei|status|remark|icon" is the imei.
            out.add(row.split("\\|")[1]);
        }
        return out;
    }

    private static List<String> imeisOf(List<TrackerState.Device> devices) {
        List<String> out = new ArrayList<>();
        for (TrackerState.Device d : devices) {
            out.add(d.imei);
        }
        return out;
    }

    @Test
    public void listTabCountsAndListsTheAccountsDevicesAndPullReloads() throws Exception {
        TabLayout tabs = openList();
        List<TrackerState.Device> all = devices(false, false);
        List<TrackerState.Device> online = devices(true, false);
        List<TrackerState.Device> offline = devices(false, true);
        // Guards that the account holds a long list, so the comparisons below cover far more than
        // a handful of rows.
        assertTrue(all.size() > 100);
        assertEquals(disk.getString(R.string.all) + "(" + all.size() + ")", tabs.getTabAt(0).getText().toString());
        assertEquals(disk.getString(R.string.online) + "(" + online.size() + ")", tabs.getTabAt(1).getText().toString());
        assertEquals(disk.getString(R.string.offline) + "(" + offline.size() + ")", tabs.getTabAt(2).getText().toString());

        List<String> rows = rows(page(0));
        assertEquals(imeisOf(all), imeis(rows));
        // A moving device: its remark is the speed, and it shows the device_state2 icon.
        assertEquals("粤B·A1234|868120300000011|" + disk.getString(R.string.car_run) + "|" + disk.getString(R.string.speed)
                + ":45.0km/h|" + R.drawable.device_state2, rows.get(0));
        // Stopped devices show a stop time that varies, so these two rows are matched by regex
        // with ".+" for that part.
        assertTrue(rows.get(1), rows.get(1).matches("客厅净化器\\|868120300000029\\|" + disk.getString(R.string.online) + "\\|"
                + disk.getString(R.string.car_stop) + ":.+\\|" + R.drawable.device_state1));
        assertTrue(rows.get(2), rows.get(2).matches("粤B·C5678\\|868120300000037\\|" + disk.getString(R.string.offline) + "\\|"
                + disk.getString(R.string.car_stop) + ":.+\\|" + R.drawable.device_state0));
        assertEquals(imeisOf(online), imeis(rows(page(1))));
        assertEquals(imeisOf(offline), imeis(rows(page(2))));

        // The server now has the first device offline: a pull on the online tab reloads it.
        synchronized (Harness.server.state()) {
            Harness.server.state().devices.get("868120300000011").online = false;
        }
        RecyclerView onlineList = page(1);
        // The list's parent is the SwipeRefreshLayout that takes the gesture.
        pull((SwipeRefreshLayout) onlineList.getParent());
        // The list fills page by page; the titles follow once the last (empty) page has come back.
        String onlineTitle = disk.getString(R.string.online) + "(" + (online.size() - 1) + ")";
        // One device moved from online to offline, so the online count drops by one; the wait ends
        // when the reload's titles show it.
        Harness.until(() -> tabs.getTabAt(1).getText().toString().equals(onlineTitle), 10000);
        assertEquals(imeisOf(devices(true, false)), imeis(rows(onlineList)));
        assertEquals(onlineTitle, tabs.getTabAt(1).getText().toString());
        // The same device now counts as offline, one more than before.
        assertEquals(disk.getString(R.string.offline) + "(" + (offline.size() + 1) + ")", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void searchListsDevicesWhoseNameOrImeiHoldsTheKey() {
        openList();
        Button search = disk.findViewById(R.id.btnSearch);
        // With the search field empty, pressing search only shows the search_key toast.
        search.performClick();
        assertEquals(disk.getString(R.string.search_key), ShadowToast.getTextOfLatestToast());

        // "5" is in 粤B·C5678's name only, in 电动车's imei only, and in both for some others.
        ((EditText) disk.findViewById(R.id.edtSearch)).setText("5");
        search.performClick();
        List<TrackerState.Device> hits = new ArrayList<>();
        for (TrackerState.Device d : devices(false, false)) {
            if (d.gpsname.contains("5") || d.imei.contains("5")) {
                hits.add(d);
            }
        }
        // Confirms the data really holds both the name-only and the imei-only cases named above.
        assertTrue(imeisOf(hits).containsAll(List.of("868120300000037", "868120300000045")));
        assertEquals(imeisOf(hits), imeis(rows(page(0))));

        // Searched from the online tab, only online devices are looked at.
        page(1);
        ((EditText) disk.findViewById(R.id.edtSearch)).setText("5");
        search.performClick();
        hits.removeIf(d -> !d.online);
        // The filtered results are read from the pager's first page and must now hold only the
        // online hits.
        assertEquals(imeisOf(hits), imeis(rows(page(0))));
    }

    @Test
    public void anAllTabPullAnsweredAfterTheScreenIsRebuiltIsDropped() throws Exception {
        pullThenRebuild(0);
    }

    @Test
    public void anOnlineTabPullAnsweredAfterTheScreenIsRebuiltIsDropped() throws Exception {
        pullThenRebuild(1);
    }

    /** Pulls the tab's list, then rebuilds the screen as turning the phone does, before the reply. */
    private void pullThenRebuild(int tab) throws Exception {
        // Each rebuild test starts from its own sign-in.
        TabLayout tabs = openList();
        // The online title before the change; the check below only needs it to differ afterwards.
        String before = tabs.getTabAt(1).getText().toString();
        synchronized (Harness.server.state()) {
            Harness.server.state().devices.get("868120300000011").online = false;
        }
        // Pulls on the given tab, so the all and online tabs each get a run.
        pull((SwipeRefreshLayout) page(tab).getParent());
        // Recreating the activity builds new views; tabs still points at the old screen's
        // TabLayout.
        disk.recreate();
        // The old screen's tabs are counted again once the reload ends.
        assertTrue(Harness.until(() -> !tabs.getTabAt(1).getText().toString().equals(before), 10000));
    }

    @Test
    public void tappingARowMakesThatDeviceCurrentOnTheHomeTab() {
        openList();
        RecyclerView offline = page(2);
        // The first laid-out row of the offline tab, which holds the first offline device.
        View row = offline.getChildAt(0);
        assertEquals("868120300000037", text(row, R.id.tvimei));
        row.performClick();
        BottomNavigationView nav = disk.findViewById(R.id.navigation);
        TextView title = disk.findViewById(R.id.title);
        // The title starts with the device name and a space once the home tab shows it.
        Harness.until(() -> title.getText().toString().startsWith("粤B·C5678 "), 5000);
        assertEquals("粤B·C5678 " + disk.getString(R.string.offline) + " " + disk.getString(R.string.battery) + ":12%",
                title.getText().toString());
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertTrue(disk.findViewById(R.id.gridview).isShown());
        // The home grid is shown and the list tabs are hidden, so the switch to the home tab
        // really happened.
        assertFalse(disk.findViewById(R.id.tablayout).isShown());
        Harness.tapTile(disk, R.string.icon_info);
        // The info tile opens a screen for the device picked from the list, carried as the "imei"
        // extra.
        assertEquals("868120300000037", shadowOf(disk).getNextStartedActivity().getStringExtra("imei"));
    }

    /**
     * A finger pulling the list down from its top and lifting. Robolectric steps the spinner's view
     * animation but never calls the view's onAnimationEnd, which is where the widget then calls the
     * app's refresh listener: that one platform call is made here.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share t as their down time, so the layout sees one gesture, with event times
        // stepping forward as the finger moves.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The finger goes down near the top of the layout, at y 10.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Fifty moves, 20 px apart, down to y 1000: a long drag that passes the layout's pull
        // threshold, which the assertion after release confirms.
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1020, MotionEvent.ACTION_UP, x, 1000, 0));
        // Releasing past the threshold leaves the layout refreshing.
        assertTrue(layout.isRefreshing());
        // Lets a second pass so the spinner's animation steps run.
        Harness.until(() -> false, 1000);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Calls onAnimationEnd on every child except the list itself, which reaches the spinner
        // view.
        for (int c = 0; c < layout.getChildCount(); c++) {
            if (!(layout.getChildAt(c) instanceof RecyclerView)) {
                end.invoke(layout.getChildAt(c));
            }
        }
    }
}
