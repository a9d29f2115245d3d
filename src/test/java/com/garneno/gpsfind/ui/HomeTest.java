/*
 * Robolectric tests of the home screen reached through Harness.signIn. Each of the eight tiles
 * must start its screen with the right extras, and the title must follow changes to the fake
 * server's device. The quit tile must ask before leaving, and push tags and foreground toasts must
 * follow the account that signed in. Device fields are read and changed while holding the lock on
 * Harness.server.state(). The final exit goes through LoginChoicesTest.quit, which also backs out
 * of the home screen.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import trackerserver.TrackerState;

/** Jobs 4 and 7: the home tiles, the title refresh, quitting, and push. */
public class HomeTest extends AppTestCase {

    /**
     * Builds the intent's short class name followed by its extras, for example
     * ".ui.MainActivity{imei=...}", so that a whole intent can be checked with one prefix string.
     * Keys pass through a TreeSet, so they come out in alphabetical order whatever order the
     * Bundle keeps. The LinkedHashMap keeps that order in its toString.
     */
    private static String extras(Intent intent) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
            out.put(key, intent.getExtras().get(key));
        }
        return intent.getComponent().getShortClassName() + out;
    }

    @Test
    public void tilesOpenScreensTitleRefreshesAndQuitAsks() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        TextView title = disk.findViewById(R.id.title);
        // A percentage in the title means device state has arrived. The refresh checked further
        // down ends the title with ":" and the device's vol followed by "%".
        Harness.until(() -> title.getText().toString().contains("%"), 5000);
        TrackerState.Device d;
        // The device is looked up while holding the state's monitor, the same lock taken when its
        // fields are changed below.
        synchronized (Harness.server.state()) {
            d = Harness.server.state().devices.get("868120300000011");
        }
        String imei = d.imei;
        String name = d.gpsname;
        String raw = d.lat + "," + d.lon;
        // One prefix per entry of tiles, at the same index, with keys in the alphabetical order
        // that extras() produces. The history prefix stops at "latlng=" because that value is
        // converted and is checked on its own afterwards.
        String[] expected = {
            ".ui.MainActivity{imei=" + imei + "}",
            ".ui.BdMapHistoryActivity{gpsname=" + name + ", imei=" + imei + ", latlng=",
            ".ui.FenceActivity{gpsname=" + name + ", imei=" + imei + ", latlng=" + raw + "}",
            ".ui.CommendActivity{device_type=" + d.deviceType + ", imei=" + imei + "}",
            ".ui.DeviceInfoActivity{imei=" + imei + "}",
            ".ui.VoiceActivity{gpsname=" + name + ", imei=" + imei + "}",
            ".ui.MessageOneActivity{imei=" + imei + "}",
            ".ui.CommListActivity{imei=" + imei + "}"};
        int[] tiles = {R.string.icon_monitor, R.string.icon_history, R.string.icon_fence, R.string.icon_commend,
            R.string.icon_info, R.string.icon_voice, R.string.icon_message, R.string.icon_com_list};
        Intent history = null;
        for (int i = 0; i < tiles.length; i++) {
            Harness.tapTile(disk, tiles[i]);
            Intent started = shadowOf(disk).getNextStartedActivity();
            assertTrue(extras(started), extras(started).startsWith(expected[i]));
            // Keeps the intent from index 1, the history tile, for the position checks that
            // follow.
            history = i == 1 ? started : history;
        }
        // the history screens get the converted position, the fence screen the raw one
        String[] ll = history.getStringExtra("latlng").split(",");
        // The 0.02 degree tolerance lets the converted position sit near the device's raw
        // coordinates without matching them. The assertFalse below then proves a conversion took
        // place.
        assertEquals(d.lat, Double.parseDouble(ll[0]), 0.02);
        assertEquals(d.lon, Double.parseDouble(ll[1]), 0.02);
        assertFalse(raw.equals(history.getStringExtra("latlng")));

        synchronized (Harness.server.state()) {
            d.vol = "42";
            d.online = false;
        }
        // Moves the main looper ahead 10 seconds so the title's timed refresh can run and read the
        // new vol and online values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(title.getText().toString(), Harness.until(() -> title.getText().toString().endsWith(":42%"), 5000));
        // The offline word sits between spaces inside the title rather than at either end.
        assertTrue(title.getText().toString().contains(" " + disk.getString(R.string.offline) + " "));

        Harness.tapTile(disk, R.string.icon_quit);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(ask.getWindow().getDecorView()).contains(disk.getString(R.string.conf_quit)));
        // The negative button has to leave the home screen open. The quit that follows goes
        // through the back key and the positive button, which must return to LoginActivity and
        // finish the home screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(disk.isFinishing());
        assertTrue(LoginChoicesTest.quit(disk) instanceof LoginActivity);
        assertTrue(disk.isFinishing());
    }

    @Test
    public void pushTagsByUidOrImeiAndShowsMessageInForeground() {
        Application app = RuntimeEnvironment.getApplication();
        Harness.signIn("demo", "123456", true, "BAIDU");
        // An account sign-in ("demo", with the account flag true) tags push with a single value,
        // "1001", not the login name.
        assertEquals(Collections.singleton("1001"), JPushInterface.getTags());

        LoginActivity login = Harness.login();
        // A device sign-in with an IMEI and the flag false. The tag checked below is then the IMEI
        // itself.
        Harness.submit(login, "868120300000029", "123456", false);
        Harness.until(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);
        ActivityController<DiskActivity> disk = Robolectric.buildActivity(DiskActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        assertEquals(Collections.singleton("868120300000029"), JPushInterface.getTags());

        JPushInterface.deliverCustomMessage(app, "hello", "{\"k\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        // While DiskActivity is resumed, a custom message becomes a toast of the form "message :
        // <text>\nextras : <json>\n".
        assertEquals("message : hello\nextras : {\"k\":1}\n", ShadowToast.getTextOfLatestToast());

        disk.pause();
        JPushInterface.deliverCustomMessage(app, "later", "");
        shadowOf(Looper.getMainLooper()).idle();
        // After pause, the second message adds no toast, so the latest toast is still the one from
        // "hello".
        assertEquals("message : hello\nextras : {\"k\":1}\n", ShadowToast.getTextOfLatestToast());
    }
}
