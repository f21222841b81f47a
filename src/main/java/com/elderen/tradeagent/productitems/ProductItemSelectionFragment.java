/*
 * Builds a list of product items by tapping products in a catalog grid or by scanning barcodes,
 * and keeps that list in a collection shared through the parent's value map. The host fragment
 * embeds a retained grid child, routes camera and scanner events into item creation or quantity
 * increments, and handles the options menu. The grid runs a stock-aware query whose filters come
 * from preferences that the filter dialog writes. It redraws and flips only the visible card of a
 * product whenever the shared collection changes. Preference changes reload or invalidate the grid
 * through observers registered in onResume, and those observers are what link the three classes
 * together.
 */
package com.elderen.tradeagent.productitems;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.WhereClauses;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.product.ProductActivity;
import com.elderen.tradeagent.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.animations.FlipHorizontalAnimation;
import com.elderen.tradeagent.shared.animations.FlipVerticalAnimation;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;
import com.elderen.tradeagent.shared.fragments.BarcodeScannerFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Host fragment. It reads the item collection and the context (organization, price type,
 * warehouse, flags) from its parent's value map under the Fields keys. It attaches
 * ProductListFragment as a child and turns barcode events into entries of the shared collection.
 */
public class ProductItemSelectionFragment extends OrmFragment {
    /**
     * Index of the chosen layout, with 0 as the default. ProductListFragment compares it with the
     * view factory's LIST_MODE to pick the flip direction. Every preference key here is prefixed
     * with this class name.
     */
    public static final OrmPreference.OrmIntPreference ViewMode = new OrmPreference.OrmIntPreference(ProductItemSelectionFragment.class.getName() + ":viewMode", 0);
    /**
     * Toggled from the options menu. The observer registered in onResume invalidates the grid
     * whenever it changes.
     */
    public static final OrmPreference.OrmBooleanPreference OpenProductImageOnClick = new OrmPreference.OrmBooleanPreference(ProductItemSelectionFragment.class.getName() + ":openProductImageOnClick", true);

    /**
     * Read by the stock query. When true, only groups and products with a positive stock total
     * remain. Each change reloads the grid adapter.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference(ProductItemSelectionFragment.class.getName() + ":filter:show_only_in_stock", false);
    /**
     * Chooses the stock cutoff: Today uses the current moment and Period uses
     * FilterInStockPeriodTo. A null value also falls back to the current moment.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterInStockPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, ProductItemSelectionFragment.class.getName() + ":filter:in_stock_period", OrmPeriod.Today);
    /**
     * End of the custom period. The filter dialog stores the last millisecond of the picked day
     * here, and null means no period condition when Period is chosen.
     */
    public static final OrmPreference.OrmDateTimePreference FilterInStockPeriodTo = new OrmPreference.OrmDateTimePreference(ProductItemSelectionFragment.class.getName() + ":filter:in_stock_period_to", null);

    /**
     * The scanner dialog is kept in this fragment's own value map, so one instance is reused and
     * its visibility can be checked on back and on each scan.
     */
    private BarcodeScannerFragment getBarcodeScannerFragment() {
        return getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment barcodeScannerFragment) {
        setValue("barcodeScannerFragment", barcodeScannerFragment);
    }

    /**
     * Set once in onCreate, when the grid child is first created. It stays null before that.
     */
    private ProductListFragment getProductListFragment() {
        return getValue("productListFragment");
    }

    private void setProductListFragment(ProductListFragment productListFragment) {
        setValue("productListFragment", productListFragment);
    }

    /**
     * Read from the parent's values, so the screen that opened this fragment and the nested grid
     * work on the same collection instance and see each other's changes.
     */
    private OrmCollection<ProductItem> getProductItemList() {
        return getParentValue(Fields.ProductItemList);
    }

    private void setProductItemList(OrmCollection<ProductItem> productItemList) {
        setParentValue(Fields.ProductItemList, productItemList);
    }

    private OrmOrganization getOrganization() {
        return getParentValue(Fields.Organization);
    }

    private OrmPriceType getPriceType() {
        return getParentValue(Fields.PriceType);
    }

    private OrmWarehouse getWarehouse() {
        return getParentValue(Fields.Warehouse);
    }

    /**
     * Currency, the warehouse-edit flag and the VAT flag are read from this fragment's own values.
     * The other context values come from the parent's values.
     */
    private OrmCurrency getCurrency() {
        return getValue(Fields.Currency);
    }

    private String getToolbarTitle() {
        return getParentValue(Fields.ToolbarTitle);
    }

    /**
     * The boolean accessors return false when their key has no value.
     */
    private boolean isProductInStockEnabled() {
        return getParentValue(Fields.IsProductInStockEnabled, false);
    }

    private boolean isAllowEditProductItemPrice() {
        return getParentValue(Fields.IsAllowEditProductItemPrice, false);
    }

    private boolean isAllowEditProductItemManualDiscount() {
        return getParentValue(Fields.IsAllowEditProductItemManualDiscount, false);
    }

    private boolean isAllowEditWarehouse() {
        return getValue(Fields.IsAllowEditWarehouse, false);
    }

    /**
     * Decides whether prices fetched for scanned items, and their amounts, include VAT.
     * ProductListFragment reads the same key through getParentValue for tapped items.
     */
    private boolean isAmountIncludeVat() {
        return getValue(Fields.IsAmountIncludeVat, false);
    }

    //region Events

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu holds the filter, view mode, image-on-click, scan and clear actions
        // handled in onOptionsItemSelected.
        inflater.inflate(R.menu.product_item_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The scan action is shown only when the platform reports camera hardware. The checkbox is
        // re-synced with the stored preference each time the menu is prepared.
        menu.findItem(R.id.menu_action_scan).setVisible(ElderenPlatform.instance().isHasCameraHardware());
        menu.findItem(R.id.menu_open_product_image_on_click).setChecked(OpenProductImageOnClick.get());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The filter, scan and clear actions act and then fall through to the base handler's
        // result. The view-mode and image-toggle actions return true straight away.
        int id = item.getItemId();
        if (id == R.id.menu_action_filter) {
            this.showDialog(FilterDialog.newInstance());
        }

        if (id == R.id.menu_view_mode && getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            builder.setTitle(R.string.action_view_mode);
            // The chosen row index, 0 or 1, is written straight to ViewMode. The observer
            // registered in onResume then invalidates the grid.
            builder.setSingleChoiceItems(new String[]{"Горизонтальный", "Вертикальный"}, ViewMode.get(), (dialog, i) -> ViewMode.set(i));
            builder.show();
            return true;
        }

        if (id == R.id.menu_open_product_image_on_click) {
            // The check state is flipped by hand and then saved. Saving fires the preference
            // observer, which redraws the cards.
            item.setChecked(!item.isChecked());
            OpenProductImageOnClick.set(item.isChecked());
            return true;
        }

        if (id == R.id.menu_action_scan) {
            // Created lazily on the first scan request and reused for later ones.
            if (getBarcodeScannerFragment() == null)
                setBarcodeScannerFragment(new BarcodeScannerFragment());
            this.showDialog(getBarcodeScannerFragment());
        }

        // Empties the shared collection for every holder of it, including the parent screen.
        if (id == R.id.menu_action_clear)
            getProductItemList().clear();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back handling tries the base handler first, then a visible scanner dialog, then the grid
        // child. The first one that consumes the event ends the chain, and false is returned only
        // when none of them did.
        boolean result = super.onBackPressed();
        if (!result) {
            if (getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible()) {
                getBarcodeScannerFragment().onBackPressed();
                result = true;
            }
        }
        if (!result)
            return getProductListFragment() != null && getProductListFragment().onBackPressed();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // When the parent supplied no collection, an empty one is created and stored back in the
        // parent values, so later reads by this fragment and by the grid return it.
        if (getProductItemList() == null)
            setProductItemList(new OrmCollection<>());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The grid child is added only when none is stored yet. On later calls the transaction
        // stays empty and nothing is committed. setRetainInstance keeps the grid instance across
        // configuration changes.
        if (getProductListFragment() == null) {
            ProductListFragment fragment = new ProductListFragment();
            fragment.setRetainInstance(true);
            setProductListFragment(fragment);
            transaction.replace(R.id.list_container, getProductListFragment(), "productListFragment");
        }
        if (!transaction.isEmpty()) {
            // Executing pending transactions right away attaches the grid before onCreate returns,
            // instead of at a later point. Allowing state loss avoids an exception if state has
            // already been saved.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The generic list layout is the outer frame. The selection layout is inflated separately
        // and placed into its content_container.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View fragment = inflater.inflate(R.layout.fragment_product_item_selection, container, false);
        if (fragment != null)
            ((ViewGroup) rootView.findViewById(R.id.content_container)).addView(fragment);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, and onPause unregisters it. Scans that arrive while this
        // fragment is paused are therefore not handled here.
        ElderenPlatform.instance().getEventBus().register(this);

        // Both view preferences only change how cards are drawn, so the grid is invalidated rather
        // than reloaded. This is skipped when the grid or its adapter does not exist yet.
        registerObserver(ViewMode, (OrmValueObserver<Integer>) (oldValue, newValue) -> {
            ProductListFragment fragment = getProductListFragment();
            if (fragment != null && fragment.getAdapter() != null)
                fragment.invalidate();
        });
        registerObserver(OpenProductImageOnClick, (OrmValueObserver<Boolean>) (oldValue, newValue) -> {
            ProductListFragment fragment = getProductListFragment();
            if (fragment != null && fragment.getAdapter() != null)
                fragment.invalidate();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    //endregion

    //region Helpers

    public ProductItem findProductItem(OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        // Scans the collection's update map and keeps the most recently updated item whose product
        // hash equals the given product's hash. The feature is compared only when both the
        // argument and the item have one, so a null feature on either side matches. Returns null
        // when no entry matches or the map is empty.
        ProductItem productItem = null;
        DateTime productItemDate = null;

        for (Map.Entry<ProductItem, DateTime> entry : getProductItemList().getUpdateMap().entrySet()) {

            ProductItem item = entry.getKey();
            DateTime value = entry.getValue();

            if (item == null || item.getProduct() == null)
                continue;

            // Matching compares hashCode values of the model objects rather than calling equals.
            boolean isMatched = product.hashCode() == item.getProduct().hashCode();

            if (isMatched)
                if (feature != null && item.getFeature() != null)
                    isMatched = feature.hashCode() == item.getFeature().hashCode();

            if (isMatched) {

                // The comparison is a strict isAfter, so a tie keeps the entry seen first.
                // Example: two matches of product P stamped 10:00 and 10:05 return the 10:05 item.
                if (productItemDate == null || value.isAfter(productItemDate)) {
                    productItemDate = value;
                    productItem = item;
                }
            }
        }

        return productItem;
    }

    //endregion

    //region Barcode

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived onDataReceived) {
        // Data from scanner hardware is wrapped in the camera event type, so both sources share
        // one handler.
        this.onCameraBarcodeScanned(new OnCameraBarcodeScanned(onDataReceived.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned e) {

        try {

            // A scan is dropped while this screen's dialog fragment is visible, unless that dialog
            // is the camera scanner the scan comes from.
            OrmDialogFragment fragment = getDialogFragment();
            if (fragment != null && fragment.isVisible() && fragment != getBarcodeScannerFragment())
                return;

            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
            String barcode = e.getBarcode();

            // A null or empty barcode is ignored without a message. Unparseable codes, or codes
            // that resolve to no product, show a not-found message that includes the code.
            if (barcode == null || barcode.isEmpty())
                return;

            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);
            if (parseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }

            BarcodeHelper.ProductParseResult productBarcodeParseResult = parseResult.getProductBarcodeParseResult();
            if (productBarcodeParseResult == null || productBarcodeParseResult.getProduct() == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }

            OrmProduct product = productBarcodeParseResult.getProduct();
            OrmProductFeature feature = productBarcodeParseResult.getFeature();
            OrmProductUnit unit = productBarcodeParseResult.getUnit();
            // Falls back to the product's own unit when the barcode carries no unit.
            if (product != null && unit == null)
                unit = product.getUnit();
            OrmProductSeries series = productBarcodeParseResult.getSeries();
            OrmSerialNumber serialNumber = productBarcodeParseResult.getSerialNumber();


            // A match on product, feature, unit and serial number decides between adding a new
            // item and raising the quantity of the existing one.
            ProductItem productItem = ProductItem.findProductItem(getProductItemList(),
                    product,
                    feature,
                    unit,
                    serialNumber);

            if (productItem == null) {
                productItem = new ProductItem();
                productItem.setId(UUID.randomUUID());
                productItem.setProduct(product);
                productItem.setFeature(feature);
                productItem.setUnit(unit);
                // A new item takes its VAT rate, warehouse and price type from the current
                // context. Its price is fetched for that price type using the VAT flag.
                productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), product));
                productItem.setSeries(series);
                productItem.setSerialNumber(serialNumber);
                productItem.setWarehouse(getWarehouse());
                productItem.setPriceType(getPriceType());
                productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));
                // Products tracked by serial number start at 1, since each scan is one serial.
                // Other products start at the configured default quantity.
                productItem.setQuantity(OrmDecimal.valueOf(product.isUseSerialNumbers() ? 1 : OrmPreferences.DefaultProductItemQuantity.get()));

                // The amount is computed before the price check, so the item is complete by the
                // time it is added.
                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                // An item priced at zero or below is not added, unless the preference allows
                // editing prices. Example: a fetched price of 0 with that preference off shows the
                // price-type message and leaves the collection unchanged.
                if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Adding to the shared collection notifies the grid's list observer, which redraws
                // and flips the product's card if it is on screen.
                getProductItemList().add(productItem);

                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
            } else {
                // For serial-numbered products a repeat scan of the same item keeps the quantity
                // at 1. For other products each scan adds one, for example 3 becomes 4, and the
                // amount is recomputed.
                if (product.isUseSerialNumbers())
                    productItem.setQuantity(OrmDecimal.ONE);
                else
                    productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));

                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
            }

        } catch (Exception ex) {
            // Any failure, including DAO errors, is printed and reported with a generic
            // cannot-read message. It is not passed on to the event bus.
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }

    //endregion

    //region Classes

    private static final class Fields {
        /**
         * Value-map keys shared by the host, the grid and the filter dialog. The same string
         * reaches the same value whether it is read through getValue or getParentValue.
         */
        static final String ProductItemList = "productItemList";
        static final String Organization = "organization";
        static final String PriceType = "priceType";
        static final String Warehouse = "warehouse";
        static final String IsAllowEditWarehouse = "isAllowEditWarehouse";
        static final String Currency = "currency";
        static final String IsProductInStockEnabled = "isProductInStockEnabled";
        static final String IsAllowEditProductItemPrice = "isAllowEditProductItemPrice";
        static final String IsAllowEditProductItemManualDiscount = "isAllowEditProductItemManualDiscount";
        static final String IsAmountIncludeVat = "isAmountIncludeVat";
        static final String ToolbarTitle = "toolbarTitle";
    }

    /**
     * Catalog grid in which each card shows stock and whether the product already has an item.
     * Tapping adds an item to, or opens an item from, the shared collection that the host also
     * fills from scans.
     */
    public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {

        /**
         * Reads through getParentValue, the same way the host reads this key.
         */
        private OrmCollection<ProductItem> getProductItemList() {
            return getParentValue(Fields.ProductItemList);
        }

        private void setProductItemList(OrmCollection<ProductItem> productItemList) {
            setParentValue(Fields.ProductItemList, productItemList);
        }

        private OrmOrganization getOrganization() {
            return getParentValue(Fields.Organization);
        }

        private OrmPriceType getPriceType() {
            return getParentValue(Fields.PriceType);
        }

        private void setPriceType(OrmPriceType priceType) {
            setParentValue(Fields.PriceType, priceType);
        }

        private OrmWarehouse getWarehouse() {
            return getParentValue(Fields.Warehouse);
        }

        private void setWarehouse(OrmWarehouse warehouse) {
            setParentValue(Fields.Warehouse, warehouse);
        }

        private boolean isAmountIncludeVat() {
            return getParentValue(Fields.IsAmountIncludeVat, false);
        }

        private boolean isProductInStockEnabled() {
            return getParentValue(Fields.IsProductInStockEnabled, false);
        }

        //region Event

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Uses the parent-supplied title when there is one, otherwise the generic selection
            // title. Groups are shown alongside elements.
            String title = getToolbarTitle();
            setToolbarTitle(title == null ? getString(R.string.msg_product_item_selection) : title);
            setShowGroups(true);
            super.onCreate(savedInstanceState);


            OrmQueryRecyclerAdapter<ProductSelectionItem> adapter = new OrmQueryRecyclerAdapter<ProductSelectionItem>(getActivity(), ProductSelectionItem.class);

            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<ProductSelectionItem, UUID>>() {
                @Override
                public QueryBuilder<ProductSelectionItem, UUID> select(QueryBuilder<ProductSelectionItem, UUID> builder) throws Exception {

                    // Keeps only non-deleted catalog rows. This same where object is reused below
                    // to limit the stock subquery to those rows.
                    Where<ProductSelectionItem, UUID> where = builder.where();
                    where.eq("deleted", false);

                    // With stock enabled, the grid query left-joins a per-product stock subquery.
                    // Every product therefore still appears, with its stock totals or with zeros.
                    if (isProductInStockEnabled()) {

                        ProductSelectionItemDao productSelectionItemDao = ProjectHelper.instance().getDao(ProductSelectionItem.class);
                        ProductInStockDao productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
                        // The subquery yields one row per product, with totals of in_stock and
                        // in_reserve taken over the register rows that pass the conditions below.
                        SubqueryJoinBuilder<OrmProductInStock, UUID> productInStockQueryBuilder = SubqueryJoinBuilder.of(productInStockDao.queryBuilder());
                        productInStockQueryBuilder.subquery();
                        productInStockQueryBuilder.selectRaw("product");
                        productInStockQueryBuilder.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_stock", "in_stock"));
                        productInStockQueryBuilder.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_reserve", "in_reserve"));
                        Where<OrmProductInStock, UUID> productInStockWhere = productInStockQueryBuilder.where();
                        OrmPeriod inStockPeriod = FilterInStockPeriod.get();
                        // Sets the cutoff. Today and a null period use the current moment. Period
                        // uses the stored date and adds no period condition when that date is
                        // null. Example: Period with a stored day-end cutoff sums register rows up
                        // to and including that day.
                        if (inStockPeriod != null) {

                            DateTime inStockPeriodTo = null;
                            if (inStockPeriod.equals(OrmPeriod.Today))
                                inStockPeriodTo = DateTime.now();
                            else if (inStockPeriod.equals(OrmPeriod.Period))
                                inStockPeriodTo = FilterInStockPeriodTo.get();

                            if (inStockPeriodTo != null)
                                productInStockWhere.le("period", inStockPeriodTo);
                        } else
                            productInStockWhere.le("period", DateTime.now());

                        // When overall stock is off, rows are limited to the context warehouse, or
                        // to rows with no warehouse when the context has none. When it is on,
                        // every warehouse is summed.
                        if (!OrmPreferences.ShowOverallProductInStock.get())
                            if (getWarehouse() != null) {
                                // The period condition may be absent, so and() is added only when
                                // a clause is already on the stack. Conditions then join by AND in
                                // every combination.
                                if (WhereClauses.getClauseStackLevel(productInStockWhere) > 0)
                                    productInStockWhere.and();
                                productInStockWhere.eq("warehouse", getWarehouse());
                            } else {
                                if (WhereClauses.getClauseStackLevel(productInStockWhere) > 0)
                                    productInStockWhere.and();
                                productInStockWhere.isNull("warehouse");
                            }

                        // Limits register rows to products whose ids come from an id subquery that
                        // shares the outer where, so deleted items are excluded.
                        QueryBuilder<ProductSelectionItem, UUID> productSelectionItemQueryBuilder = productSelectionItemDao.queryBuilder();
                        productSelectionItemQueryBuilder.selectColumns("id");
                        productSelectionItemQueryBuilder.setWhere(where);
                        if (WhereClauses.getClauseStackLevel(productInStockWhere) > 0)
                            productInStockWhere.and();
                        productInStockWhere.in("product", productSelectionItemQueryBuilder);
                        productInStockQueryBuilder.groupBy("product");
                        // With the filter on, products whose total in_stock is zero or below are
                        // dropped from the subquery.
                        if (FilterShowOnlyInStock.get())
                            productInStockQueryBuilder.having(String.format(Locale.getDefault(), "total(%s) > 0", "in_stock"));

                        // Selects all product columns plus the stock columns. ifnull turns
                        // products without a joined stock row into 0, and price is fixed at 0 in
                        // the query.
                        builder.selectRaw(
                                "`product`.*",
                                "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
                                "ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve",
                                "0 as price");
                        ((SubqueryJoinBuilder<ProductSelectionItem, UUID>) builder).join(
                                "`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`",
                                productInStockQueryBuilder,
                                QueryBuilder.JoinType.LEFT,
                                QueryBuilder.JoinWhereOperation.AND);
                        // Grouping by id keeps one row per product. When the filter is on, the
                        // HAVING clause keeps every group and only elements with positive stock.
                        builder.groupBy("id");
                        if (FilterShowOnlyInStock.get())
                            builder.having("`product`.`element_type` = 'GROUP' OR total(`product_in_stock`.`in_stock`) > 0");
                    } else {
                        // With stock disabled the same column shape is kept, with both stock
                        // columns and the price fixed at 0.
                        builder.selectRaw("*");
                        builder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_stock"));
                        builder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_reserve"));
                        builder.selectRaw(String.format(Locale.getDefault(), "0 as %s", "price"));
                    }
                    return builder;
                }
            });
            // Searching is delegated to ProductQuerySearchStatement. The view factory receives
            // both view preferences and reads them when binding cards.
            adapter.setSearchingStatement(new ProductQuerySearchStatement<>());
            adapter.setViewFactory(new ProductItemSelectionViewFactory(this, ViewMode, OpenProductImageOnClick));
            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductSelectionItem>() {
                @Override
                public void onClick(ProductSelectionItem item, View view, int position) {

                    // Only ELEMENT rows respond to taps, so a tap on a group adds nothing here.
                    if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {

                        try {
                            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
                            // The lookup ignores feature and unit. A new item gets the product's
                            // own unit and no feature.
                            ProductItem productItem = ProductItem.findProductItem(getProductItemList(), item, null, null);
                            if (productItem == null) {
                                productItem = new ProductItem();
                                productItem.setId(UUID.randomUUID());
                                productItem.setProduct(item);
                                productItem.setFeature(null);
                                productItem.setUnit(item.getUnit());
                                productItem.setWarehouse(getWarehouse());
                                productItem.setPriceType(getPriceType());
                                productItem.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), item));
                                // Tap-created items always start at the default quantity, whether
                                // or not the product uses serial numbers.
                                productItem.setQuantity(OrmDecimal.valueOf(OrmPreferences.DefaultProductItemQuantity.get()));
                                productItem.setPrice(productPriceDao.fetchPrice(productItem, getPriceType(), isAmountIncludeVat()));

                                ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());

                                // Applies the same zero-price rule as scanning, with a shorter
                                // message.
                                if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
                                    return;
                                }

                                getProductItemList().add(productItem);
                            } else {
                                // Tapping a product that already has an item opens the detail
                                // dialog for that item's index in the shared collection, instead
                                // of adding a second item.
                                ProductItemDetailFragment fragment = ProductItemDetailFragment.newInstance(getProductItemList().indexOf(productItem));
                                showDialog(fragment);
                            }
                        } catch (SQLException e) {
                            // Only SQLException is caught here, and it is just printed, so the tap
                            // does nothing visible.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLongClick(ProductSelectionItem item, View view, int position) {
                    // A long press on an element opens the product screen, with the item passed
                    // under the "object" extra.
                    if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                        Bundle extras = new Bundle();
                        BundleHelper.put(getActivity(), extras, "object", item);
                        Intent intent = new Intent(getContext(), ProductActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });
            setAdapter(adapter);

            // Shown when the query returns no rows. Its title and subtitle are built from the
            // grid's title.
            setEmptyAdapter(new DefaultEmptyAdapter() {
                @Override
                public Drawable getIcon() {
                    return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(FontAwesome.Icon.faw_cube).color(getColor()).sizeDp(100);
                }

                @Override
                public String getTitle() {
                    return getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
                }

                @Override
                public String getSubtitle() {
                    return getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered on every resume. Changes to the shared collection drive card redraws
            // through the observer defined below.
            registerObserver((Observable) getProductItemList(), (Object) productItemListObserver);

            // Each filter preference change, written by FilterDialog, reloads the adapter. The
            // reload reruns the select statement with the new values.
            registerObserver(FilterShowOnlyInStock, (OrmValueObserver<Boolean>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
            registerObserver(FilterInStockPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
            registerObserver(FilterInStockPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        }

        //endregion

        //region Helpers

        private ObservableList.ListObserver<ProductItem> productItemListObserver = new ObservableList.ListObserver<ProductItem>() {
            // Redraws only the visible card of the affected product, found by the item id equal to
            // the product's hash code. findViewHolderForItemId returns null for cards that are not
            // laid out, and those cards are skipped.
            @Override
            public void onChange(Collection<ObservableList.Change<ProductItem>> changes) {
                // A changed item, such as one with a new quantity, just rebinds its card in place
                // with no animation.
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {

                        ProductItemSelectionViewFactory.ViewHolder holder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());

                        if (holder != null)
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), getAdapter(), (ProductSelectionItem) getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
                    }
                }
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<ProductItem>> changes) {
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        ProductItemSelectionViewFactory.ViewHolder holder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());
                        if (holder != null) {
                            // The factory's visible management is switched off only for this bind
                            // and restored right after. If the back view is still hidden
                            // afterwards, a flip animation is played on the card.
                            viewFactory.disableVisibleManagment();
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), getAdapter(), (ProductSelectionItem) getAdapter().getItem(holder.getAdapterPosition()), holder, holder.getAdapterPosition());
                            viewFactory.enableVisibleManagment();

                            if (holder.vwBack.getVisibility() == View.GONE) {
                                Animation animation;
                                // LIST_MODE picks the vertical flip and any other value picks the
                                // horizontal one.
                                if (ViewMode.get() == ProductItemSelectionViewFactory.LIST_MODE)
                                    animation = new FlipVerticalAnimation(holder.vwFace, holder.vwBack);
                                else
                                    animation = new FlipHorizontalAnimation(holder.vwFace, holder.vwBack);
                                holder.itemView.startAnimation(animation);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<ProductItem>> changes) {
                ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) getAdapter().getViewFactory();

                for (ObservableList.Change<ProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        // The hash code is widened to long so it matches the id form used on
                        // insert and change.
                        long id = change.value.getProduct().hashCode();

                        ProductItemSelectionViewFactory.ViewHolder holder = (ProductItemSelectionViewFactory.ViewHolder) getCurrentPage().getPageView().getRecyclerView().findViewHolderForItemId(id);

                        if (holder != null) {
                            // If another item for the same product, feature and unit remains, the
                            // card is simply rebound. Otherwise it is rebound with visible
                            // management off and flipped back using the reversed animation.
                            ProductItem item = ProductItem.findProductItem(getProductItemList(), change.value.getProduct(), change.value.getFeature(), change.value.getUnit());
                            if (item != null)
                                getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
                            else {
                                viewFactory.disableVisibleManagment();
                                getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
                                viewFactory.enableVisibleManagment();

                                Animation animation;
                                if (ViewMode.get() == ProductItemSelectionViewFactory.LIST_MODE)
                                    animation = new FlipVerticalAnimation(holder.vwFace, holder.vwBack).reverse();
                                else
                                    animation = new FlipHorizontalAnimation(holder.vwFace, holder.vwBack).reverse();
                                holder.itemView.startAnimation(animation);
                            }
                        }
                    }
                }
            }
        };

        //endregion
    }

    /**
     * Filter editor. Its controls are bound to the dialog's own values, and every edit is written
     * straight to the filter preferences. The grid observes those preferences and reloads, so
     * there is no separate apply step.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static ProductItemSelectionFragment.FilterDialog newInstance() {
            return new ProductItemSelectionFragment.FilterDialog();
        }

        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment switchDateTimeDialogFragment) {
            setValue("datePickerDialog", switchDateTimeDialogFragment);
        }

        private boolean isProductInStockEnabled() {
            return getParentValue(Fields.IsProductInStockEnabled, false);
        }

        /**
         * Backed by the dialog's value map, which onViewCreated fills from the preference.
         */
        public boolean isShowOnlyInStock() {
            return (Boolean) getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean showOnlyInStock) {
            setValue("showOnlyInStock", showOnlyInStock);
        }

        private OrmPeriod getInStockPeriod() {
            return getValue("inStockPeriod");
        }

        private void setInStockPeriod(OrmPeriod inStockPeriod) {
            setValue("inStockPeriod", inStockPeriod);
        }

        private DateTime getInStockPeriodTo() {
            return getValue("inStockPeriodTo");
        }

        private void setInStockPeriodTo(DateTime inStockPeriodTo) {
            setValue("inStockPeriodTo", inStockPeriodTo);
        }

        //region Event

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_item_selection_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The dialog values are seeded from the preferences each time the view is built, so
            // the controls open showing the stored filter.
            setShowOnlyInStock(FilterShowOnlyInStock.get());
            setInStockPeriod(FilterInStockPeriod.get());
            setInStockPeriodTo(FilterInStockPeriodTo.get());


            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());


            OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);
            OrmSpinnerView spInStockPeriod = view.findViewById(R.id.sp_in_stock_period);
            TextInputLayout tilInStockPeriodTo = view.findViewById(R.id.til_in_stock_period_to);
            OrmEditTextView etInStockPeriodTo = view.findViewById(R.id.et_in_stock_period_to);


            // Each toggle is written straight to the preference, which makes the grid reload.
            cbShowOnlyInStock.register(new OrmMapObservable<>(getDataHolder(), "showOnlyInStock"), (oldValue, newValue) -> {
                FilterShowOnlyInStock.set(newValue);
            }, null);
            // All stock-related controls are hidden when stock is disabled for the context.
            cbShowOnlyInStock.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);

            OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            // The spinner offers only Today and Period, whatever list is passed in.
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    List<OrmPeriod> periods = new ArrayList<>();
                    periods.add(OrmPeriod.Today);
                    periods.add(OrmPeriod.Period);
                    return periods;
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter and binding only after the reload completes. onError
            // does nothing, so a failed reload leaves the spinner without an adapter.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spInStockPeriod.setAdapter(periodAdapter);
                    // Choosing Period shows the date field, and any other choice hides it. The
                    // choice is saved to the preference first.
                    spInStockPeriod.register(new OrmMapObservable<>(getDataHolder(), "inStockPeriod"), (oldValue, newValue) -> {
                        FilterInStockPeriod.set((OrmPeriod) newValue);
                        if (newValue != null && newValue.equals(OrmPeriod.Period))
                            tilInStockPeriodTo.setVisibility(View.VISIBLE);
                        else
                            tilInStockPeriodTo.setVisibility(View.GONE);
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Sets the initial date-field visibility before the spinner callback runs.
            if (FilterInStockPeriod.get() != null && FilterInStockPeriod.get().equals(OrmPeriod.Period))
                tilInStockPeriodTo.setVisibility(View.VISIBLE);
            else
                tilInStockPeriodTo.setVisibility(View.GONE);

            // Displays the date through a date formatter and writes each change to the preference.
            etInStockPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "inStockPeriodTo"), (OrmValueObserver<DateTime>) (oldValue, newValue) -> {
                FilterInStockPeriodTo.set(newValue);
            }, new OrmDateFormatter());
            etInStockPeriodTo.setOnClickListener(v -> {

                SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
                // The picker is created on the first click and kept in the dialog's values for
                // reuse. Its options, default date and listener are set again on every click.
                if (datePickerDialog == null) {
                    datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                }

                datePickerDialog.startAtCalendarView();
                datePickerDialog.set24HoursMode(false);
                DateTime defaultValue = FilterInStockPeriodTo.get();
                // Opens at the current moment when no end date is stored.
                if (defaultValue == null)
                    defaultValue = DateTime.now();
                datePickerDialog.setDefaultDateTime(defaultValue.toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clear removes the date from both the preference and the dialog value.
                        // With Period chosen, the query then has no period condition.
                        FilterInStockPeriodTo.set(null);
                        setInStockPeriodTo(null);
                    }

                    @Override
                    public void onPositiveButtonClick(Date date) {

                        // The picked day is moved to its last millisecond, so stock up to the end
                        // of that day counts. Example: 14:30 on a given day becomes 23:59:59.999
                        // of the same day.
                        DateTime period = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterInStockPeriodTo.set(period);
                        setInStockPeriodTo(period);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }
                });

                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_in_stock_period_to");
            });

            // These run last and override the earlier visibility settings. The date field is shown
            // only when stock is enabled and Period is the stored choice.
            spInStockPeriod.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
            tilInStockPeriodTo.setVisibility(isProductInStockEnabled() && OrmPeriod.Period.equals(FilterInStockPeriod.get()) ? View.VISIBLE : View.GONE);
            etInStockPeriodTo.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
        }

        //endregion

    }

    //endregion
}
