/*
 * Exercises three actions of the main settings fragment in one signed-in run, each on the database
 * or preferences the app reads. A locally changed partner name must come back only after reset
 * sync is confirmed and a sync get is run. Reset database must then empty the partner table and
 * show a toast. The accounts entry must start the account list activity. confirm clicks a
 * preference and presses OK in the dialog it raises, idling briefly before and after. syncedKeys
 * scans the project preferences for last-sync timestamps.
 */
package com.elderen.tradeagent.preferences;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings' own actions: reset sync makes the next sync download everything again, reset
 * database removes the account's data, and the accounts entry opens the account list.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceMainFragmentTest {

    /**
     * Id of the partner whose server-side name is checked after the full download.
     */
    private static final String PETROV = "9b000000-0000-4000-8000-000000000001";

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void resetSyncResetDatabaseAndAccounts() throws Exception {
        // Started before the activity is built, so the screen, the DAO and the sync service below
        // all see the signed-in project.
        stub = SignedIn.start();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        PartnerDao partners = ProjectHelper.instance().getDao(OrmPartner.class);

        // A name changed on the device only comes back from the server with a full download
        assertTrue(syncedKeys());
        // Overwrites every partner's name on the device only, without touching the stored sync
        // times.
        partners.executeRaw("UPDATE `partner` SET `name` = ?", "изменено");
        confirm(main, "pref_reset_sync");
        // After reset sync no key ending in .lastSyncAt or .lastFullSyncAt may remain. The name
        // check below then holds only if the get downloads partners again.
        assertFalse(syncedKeys());
        // The value SignedIn.run returns for the sync get must be 0 before the name is read back.
        assertEquals(0, SignedIn.run(SyncService.instance().performGet()));
        assertEquals("ИП Петров Пётр Сергеевич", partners.queryForId(UUID.fromString(PETROV)).getName());

        // Runs after the sync, so the partner table holds rows that the reset must remove, leaving
        // a count of 0.
        confirm(main, "pref_reset_database");
        assertEquals(0, partners.countOf());
        assertEquals("Очистка выполнена!", ShadowToast.getTextOfLatestToast());

        main.findPreference("pref_tenant_account_list").performClick();
        // The started intent is taken from the application's shadow, since the click starts the
        // activity through the application context.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TenantAccountListActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Clicks the preference and answers OK in the confirmation it shows. */
    private static void confirm(PreferenceFragmentCompat fragment, String key) throws InterruptedException {
        fragment.findPreference(key).performClick();
        // The condition is never true, so this idles the full 100 ms, letting the click show its
        // dialog before it is fetched.
        SignedIn.idleUntil(() -> false, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirmed action the same 100 ms to finish before the caller asserts on its
        // effects.
        SignedIn.idleUntil(() -> false, 100);
    }

    /** Whether any repository has the time of its last sync stored. */
    private static boolean syncedKeys() {
        // Checks every key stored in the project's shared preferences, whatever the repository.
        for (String key : ProjectHelper.instance().getPreferences().getAll().keySet()) {
            // A suffix match, so a key such as x.lastSyncAt counts for any repository prefix x.
            if (key.endsWith(".lastSyncAt") || key.endsWith(".lastFullSyncAt")) return true;
        }
        // Also false when the preferences are empty.
        return false;
    }
}
