/*
 * Shows the product lines of a sale-of-products document in a card grid and lets the user change
 * them through a selection activity, barcode scans and bulk delete. The document is read from the
 * parent's "object" value, and the adapter lists that document's live product item list. Observers
 * registered in onResume redraw or reload the grid whenever a line or the list changes. Scans
 * arrive over the platform event bus only between onResume and onPause. Each scan is parsed,
 * matched to an existing line or turned into a new one, and then written back into the same list,
 * which the observers pick up.
 */
package com.elderen.tradeagent.salesofproducts.saleofproducts;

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
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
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
import com.elderen.tradeagent.productitems.ProductItemSelectionActivity;
import com.elderen.tradeagent.salesofproducts.shared.adapters.SaleOfProductsProductItemListResultStatement;
import com.elderen.tradeagent.salesofproducts.shared.adapters.SaleOfProductsProductItemListSortStatement;
import com.elderen.tradeagent.salesofproducts.shared.viewfactories.SaleOfProductsProductItemViewFactory;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.adapters.DeleteActionAdapter;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class SaleOfProductsProductItemListFragment extends OrmGridFragment<OrmSaleOfProducts.OrmProductItem> {

	/**
	 * Request code for the product selection activity; onFragmentResult only accepts a selection
	 * result when this code comes back.
	 */
	private final static int FRAGMENT_REQUEST_PRODUCT_SELECTION = 1;

	/**
	 * The document is fetched from the parent on every call rather than held in a field, so every
	 * method below works on whatever object the parent currently holds.
	 */
	private OrmSaleOfProducts getSaleOfProducts() {
		return getParentValue("object");
	}

	/**
	 * Whenever any field of a line changes, redraws that line at its current index in the
	 * document's product item list.
	 */
	private OrmKeyValueObserver<OrmSaleOfProducts.OrmProductItem, Object> productItemFieldObserver =
			new OrmKeyValueObserver<OrmSaleOfProducts.OrmProductItem, Object>() {

				@Override
				public void onChange(OrmSaleOfProducts.OrmProductItem object, String key, Object oldValue, Object newValue) {
					getAdapter().notifyItemChanged(getSaleOfProducts().getProductItemList().indexOf(object));
				}
			};

	/**
	 * The list observer keeps the adapter in step with the product item list: plain changes redraw
	 * by index, inserts and removes also reload the whole adapter.
	 */
	private ObservableList.ListObserver<OrmSaleOfProducts.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmSaleOfProducts.OrmProductItem>() {
		@Override
		public void onChange(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
			for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
				getAdapter().notifyItemChanged(change.index);
			}
		}

		@Override
		public void onInsert(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
			for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
				// New lines get the field observer so that later edits to their fields redraw them
				// too.
				registerObserver(change.value, productItemFieldObserver);
			}
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}

		@Override
		public void onRemove(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
			// The package barcode list is read once and then trimmed for each removed line.
			OrmCollection<OrmSaleOfProducts.OrmPackageBarcodeItem> list = getSaleOfProducts().getPackageBarcodeItemList();
			for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
				unregisterObserver(change.value, productItemFieldObserver);
				getAdapter().notifyItemRemoved(change.index);
				// Drops the package barcodes bound to the removed line, so its marking codes are
				// no longer found on the document when checked at scan time.
				OrmSaleOfProducts.OrmPackageBarcodeItem.removePackageBarcodeItemList(list, change.value);
			}
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Options menu support is switched on before the base onCreate runs.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		boolean isNew;
		try {
			SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
			// canEdit decides whether delete mode and the selection action are offered; if the
			// query throws SQLException, the list is treated as read-only.
			isNew = dao.canEdit(getSaleOfProducts());
		} catch (SQLException e) {
			e.printStackTrace();
			isNew = false;
		}

		OrmListRecyclerAdapter<OrmSaleOfProducts.OrmProductItem> adapter =
				new OrmListRecyclerAdapter<>(getActivity(), OrmSaleOfProducts.OrmProductItem.class);
		// The select statement returns the document's live list, so each adapter reload shows its
		// current contents.
		adapter.setSelectStatement(new OrmSelectStatement<List<OrmSaleOfProducts.OrmProductItem>>() {
			@Override
			public List<OrmSaleOfProducts.OrmProductItem> select(List<OrmSaleOfProducts.OrmProductItem> oldValue) throws Exception {
				return getSaleOfProducts().getProductItemList();
			}
		});
		adapter.setViewFactory(new SaleOfProductsProductItemViewFactory(this));
		adapter.setSortingStatement(new SaleOfProductsProductItemListSortStatement());
		// Sorting is attached but disabled, so grid positions match list indexes. The click
		// handler and the observers depend on that, because they pass list indexes straight to the
		// adapter.
		adapter.getSortingStatement().setEnabled(false);
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSaleOfProducts.OrmProductItem>() {
			@Override
			public void onClick(OrmSaleOfProducts.OrmProductItem object, View view, int position) {
				// The clicked position is used as the line's index when the line editor dialog is
				// opened.
				SaleOfProductsProductItemFragment fragment = SaleOfProductsProductItemFragment.newInstance(position);
				showDialog(fragment);
			}
		});
		adapter.setResultStatement(new SaleOfProductsProductItemListResultStatement(this));
		setAdapter(adapter);

		// Shown when the list has no lines: a 100dp package icon, a title built from the plural
		// line name, and a subtitle.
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
				return SaleOfProductsProductItemListFragment.this.getString(R.string.format_empty_title,
						SaleOfProductsProductItemListFragment.this.getString(R.string.document_sale_of_products_product_item_plural));
			}

			@Override
			public String getSubtitle() {
				return SaleOfProductsProductItemListFragment.this.getString(R.string.msg_customer_order_product_item_list_empty_subtitle);
			}
		});

		// Delete mode and the selection action are added only when the document could be edited at
		// creation time.
		if (isNew) {
			setActionModeAdapter(new DeleteActionAdapter(() -> {
				List<OrmSaleOfProducts.OrmProductItem> selectedItems = getSelectedItems();
				// Removing from the observable list is enough: onRemove updates the adapter and
				// discards the package barcodes bound to the removed lines.
				getSaleOfProducts().getProductItemList().removeAll(selectedItems);
			}));

			addAction(new OrmAction() {
				@Override
				public String getTitle() {
					return SaleOfProductsProductItemListFragment.this.getString(R.string.action_selection);
				}

				@Override
				public void onActionClicked() {
					clearFocus();
					Bundle bundle = new Bundle();
					// The selection screen gets the current lines converted to generic product
					// items, together with the document's organization, price type, warehouse and
					// currency.
					BundleHelper.put(getActivity(), bundle, "productItemList",
							ProductItemDao.fromSaleOfProductsProductItemList(getSaleOfProducts().getProductItemList()));
					BundleHelper.put(getActivity(), bundle, "organization", getSaleOfProducts().getOrganization());
					BundleHelper.put(getActivity(), bundle, "priceType", getSaleOfProducts().getPriceType());
					BundleHelper.put(getActivity(), bundle, "warehouse", getSaleOfProducts().getWarehouse());
					BundleHelper.put(getActivity(), bundle, "currency", getSaleOfProducts().getCurrency());
					// Stock display is enabled only when the document has a warehouse.
					BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", getSaleOfProducts().getWarehouse() != null);
					// Editing of price and manual discount follows the user preferences, while
					// editing the warehouse is always allowed.
					BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
					BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
					BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", true);
					BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", getSaleOfProducts().isAmountIncludeVat());
					Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
					intent.putExtras(bundle);
					// The chosen lines come back in onFragmentResult under this request code.
					startActivityForResult(intent, FRAGMENT_REQUEST_PRODUCT_SELECTION);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The card grid is inflated separately and placed inside the table layout's
		// content_container; the grid's enabled state follows the fragment's own.
		View mainView = inflater.inflate(R.layout.fragment_table, container, false);
		View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);
		gridView.setEnabled(isEnabled());
		((ViewGroup) mainView.findViewById(R.id.content_container)).addView(gridView);
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering with the event bus here and unregistering in onPause means scans are handled
		// only while the fragment is resumed.
		ElderenPlatform.instance().getEventBus().register(this);
		// The casts pick which registerObserver overload runs: one receives the list with the
		// field observer, the other the list as an Observable with the list observer.
		registerObserver((List) getSaleOfProducts().getProductItemList(), (Object) productItemFieldObserver);
		registerObserver((Observable) getSaleOfProducts().getProductItemList(), (Object) productItemListObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		ElderenPlatform.instance().getEventBus().unregister(this);
	}

	/**
	 * Найти строку продукта по новейшей позиции в списке
	 *
	 * @param product наименование продукта
	 * @param feature характеристика продукта
	 * @return строка продукта
	 */
	public OrmSaleOfProducts.OrmProductItem findProductItem(OrmProduct product, OrmProductFeature feature, OrmProductUnit productUnit) {
		// Searches the list's update map, which pairs each line with its update time. Among lines
		// whose combined product and feature hash equals that of the arguments, it returns the one
		// with the latest time, or null if none match.
		OrmSaleOfProducts.OrmProductItem result = null;
		DateTime lastDate = null;
		for (Map.Entry<OrmSaleOfProducts.OrmProductItem, DateTime> entry :
				getSaleOfProducts().getProductItemList().getUpdateMap().entrySet()) {
			OrmSaleOfProducts.OrmProductItem current = entry.getKey();
			// Null keys in the update map are skipped.
			if (current == null) {
				continue;
			}
			int currentHash = Objects.hashCode(current.getProduct(), current.getFeature());
			int dataHash = Objects.hashCode(product, feature);
			// The first match is taken without a time check because lastDate is still null. After
			// that, only a strictly later time replaces it: if two lines match with the second
			// updated later, the second wins; with equal times the one seen first stays.
			if (currentHash == dataHash && (result == null || entry.getValue().isAfter(lastDate))) {
				result = entry.getKey();
				lastDate = entry.getValue();
			}
		}
		return result;
	}

	@Subscribe
	public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
		// Data from the hardware scanner is rewrapped as a camera scan event, so both sources run
		// through the one handler below.
		onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
	}

	@Subscribe
	public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
		// Any exception thrown while handling the scan is caught at the end and reported as an
		// unreadable barcode.
		try {
			OrmDialogFragment fragment = getDialogFragment();
			// Scans are ignored while a dialog fragment is showing, so lines do not change under
			// an open editor.
			boolean isDialogExpanded = fragment != null && fragment.isVisible();
			if (isDialogExpanded) {
				return;
			}

			ProjectHelper helper = ProjectHelper.instance();
			SaleOfProductsDao dao = helper.getDao(OrmSaleOfProducts.class);
			ProductPriceDao productPriceDao = helper.getDao(OrmProductPrice.class);
			// Editability is checked again on every scan, because the document's state can change
			// after onCreate.
			boolean isEditable = dao.canEdit(getSaleOfProducts());
			if (!isEditable) {
				Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
				return;
			}
			String barcode = event.getBarcode();
			// A null or empty barcode is dropped without any message.
			if (barcode == null || barcode.isEmpty()) {
				return;
			}
			BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(barcode);
			// A barcode that cannot be parsed and one that resolves to no product both show the
			// same not-found message.
			if (result == null) {
				Utils.makeSnackBar(getCoordinatorLayout(),
						getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
				return;
			}
			BarcodeHelper.ProductParseResult productResult = result.getProductBarcodeParseResult();
			if (productResult == null || productResult.getProduct() == null) {
				Utils.makeSnackBar(getCoordinatorLayout(),
						getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
				return;
			}
			OrmProduct product = productResult.getProduct();
			OrmProductFeature feature = productResult.getFeature();
			OrmProductUnit unit = productResult.getUnit();
			// When the barcode carries no unit, the product's own unit is used.
			if (product != null && unit == null) unit = product.getUnit();
			OrmProductSeries series = productResult.getSeries();
			OrmSerialNumber serialNumber = productResult.getSerialNumber();
			MarkingCode markingCode = productResult.getMarkingCode();

			// If the marking code is already on the document
			if (markingCode != null) {
				OrmSaleOfProducts.OrmPackageBarcodeItem packageBarcode =
						OrmSaleOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItem(getSaleOfProducts().getPackageBarcodeItemList(), markingCode);
				if (packageBarcode != null) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
					return;
				}
			}

			OrmSaleOfProducts.OrmProductItem productItem = null;
			// For marked products, candidate lines matching product, feature, unit and serial
			// number are narrowed to those whose package barcodes are not all listed yet, and the
			// first of those is taken.
			if (product.isMarking()) {
				OrmCollection<OrmSaleOfProducts.OrmProductItem> findProductItemList = OrmSaleOfProducts.OrmProductItem.findProductItemList(getSaleOfProducts().getProductItemList(), product, feature, unit, serialNumber);
				findProductItemList = new OrmCollection<>(Collections2.filter(findProductItemList, new Predicate<OrmSaleOfProducts.OrmProductItem>() {
					@Override
					public boolean apply(OrmSaleOfProducts.OrmProductItem productItem) {
						return !OrmSaleOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts().getPackageBarcodeItemList(), productItem);
					}
				}));
				if (!findProductItemList.isEmpty()) {
					productItem = findProductItemList.get(0);
				}
			}

			if (productItem == null) {
				// Without a marked-product match, falls back to the plain lookup by product,
				// feature, unit and serial number.
				productItem = OrmSaleOfProducts.OrmProductItem.findProductItem(getSaleOfProducts().getProductItemList(), product, feature, unit, serialNumber);
			}

			if (productItem == null) {
				// No existing line fits, so a new one is built with a random id, the scanned
				// attributes, the VAT rate for the document's organization and product, and the
				// document's price type and fetched price.
				productItem = new OrmSaleOfProducts.OrmProductItem();
				productItem.setId(UUID.randomUUID());
				productItem.setProduct(product);
				productItem.setFeature(feature);
				productItem.setUnit(unit);
				productItem.setVatRate(VatRateHelper.fetchVatRate(getSaleOfProducts().getOrganization(), product));
				productItem.setSeries(series);
				productItem.setSerialNumber(serialNumber);
				productItem.setPriceType(getSaleOfProducts().getPriceType());
				productItem.setPrice(productPriceDao.fetchPrice(getSaleOfProducts(), productItem));

				// A new line with a zero or negative price is rejected before it is added, unless
				// price editing is allowed. The list is left untouched.
				if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
					return;
				}

				// A product with serial numbers starts at one unit. A product whose weight is set
				// by hand starts at zero, which opens the line editor below. Any other product
				// starts at the preference quantity, taken through intValue().
				int defaultQuantity;
				if (product.isUseSerialNumbers()) {
					defaultQuantity = 1;
				} else if (productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()) {
					defaultQuantity = 0;
				} else {
					defaultQuantity = OrmPreferences.DefaultProductItemQuantity.get().intValue();
				}

				productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(defaultQuantity)));
			} else if (product.isMarking() && markingCode != null &&
					!OrmSaleOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts()
							.getPackageBarcodeItemList(), productItem)) {
				// An existing marked line that still has free package slots keeps its quantity. A
				// change notification with the same old and new value is fired so that listeners
				// such as the field observer react; the marking code itself is recorded further
				// down.
				productItem.notifyFieldChanged("quantity",
						productItem.getQuantity(), productItem.getQuantity(), true);
			} else if (product.isUseSerialNumbers()) {
				// With serial numbers, a repeat scan sets the quantity back to one instead of
				// adding to it.
				productItem.setQuantity(OrmDecimal.ONE);
			} else {
				// Any other repeat scan adds one unit, so a line holding 3 goes to 4.
				productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
			}

			// When the predefined AllowProductReservation constant is true (false if it is not
			// defined), the reserve is set to the full quantity.
			if (ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.valueOf(false)).booleanValue()) {
				productItem.setReserve(productItem.getQuantity());
			}

			// Line amounts are recomputed after the quantity change, using the document's setting
			// for whether amounts include VAT.
			OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(productItem, getSaleOfProducts().isAmountIncludeVat());

			// Register the scanned marking code as a package barcode of the item
			if (product.isMarking() && markingCode != null) {
				// If every package slot of the chosen line is already filled, the marking code is
				// refused with a message.
				if (OrmSaleOfProducts.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getSaleOfProducts()
						.getPackageBarcodeItemList(), productItem)) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, Snackbar.LENGTH_LONG).show();
					return;
				}
				OrmSaleOfProducts.OrmPackageBarcodeItem packageBarcode = new OrmSaleOfProducts.OrmPackageBarcodeItem();
				packageBarcode.setId(UUID.randomUUID());
				// The binding key ties the package barcode to its line; onRemove passes the
				// removed line to removePackageBarcodeItemList to clear these entries.
				packageBarcode.setBindingKey(productItem);
				packageBarcode.setProduct(productItem.getProduct());
				packageBarcode.setFeature(productItem.getFeature());
				packageBarcode.setUnit(productItem.getUnit());
				packageBarcode.setSeries(productItem.getSeries());
				packageBarcode.setBarcode(barcode);
				// GTIN and serial come from the parsed marking code, while the raw scanned string
				// is stored as the barcode.
				packageBarcode.setGtin(markingCode.getGtin());
				packageBarcode.setSerial(markingCode.getSerial());
				getSaleOfProducts().getPackageBarcodeItemList().add(packageBarcode);
			}

			// Add the item if it is new, open it when its quantity is zero and scroll to it
			if (!getSaleOfProducts().getProductItemList().contains(productItem)) {
				// Only lines not yet in the list are announced and added; adding one triggers
				// onInsert, which attaches the field observer and reloads the grid.
				Utils.makeSnackBar(getCoordinatorLayout(),
						getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
				getSaleOfProducts().getProductItemList().add(productItem);
			}

			// A line left at zero quantity, such as a new hand-weighed product, opens in the line
			// editor at its index so the amount can be entered.
			if (productItem.getQuantity().equals(OrmDecimal.ZERO)) {
				fragment = SaleOfProductsProductItemFragment.newInstance(getSaleOfProducts().getProductItemList().indexOf(productItem));
				showDialog(fragment);
			}

			scrollTo(productItem);
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the user sees a generic cannot-read-barcode message.
			Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
		// A successful result counts only for the product selection request; other request codes
		// are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == FRAGMENT_REQUEST_PRODUCT_SELECTION) {
				List data = (List) bundle.unsafeGet("object");
				if (data != null) {
					// The returned lines replace the document's list as a whole rather than being
					// merged. When no "object" is returned, the list stays as it was.
					getSaleOfProducts().getProductItemList().clear();
					getSaleOfProducts().getProductItemList().addAll(ProductItemDao.toSaleOfProductsProductItemList(data));
				}
			}
		} else {
			// On any other result code, an "exception" value, if present, is shown in a localized
			// error dialog. Without an activity to host the dialog, it is only printed; with no
			// exception, nothing happens.
			Throwable exception = (Throwable) bundle.unsafeGet("exception");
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
}
