/*
 * Signs in before each test so the account list has one synced account, and stops the stub server
 * after it. The test launches the list directly, taps the row showing that account and follows the
 * activity chain until the main screen appears.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 3: a tap on a synced account in the account list opens it on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TenantAccountListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private OrmTenantAccount account;

    @Before
    public void setUp() throws Exception {
        stub = SignedIn.start();
        // Right after signing in, the platform's current account is the one just synced, so it is
        // the account the list shows.
        account = (OrmTenantAccount) PlatformHelper.instance().getAccount();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void tappingASyncedAccountOpensTheMainScreen() throws Exception {
        Activity list = AppRunner.launch(new Intent(app, TenantAccountListActivity.class));
        // The click finds its target by visible text, so this relies on the row showing the same
        // string that StringHelper.toString gives.
        AppRunner.click(list.getWindow().getDecorView(), StringHelper.toString(account));

        // Waits up to 10000 ms until the current activity is MainActivity, then returns it.
        assertEquals(MainActivity.class, AppRunner.follow(list, 10000, activity -> activity instanceof MainActivity).getClass());
    }
}
