/*
 * Builds two accounts on one device. Signing in gives the first. The second comes from a copy of
 * the stub's first user with a new id and login, stored on the stub and logged in through a
 * TenantLoginCommand. The first account is then made current again and the app is launched to the
 * main screen. A click on the second account's label in the drawer must then make it current in
 * both the platform and project helpers while the main screen stays open.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** Job 3: a tap on another account in the drawer header switches the main screen to that account. */
@RunWith(RobolectricTestRunner.class)
public class NavAccountHeaderTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void tappingAnotherAccountSwitchesToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        OrmTenantAccount first = (OrmTenantAccount) PlatformHelper.instance().getAccount();
        // A second user of the same tenant logs in on this device too
        JsonObject user = stub.list("users").get(0);
        user.addProperty("id", UUID.randomUUID().toString());
        user.addProperty("username", "second@info");
        user.addProperty("email", "second@info");
        user.addProperty("password", "второй");
        stub.put("users", user);
        // SignedIn.run drives the command to its final result code, and 0 is required here. The
        // login makes the new account current, which is why it is read on the next line.
        assertEquals(0, SignedIn.run(SyncService.instance().performCommand(new TenantLoginCommand("second@info", "второй"))));
        OrmTenantAccount second = (OrmTenantAccount) PlatformHelper.instance().getAccount();
        // Restoring the first account lets the launch open it, so the drawer tap has a different
        // account to switch to.
        PlatformHelper.instance().setAccount(first);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        // The project helper must follow the platform's current account before the switch as well
        // as after it.
        assertEquals(first, ProjectHelper.instance().getAccount());
        AppRunner.openDrawer(main);
        AppRunner.click(main.getWindow().getDecorView(), StringHelper.toString(second));
        // Gives the switch 5000 ms, then returns whichever activity is current.
        main = AppRunner.follow(main, 5000);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(second, PlatformHelper.instance().getAccount());
        assertEquals(second, ProjectHelper.instance().getAccount());
    }
}
