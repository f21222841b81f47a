/*
 * Builds the app-options preference screen for the current account and wires its listeners.
 * onCreatePreferences points the screen at the account's own preference file and loads the XML;
 * onCreate runs after it and links enable states between options, fills the contact-kind
 * multi-select from the database and keeps it in step with OrmPreferences, clears settlement sync
 * timestamps when the storage period changes, and starts a background pass that rewrites every
 * catalog record's search name. onCreateView nests the list in a table layout, and onResume sets
 * the action bar title.
 */
package com.elderen.tradeagent.preferences;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.controllers.registers.PartnerSettlementController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.PartnerSettlementRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.SafeRunnable;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PreferenceAppOptionsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager prefManager = getPreferenceManager();
        // Must come before addPreferencesFromResource so the loaded preferences read and write the
        // file named after the account's database, which gives each account its own settings.
        prefManager.setSharedPreferencesName(ProjectHelper.instance().getAccount().getDatabaseFilename());

        addPreferencesFromResource(R.xml.pref_app_options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, so every findPreference below finds the
        // inflated preferences; before that call they would be null.
        super.onCreate(savedInstanceState);

        final Preference printPartnerContactListPref = findPreference("PrintPartnerContactList");
        // The contact-list option is usable only while partner names are printed, and the listener
        // keeps it in step with the checkbox's new value.
        printPartnerContactListPref.setEnabled(OrmPreferences.PrintPartnerName.get());
        Preference printPartnerName = findPreference("PrintPartnerName");
        printPartnerName.setOnPreferenceChangeListener((preference, newValue) -> {
            printPartnerContactListPref.setEnabled((boolean) newValue);
            return true;
        });

        final MultiSelectListPreference organizationContactKindList = findPreference("MultiSelectPrintOrganizationContactKindList");
        organizationContactKindList.setEnabled(OrmPreferences.PrintOrganizationContacts.get());
        organizationContactKindList.setDialogTitle("Выберите виды контактов");
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();
        // Stays null if the query fails, which leaves the multi-select with empty entry arrays
        // instead of stopping the screen.
        List<OrmContactKind> contactKinds = null;
        try {
            ContactKindDao contactKindDao = ProjectHelper.instance().getDao(OrmContactKind.class);
            contactKinds = contactKindDao.defaultBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (contactKinds != null && !contactKinds.isEmpty()) {
            for (OrmContactKind contactKind : contactKinds) {
                entries.add(StringHelper.toString(contactKind, R.string.unavailable));
                // Entries hold each kind's display text and entryValues hold its string id, both
                // in query order, so index i of one matches index i of the other.
                entryValues.add(OrmHelper.extractStringId(contactKind));
            }
        }
        organizationContactKindList.setEntries(entries.toArray(new CharSequence[entries.size()]));
        organizationContactKindList.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        //чекну сохраненные
        List<OrmContactKind> savedContactKinds = OrmPreferences.PrintOrganizationContactKindList.get();
        if (savedContactKinds != null && !savedContactKinds.isEmpty()) {
            Set<String> values = new HashSet<>();
            for (OrmContactKind contactKind : savedContactKinds) {
                values.add(OrmHelper.extractStringId(contactKind));
            }
            organizationContactKindList.setValues(values);
        }

        // Turns the chosen ids back into records. Ids with no matching row are dropped, and a
        // query error ends the lookup, so only the kinds found before it are saved.
        organizationContactKindList.setOnPreferenceChangeListener((preference, newValues) -> {
            Set<String> values = (Set<String>) newValues;

            List<OrmContactKind> selectedContactKinds = new ArrayList<>();
            try {
                ContactKindDao dao = ProjectHelper.instance().getDao(OrmContactKind.class);
                if (values != null && !values.isEmpty()) {
                    for (String stringId : values) {
                        OrmContactKind contactKind = dao.queryForId(stringId);
                        if (contactKind != null) {
                            selectedContactKinds.add(contactKind);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            OrmPreferences.PrintOrganizationContactKindList.set(selectedContactKinds);
            Set<String> savedIds = new HashSet<>();
            for (OrmContactKind contactKind : selectedContactKinds) {
                savedIds.add(OrmHelper.extractStringId(contactKind));
            }
            organizationContactKindList.setValues(savedIds);
            // Returning false stops the framework from applying the raw new set; the list is
            // given the ids that OrmPreferences saved instead.
            return false;
        });

        Preference printPartnerContactInformationName = findPreference("PrintPartnerName");
        printPartnerContactInformationName.setOnPreferenceChangeListener((preference, newValue) -> {
            printPartnerContactListPref.setEnabled((boolean) newValue);
            return true;
        });
        Preference printOrganizationContacts = findPreference("PrintOrganizationContacts");
        printOrganizationContacts.setOnPreferenceChangeListener((preference, newValue) -> {
            organizationContactKindList.setEnabled((boolean) newValue);
            return true;
        });

        Preference settlementNumberOfDaysRecord = findPreference("PartnerSettlementNumberOfDaysOfStorageRecords");
        settlementNumberOfDaysRecord.setOnPreferenceChangeListener((preference, newValue) -> {
            ProjectHelper projectHelper = ProjectHelper.instance();
            SharedPreferences.Editor editor = projectHelper.getPreferences().edit();
            PartnerSettlementController controller = projectHelper.getController(OrmPartnerSettlement.class);
            PartnerSettlementRepository repository = controller.getRepository();
            if (repository != null) {
                // Removes the settlement repository's two stored sync timestamps, the same keys
                // the main screen's sync reset removes for every repository.
                editor.remove(repository.getClassName() + ".lastFullSyncAt");
                editor.remove(repository.getClassName() + ".lastSyncAt");
            }
            editor.apply();

            PartnerSettlementDao partnerSettlementDao = controller.getDao();
            // The new value arrives as text, such as "30", and is parsed to a decimal and then
            // converted to an int, 30, before the DAO receives it.
            final OrmDecimal numberOfDays = OrmDecimal.valueOf(newValue.toString());
            partnerSettlementDao.setNumberOfDaysOfStorageRecordsByOwner(numberOfDays.intValue());
            return true;
        });

        Preference sortingIndexUpdate = findPreference("OrmCatalog:TrimWhiteSpaces");
        // The new value is not read: returning true saves it, and the same pass runs either way,
        // setting every catalog record's search name from its name.
        sortingIndexUpdate.setOnPreferenceChangeListener((preference, o) -> {
            final ProgressDialogFragment progressDialogFragment =
                    ProgressDialogFragment.newInstance(R.string.msg_sorting_index_updating,
                            R.string.msg_please_wait_a_bit, false,
                            ProgressDialog.STYLE_HORIZONTAL);

            Completable completable = Completable.create(emitter -> {
                try {
                    ProjectHelper projectHelper = ProjectHelper.instance();

                    List<CatalogDao> daoList = new ArrayList<>();

                    // Only DAOs whose table exists and whose data class is an OrmCatalog take
                    // part; max sums their row counts and is the denominator of the progress
                    // percentage.
                    long max = 0;
                    for (ModelController controller : projectHelper.getControllerList()) {
                        ModelDao dao = controller.getDao();
                        if (dao != null && projectHelper.getDatabaseHelper().isTableExists(dao)) {
                            if (OrmCatalog.class.isAssignableFrom(dao.getDataClass())) {
                                max += dao.countOf();
                                daoList.add((CatalogDao) dao);
                            }
                        }
                    }

                    // Rows are read in pages of 500 by limit and offset and written back in
                    // batches of the same size; rewriting the search name does not add or remove
                    // rows, so the offsets keep pointing at unread rows.
                    final long chunkSize = 500;
                    long progress = 0;
                    for (CatalogDao<OrmCatalog> dao : daoList) {
                        final List<OrmCatalog> list = new ArrayList<>((int) chunkSize);
                        // Stores the search name of the collected chunk and empties it
                        SafeRunnable run = () -> {
                            try {
                                for (OrmCatalog item : list) {
                                    item.setSearchName(item.getName());
                                    dao.update(item, false);
                                }
                            } finally {
                                list.clear();
                            }
                        };

                        long offset = 0;
                        while (true) {
                            QueryBuilder builder = dao.queryBuilder();
                            builder.limit(chunkSize);
                            builder.offset(offset);

                            long count = 0;

                            Iterator iterator = builder.iterator();
                            while (iterator.hasNext()) {
                                list.add((OrmCatalog) iterator.next());

                                if (progressDialogFragment != null && progressDialogFragment.isAdded()) {
                                    // Percent done is progress divided by max, times 100; for
                                    // example, 250 of 1000 rows gives 25.
                                    progressDialogFragment.setProgress((int) (((double) progress / (double) max) * 100));
                                }

                                if (!list.isEmpty()) {
                                    if (list.size() >= chunkSize) {
                                        run.run();
                                    }
                                }

                                count++;
                                progress++;
                            }

                            // A page shorter than 500 rows is the last one. With 1200 rows the
                            // pages hold 500, 500 and 200: the first two are flushed as they fill
                            // and the 200 are flushed here. With exactly 500 rows, a second, empty
                            // page ends the loop with nothing to flush.
                            if (chunkSize > count) {
                                if (!list.isEmpty()) {
                                    run.run();
                                }
                                break;
                            }

                            offset += chunkSize;
                        }
                    }
                    emitter.onComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    emitter.onError(ex);
                }
            });
            // The scan runs on the io scheduler, while the dialog, the toast and the error alert
            // are handled on the main thread.
            completable = completable.subscribeOn(Schedulers.io());
            completable = completable.observeOn(AndroidSchedulers.mainThread());
            // The dialog appears on subscribe, and doFinally dismisses it after either completion
            // or error; both steps are skipped when the fragment has no activity.
            completable = completable.doOnSubscribe(disposable -> {
                OrmActivity activity = (OrmActivity) getActivity();
                if (activity != null) {
                    activity.showDialog(progressDialogFragment);
                }
            });
            completable = completable.doFinally(() -> {
                OrmActivity activity = (OrmActivity) getActivity();
                if (activity != null) {
                    activity.dismissDialog();
                }
            });
            completable.subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_sorting_index_updated, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // An error is shown as a localized message in an alert that has only an OK
                    // button.
                    OrmActivity activity = (OrmActivity) getActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(StaticHelper.localizeThrowable(e));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            });

            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        // The framework's own list view is placed inside content_container of the table layout, so
        // this screen uses that frame.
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
                // Set in onResume so the title is restored each time the screen comes back into
                // view.
                supportActionBar.setTitle(R.string.pref_app_options_title);
            }
        }
    }
}
