package com.elderen.tradeagent.contactinformations.contactinformation;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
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
 * Form of a contact (phone, e-mail, address) passed in under "object" with its owner and type
 * already set. It is written only where the DAO allows editing; closing hands the object back.
 */
public class ContactInformationActivity extends OrmActivity {

    private OrmContactInformation getContactInformation() {
        return (OrmContactInformation) getValue("object");
    }

    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<OrmContactType> etType;
    private OrmEditTextView<OrmContactKind> etKind;
    private OrmEditTextView<String> etView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_information);

        if (getContactInformation() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringHelper.toString(getContactInformation(), getString(R.string.format_new, getContactInformation().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        etOwner = findViewById(R.id.et_owner);
        etType = findViewById(R.id.et_type);
        etKind = findViewById(R.id.et_kind);
        etView = findViewById(R.id.et_view);

        final OrmContactInformation model = getContactInformation();
        //Владелец (контрагент) задается списком, из которого открыт контакт
        try {
            etOwner.setText(StringHelper.toString(model.getOwner(), R.string.unavailable));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //Тип
        etType.register(new OrmModelObservable<>(model, "type"), null, new OrmEnumerationFormatter<>());
        //Вид
        etKind.register(new OrmModelObservable<>(model, "kind"), null, null);
        //Представление
        etView.register(new OrmModelObservable<>(model, "view"), null, new OrmStringFormatter());

        refreshUiAvailability(canEdit());
    }

    private boolean canEdit() {
        try {
            return ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).canEdit(getContactInformation());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Owner, type and kind are never typed in; the view follows the editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        etOwner.setInputType(InputType.TYPE_NULL);
        etOwner.setFocusable(false);
        etType.setInputType(InputType.TYPE_NULL);
        etType.setFocusable(false);
        etKind.setInputType(InputType.TYPE_NULL);
        etKind.setFocusable(false);
        etView.setInputType(editable ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etView.setFocusable(editable);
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
        final OrmContactInformation model = getContactInformation();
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
        OrmContactInformation model = getContactInformation();
        if (model.getView() == null || model.getView().isEmpty()) {
            throw new RuntimeException(getString(R.string.msg_contact_view_not_defined));
        }
        try {
            ContactInformationDao dao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);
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
        BundleHelper.put(null, bundle, "object", getContactInformation());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
