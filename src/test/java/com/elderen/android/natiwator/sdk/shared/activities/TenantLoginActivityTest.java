package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.github.clans.fab.FloatingActionMenu;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: logging in on the login screen (typed, or filled by the account list's Demo action) downloads the account and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TenantLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; stub == null; Thread.sleep(500)) {
            try {
                stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort(), null);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private Activity logIn(String login, String password) throws Exception {
        Activity screen = AppRunner.launch(new Intent(app, TenantLoginActivity.class));
        ((EditText) screen.findViewById(R.id.et_login)).setText(login);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.bn_login).performClick();
        return screen;
    }

    @Test
    public void typedLoginDownloadsTheAccountAndOpensTheMainScreen() throws Exception {
        Activity screen = AppRunner.follow(logIn("demo@info", "<DEMO_PASSWORD>"), 180000, activity -> activity instanceof MainActivity);

        assertEquals(MainActivity.class, screen.getClass());
        ProjectHelper project = ProjectHelper.instance();
        OrmEmployee employee = ((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee();
        assertEquals(stub.list("employees").get(0).get("id").getAsString(), employee.getId().toString());
        assertEquals(stub.list("partners").size(), project.getDao(OrmPartner.class).countOf());
        assertEquals(stub.list("products").size(), project.getDao(OrmProduct.class).countOf());
    }

    @Test
    public void demoActionLogsInFromTheAccountList() throws Exception {
        Activity list = AppRunner.launch(new Intent(app, TenantAccountListActivity.class));
        // The actions' menu button opens the menu of actions
        ((FloatingActionMenu) list.findViewById(R.id.fab_multiple)).toggle(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.click(list.getWindow().getDecorView(), app.getString(R.string.action_demo));

        assertEquals(MainActivity.class, AppRunner.follow(list, 180000, activity -> activity instanceof MainActivity).getClass());
    }

    @Test
    public void wrongPasswordLeavesTheUserOnTheLoginScreen() throws Exception {
        Activity screen = AppRunner.follow(logIn("demo@info", "неверный"), 5000);

        assertEquals(TenantLoginActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        assertNull(PlatformHelper.instance().getAccount());
    }
}
