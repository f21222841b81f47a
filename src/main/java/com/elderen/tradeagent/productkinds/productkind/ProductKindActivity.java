/*
 * Edits one product kind taken from the activity's "object" value. When there is no kind, onCreate
 * shows a toast and closes the screen. Otherwise it sets the title, binds five fields to model
 * properties, and passes canEdit from ModelFormActivity to refreshUiAvailability, which decides
 * which fields accept typing. getMissingFieldMessage reports a missing name and returns null once
 * a name is set.
 */
package com.elderen.tradeagent.productkinds.productkind;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.activities.ModelFormActivity;


/**
 * Form of a product kind, passed in under "object". It is written only where the DAO allows
 * editing; closing hands the object back.
 */
public class ProductKindActivity extends ModelFormActivity<OrmProductKind> {

    /**
     * Null when the caller passed no object. onCreate checks for this before any other use.
     */
    private OrmProductKind getProductKind() {
        return getValue("object");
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

        // Checked before the toolbar and the fields are set up, so a missing kind never reaches
        // the bindings below.
        if (getProductKind() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // If the kind has no text of its own, the title falls back to R.string.format_new
            // filled in with the kind's canonical name.
            getSupportActionBar().setTitle(StringHelper.toString(getProductKind(), getString(R.string.format_new, getProductKind().getCanonicalName())));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        etSequenceNumber = findViewById(R.id.et_sequence_number);
        etName = findViewById(R.id.et_name);
        etDisplayName = findViewById(R.id.et_display_name);
        etProductUnit = findViewById(R.id.et_product_unit);
        etPackageSet = findViewById(R.id.et_package_set);

        // Never null here, because of the check at the top of onCreate.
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

        // Runs last, after every field has been found and bound, because it sets the input type
        // and focus on all five fields.
        refreshUiAvailability(canEdit());
    }


    /**
     * The code, the unit and the package set are never typed in; name and display name follow the
     * editable flag.
     */
    private void refreshUiAvailability(boolean editable) {
        // Code, unit and package set get TYPE_NULL whatever the flag is, so they can never be
        // typed into.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etProductUnit.setInputType(InputType.TYPE_NULL);
        etProductUnit.setFocusable(false);
        etPackageSet.setInputType(InputType.TYPE_NULL);
        etPackageSet.setFocusable(false);
        // When editable, the field takes plain text without suggestions. Otherwise it gets
        // TYPE_NULL and cannot take focus.
        etName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(editable);
        etDisplayName.setInputType(editable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(editable);
    }

    @Override
    protected String getMissingFieldMessage(OrmProductKind model) {
        // A null or empty name gives msg_name_not_defined. Any non-empty name, for example "Box",
        // gives null, which means nothing is missing.
        return model.getName() == null || model.getName().isEmpty() ? getString(R.string.msg_name_not_defined) : null;
    }
}
