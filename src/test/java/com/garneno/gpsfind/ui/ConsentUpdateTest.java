/*
 * Robolectric tests in the zh locale for the consent dialog shown at login, the protocol pages its
 * links open, and the app update flow. The consent test refuses once, which finishes the login,
 * then accepts. It then checks that a third login shows no new consent dialog and that each
 * protocol link loads its page. The update test grants permissions, gives storage free space and
 * accepts consent. It then accepts the offer and starts the download service by hand. Finally it
 * checks the progress bar, the install intent and the downloaded file.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Jobs 5 and 6 (zh locale): the consent dialog, the protocol pages and the app update. */
@Config(qualifiers = "zh")
public class ConsentUpdateTest extends AppTestCase {

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void consentAsksOnceRefusingClosesAndLinksOpenProtocols() {
        LoginActivity login = Harness.login();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.ystk), title(consent));
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Refusing consent finishes the login screen.
        assertTrue(Harness.until(login::isFinishing, 1000));

        login = Harness.login();
        consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.ystk), title(consent));
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the accept click before the next login.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        login = Harness.login();
        String ystk = login.getString(R.string.ystk);
        // Three logins but only two consent dialogs: once accepted, the third login did not ask
        // again.
        assertEquals(2, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && ystk.equals(title((AlertDialog) d))).count());

        ViewGroup links = login.findViewById(R.id.relat);
        assertEquals(View.VISIBLE, links.getVisibility());
        String[] keys = {"service", "ys"};
        String[] titles = {"服务协议", "隐私协议"};
        // The first two children of the links group open the service and privacy protocol pages.
        // Each loaded URL must end with a numeric ver query.
        for (int i = 0; i < 2; i++) {
            links.getChildAt(i).performClick();
            ProtocolActivity page = Harness.next(login, 1000);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.title)).getText().toString());
            String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.matches("https://app\\.example/protocol/" + keys[i] + "/service\\.html\\?ver=\\d+"));
        }
    }

    @Test
    public void updateIsOfferedDownloadedAndInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers free space for the external files directory with ShadowStatFs before the
        // download begins.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        LoginActivity login = Harness.login();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The update offer is whichever new dialog replaces the consent dialog.
        assertTrue(Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != consent, 5000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(login.getString(R.string.software_sj), "1.修复已知问题\n2.优化地图显示", "2.1.0"),
                String.valueOf(shadowOf(offer).getMessage()));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = progress.findViewById(R.id.lownload_pro);
        ShadowApplication sa = shadowOf(app);
        assertTrue(Harness.until(() -> sa.peekNextStartedService() != null, 5000));
        // Robolectric only records started services, so the test builds the one the app asked for
        // and runs its start command.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, sa.getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(Harness.until(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 10000));

        // The bar's maximum is the file size in bytes, 200 × 1024 = 204800.
        assertEquals(200 * 1024, bar.getMax());
        assertTrue(bar.getProgress() > 0);
        assertFalse(progress.isShowing());
        Intent install = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        String path = install.getData().getPath();
        // Strips the trailing .apk file name so that only the content URI's prefix is compared.
        assertEquals("content://com.garneno.gpsfind.fileprovider/aloe/", install.getData().toString().replaceAll("[^/]+\\.apk$", ""));
        // The URI's last segment names the file inside the external aloe directory; its length
        // must match the download.
        File apk = new File(login.getExternalFilesDir("aloe"), path.substring(path.lastIndexOf('/') + 1));
        assertEquals(200 * 1024, apk.length());
    }
}
