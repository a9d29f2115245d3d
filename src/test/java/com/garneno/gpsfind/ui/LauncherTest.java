/*
 * Checks that the package's launch intent opens LoginActivity and that a fresh login screen shows
 * both text fields and both choice boxes. The device choice (radio1) starts checked and the
 * account choice (radio2) unchecked.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsLoginFieldsAndBothChoices() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garneno.gpsfind");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the isShown checks
        // below see laid-out views.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText user = activity.findViewById(R.id.edtUser);
        EditText pwd = activity.findViewById(R.id.edtPwd);
        CheckBox device = activity.findViewById(R.id.radio1);
        CheckBox account = activity.findViewById(R.id.radio2);
        assertTrue(user.isShown() && pwd.isShown() && device.isShown() && account.isShown());
        assertTrue(device.isChecked());
        assertFalse(account.isChecked());
    }
}
