/*
 * Tests saved logins and the map provider choice, and provides helpers that other tests in this
 * package call. tapUserIcon opens the saved-login popup, quit backs out of DiskActivity through
 * its confirm dialog, and tileIntent waits for the home title before tapping a tile. The map
 * provider string passed to Harness.signIn decides which map and history screens the tiles start.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.maps.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: saved logins under the user field's icon, and the map provider menu. */
public class LoginChoicesTest extends AppTestCase {

    /** Taps the right-hand icon of the user field; returns the saved-login popup shown last. */
    static PopupWindow tapUserIcon(LoginActivity login) {
        EditText user = login.findViewById(R.id.edtUser);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at x = width - 2 and y = 2. That point is at the field's
        // right edge, where its icon is.
        user.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, user.getWidth() - 2, 2, 0));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Back key on the home screen, OK in the dialog: the login screen it returns to. */
    static LoginActivity quit(DiskActivity disk) {
        // Both the down and the up of the back key are sent, because only a complete key press
        // brings up the quit dialog.
        disk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        disk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Harness.next waits up to 1000 ms for the activity that the positive button starts.
        return Harness.next(disk, 1000);
    }

    @Test
    public void savedLoginIsListedPickedAndDeleted() {
        // Signing in with the remember flag true and then quitting leaves exactly one saved login,
        // "demo".
        LoginActivity login = quit(Harness.signIn("demo", "123456", true, "BAIDU"));
        EditText user = login.findViewById(R.id.edtUser);
        EditText pwd = login.findViewById(R.id.edtPwd);
        // Clearing the fields and clicking the device choice means each value asserted after the
        // pick has to come from the saved entry.
        user.setText("");
        pwd.setText("");
        login.findViewById(R.id.radio1).performClick();

        ListView list = (ListView) tapUserIcon(login).getContentView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(java.util.Arrays.asList("demo"), Harness.texts(list.getAdapter().getView(0, null, list)));
        // Picking the row fills in the user name and password and switches the choice to account
        // (radio2), as the entry was saved from an account sign-in.
        list.performItemClick(null, 0, 0);
        assertEquals("demo", user.getText().toString());
        assertEquals("123456", pwd.getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.radio2)).isChecked());
        assertFalse(((CheckBox) login.findViewById(R.id.radio1)).isChecked());

        list = (ListView) tapUserIcon(login).getContentView();
        // The imgBtn in the row deletes that saved login, and the popup's adapter empties at once.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgBtn).performClick();
        assertEquals(0, list.getAdapter().getCount());
        PopupWindow last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With nothing saved, tapping the icon on a new login screen shows no new popup, so the
        // latest popup is still the one from before.
        assertSame(last, tapUserIcon(Harness.login()));
    }

    /** Waits for the home title, taps the tile and returns the intent it started. */
    static Intent tileIntent(DiskActivity disk, int label) {
        TextView title = disk.findViewById(R.id.title);
        // Waits for the percentage in the title, which marks loaded device state, before any tile
        // is tapped.
        Harness.until(() -> title.getText().toString().contains("%"), 5000);
        Harness.tapTile(disk, label);
        return shadowOf(disk).getNextStartedActivity();
    }

    @Test
    public void mapProviderChoosesBaiduOrAmapScreens() {
        DiskActivity disk = Harness.signIn("868120300000011", "123456", false, "GAODE");
        // With "GAODE", the history tile starts GdHistoryActivity and the monitor tile opens
        // GdMapActivity, which must place a marker on its AMap.
        assertEquals(GdHistoryActivity.class.getName(), tileIntent(disk, R.string.icon_history).getComponent().getClassName());
        GdMapActivity gd = Harness.openTile(disk, R.string.icon_monitor);
        AMap amap = ((com.amap.api.maps.MapView) gd.findViewById(R.id.gdView)).getMap();
        assertTrue(Harness.until(() -> !amap.getMarkers().isEmpty(), 5000));

        // The same device with "BAIDU" gets the Baidu screens instead. Its marker is found among
        // the Baidu map's overlays.
        disk = Harness.signIn("868120300000011", "123456", false, "BAIDU");
        assertEquals(BdMapHistoryActivity.class.getName(), tileIntent(disk, R.string.icon_history).getComponent().getClassName());
        MainActivity bd = Harness.openTile(disk, R.string.icon_monitor);
        BaiduMap map = ((com.baidu.mapapi.map.MapView) bd.findViewById(R.id.bmapView)).getMap();
        assertTrue(Harness.until(() -> map.getOverlays().stream().anyMatch(o -> o instanceof Marker), 5000));

        disk = Harness.signIn("868120300000011", "123456", false, "GOOGLE");
        // "GOOGLE" has no screen of its own in this check: the monitor tile starts GdMapActivity.
        assertEquals(GdMapActivity.class.getName(), tileIntent(disk, R.string.icon_monitor).getComponent().getClassName());
    }
}
