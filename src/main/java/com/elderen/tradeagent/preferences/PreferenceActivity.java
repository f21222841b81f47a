package com.elderen.tradeagent.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.common.eventbus.Subscribe;
import com.elderen.android.sdk.equipment.EquipmentSettingsFragment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.tradeagent.R;

/**
 * Settings screen. It shows PreferenceMainFragment and opens the app options or the equipment
 * settings when PreferenceMainFragment posts a PreferenceOnClickEvent. Leaving it returns
 * RESULT_OK, so the main screen rebuilds itself with the new settings.
 */
public class PreferenceActivity extends OrmActivity {

    /**
     * Posted on the event bus when a preference that opens a sub-screen is clicked.
     */
    public static class PreferenceOnClickEvent {
        private final Preference preference;

        public PreferenceOnClickEvent(Preference preference) {
            this.preference = preference;
        }

        public Preference getPreference() {
            return preference;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.pref_main_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The fragment manager restores the shown screens itself after a re-creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.preference_container, new PreferenceMainFragment())
                    .commit();
        }
    }

    @Subscribe
    public void onPreferenceClick(PreferenceOnClickEvent event) {
        String key = event.getPreference().getKey();
        Fragment fragment = null;
        if ("pref_app_options".equals(key)) {
            fragment = new PreferenceAppOptionsFragment();
        } else if ("pref_equipment_options".equals(key)) {
            fragment = new EquipmentSettingsFragment();
        }
        if (fragment == null) {
            return;
        }
        // Each sub-screen sets its own title when it resumes.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, fragment)
                .addToBackStack(key)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open sub-screen first; on the main screen it leaves the settings.
     */
    @Override
    public void handleBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
