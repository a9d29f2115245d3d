/*
 * Robolectric tests of sign-in, driven through Harness against its test server. A right account
 * name or device number opens DiskActivity, whose title shows the plate, the online state and the
 * battery. Passwords with symbols work for both kinds of user, and a wrong or empty field shows a
 * toast instead. Each title check first waits for a trailing percentage, then cuts it off so any
 * battery level passes.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

    @Test
    public void accountSignInOpensHomeWithDeviceTitle() {
        DiskActivity disk = Harness.signIn("demo", "123456", true, "BAIDU");
        TextView title = disk.findViewById(R.id.title);
        Harness.until(() -> title.getText().toString().contains("%"), 5000);
        // The regex drops only the trailing digits and "%", so a title ending "battery:87%" is
        // compared as ending "battery:".
        assertEquals("粤B·A1234 " + disk.getString(R.string.online) + " " + disk.getString(R.string.battery) + ":",
                title.getText().toString().replaceAll("\\d+%$", ""));
    }

    @Test
    public void passwordsWithSymbolsSignIn() {
        // The characters &, =, + and space have special meaning in URL and form encoding. Setting
        // the password on both the account and the device covers both kinds of sign-in.
        Harness.server.state().accounts.get("demo").password = "p&w=1+2 %";
        Harness.server.state().devices.get("868120300000011").password = "p&w=1+2 %";
        for (String user : new String[]{"demo", "868120300000011"}) {
            LoginActivity login = Harness.login();
            // The last argument is true only for the name "demo", as in signIn above.
            Harness.submit(login, user, "p&w=1+2 %", user.equals("demo"));
            assertTrue(user, Harness.until(login::isFinishing, 5000));
        }
    }

    @Test
    public void imeiSignInOpensHomeWithDeviceTitle() {
        DiskActivity disk = Harness.signIn("868120300000037", "123456", false, "BAIDU");
        TextView title = disk.findViewById(R.id.title);
        Harness.until(() -> title.getText().toString().contains("%"), 5000);
        // This regex drops the whole last space-separated word ending in ":digits%", so the
        // expected text is the plate and the offline label alone.
        assertEquals("粤B·C5678 " + disk.getString(R.string.offline), title.getText().toString().replaceAll(" [^ ]+:\\d+%$", ""));
    }

    @Test
    public void wrongPasswordShowsErrorAndEmptyFieldsSendNothing() {
        LoginActivity login = Harness.login();
        Harness.submit(login, "demo", "bad", true);
        Harness.until(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(login.getString(R.string.data_res_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No wait follows: the latest toast must already differ from the earlier error text.
        Harness.submit(login, "", "x", true);
        assertEquals(login.getString(R.string.account_empty), ShadowToast.getTextOfLatestToast());
        Harness.submit(login, "demo", "", true);
        assertEquals(login.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
    }
}
