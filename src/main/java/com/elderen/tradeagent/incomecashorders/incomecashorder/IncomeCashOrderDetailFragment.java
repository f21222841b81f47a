/*
 * Shows and edits one income cash order that the parent holds under "object", binding each field
 * view to a model property with a formatter and an optional change callback. onViewCreated fills
 * an empty organization, cash box, cash register and currency from the current employee, may pick
 * a partner contract, loads the organization and contract spinners asynchronously, and wires the
 * date picker and the owner and partner navigation. Changes cascade: a new partner clears the
 * specification items and looks for a contract again, a new organization or contract is copied
 * into the items, and a new amount is spread over the items. onResume decides editability each
 * time and enables or locks the controls, and onFragmentResult applies the partner chosen in the
 * selection screen.
 */
package com.elderen.tradeagent.incomecashorders.incomecashorder;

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

import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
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
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.partners.partner.PartnerActivity;
import com.elderen.tradeagent.partners.partnerlist.PartnerListFragment;
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class IncomeCashOrderDetailFragment extends OrmFragment {

    /**
     * Request code passed to startActivityForResult when opening the partner picker;
     * onFragmentResult only applies a returned partner when the code matches this value.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARTNER = 1;

    /**
     * View references filled in onViewCreated from the layout. Every later method, including
     * refreshUiAvailability called from onResume, relies on them having been assigned there first.
     */
    private TextView tvPartnerContract;
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<DateTime> etPeriodAt;
    private OrmEditTextView<String> etOwner;
    private OrmSpinnerView<OrmOrganization> spOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmEditTextView<String> etPartnerSettlement;
    private OrmSpinnerView<OrmPartnerContract> spPartnerContract;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private OrmEditTextView<String> etNote;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<Boolean> etPosted;
    private OrmEditTextView<DateTime> etPostedAt;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; finding views and binding them to the order is left to
        // onViewCreated, which runs after the view exists.
        return inflater.inflate(R.layout.fragment_income_cash_order_detail, container, false);
    }

    /**
     * The picker dialog is kept in the fragment's value store rather than in a field, so repeated
     * taps on the period field reuse one instance once it has been created.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
        return getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
        setValue("datePickerDialog", datePickerDialog);
    }

    /**
     * The order is owned by the parent and read from its values on every call. All edits made here
     * change that shared object directly, with no local copy.
     */
    private OrmIncomeCashOrder getIncomeCashOrder() {
        return getParentValue("object");
    }

    /**
     * Returns false when no "readOnly" value was supplied, so the screen is editable by default,
     * subject to the DAO's canEdit check.
     */
    private boolean isReadOnly() {
        return getValue("readOnly", false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etPeriodAt = view.findViewById(R.id.et_period_at);
        etOwner = view.findViewById(R.id.et_owner);
        spOrganization = view.findViewById(R.id.sp_organization);
        etPartner = view.findViewById(R.id.et_partner);
        etPartnerSettlement = view.findViewById(R.id.et_partner_settlement);
        tvPartnerContract = view.findViewById(R.id.tv_partner_contract);
        spPartnerContract = view.findViewById(R.id.sp_partner_contract);
        etAmount = view.findViewById(R.id.et_amount);
        etNote = view.findViewById(R.id.et_note);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etPosted = view.findViewById(R.id.et_posted);
        etPostedAt = view.findViewById(R.id.et_posted_at);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);

        // Captured once and used by every listener and callback below. They therefore keep
        // pointing at the object the parent held when the view was created.
        final OrmIncomeCashOrder incomeCashOrder = getIncomeCashOrder();

        try {

            final ProjectHelper projectHelper = ProjectHelper.instance();
            final IncomeCashOrderDao incomeCashOrderDao = projectHelper.getDao(OrmIncomeCashOrder.class);
            final PartnerContractDao partnerContractDao = projectHelper.getDao(OrmPartnerContract.class);
            final OrganizationDao organizationDao = projectHelper.getDao(OrmOrganization.class);
            final PartnerSettlementDao partnerSettlementDao = projectHelper.getDao(OrmPartnerSettlement.class);
            final EmployeeDao employeeDao = projectHelper.getDao(OrmEmployee.class);

            // Read once here and captured by the partner callback, so contract auto-selection
            // follows the constant's value at view creation. refreshUiAvailability reads it again
            // on each resume to decide whether the contract controls are shown.
            final boolean allowContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);
            // Computed only at view creation for the defaults and the partner click. onResume
            // recomputes the same condition to enable or disable the controls.
            final boolean editable = (!isReadOnly() && incomeCashOrderDao.canEdit(incomeCashOrder));

            final OrmEmployee currentEmployee = employeeDao.fetchEmployee();

            // The four default blocks each fill a field only when it is still null and the screen
            // is editable. Existing values are never overwritten, and a read-only order or a
            // missing employee leaves all of them untouched.
            if (editable && currentEmployee != null && incomeCashOrder.getOrganization() == null) {

                incomeCashOrder.setOrganization(currentEmployee.getOrganization());
            }

            if (editable && currentEmployee != null && incomeCashOrder.getCashBox() == null) {

                incomeCashOrder.setCashBox(currentEmployee.getCashBox());
            }

            if (editable && currentEmployee != null && incomeCashOrder.getCashRegister() == null) {

                incomeCashOrder.setCashRegister(currentEmployee.getCashRegister());
            }

            if (editable && currentEmployee != null && incomeCashOrder.getCurrency() == null) {

                incomeCashOrder.setCurrency(currentEmployee.getCurrency());
            }

            // The automatic contract lookup runs only when contracts are enabled, none is set yet
            // and a partner exists. An order without a partner keeps no contract.
            if (editable && allowContract && incomeCashOrder.getContract() == null && incomeCashOrder.getPartner() != null) {

                final OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(incomeCashOrder.getPartner(), incomeCashOrder.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);

                if (partnerContract != null) {

                    // An order with no organization takes the contract's organization, so the
                    // contract and the order end up pointing at the same organization.
                    if (incomeCashOrder.getOrganization() == null) {

                        incomeCashOrder.setOrganization(partnerContract.getOrganization());
                    }

                    incomeCashOrder.setContract(partnerContract);
                }
            }

            etSyncState.register(new OrmModelObservable<>(incomeCashOrder, "sync_state"), null, new OrmSyncStateFormatter());

            etSequenceNumber.register(new OrmModelObservable<>(incomeCashOrder, "sequence_number"), null, new OrmStringFormatter());

            etPosted.register(new OrmModelObservable<>(incomeCashOrder, "posted"), null, new OrmBooleanFormatter());

            etPeriodAt.register(new OrmModelObservable<>(incomeCashOrder, "period_at"), null, new OrmDateTimeFormatter());

            // Opens a date-time picker seeded with the current period, or with the present moment
            // when the period is null. Clear sets the period to null, OK stores the picked date,
            // and Cancel leaves the period unchanged.
            etPeriodAt.setOnClickListener(v -> {

                SwitchDateTimeDialogFragment dateTimePickerDialog = getDatePickerDialog();
                if (dateTimePickerDialog == null) {

                    dateTimePickerDialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());
                }

                // The listener and default date are set again on every open, so a reused dialog
                // always writes to this order and starts from its current period.
                dateTimePickerDialog.startAtCalendarView();
                dateTimePickerDialog.setDefaultDateTime((incomeCashOrder.getPeriodAt() != null ? incomeCashOrder.getPeriodAt() : DateTime.now()).toDate());
                dateTimePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

                    @Override public void onNeutralButtonClick(Date date) {

                        incomeCashOrder.setPeriodAt(null);
                    }

                    @Override public void onPositiveButtonClick(Date date) {

                        incomeCashOrder.setPeriodAt(new DateTime(date));
                    }

                    @Override public void onNegativeButtonClick(Date date) {

                    }
                });

                setDatePickerDialog(dateTimePickerDialog);
                dateTimePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_at");
            });

            // Computed value: reading the owner document can throw, and in that case the field
            // shows null instead of failing.
            etOwner.register(new OrmComputedObservable<String>() {

                @Override
                public String get() {

                    try {

                        // An order without an owner shows the "unavailable" text.
                        return StringHelper.toString(getIncomeCashOrder().getOwner(), R.string.unavailable);

                    } catch (SQLException e) {

                        e.printStackTrace();

                        return null;
                    }
                }

            }, null, new OrmStringFormatter());

            // A long press opens the owning document in its own screen. It first hides the soft
            // keyboard and drops focus from the amount field so the keyboard does not stay open
            // over the next activity.
            etOwner.setOnLongClickListener(v -> {

                OrmActivity parentActivity = getOrmActivity();
                if (parentActivity != null) {

                    parentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                etAmount.clearFocus();

                try {

                    final OrmDocument document = getIncomeCashOrder().getOwner();
                    if (document != null) {

                        final Bundle arguments = new Bundle();
                        Intent targetIntent;

                        // Only customer orders and sales of products have a detail screen here.
                        // Any other owner type leaves targetIntent null and nothing opens.
                        if (document instanceof OrmCustomerOrder) {

                            targetIntent = new Intent(getActivity(), CustomerOrderActivity.class);

                        } else if (document instanceof OrmSaleOfProducts) {

                            targetIntent = new Intent(getActivity(), SaleOfProductsActivity.class);

                        } else {

                            targetIntent = null;
                        }

                        if (targetIntent != null) {

                            BundleHelper.put(getActivity(), arguments, "object", document);
                            targetIntent.putExtras(arguments);

                            startActivity(targetIntent);
                        }
                    }

                } catch (SQLException e) {

                    e.printStackTrace();
                }

                // Returns true in every case, including when there is no owner or opening failed,
                // so the long press is always treated as handled.
                return true;
            });

            final OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            // Lists only organizations that are not deleted and whose element type is ELEMENT,
            // sorted ascending by search name.
            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {

                @Override
                public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {

                    QueryBuilder<OrmOrganization, ?> queryBuilder = organizationDao.queryBuilder();
                    queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);

                    return queryBuilder.query();
                }
            });

            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The list loads asynchronously. The adapter is attached and the field bound only in
            // onComplete, so the organization binding never exists if loading fails, because
            // onError does nothing.
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override public void onComplete() {

                    // Wraps the list so the spinner can show a "nothing selected" entry when the
                    // order has no organization.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class));

                    // On an organization change, every specification item takes the new
                    // organization, or the order's organization when the new value is null, and
                    // its product amounts are recalculated. A null organization counts as amounts
                    // including VAT.
                    spOrganization.register(new OrmModelObservable<>(incomeCashOrder, "organization"), (oldVal, newVal) -> {

                        final List<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList = incomeCashOrder.getSpecificationItemList();
                        if (specificationItemList != null && !specificationItemList.isEmpty()) {

                            for (OrmIncomeCashOrder.OrmSpecificationItem specificationItem : specificationItemList) {

                                OrmOrganization organization = newVal != null ? newVal : incomeCashOrder.getOrganization();
                                specificationItem.setOrganization(organization);

                                OrmIncomeCashOrder.OrmSpecificationItem.updateProductItemAmount(specificationItem, organization == null || organization.isAmountIncludeVat());
                            }
                        }

                        // The contract list and the settlement text both depend on the
                        // organization, so both are refreshed. concatArray runs the contract
                        // refresh to completion before the settlement refresh starts.
                        Completable.concatArray(spPartnerContract.refresh(), etPartnerSettlement.refresh()).subscribe(new DisposableReloadObserver());

                    }, null);
                }

                @Override public void onError(Throwable e) {

                }
            });


            // A partner change clears all specification items, because they belong to the previous
            // partner's documents. It then resets and looks up the contract and refreshes the
            // contract list and settlement text.
            etPartner.register(new OrmModelObservable<>(incomeCashOrder, "partner"), (oldVal, newVal) -> {

                final List<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList = incomeCashOrder.getSpecificationItemList();
                if (specificationItemList != null && !specificationItemList.isEmpty()) {

                    specificationItemList.clear();
                }

                // A contract of the previous partner is dropped when the partner changes. A
                // contract is only auto-picked when none is set.
                if (oldVal == null ? newVal != null : !oldVal.equals(newVal)) {

                    incomeCashOrder.setContract(null);
                }

                // Same lookup rule as at view creation, but it runs on every partner change while
                // the screen is open.
                if (allowContract && incomeCashOrder.getContract() == null && incomeCashOrder.getPartner() != null) {

                    try {

                        final OrmPartnerContract partnerContract = partnerContractDao.fetchApplicableContract(incomeCashOrder.getPartner(), incomeCashOrder.getOrganization(), true, partnerContractDao.getContractTypeListForCustomer(), null);

                        if (partnerContract != null) {

                            if (incomeCashOrder.getOrganization() == null) {

                                incomeCashOrder.setOrganization(partnerContract.getOrganization());
                            }

                            incomeCashOrder.setContract(partnerContract);
                        }
                    } catch (SQLException e) {

                        e.printStackTrace();
                    }
                }

                // As with an organization change, the contract list reloads first and the
                // settlement figure after it.
                Completable.concatArray(spPartnerContract.refresh(), etPartnerSettlement.refresh()).subscribe(new DisposableReloadObserver());

            }, null);

            // When the order is not editable, a tap is redirected to the long-press handler, which
            // shows the partner instead of opening the picker.
            etPartner.setOnClickListener(v -> {

                if (!editable) {

                    etPartner.performLongClick();
                    return;
                }

                final Bundle arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "object", incomeCashOrder.getPartner());

                // Unless the overall-settlement preference is on, the picker receives the order's
                // organization as well, so the settlement figures it shows are tied to that
                // organization.
                if (!OrmPreferences.ShowOverallPartnerSettlement.get()) {

                    BundleHelper.put(getActivity(), arguments, "organization", incomeCashOrder.getOrganization());
                }

                BundleHelper.put(getActivity(), arguments, "title", getString(R.string.msg_select_partner));
                BundleHelper.put(getActivity(), arguments, "pagination", false);
                BundleHelper.put(getActivity(), arguments, "mode", "selection");
                // Opens the generic container activity hosting the partner list in selection mode
                // without pagination. The chosen partner comes back through onFragmentResult under
                // the request code above.
                BundleHelper.put(getActivity(), arguments, "fragmentClasses", PartnerListFragment.class.getName());

                final Intent targetIntent = new Intent(getActivity(), ContainerActivity.class);
                targetIntent.putExtras(arguments);

                startActivityForResult(targetIntent, ACTIVITY_REQUEST_SELECT_PARTNER);
            });

            // Opens the partner's detail screen. It first hides the keyboard and drops focus from
            // the amount field so it does not stay open over the next screen.
            etPartner.setOnLongClickListener(v -> {

                if (getActivity() != null) {

                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                etAmount.clearFocus();

                if (incomeCashOrder.getPartner() == null) {

                    // Returning false when no partner is set leaves the long press unconsumed, so
                    // nothing opens.
                    return false;
                }

                final Bundle arguments = new Bundle();
                BundleHelper.put(getActivity(), arguments, "object", incomeCashOrder.getPartner());

                if (!OrmPreferences.ShowOverallPartnerSettlement.get()) {

                    BundleHelper.put(getActivity(), arguments, "organization", incomeCashOrder.getOrganization());
                }

                final Intent targetIntent = new Intent(getActivity(), PartnerActivity.class);
                targetIntent.putExtras(arguments);

                startActivity(targetIntent);

                return true;
            });

            // Computed text with the partner's total and overdue debt. It is recalculated on each
            // refresh, which the organization and partner callbacks trigger.
            etPartnerSettlement.register(new OrmComputedObservable<String>() {

                @Override
                public String get() {

                    OrmCurrencyNumber totalDebt;
                    OrmCurrencyNumber overdueDebt;

                    try {

                        final boolean showOverallPartnerSettlement = OrmPreferences.ShowOverallPartnerSettlement.get();

                        OrmCurrencyNumber[] settlementAmountArray;

                        // With the overall preference on, settlement covers all organizations.
                        // Otherwise it is limited to the organization currently selected in the
                        // spinner, which may differ from the order's field before the binding
                        // updates. Both variants apply the default day limit from preferences.
                        if (showOverallPartnerSettlement) {

                            settlementAmountArray = partnerSettlementDao.getSettlementAmount(incomeCashOrder.getPartner(), OrmPreferences.DefaultSettlementNumberOfDaysLimit.get());

                        } else {

                            settlementAmountArray = partnerSettlementDao.getSettlementAmount(incomeCashOrder.getPartner(), (OrmOrganization) spOrganization.getSelectedItem(), OrmPreferences.DefaultSettlementNumberOfDaysLimit.get());
                        }

                        // The first array element is the total debt and is clamped at zero, so a
                        // credit balance of -50 is shown as 0. The second element is the overdue
                        // debt. A missing array or missing elements give zero.
                        totalDebt = settlementAmountArray != null && settlementAmountArray.length > 0 ? settlementAmountArray[0].max(OrmCurrencyNumber.ZERO) : OrmCurrencyNumber.ZERO;
                        overdueDebt = settlementAmountArray != null && settlementAmountArray.length > 1 ? settlementAmountArray[1] : OrmCurrencyNumber.ZERO;

                        // Any overdue debt above zero paints the text in the error color,
                        // otherwise in the primary text color. When the lookup throws, the color
                        // is left as it was.
                        if (overdueDebt.compareTo(OrmCurrencyNumber.ZERO) > 0) {

                            etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.error));

                        } else {

                            etPartnerSettlement.setTextColor(ContextCompat.getColor(getOrmActivity(), R.color.primary_text));
                        }

                    } catch (SQLException e) {

                        e.printStackTrace();

                        totalDebt = OrmCurrencyNumber.ZERO;
                        overdueDebt = OrmCurrencyNumber.ZERO;
                    }

                    // Both amounts are formatted with the order's currency and inserted into one
                    // localized message.
                    return getResources().getString(R.string.format_msg_partner_settlement_overdue_amount,
                            NumberHelper.currencyFormat(totalDebt, incomeCashOrder.getCurrency()),
                            NumberHelper.currencyFormat(overdueDebt, incomeCashOrder.getCurrency()));
                }

            }, null, new OrmStringFormatter());


            final OrmListSpinnerAdapter<OrmPartnerContract> partnerContractAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPartnerContract.class);
            // Contracts are offered only when both a partner and an organization are known. The
            // organization comes from the order or, when the order has none, from the spinner
            // selection. Otherwise the list is empty.
            partnerContractAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPartnerContract>>() {

                @Override
                public List<OrmPartnerContract> select(List<OrmPartnerContract> list) throws Exception {

                    final OrmPartner partner = incomeCashOrder.getPartner();
                    final OrmOrganization organization = incomeCashOrder.getOrganization() != null ? incomeCashOrder.getOrganization() : (OrmOrganization) spOrganization.getSelectedItem();

                    if (partner != null && organization != null) {

                        return partnerContractDao.fetchAvailableContracts(partner, organization, true, partnerContractDao.getContractTypeListForCustomer(), null);
                    }

                    return new ArrayList<>();
                }
            });

            partnerContractAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // As with organizations, the adapter and binding are set up only after a successful
            // asynchronous load, and a failed load is ignored.
            partnerContractAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override public void onComplete() {

                    spPartnerContract.setAdapter(new OrmNothingSelectedSpinnerAdapter(partnerContractAdapter, getActivity(), OrmPartnerContract.class));

                    // A contract change is copied into every specification item, including a null
                    // contract when the selection is cleared.
                    spPartnerContract.register(new OrmModelObservable<>(incomeCashOrder, "contract"), (oldVal, newVal) -> {

                        final List<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList = incomeCashOrder.getSpecificationItemList();
                        if (specificationItemList != null && !specificationItemList.isEmpty()) {

                            for (OrmIncomeCashOrder.OrmSpecificationItem specificationItem : specificationItemList) {

                                specificationItem.setContract(newVal);
                            }
                        }

                    }, null);
                }

                @Override public void onError(Throwable e) {

                }
            });

            // A new amount is spread over the specification items in list order. A database error
            // while doing so is printed and the items may be left partly updated.
            etAmount.register(new OrmModelObservable<>(incomeCashOrder, "amount"), (oldVal, newVal) -> {

                try {

                    distributeSpecificationItemListAmount(incomeCashOrder.getSpecificationItemList(), newVal);

                } catch (SQLException e) {

                    e.printStackTrace();
                }

            }, new OrmCurrencyFormatter() {

                // The currency is read from the order each time the amount is formatted, so a
                // currency set later is picked up on the next refresh.
                @Override
                public OrmCurrency getCurrency() {

                    return incomeCashOrder.getCurrency();
                }
            });

            etNote.register(new OrmModelObservable<>(incomeCashOrder, "note"), null, new OrmStringFormatter());

            etSyncState.register(new OrmModelObservable<>(incomeCashOrder, "sync_state"), null, new OrmSyncStateFormatter());

            etDeleted.register(new OrmModelObservable<>(incomeCashOrder, "deleted"), null, new OrmBooleanFormatter());
            etPosted.register(new OrmModelObservable<>(incomeCashOrder, "posted"), null, new OrmBooleanFormatter());
            etPostedAt.register(new OrmModelObservable<>(incomeCashOrder, "posted_at"), null, new OrmDateTimeFormatter());
            etCreatedAt.register(new OrmModelObservable<>(incomeCashOrder, "created_at"), null, new OrmDateTimeFormatter());
            etUpdatedAt.register(new OrmModelObservable<>(incomeCashOrder, "updated_at"), null, new OrmDateTimeFormatter());

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Applies the editable state to every control. Fields that only display stored data keep
     * TYPE_NULL input and are never focusable or clickable, whatever the enabled value.
     */
    private void refreshUiAvailability(final boolean enabled) {

        final boolean isAllowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);

        etSequenceNumber.setEnabled(enabled);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etPeriodAt.setEnabled(enabled);
        etPeriodAt.setFocusable(enabled);
        etPeriodAt.setClickable(enabled);

        etOwner.setEnabled(enabled);
        etOwner.setFocusable(false);
        etOwner.setClickable(false);

        spOrganization.setEnabled(enabled);
        spOrganization.setFocusable(enabled);
        spOrganization.setClickable(enabled);

        etPartner.setEnabled(enabled);
        etPartner.setFocusable(enabled);
        etPartner.setClickable(enabled);

        // The contract label and spinner are hidden entirely when contracts are switched off, and
        // the spinner can only be used when they are on and the screen is editable.
        tvPartnerContract.setVisibility(isAllowPartnerContract ? View.VISIBLE : View.GONE);
        spPartnerContract.setVisibility(isAllowPartnerContract ? View.VISIBLE : View.GONE);
        spPartnerContract.setEnabled(isAllowPartnerContract && enabled);
        spPartnerContract.setFocusable(isAllowPartnerContract && enabled);
        spPartnerContract.setClickable(isAllowPartnerContract && enabled);

        // The settlement field is a computed display and stays disabled even when the order is
        // editable.
        etPartnerSettlement.setEnabled(false);
        etPartnerSettlement.setFocusable(false);
        etPartnerSettlement.setFocusableInTouchMode(false);

        etAmount.setEnabled(enabled);
        // When editable, the amount accepts decimal numbers. When not, TYPE_NULL prevents the soft
        // keyboard from opening for it.
        etAmount.setInputType(enabled ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etAmount.setFocusable(enabled);
        etAmount.setClickable(enabled);

        etNote.setEnabled(enabled);
        etNote.setFocusable(enabled);
        etNote.setClickable(enabled);

        etSyncState.setEnabled(enabled);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(enabled);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etPosted.setEnabled(enabled);
        etPosted.setInputType(InputType.TYPE_NULL);
        etPosted.setFocusable(false);
        etPosted.setClickable(false);

        etPostedAt.setEnabled(enabled);
        etPostedAt.setInputType(InputType.TYPE_NULL);
        etPostedAt.setFocusable(false);
        etPostedAt.setClickable(false);

        etCreatedAt.setEnabled(enabled);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(enabled);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
    }

    // Spreads the amount over the specification items, each capped by the matching product total of its customer order.
    private void distributeSpecificationItemListAmount(List<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList, OrmCurrencyNumber restAmount) throws SQLException {

        // Items are processed in list order, so earlier items are served first. For example, with
        // 100 to spread and matching totals of 60 and 70, the first item gets 60, the second gets
        // the remaining 40, and any later item gets 0.
        if (specificationItemList != null && !specificationItemList.isEmpty()) {

            for (final OrmIncomeCashOrder.OrmSpecificationItem specificationItem : specificationItemList) {

                final OrmDocument document = specificationItem.getDocument();
                // An item without a document gets no amount and does not reduce the amount left
                // for later items.
                if (document == null) {

                    continue;
                }

                OrmOrganization documentOrganization = specificationItem.getOrganization();
                if (documentOrganization == null) {

                    documentOrganization = getIncomeCashOrder().getOrganization();
                }

                // The VAT flag uses the item's organization or falls back to the order's, and a
                // missing organization means amounts include VAT.
                boolean isAmountIncludeVat = documentOrganization == null || documentOrganization.isAmountIncludeVat();
                OrmCurrencyNumber documentAmount = OrmCurrencyNumber.ZERO;

                if (document instanceof OrmCustomerOrder) {

                    final OrmCustomerOrder customerOrder = (OrmCustomerOrder) document;

                    List<OrmCustomerOrder.OrmProductItem> productItemList = customerOrder.getProductItemList();
                    if (productItemList == null) {

                        productItemList = new ArrayList<>();
                    }

                    // A product item's organization, or the customer order's when the product item
                    // has none, must equal the specification item's own organization field. A null
                    // organization on the specification item therefore matches no product.
                    for (final OrmCustomerOrder.OrmProductItem productItem : productItemList) {

                        OrmOrganization customerOrderOrganization = productItem.getOrganization() != null ? productItem.getOrganization() : customerOrder.getOrganization();
                        OrmOrganization specificationItemOrganization = specificationItem.getOrganization();

                        boolean compareOrganization = customerOrderOrganization != null && customerOrderOrganization.equals(specificationItemOrganization);

                        OrmVatRate customerOrderVatRate = productItem.getVatRate();
                        OrmVatRate specificationItemVatRate = specificationItem.getVatRate();

                        // VAT rates match when both are null or when they are equal.
                        boolean compareVatRate = (customerOrderVatRate == null && specificationItemVatRate == null) || (customerOrderVatRate != null && customerOrderVatRate.equals(specificationItemVatRate));

                        if (compareOrganization && compareVatRate) {

                            documentAmount = documentAmount.add(productItem.getAmountWithVat());
                        }
                    }
                }

                // documentAmount stays zero for documents other than customer orders, so such
                // items get 0. The max with zero also keeps an item from going negative once the
                // amount left is used up.
                final OrmCurrencyNumber amount = documentAmount.min(restAmount).max(OrmCurrencyNumber.ZERO);

                specificationItem.setAmountWithVat(amount);
                specificationItem.setAmount(VatRateHelper.calcAmountWithoutVat(specificationItem.getAmountWithVat(), isAmountIncludeVat, specificationItem.getVatRate()));

                // The prepayment gets the same capped value with VAT, and its amount without VAT
                // is derived with the same VAT flag and rate.
                specificationItem.setPrepaymentAmountWithVat(documentAmount.min(restAmount).max(OrmCurrencyNumber.ZERO));
                specificationItem.setPrepaymentAmount(VatRateHelper.calcAmountWithoutVat(specificationItem.getPrepaymentAmountWithVat(), isAmountIncludeVat, specificationItem.getVatRate()));

                OrmIncomeCashOrder.OrmSpecificationItem.updateProductItemAmount(specificationItem, isAmountIncludeVat);

                // The amount left shrinks by what this item took. Once it reaches zero, every
                // later item gets 0.
                restAmount = restAmount.subtract(specificationItem.getAmountWithVat());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            final IncomeCashOrderDao incomeCashOrderDao = ProjectHelper.instance().getDao(OrmIncomeCashOrder.class);
            final OrmIncomeCashOrder incomeCashOrder = getIncomeCashOrder();

            // Editability is checked again on every resume, so the controls follow any change to
            // the read-only value or to the DAO's canEdit result made while the screen was away.
            refreshUiAvailability(!isReadOnly() && incomeCashOrderDao.canEdit(incomeCashOrder));

        } catch (SQLException e) {

            e.printStackTrace();
        }

        // Refreshes the amount field after returning to the screen, so its text is formatted again
        // from the order's current amount and currency.
        etAmount.refresh().subscribe(new DisposableReloadObserver());
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == ACTIVITY_REQUEST_SELECT_PARTNER) {

                // A returned partner replaces the order's partner, which is the field bound to
                // etPartner. A null result leaves the current partner in place.
                OrmPartner partner = (OrmPartner) data.unsafeGet("object");
                if (partner != null) {

                    getIncomeCashOrder().setPartner(partner);
                }
            }
        } else {

            // For a result other than OK, an error dialog appears only when an exception was
            // returned. A plain cancellation does nothing.
            final Throwable exception = (Throwable) data.unsafeGet("exception");
            if (exception != null) {

                final OrmActivity parentActivity = getOrmActivity();
                if (parentActivity != null) {

                    // The exception is shown in a localized message dialog with a single OK
                    // button. Without a parent activity, its stack trace is printed instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.DialogStyle);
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
