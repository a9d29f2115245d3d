/*
 * Drives the signed-in app against the in-process tracker server, and checks both what the screens
 * show and what the server's state holds afterwards. The account tests open the settings tab from
 * the bottom navigation, then fill and confirm its rename and password dialogs through
 * DeviceInfoSettingsTest.ok. The voice test opens the voice tile and compares the list to the
 * server's clips for one device. It then plays one clip, deletes one and finally deletes all.
 * Replies come on other threads, so each check after a server call polls with Harness.until.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.fragment.SettingFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trackerserver.TrackerState;

/** Jobs 3 and 4: the account settings tab and the device's voice clips. */
public class AccountSettingsVoiceTest extends AppTestCase {
    /**
     * The device whose clips the voice screen is expected to list after signing in as demo.
     */
    private static final String IMEI = "868120300000011";


    @Test
    public void accountTabRenamesAndChangesPassword() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        View tab = settingTab(disk);
        // The tab shows the user name and the account's group name as they are seeded on the
        // server.
        assertEquals("demo", text(tab, R.id.tvuser));
        assertEquals("深圳车队", text(tab, R.id.tvname));

        tab.findViewById(R.id.linname).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtValue)).setText("深圳二队");
        DeviceInfoSettingsTest.ok(dialog);
        // The new name appears only after the server replies, so the check polls; the server's own
        // record is checked after that.
        assertTrue(Harness.until(() -> text(tab, R.id.tvname).equals("深圳二队"), 5000));
        assertEquals(disk.getString(R.string.openstor_suc), ShadowToast.getTextOfLatestToast());
        assertEquals("深圳二队", Harness.server.state().accounts.get("demo").sortname);

        pwd(tab, "123456", "654321", "654321");
        // A successful password change starts the login screen and finishes the home screen, so
        // the test waits for a started activity.
        assertTrue(Harness.until(() -> shadowOf(disk).peekNextStartedActivity() != null, 5000));
        assertEquals(disk.getString(R.string.modify_pwd_succ), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(disk).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(disk.isFinishing());

        // The server keeps both: logUser takes the new password and replies with the new name.
        DiskActivity again = Harness.signIn("demo", "654321", true, "BAIDU");
        // Signing in with the new password shows it was stored; the tab shows the renamed group
        // from the login reply.
        assertEquals("深圳二队", text(settingTab(again), R.id.tvname));
    }

    @Test
    public void accountNameAndPasswordArriveAsTyped() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        View tab = settingTab(disk);
        tab.findViewById(R.id.linname).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtValue)).setText("Tom & Jerry+1");
        DeviceInfoSettingsTest.ok(dialog);
        assertTrue(Harness.until(() -> text(tab, R.id.tvname).equals("Tom & Jerry+1"), 5000));
        assertEquals("Tom & Jerry+1", Harness.server.state().accounts.get("demo").sortname);

        pwd(tab, "123456", "pa&ss=9%", "pa&ss=9%");
        assertTrue(Harness.until(() -> shadowOf(disk).peekNextStartedActivity() != null, 5000));
        assertEquals("pa&ss=9%", Harness.server.state().accounts.get("demo").password);
    }

    @Test
    public void accountPasswordChecksSendNothing() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        View tab = settingTab(disk);
        // Each invalid case is caught on the device with its own toast: an empty old password, a
        // new one of five characters, and a repeat that differs.
        pwd(tab, "", "654321", "654321");
        assertEquals(disk.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
        pwd(tab, "123456", "12345", "12345");
        assertEquals(disk.getString(R.string.pwd_len), ShadowToast.getTextOfLatestToast());
        pwd(tab, "123456", "654321", "654322");
        assertEquals(disk.getString(R.string.pwd_dont_equls), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // No further toast within a second means no request got a reply; the stored password is
        // still the seeded one.
        assertFalse(Harness.until(() -> ShadowToast.shownToastCount() > toasts, 1000));
        assertEquals("123456", Harness.server.state().accounts.get("demo").password);
    }

    @Test
    public void voiceClipsListPlayAndDelete() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        VoiceActivity voice = Harness.openTile(disk, R.string.icon_voice);
        RecyclerView list = voice.findViewById(R.id.listall);
        // Three rows for the seeded clips, listed from the highest-numbered name down, each
        // showing its time in the server's format.
        assertTrue(Harness.until(() -> list.getChildCount() == 3, 5000));
        assertEquals(Arrays.asList(time("voice_003.amr"), time("voice_002.amr"), time("voice_001.amr")), times(list));

        String url = Harness.server.url() + IMEI + "/voice_003.amr";
        // Registering the clip URL with a 1000 ms length and no preparation delay lets the shadow
        // player prepare and reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player the app creates, so the first one can be inspected after the click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Tapping the length label of the top row plays voice_003 from the server base URL, the
        // device id and the file name.
        list.getChildAt(0).findViewById(R.id.id_recoder_lenght).performClick();
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A long press asks for confirmation; after OK, both the row and the server's clip are
        // removed.
        list.getChildAt(0).findViewById(R.id.id_recoder_lenght).performLongClick();
        DeviceInfoSettingsTest.ok(ShadowDialog.getLatestDialog());
        assertTrue(Harness.until(() -> list.getChildCount() == 2, 5000));
        assertEquals(voice.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(time("voice_002.amr"), time("voice_001.amr")), times(list));

        // The title bar's right button deletes every clip of the device after confirmation.
        voice.findViewById(R.id.txtRight).performClick();
        DeviceInfoSettingsTest.ok(ShadowDialog.getLatestDialog());
        assertTrue(Harness.until(() -> list.getChildCount() == 0, 5000));
        // The state is locked while it is read, because the server thread may change it; exactly
        // one clip of another device must remain.
        synchronized (Harness.server.state()) {
            for (TrackerState.Clip c : Harness.server.state().clips) {
                assertFalse(c.imei.equals(IMEI));
            }
            assertEquals(1, Harness.server.state().clips.size());
        }
    }

    /**
     * Selects the settings item, runs the looper so the fragment transaction commits, then returns
     * the settings fragment's view.
     */
    private static View settingTab(DiskActivity disk) {
        ((BottomNavigationView) disk.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : disk.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no settings tab");
    }

    /**
     * Opens the password dialog from the tab, fills in the old, new and repeated values, and
     * confirms.
     */
    private static void pwd(View tab, String old, String pwd, String again) {
        tab.findViewById(R.id.linpwd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldpwd)).setText(old);
        ((EditText) dialog.findViewById(R.id.newpwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.renewpwd)).setText(again);
        DeviceInfoSettingsTest.ok(dialog);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The expected row text for a clip is its seeded time formatted as the server formats it; an
     * unknown clip fails the test.
     */
    private static String time(String clip) {
        for (TrackerState.Clip c : Harness.server.state().clips) {
            if (c.imei.equals(IMEI) && c.name.equals(clip)) {
                return TrackerState.format(c.time);
            }
        }
        throw new AssertionError(clip);
    }

    /**
     * Reads the time label of each row the list currently holds, in child order.
     */
    private static List<String> times(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.tvtime));
        }
        return out;
    }
}
