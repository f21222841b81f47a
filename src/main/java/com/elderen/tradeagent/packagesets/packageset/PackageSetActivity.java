/*
 * Edits one product unit package set across two tabs in a ViewPager2: a detail form and a list of
 * package units. The object stored under the key "object" is required; without it the activity
 * shows a message and finishes. The pager creates each fragment once and stores it through
 * setValue, so later calls return the same instance and the activity's save and back handling can
 * reach the detail fragment's validate and onBackPressed. Saving runs canEdit, then form
 * validation, then DAO validation, then createOrUpdate, a title refresh and sync scheduling; exit
 * hands the object back to the caller with RESULT_OK.
 */
package com.elderen.tradeagent.packagesets.packageset;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

public class PackageSetActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * The same "object" key is read by the detail fragment through getParentValue and written back
     * into the result by exit, so all three must stay in step.
     */
    private OrmProductUnitPackageSet getPackageSet() {
        return getValue("object");
    }

    private int getTabIndex() {
        // Falls back to the first tab, index 0, when no index was stored.
        return getValue("tabIndex", Integer.valueOf(0)).intValue();
    }

    /**
     * Null until the pager first asks for position 0.
     */
    private PackageSetDetailFragment getPackageSetDetailFragment() {
        return getValue("packageSetDetailFragment");
    }

    private void setPackageSetDetailFragment(PackageSetDetailFragment packageSetDetailFragment) {
        setValue("packageSetDetailFragment", packageSetDetailFragment);
    }

    private PackageSetProductUnitListDetailFragment getPackageSetProductUnitListDetailFragment() {
        return getValue("packageSetProductUnitListDetailFragment");
    }

    private void setPackageSetProductUnitListDetailFragment(PackageSetProductUnitListDetailFragment packageSetProductUnitListDetailFragment) {
        setValue("packageSetProductUnitListDetailFragment", packageSetProductUnitListDetailFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must supply the toolbar and view_pager ids; tab_layout is optional and
        // checked for null below.
        setContentView(R.layout.activity_form);

        // Finishing and returning here keeps the setup below from dereferencing a missing object.
        if (getPackageSet() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            // The second argument is the fallback text, a "new" label built from the canonical
            // name, shown when the package set has no text form of its own.
            getSupportActionBar().setTitle(StringHelper.toString(getPackageSet(), getString(R.string.format_new, getPackageSet().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 pager = findViewById(R.id.view_pager);
        pager.setAdapter(
                new FragmentStateAdapter(this) {
                    @Override
                    public Fragment createFragment(int position) {
                        // Position 0 is the detail form and 1 is the package-unit list; this
                        // mapping must match getItemCount and the tab titles below.
                        switch (position) {
                            case 0: {
                                PackageSetDetailFragment packageSetDetailFragment = getPackageSetDetailFragment();
                                if (packageSetDetailFragment == null) {
                                    packageSetDetailFragment = new PackageSetDetailFragment();
                                    // Retaining keeps the fragment instance across configuration
                                    // changes, alongside the reference stored through setValue.
                                    packageSetDetailFragment.setRetainInstance(true);
                                    setPackageSetDetailFragment(packageSetDetailFragment);
                                }
                                return packageSetDetailFragment;
                            }
                            case 1: {
                                PackageSetProductUnitListDetailFragment packageSetProductUnitListDetailFragment = getPackageSetProductUnitListDetailFragment();
                                if (packageSetProductUnitListDetailFragment == null) {
                                    packageSetProductUnitListDetailFragment = new PackageSetProductUnitListDetailFragment();
                                    packageSetProductUnitListDetailFragment.setRetainInstance(true);
                                    setPackageSetProductUnitListDetailFragment(packageSetProductUnitListDetailFragment);
                                }
                                return packageSetProductUnitListDetailFragment;
                            }
                            default: {
                                return null;
                            }
                        }
                    }

                    @Override
                    public int getItemCount() {
                        // Two pages; the switch above and the tab-title lambda below handle
                        // exactly positions 0 and 1.
                        return 2;
                    }
                }
        );
        // Opens on the stored tab index, 0 by default.
        pager.setCurrentItem(getTabIndex());
        // With the limit equal to the page count (2), both pages are built and kept alive rather
        // than only the visible one.
        pager.setOffscreenPageLimit(pager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Without a tab layout the pager still works, just without tab headers.
        if (tabLayout != null) {
            // Titles: position 0 gets the package set label, 1 the plural package unit label, and
            // any other position yields null, which the helper replaces with the "unavailable"
            // text.
            new TabLayoutMediator(tabLayout, pager,
                    (tab, position) ->
                            tab.setText(
                                    StringHelper.toString(
                                            position == 0
                                                ? getResources().getString(R.string.catalog_product_unit_package_set)
                                                : position == 1
                                                    ? getResources().getString(R.string.catalog_product_package_unit_plural)
                                                    : null,
                                            R.string.unavailable
                                    )
                            )
            ).attach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers write, write-and-exit and exit actions handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.package_set_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up is routed through the back dispatcher, the same path as the system back button,
        // instead of finishing directly.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.action_make_writed) {
            clearFocus();
            try {
                //Проверка на возможность редактирования
                if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                    // Editing is not allowed for this object: only a snackbar is shown and nothing
                    // is saved.
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                //Сохранение
                save();
                //Отобразить сообщение об успешном действии
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure from save, either a validation RuntimeException or an SQLException,
                // is shown in a dialog with its localized message while the activity stays open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        } else if (id == R.id.action_make_writed_and_exit) {
            // Same steps as the write action, but a successful save is followed by exit, which
            // returns RESULT_OK with the object.
            clearFocus();
            try {
                //Проверка на возможность редактирования
                if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                //Сохранение
                save();
                //Выход
                exit();
            } catch (Exception e) {
                // An exception thrown by save skips exit, so the screen stays open on the error
                // dialog.
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
            return true;
        } else if (id == R.id.action_exit) {
            // Leaves without saving, yet still through exit, so the caller receives RESULT_OK with
            // the in-memory object whether it was saved or not.
            try {
                //Выход
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Items not handled here go to the base activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        //Если Фрагмент находит, чем ответить, то его и представляем слово
        if (getPackageSetDetailFragment().onBackPressed()) {
            // A true from the detail fragment consumes the back press; the list fragment is not
            // consulted.
            return;
        }
        //Проверка на изменение объекта
        final OrmProductUnitPackageSet model = getPackageSet();
        // A changed object gets a three-way dialog: save and exit, leave without saving, or stay.
        if (model.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(model)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(model)));
            // Repeats the canEdit check and the save-then-exit steps of the write-and-exit action;
            // on refusal or error the activity stays open.
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    //Проверка на возможность редактирования
                    if (!((ProductUnitPackageSetDao) ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class)).canEdit(getPackageSet())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    //Сохранение
                    save();
                    //Выход
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    errorBuilder.setTitle(R.string.error);
                    errorBuilder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorBuilder.setNeutralButton(R.string.action_ok, null);
                    errorBuilder.show();
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                // Leaving without saving returns RESULT_CANCELED with no data, and the changes are
                // not written to the database.
                setResult(RESULT_CANCELED);
                finish();
            });
            // A null listener makes the neutral button just dismiss the dialog.
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            // Nothing changed, so the caller gets RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void save() throws SQLException {
        //Валидация отображаемых полей
        OrmValueValidator.ValidationResult result = getPackageSetDetailFragment().validate();
        if (!result.isSuccess()) {
            // Thrown outside the try block, so it reaches the caller unwrapped.
            throw new RuntimeException(result.getReason());
        }
        //Сохранение
        try {
            OrmProductUnitPackageSet model = getPackageSet();
            ProductUnitPackageSetDao dao = ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
            //Валидация данных
            result = dao.validate(model);
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getReason());
            }
            //Сохранение
            dao.createOrUpdate(model);
            //Изменяем заголовок
            if (getSupportActionBar() != null) {
                // After a successful write the title shows the saved object's text, falling back
                // to "unavailable", in place of the "new" label.
                getSupportActionBar().setTitle(StringHelper.toString(model, R.string.unavailable));
            }
            // Планирование синхронизации
            SyncJob.schedule(model);
        } catch (SQLException e) {
            // SQLException is passed on as-is to match the declared signature.
            throw e;
        } catch (Exception e) {
            // Everything else, including the DAO validation failure thrown above, is rewrapped
            // with the same message. For a DAO reason "X", RuntimeException("X") becomes
            // RuntimeException("X", cause), so the handlers still show "X".
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // Stored under the same "object" key the activity read at start; the null first argument
        // is passed where other calls pass an activity.
        BundleHelper.put(null, bundle, "object", getPackageSet());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // RESULT_OK tells the caller to take the returned object.
        setResult(RESULT_OK, intent);
        finish();
    }
}
