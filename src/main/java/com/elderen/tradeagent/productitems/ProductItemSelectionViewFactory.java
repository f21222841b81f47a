/*
 * Binds catalog rows for a product-picking list, in which a row can be a product group, a product
 * not yet picked, or a product already present in the parent fragment's product item list. Groups
 * and unpicked products show a face with title, image, price and stock, while picked products show
 * a back with quantity buttons, unit and feature spinners and a computed amount line. Everything
 * the rows depend on (item list, price type, warehouse, currency, organization and flags) is read
 * on demand from the fragment held by a weak reference, through its getParentValue keys. The
 * button handlers and the feature validator change that shared item list directly, adding,
 * removing or re-pricing ProductItem objects.
 */
package com.elderen.tradeagent.productitems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.Lists;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.files.shared.FileImageFragment;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.viewfactories.FeatureWithInStockSpinnerViewFactory;

import io.reactivex.observers.DisposableCompletableObserver;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ProductItemSelectionViewFactory extends RecyclerViewFactory<ProductSelectionItem> {

	/**
	 * View type ids: only elements get ELEMENT_VIEW_TYPE, and anything else, groups included, is
	 * treated as a group row.
	 */
	private static final int ELEMENT_VIEW_TYPE = 0;
	private static final int GROUP_VIEW_TYPE = 1;
	/**
	 * Display modes for viewMode; the code only compares against LIST_MODE, so any other stored
	 * value behaves as grid mode.
	 */
	public static final int LIST_MODE = 0;
	public static final int GRID_MODE = 1;
	/**
	 * These colors and the message are resolved once, when the class is initialised, through the
	 * static getContext(), and are then shared by every instance.
	 */
	private static final int product_color =
			ContextCompat.getColor(getContext(), R.color.nat_input_text);
	private static final int red_color = ContextCompat.getColor(getContext(), R.color.error);
	private static final String msgPriceNotDefined =
			getContext().getString(R.string.msg_price_not_defined);

	@Override
	public int getItemViewType(ProductSelectionItem object) {
		if (object.getElementType() == OrmCatalog.ElementType.ELEMENT) {
			return ELEMENT_VIEW_TYPE;
		}
		return GROUP_VIEW_TYPE;
	}

	/**
	 * When false, binding fills in content but leaves the face/back visibility of the row as it
	 * is, so whoever disables it controls which side is shown.
	 */
	private boolean visibleManagment = true;
	/**
	 * Read on every create, bind and span-count call rather than cached, so a change to the
	 * preference applies to rows created or bound after it; a null preference means list mode.
	 */
	private OrmPreference.OrmIntPreference viewMode;
	/**
	 * When true (and non-null), tapping a row's image opens that image full screen; otherwise the
	 * image is made non-clickable.
	 */
	private OrmPreference.OrmBooleanPreference openProductImageOnClick;

	/**
	 * Placeholder and error icon for product images in list mode; the grid-mode variant below
	 * differs only in its 128dp size.
	 */
	private IconicsDrawable elementIconList = new IconicsDrawable(ElderenPlatform.instance().getContext())
			.icon(CommunityMaterial.Icon.cmd_package)
			.colorRes(R.color.accent)
			.paddingRes(R.dimen.default_icon_padding)
			.sizeDp(56);

	private IconicsDrawable elementIconGrid = new IconicsDrawable(ElderenPlatform.instance()
			.getContext())
			.icon(CommunityMaterial.Icon.cmd_package)
			.colorRes(R.color.accent)
			.paddingRes(R.dimen.default_icon_padding)
			.sizeDp(128);

	/**
	 * Placeholder and error icon for group rows, which use the same image view as products.
	 */
	private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance()
			.getContext())
			.icon(CommunityMaterial.Icon.cmd_folder)
			.colorRes(R.color.accent)
			.paddingRes(R.dimen.default_icon_padding)
			.sizeDp(56);

	/**
	 * Weak, so the factory does not keep the fragment alive; once it is collected, every
	 * parent-value getter falls back to an empty list, null or false.
	 */
	private WeakReference<OrmFragment> fragmentRef;

	/**
	 * Leaves fragmentRef, viewMode and openProductImageOnClick null, so rows render in list mode
	 * with the fallback parent values and no image click.
	 */
	public ProductItemSelectionViewFactory() {
		super();
	}

	/**
	 * Chains to the no-argument constructor first, so the base class setup runs before the
	 * fragment and preferences are stored.
	 */
	public ProductItemSelectionViewFactory(OrmFragment fragment, OrmPreference.OrmIntPreference
			viewMode, OrmPreference.OrmBooleanPreference openProductImageOnClick) {
		this();
		fragmentRef = new WeakReference<>(fragment);
		this.viewMode = viewMode;
		this.openProductImageOnClick = openProductImageOnClick;
	}

	/**
	 * Returns null both when no fragment was given and when the weak reference has been cleared.
	 */
	public OrmFragment getFragment() {
		return fragmentRef != null ? fragmentRef.get() : null;
	}

	public void enableVisibleManagment() {
		visibleManagment = true;
	}

	public void disableVisibleManagment() {
		visibleManagment = false;
	}

	/**
	 * Group rows always use the horizontal card, while element rows use the vertical card only in
	 * grid mode; an unknown view type yields null.
	 */
	@Override
	public RecyclerView.ViewHolder createViewHolder(Context context,
	                                                OrmRecyclerAdapter<ProductSelectionItem, ?>
			                                                adapter, ViewGroup parent, int viewType) {
		switch (viewType) {
			case GROUP_VIEW_TYPE:
				return new ViewHolder(LayoutInflater.from(context).inflate(R.layout
						.row_product_item_selection_card, parent, false));
			case ELEMENT_VIEW_TYPE:
				if(viewMode != null && viewMode.get() != LIST_MODE) {
					return new ViewHolder(LayoutInflater.from(context).inflate(R.layout
							.row_product_item_selection_card_vertical, parent, false));
				}
				return new ViewHolder(LayoutInflater.from(context).inflate(R.layout
						.row_product_item_selection_card, parent, false));
			default:
				return null;
		}
	}

	/**
	 * Three paths: group rows, product rows whose product is already in the parent item list (back
	 * side), and product rows not yet picked (face side).
	 */
	@Override
	public void bindViewHolder(Context context, OrmRecyclerAdapter<ProductSelectionItem, ?>
			adapter, ProductSelectionItem object, RecyclerView.ViewHolder holder,
	                           int position) {

		super.bindViewHolder(context, adapter, object, holder, position);

		final ViewHolder viewHolder = (ViewHolder) holder;

		if (object.getElementType() == OrmCatalog.ElementType.GROUP) {

			if (visibleManagment) {

				viewHolder.vwFace.setVisibility(View.VISIBLE);
				viewHolder.vwBack.setVisibility(View.GONE);

				// The element title is hidden with INVISIBLE, keeping its space in the layout,
				// while the group title takes its place.
				viewHolder.tvFaceTitle.setVisibility(View.INVISIBLE);
				viewHolder.tvFaceTitleGroup.setVisibility(View.VISIBLE);
			}

			viewHolder.tvFaceTitleGroup.setText(StringHelper.toString(object, R.string.unavailable));
			// Cleared explicitly because a recycled holder may still hold the price and stock text
			// of an element row.
			viewHolder.tvFaceInfo.setText("");
			viewHolder.tvFaceQuantity.setText("");

			OrmFile image = object.getPrimaryImage();

			// A null URI makes Picasso show the placeholder; tagging with the application context
			// groups these requests under one tag for pausing or cancelling.
			ElderenPlatform.instance().getPicasso()
					.load(image != null ? image.getUri("medium") : null)
					.tag(ElderenPlatform.instance().getContext())
					.stableKey(image != null ? OrmHelper.extractStringId(image) :
							"00000000-0000-0000-0000-000000000000")
					.error(groupIcon)
					.placeholder(groupIcon)
					.fit()
					.centerCrop()
					.into(viewHolder.ivFaceIcon);

			// The listener is set or cleared on every bind because a recycled holder would
			// otherwise keep the click action of the row it showed before.
			if(image != null && openProductImageOnClick != null && openProductImageOnClick.get()) {
				viewHolder.ivFaceIcon.setOnClickListener(v -> {

					Bundle bundle = new Bundle();

					// The bundle asks ContainerActivity to host FileImageFragment for this single
					// file, with pagination turned off.
					BundleHelper.put(getFragment().getActivity(), bundle,
							"pagination",
							false);
					BundleHelper.put(getFragment().getActivity(), bundle,
							"object",
							image);
					BundleHelper.put(getFragment().getActivity(), bundle,
							"fragmentClasses",
							FileImageFragment.class.getName());

					Intent intent = new Intent(getContext(),
							ContainerActivity.class);
					intent.putExtras(bundle);
					getFragment().startActivity(intent);
				});
			} else {
				viewHolder.ivFaceIcon.setOnClickListener(null);
				viewHolder.ivFaceIcon.setClickable(false);
			}

			// The sync-state icon is chosen from the row's sync state on every bind, for groups as
			// for elements.
			viewHolder.ivFaceSyncState.setImageResource(StaticHelper
					.drawableForSyncState(object.getSyncState()));
		} else {

			// Looks up the item for this product in the parent list without giving a feature or
			// unit; a non-null result is what puts the row on its back side.
			ProductItem productItem = ProductItem.findProductItem(getProductItemList(),
					object, null, null);

			if (visibleManagment) {
				if (productItem != null) {

					viewHolder.vwFace.setVisibility(View.GONE);
					viewHolder.vwBack.setVisibility(View.VISIBLE);

				}
			}

			if (productItem != null) {
				// The title is bound to the item's "product" property and formatted as "name
				// (article)"; parse returns null, so the view is display-only.
				viewHolder.tvBackTitle.register(new
								OrmModelObservable<>(productItem, "product"),
						null, new OrmValueFormatter<OrmProduct>() {
							@Override
							public String viewFormat(OrmProduct value) {
								return String.format(Locale.getDefault(), "%s (%s)",
										StringHelper.toString(value),
										StringHelper.toString(value.getArticle(), R.string.unavailable));
							}

							@Override
							public String rawFormat(OrmProduct value) {
								return String.format(Locale.getDefault(), "%s (%s)",
										StringHelper.toString(value),
										StringHelper.toString(value.getArticle(), R.string.unavailable));

							}

							@Override
							public boolean isEmpty(OrmProduct value) {
								return value == null;
							}

							@Override
							public OrmProduct parse(String s) {
								return null;
							}
						});

				// Checked for null because the inflated card may have no second back title.
				if(viewHolder.tvBackTitle2 != null) {
					viewHolder.tvBackTitle2.register(new
									OrmModelObservable<>(productItem, "amount"),
							null, new OrmValueFormatter<OrmCurrencyNumber>() {

								@Override
								public String viewFormat(OrmCurrencyNumber value) {
									// Example: quantity 3, unit "pcs", price 10 gives "3 pcs x 10"
									// (in the currency formatting), to which the discount and the
									// total are appended below.
									String text = String.format(
											Locale.getDefault(),
											"%s %s x %s",
											NumberHelper.roundFormat(productItem.getQuantity()),
											StringHelper.toString(productItem.getUnit()),
											NumberHelper.currencyFormat(productItem.getPrice(), getCurrency()));

									OrmCurrencyNumber discount = ProductItem.fetchDiscount(productItem);

									// A discount of exactly zero adds no percentage part at all.
									if(discount.compareTo(OrmCurrencyNumber.ZERO) != 0) {

										OrmDecimal discountPercent = OrmDecimal.ZERO;
										OrmCurrencyNumber amountWithoutDiscount = ProductItem.fetchAmountWithoutDiscount(productItem);

										// Guards the division: when the amount without discount is
										// zero, the percentage stays zero instead of dividing by
										// zero.
										if(amountWithoutDiscount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
											// The ±100 factor makes the percentage positive
											// whatever the sign, and the sign is printed
											// separately; e.g. discount 20 on 200 gives 100 × 0.1
											// = 10, shown " (-10%)", while discount -20 gives -100
											// × -0.1 = 10, shown " (+10%)".
											discountPercent = OrmDecimal.valueOf(discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? 100 : -100)
													.multiply(discount.divide(amountWithoutDiscount));
										}

										text += String.format(
												Locale.getDefault(),
												" (%s%s%%)",
												discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? "-" : "+",
												NumberHelper.standartFormat(discountPercent));
									}

									// Appends the bound amount value, e.g. "3 pcs x 10 (-10%) =
									// 27".
									text += " = " + NumberHelper.currencyFormat(value, getCurrency());
									return text;
								}

								@Override
								public String rawFormat(OrmCurrencyNumber value) {
									return "";
								}

								@Override
								public boolean isEmpty(OrmCurrencyNumber value) {
									// A zero amount counts as empty in the same way as null.
									return value == null || value.compareTo(OrmCurrencyNumber.ZERO) == 0;
								}

								@Override
								public OrmCurrencyNumber parse(String s) {
									return null;
								}
							});
				}

				// Bound to "quantity" so the number shown follows the item after the buttons
				// change it.
				viewHolder.tvBackQuantity.register(new
								OrmModelObservable<>(productItem, "quantity"),
						null, new OrmDecimalFormatter());

				// For serial-numbered products the increase is refused whenever quantity + 1
				// exceeds one; e.g. quantity 1 gives 2 > 1, so a snackbar is shown and the
				// quantity stays 1.
				viewHolder.bnBackIncrease.setOnClickListener(v -> {
					if (productItem.getProduct().isUseSerialNumbers() && productItem.getQuantity()
							.add(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {

						if (fragmentRef != null) {
							OrmFragment fragment = fragmentRef.get();
							if (fragment != null) {
								Snackbar snackbar = Utils.makeSnackBar(
										fragment.getCoordinatorLayout(),
										R.string.msg_product_serial_number_quantity_limit,
										Snackbar.LENGTH_LONG);
								snackbar.show();
							}
						}

					} else {
						// The amount is recalculated right after each quantity change, using the
						// parent's VAT-inclusion flag.
						productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
						ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
					}
				});

				viewHolder.bnBackDecrease.setOnClickListener(v -> {
					// For serial-numbered products the decrease is refused only when quantity − 1
					// is still above one; e.g. from 3 it is refused, while from 1 it falls through
					// and removes the item.
					if (productItem.getProduct().isUseSerialNumbers() && productItem.getQuantity()
							.subtract(OrmDecimal.ONE).compareTo(OrmDecimal.ONE) > 0) {

						if (fragmentRef != null) {
							OrmFragment fragment = fragmentRef.get();
							if (fragment != null) {
								Snackbar snackbar = Utils.makeSnackBar(
										fragment.getCoordinatorLayout(),
										R.string.msg_product_serial_number_quantity_limit,
										Snackbar.LENGTH_LONG);
								snackbar.show();
							}
						}

					} else {
						// Example: quantity 2 becomes 1 and is kept; quantity 1 would become 0,
						// which is not positive, so the item is removed from the list instead.
						OrmDecimal quantity = productItem.getQuantity().subtract(OrmDecimal.ONE);
						if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
							productItem.setQuantity(quantity);
							ProductItem.updateProductItemAmount(productItem, isAmountIncludeVat());
						} else {

							// The removed ProductItem object stays captured by the undo action
							// below, so undo restores that same object with its feature, unit and
							// price.
							getProductItemList().remove(productItem);

							if (fragmentRef != null) {
								OrmFragment fragment = fragmentRef.get();
								if (fragment != null) {
									Snackbar snackbar = Utils.makeSnackBar(
											fragment.getCoordinatorLayout(),
											context.getString(R.string.format_msg_product_removed,
													StringHelper.toString(object,
															R.string.unavailable)),
											Snackbar.LENGTH_LONG);
									// Undo puts the removed item back with the default quantity
									snackbar.setAction(R.string.action_undo, view -> {
										productItem.setQuantity(OrmDecimal.valueOf
												(OrmPreferences.DefaultProductItemQuantity
														.get()));

										ProductItem.updateProductItemAmount(productItem,
												isAmountIncludeVat());

										// Re-added at the end of the parent list rather than at
										// its former position.
										getProductItemList().add(productItem);

									});
									snackbar.show();
								}
							}
						}
					}
				});

				// One adapter per bind, listing only the units returned for this product by
				// builderForProduct; reload runs asynchronously, and the spinner is set up only
				// once it completes.
				final OrmListSpinnerAdapter productUnitSpinnerAdapter =
						new OrmListSpinnerAdapter<>
								(context, OrmProductUnit.class);

				productUnitSpinnerAdapter.setSelectStatement(new
						OrmSelectStatement<List<OrmProductUnit>>() {
					@Override
					public List<OrmProductUnit> select(List<OrmProductUnit>
							                                   unusedFilter) throws
							Exception {
						return ((ProductUnitDao) ProjectHelper.instance()
								.getDao(OrmProductUnit.class))
								.builderForProduct(object).query();
					}
				});

				productUnitSpinnerAdapter.setViewFactory(new
						DefaultSpinnerViewFactory<OrmProductUnit>());

				productUnitSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver() {
					@Override
					public void onComplete() {
						// The listener is cleared before the adapter is swapped so that a listener
						// from an earlier binding of this recycled holder does not react to the
						// new adapter.
						viewHolder.spBackUnit.setOnItemSelectedListener(null);
						viewHolder.spBackUnit.setAdapter(new OrmNothingSelectedSpinnerAdapter(
								productUnitSpinnerAdapter, context, OrmProductUnit.class));

						// Changing the unit refetches the price and recalculates the amount
						viewHolder.spBackUnit.register(new OrmModelObservable<>
										(productItem, "unit"),
								(oldValue, newValue) -> {
									try {
										productItem.setPrice(((ProductPriceDao) ProjectHelper
												.instance()
												.getDao(OrmProductPrice.class))
												.fetchPrice(
														productItem,
														Utils.firstNonNull(new OrmPriceType[]{
																productItem.getPriceType(),
																getPriceType()}),
														isAmountIncludeVat()));
										ProductItem.updateProductItemAmount(productItem,
												isAmountIncludeVat());
									} catch (SQLException e) {
										e.printStackTrace();
										showPriceNotDefined();
									}

								}, null);
					}

					@Override
					public void onError(Throwable e) {

					}
				});

				// Feature choices depend on settings: none when the product does not use features,
				// in-stock features across all warehouses or for one warehouse when stock display
				// is on, and all of the product's features otherwise.
				final OrmListSpinnerAdapter productFeatureSpinnerAdapter =
						new OrmListSpinnerAdapter<>
								(context, OrmProductFeature.class);

				productFeatureSpinnerAdapter.setSelectStatement(new
						OrmSelectStatement<List<OrmProductFeature>>() {
					@Override
					public List<OrmProductFeature> select(List<OrmProductFeature>
							                                      unusedFilter) throws
							Exception {

						if (object.getUseFeatureOption() != null && object.getUseFeatureOption()
								.equals(OrmUseFeatureOption.NotUsed)) {
							return Lists.newArrayList();
						}

						ProductFeatureDao productFeatureDao = ProjectHelper
								.instance()
								.getDao(OrmProductFeature.class);

						if (isProductInStockEnabled()) {

							if (OrmPreferences.ShowOverallProductInStock.get()) {
								return productFeatureDao
										.builderByProductWithInStock(productItem.getProduct(), null)
										.query();
							} else {
								// The warehouse filter prefers the item's own warehouse and falls
								// back to the parent's.
								return productFeatureDao
										.builderByProductWithInStock(productItem.getProduct(),
												Utils.firstNonNull(new OrmWarehouse[]{
														productItem.getWarehouse(), getWarehouse()}))
										.query();
							}
						} else {
							return productFeatureDao
									.builderByProduct(productItem.getProduct())
									.query();
						}
					}
				});

				// With stock display on, the spinner rows are rendered with stock information for
				// the same product and warehouse as the query above.
				if (isProductInStockEnabled()) {
					productFeatureSpinnerAdapter.setViewFactory(new
							FeatureWithInStockSpinnerViewFactory(productItem.getProduct(),
							Utils.firstNonNull(new OrmWarehouse[]{
									productItem.getWarehouse(), getWarehouse()})));
				} else {
					productFeatureSpinnerAdapter.setViewFactory(new
							DefaultSpinnerViewFactory<OrmProductFeature>());
				}

				productFeatureSpinnerAdapter.reload().subscribe(new DisposableCompletableObserver()
				{
					@Override
					public void onComplete() {
						viewHolder.spBackFeature.setAdapter(new OrmNothingSelectedSpinnerAdapter(
								productFeatureSpinnerAdapter, context, OrmProductFeature.class));

						viewHolder.spBackFeature.register(new OrmModelObservable<>(productItem,
										"feature"),
								null, null);

						// Cleared before adding because the holder is rebound many times and each
						// bind adds a validator; without this they would pile up and each
						// selection would add several items.
						viewHolder.spBackFeature.getController().clearValueValidatorList();

						// Selecting a feature without a matching item adds a new item instead of
						// changing the current one, so the selection itself is rejected
						viewHolder.spBackFeature.getController().addValueValidator(new
								OrmValueValidator<OrmProductFeature>() {
									// Looks for an item matching product, chosen feature and the
									// unit currently selected in the unit spinner; the result is
									// valid only when such an item already exists, and a missing
									// one is created and added here instead.
									@Override
									public ValidationResult validate(OrmProductFeature value) throws
											Exception {

										OrmProductUnit unit = (OrmProductUnit) viewHolder.spBackUnit
												.getSelectedItem();

										ProductItem item = ProductItem.findProductItem(
												getProductItemList(), object, value, unit);

										if (item != null) {
											getProductItemList().set(getProductItemList().indexOf
													(item), item);
										} else {
											try {

												final ProductPriceDao priceDao =
														ProjectHelper.instance()
																.getDao(OrmProductPrice.class);

												final ProductItem itemToAdd =
														new ProductItem();

												// A new random id keeps the added item separate from
												// the item this row is showing.
												itemToAdd.setId(UUID.randomUUID());
												itemToAdd.setProduct(object);
												itemToAdd.setFeature(value);
												itemToAdd.setUnit(unit);

												itemToAdd.setWarehouse(getWarehouse());
												itemToAdd.setPriceType(getPriceType());
												itemToAdd.setVatRate(VatRateHelper.fetchVatRate(getOrganization(), object));
												// Serial-numbered products always start at quantity
												// 1; others start at the default quantity
												// preference.
												itemToAdd.setQuantity(OrmDecimal.valueOf(
														object.isUseSerialNumbers() ? 1 :
																OrmPreferences.DefaultProductItemQuantity
																.get()));

												// The price is looked up with the parent's price
												// type, the same one stored on the new item two
												// lines above.
												itemToAdd.setPrice(priceDao.fetchPrice(
														itemToAdd,
														getPriceType(),
														isAmountIncludeVat()));

												ProductItem.updateProductItemAmount(itemToAdd,
														isAmountIncludeVat());

												// Example: price 0 with price editing disallowed
												// means the item is not added and only the
												// price-type-not-found message appears; a positive
												// price, or editing allowed, adds it.
												if (itemToAdd.getPrice()
														.compareTo(OrmCurrencyNumber.ZERO) <= 0
														&& !OrmPreferences
																.AllowProductItemChangePrice.get()) {
													if (fragmentRef != null) {
														OrmFragment fragment = fragmentRef.get();
														if (fragment != null) {
															Snackbar snackbar = Utils
																	.makeSnackBar(fragment
																					.getCoordinatorLayout(),
																			R.string
																					.msg_price_type_not_found,
																			Snackbar.LENGTH_SHORT);
															snackbar.show();
														}
													}
												} else {

													getProductItemList().add(itemToAdd);

													if (fragmentRef != null) {
														OrmFragment fragment = fragmentRef.get();
														if (fragment != null) {
															Snackbar snackbar = Utils
																	.makeSnackBar(fragment
																					.getCoordinatorLayout(),
																			context
																					.getString(R.string
																									.format_msg_product_with_feature_added,
																							StringHelper
																									.toString(object, R.string
																											.unavailable),
																							StringHelper
																									.toString
																											(value,
																													R.string
																															.unavailable)),
																			Snackbar
																					.LENGTH_LONG);
															snackbar.show();
														}
													}
												}
											} catch (SQLException e) {
												// A database error while pricing the new item adds
												// nothing and shows the price-not-defined message;
												// the validator still returns an invalid result.
												e.printStackTrace();
												showPriceNotDefined();
											}
										}

										return ValidationResult.newInstance(item != null, null);
									}
								});


						// The count is taken from the wrapping nothing-selected adapter; e.g. a
						// count of 1 hides the spinner, while 2 or more shows it.
						int itemCount = viewHolder.spBackFeature.getAdapter().getCount();
						if (itemCount > 1) {
							viewHolder.spBackFeature.setVisibility(View.VISIBLE);
						} else {
							viewHolder.spBackFeature.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError(Throwable e) {

					}
				});
			} else {

				// Face side for a product that is not yet in the item list.
				if (visibleManagment) {

					viewHolder.vwFace.setVisibility(View.VISIBLE);
					viewHolder.vwBack.setVisibility(View.GONE);

					viewHolder.tvFaceTitle.setVisibility(View.VISIBLE);
					viewHolder.tvFaceTitleGroup.setVisibility(View.GONE);
				}

				viewHolder.tvFaceTitle.setText(StringHelper.toString(object, R.string.unavailable));

				// Stays null when the parent has no price type or the lookup throws, which makes
				// the row show the price-not-defined text in red.
				OrmCurrencyNumber price = null;

				try {

					OrmPriceType priceType = getPriceType();

					if(priceType != null) {

						// Prices the catalog row by its own unit and VAT rate, with no feature
						// given.
						price = ((ProductPriceDao) ProjectHelper.instance()
								.getDao(OrmProductPrice.class))
								.fetchPrice(
										object,
										priceType,
										object.getUnit(),
										null,
										isAmountIncludeVat(),
										object.getVatRate());
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Only a strictly positive price is shown normally; e.g. a price of 0 shows the
				// red "not defined" message together with the article.
				if (price != null && price.compareTo(OrmCurrencyNumber.ZERO) > 0) {
					viewHolder.tvFaceInfo.setTextColor(product_color);
					viewHolder.tvFaceInfo.setText(String.format(
							Locale.getDefault(),
							"%1$s (%2$s)",
							NumberHelper.currencyFormat(price, getCurrency()),
							StringHelper.toString(object.getArticle(), R.string.unavailable)));
				} else {
					viewHolder.tvFaceInfo.setTextColor(red_color);
					viewHolder.tvFaceInfo.setText(String.format(
							Locale.getDefault(),
							"%1$s (%2$s)",
							msgPriceNotDefined,
							StringHelper.toString(object.getArticle(), R.string.unavailable)));
				}

				if (isProductInStockEnabled()) {
					viewHolder.tvFaceQuantity.setVisibility(View.VISIBLE);

					OrmDecimal quantity = null;

					// With reservation allowed, available stock is in stock minus reserved; e.g.
					// 10 in stock and 4 reserved shows 6, while 3 and 5 gives -2, drawn in red.
					if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
						quantity = object.getInStock().subtract(object.getInReserve());
					} else {
						quantity = object.getInStock();
					}

					if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
						viewHolder.tvFaceQuantity.setTextColor(product_color);
					} else {
						viewHolder.tvFaceQuantity.setTextColor(red_color);
					}

					// Quantity on the first line and the unit name on the second.
					viewHolder.tvFaceQuantity.setText(String.format(
							Locale.getDefault(),
							"%s\n%s",
							NumberHelper.standartFormat(quantity),
							StringHelper.toString(object.getUnit(), R.string.unavailable)));
				} else {
					viewHolder.tvFaceQuantity.setVisibility(View.GONE);
				}

				OrmFile image = object.getPrimaryImage();

				ElderenPlatform.instance().getPicasso()
						.load(image != null ? image.getUri("medium") : null)
						.tag(ElderenPlatform.instance().getContext())
						.stableKey(image != null ? OrmHelper.extractStringId(image) :
								"00000000-0000-0000-0000-000000000000")
						.error(viewMode != null && viewMode.get() != LIST_MODE ? elementIconGrid : elementIconList)
						.placeholder(viewMode != null && viewMode.get() != LIST_MODE ? elementIconGrid : elementIconList)
						.fit()
						.centerCrop()
						.into(viewHolder.ivFaceIcon);

				if(image != null && openProductImageOnClick != null && openProductImageOnClick.get()) {
					viewHolder.ivFaceIcon.setOnClickListener(v -> {

						Bundle bundle = new Bundle();

						BundleHelper.put(getFragment().getActivity(), bundle,
								"pagination",
								false);
						BundleHelper.put(getFragment().getActivity(), bundle,
								"object",
								image);
						BundleHelper.put(getFragment().getActivity(), bundle,
								"fragmentClasses",
								FileImageFragment.class.getName());

						Intent intent = new Intent(getContext(),
								ContainerActivity.class);
						intent.putExtras(bundle);
						getFragment().startActivity(intent);
					});
				} else {
					viewHolder.ivFaceIcon.setOnClickListener(null);
					viewHolder.ivFaceIcon.setClickable(false);
				}

				viewHolder.ivFaceSyncState.setImageResource(StaticHelper
						.drawableForSyncState(object.getSyncState()));
			}
		}
	}

	/**
	 * Column count for the recycler grid, taken from integer resources: the vertical-card count in
	 * grid mode, the normal count in list mode or when viewMode is null.
	 */
	@Override
	public int getSpanCount() {
		return viewMode != null && viewMode.get() != LIST_MODE ?
				getResources().getInteger(R.integer.cardColumnCount_vertical) :
				getResources().getInteger(R.integer.cardColumnCount);
	}

	/**
	 * Without a fragment this returns a new empty collection on each call, so additions or
	 * removals made through it are not kept.
	 */
	private OrmCollection<ProductItem> getProductItemList() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("productItemList");
		} else {
			return new OrmCollection<>();
		}
	}

	/**
	 * Each getter below reads one key from the fragment's parent values; object getters return
	 * null and boolean getters return false when there is no fragment.
	 */
	private OrmOrganization getOrganization() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("organization");
		} else {
			return null;
		}
	}

	private OrmPriceType getPriceType() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("priceType");
		} else {
			return null;
		}
	}

	private OrmWarehouse getWarehouse() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("warehouse");
		} else {
			return null;
		}
	}

	private OrmCurrency getCurrency() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("currency");
		} else {
			return null;
		}
	}

	private boolean isProductInStockEnabled() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("isProductInStockEnabled", false);
		} else {
			return false;
		}
	}

	private boolean isAllowEditProductItemPrice() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("isAllowEditProductItemPrice", false);
		} else {
			return false;
		}
	}

	private boolean isAllowEditProductItemManualDiscount() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("isAllowEditProductItemManualDiscount", false);
		} else {
			return false;
		}
	}

	/**
	 * Passed to every price fetch and amount recalculation, so prices and amounts in this list are
	 * computed either all with VAT included or all without.
	 */
	private boolean isAmountIncludeVat() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			return fragment.getParentValue("isAmountIncludeVat", false);
		} else {
			return false;
		}
	}

	/**
	 * Does nothing when the fragment is gone, because the snackbar needs its coordinator layout.
	 */
	private void showPriceNotDefined() {

		OrmFragment fragment = getFragment();

		if (fragment != null) {
			Utils.makeSnackBar(fragment.getCoordinatorLayout(), R.string.msg_price_not_defined,
					Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Holds the face and back views of one card; both card layouts are looked up by the same ids,
	 * and tvBackTitle2 is checked for null before use.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		ViewGroup vwFace;
		ViewGroup vwBack;

		ImageView ivFaceIcon;
		TextView tvFaceTitle;
		TextView tvFaceInfo;
		TextView tvFaceQuantity;
		TextView tvFaceTitleGroup;
		ImageView ivFaceSyncState;

		OrmTextView<OrmProduct> tvBackTitle;
		OrmTextView<OrmCurrencyNumber> tvBackTitle2;
		OrmTextView<OrmDecimal> tvBackQuantity;

		Button bnBackIncrease;
		Button bnBackDecrease;

		OrmSpinnerView<OrmProductFeature> spBackFeature;
		OrmSpinnerView<OrmProductUnit> spBackUnit;

		/**
		 * Private, so holders are only created by createViewHolder in this factory.
		 */
		private ViewHolder(View view) {
			super(view);

			vwFace = view.findViewById(R.id.vw_face);
			vwBack = view.findViewById(R.id.vw_back);

			ivFaceIcon = view.findViewById(R.id.iv_face_icon);
			tvFaceTitle = view.findViewById(R.id.tv_face_title);
			tvFaceInfo = view.findViewById(R.id.tv_face_subtitle);
			tvFaceQuantity = view.findViewById(R.id.tv_face_title_right);
			tvFaceTitleGroup = view.findViewById(R.id.tv_face_group);
			ivFaceSyncState = view.findViewById(R.id.iv_face_sync_state);

			tvBackTitle = view.findViewById(R.id.tv_back_title);
			tvBackTitle2 = view.findViewById(R.id.tv_back_title2);
			tvBackQuantity = view.findViewById(R.id.tv_back_quantity);

			bnBackIncrease = view.findViewById(R.id.bn_back_increase);
			bnBackDecrease = view.findViewById(R.id.bn_back_decrease);

			spBackFeature = view.findViewById(R.id.sp_back_feature);
			spBackUnit = view.findViewById(R.id.sp_back_unit);
		}
	}

	/**
	 * The copy shares the same weak fragment reference and the same preference objects as this
	 * factory, so both read the same parent values and settings.
	 */
	@Override
	public <T> T copy() {
		ProductItemSelectionViewFactory viewFactory = (ProductItemSelectionViewFactory) super.copy();
		viewFactory.fragmentRef = this.fragmentRef;
		viewFactory.viewMode = this.viewMode;
		viewFactory.openProductImageOnClick = this.openProductImageOnClick;
		return (T) viewFactory;
	}
}
