/*
 * Shows a per-partner settlement report as a table: one row per partner with the summed converted
 * settlement amount, optionally an overdue amount, and a totals footer. Filter values live in
 * static preferences. The nested dialog edits those preferences, and the fragment observes them
 * from onResume to reload or invalidate the grid. onCreate sets up the raw-query adapter with
 * select, search, sort and result statements, which together build one grouped SQL query over
 * partner_settlement joined to partner, and to partner_contract when overdue is shown. The totals
 * footer wraps that same prepared query in an outer SELECT, so its figures follow every filter and
 * search applied to the rows.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRawQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid of OrmRawResult rows, each a map of the aliased columns from the select statement built in
 * onCreate: partner, partner_name, partner_search_name, settlement_amount_converted and, while
 * overdue is shown, overdue_amount.
 */
public class PartnerListSettlementReportFragment extends OrmGridFragment<OrmRawResult> {

    /**
     * Returns whatever is stored under "partner" in this fragment's value store, cast to
     * OrmPartner by the generic getValue; null if nothing was put there.
     */
    public OrmPartner getPartner() {
        return getValue("partner");
    }

    /**
     * Modal editor for the six filter preferences. Each control is bound to a key in the dialog's
     * data holder, and each change callback writes the new value straight to the matching static
     * preference, so the report reacts as soon as a value changes, with no confirm step.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog fragment = new FilterDialog();
            return fragment;
        }

        /**
         * Holds the last date picker built by either period field; a click on the period-to field
         * reuses it when present instead of creating a new one.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }
        private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
            setValue("datePickerDialog", datePickerDialog);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }
        private void setPeriod(OrmPeriod period) {
            setValue("period", period);
        }
        private DateTime getPeriodFrom() {
            return getValue("periodFrom");
        }
        private void setPeriodFrom(DateTime periodFrom) {
            setValue("periodFrom", periodFrom);
        }
        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }
        private void setPeriodTo(DateTime periodTo) {
            setValue("periodTo", periodTo);
        }

        public OrmOrganization getOrganization() {
            return getValue("organization");
        }
        public void setOrganization(OrmOrganization organization) {
            setValue("organization", organization);
        }

        /**
         * The cast unboxes the stored value, so "showOverdue" must have been set before this is
         * called, as onViewCreated does from the preference; a null entry would throw
         * NullPointerException.
         */
        public boolean isShowOverdue() {
            return (boolean) getValue("showOverdue");
        }
        public void setShowOverdue(boolean showOverdue) {
            setValue("showOverdue", showOverdue);
        }

        /**
         * Same unboxing rule as isShowOverdue: read this only after onViewCreated has seeded
         * "showOnlyPartnerDebt".
         */
        public boolean isShowOnlyPartnerDebt() {
            return (boolean) getValue("showOnlyPartnerDebt");
        }
        public void setShowOnlyPartnerDebt(boolean showOnlyPartnerDebt) {
            setValue("showOnlyPartnerDebt", showOnlyPartnerDebt);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_partner_settlement_report_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Seeds the data holder from the stored preferences before any control is registered,
            // so each control shows the saved value when it binds to its key.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setOrganization(FilterOrganization.get());
            setShowOverdue(FilterShowOverdue.get());
            setShowOnlyPartnerDebt(FilterShowOnlyPartnerDebt.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Closing only dismisses the dialog; every value was already saved by its control's
            // change callback.
            toolbar.setNavigationOnClickListener(vw -> { getDialog().dismiss(); });

            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
            OrmCheckBoxView cbShowOverdue = view.findViewById(R.id.cb_show_overdue);
            OrmCheckBoxView cbShowOnlyPartnerDebt = view.findViewById(R.id.cb_show_only_partner_debt);

            // Period choices come from the OrmPeriod enumeration list rather than a database
            // query; the list passed in is not used.
            OrmListSpinnerAdapter<OrmPeriod> adtPeriod = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            adtPeriod.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override public List<OrmPeriod> select(List<OrmPeriod> list) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            adtPeriod.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
            // The spinner gets its adapter and binding only once the asynchronous reload
            // completes; an error is swallowed, which leaves the spinner without an adapter.
            adtPeriod.reload().subscribe(new DisposableCompletableObserver() {
                @Override public void onComplete() {
                    spPeriod.setAdapter(adtPeriod);
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"),
                            (ov,nv) -> {
                                // Persisting here makes the report reload through the observer
                                // that the fragment registers in onResume.
                                FilterPeriod.set((OrmPeriod) nv);
                                // Custom dates apply only to OrmPeriod.Period. For any other
                                // period, or for none, both date fields are hidden, and the select
                                // statement does not read the stored from/to dates.
                                if ( nv != null && nv.equals(OrmPeriod.Period) ) {
                                    tilPeriodFrom.setVisibility(View.VISIBLE);
                                    tilPeriodTo.setVisibility(View.VISIBLE);
                                } else {
                                    tilPeriodFrom.setVisibility(View.GONE);
                                    tilPeriodTo.setVisibility(View.GONE);
                                }
                            }, null);
                }
                @Override public void onError(Throwable e) {}
            });

            // Initial visibility is set at once from the stored period, because the spinner
            // callback above runs only after the period list finishes loading.
            if ( FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period) ) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // Displays the date through OrmDateFormatter and writes any change back to
            // FilterPeriodFrom.
            etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"),
                    (OrmValueObserver<DateTime>) (ov,nv) -> { FilterPeriodFrom.set(nv); }, new OrmDateFormatter());
            // Builds a fresh picker on every click. It opens on the calendar view at the stored
            // start date, or at the current moment when none is stored.
            etPeriodFrom.setOnClickListener(vw -> {
                SwitchDateTimeDialogFragment dateTimePicker = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage()
                );
                dateTimePicker.startAtCalendarView();
                DateTime defaulDateTime = FilterPeriodFrom.get() != null ? FilterPeriodFrom.get() : DateTime.now();
                dateTimePicker.setDefaultDateTime(defaulDateTime.toDate());
                dateTimePicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    // The neutral (clear) button removes the lower bound; with only an end date
                    // left, the query uses period <= end.
                    @Override public void onNeutralButtonClick(Date date) {
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }
                    @Override public void onPositiveButtonClick(Date date) {
                        // The chosen day is normalised to 00:00:00.000 so the whole first day
                        // falls inside the range; for example, picking 14:30 on a day stores that
                        // day at midnight.
                        DateTime periodFrom = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(periodFrom);
                        setPeriodFrom(periodFrom);
                    }
                    @Override public void onNegativeButtonClick(Date date) { }
                });
                // Kept so that the period-to field can reuse this picker instance.
                setDatePickerDialog(dateTimePicker);
                dateTimePicker.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            if ( FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period) ) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"),
                    (OrmValueObserver<DateTime>) (ov,nv) -> { FilterPeriodTo.set(nv); }, new OrmDateFormatter());
            etPeriodTo.setOnClickListener(vw -> {
                // Reuses the picker from an earlier click on either field and creates one only if
                // none exists. Its default date and button listener are replaced below, so the
                // from-field's callbacks do not carry over.
                SwitchDateTimeDialogFragment dateTimePicker = getDatePickerDialog();
                if (dateTimePicker == null) {
                    dateTimePicker = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage()
                    );
                }
                dateTimePicker.startAtCalendarView();
                // Turns off 24-hour mode for this picker's time part; the from-field's picker does
                // not set this.
                dateTimePicker.set24HoursMode(false);
                DateTime defaulDateTime = FilterPeriodTo.get() != null ? FilterPeriodTo.get() : DateTime.now();
                dateTimePicker.setDefaultDateTime(defaulDateTime.toDate());
                dateTimePicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override public void onNeutralButtonClick(Date date) {
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                    @Override public void onPositiveButtonClick(Date date) {
                        // The end is moved to 23:59:59.999 of the chosen day, so the inclusive
                        // between/le comparison covers the whole last day.
                        DateTime periodTo = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterPeriodTo.set(periodTo);
                        setPeriodTo(periodTo);
                    }
                    @Override public void onNegativeButtonClick(Date date) { }
                });
                setDatePickerDialog(dateTimePicker);
                dateTimePicker.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // Organization choices are the catalog rows whose element_type is ELEMENT, ordered by
            // search_name ascending.
            OrmListSpinnerAdapter<OrmOrganization> adtOrganization = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            adtOrganization.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
                    OrganizationDao organizationDao = ProjectHelper.instance().getDao(OrmOrganization.class);
                    QueryBuilder<OrmOrganization, UUID> qb = organizationDao.queryBuilder();
                    qb.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    qb.orderBy("search_name", true);
                    return qb.query();
                }
            });
            adtOrganization.setViewFactory(new DefaultSpinnerViewFactory<OrmOrganization>());
            adtOrganization.reload().subscribe(new DisposableCompletableObserver() {
                @Override public void onComplete() {
                    // Wraps the list in a "not selected" adapter so the user can choose no
                    // organization. That stores null, and the report query then has no
                    // organization condition.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(adtOrganization, getActivity(), OrmOrganization.class, getString(R.string.msg_not_selected), true));
                    spOrganization.register(new OrmMapObservable(getDataHolder(), "organization"),
                            (ov,nv) -> { FilterOrganization.set((OrmOrganization)nv); }, null);
                }

                @Override public void onError (Throwable e) { }
            });

            // Both check boxes write their boolean straight to the preference. FilterShowOverdue
            // changes the column layout, and FilterShowOnlyPartnerDebt changes the HAVING
            // condition.
            cbShowOverdue.register(new OrmMapObservable(getDataHolder(), "showOverdue"),
                    (ov,nv) -> { FilterShowOverdue.set(nv); }, null);
            cbShowOnlyPartnerDebt.register(new OrmMapObservable(getDataHolder(), "showOnlyPartnerDebt"),
                    (ov,nv) -> { FilterShowOnlyPartnerDebt.set(nv); }, null);
        }
    }

    /**
     * Filter state shared by the dialog and the report, keyed by this class's name plus a suffix.
     * The defaults are the custom Period with no dates, no organization, overdue shown, and all
     * non-zero balances listed.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<OrmPeriod>(OrmPeriod.class, PartnerListSettlementReportFragment.class.getName() + ":filter:period", OrmPeriod.Period);
    public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(PartnerListSettlementReportFragment.class.getName() + ":filter:periodFrom", null);
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(PartnerListSettlementReportFragment.class.getName() + ":filter:periodTo", null);
    public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization = new OrmPreference.OrmModelPreference<>(PartnerListSettlementReportFragment.class.getName() + ":filter:organization", null);
    public static final OrmPreference.OrmBooleanPreference FilterShowOverdue = new OrmPreference.OrmBooleanPreference(PartnerListSettlementReportFragment.class.getName() + ":filter:show_overdue", true);
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyPartnerDebt = new OrmPreference.OrmBooleanPreference(PartnerListSettlementReportFragment.class.getName() + ":filter:show_only_partner_debt", false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is fully configured before super.onCreate, which is called at the end of
        // this method.
        ProjectHelper helper = ProjectHelper.instance();

        setHasOptionsMenu(true);
        final OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());
        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {
            @Override
            public int getColumnCount() {
                // The overdue column exists only while FilterShowOverdue is on, matching the
                // optional overdue_amount alias in the select statement; every callback here that
                // counts columns uses the same test.
                return FilterShowOverdue.get() ? 3 : 2;
            }

            @Override
            public String getColumnValue(Context context, OrmRawResult item, int index) {
                String result = null;
                switch (index) {
                    case 0:
                        result = (String) item.get("partner_name");
                        break;
                    case 1:
                        // Numbers are formatted by NumberHelper.standartFormat from the raw value
                        // of the aliased column.
                        result = NumberHelper.standartFormat(item.get("settlement_amount_converted"));
                        break;
                    case 2:
                        result = NumberHelper.standartFormat(item.get("overdue_amount"));
                        break;
                }
                return result;
            }

            @Override
            public void formatColumn(Context context, TextView view, OrmRawResult item, int index) {
                super.formatColumn(context, view, item, index);
                // A missing value counts as zero, and the same colour is applied to every column
                // of a row. Overdue above zero gives the negative colour. Otherwise, a negative
                // overdue or a negative settlement total gives the positive colour, and anything
                // else the default text colour. For example, settlement -150 with overdue 0 shows
                // in the positive colour; settlement 200 with overdue 50 shows in the negative
                // colour.
                Number settlement_amount_converted = item != null && item.get("settlement_amount_converted") != null ? (Number) item.get("settlement_amount_converted") : (Number) 0;
                // Overdue is read only while its column is enabled; otherwise it counts as 0, and
                // the colour depends on the settlement amount alone.
                Number overdue_amount = FilterShowOverdue.get() && item != null && item.get("overdue_amount") != null ? (Number) item.get("overdue_amount") : (Number) 0;
                if ( overdue_amount.doubleValue() > 0 ) {
                    view.setTextColor(ContextCompat.getColor(getContext(), R.color.negative));
                } else if ( overdue_amount.doubleValue() < 0 || settlement_amount_converted.doubleValue() < 0 ) {
                    view.setTextColor(ContextCompat.getColor(getContext(), R.color.positive));
                } else {
                    view.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
                }
            }
        });
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {
            // Tapping a row opens the per-partner detail report in ContainerActivity. The bundle
            // carries the target fragment class, the current organization filter and the partner
            // entity loaded from the row's "partner" id.
            @Override public void onClick(OrmRawResult item, View view, int position) {
                try {
                    PartnerDao partnerDao = helper.getDao(OrmPartner.class);
                    Bundle bundle = new Bundle();
                    BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerSettlementListReportFragment.class.getName());
                    OrmOrganization organization = PartnerListSettlementReportFragment.FilterOrganization.get();
                    if ( organization != null ) {
                        BundleHelper.put(getActivity(), bundle, "organization", organization);
                    }
                    // The row holds only the partner id, so the entity is read again through
                    // PartnerDao; a missing id or a missing row leaves the partner out of the
                    // bundle.
                    OrmPartner partner = item != null && item.get("partner") != null ? partnerDao.queryForId(StringHelper.toString(item.get("partner"))) : null;
                    if ( partner != null ) {
                        BundleHelper.put(getActivity(), bundle, "partner", partner);
                    }
                    BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(partner, R.string.unavailable));
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> qb) throws Exception {
                PartnerContractDao partnerContractDao = helper.getDao(OrmPartnerContract.class);
                PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
                PartnerDao partnerDao = helper.getDao(OrmPartner.class);
                QueryBuilder<OrmPartnerSettlement, UUID> partnerSettlementQb = partnerSettlementDao.queryBuilder();
                // These aliases are the keys read by the view factory, the sort statement and the
                // totals query, so renaming one means changing those too. SQLite's total() returns
                // 0.0 rather than NULL when every amount in a group is NULL.
                partnerSettlementQb.selectRaw(
                        "`partner_settlement`.`partner` as partner",
                        "`partner`.`name` as partner_name",
                        "`partner`.`search_name` as partner_search_name",
                        "total(`partner_settlement`.`settlement_amount_converted`) as settlement_amount_converted");
                // The contract join is added only when overdue is shown, since only the overdue
                // expression reads partner_contract. A settlement row counts as overdue when its
                // amount is negative, or when its payment term is positive and now is at least
                // period plus that many days. The term is the contract's
                // settlement_number_of_days_limit, or the default preference when that is NULL.
                if ( PartnerListSettlementReportFragment.FilterShowOverdue.get() ) {
                    partnerSettlementQb.join("contract", "id", partnerContractDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
                    // After String.format, '%%s000' becomes '%s000', so strftime yields epoch
                    // seconds with three zeros appended: milliseconds at whole-second precision,
                    // compared against period plus days times 86400000. For example, with a 30-day
                    // term a row becomes overdue 2592000000 ms after its period. Both %1$d use the
                    // one default-limit argument. TOTAL sums the qualifying amounts per partner,
                    // and the two-argument MAX raises a negative sum to 0.
                    partnerSettlementQb.selectRaw(String.format(Locale.getDefault(), "MAX(TOTAL( " +
                            "(CASE WHEN partner_settlement.settlement_amount_converted < 0 OR " +
                            "(IFNULL(partner_contract.settlement_number_of_days_limit, %1$d) > 0 AND " +
                            "CAST (strftime('%%s000', 'now') AS INTEGER) >= (partner_settlement.period + IFNULL(partner_contract.settlement_number_of_days_limit, %1$d) * 86400000)) " +
                            "THEN partner_settlement.settlement_amount_converted " +
                            "ELSE 0 " +
                            "END) " +
                            "), 0) AS overdue_amount",
                        OrmPreferences.DefaultSettlementNumberOfDaysLimit.get()));
                }
                // The partner join supplies name and search_name; as a LEFT join, it keeps
                // settlements whose partner row is missing, with null names.
                partnerSettlementQb.join("partner", "id", partnerDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
                // Grouping on the partner id plus both selected partner columns gives one row per
                // partner and makes every non-aggregated select column part of the group.
                partnerSettlementQb.groupByRaw("`partner_settlement`.`partner`");
                partnerSettlementQb.groupByRaw("`partner`.`name`");
                partnerSettlementQb.groupByRaw("`partner`.`search_name`");
                // Totals are rounded to 2 decimals before the test, so residues such as 0.004
                // count as zero and are hidden. With debt-only on, only partners whose rounded
                // total is above zero remain; otherwise any non-zero total, positive or negative,
                // is listed.
                if ( FilterShowOnlyPartnerDebt.get() ) {
                    partnerSettlementQb.having("ROUND(total(`partner_settlement`.`settlement_amount_converted`), 2) > 0");
                } else {
                    partnerSettlementQb.having("ROUND(total(`partner_settlement`.`settlement_amount_converted`), 2) <> 0");
                }
                // Conditions are added one at a time. Before each, a clause stack level above zero
                // is taken to mean an earlier condition exists, and and() joins the new one to it.
                Where<OrmPartnerSettlement, UUID> where = partnerSettlementQb.where();
                OrmOrganization organization = PartnerListSettlementReportFragment.FilterOrganization.get();
                if ( organization != null ) {
                    where.eq("organization", organization);
                }
                // Period bounds: Today and Yesterday span one calendar day, Week and Month span
                // the current week or month, and Period uses the stored custom dates, either of
                // which may be null. A null period adds no date condition.
                OrmPeriod period = PartnerListSettlementReportFragment.FilterPeriod.get();
                if ( period != null ) {
                    DateTime beginning = null;
                    DateTime ending = null;
                    if ( period.equals(OrmPeriod.Today) ) {
                        beginning = DateTime.now().withTimeAtStartOfDay();
                        ending = DateTime.now().withTime(23,59,59,999);
                    } else if ( period.equals(OrmPeriod.Yesterday) ) {
                        beginning = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        ending = DateTime.now().minusDays(1).withTime(23,59,59,999);
                    } else if ( period.equals(OrmPeriod.Week) ) {
                        // Joda's ISO week starts on Monday. beginning is that Monday at start of
                        // day; ending is the week's last day at 23:59:59.999.
                        beginning = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        ending = DateTime.now().dayOfWeek().withMaximumValue().withTime(23,59,59,999);
                    } else if ( period.equals(OrmPeriod.Month) ) {
                        // Month runs from day 1 to the month's last day (the 28th, 29th, 30th or
                        // 31st), each bound at its day edge.
                        beginning = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        ending = DateTime.now().dayOfMonth().withMaximumValue().withTime(23,59,59,999);
                    } else if ( period.equals(OrmPeriod.Period) ) {
                        beginning = PartnerListSettlementReportFragment.FilterPeriodFrom.get();
                        ending = PartnerListSettlementReportFragment.FilterPeriodTo.get();
                    }
                    // Two bounds give an inclusive between, and a single bound gives ge or le.
                    // With neither, nothing is added, so a custom period with no dates shows all
                    // dates.
                    if ( beginning != null && ending != null ) {
                        if ( WhereClauses.getClauseStackLevel(where) > 0 ) { where.and(); }
                        where.between("period", beginning, ending);
                    } else {
                        if ( beginning != null ) {
                            if ( WhereClauses.getClauseStackLevel(where) > 0 ) { where.and(); }
                            where.ge("period", beginning);
                        }
                        if ( ending != null ) {
                            if ( WhereClauses.getClauseStackLevel(where) > 0 ) { where.and(); }
                            where.le("period", ending);
                        }
                    }
                }
                // With no condition at all, the builder's where is reset to null, so no empty
                // WHERE part is attached.
                if ( WhereClauses.getClauseStackLevel(where) == 0 ) {
                    partnerSettlementQb.setWhere(null);
                }
                return partnerSettlementQb;
            }
        });
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> qb) throws Exception {
                // A partner matches the search when a contact-information row for it matches on
                // search_view, or its search_name matches, or its sequence_number matches. Spaces
                // become wildcards, so "north trade" turns into "%north%trade%" and matches text
                // containing both words in that order.
                if ( conditions != null ) {
                    if ( conditions.text() != null && !conditions.text().isEmpty() ) {
                        ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
                        QueryBuilder<OrmContactInformation, UUID> ciQb = contactInformationDao.queryBuilder();
                        // Subquery of the owner ids of partner contact records; its SelectArg
                        // becomes a ? placeholder in the prepared string embedded below.
                        ciQb.selectRaw("owner_id")
                                .where()
                                .eq("owner_type", "OrmPartner")
                                .and().like("search_view", new SelectArg("%"+conditions.text().replace(" ", "%")+"%"));
                        // keep the previous conditions to append them after the search clause
                        Where<?, UUID> previousWhere = WhereClauses.where(qb, false);
                        // qb.where() starts a fresh Where, which is why the previous one was
                        // captured just above.
                        Where<?, UUID> where = qb.where();
                        where
                                .raw(String.format(Locale.getDefault(), "(%s OR %s OR %s)",
                                        "`partner_settlement`.`partner` IN ("+ciQb.prepareStatementString()+")",
                                        "`partner`.`search_name` LIKE ?",
                                        "`partner`.`sequence_number` LIKE ?"),
                                    new SelectArg(SqlType.STRING, "%"+conditions.text().replace(" ", "%")+"%"),
                                    new SelectArg(SqlType.STRING, "%"+conditions.text().replace(" ", "%")+"%"),
                                    new SelectArg(SqlType.STRING, "%"+conditions.text().replace(" ", "%")+"%")
                            );
                        // The earlier conditions from the select statement are added back after
                        // the search clause as raw SQL, joined with AND.
                        if ( WhereClauses.getClauseStackLevel(previousWhere) > 0 ) {
                            where.and().raw(previousWhere.getStatement());
                        }
                    }
                }
                return qb;
            }
        });
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {
            // Column 2 (overdue) is offered only while that column exists in the query; column
            // names come from resources through the platform context.
            @Override public int getColumnCount() { return FilterShowOverdue.get() ? 3 : 2; }
            @Override public String getColumnName(int index) {
                switch (index) {
                    case 0: return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_partner);
                    case 1: return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_settlement_amount);
                    case 2: return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_overdue_amount);
                    default: throw new IndexOutOfBoundsException("Index "+index+" out of bounds!");
                }
            }
            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> qb) throws Exception {
                // Without conditions, rows sort by partner search name ascending. Ordering uses
                // the select aliases, so sorting on index 2 needs overdue_amount in the query,
                // which is the case while FilterShowOverdue is on.
                int index = conditions != null ? conditions.index() : 0;
                boolean ascending = conditions != null ? conditions.ascending() : true;
                switch (index) {
                    case 0:
                        qb.orderByRaw("partner_search_name "+(ascending ? "ASC" : "DESC"));
                        break;
                    case 1:
                        qb.orderByRaw("settlement_amount_converted "+(ascending ? "ASC" : "DESC"));
                        break;
                    case 2:
                        qb.orderByRaw("overdue_amount "+(ascending ? "ASC" : "DESC"));
                        break;
                    default: throw new IndexOutOfBoundsException("Index "+index+" out of bounds!");
                }
                return qb;
            }
        });
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {
            // Cursor over the single totals row; each result() call replaces it, and release()
            // closes it.
            private Cursor cursor = null;
            // Footer cells are a "total" label, the summed settlement amount and, while overdue is
            // shown, the summed overdue amount.
            @Override public int getResultCount() { return FilterShowOverdue.get() ? 3 : 2; }
            @Override public String getResult(int index) throws Exception {
                if ( index == 0 ) { return getString(R.string.field_total); }
                if ( index == 1 ) {
                    // Before result() has run, or after release(), these cells show 0.
                    return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
                }
                if ( index == 2 ) { return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(1) : 0); }
                return null;
            }

            @Override
            public void result(QueryBuilder<?, UUID> qb) throws Exception {
                super.result(qb);
                // The totals run over the fully prepared row query as a subquery, so the same
                // filters, HAVING and search apply; for example, rows of 100, -40 and 15.5 give a
                // settlement total of 75.5. The overdue column is summed only when the inner query
                // selects it.
                String sql = "SELECT total(ifnull(settlement_amount_converted, 0))";
                if ( FilterShowOverdue.get() ) {
                    sql += ",total(ifnull("+"overdue_amount"+", 0))";
                }
                sql += " FROM(";
                StatementBuilder.StatementInfo statementInfo = qb.prepareStatementInfo();
                sql += statementInfo.getStatement();
                sql += ") LIMIT 1;";
                // Any previous cursor is closed before the new query, so only one stays open.
                if ( cursor != null ) {
                    if ( !cursor.isClosed() ) {
                        cursor.close();
                    }
                    cursor = null;
                }
                // rawQuery takes string arguments only, so each bound value of the prepared
                // statement is converted with String.valueOf, in list order, to match the ?
                // placeholders.
                String[] sqlArgs = new String[statementInfo.getArgList().size()];
                for (int i = 0; i < sqlArgs.length; i++) {
                    sqlArgs[i] = String.valueOf(statementInfo.getArgList().get(i).getSqlArgValue());
                }
                cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(sql, sqlArgs);
                // Moves to the single row so that getDouble can read columns 0 and 1; an aggregate
                // without GROUP BY returns exactly one row.
                cursor.moveToFirst();

            }

            @Override
            public void release() {
                if ( cursor != null ) {
                    if ( !cursor.isClosed() ) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
        });
        setAdapter(adapter);
        // The empty state shows a clipboard icon, with a title and subtitle built from this
        // report's title.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_clipboard_text).color(getColor()).sizeDp(100);
            }
            @Override public String getTitle() {
                return getString(R.string.format_empty_title, PartnerListSettlementReportFragment.this.getTitle());
            }
            @Override public String getSubtitle() {
                return getString(R.string.msg_perform_sync_empty, PartnerListSettlementReportFragment.this.getTitle().toLowerCase());
            }
        });

        // Runs last, after the adapter, the empty adapter and the options-menu flag are set.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately, placed inside the table layout's
        // content_container, and given this fragment's enabled state.
        View root = inflater.inflate(R.layout.fragment_table, container, false);
        View content = inflater.inflate(R.layout.fragment_card_grid, container, false);
        content.setEnabled(isEnabled());
        ViewGroup content_container = root.findViewById(R.id.content_container);
        content_container.addView(content);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.partner_settlement_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_action_filter ) {
            // The dialog edits the preferences directly and the fragment observes them, so nothing
            // is read back here.
            showDialog(FilterDialog.newInstance());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_partner_settlements);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration with the platform event bus is paired with the unregister in onPause.
        ElderenPlatform.instance().getEventBus().register(this);

        // Every filter change reloads the adapter except FilterShowOverdue, which calls
        // invalidate() instead, because it changes the column count and the select list as well as
        // the data.
        registerObserver(FilterPeriod,
                (OrmValueObserver<OrmPeriod>) (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver())
        );
        registerObserver(FilterPeriodFrom,
                (OrmValueObserver<DateTime>) (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver())
        );
        registerObserver(FilterPeriodTo,
                (OrmValueObserver<DateTime>) (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver())
        );
        registerObserver(FilterOrganization,
                (OrmValueObserver<OrmOrganization>) (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver())
        );
        registerObserver(FilterShowOverdue,
                (OrmValueObserver<Boolean>) (ov, nv) -> invalidate()
        );
        registerObserver(FilterShowOnlyPartnerDebt,
                (OrmValueObserver<Boolean>) (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver())
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int operation, Intent requestData, int resultCode, Bundle resultData) {
        // Refreshes only after a successful service operation whose request SyncService identifies
        // as a GetCommand; failures and other commands are ignored.
        if ( resultCode == BaseCommand.RESULT_SUCCESS ) {
            if ( SyncService.instance().check(requestData, GetCommand.class) ) {
                invalidate();
            }
        }
    }

}
