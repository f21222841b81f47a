package com.elderen.tradeagent.productkinds.productkind;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

/**
 * Form of a product kind, passed in under "object". It is written only where the DAO allows
 * editing; closing hands the object back.
 */
public class ProductKindActivity extends OrmActivity {

    private OrmProductKind getProductKind() {
        return (OrmProductKind) getValue("object");
    }

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<OrmProductUnitPackageSet> etPackageSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_kind);

        if (getProductKind() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getProductKind(), getString(R.string.format_new, getProductKind().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        etSequenceNumber = findViewById(R.id.et_sequence_number);
        etName = findViewById(R.id.et_name);
        etDisplayName = findViewById(R.id.et_display_name);
        etProductUnit = findViewById(R.id.et_product_unit);
        etPackageSet = findViewById(R.id.et_package_set);

        final OrmProductKind model = getProductKind();
        //Код
        etSequenceNumber.register(new OrmModelObservable<>(model, "sequence_number"), null, new OrmStringFormatter());
        //Наименование
        etName.register(new OrmModelObservable<>(model, "name"), null, new OrmStringFormatter());
        //Наименование для печати
        etDisplayName.register(new OrmModelObservable<>(model, "display_name"), null, new OrmStringFormatter());
        //Единица измерения
        etProductUnit.register(new OrmModelObservable<>(model, "unit"), null, null);
        //Набор упаковок
        etPackageSet.register(new OrmModelObservable<>(model, "package_set"), null, null);

        refreshUiAvailability(canEdit());
    }

    private boolean canEdit() {
        try {
            return ((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).canEdit(getProductKind());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The code, the unit and the package set are never typed in; name and display name follow the
     * editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etProductUnit.setInputType(InputType.TYPE_NULL);
        etProductUnit.setFocusable(false);
        etPackageSet.setInputType(InputType.TYPE_NULL);
        etPackageSet.setFocusable(false);
        etName.setInputType(editable ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(editable);
        etDisplayName.setInputType(editable ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(editable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalog_group_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.action_make_writed || id == R.id.action_make_writed_and_exit) {
            clearFocus();
            if (!canEdit()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, 0).show();
                return true;
            }
            try {
                save();
                if (id == R.id.action_make_writed_and_exit) {
                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, 0).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
            return true;
        } else if (id == R.id.action_exit) {
            try {
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.error);
        builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
        builder.setNeutralButton(R.string.action_ok, null);
        builder.show();
    }

    /**
     * Unsaved changes are offered for saving before the form closes.
     */
    @Override
    public void handleBackPressed() {
        final OrmProductKind model = getProductKind();
        if (model.isDirty() && canEdit()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(model)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(model)));
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    save();
                    exit();
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(e);
                }
            });
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.setNeutralButton(R.string.action_cancel, null);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Validates, writes and schedules the upload. A failed check throws with its reason.
     */
    @Override
    public void save() throws SQLException {
        OrmProductKind model = getProductKind();
        if (model.getName() == null || model.getName().isEmpty()) {
            throw new RuntimeException(getString(R.string.msg_name_not_defined));
        }
        try {
            ProductKindDao dao = (ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class);
            OrmValueValidator.ValidationResult result = dao.validate(model);
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getReason());
            }
            dao.createOrUpdate(model);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(model, R.string.unavailable));
            }
            SyncJob.schedule(model);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getProductKind());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
