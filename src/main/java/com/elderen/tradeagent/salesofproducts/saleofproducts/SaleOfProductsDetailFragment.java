/*
 * Binds a sale-of-products document, read from the parent's "object" value, to a form of text
 * fields and spinners, and keeps the two in step. onViewCreated fills empty header values from the
 * current employee and the partner's contract. It then ties each view to a model key or a computed
 * value, with change handlers that cascade: organization sets the VAT flag, partner looks up the
 * contract again, contract may set the price type, price type may reprice items, and warehouse is
 * copied to items. onResume watches the item list so totals are recomputed, and it applies the
 * edit state. Partner and address picks come back through onFragmentResult.
 */
package com.elderen.tradeagent.salesofproducts.saleofproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.contactinformations.contactinformationlist.ContactInformationListFragment;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.partners.partner.PartnerActivity;
import com.elderen.tradeagent.partners.partnerlist.PartnerListFragment;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The document is not held in a field; each access reads it from the parent's values, while the
 * lambdas below capture the instance read once in onViewCreated. The fragment's own state is the
 * cached date picker and the readOnly flag, both stored through getValue and setValue.
 */
public class SaleOfProductsDetailFragment extends OrmFragment {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final int
			ACTIVITY_REQUEST_SELECT_PARTNER = 1,
			ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS = 2;

	// ===========================================================
	// Fields
	// ===========================================================

	private OrmEditTextView<String> etSequenceNumber;

	/**
	 * Shows period_at. A click opens the date picker.
	 */
	private OrmEditTextView<DateTime> etPeriodAt;

	private OrmEditTextView<String> etOwner;

	private OrmSpinnerView<OrmOrganization> spOrganization;

	/**
	 * Shows the partner. A click picks a new one when the form is editable, and a long click opens
	 * the partner card.
	 */
	private OrmEditTextView<OrmPartner> etPartner;

	/**
	 * Label of the contract spinner. Both views are hidden unless the AllowPartnerContract
	 * constant is on.
	 */
	private TextView tvPartnerContract;

	private OrmSpinnerView<OrmPartnerContract> spPartnerContract;

	/**
	 * Enabled only when the form is editable and the AllowProductItemChangePriceType preference is
	 * on.
	 */
	private OrmSpinnerView<OrmPriceType> spPriceType;

	private OrmSpinnerView<OrmWarehouse> spWarehouse;

	/**
	 * Read-only computed text of the settlement and overdue amounts. Its color switches to the
	 * error color when the overdue part is above zero.
	 */
	private OrmEditTextView<String> etPartnerSettlement;

	/**
	 * Amount, discount, VAT and total are computed from the item list on each refresh and are
	 * never typed in.
	 */
	private OrmEditTextView<OrmCurrencyNumber> etAmount;

	private OrmEditTextView<OrmCurrencyNumber> etDiscount;

	/**
	 * Label whose text says whether amounts include VAT. It is hidden together with etVatAmount
	 * when the organization uses no VAT.
	 */
	private TextView tvVatAmount;

	private OrmEditTextView<OrmCurrencyNumber> etVatAmount;

	private OrmEditTextView<OrmCurrencyNumber> etTotal;

	/**
	 * Filled from a contact of the partner picked in a selection list.
	 */
	private OrmEditTextView<String> etDeliveryAddress;

	private OrmEditTextView<String> etNote;

	/**
	 * This field and the ones below show record metadata only.
	 */
	private OrmEditTextView<OrmModel.SyncState> etSyncState;

	private OrmEditTextView<Boolean> etDeleted;

	private OrmEditTextView<Boolean> etPosted;

	private OrmEditTextView<DateTime> etPostedAt;

	private OrmEditTextView<DateTime> etCreatedAt;

	private OrmEditTextView<DateTime> etUpdatedAt;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	private SwitchDateTimeDialogFragment getDatePickerDialog() {
		// The dialog is kept under a key so that later clicks on the period field reuse one
		// instance instead of building a new one.
		return getValue("datePickerDialog");
	}

	private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
		setValue("datePickerDialog", value);
	}

	private OrmSaleOfProducts getSaleOfProducts() {
		// The document comes from the parent's "object" value, so this fragment edits the same
		// instance the parent holds.
		return getParentValue("object");
	}

	private boolean isReadOnly() {
		// Defaults to false when no readOnly value was given, so the form is editable unless the
		// DAO refuses.
		return getValue("readOnly", false);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_sale_of_products_detail, container, false);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Every view must be bound here before any register call below uses it.
		etSequenceNumber = view.findViewById(R.id.et_sequence_number);
		etPeriodAt = view.findViewById(R.id.et_period_at);
		etOwner = view.findViewById(R.id.et_owner);
		spOrganization = view.findViewById(R.id.sp_organization);
		etPartner = view.findViewById(R.id.et_partner);
		tvPartnerContract = view.findViewById(R.id.tv_partner_contract);
		spPartnerContract = view.findViewById(R.id.sp_partner_contract);
		spPriceType = view.findViewById(R.id.sp_price_type);
		spWarehouse = view.findViewById(R.id.sp_warehouse);
		etPartnerSettlement = view.findViewById(R.id.et_partner_settlement);
		etAmount = view.findViewById(R.id.et_amount);
		etDiscount = view.findViewById(R.id.et_discount);
		tvVatAmount = view.findViewById(R.id.tv_vat_amount);
		etVatAmount = view.findViewById(R.id.et_vat_amount);
		etTotal = view.findViewById(R.id.et_total);
		etDeliveryAddress = view.findViewById(R.id.et_delivery_address);
		etNote = view.findViewById(R.id.et_note);
		etSyncState = view.findViewById(R.id.et_sync_state);
		etDeleted = view.findViewById(R.id.et_deleted);
		etPosted = view.findViewById(R.id.et_posted);
		etPostedAt = view.findViewById(R.id.et_posted_at);
		etCreatedAt = view.findViewById(R.id.et_created_at);
		etUpdatedAt = view.findViewById(R.id.et_updated_at);

		OrmSaleOfProducts object = getSaleOfProducts();
		// A SQLException while getting DAOs or running a setup query skips the rest of the setup
		// and is only printed. Views registered before it stay bound.
		try {
			ProjectHelper ph = ProjectHelper.instance();
			SaleOfProductsDao dao = ph.getDao(OrmSaleOfProducts.class);
			OrganizationDao organizationDao = ph.getDao(OrmOrganization.class);
			PriceTypeDao priceTypeDao = ph.getDao(OrmPriceType.class);
			WarehouseDao warehouseDao = ph.getDao(OrmWarehouse.class);
			PartnerContractDao partnerContractDao = ph.getDao(OrmPartnerContract.class);
			ProductPriceDao productPriceDao = ph.getDao(OrmProductPrice.class);
			PartnerSettlementDao partnerSettlementDao = ph.getDao(OrmPartnerSettlement.class);
			EmployeeDao employeeDao = ph.getDao(OrmEmployee.class);

			// Read once here. The partner change handler also captures this value.
			final boolean AllowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);
			// The document can be edited only when it was not opened read-only and the DAO allows
			// editing it. The defaults below are applied only in that case, so viewing never
			// changes the document.
			final boolean canEdit = !isReadOnly() && dao.canEdit(object);

			// Only empty header fields take the employee's values, and values the document already
			// has are kept. With no current employee, nothing is filled.
			OrmEmployee employee = employeeDao.fetchEmployee();
			if (canEdit && employee != null) {
				if (object.getOrganization() == null) {
					object.setOrganization(employee.getOrganization());
				}
				if (object.getPriceType() == null) {
					object.setPriceType(employee.getPriceType());
				}
				if (object.getWarehouse() == null) {
					object.setWarehouse(employee.getWarehouse());
				}
				if (object.getCurrency() == null) {
					object.setCurrency(employee.getCurrency());
				}
			}

			// Looks up a contract for a document that has a partner but no contract yet, using the
			// contract types from getContractTypeListForCustomer. The organization passed in may
			// still be null. A contract that is found also supplies the organization when none is
			// set.
			if (canEdit && AllowPartnerContract && object.getContract() == null && object.getPartner() != null) {
				OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(object.getPartner(), object.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);
				if (partnerContract != null) {
					if (object.getOrganization() == null) {
						object.setOrganization(partnerContract.getOrganization());
					}
					object.setContract(partnerContract);
				}
			}

			// register takes the source, an optional change handler and a formatter. Like most
			// metadata fields here, this one has no handler.
			etSyncState.register(
					new OrmModelObservable<>(object, "sync_state"),
					null,
					new OrmSyncStateFormatter()
			);

			etSequenceNumber.register(
					new OrmModelObservable<>(object, "sequence_number"),
					null,
					new OrmStringFormatter()
			);

			etPosted.register(
					new OrmModelObservable<>(object, "posted"),
					null,
					new OrmBooleanFormatter()
			);

			etPeriodAt.register(
					new OrmModelObservable<>(object, "period_at"),
					null,
					new OrmDateTimeFormatter()
			);
			// The picker is created on the first click and then stored. Later clicks reuse it, and
			// its button listener is replaced each time.
			etPeriodAt.setOnClickListener((view1) -> {
				SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
				if (dialog == null) {
					dialog = SwitchDateTimeDialogFragment.newInstance(
							getString(R.string.msg_pick_period),
							getString(R.string.action_ok),
							getString(R.string.action_cancel),
							getString(R.string.action_clear),
							Locale.getDefault().getLanguage()
					);
				}
				dialog.startAtCalendarView();
				// An empty period opens the picker at the current time, so it always has a default
				// to show.
				DateTime periodAt = object.getPeriodAt();
				if (periodAt == null) {
					periodAt = DateTime.now();
				}
				dialog.setDefaultDateTime(periodAt.toDate());
				dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
					@Override
					public void onPositiveButtonClick(Date date) {
						// Positive stores the picked moment. Negative leaves the period as it was.
						object.setPeriodAt(new DateTime(date));
					}

					@Override
					public void onNegativeButtonClick(Date date) {
						// Do nothing
					}

					// The neutral button is the clear action, so it empties the period.
					@Override
					public void onNeutralButtonClick(Date date) {
						object.setPeriodAt(null);
					}
				});
				setDatePickerDialog(dialog);
				dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
			});

			// The owner is a document fetched by a query, so it is computed on each refresh. A
			// query failure shows as null, and R.string.unavailable is passed to
			// StringHelper.toString as the fallback.
			etOwner.register(
					new OrmComputedObservable<String>() {
						@Override
						public String get() {
							try {
								return StringHelper.toString(
										getSaleOfProducts().getOwner(),
										R.string.unavailable);
							} catch (SQLException e) {
								e.printStackTrace();
								return null;
							}
						}
					},
					null,
					new OrmStringFormatter()
			);
			// A long click opens the owner in its own activity, either a customer order or another
			// sale. Any other owner type opens nothing, and the click is consumed in every case.
			// The keyboard is hidden and the amount field loses focus first.
			etOwner.setOnLongClickListener(v -> {
				OrmActivity activity = getOrmActivity();
				if (activity != null) {
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				etAmount.clearFocus();
				try {
					OrmDocument owner = getSaleOfProducts().getOwner();
					if (owner != null) {
						Intent intent = null;
						Bundle extras = new Bundle();

						if (owner instanceof OrmCustomerOrder) {
							intent = new Intent(getActivity(), CustomerOrderActivity.class);
						} else if (owner instanceof OrmSaleOfProducts) {
							intent = new Intent(getActivity(), SaleOfProductsActivity.class);
						}

						if (intent != null) {
							BundleHelper.put(getActivity(), extras, "object", owner);
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return true;
			});

			// The organization list holds elements that are not deleted, sorted by search_name.
			// The spinner gets its adapter and binding only after the load completes, and a load
			// error leaves it unbound.
			OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
			organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
				@Override
				public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
					QueryBuilder builder = organizationDao.queryBuilder();
					builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
					builder.orderBy("search_name", true);
					return builder.query();
				}
			});
			organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			organizationAdapter.reload().subscribe(
					new DisposableCompletableObserver() {
						@Override
						public void onComplete() {
							spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(
									organizationAdapter,
									getActivity(),
									OrmOrganization.class
							));
							spOrganization.register(
									new OrmModelObservable<>(object, "organization"),
									(oldValue, newValue) -> {
										// The VAT-included flag follows the organization, and
										// clearing the organization sets it to false. For example,
										// switching to an organization whose isAmountIncludeVat is
										// true makes the totals below count VAT as included.
										object.setAmountIncludeVat(newValue != null && newValue.isAmountIncludeVat());
										refreshVatAmount();
										// concatArray subscribes to each refresh only after the
										// previous one completes, so the contract options, the
										// settlement and the four totals reload in that order.
										Completable.concatArray(
												spPartnerContract.refresh(),
												etPartnerSettlement.refresh(),
												etAmount.refresh(),
												etDiscount.refresh(),
												etVatAmount.refresh(),
												etTotal.refresh())
												.subscribe(new DisposableReloadObserver());
									},
									null
							);
							// Sets the flag from the current organization once the spinner is
							// bound, so the totals reflect it even before any organization change.
							object.setAmountIncludeVat(object.getOrganization() != null && object.getOrganization().isAmountIncludeVat());
						}

						@Override
						public void onError(Throwable e) {
							// Do nothing
						}
					}
			);

			etPartner.register(
					new OrmModelObservable<>(object, "partner"),
					(oldValue, newValue) -> {
						// The same contract lookup runs on partner change. The previous partner's
						// contract is dropped first, so the new partner's contract is looked up.
						if (AllowPartnerContract)
							object.setContract(null);
						if (AllowPartnerContract && object.getContract() == null && object.getPartner() != null) {
							try {
								OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(object.getPartner(), object.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);
								if (partnerContract != null) {
									if (object.getOrganization() == null) {
										object.setOrganization(partnerContract.getOrganization());
									}
									object.setContract(partnerContract);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						Completable.concatArray(
								spPartnerContract.refresh(),
								etPartnerSettlement.refresh())
								.subscribe(new DisposableReloadObserver());
					},
					null
			);
			// Opens the partner list in selection mode, and the result comes back in
			// onFragmentResult under ACTIVITY_REQUEST_SELECT_PARTNER. The organization is passed
			// only when the settlement is shown per organization.
			etPartner.setOnClickListener((view1) -> {
				if (canEdit) {
					Intent intent = null;
					Bundle extras = new Bundle();

					BundleHelper.put(getActivity(), extras, "object", object.getPartner());
					if (!OrmPreferences.ShowOverallPartnerSettlement.get()) {
						BundleHelper.put(getActivity(), extras, "organization", object.getOrganization());
					}
					BundleHelper.put(getActivity(), extras, "title", getString(R.string.msg_select_partner));
					BundleHelper.put(getActivity(), extras, "pagination", false);
					BundleHelper.put(getActivity(), extras, "mode", "selection");
					BundleHelper.put(getActivity(), extras, "fragmentClasses", PartnerListFragment.class.getName());

					intent = new Intent(getActivity(), ContainerActivity.class);
					intent.putExtras(extras);
					startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARTNER);
				} else {
					// When the form is not editable, a click acts like a long click and opens the
					// partner card instead.
					etPartner.performLongClick();
				}
			});
			etPartner.setOnLongClickListener((v) -> {
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				etAmount.clearFocus();
				// Returning false leaves the long click unconsumed when there is no partner to
				// show.
				if (object.getPartner() == null) {
					return false;
				}

				Bundle extras = new Bundle();
				Intent intent;

				BundleHelper.put(getActivity(), extras, "object", object.getPartner());
				if (!OrmPreferences.ShowOverallPartnerSettlement.get()) {
					BundleHelper.put(getActivity(), extras, "organization", object.getOrganization());
				}

				intent = new Intent(getActivity(), PartnerActivity.class);
				intent.putExtras(extras);
				startActivity(intent);

				return true;
			});

			// The contract options depend on the partner and organization, which is why the
			// organization and partner handlers refresh this spinner.
			OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
			partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {
				@Override
				public List<OrmPartnerContract> select(List<OrmPartnerContract> list) throws Exception {
					// Options need both a partner and an organization. The organization falls back
					// to the spinner's current selection, and an empty list is returned when
					// either is missing, for example before a partner is picked.
					OrmPartner partner = object.getPartner();
					OrmOrganization organization = object.getOrganization() != null ? object.getOrganization() : (OrmOrganization) spOrganization.getSelectedItem();
					if (partner == null || organization == null) {
						return new ArrayList<>();
					}
					return partnerContractDao.fetchAvailableContracts(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
				}
			});
			partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			partnerContractAdapter.reload().subscribe(
					new DisposableCompletableObserver() {
						@Override
						public void onComplete() {
							spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(
									partnerContractAdapter,
									getActivity(),
									OrmPartnerContract.class
							));
							spPartnerContract.register(
									new OrmModelObservable<>(object, "contract"),
									(oldValue, newValue) -> {
										// A contract that carries a price type sets it on the
										// document. Clearing the contract, or picking one without
										// a price type, only refreshes the price type spinner.
										if (newValue != null && newValue.getPriceType() != null) {
											object.setPriceType(newValue.getPriceType());
										} else {
											spPriceType.refresh().subscribe(new DisposableReloadObserver());
										}
									},
									null
							);
						}

						@Override
						public void onError(Throwable e) {
							// Do nothing
						}
					}
			);

			// Same filter and sort as the organization list: elements that are not deleted, by
			// search_name.
			OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
			priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
				@Override
				public List<OrmPriceType> select(List<OrmPriceType> list) throws Exception {
					QueryBuilder builder = priceTypeDao.queryBuilder();
					builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
					builder.orderBy("search_name", true);
					return builder.query();
				}
			});
			priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			priceTypeAdapter.reload().subscribe(
					new DisposableCompletableObserver() {
						@Override
						public void onComplete() {
							spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(
									priceTypeAdapter,
									getActivity(),
									OrmPriceType.class
							));
							spPriceType.register(
									new OrmModelObservable<>(object, "price_type"),
									(oldValue, newValue) -> {
										// Repricing is offered only when the activity is attached
										// and the document already has items. With no items, the
										// new price type is kept without a prompt.
										if (getOrmActivity() != null && !object.getProductItemList().isEmpty()) {
											final AlertDialog.Builder adb = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
											adb.setCancelable(true);
											adb.setTitle(R.string.msg_attention);
											adb.setMessage(R.string.msg_question_recalculate_prices);
											adb.setPositiveButton(R.string.action_yes, (dialog, which) -> {
												try {
													// Yes reprices every item: it takes the new price
													// type, its price is fetched for this document and
													// item, and its amount is recomputed with the
													// document's VAT flag. A query failure stops the
													// loop, so earlier items keep their new prices and
													// the totals are not refreshed.
													for (OrmSaleOfProducts.OrmProductItem item : object.getProductItemList()) {
														item.setPriceType(newValue);
														item.setPrice(productPriceDao.fetchPrice(object, item));
														OrmSaleOfProducts.OrmProductItem.updateProductItemAmount(item, object.isAmountIncludeVat());
													}
													Completable.concatArray(
															etAmount.refresh(),
															etDiscount.refresh(),
															etVatAmount.refresh(),
															etTotal.refresh())
															.subscribe(new DisposableReloadObserver());
												} catch (SQLException e) {
													e.printStackTrace();
												}
											});
											// No keeps the old item prices, and only the header
											// price type changes.
											adb.setNegativeButton(R.string.action_no, null);
											adb.show();
										}
									},
									null
							);
						}

						@Override
						public void onError(Throwable e) {
							// Do nothing
						}
					}
			);

			// Same filter and sort as the organization and price type lists.
			OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
			warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
				@Override
				public List<OrmWarehouse> select(List<OrmWarehouse> list) throws Exception {
					QueryBuilder builder = warehouseDao.queryBuilder();
					builder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
					builder.orderBy("search_name", true);
					return builder.query();
				}
			});
			warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
			warehouseAdapter.reload().subscribe(
					new DisposableCompletableObserver() {
						@Override
						public void onComplete() {
							spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(
									warehouseAdapter,
									getActivity(),
									OrmWarehouse.class
							));
							spWarehouse.register(
									new OrmModelObservable<>(object, "warehouse"),
									(oldValue, newValue) -> {
										// Every item follows the header warehouse, even when it is
										// cleared to null.
										for (OrmSaleOfProducts.OrmProductItem item : object.getProductItemList()) {
											item.setWarehouse(newValue);
										}
									},
									null
							);
						}

						@Override
						public void onError(Throwable e) {
							// Do nothing
						}
					}
			);

			etPartnerSettlement.register(
					new OrmComputedObservable<String>() {
						@Override
						public String get() {
							// Both amounts start at zero, so a failed query or a short result
							// still formats as zero.
							OrmCurrencyNumber sale = OrmCurrencyNumber.ZERO;
							OrmCurrencyNumber request = OrmCurrencyNumber.ZERO;

							try {
								OrmCurrencyNumber[] settlement;
								// With the overall preference on, the query takes no organization.
								// Otherwise it uses the organization selected in the spinner. Both
								// calls pass the DefaultSettlementNumberOfDaysLimit preference as
								// their day limit.
								if (OrmPreferences.ShowOverallPartnerSettlement.get()) {
									settlement = partnerSettlementDao.getSettlementAmount(object.getPartner(), OrmPreferences.DefaultSettlementNumberOfDaysLimit.get().intValue());
								} else {
									settlement = partnerSettlementDao.getSettlementAmount(object.getPartner(), (OrmOrganization) spOrganization.getSelectedItem(), OrmPreferences.DefaultSettlementNumberOfDaysLimit.get().intValue());
								}
								if (settlement != null) {
									if (settlement.length > 0) {
										// Element 0 is clamped at zero, and element 1, when
										// present, is taken as it is. For example, {-120, 35}
										// gives sale 0 and request 35, and since 35 > 0 the text
										// turns to the error color.
										sale = settlement[0].max(OrmCurrencyNumber.ZERO);
									}
									if (settlement.length > 1) {
										request = settlement[1];
									}
								}
								if (request.compareTo(OrmCurrencyNumber.ZERO) > 0) {
									etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.error));
								} else {
									etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.primary_text));
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}

							// Both amounts are formatted in the document's currency into one
							// message.
							return getResources().getString(
									R.string.format_msg_partner_settlement_overdue_amount,
									NumberHelper.currencyFormat(sale, object.getCurrency()), NumberHelper.currencyFormat(request, object.getCurrency()));
						}
					},
					null,
					new OrmStringFormatter()
			);

			// Each total is recomputed from the current item list and the VAT flag on every
			// refresh. The currency is read when formatting, so a currency change shows on the
			// next refresh.
			etAmount.register(
					new OrmComputedObservable<OrmCurrencyNumber>() {
						@Override
						public OrmCurrencyNumber get() {
							return OrmSaleOfProducts.OrmProductItem.fetchAmount(object.getProductItemList(), object.isAmountIncludeVat());
						}
					},
					null,
					new OrmCurrencyFormatter() {
						@Override
						public OrmCurrency getCurrency() {
							return object.getCurrency();
						}
					}
			);

			etDiscount.register(
					new OrmComputedObservable<OrmCurrencyNumber>() {
						@Override
						public OrmCurrencyNumber get() {
							return OrmSaleOfProducts.OrmProductItem.fetchDiscount(object.getProductItemList(), object.isAmountIncludeVat());
						}
					},
					null,
					new OrmCurrencyFormatter() {
						@Override
						public OrmCurrency getCurrency() {
							return object.getCurrency();
						}
					}
			);

			etVatAmount.register(
					new OrmComputedObservable<OrmCurrencyNumber>() {
						@Override
						public OrmCurrencyNumber get() {
							return OrmSaleOfProducts.OrmProductItem.fetchVatAmount(object.getProductItemList(), object.isAmountIncludeVat());
						}
					},
					null,
					new OrmCurrencyFormatter() {
						@Override
						public OrmCurrency getCurrency() {
							return object.getCurrency();
						}
					}
			);

			etTotal.register(
					new OrmComputedObservable<OrmCurrencyNumber>() {
						@Override
						public OrmCurrencyNumber get() {
							return OrmSaleOfProducts.OrmProductItem.fetchAmountWithVat(object.getProductItemList(), object.isAmountIncludeVat());
						}
					},
					null,
					new OrmCurrencyFormatter() {
						@Override
						public OrmCurrency getCurrency() {
							return object.getCurrency();
						}
					}
			);

			etDeliveryAddress.register(
					new OrmModelObservable<>(object, "delivery_address"),
					null,
					new OrmStringFormatter()
			);
			// Picking an address needs a partner, since the partner is passed to the address list.
			// Without one, a snackbar explains and nothing opens. The result comes back under
			// ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS.
			etDeliveryAddress.setOnClickListener((view1) -> {
				if (canEdit) {
					OrmPartner partner = object.getPartner();
					if (partner == null) {
						Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, Snackbar.LENGTH_LONG).show();
						return;
					}

					Intent intent = null;
					Bundle extras = new Bundle();

					BundleHelper.put(getActivity(), extras, "partner", partner);
					BundleHelper.put(getActivity(), extras, "contactType", OrmContactType.Address);
					BundleHelper.put(getActivity(), extras, "title", getString(R.string.msg_select_delivery_address));
					BundleHelper.put(getActivity(), extras, "pagination", false);
					BundleHelper.put(getActivity(), extras, "mode", "selection");
					BundleHelper.put(getActivity(), extras, "fragmentClasses", ContactInformationListFragment.class.getName());

					intent = new Intent(getActivity(), ContainerActivity.class);
					intent.putExtras(extras);
					startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS);
				} else {
					// When the form is not editable, a click is turned into a long click.
					etDeliveryAddress.performLongClick();
				}
			});

			etNote.register(
					new OrmModelObservable<>(object, "note"),
					null,
					new OrmStringFormatter()
			);

			etSyncState.register(
					new OrmModelObservable<>(object, "sync_state"),
					null,
					new OrmSyncStateFormatter()
			);

			etDeleted.register(
					new OrmModelObservable<>(object, "deleted"),
					null,
					new OrmBooleanFormatter()
			);

			etPosted.register(
					new OrmModelObservable<>(object, "posted"),
					null,
					new OrmBooleanFormatter()
			);

			etPostedAt.register(
					new OrmModelObservable<>(object, "posted_at"),
					null,
					new OrmDateTimeFormatter()
			);

			etCreatedAt.register(
					new OrmModelObservable<>(object, "created_at"),
					null,
					new OrmDateTimeFormatter()
			);

			etUpdatedAt.register(
					new OrmModelObservable<>(object, "updated_at"),
					null,
					new OrmDateTimeFormatter()
			);

		} catch (SQLException e) {
			// Printed only, and the form may stay partly bound.
			e.printStackTrace();
		}
	}

	/**
	 * Applies the edit state to every view. Editable inputs follow canEdit, and the computed
	 * totals and settlement are always disabled. Metadata and sequence fields follow canEdit only
	 * for their enabled look but are never focusable or clickable, and TYPE_NULL keeps the soft
	 * keyboard from opening on them.
	 */
	private void refreshUiAvailability(boolean canEdit) {
		// Read again here, so visibility follows the constant's value at each resume.
		final boolean AllowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);

		etSequenceNumber.setEnabled(canEdit);
		etSequenceNumber.setInputType(InputType.TYPE_NULL);
		etSequenceNumber.setFocusable(false);
		etSequenceNumber.setClickable(false);

		etPeriodAt.setEnabled(canEdit);
		etPeriodAt.setFocusable(canEdit);
		etPeriodAt.setClickable(canEdit);

		etOwner.setEnabled(canEdit);
		etOwner.setFocusable(false);
		etOwner.setClickable(false);

		spOrganization.setEnabled(canEdit);
		spOrganization.setFocusable(canEdit);
		spOrganization.setClickable(canEdit);

		etPartner.setEnabled(canEdit);
		etPartner.setFocusable(canEdit);
		etPartner.setClickable(canEdit);

		// The label and the spinner are hidden together, and the spinner is also disabled, when
		// contracts are off.
		tvPartnerContract.setVisibility(AllowPartnerContract ? View.VISIBLE : View.GONE);
		spPartnerContract.setVisibility(AllowPartnerContract ? View.VISIBLE : View.GONE);
		spPartnerContract.setEnabled(AllowPartnerContract && canEdit);
		spPartnerContract.setFocusable(AllowPartnerContract && canEdit);
		spPartnerContract.setClickable(AllowPartnerContract && canEdit);

		spPriceType.setEnabled(canEdit && OrmPreferences.AllowProductItemChangePriceType.get());
		spPriceType.setFocusable(canEdit && OrmPreferences.AllowProductItemChangePriceType.get());
		spPriceType.setClickable(canEdit && OrmPreferences.AllowProductItemChangePriceType.get());

		spWarehouse.setEnabled(canEdit);
		spWarehouse.setFocusable(canEdit);
		spWarehouse.setClickable(canEdit);

		etPartnerSettlement.setEnabled(false);
		etPartnerSettlement.setFocusable(false);
		etPartnerSettlement.setFocusableInTouchMode(false);

		etAmount.setEnabled(false);
		etAmount.setInputType(InputType.TYPE_NULL);
		etAmount.setFocusable(false);
		etAmount.setClickable(false);

		etDiscount.setEnabled(false);
		etDiscount.setInputType(InputType.TYPE_NULL);
		etDiscount.setFocusable(false);
		etDiscount.setClickable(false);

		etVatAmount.setEnabled(false);
		etVatAmount.setInputType(InputType.TYPE_NULL);
		etVatAmount.setFocusable(false);
		etVatAmount.setClickable(false);

		// The VAT label text and visibility are updated along with the other display settings.
		refreshVatAmount();

		etTotal.setEnabled(false);
		etTotal.setInputType(InputType.TYPE_NULL);
		etTotal.setFocusable(false);
		etTotal.setClickable(false);

		etDeliveryAddress.setEnabled(canEdit);
		etDeliveryAddress.setFocusable(canEdit);
		etDeliveryAddress.setClickable(canEdit);

		etNote.setEnabled(canEdit);
		etNote.setFocusable(canEdit);
		etNote.setClickable(canEdit);

		etSyncState.setEnabled(canEdit);
		etSyncState.setInputType(InputType.TYPE_NULL);
		etSyncState.setFocusable(false);
		etSyncState.setClickable(false);

		etDeleted.setEnabled(canEdit);
		etDeleted.setInputType(InputType.TYPE_NULL);
		etDeleted.setFocusable(false);
		etDeleted.setClickable(false);

		etPosted.setEnabled(canEdit);
		etPosted.setInputType(InputType.TYPE_NULL);
		etPosted.setFocusable(false);
		etPosted.setClickable(false);

		etPostedAt.setEnabled(canEdit);
		etPostedAt.setInputType(InputType.TYPE_NULL);
		etPostedAt.setFocusable(false);
		etPostedAt.setClickable(false);

		etCreatedAt.setEnabled(canEdit);
		etCreatedAt.setInputType(InputType.TYPE_NULL);
		etCreatedAt.setFocusable(false);
		etCreatedAt.setClickable(false);

		etUpdatedAt.setEnabled(canEdit);
		etUpdatedAt.setInputType(InputType.TYPE_NULL);
		etUpdatedAt.setFocusable(false);
		etUpdatedAt.setClickable(false);
	}

	/**
	 * Shows the VAT label and amount only when VatRateHelper says the organization uses VAT. The
	 * label text follows the document's VAT-included flag whether or not it is visible.
	 */
	private void refreshVatAmount() {
		int visibility = View.GONE;
		if (VatRateHelper.isUseVat(getSaleOfProducts().getOrganization())) {
			visibility = View.VISIBLE;
		}

		if (getSaleOfProducts().isAmountIncludeVat()) {
			tvVatAmount.setText(R.string.field_vat_include);
		} else {
			tvVatAmount.setText(R.string.field_vat_not_include);
		}

		tvVatAmount.setVisibility(visibility);
		etVatAmount.setVisibility(visibility);
	}

	// ===========================================================
	// Listeners, methods for/from Threads
	// ===========================================================

	@Override
	public void onResume() {
		super.onResume();

		// One shared observer for all items, so the same instance can be unregistered when an item
		// is removed.
		final OrmKeyValueObserver fieldObserver = new OrmKeyValueObserver<OrmDocumentItem, Object>() {
			@Override
			public void onChange(OrmDocumentItem item, String key, Object oldValue, Object newValue) {
				Completable.concatArray(
						etAmount.refresh(),
						etDiscount.refresh(),
						etVatAmount.refresh(),
						etTotal.refresh())
						.subscribe(new DisposableReloadObserver());
			}
		};

		// Attaches the field observer for the items present now. Items inserted later get it in
		// onInsert.
		registerObserver((List) getSaleOfProducts().getProductItemList(), fieldObserver);
		// List-level observer: an insert, a change or a removal each refresh the four totals in
		// order.
		registerObserver((Observable) getSaleOfProducts().getProductItemList(), new ObservableList.ListObserver<OrmSaleOfProducts.OrmProductItem>() {
			@Override
			public void onInsert(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
				Completable.concatArray(
						etAmount.refresh(),
						etDiscount.refresh(),
						etVatAmount.refresh(),
						etTotal.refresh())
						.subscribe(new DisposableReloadObserver());
				// New items get the field observer, so later edits to them also refresh the
				// totals.
				for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
					registerObserver(change.value, fieldObserver);
				}
			}

			@Override
			public void onChange(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
				Completable.concatArray(
						etAmount.refresh(),
						etDiscount.refresh(),
						etVatAmount.refresh(),
						etTotal.refresh())
						.subscribe(new DisposableReloadObserver());
			}

			@Override
			public void onRemove(Collection<ObservableList.Change<OrmSaleOfProducts.OrmProductItem>> changes) {
				Completable.concatArray(
						etAmount.refresh(),
						etDiscount.refresh(),
						etVatAmount.refresh(),
						etTotal.refresh())
						.subscribe(new DisposableReloadObserver());
				// Removed items lose the observer, so their edits no longer touch this form.
				for (ObservableList.Change<OrmSaleOfProducts.OrmProductItem> change : changes) {
					unregisterObserver(change.value, fieldObserver);
				}
			}
		});

		try {
			SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
			OrmSaleOfProducts object = getSaleOfProducts();
			// The edit state is recomputed on every resume, since editability may have changed
			// while another screen was on top.
			refreshUiAvailability(!isReadOnly() && dao.canEdit(object));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Totals are refreshed once on resume, so changes made elsewhere show up.
		Completable.concatArray(
				etAmount.refresh(),
				etDiscount.refresh(),
				etVatAmount.refresh(),
				etTotal.refresh())
				.subscribe(new DisposableReloadObserver());
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
		// Only RESULT_OK results are applied. Any other result shows an attached exception, if
		// there is one.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ACTIVITY_REQUEST_SELECT_PARTNER: {
					// A null selection leaves the partner unchanged.
					OrmPartner object = data.unsafeGet("object");
					if (object != null) {
						getSaleOfProducts().setPartner(object);
					}
					break;
				}
				case ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS: {
					OrmContactInformation object = data.unsafeGet("object");
					if (object != null) {
						// Stores both the display text and the detailed address of the picked
						// contact.
						getSaleOfProducts().setDeliveryAddress(object.getView());
						getSaleOfProducts().setDetailDeliveryAddress(object.getDetailAddress());
					}
					break;
				}
			}
		} else {
			// An exception is shown in an error dialog, or printed when no activity is attached. A
			// result without an exception does nothing.
			Throwable e = data.unsafeGet("exception");
			if (e != null) {
				OrmActivity activity = getOrmActivity();
				if (activity != null) {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity, R.style.DialogStyle);
					adb.setTitle(R.string.error);
					adb.setMessage(StaticHelper.localizeThrowable(e));
					adb.setNeutralButton(R.string.action_ok, null);
					adb.show();
				} else {
					e.printStackTrace();
				}
			}
		}
	}

}
