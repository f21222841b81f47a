/*
 * Shows and edits one product line of a customer order inside a dialog, writing each change
 * straight into the line object taken from the order's item list. newInstance stores only the
 * line's index; onViewCreated resolves the order from the parent, checks the index, then binds
 * every spinner and field to a property of the line through observables. Each spinner first loads
 * its list asynchronously and only binds once that load completes, while the editable numbers bind
 * at once and recompute amounts and the shown discount on every change. Changes to product,
 * feature, warehouse, unit or price type cascade into reloading dependent spinners or refetching
 * the price, and a product picked in a separate activity comes back through onFragmentResult.
 */
package com.elderen.tradeagent.customerorder.customerorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder.OrmProductItem;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmEnumerationFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.product.ProductActivity;
import com.elderen.tradeagent.products.productlist.ProductListFragment;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;
import com.elderen.tradeagent.shared.viewfactories.WarehouseWithInStockSpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that edits the order line at the index passed in its arguments, reading the
 * order itself from the parent.
 */
public class CustomerOrderProductItemDetailFragment extends OrmDialogFragment {

    /**
     * Request code used both when starting the product picker and when matching its result in
     * onFragmentResult.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * The order line being edited; stays null when the guard in onViewCreated dismisses the
     * dialog.
     */
    private OrmProductItem productItem;

    /**
     * Only the index travels in the arguments, under key "position"; the order comes from the
     * parent at view creation.
     */
    public static CustomerOrderProductItemDetailFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "position", position);

        CustomerOrderProductItemDetailFragment fragment = new CustomerOrderProductItemDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reads the order under key "object" through getParentValue, so it is looked up again on each
     * call rather than cached.
     */
    private OrmCustomerOrder getCustomerOrder() {
        return getParentValue("object");
    }

    /**
     * Falls back to -1 when no index was stored, which the guard in onViewCreated treats as
     * invalid and dismisses.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle state) {
        return layoutInflater.inflate(R.layout.fragment_customer_order_product_item, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        OrmEditTextView tvProduct = view.findViewById(R.id.et_product);

        TextView tvFeature = view.findViewById(R.id.tv_feature);
        OrmSpinnerView spFeature = view.findViewById(R.id.sp_feature);

        OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);
        OrmSpinnerView spPriceType = view.findViewById(R.id.sp_price_type);

        OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
        OrmEditTextView etQuantity = view.findViewById(R.id.et_quantity);

        OrmEditTextView etPrice = view.findViewById(R.id.et_price);
        OrmEditTextView etAutoDiscountPercent = view.findViewById(R.id.et_auto_discount_percent);
        OrmEditTextView etManualDiscountPercent = view.findViewById(R.id.et_manual_discount_percent);
        OrmEditTextView etDiscount = view.findViewById(R.id.et_discount);

        TextView tvVatRate = view.findViewById(R.id.tv_vat_rate);
        OrmEditTextView etVatRate = view.findViewById(R.id.et_vat_rate);
        OrmEditTextView etVatAmount = view.findViewById(R.id.et_vat_amount);
        TextView tvVatAmount = view.findViewById(R.id.tv_vat_amount);
        OrmEditTextView etAmount = view.findViewById(R.id.et_amount);
        TextView tvAmountWithVat = view.findViewById(R.id.tv_amount_with_vat);
        OrmEditTextView etAmountWithVat = view.findViewById(R.id.et_amount_with_vat);

        // Keeps the soft keyboard hidden when the dialog opens; quantity may request it explicitly
        // at the end of setup.
        OrmActivity activity = getOrmActivity();
        if (activity != null)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Dismisses and stops when the index is negative, the order or its list is missing, or the
        // index is past the end; for example index 3 with a list of 3 lines is rejected.
        if (getPosition() < 0 || getCustomerOrder() == null || getCustomerOrder().getProductItemList() == null || getCustomerOrder().getProductItemList().size() <= getPosition()) {
            getDialog().dismiss();
            return;
        }

        // The line is the list element itself, so every edit made here is written straight into
        // the order.
        productItem = getCustomerOrder().getProductItemList().get(getPosition());

        // A SQLException thrown anywhere in this block skips all remaining wiring after that point
        // and is only printed.
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
            ProductFeatureDao productFeatureDao = projectHelper.getDao(OrmProductFeature.class);
            ProductUnitDao productUnitDao = projectHelper.getDao(OrmProductUnit.class);
            PriceTypeDao priceTypeDao = projectHelper.getDao(OrmPriceType.class);
            ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);
            WarehouseDao warehouseDao = projectHelper.getDao(OrmWarehouse.class);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            // Titles the toolbar with the line's product text through StringHelper, passing the
            // unavailable string resource; the product observer retitles it on every change.
            toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // Product observer: on a non-null product it resets dependent state and reloads
            // spinners, and for any value it retitles the toolbar and shows or hides the feature
            // row.
            tvProduct.register(new OrmModelObservable<>(productItem, "product"), (OrmValueObserver<OrmProduct>) (oldValue, newValue) -> {
                if (newValue != null) {
                    // A feature belongs to one product, so switching to a different product drops
                    // the old feature; re-setting the same product keeps it.
                    if (!newValue.equals(oldValue) && productItem.getFeature() != null) {
                        productItem.setFeature(null);
                    }

                    // Rebuilds the feature rows for the new product, using the line's warehouse
                    // or, when that is null, the order's warehouse for stock figures.
                    OrmSpinnerAdapter featureAdapter = (OrmSpinnerAdapter) spFeature.getAdapter();
                    featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(
                            productItem.getProduct(),
                            Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())
                    ));

                    // The warehouse rows show stock for the product and its current feature, which
                    // was just cleared if the product changed.
                    OrmSpinnerAdapter warehouseAdapter = (OrmSpinnerAdapter) spWarehouse.getAdapter();
                    warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(
                            productItem.getProduct(),
                            productItem.getFeature()
                    ));

                    // concatArray subscribes to the three refreshes one after another, so feature,
                    // warehouse and unit reload in that order rather than at the same time.
                    List<Completable> reloads = new ArrayList<>(3);
                    reloads.add(spFeature.refresh());
                    reloads.add(spWarehouse.refresh());
                    reloads.add(spUnit.refresh());

                    Completable.concatArray(reloads.toArray(new Completable[0]))
                            .subscribe(new DisposableReloadObserver());
                }

                toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));

                // The feature row is shown only when a product is set and its feature option is
                // anything but NotUsed; the same rule sets the initial state further down.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    tvFeature.setVisibility(View.VISIBLE);
                    spFeature.setVisibility(View.VISIBLE);
                } else {
                    tvFeature.setVisibility(View.GONE);
                    spFeature.setVisibility(View.GONE);
                }
            }, null);

            // Tapping the product field opens the product list in selection mode, without
            // pagination, inside ContainerActivity; the pick comes back to onFragmentResult.
            tvProduct.setOnClickListener(v -> {
                Bundle arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "title", getString(R.string.msg_select_product));
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "mode", "selection");
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", ProductListFragment.class.getName());

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(arguments);

                startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
            });

            // Long press opens the chosen product's own screen, and does nothing when no product
            // is set yet.
            tvProduct.setOnLongClickListener(v -> {
                if (activity != null)
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (productItem.getProduct() != null) {
                    Bundle arguments = new Bundle();
                    BundleHelper.put(getActivity(), arguments, "object", productItem.getProduct());

                    Intent intent = new Intent(getContext(), ProductActivity.class);
                    intent.putExtras(arguments);

                    startActivity(intent);
                }

                // Returning true consumes the long press so the normal click and its picker do not
                // fire as well.
                return true;
            });

            // Feature list: features of the product with stock at the effective warehouse, or an
            // empty list when there is no product or the product does not use features.
            OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(
                    getActivity(), OrmProductFeature.class);
            featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                @Override
                public List<OrmProductFeature> select(List<OrmProductFeature> list) throws Exception {
                    if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                        return productFeatureDao.builderByProductWithInStock(
                                productItem.getProduct(),
                                Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())
                        ).query();
                    } else {
                        return new ArrayList<>();
                    }
                }
            });
            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(
                    productItem.getProduct(),
                    Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())
            ));
            // The spinner is only given its adapter and bound to the line's feature after the
            // first load completes.
            featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Clears the item-selected listener before the adapter is swapped and the
                    // feature binding is registered.
                    spFeature.setOnItemSelectedListener(null);
                    // Wraps the loaded list in a nothing-selected adapter so a line without a
                    // feature can still be shown.
                    spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, getActivity(), OrmProductFeature.class));
                    // On a feature change the warehouse stock rows follow the new feature, and the
                    // price is refetched because it is read for the order and the line together.
                    spFeature.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {
                        // Reference comparison: the body runs only when a different feature object
                        // is selected, including a change to or from null.
                        if (oldValue != newValue) {
                            OrmSpinnerAdapter warehouseAdapter = (OrmSpinnerAdapter) spWarehouse.getAdapter();
                            warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(
                                    productItem.getProduct(),
                                    (OrmProductFeature) newValue
                            ));

                            // Without a product there is no price to fetch, so the warehouse rows
                            // are updated but the price is left as it is.
                            if (productItem.getProduct() == null) {
                                return;
                            }

                            try {
                                productItem.setPrice(productPriceDao.fetchPrice(getCustomerOrder(), productItem));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);

                    // Reject a feature already chosen for the same product in another item
                    spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                        @Override
                        public ValidationResult validate(OrmProductFeature feature) {
                            // The loop variable shadows the field, so the edited line is reached
                            // through the qualified this.
                            for (OrmProductItem productItem : getCustomerOrder().getProductItemList()) {
                                // Compares Guava hash codes of the product and feature pairs,
                                // widened from int to long. Example: line A holds product P with
                                // feature F1 and this line also holds P; choosing F1 here gives
                                // equal hashes, A is another line and has a feature, so a toast
                                // names F1 and the choice is rejected.
                                long productItemHashCode = com.google.common.base.Objects.hashCode(productItem.getProduct(), productItem.getFeature());
                                long orderHashCode = com.google.common.base.Objects.hashCode(CustomerOrderProductItemDetailFragment.this.productItem.getProduct(), feature);

                                // The edited line itself is skipped by identity, and lines without
                                // a feature never block a choice.
                                if (productItem != CustomerOrderProductItemDetailFragment.this.productItem && productItemHashCode == orderHashCode && productItem.getFeature() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(feature)), Toast.LENGTH_LONG).show();
                                    return ValidationResult.newInstance(false, null);
                                }
                            }

                            return ValidationResult.newInstance(true, null);
                        }
                    });
                }

                // On a failed load the adapter swap and binding in onComplete never run.
                @Override
                public void onError(Throwable e) {
                }
            });

            // Unit list: only units defined for the line's product, or an empty list while no
            // product is set.
            OrmListSpinnerAdapter<OrmProductUnit> productUnitAdapter = new OrmListSpinnerAdapter<>(
                    getActivity(), OrmProductUnit.class);
            productUnitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                @Override
                public List<OrmProductUnit> select(List<OrmProductUnit> list) throws Exception {
                    if(productItem.getProduct() == null)
                        return new ArrayList<>();

                    return productUnitDao.builderForProduct(productItem.getProduct()).query();
                }
            });
            productUnitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());
            productUnitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spUnit.setOnItemSelectedListener(null);
                    spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(productUnitAdapter, getActivity(), OrmProductUnit.class));
                    // Every unit change refetches the price, with no check of whether the old and
                    // new unit differ.
                    spUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
                        try {
                            productItem.setPrice(productPriceDao.fetchPrice(getCustomerOrder(), productItem));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Price type list: every price type returned by the default query, with no dependence
            // on the product.
            OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(
                    getActivity(), OrmPriceType.class);
            priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                @Override
                public List<OrmPriceType> select(List<OrmPriceType> list) throws Exception {
                    return priceTypeDao.defaultBuilder().query();
                }
            });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPriceType>());
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPriceType.setOnItemSelectedListener(null);

                    // When the AllowProductItemChangePrice preference is on, the wrapper also gets
                    // the not-selected text and a true flag. The enabled state further down uses
                    // the separate AllowProductItemChangePriceType preference.
                    if (OrmPreferences.AllowProductItemChangePrice.get())
                        spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class, getString(R.string.msg_not_selected), true));
                    else
                        spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class));

                    // A different, non-null price type asks whether to recalculate. Yes refetches
                    // the price and refreshes the computed discount; No or cancelling keeps the
                    // old price while the new price type stays set.
                    spPriceType.register(new OrmModelObservable<>(productItem, "price_type"), (oldValue, newValue) -> {
                        if (newValue != null && oldValue != newValue && getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.msg_attention);
                            builder.setMessage(R.string.msg_question_recalculate_prices);
                            builder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                try {
                                    productItem.setPrice(productPriceDao.fetchPrice(getCustomerOrder(), productItem));
                                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            });
                            builder.setNegativeButton(R.string.action_no, null);
                            builder.show();
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Warehouse list: warehouses with stock of the line's product, shown with stock
            // figures for the product and its current feature.
            OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(
                    getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> list) throws Exception {
                    return warehouseDao.builderForProductInStock(productItem.getProduct()).query();
                }
            });
            warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(
                    productItem.getProduct(), productItem.getFeature()
            ));
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouse.setOnItemSelectedListener(null);
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));
                    // A warehouse change points the feature stock rows at the new effective
                    // warehouse and refreshes the feature spinner so its counts follow the chosen
                    // warehouse.
                    spWarehouse.register(new OrmModelObservable<>(productItem, "warehouse"), (oldValue, newValue) -> {
                        featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(
                                productItem.getProduct(),
                                Utils.firstNonNull(productItem.getWarehouse(), getCustomerOrder().getWarehouse())
                        ));

                        spFeature.refresh().subscribe(new DisposableReloadObserver());
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // A zero quantity is replaced with the DefaultProductItemQuantity preference; for
            // example a new line with 0 and a default of 1 opens with 1.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
            }

            // Quantity, price and both discount percents share one reaction: recompute the line's
            // amounts with the order's VAT-inclusion flag, then refresh the discount field, which
            // is computed and not bound to a property.
            etQuantity.register(new OrmModelObservable<>(productItem, "quantity"), (oldValue, newValue) -> {
                OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmDecimalFormatter());

            etPrice.register(new OrmModelObservable<>(productItem, "price"), (oldValue, newValue) -> {
                OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            etAutoDiscountPercent.register(new OrmModelObservable<>(productItem, "auto_discount_percent"), (oldValue, newValue) -> {
                OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            etManualDiscountPercent.register(new OrmModelObservable<>(productItem, "manual_discount_percent"), (oldValue, newValue) -> {
                OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
                etDiscount.refresh().subscribe(new DisposableReloadObserver());
            }, new OrmPercentFormatter());

            // Manual discount is a fraction: it is accepted from 0 inclusive up to 1 exclusive, so
            // 0.15 passes and 1 or -0.05 is rejected.
            etManualDiscountPercent.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                @Override
                public ValidationResult validate(OrmDecimal value) {
                    return ValidationResult.newInstance(value.compareTo(OrmDecimal.ZERO) >= 0 && value.compareTo(OrmDecimal.ONE) < 0, null);
                }
            });

            // Discount has no stored property; fetchDiscount derives it from the line and the VAT
            // flag each time the field is refreshed, and it has no change observer.
            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmProductItem.fetchDiscount(productItem, getCustomerOrder().isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // VAT rate, VAT amount and both amounts are display only: they have no change observer
            // and are disabled below.
            etVatRate.register(new OrmModelObservable<>(productItem, "vat_rate"), null, new OrmEnumerationFormatter<OrmVatRate>());
            etVatAmount.register(new OrmModelObservable<>(productItem, "vat_amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // The VAT label reflects whether the order's amounts already include VAT.
            if (getCustomerOrder().isAmountIncludeVat())
                tvVatAmount.setText(R.string.field_vat_include);
            else
                tvVatAmount.setText(R.string.field_vat_not_include);

            etAmount.register(new OrmModelObservable<>(productItem, "amount"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            etAmountWithVat.register(new OrmModelObservable<>(productItem, "amount_with_vat"), null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return getCustomerOrder().getCurrency();
                }
            });

            // Editing is allowed unless the order DAO says this order cannot be edited; fields
            // that are always display only are disabled regardless.
            boolean enabled = true;
            if (getCustomerOrder() != null && !customerOrderDao.canEdit(getCustomerOrder())) {
                enabled = false;
            }

            if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                tvFeature.setVisibility(View.VISIBLE);
                spFeature.setVisibility(View.VISIBLE);
            } else {
                tvFeature.setVisibility(View.GONE);
                spFeature.setVisibility(View.GONE);
            }

            // VAT rows depend on the organization using VAT. The VAT amount and the amount with
            // VAT are also hidden when the line has no VAT rate or the NoVat rate.
            boolean useVat = VatRateHelper.isUseVat(getCustomerOrder().getOrganization());
            boolean visibleVat = useVat && productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat);

            tvProduct.setEnabled(enabled);
            spFeature.setEnabled(enabled);
            spUnit.setEnabled(enabled);
            // Price type and price need both an editable order and their own preference to be
            // changeable.
            spPriceType.setEnabled(enabled && OrmPreferences.AllowProductItemChangePriceType.get());
            spWarehouse.setEnabled(enabled);
            etQuantity.setEnabled(enabled);
            etPrice.setEnabled(enabled && OrmPreferences.AllowProductItemChangePrice.get());
            etAutoDiscountPercent.setEnabled(false);
            // Focusability of the manual discount follows the preference alone, while enabling it
            // also needs an editable order.
            etManualDiscountPercent.setFocusable(OrmPreferences.AllowProductItemManualDiscount.get());
            etManualDiscountPercent.setFocusableInTouchMode(OrmPreferences.AllowProductItemManualDiscount.get());
            etManualDiscountPercent.setEnabled(enabled && OrmPreferences.AllowProductItemManualDiscount.get());
            etVatRate.setEnabled(false);

            tvVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
            etVatRate.setVisibility(useVat ? View.VISIBLE : View.GONE);
            etVatAmount.setEnabled(false);
            tvVatAmount.setVisibility(visibleVat ? View.VISIBLE : View.GONE);
            etVatAmount.setVisibility(visibleVat ? View.VISIBLE : View.GONE);
            etAmountWithVat.setEnabled(false);
            tvAmountWithVat.setVisibility(visibleVat ? View.VISIBLE : View.GONE);
            etAmountWithVat.setVisibility(visibleVat ? View.VISIBLE : View.GONE);
            etDiscount.setEnabled(false);
            etAmount.setEnabled(false);

            // Quantity is still zero here only when the default quantity preference was itself
            // zero; then the field gets focus and the keyboard is asked for.
            if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                // Deferred with post so focus and the keyboard request run after the current UI
                // pass, overriding the hidden keyboard mode set earlier.
                etQuantity.post(() -> {
                    etQuantity.requestFocus();

                    InputMethodManager inputMethodManager =
                            (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                });
            } else {
                // Otherwise focus goes to the root view so no input field takes it and opens the
                // keyboard.
                view.requestFocus();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the product picker's result, matched by the request code used when starting it.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras) {
        switch (requestCode) {
            case FRAGMENT_REQUEST_PICK_PRODUCT:
                // Only a RESULT_OK carrying a non-null product under "object" changes the line;
                // cancelling or an empty result keeps the current product.
                if (resultCode == Activity.RESULT_OK) {
                    OrmProduct product = (OrmProduct) extras.unsafeGet("object");
                    if (product != null) {
                        productItem.setProduct(product);
                    }
                }

                break;
        }
    }
}
