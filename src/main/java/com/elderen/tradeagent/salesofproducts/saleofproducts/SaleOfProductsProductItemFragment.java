/*
 * Edits one product row of a sale document inside a dialog, where the row is found by a position
 * argument in the sale document that the parent holds under "object". onViewCreated binds each
 * field of the row to a view through model observables. It loads the feature, unit, serial-number,
 * price-type and warehouse spinner lists asynchronously and attaches observers. Those observers
 * keep price, amounts, discount and the dependent lists in step whenever product, feature, unit,
 * price type, warehouse, quantity, price or discount percentages change. A product is picked in a
 * separate container activity, and its result comes back through onFragmentResult, which writes it
 * into the row. Document editability, preferences, a predefined constant and the organization's
 * VAT use then decide which controls are enabled or visible.
 */
package com.elderen.tradeagent.salesofproducts.saleofproducts;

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

import com.google.common.base.Objects;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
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
 * Элемент строки товаров документа "Реализация товаров и услуг"
 */
public class SaleOfProductsProductItemFragment extends OrmDialogFragment {
    /**
     * Request code passed to startActivityForResult when opening the product picker;
     * onFragmentResult compares against it so only that result is treated as a chosen product.
     */
    private static final int FRAGMENT_REQUEST_PICK_PRODUCT = 1;

    /**
     * Row being edited, taken by reference from the sale document's product list, so every setter
     * called on it changes the document directly. It is assigned only in onViewCreated when the
     * position is valid and stays null otherwise.
     */
    private OrmSaleOfProducts.OrmProductItem productItem;

    /**
     * Creates the dialog with only the row index in its arguments; the sale document itself is not
     * passed and is read later from the parent's "object" value.
     */
    public static SaleOfProductsProductItemFragment newInstance(int position) {
        Bundle args = new Bundle();

        BundleHelper.put(null, args, "position", position);

        SaleOfProductsProductItemFragment fragment = new SaleOfProductsProductItemFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the sale document from the parent's values under "object". It is called again at each
     * use instead of being cached, so every caller sees what the parent holds at that moment.
     */
    private OrmSaleOfProducts getSaleOfProducts() {
        return getParentValue("object");
    }

    /**
     * Row index from the arguments, or -1 when it is absent; onViewCreated treats any negative
     * index as invalid and dismisses the dialog.
     */
    private int getPosition() {
        return getValue("position", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout whose view ids are looked up in onViewCreated; attachToRoot is false
        // because the dialog machinery adds the view itself.
        return inflater.inflate(R.layout.fragment_sale_of_products_product_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All binding happens below in a fixed order: each of steps 1 to 15 registers one field,
        // and only afterwards does the visibility block set enabled and visible states from the
        // document and preferences.
        super.onViewCreated(view, savedInstanceState);

        OrmEditTextView etProduct = view.findViewById(R.id.et_product);
        TextView tvFeature = view.findViewById(R.id.tv_feature);
        OrmSpinnerView spFeature = view.findViewById(R.id.sp_feature);
        OrmSpinnerView spUnit = view.findViewById(R.id.sp_unit);
        TextView tvSerialNumber = view.findViewById(R.id.tv_serial_number);
        OrmSpinnerView spSerialNumber = view.findViewById(R.id.sp_serial_number);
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

        OrmActivity ormActivity = getOrmActivity();

        if (ormActivity != null) {
            // Keeps the soft keyboard hidden when the dialog opens; the quantity step at the end
            // may explicitly show it again for one field.
            ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Guards the row lookup: the index must be non-negative and below the list size. For
        // example, position 3 in a list of 3 rows fails, and the else branch dismisses the dialog.
        if ((getPosition() >= 0) && (getSaleOfProducts() != null) && (getSaleOfProducts().getProductItemList() != null) &&
                (getSaleOfProducts().getProductItemList().size() > getPosition())) {
            // The row object itself is kept, not a copy, so the observers below write straight
            // into the document's list.
            productItem = getSaleOfProducts().getProductItemList().get(getPosition());

            try {
                // The DAOs are fetched once here and captured by the spinner select statements and
                // observers below, which may run long after this method returns.
                final ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);

                ProductFeatureDao productFeatureDao = ProjectHelper.instance().getDao(OrmProductFeature.class);
                ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
                SerialNumberDao serialNumberDao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
                PriceTypeDao priceTypeDao = ProjectHelper.instance().getDao(OrmPriceType.class);
                WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
                final SaleOfProductsDao saleOfProductsDao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);

                Toolbar toolbar = view.findViewById(R.id.toolbar);

                // The title shows the product, or the "unavailable" string when the row has no
                // product yet; the product observer keeps it updated.
                toolbar.setTitle(StringHelper.toString(productItem.getProduct(), R.string.unavailable));
                toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
                toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

                // 1. product
                OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmProduct> productObservable = new OrmModelObservable<>(productItem, "product");

                // Runs when the bound product changes. For a non-null product it clears a feature
                // left over from a different product, rebuilds the feature and warehouse spinner
                // view factories for the new product, and reloads the feature, warehouse and unit
                // lists. It also drops the row's package barcodes when the product really changed,
                // then updates the title and the visibility of the feature controls.
                OrmValueObserver<OrmProduct> productObserver = (oldValue, newValue) -> {
                    if (newValue != null) {
                        if (!newValue.equals(oldValue)) {
                            // The feature is cleared only when the product differs from the old
                            // one, so re-selecting the same product keeps the chosen feature.
                            if (productItem.getFeature() != null) {
                                productItem.setFeature(null);
                            }
                        }

                        ((OrmSpinnerAdapter) spFeature.getAdapter()).setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getSaleOfProducts().getWarehouse())));

                        ((OrmSpinnerAdapter) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));

                        // concatArray subscribes to the three refreshes one after another, in the
                        // order feature, warehouse, unit, rather than all at once.
                        Completable.concatArray(spFeature.refresh(), spWarehouse.refresh(), spUnit.refresh()).subscribe(new DisposableReloadObserver());

                        // при изменении номенклатуры удаляем штрихкоды упаковок строки
                        if (!newValue.equals(oldValue)) {
                            // Package barcodes belong to the old product, so they are removed from
                            // the document's barcode list only on an actual product change, not
                            // when the same product is chosen again.
                            OrmSaleOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(getSaleOfProducts().getPackageBarcodeItemList(), productItem);
                        }
                    }

                    // This runs even when the new product is null, so clearing the product sets
                    // the title back to the "unavailable" string.
                    toolbar.setTitle(StringHelper.toString(newValue, R.string.unavailable));

                    // Feature controls are visible only for a product whose feature option is
                    // anything other than NotUsed; the same check at the visibility block sets the
                    // initial state.
                    if ((productItem.getProduct() != null) && (!productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))) {
                        tvFeature.setVisibility(View.VISIBLE);
                        spFeature.setVisibility(View.VISIBLE);
                    } else {
                        tvFeature.setVisibility(View.GONE);
                        spFeature.setVisibility(View.GONE);
                    }
                };

                // Binds the product field to the text view with no formatter; the product itself
                // is chosen through the click handler below rather than by typing.
                etProduct.register(productObservable, productObserver, null);

                // Opens the product list in selection mode without pagination inside
                // ContainerActivity. The chosen product comes back through onFragmentResult under
                // FRAGMENT_REQUEST_PICK_PRODUCT.
                etProduct.setOnClickListener(v -> {
                    Bundle args = new Bundle();

                    BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_select_product));
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "selection", true);
                    BundleHelper.put(getActivity(), args, "fragmentClasses", ProductListFragment.class.getName());

                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PRODUCT);
                });

                // Long press opens the card of the current product, if any, and hides the keyboard
                // again. Returning true consumes the long click, so the plain click that opens the
                // picker is not triggered as well.
                etProduct.setOnLongClickListener(v -> {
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
                });

                // 2. feature
                final OrmListSpinnerAdapter<OrmProductFeature> featureAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductFeature.class);
                // Returns an empty list when there is no product or the product does not use
                // features. Otherwise it queries the product's features that are in stock on the
                // effective warehouse, which is the row's warehouse or else the document's.
                featureAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductFeature>>() {
                    @Override
                    public List<OrmProductFeature> select(List<OrmProductFeature> queryResults) throws Exception {
                        if ((productItem.getProduct() != null) && (!productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))) {
                            return productFeatureDao.builderByProductWithInStock(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getSaleOfProducts().getWarehouse())).query();
                        }

                        return new ArrayList<>();
                    }
                });
                featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getSaleOfProducts().getWarehouse())));

                // The adapter, binding and validator are attached only in onComplete, after the
                // first load finishes, so the spinner is never bound to an unloaded list.
                featureAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The old listener is removed before setAdapter so that the selection
                        // change caused by replacing the adapter does not reach a previously
                        // attached listener.
                        spFeature.setOnItemSelectedListener(null);
                        // Wraps the list in a nothing-selected adapter so the spinner can show a
                        // row with no feature.
                        spFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(featureAdapter, getActivity(), OrmProductFeature.class));
                        spFeature.register(new OrmModelObservable<>(productItem, "feature"), (oldValue, newValue) -> {
                            // Compares by reference. When the feature changes, the warehouse view
                            // factory is rebuilt for the new feature and the price is fetched
                            // again from the price register for this document and row.
                            if (oldValue != newValue) {
                                // Обновляем список складов
                                ((OrmSpinnerAdapter) spWarehouse.getAdapter()).setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), (OrmProductFeature) newValue));

                                // Without a product there is nothing to price, so the price is
                                // left as it is.
                                if (productItem.getProduct() != null) {
                                    try {
                                        productItem.setPrice(productPriceDao.fetchPrice(getSaleOfProducts(), productItem));
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, null);

                        // Rejects a feature if another row of the document already has the same
                        // product with a non-null feature. The two pairs are compared through
                        // Guava Objects.hashCode of (product, feature). For example, if row A
                        // holds product P with feature F and this row picks F for P, the hashes
                        // match, a toast names the feature and validation fails.
                        spFeature.getController().addValueValidator(new CatalogValidator<OrmProductFeature>() {
                            @Override
                            public ValidationResult validate(OrmProductFeature feature) {
                                for (OrmSaleOfProducts.OrmProductItem item: getSaleOfProducts().getProductItemList()) {
                                    // к равенству делает 2 проверки: product и feature
                                    long itemHashCode = Objects.hashCode(item.getProduct(), item.getFeature());
                                    long productItemHashCode = Objects.hashCode(productItem.getProduct(), feature);

                                    // The row being edited is skipped by reference, and rows
                                    // without a feature are never treated as duplicates.
                                    if ((item != productItem) && (itemHashCode == productItemHashCode) && (item.getFeature() != null)) {
                                        Toast.makeText(getActivity(), getString(R.string.format_msg_product_with_feature_exist, StringHelper.toString(feature)), Toast.LENGTH_LONG).show();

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

                // 3. unit
                final OrmListSpinnerAdapter<OrmProductUnit> unitAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmProductUnit.class);
                // The unit list is empty until a product is set; after that it holds the product's
                // own units.
                unitAdapter.setSelectStatement(new OrmSelectStatement<List<OrmProductUnit>>() {
                    @Override
                    public List<OrmProductUnit> select(List<OrmProductUnit> queryResults) throws Exception {
                        if (productItem.getProduct() == null) {
                            return new ArrayList<>();
                        } else {
                            return productUnitDao.builderForProduct(productItem.getProduct()).query();
                        }
                    }
                });
                unitAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmProductUnit>());

                unitAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spUnit.setOnItemSelectedListener(null);
                        spUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(unitAdapter, getActivity(), OrmProductUnit.class));
                        // Any unit change, without comparing old and new values, fetches the price
                        // again, since the register price is looked up for the row as a whole.
                        spUnit.register(new OrmModelObservable<>(productItem, "unit"), (oldValue, newValue) -> {
                            try {
                                productItem.setPrice(productPriceDao.fetchPrice(getSaleOfProducts(), productItem));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

                // 4. serialNumber
                final OrmListSpinnerAdapter<OrmSerialNumber> serialNumberAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmSerialNumber.class);
                // Serial numbers are listed only for the current product; with no product the list
                // is empty.
                serialNumberAdapter.setSelectStatement(new OrmSelectStatement<List<OrmSerialNumber>>() {
                    @Override
                    public List<OrmSerialNumber> select(List<OrmSerialNumber> queryResults) throws Exception {
                        if (productItem.getProduct() == null) {
                            return new ArrayList<>();
                        }

                        return serialNumberDao.builderForProduct(productItem.getProduct()).query();
                    }
                });
                serialNumberAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmSerialNumber>());

                serialNumberAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spSerialNumber.setOnItemSelectedListener(null);
                        spSerialNumber.setAdapter(new OrmNothingSelectedSpinnerAdapter(serialNumberAdapter, getActivity(), OrmSerialNumber.class));
                        // Plain binding with no observer: choosing a serial number recalculates
                        // nothing.
                        spSerialNumber.register(new OrmModelObservable<>(productItem, "serial_number"), null, null);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

                // 5. priceType
                final OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
                // All price types from the default query, independent of the product.
                priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                    @Override
                    public List<OrmPriceType> select(List<OrmPriceType> queryResults) throws Exception {
                        return priceTypeDao.defaultBuilder().query();
                    }
                });
                priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPriceType>());

                priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spPriceType.setOnItemSelectedListener(null);

                        // When the preference allows changing prices, the adapter gets the "not
                        // selected" text and a true flag so that, as the comment says, the price
                        // type may be left empty. Otherwise the plain nothing-selected adapter is
                        // used.
                        boolean canChangePrice = OrmPreferences.AllowProductItemChangePrice.get();

                        if (canChangePrice) {
                            // spinner c возможностью НЕ выбирать тип цен
                            spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(
                                    priceTypeAdapter, getActivity(), OrmPriceType.class, getString(R.string.msg_not_selected), true
                            ));
                        } else {
                            // spinner БЕЗ возможности НЕ выбирать тип цен
                            spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class));
                        }

                        // When the price type changes to a different non-null value, the user is
                        // asked whether to recalculate. Only "Yes" fetches the price again and
                        // refreshes the discount; "No" keeps the old price while the new price
                        // type stays on the row. The activity check is needed because the dialog
                        // builder requires it.
                        spPriceType.register(new OrmModelObservable<>(productItem, "price_type"), (oldValue, newValue) -> {
                            if ((newValue != null) && (oldValue != newValue) && (getActivity() != null)) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

                                alertDialogBuilder.setCancelable(true);
                                alertDialogBuilder.setTitle(R.string.msg_attention);
                                alertDialogBuilder.setMessage(R.string.msg_question_recalculate_prices);
                                alertDialogBuilder.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                    try {
                                        productItem.setPrice(productPriceDao.fetchPrice(getSaleOfProducts(), productItem));
                                        // The discount field is computed rather than bound to a
                                        // row field, so it is refreshed explicitly after the price
                                        // changes.
                                        etDiscount.refresh().subscribe(new DisposableReloadObserver());
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(R.string.action_no, null);
                                alertDialogBuilder.show();

                            }
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // 6. warehouse
                final OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
                warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                    @Override
                    public List<OrmWarehouse> select(List<OrmWarehouse> queryResults) throws Exception {
                        // Lists the warehouses where the current product is in stock.
                        return warehouseDao.builderForProductInStock(productItem.getProduct()).query();
                    }
                });
                warehouseAdapter.setViewFactory(new WarehouseWithInStockSpinnerViewFactory(productItem.getProduct(), productItem.getFeature()));

                warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        spWarehouse.setOnItemSelectedListener(null);
                        spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));
                        // A warehouse change alters the effective warehouse used for feature
                        // stock. The feature view factory is therefore rebuilt and the feature
                        // spinner refreshed, so the stock shown per feature follows the new
                        // warehouse.
                        spWarehouse.register(new OrmModelObservable<>(productItem, "warehouse"), (oldValue, newValue) -> {
                            // Обновляем список характеристик
                            featureAdapter.setViewFactory(new FeatureWithInStockSpinnerViewFactory(productItem.getProduct(), Utils.firstNonNull(productItem.getWarehouse(), getSaleOfProducts().getWarehouse())));
                            spFeature.refresh().subscribe(new DisposableReloadObserver());
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

                // 7. quantity
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                }

                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmDecimal> quantityObservable = new OrmModelObservable<>(productItem, "quantity");
                // Quantity, price and both discount percentages share this pattern: the row's
                // amounts are recalculated by updateProductItemAmount using the document's
                // VAT-included flag, then the computed discount field is refreshed because nothing
                // else updates it.
                final OrmValueObserver<OrmDecimal> quantityObserver = (oldValue, newValue) -> {
                    OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(productItem, getSaleOfProducts().isAmountIncludeVat());
                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                };
                final OrmDecimalFormatter quantityFormatter = new OrmDecimalFormatter();

                etQuantity.register(quantityObservable, quantityObserver, quantityFormatter);

                // 8. price
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmCurrencyNumber> priceObservable = new OrmModelObservable<>(productItem, "price");
                final OrmValueObserver<OrmCurrencyNumber> priceObserver = (oldValue, newValue) -> {
                    OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(productItem, getSaleOfProducts().isAmountIncludeVat());
                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                };
                // The currency is taken from the document each time a value is formatted, so a
                // later currency change on the document is picked up; the discount, VAT amount and
                // amount formatters work the same way.
                final OrmCurrencyFormatter priceFormatter = new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getSaleOfProducts().getCurrency();
                    }
                };

                etPrice.register(priceObservable, priceObserver, priceFormatter);

                // 9. autoDiscountPercent
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmDecimal> autoDiscountPercentObservable = new OrmModelObservable<>(productItem, "auto_discount_percent");
                // The auto discount field is disabled in the visibility block, so this observer
                // runs only when the value changes in the model rather than through typing.
                final OrmValueObserver<OrmDecimal> autoDiscountPercentObserver = (oldValue, newValue) -> {
                    OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(productItem, getSaleOfProducts().isAmountIncludeVat());
                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                };
                final OrmPercentFormatter autoDiscountPercentFormatter = new OrmPercentFormatter();

                etAutoDiscountPercent.register(autoDiscountPercentObservable, autoDiscountPercentObserver, autoDiscountPercentFormatter);

                // 10. manualDiscountPercent
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmDecimal> manualDiscountPercentObservable = new OrmModelObservable<>(productItem, "manual_discount_percent");
                final OrmValueObserver<OrmDecimal> manualDiscountPercentObserver = (oldValue, newValue) -> {
                    OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(productItem, getSaleOfProducts().isAmountIncludeVat());
                    etDiscount.refresh().subscribe(new DisposableReloadObserver());
                };
                final OrmPercentFormatter manualDiscountPercentFormatter = new OrmPercentFormatter();

                etManualDiscountPercent.register(manualDiscountPercentObservable, manualDiscountPercentObserver, manualDiscountPercentFormatter);
                // The manual discount is held as a fraction and must lie in [0, 1): 0.15 passes,
                // while 1 (a full discount) and -0.05 fail.
                etManualDiscountPercent.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
                    @Override
                    public ValidationResult validate(OrmDecimal value) {
                        return ValidationResult.newInstance((value.compareTo(OrmDecimal.ZERO) >= 0) && (value.compareTo(OrmDecimal.ONE) < 0), null);
                    }
                });

                // 11. discount
                final OrmComputedObservable<OrmCurrencyNumber> discountObservable = new OrmComputedObservable<OrmCurrencyNumber>() {
                    @Override
                    public OrmCurrencyNumber get() {
                        return OrmSaleOfProducts.OrmProductItem.fetchDiscount(productItem, getSaleOfProducts().isAmountIncludeVat());
                    }
                };
                final OrmCurrencyFormatter discountFormatter = new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getSaleOfProducts().getCurrency();
                    }
                };

                etDiscount.register(discountObservable, null, discountFormatter);

                // 12. vatRate
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmVatRate> vatRateObservable = new OrmModelObservable<>(productItem, "vat_rate");
                // The VAT rate is shown through an enumeration formatter; the field is disabled
                // below, so it is display-only here.
                final OrmEnumerationFormatter vatRateFormatter = new OrmEnumerationFormatter<OrmVatRate>();

                etVatRate.register(vatRateObservable, null, vatRateFormatter);

                // 13. vatAmount
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmCurrencyNumber> vatAmountObservable = new OrmModelObservable<>(productItem, "vat_amount");
                final OrmCurrencyFormatter vatAmountFormatter = new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getSaleOfProducts().getCurrency();
                    }
                };

                etVatAmount.register(vatAmountObservable, null, vatAmountFormatter);

                // The label says whether the VAT amount is included in the row amounts. It is
                // chosen once at creation from the document flag, the same flag the amount
                // recalculation uses.
                if (getSaleOfProducts().isAmountIncludeVat()) {
                    tvVatAmount.setText(R.string.field_vat_include);
                } else {
                    tvVatAmount.setText(R.string.field_vat_not_include);
                }

                // 14. amount
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmCurrencyNumber> amountObservable = new OrmModelObservable<>(productItem, "amount");
                final OrmCurrencyFormatter amountFormatter = new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getSaleOfProducts().getCurrency();
                    }
                };

                etAmount.register(amountObservable, null, amountFormatter);

                // 15. amountWithVat
                final OrmModelObservable<OrmSaleOfProducts.OrmProductItem, OrmCurrencyNumber> amountWithVatObservable = new OrmModelObservable<>(productItem, "amount_with_vat");
                final OrmCurrencyFormatter amountWithVatFormatter = new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return getSaleOfProducts().getCurrency();
                    }
                };

                etAmountWithVat.register(amountWithVatObservable, null, amountWithVatFormatter);

                // visibility
                boolean canEdit = true;

                if ((getSaleOfProducts() != null) && (!saleOfProductsDao.canEdit(getSaleOfProducts()))) {
                    canEdit = false;
                }

                // Sets the initial visibility of the feature controls; afterwards the product
                // observer keeps it in step with product changes.
                if ((productItem.getProduct() != null) && (!productItem.getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed))) {
                    tvFeature.setVisibility(View.VISIBLE);
                    spFeature.setVisibility(View.VISIBLE);
                } else {
                    tvFeature.setVisibility(View.GONE);
                    spFeature.setVisibility(View.GONE);
                }

                // The serial number controls are shown only when the predefined reservation
                // constant is on and the product tracks serial numbers.
                boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
                // резервирование разрешено и для номенклатуры включен учет по СН
                boolean hasSerialNumber = (allowProductReservation && (productItem.getProduct() != null) && (productItem.getProduct().isUseSerialNumbers()));
                // не даем выбирать при запрете редактирования и для подарочных сертификатов
                boolean canSerialNumber = (canEdit && hasSerialNumber && !((productItem.getProduct().getType() != null) && (productItem.getProduct().getType().equals(OrmProductType.GiftCard))));
                // VAT rate fields are hidden for organizations that do not use VAT. The VAT amount
                // and amount-with-VAT fields also need a rate that is set and is not NoVat, since
                // no VAT is calculated without one.
                boolean isUseVat = VatRateHelper.isUseVat(getSaleOfProducts().getOrganization());
                boolean canVatAmount = (isUseVat && (productItem.getVatRate() != null) && (!productItem.getVatRate().equals(OrmVatRate.NoVat)));

                etProduct.setEnabled(canEdit);
                spFeature.setEnabled(canEdit);
                spUnit.setEnabled(canEdit);
                tvSerialNumber.setVisibility(hasSerialNumber ? View.VISIBLE : View.GONE);
                spSerialNumber.setVisibility(hasSerialNumber ? View.VISIBLE : View.GONE);
                spSerialNumber.setEnabled(canSerialNumber);
                // Price type and price each need both document editability and their own
                // preference; the same preference that governs price editing also chose the price
                // type adapter variant above.
                spPriceType.setEnabled(canEdit && OrmPreferences.AllowProductItemChangePriceType.get());
                spWarehouse.setEnabled(canEdit);
                etQuantity.setEnabled(canEdit);
                etPrice.setEnabled(canEdit && OrmPreferences.AllowProductItemChangePrice.get());
                // The auto discount, VAT rate, VAT amount, amount-with-VAT, discount and amount
                // fields are always disabled, because their values come from calculations or the
                // product.
                etAutoDiscountPercent.setEnabled(false);
                // Focusability follows only the manual discount preference, independent of
                // canEdit, so when manual discounts are disallowed the field cannot even take
                // focus.
                etManualDiscountPercent.setFocusable(OrmPreferences.AllowProductItemManualDiscount.get());
                etManualDiscountPercent.setFocusableInTouchMode(OrmPreferences.AllowProductItemManualDiscount.get());
                etManualDiscountPercent.setEnabled(canEdit && OrmPreferences.AllowProductItemManualDiscount.get());
                etVatRate.setEnabled(false);
                tvVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
                etVatRate.setVisibility(isUseVat ? View.VISIBLE : View.GONE);
                etVatAmount.setEnabled(false);
                // расчет в случае отсутствия ставки НДС не идет
                tvVatAmount.setVisibility(canVatAmount ? View.VISIBLE : View.GONE);
                etVatAmount.setVisibility(canVatAmount ? View.VISIBLE : View.GONE);
                etAmountWithVat.setEnabled(false);
                // расчет в случае отсутствия ставки НДС не идет
                tvAmountWithVat.setVisibility(canVatAmount ? View.VISIBLE : View.GONE);
                etAmountWithVat.setVisibility(canVatAmount ? View.VISIBLE : View.GONE);
                etDiscount.setEnabled(false);
                etAmount.setEnabled(false);

                // Quantity is still zero here only if the default quantity preference was itself
                // zero, since step 7 already replaced a zero quantity. In that case the cursor
                // goes straight to the quantity field.
                if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) == 0) {
                    // задержка для работы keyboard
                    etQuantity.post(() -> {
                        etQuantity.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputMethodManager.showSoftInput(etQuantity, InputMethodManager.SHOW_IMPLICIT);
                    });
                } else {
                    // Otherwise the root view takes focus so no text field grabs it and opens the
                    // keyboard.
                    view.requestFocus();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        } else {
            // With no valid row to edit, the dialog closes at once.
            getDialog().dismiss();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (requestCode == FRAGMENT_REQUEST_PICK_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                productItem.setProduct((OrmProduct) data.unsafeGet("object"));
            }
        }
    }
}
