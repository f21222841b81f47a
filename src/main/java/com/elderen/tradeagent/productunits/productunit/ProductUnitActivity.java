/*
 * Edits one unit or package taken from the activity's "object" value. When there is none, onCreate
 * shows a toast and closes the screen. Otherwise it sets the title, binds five fields to model
 * properties, and passes canEdit from ModelFormActivity to refreshUiAvailability, which decides
 * which fields accept typing. The quantity field is bound to the number of base units in the
 * package and uses a decimal formatter. getMissingFieldMessage reports a missing name and returns
 * null once a name is set.
 */
package com.elderen.tradeagent.productunits.productunit;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.activities.ModelFormActivity;


/**
 * Form of a unit or package, passed in under "object". It is written only where the DAO allows
 * editing; closing hands the object back.
 */
public class ProductUnitActivity extends ModelFormActivity<OrmProductUnit> {

    /**
     * Null when the caller passed no object. onCreate checks for this before any other use.
     */
    private OrmProductUnit getProductUnit() {
        return getValue("object");
    }

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmProductUnit> etBaseUnit;
    /**
     * This is the only numeric field on the form. It holds an OrmDecimal and is shown through
     * OrmDecimalFormatter.
     */
    private OrmEditTextView<OrmDecimal> etQuantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_unit);

        // Checked before the toolbar and the fields are set up, so a missing unit never reaches
        // the bindings below.
        if (getProductUnit() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // If the unit has no text of its own, the title falls back to R.string.format_new
            // filled in with the unit's canonical name.
            getSupportActionBar().setTitle(StringHelper.toString(getProductUnit(), getString(R.string.format_new, getProductUnit().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        etSequenceNumber = findViewById(R.id.et_sequence_number);
        etName = findViewById(R.id.et_name);
        etDisplayName = findViewById(R.id.et_display_name);
        etBaseUnit = findViewById(R.id.et_base_unit);
        etQuantity = findViewById(R.id.et_quantity);

        // Never null here, because of the check at the top of onCreate.
        final OrmProductUnit model = getProductUnit();
        //Код
        etSequenceNumber.register(new OrmModelObservable<>(model, "sequence_number"), null, new OrmStringFormatter());
        //Наименование
        etName.register(new OrmModelObservable<>(model, "name"), null, new OrmStringFormatter());
        //Наименование для печати
        etDisplayName.register(new OrmModelObservable<>(model, "display_name"), null, new OrmStringFormatter());
        //Базовая единица
        etBaseUnit.register(new OrmModelObservable<>(model, "base_unit"), null, null);
        //Количество базовых единиц в упаковке
        etQuantity.register(new OrmModelObservable<>(model, "quantity_of_owner_unit_included_in_package"), null, new OrmDecimalFormatter());

        // Runs last, after every field has been found and bound, because it sets the input type
        // and focus on all five fields.
        refreshUiAvailability(canEdit());
    }


    /**
     * The code and the base unit are never typed in; name, display name and quantity follow the
     * editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        // Code and base unit get TYPE_NULL whatever the flag is, so they can never be typed into.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etBaseUnit.setInputType(InputType.TYPE_NULL);
        etBaseUnit.setFocusable(false);
        // When editable, name and display name take plain text without suggestions. Otherwise they
        // get TYPE_NULL and cannot take focus.
        etName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(editable);
        etDisplayName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(editable);
        // The number class with the decimal flag lets the user type digits and a decimal point,
        // for example 12.5, but no sign, because no signed flag is set.
        etQuantity.setInputType(editable ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etQuantity.setFocusable(editable);
    }

    @Override
    protected String getMissingFieldMessage(OrmProductUnit model) {
        // A null or empty name gives msg_name_not_defined. Any non-empty name, for example "kg",
        // gives null, which means nothing is missing.
        return model.getName() == null || model.getName().isEmpty() ? getString(R.string.msg_name_not_defined) : null;
    }
}
