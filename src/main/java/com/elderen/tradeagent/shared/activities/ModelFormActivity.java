/*
 * Base for edit forms. The model comes from the "object" value, its DAO is looked up by the
 * model's runtime class, and canEdit asks that DAO whether the object may be written. The menu
 * offers write, write-and-exit and exit. Writing goes through save, which checks the subclass's
 * required field, then the DAO validator, then writes, updates the title and schedules a sync
 * upload. exit returns the model with RESULT_OK under "object", while back with unsaved, editable
 * changes asks whether to save first. Errors from save or exit appear in a dialog and leave the
 * form open.
 */
package com.elderen.tradeagent.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

/**
 * Form of one catalog or register object, passed in under "object". It is written only where the
 * DAO allows editing; closing hands the object back. Subclasses bind the fields.
 */
public abstract class ModelFormActivity<T extends OrmModel> extends OrmActivity {

    /**
     * The cast is unchecked; a value of another type surfaces as a ClassCastException only where
     * the result is used as T.
     */
    @SuppressWarnings("unchecked")
    protected T getModel() {
        return (T) getValue("object");
    }

    // The message of the required field when it is empty, else null
    protected abstract String getMissingFieldMessage(T model);

    private ModelDao<T> getDao() throws SQLException {
        // The DAO is chosen by the model's runtime class, so a missing "object" fails here with a
        // NullPointerException; canEdit and save both depend on this lookup.
        return ProjectHelper.instance().getDao(getModel().getClass());
    }

    protected boolean canEdit() {
        // Any SQLException, whether from finding the DAO or from the check itself, counts as not
        // editable, so a database failure leaves the form read-only.
        try {
            return getDao().canEdit(getModel());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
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
            // The up arrow goes through the back dispatcher, the same route as the system back
            // key, instead of finishing directly.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.action_make_writed || id == R.id.action_make_writed_and_exit) {
            clearFocus();
            // Permission is checked again at write time; when it is refused, the snackbar explains
            // and nothing is saved.
            if (!canEdit()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                return true;
            }
            try {
                save();
                // Exit runs only after save returns; if save throws, the form stays open with the
                // error dialog and no result is set.
                if (id == R.id.action_make_writed_and_exit) {
                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
            return true;
        } else if (id == R.id.action_exit) {
            try {
                // The exit action returns the model as it currently is, without calling save.
                exit();
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.error);
        // For failures from save, the localized message is the missing-field text, the validator's
        // reason or the wrapped exception's message, since save keeps each of these as its
        // message.
        builder.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
        builder.setNeutralButton(R.string.action_ok, null);
        builder.show();
    }

    /**
     * Unsaved changes are offered for saving before the form closes.
     */
    @Override
    public void handleBackPressed() {
        final T model = getModel();
        // The prompt appears only when the model has changes and the DAO still allows editing; a
        // changed but read-only model closes at once with RESULT_CANCELED.
        if (model.isDirty() && canEdit()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(model)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(model)));
            // Saves, then exits; if save throws, exit is skipped and the error is shown, so the
            // user can correct the form.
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
            // Cancel has no listener: the dialog closes and the form stays open with its changes.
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
        T model = getModel();
        // The checks run in order: the subclass's required field, then the DAO validator, and only
        // then the write, so a failed check writes nothing.
        String missing = getMissingFieldMessage(model);
        if (missing != null) {
            throw new RuntimeException(missing);
        }
        try {
            ModelDao<T> dao = getDao();
            OrmValueValidator.ValidationResult result = dao.validate(model);
            if (!result.isSuccess()) {
                // This RuntimeException is caught by the general catch below and rethrown wrapped,
                // still carrying the validator's reason as its message.
                throw new RuntimeException(result.getReason());
            }
            dao.createOrUpdate(model);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(StringHelper.toString(model, R.string.unavailable));
            }
            // The upload is scheduled only after createOrUpdate has returned without an exception.
            SyncJob.schedule(model);
        } catch (SQLException e) {
            // An SQLException is rethrown unchanged, matching the declared signature; any other
            // exception becomes a RuntimeException that carries its message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // The model goes back under "object" with RESULT_OK, the same key a list uses to pass it
        // in.
        BundleHelper.put(null, bundle, "object", getModel());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
