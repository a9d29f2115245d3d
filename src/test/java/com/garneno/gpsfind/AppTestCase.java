package com.garneno.gpsfind;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts as the app does on a fresh install, against a fresh replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startFromScratch() throws Exception {
        Harness.resetStatics();
        Harness.startServer();
    }

    @After
    public void stopServer() {
        Harness.stopServer();
    }
}
