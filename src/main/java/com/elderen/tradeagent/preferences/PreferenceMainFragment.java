/*
 * Builds the main settings screen for the current account and wires a click action to its entries.
 * The app-options and equipment entries post a PreferenceOnClickEvent on the platform event bus
 * for PreferenceActivity to handle. Two entries open confirmation dialogs that either clear sync
 * timestamps or clear the database, and another opens the tenant account list. The equipment entry
 * is shown only while a cash register is allowed, checked at creation and again on each resume.
 */
package com.elderen.tradeagent.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.OrmPreferences;

public class PreferenceMainFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager prefManager = getPreferenceManager();
        // Uses the same per-account preference file as the options screen, and it has to be set
        // before the XML is loaded.
        prefManager.setSharedPreferencesName(ProjectHelper.instance().getAccount().getDatabaseFilename());

        addPreferencesFromResource(R.xml.pref_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs onCreatePreferences first, so the findPreference calls below see the loaded
        // entries.
        super.onCreate(savedInstanceState);

        Preference appOptions = findPreference("pref_app_options");
        appOptions.setOnPreferenceClickListener((preference) -> {
            ElderenPlatform.instance().getEventBus().post(
                    new PreferenceActivity.PreferenceOnClickEvent(appOptions));
            return true;
        });

        Preference equipmentOptions = findPreference("pref_equipment_options");
        // Hidden unless OrmPreferences allows a cash register.
        equipmentOptions.setVisible(OrmPreferences.AllowCashRegister.get());
        equipmentOptions.setOnPreferenceClickListener((preference) -> {
            ElderenPlatform.instance().getEventBus().post(
                    new PreferenceActivity.PreferenceOnClickEvent(equipmentOptions));
            return true;
        });

        Preference resetSync = findPreference("pref_reset_sync");
        resetSync.setOnPreferenceClickListener((preference) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            builder.setTitle("Подтверждение");
            builder.setMessage("Вы уверены? Будет выполнена полная синхронизация с загрузкой всей информации по новой.");
            // Nothing changes unless the user confirms; cancel only closes the dialog.
            builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                dialog.dismiss();

                ProjectHelper projectHelper = ProjectHelper.instance();
                SharedPreferences.Editor editor = projectHelper.getPreferences().edit();
                // For each controller that has a repository, removes both stored sync timestamps,
                // whose keys are the repository class name plus a suffix.
                for (ModelController controller : ProjectHelper.instance().getControllerList()) {
                    RestRepository repository = controller.getRepository();
                    if (repository != null) {
                        editor.remove(repository.getClassName() + ".lastFullSyncAt");
                        editor.remove(repository.getClassName() + ".lastSyncAt");
                    }
                }
                editor.apply();
            });
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();

            return true;
        });

        Preference resetDatabase = findPreference("pref_reset_database");
        resetDatabase.setOnPreferenceClickListener((preference) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            builder.setTitle("Подтверждение");
            builder.setMessage("Вы уверены? Будет удалена вся имеющиеся информация этой базы данных.");
            builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                dialog.dismiss();

                // The database is cleared on the main thread inside the click handler, and the
                // toast is shown once clearDatabase returns.
                ProjectHelper.instance().getDatabaseHelper().clearDatabase(true);

                Toast.makeText(getActivity(), "Очистка выполнена!", Toast.LENGTH_LONG).show();
            });
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();

            return true;
        });

        Preference tenantAccountList = findPreference("pref_tenant_account_list");
        tenantAccountList.setOnPreferenceClickListener((preference) -> {
            // Started with the platform's context rather than the fragment's activity.
            startActivity(new Intent(ElderenPlatform.instance().getContext(), TenantAccountListActivity.class));
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(superView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.pref_main_title);
            }
        }

        // Checked again here because the cash-register setting can change while another screen is
        // in front.
        findPreference("pref_equipment_options").setVisible(OrmPreferences.AllowCashRegister.get());
    }
}
