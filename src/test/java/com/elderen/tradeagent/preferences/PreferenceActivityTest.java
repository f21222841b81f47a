/*
 * Drives the settings screen under Robolectric against a StubServer started through SignedIn. The
 * test opens on the main preference fragment, clicks the app-options entry and waits for the
 * options fragment and its toolbar title. It then picks two contact kinds in two separate openings
 * of a multi-select dialog, and presses back twice. Every check of the current screen goes through
 * shown, which reads whichever fragment fills the preference container. The server started by the
 * test is stopped in tearDown.
 */
package com.elderen.tradeagent.preferences;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.OrmPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: the main screen's "app options" opens the options screen, back returns to the main
 * screen, and leaving the settings tells the main screen to rebuild (RESULT_OK).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * Set only once SignedIn.start returns, so it stays null if starting throws.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // The null check keeps tearDown from masking a failure that happened before the server
        // started.
        if (stub != null) stub.stop();
    }

    @Test
    public void opensAppOptionsAndReturnsOk() throws Exception {
        stub = SignedIn.start();
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity activity = controller.get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) shown(activity);
        assertTrue(main instanceof PreferenceMainFragment);

        // The click replaces the container's fragment, so the switch is waited for rather than
        // checked at once.
        main.findPreference("pref_app_options").performClick();
        SignedIn.idleUntil(() -> shown(activity) instanceof PreferenceAppOptionsFragment, 5000);
        assertTrue(shown(activity) instanceof PreferenceAppOptionsFragment);
        assertEquals(activity.getString(R.string.pref_app_options_title), activity.getSupportActionBar().getTitle());

        // Contact kinds picked on two openings of the list are both kept
        PreferenceAppOptionsFragment options = (PreferenceAppOptionsFragment) shown(activity);
        options.findPreference("PrintOrganizationContacts").performClick();
        // Each call opens the list anew, checks one position and confirms it. Expecting 2 stored
        // kinds afterwards shows the second confirmation added to the first instead of replacing
        // it.
        pickContactKind(options, 0);
        pickContactKind(options, 1);
        assertEquals(2, OrmPreferences.PrintOrganizationContactKindList.get().size());

        // The first back pops the options fragment off the container and leaves the activity open.
        SignedIn.back(activity);
        SignedIn.idleUntil(() -> shown(activity) instanceof PreferenceMainFragment, 5000);
        assertTrue(shown(activity) instanceof PreferenceMainFragment);

        // With the main fragment shown, back finishes the activity, and the result it set is read
        // from its shadow.
        SignedIn.back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static void pickContactKind(PreferenceAppOptionsFragment options, int position) throws Exception {
        options.findPreference("MultiSelectPrintOrganizationContactKindList").performClick();
        // Waits up to 5000 ms for the multi-select dialog to be showing before it is cast and
        // used.
        SignedIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The view argument is null and the position doubles as the row id; this toggles that
        // row's checkbox in the dialog's list.
        dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismiss matters: otherwise the next call's wait could pass at once on
        // this dialog while it is still showing.
        SignedIn.idleUntil(() -> !dialog.isShowing(), 5000);
    }

    private static Fragment shown(PreferenceActivity activity) {
        // Returns null while nothing is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.preference_container);
    }
}
