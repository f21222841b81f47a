/*
 * Drives the login screen against a stub server listening on the port of the tenant URL resource.
 * The helper types a login and a password into the two fields and presses the button, and each
 * test then follows the activities that result. On success the employee, partners and products
 * downloaded into the account database are compared with the stub's own lists. On failure no
 * current account may have been stored. Name-ascending order runs the typed-login test before the
 * wrong-password test.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Job 2: logging in on the login screen downloads the account and opens the main screen; a wrong
 * password keeps the login screen. The login runs first in the class: the app's
 * singletons (ElderenPlatform and its event bus, SyncService) outlive a test in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TenantLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; stub == null; Thread.sleep(500)) {
            try {
                // The port is taken from the tenant URL resource so that the app's requests reach
                // this stub.
                stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        // stub is never null here, because setUp throws if it could not start one.
        stub.stop();
    }

    private Activity logIn(String login, String password) throws Exception {
        Activity screen = AppRunner.launch(new Intent(app, TenantLoginActivity.class));
        ((EditText) screen.findViewById(R.id.et_login)).setText(login);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        // performClick runs the button's click handler at once, with no touch events.
        screen.findViewById(R.id.bn_login).performClick();
        return screen;
    }

    @Test
    public void typedLoginDownloadsTheAccountAndOpensTheMainScreen() throws Exception {
        // Login, download and the switch to the main screen get up to 30000 ms together.
        Activity screen = AppRunner.follow(logIn("demo@info", "<DEMO_PASSWORD>"), 30000, activity -> activity instanceof MainActivity);

        assertEquals(MainActivity.class, screen.getClass());
        ProjectHelper project = ProjectHelper.instance();
        OrmEmployee employee = ((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee();
        // The employee stored for the account must be the stub's first employee, compared by id.
        assertEquals(stub.list("employees").get(0).get("id").getAsString(), employee.getId().toString());
        assertEquals(stub.list("partners").size(), project.getDao(OrmPartner.class).countOf());
        assertEquals(stub.list("products").size(), project.getDao(OrmProduct.class).countOf());
    }

    @Test
    public void wrongPasswordLeavesTheUserOnTheLoginScreen() throws Exception {
        // No predicate is given, so this only lets activities run for 5000 ms. The assertions then
        // show the login screen is still up and not closing.
        Activity screen = AppRunner.follow(logIn("demo@info", "неверный"), 5000);

        assertEquals(TenantLoginActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        assertNull(PlatformHelper.instance().getAccount());
    }
}
