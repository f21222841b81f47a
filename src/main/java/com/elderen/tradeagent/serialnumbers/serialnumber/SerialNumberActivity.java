package com.elderen.tradeagent.serialnumbers.serialnumber;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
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
 * Form of a serial number, passed in under "object" with its owner already set. It is written
 * only where the DAO allows editing; closing hands the object back.
 */
public class SerialNumberActivity extends OrmActivity {

    private OrmSerialNumber getSerialNumber() {
        return (OrmSerialNumber) getValue("object");
    }

    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<String> etSerialNumber;
    private OrmEditTextView<String> etGtin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_number);

        if (getSerialNumber() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getSerialNumber(), getString(R.string.format_new, getSerialNumber().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        etOwner = findViewById(R.id.et_owner);
        etSerialNumber = findViewById(R.id.et_serial_number);
        etGtin = findViewById(R.id.et_gtin);

        final OrmSerialNumber model = getSerialNumber();
        //Владелец (товар) задается списком, из которого открыт номер
        try {
            etOwner.setText(StringHelper.toString(model.getOwner(), R.string.unavailable));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //Серийный номер
        etSerialNumber.register(new OrmModelObservable<>(model, "serial_number"), null, new OrmStringFormatter());
        //GTIN
        etGtin.register(new OrmModelObservable<>(model, "gtin"), null, new OrmStringFormatter());

        refreshUiAvailability(canEdit());
    }

    private boolean canEdit() {
        try {
            return ((SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class)).canEdit(getSerialNumber());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The owner is never typed in; the serial number and GTIN follow the editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        etOwner.setInputType(InputType.TYPE_NULL);
        etOwner.setFocusable(false);
        etSerialNumber.setInputType(editable ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etSerialNumber.setFocusable(editable);
        etGtin.setInputType(editable ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etGtin.setFocusable(editable);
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
        final OrmSerialNumber model = getSerialNumber();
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
        OrmSerialNumber model = getSerialNumber();
        if (model.getSerialNumber() == null || model.getSerialNumber().isEmpty()) {
            throw new RuntimeException(getString(R.string.msg_serial_number_not_defined));
        }
        try {
            SerialNumberDao dao = (SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class);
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
        BundleHelper.put(null, bundle, "object", getSerialNumber());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
