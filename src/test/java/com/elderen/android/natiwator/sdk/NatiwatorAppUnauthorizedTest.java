/*
 * Robolectric test that starts the stub server with a signed-in account, launches the app's
 * launcher intent and follows activities until MainActivity is in front. It then resets the stub,
 * starts a sync from the drawer and waits for TenantAccountListActivity. Finally it checks that
 * this activity is the one shown and that no account remains. tearDown stops the stub after each
 * run.
 */
package com.elderen.android.natiwator.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 6: a 401 from the tenant server closes the account and brings back the account list. */
@RunWith(RobolectricTestRunner.class)
public class NatiwatorAppUnauthorizedTest {

    private StubServer stub;

    @After
    public void tearDown() {
        // stub stays null if SignedIn.start threw, so only a started server is stopped.
        if (stub != null) stub.stop();
    }

    @Test
    public void unauthorizedAnswerClosesTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is followed for up to 10000 ms until MainActivity is in front, so
        // the sign-in must lead there.
        Activity main = AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        // The server forgets every token it issued
        stub.reset();

        AppRunner.openDrawer(main);
        // The sync starts by clicking the drawer entry whose text is the action_sync string, as a
        // user would.
        AppRunner.click(main.getWindow().getDecorView(), app.getString(R.string.action_sync));
        // Up to 30000 ms are allowed for the sync to meet the rejected token and bring up the
        // account list.
        Activity shown = AppRunner.follow(main, 30000, activity -> activity instanceof TenantAccountListActivity);

        assertEquals(TenantAccountListActivity.class, shown.getClass());
        // A null account shows that the current account was removed, not only that the screen
        // changed.
        assertNull(PlatformHelper.instance().getAccount());
    }
}
