/*
 * Edits one contact record taken from the "object" value. onCreate ends with a toast when that
 * value is absent. Otherwise it binds the owner as plain text and the type, kind and view widgets
 * to the model's fields through OrmModelObservable, then locks or unlocks them with
 * refreshUiAvailability(canEdit()). getMissingFieldMessage treats an empty view as the only
 * missing field.
 */
package com.elderen.tradeagent.contactinformations.contactinformation;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.activities.ModelFormActivity;

import java.sql.SQLException;

/**
 * Form of a contact (phone, e-mail, address) passed in under "object" with its owner and type
 * already set. It is written only where the DAO allows editing; closing hands the object back.
 */
public class ContactInformationActivity extends ModelFormActivity<OrmContactInformation> {

    /**
     * The value is looked up again on each call rather than cached in a field. onCreate keeps it
     * in model once the null check has passed.
     */
    private OrmContactInformation getContactInformation() {
        return getValue("object");
    }

    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<OrmContactType> etType;
    private OrmEditTextView<OrmContactKind> etKind;
    private OrmEditTextView<String> etView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_information);

        // Every later step dereferences the contact, so this check comes before any widget is
        // touched. The return is needed because finish() does not end onCreate by itself.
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
            // getOwner can throw SQLException, so the owner is resolved through the database. On
            // failure only the stack trace is printed. The owner field then keeps its layout text,
            // and the rest of the form is still bound.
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

        // This call needs all four widget fields assigned above. Made earlier, it would
        // dereference null fields.
        refreshUiAvailability(canEdit());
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
        // With editable true the view takes plain text with suggestions off. With false, TYPE_NULL
        // keeps the soft keyboard closed and setFocusable(false) keeps the field from taking
        // focus.
        etView.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etView.setFocusable(editable);
    }

    @Override
    protected String getMissingFieldMessage(OrmContactInformation model) {
        // A null view and an empty view both count as missing. A whitespace-only view such as " "
        // passes, since only isEmpty is checked. Otherwise the method returns null.
        return model.getView() == null || model.getView().isEmpty() ? getString(R.string.msg_contact_view_not_defined) : null;
    }
}
