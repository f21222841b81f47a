/*
 * Edits one line of a product list as a dialog, picking it by the "position" argument from the
 * list read under "productItemList", along with order-level values such as price type, warehouse,
 * currency and edit flags. onViewCreated binds each view to a field of that item with register,
 * passing an observable, an optional change observer and a formatter. The observers chain edits
 * together: a new product, feature, unit or price type refetches the price, and quantity, price
 * and discount edits recompute the amounts and refresh the computed discount field. Each spinner's
 * list loads asynchronously with reload, and the spinner gets its adapter and binding only when
 * that load completes. A product is chosen in a separate activity, and the result comes back
 * through onFragmentResult.
 */
package com.elderen.tradeagent.productitems;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.CatalogValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCollection;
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

public class ProductItemDetailFragment extends OrmDialogFragment {

    /**
     * Request code given to startActivityForResult by the product field's click handler and
     * matched in onFragmentResult. It is the only request started here, so it only has to agree
     * between those two places.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;
    /**
     * The list entry being edited, taken from the shared list in onViewCreated when the position
     * is in range. Every binding, observer and the pick result read or write this one object.
     */
    private ProductItem productItem;

    /**
     * Stores the index of the line to edit under "position", which getPosition reads back with -1
     * as its fallback. BundleHelper.put is called with a null context here, unlike the calls in
     * the click handlers.
     */
    public static ProductItemDetailFragment newInstance(int position) {
        Bundle args = new Bundle();
        BundleHelper.put(null, args, "position", position);
        ProductItemDetailFragment fragment = new ProductItemDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The lines of the whole document, read by key through getParentValue. The edited item is
     * indexed from it, and the feature validator scans all of it for duplicates.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return getParentValue("productItemList");
    }

    private void setProductItemList(OrmCollection<ProductItem> productItems) {
        setParentValue("productItemList", productItems);
    }

    /**
     * Organization passed to VatRateHelper.isUseVat to decide whether any VAT fields are shown at
     * all.
     */
    private OrmOrganization getOrganization() {
        return getParentValue("organization");
    }

    /**
     * Order-level price type, used through firstNonNull whenever the item's own price type is
     * null, in every price fetch below.
     */
    private OrmPriceType getPriceType() {
        return getParentValue("priceType");
    }

    /**
     * Order-level warehouse, used as the fallback for the item's own warehouse when features are
     * queried or displayed with stock.
     */
    private OrmWarehouse getWarehouse() {
        return getParentValue("warehouse");
    }

    /**
     * Currency returned by each OrmCurrencyFormatter below, so price, discount, VAT and amount
     * fields all format in the order's currency.
     */
    private OrmCurrency getCurrency() {
        return getParentValue("currency");
    }

    /**
     * Turns on stock-aware feature and warehouse queries and view factories, with false as the
     * fallback passed to getParentValue.
     */
    private boolean isProductInStockEnabled() {
        return getParentValue("isProductInStockEnabled", false);
    }

    /**
     * Decides whether the price field is enabled; false is the fallback when the value cannot be
     * read.
     */
    private boolean isAllowEditProductItemPrice() {
        return getParentValue("isAllowEditProductItemPrice", false);
    }

    /**
     * Controls the manual discount field's focusability and enabled state together, falling back
     * to false.
     */
    private boolean isAllowEditProductItemManualDiscount() {
        return getParentValue("isAllowEditProductItemManualDiscount", false);
    }

    /**
     * Controls visibility and enabling of the warehouse label and spinner, falling back to false.
     */
    private boolean isAllowEditWarehouse() {
        return getParentValue("isAllowEditWarehouse", false);
    }

    /**
     * Passed to fetchPrice and updateProductItemAmount so prices and amounts treat VAT the same
     * way, and picks the label over the VAT amount.
     */
    private boolean isAmountIncludeVat() {
        return getParentValue("isAmountIncludeVat", false);
    }

    /**
     * Index from this fragment's own arguments; -1 when unset, which onViewCreated treats as out
     * of range and dismisses.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_item, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Looks up every view first, then binds them only when a valid item exists; otherwise the
        // dialog is dismissed at once.
        super.onViewCreated(view, savedInstanceState);

        final OrmEditTextView productEditText = view.findViewById(R.id.et_product);
        final TextView featureTextView = view.findViewById(R.id.tv_feature);
        final OrmSpinnerView featureSpinner = view.findViewById(R.id.sp_feature);
        final OrmSpinnerView unitSpinner = view.findViewById(R.id.sp_unit);
        final OrmSpinnerView priceTypeSpinner = view.findViewById(R.id.sp_price_type);
        final TextView warehouseTextView = view.findViewById(R.id.tv_warehouse);
        final OrmSpinnerView warehouseSpinner = view.findViewById(R.id.sp_warehouse);

        final OrmEditTextView quantityEditText = view.findViewById(R.id.et_quantity);
        final OrmEditTextView priceEditText = view.findViewById(R.id.et_price);
        final OrmEditTextView autoDiscountPercentEditText = view.findViewById(R.id.et_auto_discount_percent);
        final OrmEditTextView manualDiscountPercentEditText = view.findViewById(R.id.et_manual_discount_percent);
        final OrmEditTextView discountEditText = view.findViewById(R.id.et_discount);
        final TextView vatRateTextView = view.findViewById(R.id.tv_vat_rate);
        final OrmEditTextView vatRateEditText = view.findViewById(R.id.et_vat_rate);
        final OrmEditTextView vatAmountEditText = view.findViewById(R.id.et_vat_amount);
        final TextView vatAmountTextView = view.findViewById(R.id.tv_vat_amount);
        final OrmEditTextView amountEditText = view.findViewById(R.id.et_amount);
        final TextView amountWithVatTextView = view.findViewById(R.id.tv_amount_with_vat);
        final OrmEditTextView amountWithVatEditText = view.findViewById(R.id.et_amount_with_vat);
        // Keeps the keyboard hidden when the dialog opens; only a zero quantity later asks for it
        // explicitly.
        final OrmActivity ormActivity = getOrmActivity();
        if (ormActivity != null) {
            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The position must satisfy 0 <= position < size. For example, with three lines, positions
        // 0 to 2 open the editor, while 3 or -1 fall through to dismiss.
        if (getPosition() >= 0 && getProductItemList() != null && getProductItemList().size() > getPosition()) {
            productItem = getProductItemList().get(getPosition());

            // Any SQLException from a DAO lookup or a price fetch outside an observer lands in the
            // catch below, and every binding after that point is skipped.
            try {
                final ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
                final ProductFeatureDao productFeatureDao = ProjectHelper.instance().getDao(OrmProductFeature.class);
                final ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
                final PriceTypeDao priceTypeDao = ProjectHelper.instance().getDao(OrmPriceType.class);
                final WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);

                final Toolbar toolbar = view.findViewById(R.id.toolbar);
                // Shows the product's text in the title, or the unavailable string when the item
                // has no product yet.
                toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
                toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
                // The listener is on the back icon, so a tap on it closes the dialog.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getDialog().dismiss();
                    }
                });

                // Binds the product field. On a new product it drops the old feature, rebuilds the
                // stock-aware view factories for the feature and warehouse spinners, and reloads
                // features and units. The title and feature visibility are updated even when the
                // product is cleared.
                productEditText.register(
                        new OrmModelObservable<>(productItem, "product"),
                        new OrmValueObserver<OrmProduct>() {
                            @Override
                            public void onChange(@Nullable final OrmProduct oldValue, @Nullable final OrmProduct newValue) {
                                if (newValue != null) {
                                    // A feature belongs to one product, so it is reset whenever
                                    // the product really changes. A null old value also counts as
                                    // a change, so a first pick on an empty line still clears any
                                    // feature.
                                    if (!newValue.equals(oldValue)) {
                                        if (productItem.getFeature() != null) {
                                            productItem.setFeature(null);
                                        }
                                    }
                                    // The feature factory uses the item's warehouse or, if that is
                                    // null, the order's. The warehouse factory gets the feature
                                    // that was just cleared above.
                                    if (isProductInStockEnabled()) {
                                        ((OrmSpinnerAdapter) featureSpinner.getAdapter()).setViewFactory(
                                                new FeatureWithInStockSpinnerViewFactory(
                                                        productItem.getProduct(),
                                                        Utils.<OrmWarehouse>firstNonNull(
                                                                productItem.getWarehouse(), getWarehouse()
                                                        )
                                                )
                                        );
                                        ((OrmSpinnerAdapter) warehouseSpinner.getAdapter()).setViewFactory(
                                                new WarehouseWithInStockSpinnerViewFactory(
                                                        productItem.getProduct(),
                                                        productItem.getFeature()
                                                )
                                        );
                                    }
                                    // concatArray subscribes to the unit refresh only after the
                                    // feature refresh completes, so both lists reload one after
                                    // the other for the new product.
                                    Completable.concatArray(featureSpinner.refresh(), unitSpinner.refresh()).subscribe(new DisposableReloadObserver());
                                }
                                toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));
                                // Same visibility rule as the initial check further down: the
                                // feature row shows only when there is a product whose feature
                                // option is not NotUsed.
                                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                                    featureTextView.setVisibility(View.VISIBLE);
                                    featureSpinner.setVisibility(View.VISIBLE);
                                } else {
                                    featureTextView.setVisibility(View.GONE);
                                    featureSpinner.setVisibility(View.GONE);
                                }
                            }
                        },
                        null
                );
                // Opens ContainerActivity hosting ProductListFragment in "selection" mode without
                // pagination. The chosen product returns to onFragmentResult under this request
                // code.
                productEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_select_product));
                        BundleHelper.put(getActivity(), args, "pagination", false);
                        BundleHelper.put(getActivity(), args, "mode", "selection");
                        BundleHelper.put(getActivity(), args, "fragmentClasses", ProductListFragment.class.getName());
                        Intent intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
                    }
                });
                // Opens the product card of the current product, if there is one, and hides the
                // keyboard first. Returning true consumes the long press, so the picker click does
                // not also fire.
                productEditText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (ormActivity != null) {
                            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                        if (productItem.getProduct() != null) {
                            Bundle args = new Bundle();
                            BundleHelper.put(getActivity(), args, "object", productItem.getProduct());
                            Intent intent = new Intent(getContext(), ProductActivity.class);
                            intent.putExtras(args);
                            startActivity(intent);
                        }
                        return true;
                    }
                });

                // Adapter for the feature spinner. Its query below runs on each reload or refresh
                // and always reads the item's current product and warehouse.
                final OrmListSpinnerAdapter featureSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
                featureSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                    @Override
                    public List<OrmProductFeature> select(List<OrmProductFeature> values) throws Exception {
                        // With no product, or with features not used, the list is empty instead of
                        // querying the DAO.
                        if (productItem.getProduct() == null || productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                            return new ArrayList<>();
                        }
                        // Stock mode limits features to those in stock at the item's warehouse or,
                        // when that is null, the order's warehouse.
                        if (isProductInStockEnabled()) {
                            return productFeatureDao.builderByProductWithInStock(
                                    productItem.getProduct(),
                                    Utils.<OrmWarehouse>firstNonNull(
                                            productItem.getWarehouse(), getWarehouse()
                                    )
                            ).query();
                        }
                        return productFeatureDao.builderByProduct(productItem.getProduct()).query();
                    }
                });
                // Initial view factory for the feature rows. The product and warehouse observers
                // replace it later when those values change in stock mode.
                if (isProductInStockEnabled()) {
                    featureSpinnerAdapter.setViewFactory(
                            new FeatureWithInStockSpinnerViewFactory(
                                    productItem.getProduct(),
                                    Utils.<OrmWarehouse>firstNonNull(
                                            productItem.getWarehouse(), getWarehouse()
                                    )
                            )
                    );
                } else {
                    featureSpinnerAdapter.setViewFactory(
                            new DefaultSpinnerViewFactory<OrmProductFeature>()
                    );
                }
                // After the first load, the list is wrapped in OrmNothingSelectedSpinnerAdapter so
                // an empty choice exists, and then bound to the "feature" field. The old item
                // listener is cleared first, so no listener set earlier reacts to the adapter
                // swap.
                featureSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        featureSpinner.setOnItemSelectedListener(null);
                        featureSpinner.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureSpinnerAdapter, getActivity(), OrmProductFeature.class));
                        featureSpinner.register(
                                new OrmModelObservable<>(productItem, "feature"),
                                new OrmValueObserver<OrmProductFeature>() {
                                    @Override
                                    public void onChange(@Nullable final OrmProductFeature oldValue, @Nullable final OrmProductFeature newValue) {
                                        // Compares by reference. On a change, the warehouse
                                        // factory is rebuilt in stock mode for the new feature,
                                        // and the price is refetched when a product is set. A
                                        // failed fetch only prints the stack trace and keeps the
                                        // old price.
                                        if (oldValue != newValue) {
                                            if (isProductInStockEnabled()) {
                                                ((OrmSpinnerAdapter) warehouseSpinner.getAdapter()).setViewFactory(
                                                        new WarehouseWithInStockSpinnerViewFactory(
                                                                productItem.getProduct(),
                                                                newValue
                                                        )
                                                );
                                            }
                                            if (productItem.getProduct() != null) {
                                                try {
                                                    productItem.setPrice(
                                                            productPriceDao.fetchPrice(
                                                                    productItem,
                                                                    Utils.<OrmPriceType>firstNonNull(
                                                                            productItem.getPriceType(), getPriceType()
                                                                    ),
                                                                    isAmountIncludeVat()
                                                            )
                                                    );
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                    }
                                },
                                null
                        );
                        // Rejects a feature that another line already has with the same product.
                        // It compares Guava Objects.hashCode of the product and feature pairs,
                        // skips this item itself and lines with no feature, and shows a toast on
                        // rejection. Example: line A has product P and feature F1, and this line
                        // has P. Choosing F1 is rejected, while choosing F2 passes.
                        featureSpinner.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                            @Override
                            public ValidationResult validate(OrmProductFeature value) {
                                for (ProductItem item : getProductItemList()) {
                                    if (item != ProductItemDetailFragment.this.productItem &&
                                            Objects.hashCode(item.getProduct(), item.getFeature()) ==
                                            Objects.hashCode(ProductItemDetailFragment.this.productItem.getProduct(), value) &&
                                            item.getFeature() != null) {
                                        Toast.makeText(
                                                getActivity(),
                                                getString(R.string.format_msg_product_with_feature_exist,
                                                        StringHelper.toString(value)),
                                                Toast.LENGTH_LONG
                                        ).show();
                                        return ValidationResult.newInstance(false, null);
                                    }
                                }
                                return ValidationResult.newInstance(true, null);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
                // Units of the current product, or an empty list without one. The product observer
                // refreshes this after the features.
                final OrmListSpinnerAdapter unitSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
                unitSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                    @Override
                    public List<OrmProductUnit> select(List<OrmProductUnit> values) throws Exception {
                        if (productItem.getProduct() == null) {
                            return new ArrayList<>();
                        }
                        return productUnitDao.builderForProduct(productItem.getProduct()).query();
                    }
                });
                unitSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());
                // Once loaded, the spinner is bound to "unit". Every unit change refetches the
                // price, using the item's price type or, if it is null, the order's, because the
                // price depends on the unit.
                unitSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        unitSpinner.setOnItemSelectedListener(null);
                        unitSpinner.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitSpinnerAdapter, getActivity(), OrmProductUnit.class));
                        unitSpinner.register(
                                new OrmModelObservable<>(productItem, "unit"),
                                new OrmValueObserver<OrmProductUnit>() {
                                    @Override
                                    public void onChange(@Nullable final OrmProductUnit oldValue, @Nullable final OrmProductUnit newValue) {
                                        try {
                                            productItem.setPrice(
                                                    productPriceDao.fetchPrice(
                                                            productItem,
                                                            Utils.<OrmPriceType>firstNonNull(
                                                                    productItem.getPriceType(), getPriceType()
                                                            ),
                                                            isAmountIncludeVat()
                                                    )
                                            );
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                null
                        );
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // Lists every price type from the DAO's default query, with no dependence on the
                // product.
                final OrmListSpinnerAdapter priceTypeSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
                priceTypeSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                    @Override
                    public List<OrmPriceType> select(List<OrmPriceType> values) throws Exception {
                        return priceTypeDao.defaultBuilder().query();
                    }
                });
                priceTypeSpinnerAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPriceType>());

                priceTypeSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        priceTypeSpinner.setOnItemSelectedListener(null);
                        // The AllowProductItemChangePrice preference picks the adapter form that
                        // takes the "not selected" text and a true flag. Otherwise the plain
                        // three-argument form is used.
                        if (OrmPreferences.AllowProductItemChangePrice.get()) {
                            priceTypeSpinner.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                                    priceTypeSpinnerAdapter,
                                    getActivity(),
                                    OrmPriceType.class,
                                    getString(R.string.msg_not_selected),
                                    true
                            ));
                        } else {
                            priceTypeSpinner.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                                    priceTypeSpinnerAdapter,
                                    getActivity(),
                                    OrmPriceType.class
                            ));
                        }

                        // Binds "price_type". A cleared value is ignored. A different value asks
                        // for confirmation: "yes" refetches the price with the new type and
                        // refreshes the discount display, while "no" keeps the new type but leaves
                        // the old price.
                        priceTypeSpinner.register(
                                new OrmModelObservable<>(productItem, "price_type"),
                                new OrmValueObserver<OrmPriceType>() {
                                    @Override
                                    public void onChange(@Nullable final OrmPriceType oldValue, @Nullable final OrmPriceType newValue) {
                                        if (newValue == null) {
                                            return;
                                        }
                                        if (oldValue != newValue && getActivity() != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                            builder.setCancelable(true);
                                            builder.setTitle(R.string.msg_attention);
                                            builder.setMessage(R.string.msg_question_recalculate_prices);
                                            builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        productItem.setPrice(
                                                                productPriceDao.fetchPrice(
                                                                        productItem,
                                                                        Utils.<OrmPriceType>firstNonNull(
                                                                                productItem.getPriceType(), getPriceType()
                                                                        ),
                                                                        isAmountIncludeVat()
                                                                )
                                                        );
                                                        discountEditText.refresh().subscribe(new DisposableReloadObserver());
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(R.string.action_no, null);
                                            builder.show();
                                        }
                                    }
                                },
                                null
                        );
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // Warehouses that hold the current product when stock mode is on, or all
                // warehouses otherwise. The query reads the product each time it runs.
                final OrmListSpinnerAdapter warehouseSpinnerAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
                warehouseSpinnerAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                    @Override
                    public List<OrmWarehouse> select(List<OrmWarehouse> values) throws Exception {
                        if (isProductInStockEnabled()) {
                            return warehouseDao.builderForProductInStock(productItem.getProduct()).query();
                        } else {
                            return warehouseDao.defaultBuilder().query();
                        }
                    }
                });
                // In stock mode, rows show stock for the item's product and feature as they are
                // now. The feature observer replaces this factory when the feature changes.
                if (isProductInStockEnabled()) {
                    warehouseSpinnerAdapter.setViewFactory(
                            new WarehouseWithInStockSpinnerViewFactory(
                                    productItem.getProduct(),
                                    productItem.getFeature()
                            )
                    );
                } else {
                    warehouseSpinnerAdapter.setViewFactory(
                            new DefaultSpinnerViewFactory<OrmWarehouse>()
                    );
                }
                warehouseSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        warehouseSpinner.setOnItemSelectedListener(null);
                        warehouseSpinner.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseSpinnerAdapter, getActivity(), OrmWarehouse.class));
                        // Binds "warehouse". The observer below only touches the feature side,
                        // because the feature's stock depends on the warehouse.
                        warehouseSpinner.register(
                                new OrmModelObservable<>(productItem, "warehouse"),
                                new OrmValueObserver<OrmWarehouse>() {
                                    @Override
                                    public void onChange(@Nullable final OrmWarehouse oldValue, @Nullable final OrmWarehouse newValue) {
                                        // With in-stock display on, a warehouse change replaces
                                        // the feature view factory and reloads the features. A
                                        // cleared warehouse falls back to the order's warehouse.
                                        if (isProductInStockEnabled()) {
                                            featureSpinnerAdapter.setViewFactory(
                                                    new FeatureWithInStockSpinnerViewFactory(
                                                            productItem.getProduct(),
                                                            Utils.<OrmWarehouse>firstNonNull(
                                                                    productItem.getWarehouse(), getWarehouse()
                                                            )
                                                    )
                                            );
                                            featureSpinner.refresh().subscribe(new DisposableReloadObserver());
                                        }
                                    }
                                },
                                null
                        );
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // A zero quantity is replaced with the DefaultProductItemQuantity preference
                // before the field is bound, so the field shows the default. For example, with a
                // default of 1, a new line opens with 1.
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                }
                // Each quantity edit recomputes the item amounts through updateProductItemAmount.
                // The discount field is then refreshed, because it is computed and not bound to a
                // model field that would notify it.
                quantityEditText.register(
                        new OrmModelObservable<>(productItem, "quantity"),
                        new OrmValueObserver<OrmDecimal>() {
                            @Override
                            public void onChange(@Nullable final OrmDecimal oldValue, @Nullable final OrmDecimal newValue) {
                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                discountEditText.refresh().subscribe(new DisposableReloadObserver());
                            }
                        },
                        new OrmDecimalFormatter()
                );

                // Price edits follow the same recompute-then-refresh order as quantity, and the
                // value is formatted in the order's currency.
                priceEditText.register(
                        new OrmModelObservable<>(productItem, "price"),
                        new OrmValueObserver<OrmCurrencyNumber>() {
                            @Override
                            public void onChange(@Nullable final OrmCurrencyNumber oldValue, @Nullable final OrmCurrencyNumber newValue) {
                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                discountEditText.refresh().subscribe(new DisposableReloadObserver());
                            }
                        },
                        new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return ProductItemDetailFragment.this.getCurrency();
                            }
                        }
                );

                // Bound with the same recompute and refresh as the other inputs, although the
                // field is disabled further down, so only programmatic changes reach it.
                autoDiscountPercentEditText.register(
                        new OrmModelObservable<>(productItem, "auto_discount_percent"),
                        new OrmValueObserver<OrmDecimal>() {
                            @Override
                            public void onChange(@Nullable OrmDecimal oldValue, @Nullable OrmDecimal newValue) {
                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                discountEditText.refresh().subscribe(new DisposableReloadObserver());
                            }
                        },
                        new OrmPercentFormatter()
                );

                // Manual discount edits recompute amounts and the displayed discount, and the
                // value is shown through OrmPercentFormatter.
                manualDiscountPercentEditText.register(
                        new OrmModelObservable<>(productItem, "manual_discount_percent"),
                        new OrmValueObserver<OrmDecimal>() {
                            @Override
                            public void onChange(@Nullable OrmDecimal oldValue, @Nullable OrmDecimal newValue) {
                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
                                discountEditText.refresh().subscribe(new DisposableReloadObserver());
                            }
                        },
                        new OrmPercentFormatter()
                );
                // Manual discount must lie in [0, 1)
                manualDiscountPercentEditText.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                    // Accepts values from zero inclusive up to one exclusive: 0 and 0.25 pass,
                    // while 1 and -0.01 fail.
                    @Override
                    public OrmValueValidator.ValidationResult validate(OrmDecimal value) {
                        return OrmValueValidator.ValidationResult.newInstance(
                                value.compareTo(OrmDecimal.ZERO) >= 0 && value.compareTo(OrmDecimal.ONE) < 0,
                                null
                        );
                    }
                });

                // Read-only field computed from the item by ProductItem.fetchDiscount on each
                // refresh. It has no observer, so every input that affects it calls refresh
                // itself.
                discountEditText.register(
                        new OrmComputedObservable<OrmCurrencyNumber>() {
                            @Override
                            public OrmCurrencyNumber get() {
                                return ProductItem.fetchDiscount(productItem);
                            }
                        },
                        null,
                        new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return ProductItemDetailFragment.this.getCurrency();
                            }
                        }
                );

                // VAT rate is only displayed: it has no observer and the field is disabled further
                // down.
                vatRateEditText.register(
                        new OrmModelObservable<>(productItem, "vat_rate"),
                        null,
                        new OrmEnumerationFormatter<OrmVatRate>()
                );

                vatAmountEditText.register(
                        new OrmModelObservable<>(productItem, "vat_amount"),
                        null,
                        new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return ProductItemDetailFragment.this.getCurrency();
                            }
                        }
                );
                // The label over the VAT amount says whether VAT is included in or added to the
                // amounts, matching the flag passed to every amount calculation.
                if (isAmountIncludeVat()) {
                    vatAmountTextView.setText(R.string.field_vat_include);
                } else {
                    vatAmountTextView.setText(R.string.field_vat_not_include);
                }

                // The amount has no observer here. It changes only through updateProductItemAmount
                // calls made by the input observers.
                amountEditText.register(
                        new OrmModelObservable<>(productItem, "amount"),
                        null,
                        new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return ProductItemDetailFragment.this.getCurrency();
                            }
                        }
                );

                amountWithVatEditText.register(
                        new OrmModelObservable<>(productItem, "amount_with_vat"),
                        null,
                        new OrmCurrencyFormatter() {
                            @Override
                            public OrmCurrency getCurrency() {
                                return ProductItemDetailFragment.this.getCurrency();
                            }
                        }
                );

                // Initial visibility of the feature row. It uses the same rule as the product
                // observer, which reapplies it when the product changes.
                if (productItem.getProduct() != null && !productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    featureTextView.setVisibility(View.VISIBLE);
                    featureSpinner.setVisibility(View.VISIBLE);
                } else {
                    featureTextView.setVisibility(View.GONE);
                    featureSpinner.setVisibility(View.GONE);
                }

                // The VAT amount and amount-with-VAT rows need VAT in use and a rate other than
                // null or NoVat. For example, with VAT in use and rate NoVat, both rows are hidden
                // while the VAT rate row stays visible.
                boolean useVat = VatRateHelper.isUseVat(getOrganization());
                boolean showAmountAndAmountWithVat = useVat && (productItem.getVatRate() != null && !productItem.getVatRate().equals(OrmVatRate.NoVat));
                productEditText.setEnabled(true);
                featureSpinner.setEnabled(true);
                unitSpinner.setEnabled(true);
                // Price type editing follows the AllowProductItemChangePriceType preference, which
                // is separate from AllowProductItemChangePrice that chose the spinner's adapter.
                priceTypeSpinner.setEnabled(OrmPreferences.AllowProductItemChangePriceType.get());
                // One flag controls the warehouse label's visibility and the spinner's visibility
                // and enabled state, so a hidden spinner is also disabled.
                warehouseTextView.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
                warehouseSpinner.setVisibility(isAllowEditWarehouse() ? View.VISIBLE : View.GONE);
                warehouseSpinner.setEnabled(isAllowEditWarehouse());
                quantityEditText.setEnabled(true);
                priceEditText.setEnabled(isAllowEditProductItemPrice());
                autoDiscountPercentEditText.setEnabled(false);
                // Focusability is set along with enabled so that, when editing is not allowed, the
                // field cannot take focus by touch either.
                manualDiscountPercentEditText.setFocusable(isAllowEditProductItemManualDiscount());
                manualDiscountPercentEditText.setFocusableInTouchMode(isAllowEditProductItemManualDiscount());
                manualDiscountPercentEditText.setEnabled(isAllowEditProductItemManualDiscount());
                vatRateEditText.setEnabled(false);
                vatRateTextView.setVisibility(useVat ? View.VISIBLE : View.GONE);
                vatRateEditText.setVisibility(useVat ? View.VISIBLE : View.GONE);
                vatAmountEditText.setEnabled(false);
                vatAmountTextView.setVisibility(showAmountAndAmountWithVat ? View.VISIBLE : View.GONE);
                vatAmountEditText.setVisibility(showAmountAndAmountWithVat ? View.VISIBLE : View.GONE);
                amountWithVatEditText.setEnabled(false);
                amountWithVatTextView.setVisibility(showAmountAndAmountWithVat ? View.VISIBLE : View.GONE);
                amountWithVatEditText.setVisibility(showAmountAndAmountWithVat ? View.VISIBLE : View.GONE);
                discountEditText.setEnabled(false);
                amountEditText.setEnabled(false);

                // Only true when the default quantity itself is zero, since a zero quantity was
                // replaced earlier. Posting delays the focus and keyboard request until the view
                // is attached, and the input method service is taken from the platform's context.
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    quantityEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            quantityEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(quantityEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                } else {
                    // Gives focus to the root view, so no input field takes it and the hidden
                    // keyboard stays hidden.
                    view.requestFocus();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // There is no item at this position, so the dialog closes without binding anything.
            getDialog().dismiss();
        }
    }

    /**
     * Only a RESULT_OK for the pick request changes the item. The product is read from "object" in
     * the returned map and set on the edited item, and any other result leaves the item unchanged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                OrmProduct product = data.unsafeGet("object");
                productItem.setProduct(product);
            }
        }
    }

}
