/*
 * Shows the product lines of the customer order held by the parent under "object" in a card grid
 * and keeps that grid in step with the order's observable line list. onCreate wires the adapter,
 * the empty state and, when the order is editable, a delete mode and a selection action that opens
 * ProductItemSelectionActivity. onResume subscribes to the platform event bus and attaches the
 * field and list observers, and onPause leaves the bus. A selection result replaces every line
 * through onFragmentResult. Each scanned barcode either adds one to a matching line or builds a
 * new priced line.
 */
package com.elderen.tradeagent.customerorder.customerorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.shared.adapters.CustomerOrderProductItemListResultStatement;
import com.elderen.tradeagent.customerorder.shared.adapters.CustomerOrderProductItemListSortStatement;
import com.elderen.tradeagent.customerorder.shared.viewfactories.CustomerOrderProductItemViewFactory;
import com.elderen.tradeagent.productitems.ProductItemSelectionActivity;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.adapters.DeleteActionAdapter;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class CustomerOrderProductItemListFragment extends OrmGridFragment<OrmCustomerOrder.OrmProductItem> {

    /**
     * Request code sent with the selection activity and matched again in onFragmentResult to
     * recognise its result.
     */
    private static final int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

    /**
     * Read from the parent on every call rather than cached, so all methods here work on the order
     * instance the parent currently holds.
     */
    private OrmCustomerOrder getCustomerOrder() {
        return getParentValue("object");
    }

    @Override
    public void onCreate(Bundle bundle) {
        setHasOptionsMenu(true);
        super.onCreate(bundle);

        // Edit rights are decided once at creation; when canEdit throws SQLException the order is
        // treated as read-only, so neither the delete mode nor the selection action is installed.
        boolean allowEdit;
        try {
            CustomerOrderDao customerOrderDao = (CustomerOrderDao) ProjectHelper.instance()
                    .getDao(OrmCustomerOrder.class);
            allowEdit = customerOrderDao.canEdit(getCustomerOrder());
        } catch (SQLException e) {
            e.printStackTrace();
            allowEdit = false;
        }

        final OrmListRecyclerAdapter<OrmCustomerOrder.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmCustomerOrder.OrmProductItem.class);

        // The argument is ignored and the order's own live list is returned, so every reload shows
        // exactly the lines the order holds at that moment.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCustomerOrder.OrmProductItem>>() {
            @Override
            public List<OrmCustomerOrder.OrmProductItem> select(List<OrmCustomerOrder.OrmProductItem> notUsed) throws Exception {
                return getCustomerOrder().getProductItemList();
            }
        });
        adapter.setViewFactory(new CustomerOrderProductItemViewFactory(this));
        adapter.setSortingStatement(new CustomerOrderProductItemListSortStatement());
        // With sorting off, grid positions equal list indexes, which the observers below rely on
        // when they call notifyItemChanged and notifyItemRemoved with list indexes.
        adapter.getSortingStatement().setEnabled(false);
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCustomerOrder.OrmProductItem>() {
            @Override
            public void onClick(OrmCustomerOrder.OrmProductItem object, View view, int position) {
                // The detail dialog is given the tapped position, not the item, so it addresses
                // the line by its index in the list.
                showDialog(CustomerOrderProductItemDetailFragment.newInstance(position));
            }
        });
        adapter.setResultStatement(new CustomerOrderProductItemListResultStatement(this));

        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.document_customer_order_product_item_plural));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_customer_order_product_item_list_empty_subtitle);
            }
        });

        if (allowEdit) {
            // Removing the selected lines from the order's list fires the list observer's
            // onRemove, which detaches field observers and refreshes the grid; no direct adapter
            // call is needed here.
            setActionModeAdapter(new DeleteActionAdapter(() -> {
                List<OrmCustomerOrder.OrmProductItem> productItemList = getSelectedItems();
                getCustomerOrder().getProductItemList().removeAll(productItemList);
            }));
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.action_selection);
                }

                @Override
                public void onActionClicked() {
                    // Focus is cleared before the current lines are read, presumably so a field
                    // still being edited does not hold an unsaved value when the lines are copied.
                    clearFocus();

                    Bundle arguments = new Bundle();
                    // The current lines are converted with ProductItemDao into the selection
                    // screen's format and sent with the order's organization, price type,
                    // warehouse, currency and VAT mode; in-stock display is on only when the order
                    // has a warehouse, and warehouse editing is always allowed.
                    BundleHelper.put(getActivity(), arguments, "productItemList", ProductItemDao.fromCustomerOrderProductItemList(getCustomerOrder().getProductItemList()));
                    BundleHelper.put(getActivity(), arguments, "organization", getCustomerOrder().getOrganization());
                    BundleHelper.put(getActivity(), arguments, "priceType", getCustomerOrder().getPriceType());
                    BundleHelper.put(getActivity(), arguments, "warehouse", getCustomerOrder().getWarehouse());
                    BundleHelper.put(getActivity(), arguments, "currency", getCustomerOrder().getCurrency());
                    BundleHelper.put(getActivity(), arguments, "isProductInStockEnabled", getCustomerOrder().getWarehouse() != null);
                    BundleHelper.put(getActivity(), arguments, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                    BundleHelper.put(getActivity(), arguments, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
                    BundleHelper.put(getActivity(), arguments, "isAllowEditWarehouse", true);
                    BundleHelper.put(getActivity(), arguments, "isAmountIncludeVat", getCustomerOrder().isAmountIncludeVat());

                    Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                    intent.putExtras(arguments);
                    // The chosen lines come back through onFragmentResult under
                    // FRAGMENT_REQUEST_PRODUCT_SELECTION.
                    startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately and placed inside the table layout's
        // content_container, taking the fragment's enabled state.
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        gridView.setEnabled(isEnabled());
        ViewGroup contentContainer = view.findViewById(R.id.content_container);
        contentContainer.addView(gridView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause limits barcode event handling to the
        // time this fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // The casts choose which registerObserver overload runs: the list passed as List goes with
        // the per-line field observer, the list passed as Observable with the list observer.
        registerObserver((List) getCustomerOrder().getProductItemList(), (Object) productItemFieldObserver);
        registerObserver((Observable) getCustomerOrder().getProductItemList(), (Object) productItemListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Any field change on a line redraws the card at that line's current indexOf position in the
     * order's list.
     */
    private OrmKeyValueObserver<OrmCustomerOrder.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCustomerOrder.OrmProductItem, Object>() {
        @Override
        public void onChange(OrmCustomerOrder.OrmProductItem object, String key, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getCustomerOrder().getProductItemList().indexOf(object));
        }
    };

    /**
     * Maps list changes onto the adapter: onChange redraws each changed index, onInsert attaches
     * the field observer to each new line before reloading, and onRemove detaches it and signals
     * removal per index before reloading.
     */
    private ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                registerObserver(change.value, productItemFieldObserver);
            }
            // The reload reruns the select statement against the order's list; subscribing with
            // DisposableReloadObserver starts it.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> change : changes) {
                unregisterObserver(change.value, productItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
            // A full reload follows the per-index removal notices so the adapter's data matches
            // the list again after several removals.
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    };

    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> object) {
        // An OK result for the selection request replaces all lines: clear fires onRemove for the
        // old lines and addAll fires onInsert for the converted new ones. A null list leaves the
        // order unchanged. Any other result code shows the returned "exception" in a dialog, or
        // prints it when no OrmActivity is attached; a result without an exception does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_REQUEST_PRODUCT_SELECTION: {
                    List productItemList = (List) object.unsafeGet("object");
                    if (productItemList != null) {
                        getCustomerOrder().getProductItemList().clear();
                        getCustomerOrder().getProductItemList().addAll(ProductItemDao.toCustomerOrderProductItemList(productItemList));
                    }
                    break;
                }
            }
        } else {
            Throwable exception = (Throwable) object.unsafeGet("exception");
            if (exception != null) {
                OrmActivity activity = getOrmActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(exception));
                    builder.setNeutralButton(R.string.action_ok, null);

                    builder.show();
                } else {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the list's update map, which pairs each line with a modification time, and returns the
     * most recently modified line whose combined hash of product and feature equals that of the
     * arguments, or null when none matches. For example, with two lines of the same product and
     * feature stamped 10:00 and 10:05, the 10:05 line is returned. The unit argument takes no part
     * in the match.
     */
    public OrmCustomerOrder.OrmProductItem findProductItem(OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        OrmCustomerOrder.OrmProductItem productItem = null;
        DateTime modifyDate = null;

        for (Map.Entry<OrmCustomerOrder.OrmProductItem, DateTime> entry : getCustomerOrder().getProductItemList().getUpdateMap().entrySet()) {
            OrmCustomerOrder.OrmProductItem object = entry.getKey();
            if (object != null
                    && Objects.hashCode(object.getProduct(), object.getFeature()) == Objects.hashCode(product, feature)
                    && (productItem == null || entry.getValue().isAfter(modifyDate))) {
                productItem = entry.getKey();
                modifyDate = entry.getValue();
            }
        }

        return productItem;
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialogFragment = getDialogFragment();
            // Scans are ignored while a dialog such as the line detail is visible, so the grid
            // does not change underneath it.
            if (dialogFragment != null && dialogFragment.isVisible()) {
                return;
            }

            ProjectHelper projectHelper = ProjectHelper.instance();
            CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
            ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);

            // Edit rights are checked again on every scan because the order's state can change
            // after onCreate computed allowEdit.
            if (!customerOrderDao.canEdit(getCustomerOrder())) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            String barcode = event.getBarcode();
            // A null or empty barcode is dropped silently; a barcode that does not parse, or
            // parses without a product, shows the not-found message instead.
            if (barcode == null || barcode.isEmpty()) {
                return;
            }
            BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);
            if (barcodeParseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            BarcodeHelper.ProductParseResult productParseResult = barcodeParseResult.getProductBarcodeParseResult();
            if (productParseResult == null || productParseResult.getProduct() == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            OrmProduct product = productParseResult.getProduct();
            OrmProductFeature feature = productParseResult.getFeature();
            OrmProductUnit unit = productParseResult.getUnit();
            // When the barcode carries no unit the product's own unit is used, so the line lookup
            // and a new line both get a concrete unit.
            if (product != null && unit == null) {
                unit = product.getUnit();
            }
            OrmProductSeries series = productParseResult.getSeries();
            OrmSerialNumber serialNumber = productParseResult.getSerialNumber();

            // A line matches on product, feature, unit and serial number together; a match only
            // has its quantity raised by one and its amount recalculated, otherwise a new line is
            // built.
            OrmCustomerOrder.OrmProductItem productItem = OrmCustomerOrder.OrmProductItem.findProductItem(getCustomerOrder().getProductItemList(), product, feature, unit, serialNumber);
            if (productItem == null) {
                productItem = new OrmCustomerOrder.OrmProductItem();
                productItem.setId(UUID.randomUUID());
                productItem.setProduct(product);
                productItem.setFeature(feature);
                productItem.setUnit(unit);
                productItem.setVatRate(VatRateHelper.fetchVatRate(getCustomerOrder().getOrganization(), productItem.getProduct()));
                productItem.setSeries(series);
                productItem.setSerialNumber(serialNumber);

                // Weighed products start at zero quantity, others at the configured default
                productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()
                        ? 0
                        : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                // The price is fetched for this order and line before the amount is computed,
                // because updateProductItemAmount works from the line's price and quantity and the
                // order's VAT-inclusion flag.
                productItem.setPrice(productPriceDao.fetchPrice(getCustomerOrder(), productItem));
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());

                // A new line priced at zero or below is added only when manual price editing is
                // allowed; otherwise the price-not-found message is shown and the list stays
                // unchanged.
                if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    getCustomerOrder().getProductItemList().add(productItem);
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, getCustomerOrder().isAmountIncludeVat());
            }

            // With the AllowProductReservation constant set, the reserved quantity follows the
            // quantity for both new and incremented lines.
            if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
                productItem.setReserve(productItem.getQuantity());
            }

            // Scrolls the grid to the line so the user sees the line the scan produced.
            scrollTo(productItem);
        } catch (Exception ex) {
            // Any failure during lookup, pricing or list update is printed and reported with the
            // can't-read-barcode message rather than propagated to the event bus.
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG)
                    .show();
        }
    }
}
