package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3 in the account list: the Demo action logs in to the demo account, the action mode
 * deletes the selected accounts with their data. The login runs first in the class: the app's
 * singletons (ElderenPlatform and its event bus, SyncService) outlive a test in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TenantAccountListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void demoActionLogsInToTheDemoAccount() throws Exception {
        AppRunner.closeStale();
        // Other test runs on this machine may hold the port for a while
        for (long end = System.currentTimeMillis() + 120000; stub == null; Thread.sleep(500)) {
            try {
                stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        Activity list = AppRunner.launch(new Intent(app, TenantAccountListActivity.class));
        // The actions' menu button opens the menu of actions
        ((FloatingActionMenu) list.findViewById(R.id.fab_multiple)).toggle(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.click(list.getWindow().getDecorView(), app.getString(R.string.action_demo));

        assertEquals(MainActivity.class, AppRunner.follow(list, 30000, activity -> activity instanceof MainActivity).getClass());
        assertEquals("demo@info", StringHelper.toString(PlatformHelper.instance().getAccount()));
    }

    @Test
    public void selectedAccountsAreDeletedWithTheirDatabase() throws Exception {
        stub = SignedIn.start();
        OrmTenantAccount account = (OrmTenantAccount) PlatformHelper.instance().getAccount();
        Activity list = AppRunner.launch(new Intent(app, TenantAccountListActivity.class));
        View card = AppRunner.find(list.getWindow().getDecorView(), StringHelper.toString(account));
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        AppRunner.follow(list, 500);
        AppRunner.click(list.getWindow().getDecorView(), "Удалить");
        AppRunner.follow(list, 1000);

        assertEquals(0, PlatformHelper.instance().getDao(OrmTenantAccount.class).countOf());
        assertFalse(app.getDatabasePath(account.getDatabaseFilename()).exists());
        assertNull(AppRunner.find(list.getWindow().getDecorView(), StringHelper.toString(account)));
    }

    /** Toggling an account's selection from code opens the action mode with that account selected. */
    @Test
    public void toggledAccountIsSelected() throws Exception {
        stub = SignedIn.start();
        TenantAccountListActivity list = (TenantAccountListActivity) AppRunner.launch(new Intent(app, TenantAccountListActivity.class));
        TenantAccountListFragment accounts = list.getValue("contentFragment");
        accounts.toggleSelection(0);

        assertEquals(1, accounts.getSelectedItems().size());
    }
}
