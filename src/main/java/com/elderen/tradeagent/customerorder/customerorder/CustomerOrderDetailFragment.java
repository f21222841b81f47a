/*
 * Shows and edits the header of a customer order that the parent screen holds, and keeps dependent
 * fields and totals in step as the user changes it. onViewCreated looks up the views, fills empty
 * fields with defaults from the current employee and an applicable partner contract when the order
 * is editable, and binds each view to an order field. Change callbacks then cascade: organization
 * resets the VAT-inclusion flag and reloads contract, settlement and totals; partner re-picks the
 * contract; contract sets the price type; price type offers to reprice items; warehouse is copied
 * into items. onResume relies on the views bound in onViewCreated: it sets what is enabled and
 * subscribes to the item list so the totals follow item edits. onFragmentResult applies a partner
 * or delivery address chosen on a selection screen.
 */
package com.elderen.tradeagent.customerorder.customerorder;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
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
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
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
 * Header tab of the order screen: every field below is a view that onViewCreated binds to one
 * order field or computed value, and refreshUiAvailability later toggles.
 */
public class CustomerOrderDetailFragment extends OrmFragment {
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmSpinnerView<OrmCustomerOrderStatus> spStatus;
    private OrmSpinnerView<OrmOrganization> spOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;
    /**
     * Label for the contract spinner; it is shown or hidden together with the spinner by the
     * AllowPartnerContract constant.
     */
    private TextView tvPartnerContract;
    private OrmSpinnerView<OrmPriceType> spPriceType;
    private OrmSpinnerView<OrmWarehouse> spWarehouse;
    /**
     * Read-only line with total and overdue debt, rebuilt by a computed observable rather than
     * bound to an order field.
     */
    private OrmEditTextView<String> etPartnerSettlement;
    /**
     * etAmount, etDiscount, etVatAmount and etTotal are computed from the product items and never
     * take input; they are refreshed together whenever items, the organization or prices change.
     */
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private OrmEditTextView<OrmCurrencyNumber> etDiscount;
    private OrmEditTextView<OrmCurrencyNumber> etVatAmount;
    private OrmEditTextView<OrmCurrencyNumber> etTotal;
    /**
     * Caption above the VAT amount whose text states whether amounts include VAT; refreshVatAmount
     * sets it and its visibility.
     */
    private TextView tvVatAmount;
    private OrmEditTextView<String> etDeliveryAddress;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_customer_order_detail, container, false);
    }

    /**
     * The picker is kept in the fragment's value store under "datePickerDialog", so later clicks
     * reuse the same dialog instance; it is null until the first click on the period field.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
        setValue("datePickerDialog", value);
    }

    /**
     * The order is the parent's "object" value; this fragment changes that instance in place, and
     * every listener below captures the same reference.
     */
    private OrmCustomerOrder getCustomerOrder() {
        return getParentValue("object");
    }

    /**
     * readOnly defaults to false when absent; it alone does not decide editability, which also
     * requires the DAO's canEdit check.
     */
    private boolean isReadOnly() {
        return getValue("readOnly", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The base class must run first; the view lookups below assume the inflated layout is
        // attached.
        super.onViewCreated(view, savedInstanceState);
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        spStatus = view.findViewById(R.id.sp_status);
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
        // Captured as final so all listeners and observables below read and write this one order
        // object.
        final OrmCustomerOrder customerOrder = getCustomerOrder();
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            final CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
            final OrganizationDao organizationDao = projectHelper.getDao(OrmOrganization.class);
            final PriceTypeDao priceTypeDao = projectHelper.getDao(OrmPriceType.class);
            final WarehouseDao warehouseDao = projectHelper.getDao(OrmWarehouse.class);
            final PartnerContractDao partnerContractDao = projectHelper.getDao(OrmPartnerContract.class);
            final ProductPriceDao productPriceDao = projectHelper.getDao(OrmProductPrice.class);
            final PartnerSettlementDao partnerSettlementDao = projectHelper.getDao(OrmPartnerSettlement.class);
            final EmployeeDao employeeDao = projectHelper.getDao(OrmEmployee.class);
            // This constant switches partner contracts on or off: default contract selection,
            // contract reset on partner change, and the contract spinner's visibility.
            boolean allowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);
            // Defaults below are written only when the order is editable, so opening a read-only
            // or non-editable order never changes it.
            final boolean editable = !isReadOnly() && customerOrderDao.canEdit(customerOrder);
            // When no employee is found, the four employee-based defaults are skipped and those
            // fields stay empty.
            OrmEmployee employee = employeeDao.fetchEmployee();

            // Задание предопределенных значений
            if (editable && employee != null && customerOrder.getOrganization() == null)
                customerOrder.setOrganization(employee.getOrganization());
            // Each default fills only an empty field, so values already on the order are kept.
            if (editable && employee != null && customerOrder.getPriceType() == null)
                customerOrder.setPriceType(employee.getPriceType());
            if (editable && employee != null && customerOrder.getWarehouse() == null)
                customerOrder.setWarehouse(employee.getWarehouse());
            if (editable && employee != null && customerOrder.getCurrency() == null)
                customerOrder.setCurrency(employee.getCurrency());
            // Contract defaulting runs after the employee defaults, so the organization passed to
            // the lookup is usually the employee's. The contract's organization is used only when
            // none was set by then, for example when there is no employee.
            if (editable && allowPartnerContract && customerOrder.getContract() == null && customerOrder.getPartner() != null) {
                OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(
                        customerOrder.getPartner(), customerOrder.getOrganization(),
                        true, partnerContractDao.getContractTypeListForCustomer(), null);
                if (partnerContract != null) {
                    if (customerOrder.getOrganization() == null)
                        customerOrder.setOrganization(partnerContract.getOrganization());
                    customerOrder.setContract(partnerContract);
                }
            }

            // Заполнение представлений
            etSequenceNumber.register(new OrmModelObservable<>(customerOrder, "sequence_number"), null, new OrmStringFormatter());
            etPeriodAt.register(new OrmModelObservable<>(customerOrder, "period_at"), null, new OrmDateTimeFormatter());
            // Opens a date-time picker for the order period, starting at the calendar view and
            // preset to the current period.
            etPeriodAt.setOnClickListener(v -> {
                // A dialog stored by an earlier click is reused; otherwise a new one is built with
                // localized title and button texts and the device language.
                final SwitchDateTimeDialogFragment periodDialogFragment = (getDatePickerDialog() != null ? getDatePickerDialog() : SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()));
                // Assign values
                periodDialogFragment.startAtCalendarView();
                // When the order has no period yet, the picker opens at the current moment; the
                // period itself is not changed until OK is pressed.
                DateTime dateTime = customerOrder.getPeriodAt();
                if (dateTime == null)
                    dateTime = DateTime.now();
                periodDialogFragment.setDefaultDateTime(dateTime.toDate());
                // Заполнить обработчики выбора даты
                periodDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK writes the picked date straight to the order as a DateTime.
                        customerOrder.setPeriodAt(new DateTime(date));
                    }

                    // Cancel leaves the period as it was.
                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral Clear button removes the period, setting it to null.
                        customerOrder.setPeriodAt(null);
                    }
                });
                // Показать
                setDatePickerDialog(periodDialogFragment);
                periodDialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Status choices are every value of the status enum; the spinner is bound but always
            // disabled in refreshUiAvailability.
            final OrmListSpinnerAdapter<OrmCustomerOrderStatus> statusAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmCustomerOrderStatus.class);
            statusAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmCustomerOrderStatus>>() {
                        @Override
                        public List<OrmCustomerOrderStatus> select(List<OrmCustomerOrderStatus> adapterItems) throws Exception {
                            return OrmCustomerOrderStatus.enumListByType(OrmCustomerOrderStatus.class);
                        }
                    });
            statusAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // Loading is asynchronous: the adapter is attached and the spinner bound to "status"
            // only after the list arrives. On error the spinner stays without an adapter or
            // binding.
            statusAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    CustomerOrderDetailFragment.this.spStatus.setAdapter(new OrmNothingSelectedSpinnerAdapter(statusAdapter, getActivity(), OrmCustomerOrderStatus.class));
                    CustomerOrderDetailFragment.this.spStatus.register(
                            new OrmModelObservable<>(customerOrder, "status"),
                            null, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Organizations offered are non-deleted rows whose element_type is ELEMENT, sorted
            // ascending by search_name; price types and warehouses below use the same query shape.
            final OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            organizationAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmOrganization>>() {
                        @Override
                        public List<OrmOrganization> select(List<OrmOrganization> adapterItems) throws Exception {
                            QueryBuilder<OrmOrganization, ?> queryBuilder = organizationDao.queryBuilder();
                            queryBuilder.where()
                                    .eq("deleted", false)
                                    .and()
                                    .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                            queryBuilder.orderBy("search_name", true);
                            return queryBuilder.query();
                        }
                    });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    CustomerOrderDetailFragment.this.spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class));
                    // On a new organization, the VAT-inclusion flag is copied from it, or set to
                    // false when it is cleared. The VAT caption is updated, then the contract
                    // list, settlement line and the four totals are refreshed in order, since all
                    // of them depend on the organization or the flag.
                    CustomerOrderDetailFragment.this.spOrganization.register(
                            new OrmModelObservable<>(customerOrder, "organization"),
                            (oldValue, newValue) -> {
                                customerOrder.setAmountIncludeVat(newValue != null && newValue.isAmountIncludeVat());
                                refreshVatAmount();
                                Completable.concatArray(
                                        CustomerOrderDetailFragment.this.spPartnerContract.refresh(),
                                        CustomerOrderDetailFragment.this.etPartnerSettlement.refresh(),
                                        CustomerOrderDetailFragment.this.etAmount.refresh(),
                                        CustomerOrderDetailFragment.this.etDiscount.refresh(),
                                        CustomerOrderDetailFragment.this.etVatAmount.refresh(),
                                        CustomerOrderDetailFragment.this.etTotal.refresh()
                                ).subscribe(new DisposableReloadObserver());
                            },
                            null);
                    // Sets the flag from the order's current organization once the list has
                    // loaded, independent of whether the change callback runs. For example, an
                    // organization with amounts including VAT makes totals use that mode from the
                    // start.
                    customerOrder.setAmountIncludeVat(customerOrder.getOrganization() != null && customerOrder.getOrganization().isAmountIncludeVat());
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Binds the partner field; the change callback keeps the contract in step with the
            // partner and reloads the two views that depend on the partner.
            etPartner.register(
                    new OrmModelObservable<>(customerOrder, "partner"),
                    (oldValue, newValue) -> {
                        // Same lookup as the startup default. The previous partner's contract is
                        // dropped when the partner changes. A lookup failure is only printed, and
                        // the contract list and settlement line are reloaded either way.
                        if (allowPartnerContract)
                            customerOrder.setContract(null);
                        if (allowPartnerContract && customerOrder.getContract() == null && customerOrder.getPartner() != null) {
                            try {
                                OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(
                                        customerOrder.getPartner(), customerOrder.getOrganization(),
                                        true, partnerContractDao.getContractTypeListForCustomer(), null);
                                if (partnerContract != null) {
                                    if (customerOrder.getOrganization() == null)
                                        customerOrder.setOrganization(partnerContract.getOrganization());
                                    customerOrder.setContract(partnerContract);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the contract list and settlement line depend on the partner; totals
                        // are computed from items and the VAT flag, so they are not refreshed
                        // here.
                        Completable.concatArray(
                                spPartnerContract.refresh(),
                                etPartnerSettlement.refresh()
                        ).subscribe(new DisposableReloadObserver());
                    },
                    null
            );
            // When editable, a tap opens the partner list in selection mode inside a
            // ContainerActivity, preselecting the current partner. The result comes back to
            // onFragmentResult under ACTIVITY_REQUEST_SELECT_PARTNER. When not editable, the tap
            // falls through to the long-click handler, which opens the partner card.
            etPartner.setOnClickListener((v) -> {
                if (editable) {
                    Intent intent;
                    Bundle arguments = new Bundle();
                    BundleHelper.put(getActivity(), arguments, "object", customerOrder.getPartner());
                    // The organization is passed only when settlements are shown per organization,
                    // matching how the settlement line below is computed.
                    if (!OrmPreferences.ShowOverallPartnerSettlement.get())
                        BundleHelper.put(getActivity(), arguments, "organization", customerOrder.getOrganization());
                    BundleHelper.put(getActivity(), arguments, "title", getString(R.string.msg_select_partner));
                    BundleHelper.put(getActivity(), arguments, "pagination", false);
                    BundleHelper.put(getActivity(), arguments, "mode", "selection");
                    BundleHelper.put(getActivity(), arguments, "fragmentClasses", PartnerListFragment.class.getName());
                    intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtras(arguments);
                    startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_PARTNER);
                } else {
                    etPartner.performLongClick();
                }
            });
            // Long click hides the soft keyboard and clears focus from the amount field, then
            // opens the partner card. Without a partner it returns false, so the event is not
            // consumed and nothing opens.
            etPartner.setOnLongClickListener(v -> {
                if (getActivity() != null)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                etAmount.clearFocus();
                if (customerOrder.getPartner() == null)
                    return false;
                Intent intent;
                Bundle arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "object", customerOrder.getPartner());
                if (!OrmPreferences.ShowOverallPartnerSettlement.get())
                    BundleHelper.put(getActivity(), arguments, "organization", customerOrder.getOrganization());
                intent = new Intent(getActivity(), PartnerActivity.class);
                intent.putExtras(arguments);
                startActivity(intent);
                return true;
            });

            // Contracts are listed for the order's partner and organization, with the organization
            // falling back to the spinner's current selection. If either is missing the list is
            // empty; for example, a partner with no organization gives no choices.
            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
            partnerContractAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmPartnerContract>>() {
                        @Override
                        public List<OrmPartnerContract> select(List<OrmPartnerContract> adapterItems) throws Exception {
                            OrmPartner partner = customerOrder.getPartner();
                            OrmOrganization organization = customerOrder.getOrganization() != null ? customerOrder.getOrganization() : (OrmOrganization) CustomerOrderDetailFragment.this.spOrganization.getSelectedItem();
                            if (partner != null && organization != null) {
                                return partnerContractDao.fetchAvailableContracts(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                            } else {
                                return new ArrayList<>();
                            }
                        }
                    });
            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    CustomerOrderDetailFragment.this.spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));
                    // A chosen contract that carries a price type sets it on the order. Otherwise,
                    // including when the contract is cleared, the price type spinner is only
                    // reloaded and the order's price type is left unchanged.
                    CustomerOrderDetailFragment.this.spPartnerContract.register(
                            new OrmModelObservable<>(customerOrder, "contract"),
                            (oldValue, newValue) -> {
                                if (newValue != null && newValue.getPriceType() != null) {
                                    customerOrder.setPriceType(newValue.getPriceType());
                                } else {
                                    CustomerOrderDetailFragment.this.spPriceType.refresh().subscribe(new DisposableReloadObserver());
                                }
                            },
                            null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Price types use the same non-deleted, element-only, name-sorted query as
            // organizations.
            final OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
            priceTypeAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmPriceType>>() {
                        @Override
                        public List<OrmPriceType> select(List<OrmPriceType> adapterItems) throws Exception {
                            QueryBuilder<OrmPriceType, ?> queryBuilder = priceTypeDao.queryBuilder();
                            queryBuilder.where()
                                    .eq("deleted", false)
                                    .and()
                                    .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                            queryBuilder.orderBy("search_name", true);
                            return queryBuilder.query();
                        }
                    });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    CustomerOrderDetailFragment.this.spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class));
                    CustomerOrderDetailFragment.this.spPriceType.register(
                            new OrmModelObservable<>(customerOrder, "price_type"),
                            (oldValue, newValue) -> {
                                // A price type change asks for confirmation only when the order
                                // has items and an activity is available; with no items there is
                                // nothing to reprice.
                                if (getOrmActivity() != null && !customerOrder.getProductItemList().isEmpty()) {
                                    // Выдать диалог о подтверждении пересчета цен
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    alertDialog.setCancelable(true);
                                    alertDialog.setTitle(R.string.msg_attention);
                                    alertDialog.setMessage(R.string.msg_question_recalculate_prices);
                                    // Yes gives every item the new price type, fetches its price
                                    // for this order and item, and recomputes the item amount in
                                    // the order's VAT mode, then refreshes the four totals. An
                                    // SQLException stops the loop, and items already processed
                                    // keep their new prices.
                                    alertDialog.setPositiveButton(R.string.action_yes, (dialog, which) -> {
                                        try {
                                            // Пересчитать все цены
                                            for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
                                                productItem.setPriceType(newValue);
                                                productItem.setPrice(productPriceDao.fetchPrice(customerOrder, productItem));
                                                OrmCustomerOrder.OrmProductItem.updateProductItemAmount(productItem, customerOrder.isAmountIncludeVat());
                                            }
                                            // Обновить отображение пересчитанных цен
                                            Completable.concatArray(
                                                    CustomerOrderDetailFragment.this.etAmount.refresh(),
                                                    CustomerOrderDetailFragment.this.etDiscount.refresh(),
                                                    CustomerOrderDetailFragment.this.etVatAmount.refresh(),
                                                    CustomerOrderDetailFragment.this.etTotal.refresh()
                                            ).subscribe(new DisposableReloadObserver());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    // No closes the dialog: the order keeps the new price type
                                    // while existing items keep their old prices and price types.
                                    alertDialog.setNegativeButton(R.string.action_no, null);
                                    alertDialog.show();
                                }
                            },
                            null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Warehouses use the same non-deleted, element-only, name-sorted query.
            final OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(
                    new OrmSelectStatement<List<OrmWarehouse>>() {
                        @Override
                        public List<OrmWarehouse> select(List<OrmWarehouse> adapterItems) throws Exception {
                            QueryBuilder<OrmWarehouse, ?> queryBuilder = warehouseDao.queryBuilder();
                            queryBuilder.where()
                                    .eq("deleted", false)
                                    .and()
                                    .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                            queryBuilder.orderBy("search_name", true);
                            return queryBuilder.query();
                        }
                    });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    CustomerOrderDetailFragment.this.spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class));
                    CustomerOrderDetailFragment.this.spWarehouse.register(
                            new OrmModelObservable<>(customerOrder, "warehouse"),
                            (oldValue, newValue) -> {
                                // A new order warehouse overwrites the warehouse of every item,
                                // including any set per item; clearing it sets every item's
                                // warehouse to null.
                                for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList())
                                    productItem.setWarehouse(newValue);
                            },
                            null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Computes the settlement text on each refresh and, as a side effect, colors it. The
            // partner-wide preference picks the overload without an organization; otherwise the
            // organization spinner's current selection is used. Both calls get the configured
            // limit on days.
            etPartnerSettlement.register(new OrmComputedObservable<String>() {
                @Override
                public String get() {
                    OrmCurrencyNumber totalDebt = OrmCurrencyNumber.ZERO;
                    OrmCurrencyNumber overdueDebt = OrmCurrencyNumber.ZERO;
                    try {
                        boolean overallPartner = OrmPreferences.ShowOverallPartnerSettlement.get();
                        OrmCurrencyNumber[] amountList = overallPartner ?
                                partnerSettlementDao.getSettlementAmount(customerOrder.getPartner(),
                                        OrmPreferences.DefaultSettlementNumberOfDaysLimit.get()) :
                                partnerSettlementDao.getSettlementAmount(customerOrder.getPartner(),
                                        (OrmOrganization) CustomerOrderDetailFragment.this.spOrganization.getSelectedItem(),
                                        OrmPreferences.DefaultSettlementNumberOfDaysLimit.get());
                        // Index 0 is the total, floored at zero, and index 1 is the overdue part,
                        // taken as returned. A null or short array leaves the zero defaults; for
                        // example, [-150, 0] shows 0 and 0.
                        if (amountList != null) {
                            if (amountList.length > 0)
                                totalDebt = amountList[0].max(OrmCurrencyNumber.ZERO);
                            if (amountList.length > 1)
                                overdueDebt = amountList[1];
                        }
                        // Any positive overdue amount turns the text to the error color; zero or
                        // less restores the primary text color. For example, [500, 120] shows 500
                        // and 120 in the error color.
                        if (overdueDebt.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                            CustomerOrderDetailFragment.this.etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.error));
                        } else {
                            CustomerOrderDetailFragment.this.etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.primary_text));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Both amounts are formatted in the order's currency. After an SQLException
                    // the zeros are still shown, in whatever color was set last.
                    return getResources().getString(
                            R.string.format_msg_partner_settlement_overdue_amount,
                            NumberHelper.currencyFormat(totalDebt, customerOrder.getCurrency()),
                            NumberHelper.currencyFormat(overdueDebt, customerOrder.getCurrency()));
                }
            }, null, new OrmStringFormatter());

            // The item amounts are summed in the order's current VAT mode at each refresh. The
            // formatter also reads the order's currency at format time, so a currency change shows
            // on the next refresh.
            etAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchAmount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return customerOrder.getCurrency();
                }
            });
            // Discount over all items, computed the same way and in the same VAT mode as the
            // amount.
            etDiscount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchDiscount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return customerOrder.getCurrency();
                }
            });
            // VAT over all items; the view is hidden when refreshVatAmount finds the organization
            // does not use VAT, but the value is still computed.
            etVatAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchVatAmount(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return customerOrder.getCurrency();
                }
            });
            // Grand total with VAT across items, in the order's VAT mode and currency.
            etTotal.register(new OrmComputedObservable<OrmCurrencyNumber>() {
                @Override
                public OrmCurrencyNumber get() {
                    return OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(customerOrder.getProductItemList(), customerOrder.isAmountIncludeVat());
                }
            }, null, new OrmCurrencyFormatter() {
                @Override
                public OrmCurrency getCurrency() {
                    return customerOrder.getCurrency();
                }
            });

            etDeliveryAddress.register(new OrmModelObservable<>(customerOrder, "delivery_address"), null, new OrmStringFormatter());
            // When editable, a tap opens the partner's address contacts in selection mode, with
            // the result handled under ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS. With no partner a
            // snackbar explains why nothing opens. When not editable the tap is passed on as a
            // long click.
            etDeliveryAddress.setOnClickListener(v -> {
                if (editable) {
                    OrmPartner partner = customerOrder.getPartner();
                    if (partner != null) {
                        Intent intent;
                        Bundle arguments = new Bundle();
                        BundleHelper.put(getActivity(), arguments, "partner", partner);
                        BundleHelper.put(getActivity(), arguments, "contactType", OrmContactType.Address);
                        BundleHelper.put(getActivity(), arguments, "title", getString(R.string.msg_select_delivery_address));
                        BundleHelper.put(getActivity(), arguments, "pagination", false);
                        BundleHelper.put(getActivity(), arguments, "mode", "selection");
                        BundleHelper.put(getActivity(), arguments, "fragmentClasses", ContactInformationListFragment.class.getName());
                        intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtras(arguments);
                        startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS);
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    etDeliveryAddress.performLongClick();
                }
            });
            // The remaining fields show order metadata through matching formatters;
            // refreshUiAvailability keeps all of them from taking input.
            etNote.register(new OrmModelObservable<>(customerOrder, "note"), null, new OrmStringFormatter());
            etSyncState.register(new OrmModelObservable<>(customerOrder, "sync_state"), null, new OrmSyncStateFormatter());
            etDeleted.register(new OrmModelObservable<>(customerOrder, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(customerOrder, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(customerOrder, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(customerOrder, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(customerOrder, "updated_at"), null, new OrmDateTimeFormatter());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies edit rules to every field: input fields follow editable, the contract pair also
     * needs the constant, and price type also needs the AllowProductItemChangePriceType
     * preference. Status, settlement and the four totals are always disabled; sequence number and
     * metadata may look enabled but never accept input or focus.
     */
    private void refreshUiAvailability(boolean editable) {
        boolean allowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);
        etSequenceNumber.setEnabled(editable);
        // Input type NULL with focus and click off keeps the keyboard away even while the view
        // looks enabled.
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        etPeriodAt.setEnabled(editable);
        etPeriodAt.setFocusable(editable);
        etPeriodAt.setClickable(editable);
        spStatus.setEnabled(false);
        spStatus.setFocusable(false);
        spStatus.setClickable(false);
        spOrganization.setEnabled(editable);
        spOrganization.setFocusable(editable);
        spOrganization.setClickable(editable);
        etPartner.setEnabled(editable);
        etPartner.setFocusable(editable);
        etPartner.setClickable(editable);
        // With the constant off, the label and the spinner are removed from the layout and the
        // spinner is also disabled.
        tvPartnerContract.setVisibility(allowPartnerContract ? View.VISIBLE : View.GONE);
        spPartnerContract.setVisibility(allowPartnerContract ? View.VISIBLE : View.GONE);
        spPartnerContract.setEnabled(allowPartnerContract && editable);
        spPartnerContract.setFocusable(allowPartnerContract && editable);
        spPartnerContract.setClickable(allowPartnerContract && editable);
        spPriceType.setEnabled(editable && OrmPreferences.AllowProductItemChangePriceType.get());
        spPriceType.setFocusable(editable && OrmPreferences.AllowProductItemChangePriceType.get());
        spPriceType.setClickable(editable && OrmPreferences.AllowProductItemChangePriceType.get());
        spWarehouse.setEnabled(editable);
        spWarehouse.setFocusable(editable);
        spWarehouse.setClickable(editable);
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
        // Run here so the VAT caption and visibility also match the organization each time
        // availability is recomputed on resume.
        refreshVatAmount();
        etTotal.setEnabled(false);
        etTotal.setInputType(InputType.TYPE_NULL);
        etTotal.setFocusable(false);
        etTotal.setClickable(false);
        etDeliveryAddress.setEnabled(editable);
        etDeliveryAddress.setFocusable(editable);
        etDeliveryAddress.setClickable(editable);
        etNote.setEnabled(editable);
        etNote.setFocusable(editable);
        etNote.setClickable(editable);
        etSyncState.setEnabled(editable);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        etDeleted.setEnabled(editable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        etPosted.setEnabled(editable);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);
        etPostedAt.setEnabled(editable);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);
        etCreatedAt.setEnabled(editable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        etUpdatedAt.setEnabled(editable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    /**
     * VAT rows are shown only when VatRateHelper reports VAT use for the order's organization. The
     * caption follows the order's flag: true shows the included-VAT text, false the excluded text;
     * the flag is read as stored, not recomputed.
     */
    private void refreshVatAmount() {
        boolean isUseVat = VatRateHelper.isUseVat(getCustomerOrder().getOrganization());
        int visibility = isUseVat ? View.VISIBLE : View.GONE;
        boolean amountIncludeVat = getCustomerOrder().isAmountIncludeVat();
        if (amountIncludeVat) {
            tvVatAmount.setText(R.string.field_vat_include);
        } else {
            tvVatAmount.setText(R.string.field_vat_not_include);
        }
        tvVatAmount.setVisibility(visibility);
        etVatAmount.setVisibility(visibility);
    }

    /**
     * Every resume subscribes to item changes, recomputes editability and refreshes the totals so
     * edits made on other screens while this one was paused are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // One shared observer refreshes the four totals on any field change of an item; the same
        // instance is later added for inserted items and removed for removed ones.
        final OrmKeyValueObserver<OrmDocumentItem, Object> fieldObserver = new OrmKeyValueObserver<OrmDocumentItem, Object>() {
            @Override
            public void onChange(OrmDocumentItem value, String key, Object oldValue, Object newValue) {
                Completable.concatArray(
                        etAmount.refresh(),
                        etDiscount.refresh(),
                        etVatAmount.refresh(),
                        etTotal.refresh()
                ).subscribe(new DisposableReloadObserver());
            }
        };
        // The casts pick the registerObserver overloads: one for the item list with the field
        // observer, one for list structure changes.
        registerObserver((List) getCustomerOrder().getProductItemList(), fieldObserver);
        registerObserver((Observable) getCustomerOrder().getProductItemList(), new ObservableList.ListObserver<OrmCustomerOrder.OrmProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> changes) {
                Completable.concatArray(
                        etAmount.refresh(),
                        etDiscount.refresh(),
                        etVatAmount.refresh(),
                        etTotal.refresh()
                ).subscribe(new DisposableReloadObserver());
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> inserts) {
                // New items change the totals and also get the field observer, so later edits to
                // them refresh the totals too.
                Completable.concatArray(
                        etAmount.refresh(),
                        etDiscount.refresh(),
                        etVatAmount.refresh(),
                        etTotal.refresh()
                ).subscribe(new DisposableReloadObserver());
                for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> insert : inserts)
                    registerObserver(insert.value, fieldObserver);
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<OrmCustomerOrder.OrmProductItem>> removals) {
                // Removed items are unsubscribed after the refresh, so edits to items no longer in
                // the order do not trigger refreshes.
                Completable.concatArray(
                        etAmount.refresh(),
                        etDiscount.refresh(),
                        etVatAmount.refresh(),
                        etTotal.refresh()
                ).subscribe(new DisposableReloadObserver());
                for (ObservableList.Change<OrmCustomerOrder.OrmProductItem> removal : removals)
                    unregisterObserver(removal.value, fieldObserver);
            }
        });
        try {
            // Editability is recomputed here rather than reused from onViewCreated, since canEdit
            // may give a different answer after another screen has changed the order.
            CustomerOrderDao customerOrderDao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
            OrmCustomerOrder customerOrder = getCustomerOrder();
            refreshUiAvailability(!isReadOnly() && customerOrderDao.canEdit(customerOrder));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Completable.concatArray(
                etAmount.refresh(),
                etDiscount.refresh(),
                etVatAmount.refresh(),
                etTotal.refresh()
        ).subscribe(new DisposableReloadObserver());
    }

    /**
     * Request codes that tie selection screens to onFragmentResult; the two values must stay
     * distinct.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;
    private static final int ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS = 2;

    /**
     * OK results are dispatched by request code, and an unknown code is ignored. Other results
     * show an error dialog when they carry an "exception"; without one, as on a plain cancel,
     * nothing happens.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_SELECT_PARTNER: {
                    // A null selection leaves the current partner in place.
                    OrmPartner value = (OrmPartner) data.unsafeGet("object");
                    if (value != null)
                        getCustomerOrder().setPartner(value);
                }
                break;
                case ACTIVITY_REQUEST_SELECT_DELIVERY_ADDRESS: {
                    OrmContactInformation value = (OrmContactInformation) data.unsafeGet("object");
                    if (value != null) {
                        // The contact's display text and its detailed address are stored as two
                        // separate order fields, both from the same chosen contact.
                        getCustomerOrder().setDeliveryAddress(value.getView());
                        getCustomerOrder().setDetailDeliveryAddress(value.getDetailAddress());
                    }
                }
                break;
            }
        } else {
            // The error is shown as a localized message in a dialog; when the fragment has no
            // activity it is only printed.
            Throwable value = (Throwable) data.unsafeGet("exception");
            if (value != null) {
                OrmActivity ormActivity = getOrmActivity();
                if (ormActivity != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);
                    alertDialog.setTitle(R.string.error);
                    alertDialog.setMessage(StaticHelper.localizeThrowable(value));
                    alertDialog.setNeutralButton(R.string.action_ok, null);
                    alertDialog.show();
                } else {
                    value.printStackTrace();
                }
            }
        }
    }
}
