/*
 * Edits one serial number. onCreate checks that an object was passed, sets the toolbar title, and
 * shows the owner as read-only text. It binds the serial number and GTIN fields to the model's
 * columns, then enables them according to canEdit from ModelFormActivity. Saving, closing and the
 * unsaved-changes prompt are inherited; this class only adds the required-field check, which
 * rejects an empty serial number.
 */
package com.elderen.tradeagent.serialnumbers.serialnumber;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.activities.ModelFormActivity;

import java.sql.SQLException;

/**
 * Form of a serial number, passed in under "object" with its owner already set. It is written
 * only where the DAO allows editing; closing hands the object back.
 */
public class SerialNumberActivity extends ModelFormActivity<OrmSerialNumber> {

    private OrmSerialNumber getSerialNumber() {
        return getValue("object");
    }

    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<String> etSerialNumber;
    private OrmEditTextView<String> etGtin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_number);

        // Without a passed object there is nothing to bind; the toast explains this, and return
        // stops onCreate before later lines dereference the model.
        if (getSerialNumber() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // The title is the serial number's text form, with a format_new title built from the
            // canonical name passed to StringHelper as the alternative text.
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
            // Reading the owner can throw SQLException; the exception is only printed, which
            // leaves the owner field blank while the rest of the form still binds.
            etOwner.setText(StringHelper.toString(model.getOwner(), R.string.unavailable));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //Серийный номер
        etSerialNumber.register(new OrmModelObservable<>(model, "serial_number"), null, new OrmStringFormatter());
        //GTIN
        etGtin.register(new OrmModelObservable<>(model, "gtin"), null, new OrmStringFormatter());

        // Availability is decided once, from the DAO check in canEdit, which answers false on a
        // database error.
        refreshUiAvailability(canEdit());
    }


    /**
     * The owner is never typed in; the serial number and GTIN follow the editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        // The owner stays read-only in every case: it has no input type and no focus, so no
        // keyboard opens for it.
        etOwner.setInputType(InputType.TYPE_NULL);
        etOwner.setFocusable(false);
        // Suggestions are turned off for both codes, so the keyboard offers no word completions in
        // them.
        etSerialNumber.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etSerialNumber.setFocusable(editable);
        etGtin.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etGtin.setFocusable(editable);
    }

    @Override
    protected String getMissingFieldMessage(OrmSerialNumber model) {
        // Both null and an empty string count as missing, and the returned message makes save
        // throw before the DAO validator runs. A value made only of spaces passes.
        return model.getSerialNumber() == null || model.getSerialNumber().isEmpty() ? getString(R.string.msg_serial_number_not_defined) : null;
    }
}
