/*
 * Displays one partner settlement record as a form of bound fields, and lets several of those
 * fields open the related record in its own screen. The record comes from the parent under the key
 * "object". onViewCreated binds each control either to a named model property or to a computed
 * value, with the two money fields shown in the predefined default currency. onResume then asks
 * the settlement DAO whether the record can be edited and turns focus and clicks on or off, so the
 * controls must already be bound by then.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmComputedObservable;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmObjectFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.elderen.tradeagent.partners.partner.PartnerActivity;
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.tradeagent.shared.OrmPreferences;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class PartnerSettlementReportFragment extends OrmFragment {

    /**
     * Each control is assigned in onViewCreated and read again by refreshUiAvailability on every
     * resume.
     */
    private OrmEditTextView<DateTime> etPeriod;
    private OrmEditTextView<String> etOwner;
    private OrmEditTextView<OrmOrganization> etOrganization;
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmEditTextView<OrmPartnerContract> etContract;
    private OrmEditTextView<String> etSettlementObject;
    private OrmEditTextView<OrmCustomerOrder> etOrder;
    private OrmEditTextView<String> etPaymentDocument;
    private OrmEditTextView<OrmCurrencyNumber> etSettlementAmount;
    private OrmEditTextView<OrmCurrencyNumber> etOverdueAmount;
    private TextView tvOverdueAmount;

    /**
     * Looked up from the parent on each call, not cached here; onViewCreated keeps the result in a
     * final local, so every binding and click handler works on the record present when the view
     * was built.
     */
    public OrmPartnerSettlement getPartnerSettlement() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_partner_settlement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etPeriod = view.findViewById(R.id.et_period);
        etOwner = view.findViewById(R.id.et_owner);
        etOrganization = view.findViewById(R.id.et_organization);
        etPartner = view.findViewById(R.id.et_partner);
        etContract = view.findViewById(R.id.et_contract);
        etSettlementObject = view.findViewById(R.id.et_settlement_object);
        etOrder = view.findViewById(R.id.et_order);
        etPaymentDocument = view.findViewById(R.id.et_payment_document);
        etSettlementAmount = view.findViewById(R.id.et_settlement_amount);
        tvOverdueAmount = view.findViewById(R.id.tv_overdue_amount);
        etOverdueAmount = view.findViewById(R.id.et_overdue_amount);

        // Fetched once by constant name and captured by both currency formatters below, so both
        // amounts use the same currency.
        final OrmCurrency currency = ConstantDao.getPredefinedConstant("DefaultCurrency");

        final OrmPartnerSettlement partnerSettlement = getPartnerSettlement();
        etPeriod.register(new OrmModelObservable<>(partnerSettlement, "period"), null, new OrmDateTimeFormatter());

        // The owner text falls back in three steps: the owner document's string form, then the
        // stored owner name, then the "unavailable" resource. If getOwner returns null or throws,
        // the stored name is used instead, and an empty string counts the same as null.
        etOwner.register(new OrmComputedObservable<String>() {
            @Override
            public String get() {
                String owner = null;

                try {
                    OrmDocument ownerDocument = partnerSettlement.getOwner();
                    if (ownerDocument != null)
                        owner = StringHelper.toString(ownerDocument, null);

                } catch (SQLException e) {
                    // The error is only logged, and owner stays null so the name fallback below
                    // still runs.
                    e.printStackTrace();
                }

                if (owner == null || owner.isEmpty())
                    owner = StringHelper.toString(partnerSettlement.getOwnerName());

                if (owner == null || owner.isEmpty())
                    owner = getString(R.string.unavailable);

                return owner;
            }
        }, null, new OrmStringFormatter());

        // Opens the owner document in the activity for its type. A null owner shows a snackbar,
        // while a non-null owner of any other type does nothing.
        etOwner.setOnClickListener(v -> {
            try {
                final OrmActivity activity = getOrmActivity();
                // Keeps the soft keyboard hidden when the window regains focus, since this field
                // is opened by a tap rather than typed into.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                OrmDocument ownerDocument = partnerSettlement.getOwner();
                if (ownerDocument != null) {
                    Intent intent = null;
                    Bundle bundle = new Bundle();

                    // Only these three document types have a target screen. The instanceof checks
                    // pick the first match.
                    if (ownerDocument instanceof OrmCustomerOrder) {
                        intent = new Intent(activity, CustomerOrderActivity.class);

                    } else if (ownerDocument instanceof OrmSaleOfProducts) {
                        intent = new Intent(activity, SaleOfProductsActivity.class);

                    } else if (ownerDocument instanceof OrmIncomeCashOrder) {
                        intent = new Intent(activity, IncomeCashOrderActivity.class);
                    }

                    if (intent != null) {
                        // The document is handed over under the same "object" key that
                        // getPartnerSettlement reads, which is how the opened screen finds its
                        // record.
                        BundleHelper.put(activity, bundle, "object", ownerDocument);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_not_found, Snackbar.LENGTH_LONG).show();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        });

        // The null formatter leaves the display of organization and partner to the control's own
        // default.
        etOrganization.register(new OrmModelObservable<>(partnerSettlement, "organization"), null, null);

        etPartner.register(new OrmModelObservable<>(partnerSettlement, "partner"), null, null);
        // Unlike the other handlers, a null partner opens nothing and shows no message. It needs
        // no try block because getPartner throws no checked SQLException.
        etPartner.setOnClickListener(v -> {
            final OrmActivity activity = getOrmActivity();
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            OrmPartner partner = partnerSettlement.getPartner();
            if (partner != null) {
                Bundle bundle = new Bundle();
                BundleHelper.put(activity, bundle, "object", partner);
                Intent intent = new Intent(activity, PartnerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The contract is bound straight to the model property, with the generic object formatter
        // supplying its text.
        etContract.register(new OrmModelObservable<>(partnerSettlement, "contract"), null, new OrmObjectFormatter<>());

        // Same pattern as the owner field, but with no stored-name fallback. An empty or failed
        // presentation goes straight to the "unavailable" text.
        etSettlementObject.register(new OrmComputedObservable<String>() {
            @Override
            public String get() {
                String settlementObjectPresentation = null;

                try {
                    OrmObject settlementObject = partnerSettlement.getSettlementObject();
                    if (settlementObject != null) {
                        settlementObjectPresentation = StringHelper.toString(settlementObject, null);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (settlementObjectPresentation == null || settlementObjectPresentation.isEmpty())
                    settlementObjectPresentation = getString(R.string.unavailable);

                return settlementObjectPresentation;
            }
        }, null, new OrmStringFormatter());

        // The settlement object is typed only as OrmObject, so it is checked against the same
        // three document types. The cast below is reached only after one of those checks has
        // matched.
        etSettlementObject.setOnClickListener(v -> {
            try {
                final OrmActivity activity = getOrmActivity();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                final OrmObject settlementObject = partnerSettlement.getSettlementObject();
                if (settlementObject != null) {
                    Intent intent = null;
                    Bundle bundle = new Bundle();

                    if (settlementObject instanceof OrmCustomerOrder) {
                        intent = new Intent(activity, CustomerOrderActivity.class);

                    } else if (settlementObject instanceof OrmSaleOfProducts) {
                        intent = new Intent(activity, SaleOfProductsActivity.class);

                    } else if (settlementObject instanceof OrmIncomeCashOrder) {
                        intent = new Intent(activity, IncomeCashOrderActivity.class);
                    }

                    if (intent != null) {
                        // Passed under the "object" key, like the owner document above.
                        BundleHelper.put(activity, bundle, "object", (OrmDocument) settlementObject);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                } else {
                    // Uses the "object not found" message rather than "document not found",
                    // because this value is not typed as a document.
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_object_not_found, Snackbar.LENGTH_LONG).show();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        });

        // On a lookup error this returns null instead of throwing, and the object formatter gets a
        // null value to display.
        etOrder.register(new OrmComputedObservable<OrmCustomerOrder>() {
            @Override
            public OrmCustomerOrder get() {
                try {
                    return partnerSettlement.getOrder();

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }, null, new OrmObjectFormatter<>());

        // The order is always a customer order, so there is no type dispatch here. A null order
        // shows the "document not found" snackbar.
        etOrder.setOnClickListener(v -> {
            try {
                final OrmActivity activity = getOrmActivity();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                final OrmCustomerOrder customerOrder = partnerSettlement.getOrder();
                if (customerOrder != null) {
                    Intent intent = new Intent(activity, CustomerOrderActivity.class);
                    Bundle bundle = new Bundle();
                    BundleHelper.put(activity, bundle, "object", customerOrder);
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_not_found, Snackbar.LENGTH_LONG).show();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        });

        // Built like the settlement object text: the document's string form, or "unavailable" when
        // it is missing, empty or fails to load.
        etPaymentDocument.register(new OrmComputedObservable<String>() {
            @Override
            public String get() {
                String paymentDocumentPresentation = null;

                try {
                    OrmDocument paymentDocument = partnerSettlement.getPaymentDocument();
                    if (paymentDocument != null) {
                        paymentDocumentPresentation = StringHelper.toString(paymentDocument, null);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (paymentDocumentPresentation == null || paymentDocumentPresentation.isEmpty())
                    paymentDocumentPresentation = getString(R.string.unavailable);

                return paymentDocumentPresentation;
            }
        }, null, new OrmStringFormatter());
        etPaymentDocument.setOnClickListener(v -> {
            try {
                final OrmActivity activity = getOrmActivity();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                final OrmDocument paymentDocument = partnerSettlement.getPaymentDocument();
                if (paymentDocument != null) {
                    Intent intent = null;
                    Bundle bundle = new Bundle();
                    // Only income cash orders have a target screen. Any other payment document
                    // type is silently ignored, with no snackbar.
                    if (paymentDocument instanceof OrmIncomeCashOrder) {
                        intent = new Intent(activity, IncomeCashOrderActivity.class);
                    }
                    if (intent != null) {
                        BundleHelper.put(activity, bundle, "object", paymentDocument);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_not_found, Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });

        // Bound to the stored property "settlement_amount_converted". The anonymous formatter
        // overrides getCurrency so the default currency captured above is used.
        etSettlementAmount.register(new OrmModelObservable<>(partnerSettlement, "settlement_amount_converted"), null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return currency;
            }
        });

        // Recomputed on every get, because the day limit is read from preferences each time and
        // converted with intValue. For example, a stored limit of 30 leads to
        // getOverdueAmount(30).
        etOverdueAmount.register(new OrmComputedObservable<OrmCurrencyNumber>() {
            @Override
            public OrmCurrencyNumber get() {
                return partnerSettlement.getOverdueAmount(
                        OrmPreferences.DefaultSettlementNumberOfDaysLimit.get().intValue()
                );
            }
        }, null, new OrmCurrencyFormatter() {
            @Override
            public OrmCurrency getCurrency() {
                return currency;
            }
        });
    }

    /**
     * Every control stays enabled. canEdit only toggles focusable and clickable, except the
     * period, which is never focusable or clickable. setOnClickListener had made the fields
     * clickable, but this runs later in onResume. The setClickable calls therefore decide whether
     * taps on owner, partner, settlement object, order and payment document open anything: they do
     * only when canEdit is true.
     */
    private void refreshUiAvailability(boolean canEdit) {
        etPeriod.setEnabled(true);
        etPeriod.setFocusable(false);
        etPeriod.setClickable(false);

        etOwner.setEnabled(true);
        etOwner.setFocusable(canEdit);
        etOwner.setClickable(canEdit);

        etOrganization.setEnabled(true);
        etOrganization.setFocusable(canEdit);
        etOrganization.setClickable(canEdit);

        etPartner.setEnabled(true);
        etPartner.setFocusable(canEdit);
        etPartner.setClickable(canEdit);

        etContract.setEnabled(true);
        etContract.setFocusable(canEdit);
        etContract.setClickable(canEdit);

        etSettlementObject.setEnabled(true);
        etSettlementObject.setFocusable(canEdit);
        etSettlementObject.setClickable(canEdit);

        etOrder.setEnabled(true);
        etOrder.setFocusable(canEdit);
        etOrder.setClickable(canEdit);

        etPaymentDocument.setEnabled(true);
        etPaymentDocument.setFocusable(canEdit);
        etPaymentDocument.setClickable(canEdit);

        etSettlementAmount.setEnabled(true);
        etSettlementAmount.setFocusable(canEdit);
        etSettlementAmount.setClickable(canEdit);

        etOverdueAmount.setEnabled(true);
        etOverdueAmount.setFocusable(canEdit);
        etOverdueAmount.setClickable(canEdit);

        // The overdue label and value are shown in both cases; only their clickability depends on
        // canEdit.
        tvOverdueAmount.setVisibility(View.VISIBLE);
        etOverdueAmount.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The generic DAO is cast to PartnerSettlementDao to reach canEdit. This is asked
            // again on each resume, so a change made in another screen shows up on return. If it
            // throws, the error is only logged and the controls keep whatever state they already
            // had.
            refreshUiAvailability(((PartnerSettlementDao) ProjectHelper.instance().getDao(OrmPartnerSettlement.class))
                    .canEdit(getPartnerSettlement()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        // Uses the platform context rather than the fragment's own getString, so the title does
        // not depend on this fragment being attached.
        return ElderenPlatform.instance().getContext().getString(R.string.register_partner_settlement);
    }
}
