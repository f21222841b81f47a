/*
 * Starts the app through its package launch intent, as a home-screen tap would, and checks which
 * activity the launch chain ends on. One test runs with an empty account store and the other after
 * signing in. The stub server from signing in is kept in a field so tearDown can stop it; the
 * first test never starts one, hence the null check.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.content.Intent;

import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 1: the launcher (splash) opens the account list with no account, the main screen with a synced one. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    /**
     * The launch intent comes from the package manager, so the activity the manifest marks as
     * launcher is the one started.
     */
    private static Activity start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Waits up to 3000 ms for the activities the splash starts in turn, and returns the last
        // one.
        return AppRunner.follow(AppRunner.launch(launcher), 3000);
    }

    @Test
    public void withNoAccountOpensTheAccountList() throws Exception {
        assertEquals(TenantAccountListActivity.class, start().getClass());
    }

    @Test
    public void withASyncedAccountOpensTheMainScreen() throws Exception {
        stub = SignedIn.start();
        assertEquals(MainActivity.class, start().getClass());
    }
}
