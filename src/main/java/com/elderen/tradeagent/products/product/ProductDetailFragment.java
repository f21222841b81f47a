/*
 * Shows one product's nine fields as a read-only form inside a parent screen that holds the
 * product under "object". onViewCreated finds the fields and binds each one to a model property.
 * The kind, the unit and the package set are shown as model objects, the VAT rate through an
 * enumeration formatter, and the rest as strings. It then turns off typing and focus on all of
 * them. Long presses on the kind, unit and package-set fields go through open, which starts the
 * matching activity with that element under "object". When there is no product, nothing is bound
 * and no listener is set.
 */
package com.elderen.tradeagent.products.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.packagesets.packageset.PackageSetActivity;
import com.elderen.tradeagent.productkinds.productkind.ProductKindActivity;
import com.elderen.tradeagent.productunits.productunit.ProductUnitActivity;

/**
 * The product card's first tab. Products come from the server, so the fields are shown read-only;
 * a long press on the kind, the unit or the package set opens that element.
 */
public class ProductDetailFragment extends OrmFragment {

    /**
     * Returns null when the parent holds no "object" value.
     */
    public OrmProduct getProduct() {
        // The same "object" value ProductActivity reads.
        return getParentValue("object");
    }

    /**
     * These are assigned in onViewCreated. Their type parameters match the model property each
     * field shows.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<String> etArticle;
    private OrmEditTextView<OrmProductKind> etProductKind;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<OrmProductUnitPackageSet> etPackageSet;
    private OrmEditTextView<OrmVatRate> etVatRate;
    private OrmEditTextView<String> etDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etArticle = view.findViewById(R.id.et_article);
        etProductKind = view.findViewById(R.id.et_product_kind);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        etPackageSet = view.findViewById(R.id.et_package_set);
        etVatRate = view.findViewById(R.id.et_vat_rate);
        etDescription = view.findViewById(R.id.et_description);

        // A missing product skips the bindings, the long-press listeners and the read-only loop
        // alike.
        final OrmProduct model = getProduct();
        if (model == null) {
            return;
        }

        //Код
        etSequenceNumber.register(new OrmModelObservable<>(model, "sequence_number"), null, new OrmStringFormatter());
        //Наименование
        etName.register(new OrmModelObservable<>(model, "name"), null, new OrmStringFormatter());
        //Наименование для печати
        etDisplayName.register(new OrmModelObservable<>(model, "display_name"), null, new OrmStringFormatter());
        //Артикул
        etArticle.register(new OrmModelObservable<>(model, "article"), null, new OrmStringFormatter());
        //Вид номенклатуры
        etProductKind.register(new OrmModelObservable<>(model, "kind"), null, null);
        // The lambda calls model.getKind() when the press happens, not when the listener is
        // registered, so it opens whatever kind the model holds at that moment.
        etProductKind.setOnLongClickListener(target -> open(model.getKind(), ProductKindActivity.class));
        //Единица измерения
        etProductUnit.register(new OrmModelObservable<>(model, "unit"), null, null);
        // This works the same way as the kind field, with ProductUnitActivity as the target.
        etProductUnit.setOnLongClickListener(target -> open(model.getUnit(), ProductUnitActivity.class));
        //Набор упаковок
        etPackageSet.register(new OrmModelObservable<>(model, "package_set"), null, null);
        // This works the same way as the kind field, with PackageSetActivity as the target.
        etPackageSet.setOnLongClickListener(target -> open(model.getPackageSet(), PackageSetActivity.class));
        //Ставка НДС
        etVatRate.register(new OrmModelObservable<>(model, "vat_rate"), null, new OrmEnumerationFormatter<>());
        //Описание
        etDescription.register(new OrmModelObservable<>(model, "description"), null, new OrmStringFormatter());

        // Every bound field must be in this array to stay read-only. That includes the three
        // long-press fields, which still react to presses because only their focus and input type
        // change.
        for (OrmEditTextView<?> editText : new OrmEditTextView<?>[] { etSequenceNumber, etName, etDisplayName, etArticle, etProductKind, etProductUnit, etPackageSet, etVatRate, etDescription }) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
        }
    }

    /**
     * Opens the element for viewing. The long press is consumed even when the field is empty.
     */
    private boolean open(OrmModel element, Class<?> activityClass) {
        // An empty field yields a null element, and then no activity is started.
        if (element != null) {
            Bundle bundle = new Bundle();
            // ProductKindActivity and ProductUnitActivity both read their model from "object", so
            // the key must stay the same.
            BundleHelper.put(null, bundle, "object", element);
            Intent intent = new Intent(getActivity(), activityClass);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        // Returning true marks the long press as handled, so no click is delivered after it.
        return true;
    }

    @Override
    public String getTitle() {
        // The title comes from the platform's context rather than from the fragment's own
        // activity.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product);
    }
}
