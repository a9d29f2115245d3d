/*
 * Tests the device info screen and the settings screen opened from its right title button,
 * checking each change against the server's TrackerState device. Row edits share one path: open
 * taps the row around a field and types into the dialog's edtValue field. ok presses the positive
 * button and idles the main looper, and saved waits for the success toast together with a caller
 * condition that shows the screen reloaded. Password changes go through pwd, which finds its row
 * by label. Other tests check input rules that stop a send, and switches kept per device.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.view.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import trackerserver.TrackerState;

/** Jobs 1 and 2: the device info screen and the device settings screen it opens. */
public class DeviceInfoSettingsTest extends AppTestCase {
    /**
     * The device the demo account's info screen shows, so changes made there land on this server
     * record.
     */
    private static final String IMEI = "868120300000011";


    @Test
    public void deviceInfoShowsServerFieldsAndEditsSave() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        DeviceInfoActivity info = openInfo(disk);
        assertEquals("粤B·A1234", text(info, R.id.tvname));
        assertEquals("14700000011", text(info, R.id.tvsim));
        assertEquals("GT06", text(info, R.id.tvtype));
        assertEquals(IMEI, text(info, R.id.tvimei));
        assertEquals("89860412345678900011", text(info, R.id.tviccid));
        assertEquals("张师傅", text(info, R.id.tvtel_name));
        assertEquals("13800138000", text(info, R.id.tv_tel));
        assertEquals("2027-12-31", text(info, R.id.tvtime));
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.car_online_22, shadowOf(info.findViewById(R.id.tvicon).getBackground()).getCreatedFromResId());
        assertTrue(((SwitchButton) info.findViewById(R.id.switch_button)).isChecked());
        assertFalse(((SwitchButton) info.findViewById(R.id.switch_button2)).isChecked());

        edit(info, R.id.tvname, "粤B·N0001");
        edit(info, R.id.tvsim, "14799999999");
        edit(info, R.id.tvtel_name, "赵师傅");
        edit(info, R.id.tv_tel, "13911112222");
        TrackerState.Device d = Harness.server.state().devices.get(IMEI);
        assertEquals("粤B·N0001", d.gpsname);
        assertEquals("14799999999", d.sim);
        // Contact name and phone are stored together in drivename as name, comma, phone.
        assertEquals("赵师傅,13911112222", d.drivename);

        ((View) info.findViewById(R.id.tvicon).getParent()).performClick();
        Dialog icons = ShadowDialog.getLatestDialog();
        // The dialog opens with the current icon's radio checked; choosing radio12 is expected to
        // store iconType 30.
        assertTrue(((RadioButton) icons.findViewById(R.id.radio4)).isChecked());
        ((RadioButton) icons.findViewById(R.id.radio12)).performClick();
        saved(info, icons, () -> shadowOf(info.findViewById(R.id.tvicon).getBackground()).getCreatedFromResId() == R.drawable.car_online_30);
        assertEquals(30, d.iconType);

        info.findViewById(R.id.switch_button).performClick();
        // The first switch sets the server's lbs flag; switching back must be sent as well.
        assertTrue(Harness.until(() -> !d.lbs, 5000));
        Harness.until(() -> false, 2000); // the screen reloads the device
        info.findViewById(R.id.switch_button).performClick();
        assertTrue("switching back is sent too", Harness.until(() -> d.lbs, 5000));

        // The home title polls CarList every 10 s and then shows the new name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The title shows the new name followed by a space and further text.
        assertTrue(Harness.until(() -> ((TextView) disk.findViewById(R.id.title)).getText().toString().startsWith("粤B·N0001 "), 5000));
    }

    @Test
    public void contactWithOnlyANameTakesAPhoneAndAPasswordKeepsItsSymbols() {
        TrackerState.Device d = Harness.server.state().devices.get(IMEI);
        d.drivename = "王五";
        DeviceInfoActivity info = openInfo(Harness.signIn(IMEI, "123456", false, "BAIDU"));
        edit(info, R.id.tv_tel, "13911112222");
        // After a phone is added to a name-only contact, the stored value is an empty name before
        // the comma, then the phone.
        assertEquals(",13911112222", d.drivename);
        // The new password holds &, =, +, a space and %, and must reach the server unchanged.
        pwd(openSettings(info), "123456", "p&w=1+2 %", "p&w=1+2 %");
        assertTrue(Harness.until(() -> "p&w=1+2 %".equals(d.password), 5000));
    }

    @Test
    public void deviceInfoUnlimitedTimeAndBadValuesSendNothing() {
        DiskActivity disk = Harness.signIn("868120300000029", "123456", false, "BAIDU");
        DeviceInfoActivity info = openInfo(disk);
        // A device without an end date shows the device_use_time text.
        assertEquals(info.getString(R.string.device_use_time), text(info, R.id.tvtime));
        // Baseline count: each of the two rejected inputs must add one toast, and nothing more.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = open(info, R.id.tvname, "");
        ok(dialog);
        assertEquals(info.getString(R.string.input_device_name), ShadowToast.getTextOfLatestToast());
        // A quote in the name gives the input_space toast.
        dialog = open(info, R.id.tvname, "a'b");
        ok(dialog);
        assertEquals(info.getString(R.string.input_space), ShadowToast.getTextOfLatestToast());
        // No third toast appears within a second, so no save followed.
        assertFalse(Harness.until(() -> ShadowToast.shownToastCount() > toasts + 2, 1000));
        // The name on the server is unchanged.
        assertEquals("客厅净化器", Harness.server.state().devices.get("868120300000029").gpsname);
    }

    @Test
    public void deviceSettingsSwitchesPerImeiAndPassword() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        DeviceInfoActivity info = openInfo(disk);
        SysSettingActivity settings = openSettings(info);
        SwitchButton sy = settings.findViewById(R.id.switch_button2);
        assertTrue(sy.isChecked());
        // Turning switch 2 off is kept, so reopening settings shows it off while switches 1 and 3
        // stay on.
        sy.performClick();
        settings = openSettings(info);
        assertTrue(((SwitchButton) settings.findViewById(R.id.switch_button1)).isChecked());
        assertFalse(((SwitchButton) settings.findViewById(R.id.switch_button2)).isChecked());
        assertTrue(((SwitchButton) settings.findViewById(R.id.switch_button3)).isChecked());

        pwd(settings, "123456", "654321", "654321");
        String succ = settings.getString(R.string.modify_pwd_succ);
        assertTrue(Harness.until(() -> succ.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("654321", Harness.server.state().devices.get(IMEI).password);

        // A device login now takes the new password; that device's switches are its own.
        disk = Harness.signIn(IMEI, "654321", false, "BAIDU");
        // Signing in as the device sets the static currImei.
        assertEquals(IMEI, DiskActivity.currImei);
        settings = openSettings(openInfo(disk));
        // Same IMEI as the demo account's device, so its switch 2 is off. Another IMEI keeps its
        // own switch 2 on.
        assertFalse(((SwitchButton) settings.findViewById(R.id.switch_button2)).isChecked());
        disk = Harness.signIn("868120300000029", "123456", false, "BAIDU");
        settings = openSettings(openInfo(disk));
        assertTrue(((SwitchButton) settings.findViewById(R.id.switch_button2)).isChecked());
    }

    @Test
    public void devicePasswordChecksAndWrongOldPassword() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        SysSettingActivity settings = openSettings(openInfo(disk));
        // The three local checks are read right after ok, with no wait: empty old password, empty
        // repeat, and a mismatched repeat.
        pwd(settings, "", "654321", "654321");
        assertEquals(settings.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
        pwd(settings, "123456", "654321", "");
        assertEquals(settings.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
        pwd(settings, "123456", "654321", "654322");
        assertEquals(settings.getString(R.string.pwd_dont_equls), ShadowToast.getTextOfLatestToast());
        // A wrong old password reaches the server, which refuses it; the stored password stays the
        // same.
        pwd(settings, "111111", "654321", "654321");
        String fail = settings.getString(R.string.modify_pwd_fail);
        assertTrue(Harness.until(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("123456", Harness.server.state().devices.get(IMEI).password);
    }

    private static DeviceInfoActivity openInfo(DiskActivity disk) {
        DeviceInfoActivity info = Harness.openTile(disk, R.string.icon_info);
        // Waits for the IMEI so the fields are loaded; the wait's result is not asserted.
        Harness.until(() -> !text(info, R.id.tvimei).isEmpty(), 5000);
        return info;
    }

    /**
     * Settings open from the info screen's right title button.
     */
    private static SysSettingActivity openSettings(DeviceInfoActivity info) {
        info.findViewById(R.id.txtRight).performClick();
        return Harness.next(info, 5000);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row holding the field, types the value in the dialog and waits for the reload. */
    private static void edit(DeviceInfoActivity info, int field, String value) {
        saved(info, open(info, field, value), () -> text(info, field).equals(value));
    }

    /**
     * Taps the field's parent row and fills edtValue in the newest dialog; it does not press OK.
     */
    private static Dialog open(DeviceInfoActivity info, int field, String value) {
        ((View) info.findViewById(field).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtValue)).setText(value);
        return dialog;
    }

    private static void saved(DeviceInfoActivity info, Dialog dialog, java.util.function.BooleanSupplier shown) {
        // Cleared so an earlier toast cannot satisfy the wait.
        ShadowToast.reset();
        ok(dialog);
        assertTrue(Harness.until(() -> ShadowToast.getLatestToast() != null && shown.getAsBoolean(), 5000));
        assertEquals(info.getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
    }

    private static void pwd(SysSettingActivity settings, String old, String pwd, String again) {
        // The row is found by its label, as a person finds it.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Matches views whose text equals the label; the first match's parent is the row that gets
        // tapped.
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.modify_device_pwd), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldpwd)).setText(old);
        ((EditText) dialog.findViewById(R.id.newpwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.renewpwd)).setText(again);
        ok(dialog);
    }

    /** Presses OK in an android.app or androidx AlertDialog. */
    static void ok(Dialog dialog) {
        // The two AlertDialog classes share no type with getButton, so each is cast on its own.
        View ok = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // Idling runs the work the click posted, so toasts checked right after are already shown.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
