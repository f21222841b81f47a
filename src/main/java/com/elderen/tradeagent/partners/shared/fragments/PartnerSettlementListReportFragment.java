/*
 * Lists partner settlement records grouped into one row each, with period, summed settlement
 * amount and, when the overdue flag is on, an overdue amount column, followed by a totals row. The
 * filter values live in static preferences. The select, search, sort and result statements that
 * onCreate hands to the raw-query adapter read those preferences whenever the adapter builds its
 * query. The nested filter dialog writes to the preferences as soon as a control changes.
 * Observers registered in onResume then reload the adapter, or invalidate the fragment when the
 * overdue flag changes, because that flag changes the column count. Tapping a row loads the
 * settlement by id and opens its report in a container activity, and a successful get sync also
 * invalidates the list.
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
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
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
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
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

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid fragment whose rows are OrmRawResult maps keyed by the column aliases of the select
 * statement: id, period, owner_name, settlement_object_id, settlement_amount_converted and, when
 * enabled, overdue_amount. It also receives sync service callbacks through onServiceCallback.
 */
public class PartnerSettlementListReportFragment extends OrmGridFragment<OrmRawResult> implements SyncServiceCallbackListener {

    /**
     * Each preference key is the class name plus a suffix, so every instance of this fragment
     * shares one stored filter. The period defaults to OrmPeriod.Period, and its two bounds
     * default to null, so by default the select adds no date condition.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, PartnerSettlementListReportFragment.class.getName() + ":filter:period", OrmPeriod.Period);
    public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(PartnerSettlementListReportFragment.class.getName() + ":filter:periodFrom", null);
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(PartnerSettlementListReportFragment.class.getName() + ":filter:periodTo", null);
    public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization = new OrmPreference.OrmModelPreference<>(PartnerSettlementListReportFragment.class.getName() + ":filter:organization", null);
    /**
     * The overdue column is shown by default. Both "only" flags start off, so by default every
     * group whose rounded total is nonzero is listed, whatever its sign.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOverdue = new OrmPreference.OrmBooleanPreference(PartnerSettlementListReportFragment.class.getName() + ":filter:show_overdue", true);
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyPartnerDebt = new OrmPreference.OrmBooleanPreference(PartnerSettlementListReportFragment.class.getName() + ":filter:show_only_partner_debt", false);
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyUnpaidSettlement = new OrmPreference.OrmBooleanPreference(PartnerSettlementListReportFragment.class.getName() + ":filter:show_only_unpaid_settlement", false);

    /**
     * The partner comes from the parent value "partner". When it is null, the select statement
     * does not limit rows to one partner.
     */
    public OrmPartner getPartner() {
        return getParentValue("partner");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured as final so that the anonymous statement and observer classes below can reach
        // the DAOs.
        final ProjectHelper helper = ProjectHelper.instance();

        // Needed so that onCreateOptionsMenu runs and the filter action appears in the toolbar.
        setHasOptionsMenu(true);

        // The whole adapter, with its view factory, click observer and four statements, is
        // configured before setAdapter and before super.onCreate at the end of this method.
        OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());
        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {
            @Override
            public int getColumnCount() {
                // Must match the select. With overdue on there are three columns (period, amount,
                // overdue); with it off there are two, because overdue_amount is then missing from
                // every row.
                return (FilterShowOverdue.get() ? 3 : 2);
            }

            @Override
            public String getColumnValue(Context context, OrmRawResult raw, int i) {
                switch (i) {
                    case 0:
                        // period is compared in SQL with epoch milliseconds plus days times
                        // 86400000, so it is read as a Long and wrapped in a Joda DateTime before
                        // formatting. A null period yields a null cell.
                        Long periodTime = raw.get("period");
                        return (raw.get("period") != null ? DateTimeHelper.dateFormat(new DateTime(periodTime)) : null);
                    case 1:
                        return NumberHelper.standartFormat(raw.get("settlement_amount_converted"));
                    case 2:
                        return NumberHelper.standartFormat(raw.get("overdue_amount"));
                    default:
                        return null;
                }
            }

            @Override
            public void formatColumn(Context context, TextView textView, OrmRawResult raw, int i) {
                super.formatColumn(context, textView, raw, i);

                // Missing values count as zero. The overdue value is forced to 0 when the flag is
                // off, because the row then has no overdue_amount key.
                Number settlementAmount = (raw != null && raw.get("settlement_amount_converted") != null ? (Number) raw.get("settlement_amount_converted") : 0);
                Number overdueAmount = (FilterShowOverdue.get() && raw != null && raw.get("overdue_amount") != null ? (Number) raw.get("overdue_amount") : 0);

                // Picks one color from the whole row, whatever the column index i. For example,
                // overdue 70 gives the negative color. Overdue 0 with settlement -30 gives the
                // positive color. Overdue 0 with settlement 50 gives the primary text color.
                if (overdueAmount.doubleValue() > 0)
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.negative));
                else if (overdueAmount.doubleValue() < 0 || settlementAmount.doubleValue() < 0)
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.positive));
                else
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            }
        });
        // On a tap, the full OrmPartnerSettlement is loaded by the row id and its report opens in
        // a new ContainerActivity.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {
            @Override
            public void onClick(OrmRawResult raw, View view, int position) {
                try {
                    PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);

                    // The row id is read as a string and passed to queryForId. A row without an
                    // id, or an id with no match, leaves partnerSettlement null, and the tap does
                    // nothing.
                    OrmPartnerSettlement partnerSettlement = (raw.get("id") != null ? (OrmPartnerSettlement) partnerSettlementDao.queryForId(StringHelper.toString(raw.get("id"))) : null);

                    if (partnerSettlement != null) {
                        Bundle instanceState = new Bundle();

                        // ContainerActivity is told which fragment class to host and which
                        // settlement to show. Its title is the settlement owner name, or the
                        // unavailable string when that is missing.
                        BundleHelper.put(getActivity(), instanceState, "fragmentClasses", PartnerSettlementReportFragment.class.getName());
                        BundleHelper.put(getActivity(), instanceState, "object", partnerSettlement);
                        BundleHelper.put(getActivity(), instanceState, "title", StringHelper.toString(partnerSettlement.getOwnerName(), R.string.unavailable));

                        Intent intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtras(instanceState);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure in the DAO lookup or in starting the activity is printed, and
                    // the tap is otherwise ignored.
                    e.printStackTrace();
                }
            }
        });
        // Builds the grouped settlement query on every reload. The builder passed in is not used;
        // a fresh settlement query builder is returned, and the search, sort and result statements
        // receive it afterwards.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> builder) throws Exception {
                PartnerContractDao partnerContractDao = helper.getDao(OrmPartnerContract.class);
                PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
                PartnerDao partnerDao = helper.getDao(OrmPartner.class);

                QueryBuilder<OrmPartnerSettlement, UUID> partnerSettlementQueryBuilder = partnerSettlementDao.queryBuilder();

                // These aliases are the keys that OrmRawResult exposes to the view factory, the
                // click handler and the sort. SQLite total() returns 0.0 for a group of nulls,
                // where sum() would return null.
                partnerSettlementQueryBuilder.
                    selectRaw(
                        "`partner_settlement`.`id` as id",
                        "`partner_settlement`.`period` as period",
                        "`partner_settlement`.`owner_name` as owner_name",
                        "`partner_settlement`.`settlement_object_id` as settlement_object_id",
                        "total(`partner_settlement`.`settlement_amount_converted`) as settlement_amount_converted");

                if (FilterShowOverdue.get()) {
                    // Adds overdue_amount, a column that exists only while this flag is on.
                    // Sorting index 2, totals column 1 and table column 2 all read it, so the
                    // column counts elsewhere must follow the same flag. In the format string
                    // '%%s000' reaches SQLite as '%s000': epoch seconds with three zeros appended,
                    // which gives the current time in epoch milliseconds to match period. The day
                    // limit comes from the contract, or from the default preference when there is
                    // no contract or no limit; for example 7 days adds 7 * 86400000 = 604800000 ms
                    // to period. Negative amounts are always counted, so they offset overdue
                    // positive amounts. The outer MAX(..., 0) keeps the result at zero or above:
                    // +100 overdue with -30 gives 70, and -30 alone gives 0.
                    partnerSettlementQueryBuilder.
                        selectRaw(
                            String.format(
                                Locale.getDefault(),
                                "MAX(" +
                                    "TOTAL(" +
                                        " (" +
                                            "CASE WHEN partner_settlement.settlement_amount_converted < 0 OR (" +
                                                "IFNULL(partner_contract.settlement_number_of_days_limit, %1$d) > 0 " +
                                                "AND " +
                                                "CAST " +
                                                "(" +
                                                    "strftime('%%s000', 'now') AS INTEGER" +
                                                ") >= " +
                                                "(partner_settlement.period + IFNULL(partner_contract.settlement_number_of_days_limit, %1$d) * 86400000)" +
                                            ") " +
                                            "THEN partner_settlement.settlement_amount_converted ELSE 0 " +
                                            "END" +
                                        ")" +
                                    " )" +
                                ", 0) AS overdue_amount", OrmPreferences.DefaultSettlementNumberOfDaysLimit.get()));

                    // The contract join is added only with the overdue column, because only that
                    // expression reads partner_contract. It is a LEFT join, so settlements without
                    // a contract stay and use the default day limit.
                    partnerSettlementQueryBuilder.join("contract", "id", partnerContractDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
                }

                // The partner join is always added, because the search statement filters on
                // `partner`.`search_name` and `partner`.`sequence_number`.
                partnerSettlementQueryBuilder.join("partner", "id", partnerDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

                // The grouping columns are the same four non-aggregate columns selected above, so
                // each group has one value for every plain column in the row.
                partnerSettlementQueryBuilder.groupByRaw("`partner_settlement`.`id`");
                partnerSettlementQueryBuilder.groupByRaw("`partner_settlement`.`period`");
                partnerSettlementQueryBuilder.groupByRaw("`partner_settlement`.`owner_name`");
                partnerSettlementQueryBuilder.groupByRaw("`partner_settlement`.`settlement_object_id`");

                // Rounding to two decimals drops groups whose float total is near zero; for
                // example, 0.004 rounds to 0 and the group is hidden. With partner debt only, just
                // positive totals remain; otherwise negative totals are listed as well.
                if (FilterShowOnlyPartnerDebt.get())
                    partnerSettlementQueryBuilder.having("ROUND(total(`partner_settlement`.`settlement_amount_converted`), 2) > 0");
                else
                    partnerSettlementQueryBuilder.having("ROUND(total(`partner_settlement`.`settlement_amount_converted`), 2) <> 0");

                // ORMLite needs an explicit and() between clauses. Every filter below therefore
                // checks the clause stack level first and calls and() only when an earlier clause
                // exists.
                Where<OrmPartnerSettlement, UUID> partnerSettlementWhere = partnerSettlementQueryBuilder.where();

                // Both stay null unless the unpaid-only flag is on. Each filter below is mirrored
                // into the inner where only when it exists.
                QueryBuilder<OrmPartnerSettlement, UUID> innerPartnerSettlementQueryBuilder=null;
                Where<OrmPartnerSettlement, UUID> innerPartnerSettlementWhere=null;

                // Доступность параметра фильтра "Показывать только непогашенные расчеты"
                if (FilterShowOnlyUnpaidSettlement.get()) {
                    // The subquery yields settlement objects whose rounded total is nonzero. For
                    // example, an object with +100 and -100 totals 0 and is left out, so the outer
                    // query drops its rows, while an object with +100 and -40 stays.
                    innerPartnerSettlementQueryBuilder = partnerSettlementDao.queryBuilder();

                    innerPartnerSettlementQueryBuilder.selectRaw("`partner_settlement`.`settlement_object_id` as settlement_object_id");
                    innerPartnerSettlementQueryBuilder.groupByRaw("`partner_settlement`.`settlement_object_id`");
                    innerPartnerSettlementQueryBuilder.having("ROUND(total(`partner_settlement`.`settlement_amount_converted`), 2) <> 0");

                    innerPartnerSettlementWhere = innerPartnerSettlementQueryBuilder.where();
                }

                OrmOrganization organization = FilterOrganization.get();

                // The organization filter goes to both queries, so the subquery totals are
                // computed over the same organization as the listed rows.
                if (organization != null) {
                    partnerSettlementWhere.eq("organization", organization);

                    if (innerPartnerSettlementWhere!=null) {
                        innerPartnerSettlementWhere.eq("organization", organization);
                    }
                }

                OrmPartner partner = getPartner();

                if (partner != null) {
                    // The inner where has received exactly the same clauses as the outer one so
                    // far. It therefore gets an and() in the same cases, and the two stay in step.
                    if (WhereClauses.getClauseStackLevel(partnerSettlementWhere) > 0) {
                        partnerSettlementWhere.and();

                        if (innerPartnerSettlementWhere!=null) {
                            innerPartnerSettlementWhere.and();
                        }
                    }
                    partnerSettlementWhere.eq("partner", partner);

                    if (innerPartnerSettlementWhere!=null) {
                        innerPartnerSettlementWhere.eq("partner", partner);
                    }
                }

                // Converts the period enumeration into optional from and to bounds. Enumeration
                // values not handled below leave both bounds null, so no date condition is added.
                OrmPeriod period = FilterPeriod.get();

                if (period != null) {
                    DateTime periodFrom = null;
                    DateTime periodTo = null;

                    if (period.equals(OrmPeriod.Today)) {
                        // Covers today from 00:00:00.000 to 23:59:59.999, both inclusive.
                        periodFrom = DateTime.now().withTimeAtStartOfDay();
                        periodTo = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        periodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        periodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda's dayOfWeek runs from Monday (minimum) to Sunday (maximum), so this
                        // covers the current ISO week.
                        periodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        // Covers the first day to the last day of the current month; in a
                        // leap-year February, for example, the range ends on the 29th.
                        periodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        // A custom range uses the stored bounds, and either bound may be null.
                        periodFrom = FilterPeriodFrom.get();
                        periodTo = FilterPeriodTo.get();
                    }

                    // With both bounds, between gives an inclusive range. With one bound, only ge
                    // or le is added. With none, the period adds nothing.
                    if (periodFrom != null && periodTo != null) {
                        if (WhereClauses.getClauseStackLevel(partnerSettlementWhere) > 0) {
                            partnerSettlementWhere.and();

                            if (innerPartnerSettlementWhere!=null) {
                                innerPartnerSettlementWhere.and();
                            }
                        }
                        partnerSettlementWhere.between("period", periodFrom, periodTo);

                        if (innerPartnerSettlementWhere!=null) {
                            innerPartnerSettlementWhere.between("period", periodFrom, periodTo);
                        }
                    } else {
                        if (periodFrom != null) {
                            if (WhereClauses.getClauseStackLevel(partnerSettlementWhere) > 0) {
                                partnerSettlementWhere.and();

                                if (innerPartnerSettlementWhere!=null) {
                                    innerPartnerSettlementWhere.and();
                                }
                            }
                            partnerSettlementWhere.ge("period", periodFrom);

                            if (innerPartnerSettlementWhere!=null) {
                                innerPartnerSettlementWhere.ge("period", periodFrom);
                            }
                        }
                        if (periodTo != null) {
                            if (WhereClauses.getClauseStackLevel(partnerSettlementWhere) > 0) {
                                partnerSettlementWhere.and();

                                if (innerPartnerSettlementWhere!=null) {
                                    innerPartnerSettlementWhere.and();
                                }
                            }
                            partnerSettlementWhere.le("period", periodTo);

                            if (innerPartnerSettlementWhere!=null) {
                                innerPartnerSettlementWhere.le("period", periodTo);
                            }
                        }
                    }
                }

                // An inner query that received no filter would keep an empty Where, so that Where
                // is removed and the subquery has no WHERE clause.
                if (innerPartnerSettlementWhere!=null && WhereClauses.getClauseStackLevel(innerPartnerSettlementWhere) == 0)
                    innerPartnerSettlementQueryBuilder.setWhere(null);

                if (innerPartnerSettlementQueryBuilder!=null) {
                    // Read before or() pushes a new clause, so it reflects only the filters added
                    // above.
                    boolean hasFilters = WhereClauses.getClauseStackLevel(partnerSettlementWhere) > 0;

                    // Keeps rows that have no settlement object, plus rows whose object is in the
                    // nonzero-total subquery.
                    partnerSettlementWhere.or(partnerSettlementWhere.isNull("settlement_object_id"), partnerSettlementWhere.in("settlement_object_id", innerPartnerSettlementQueryBuilder));

                    if (hasFilters) {
                        // The earlier filters sit on the clause stack beneath the OR clause.
                        // and(2) combines those two, giving filters AND (null OR in).
                        partnerSettlementWhere.and(2);
                    }
                }

                // When no filter applied at all, the empty Where is dropped so the statement has
                // no WHERE.
                if (WhereClauses.getClauseStackLevel(partnerSettlementWhere) == 0)
                    partnerSettlementQueryBuilder.setWhere(null);

                return partnerSettlementQueryBuilder;
            }
        });
        // Narrows the built query by the search text. Without text, the builder is returned
        // unchanged.
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> builder) throws Exception {
                // Spaces become % wildcards, so "red box" is matched as "%red%box%" inside longer
                // strings.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
                    QueryBuilder<?, UUID> contactInformationBuilder = contactInformationDao.queryBuilder();

                    // Subquery of ids of owners of type OrmPartner whose contact search view
                    // matches the text. Its SelectArg supplies the first of the three
                    // placeholders.
                    contactInformationBuilder.
                        selectRaw("owner_id").
                        where().
                            eq("owner_type", "OrmPartner").
                            and().
                            like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // Takes the current Where before builder.where() starts a new one. The old
                    // clauses are then appended as raw text after the search clause, so the
                    // filters from the select statement are kept.
                    Where<?, UUID> oldWhere = WhereClauses.where(builder, false);
                    Where<?, UUID> newWhere = builder.where();

                    // A partner matches through its contact information, its search name or its
                    // sequence number. The three ? placeholders, including the one in the contact
                    // subquery, are bound in order by the three SelectArg values.
                    newWhere.raw(
                        String.format(
                            Locale.getDefault(),
                            "(%s OR %s OR %s)",
                            "`partner_settlement`.`partner` IN (" + contactInformationBuilder.prepareStatementString() + ")",
                            "`partner`.`search_name` LIKE ?",
                            "`partner`.`sequence_number` LIKE ?"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"));

                    // The old statement is joined with AND only if it holds any clause.
                    if (WhereClauses.getClauseStackLevel(oldWhere) > 0)
                        newWhere.and().raw(oldWhere.getStatement());
                }

                return builder;
            }
        });
        // Sort columns mirror the table columns, and each index orders by the matching select
        // alias.
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {
            @Override
            public int getColumnCount() {
                // Must equal the table column count. Index 2 exists only while overdue_amount is
                // selected.
                return (FilterShowOverdue.get() ? 3 : 2);
            }

            @Override
            public String getColumnName(int i) {
                switch (i) {
                    case 0:
                        // Header names for the sort choices, in the same order as the table
                        // columns.
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_period);
                    case 1:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_settlement_amount);
                    case 2:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_overdue_amount);
                    default:
                        throw new IndexOutOfBoundsException("Index " + i + " out of bounds!");
                }
            }

            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> builder) throws Exception {
                // Without conditions, rows are sorted by period ascending.
                int index = 0;
                boolean ascending = true;

                if (conditions != null) {
                    index = conditions.index();
                    ascending = conditions.ascending();
                }

                switch (index) {
                    case 0:
                        builder.orderByRaw("period " + (ascending ? "ASC" : "DESC"));
                        break;
                    case 1:
                        builder.orderByRaw("settlement_amount_converted " + (ascending ? "ASC" : "DESC"));
                        break;
                    case 2:
                        // Ordering by overdue_amount is valid only while the overdue flag adds
                        // that alias to the select.
                        builder.orderByRaw("overdue_amount " + (ascending ? "ASC" : "DESC"));
                        break;
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                return builder;
            }
        });
        // Computes the totals row with a separate raw SQLite query over the built statement. The
        // cursor stays open between result() and the getResult() calls that read it.
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {
            // Opened in result(), read in getResult(), and closed by release() or by the next call
            // to result().
            private Cursor cursor;

            @Override
            public int getResultCount() {
                // Totals cells are the label, the settlement total and, with overdue on, the
                // overdue total. This lines them up under the table columns.
                return (FilterShowOverdue.get() ? 3 : 2);
            }

            @Override
            public String getResult(int i) throws Exception {
                switch (i) {
                    case 0:
                        return PartnerSettlementListReportFragment.this.getString(R.string.field_total);
                    case 1:
                        // Cursor column 0 is the first total in the SELECT built in result(), and
                        // column 1 is the second. Without a cursor the cell shows 0.
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
                    case 2:
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(1) : 0);
                    default:
                        return null;
                }
            }

            @Override
            public void result(QueryBuilder<?, UUID> builder) throws Exception {
                super.result(builder);

                // Wraps the builder's statement as a subquery and totals its aliased columns.
                // ifnull inside total makes missing values count as zero; for example, rows of 100
                // and -30 give 70, and no rows give 0. The aggregate yields one row, and LIMIT 1
                // keeps it to that.
                String rawQuery = (FilterShowOverdue.get() ? "SELECT total(ifnull(settlement_amount_converted, 0)),total(ifnull(overdue_amount, 0))" : "SELECT total(ifnull(settlement_amount_converted, 0))");

                rawQuery += " FROM(";
                StatementBuilder.StatementInfo statementInfo = builder.prepareStatementInfo();
                rawQuery += statementInfo.getStatement();
                rawQuery += ") LIMIT 1;";

                // Any earlier cursor is closed before a new one is opened, so repeated reloads
                // keep only one cursor.
                if (cursor != null) {
                    if (!cursor.isClosed())
                        cursor.close();

                    cursor = null;
                }

                // The prepared statement still contains ? placeholders, such as the SelectArg
                // values from the search. Their values are copied in order as strings for
                // rawQuery.
                String[] rawQueryArgs = new String[statementInfo.getArgList().size()];
                for (int i = 0; i < rawQueryArgs.length; i++)
                    rawQueryArgs[i] = String.valueOf(statementInfo.getArgList().get(i).getSqlArgValue());

                cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(rawQuery, rawQueryArgs);
                // Moves to the single aggregate row so that getDouble can read it.
                cursor.moveToFirst();
            }

            @Override
            public void release() {
                // Frees the totals cursor. Calling it more than once is harmless because the field
                // is set to null.
                if (cursor != null) {
                    if (!cursor.isClosed())
                        cursor.close();

                    cursor = null;
                }
            }
        });

        setAdapter(adapter);

        // Shown when the query returns no rows. The title and subtitle use this fragment's title,
        // and the subtitle suggests running a sync.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).
                    icon(CommunityMaterial.Icon.cmd_clipboard_text).
                    color(getColor()).
                    sizeDp(100);
            }

            @Override
            public String getTitle() {
                return PartnerSettlementListReportFragment.this.getString(R.string.format_empty_title, PartnerSettlementListReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return PartnerSettlementListReportFragment.this.getString(R.string.msg_perform_sync_empty, PartnerSettlementListReportFragment.this.getTitle().toLowerCase());
            }
        });

        // Called last, so the parent setup sees the adapter and the empty adapter already in
        // place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid layout is placed inside the content_container of the table layout, and the
        // combined view is returned.
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        View contentView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid starts with the fragment's enabled state.
        contentView.setEnabled(isEnabled());

        ViewGroup contentContainer = rootView.findViewById(R.id.content_container);
        contentContainer.addView(contentView);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.partner_settlement_list_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_action_filter:
                // The filter dialog edits the preferences directly; the observers from onResume
                // then refresh this list.
                showDialog(FilterDialog.newInstance());
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_partner_settlement);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so bus events reach the fragment only while
        // it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // Each filter preference change reloads the adapter, so the statements rebuild their
        // queries from the new values.
        registerObserver(FilterPeriod, new OrmValueObserver<OrmPeriod>() {
            @Override
            public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
        registerObserver(FilterPeriodFrom, new OrmValueObserver<DateTime>() {
            @Override
            public void onChange(DateTime oldValue, DateTime newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
        registerObserver(FilterPeriodTo, new OrmValueObserver<DateTime>() {
            @Override
            public void onChange(DateTime oldValue, DateTime newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
        registerObserver(FilterOrganization, new OrmValueObserver<OrmOrganization>() {
            @Override
            public void onChange(OrmOrganization oldValue, OrmOrganization newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
        // Invalidates instead of reloading, because this flag changes the column count in the view
        // factory, sort statement and result statement as well as the select.
        registerObserver(FilterShowOverdue, new OrmValueObserver<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                invalidate();
            }
        });
        registerObserver(FilterShowOnlyPartnerDebt, new OrmValueObserver<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
        registerObserver(FilterShowOnlyUnpaidSettlement, new OrmValueObserver<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        // Only a successful callback for a GetCommand rebuilds the list, so newly synced
        // settlements appear.
        if (resultCode == BaseCommand.RESULT_SUCCESS) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                invalidate();
            }
        }
    }

    /**
     * Filter editor for the report. Each control writes its preference as soon as it changes, with
     * no apply step, and the close button only dismisses the dialog.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog dialog = new FilterDialog();

            return dialog;
        }

        /**
         * Dialog values are kept in the data holder under string keys. The period, organization
         * and checkbox keys are the ones the OrmMapObservable bindings below observe.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }
        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }
        private void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }

        private DateTime getPeriodFrom() {
            return getValue("periodFrom");
        }
        private void setPeriodFrom(DateTime value) {
            setValue("periodFrom", value);
        }

        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }
        private void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        public OrmOrganization getOrganization() { return getValue("organization"); }
        public void setOrganization(OrmOrganization value) { setValue("organization", value); }

        /**
         * These boolean values are filled from the preferences in onViewCreated before any control
         * is bound to them.
         */
        public boolean isShowOverdue() { return (boolean) getValue("showOverdue"); }
        public void setShowOverdue(boolean value) { setValue("showOverdue", value); }

        public boolean isShowOnlyPartnerDebt() { return (boolean) getValue("showOnlyPartnerDebt"); }
        public void setShowOnlyPartnerDebt(boolean value) { setValue("showOnlyPartnerDebt", value); }

        public boolean isShowOnlyUnpaidSettlement() { return (boolean) getValue("showOnlyUnpaidSettlement"); }
        public void setShowOnlyUnpaidSettlement(boolean value) { setValue("showOnlyUnpaidSettlement", value); }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_partner_settlement_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Copies the current preferences into the data holder, so each bound control starts
            // with the stored filter.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setOrganization(FilterOrganization.get());
            setShowOverdue(FilterShowOverdue.get());
            setShowOnlyPartnerDebt(FilterShowOnlyPartnerDebt.get());
            setShowOnlyUnpaidSettlement(FilterShowOnlyUnpaidSettlement.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Closing only dismisses the dialog, because every change has already been written to
            // its preference.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            final OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
            final OrmCheckBoxView cbShowOverdue = view.findViewById(R.id.cb_show_overdue);
            final OrmCheckBoxView cbShowOnlyPartnerDebt = view.findViewById(R.id.cb_show_only_partner_debt);
            final OrmCheckBoxView cbShowOnlyUnpaidSettlement = view.findViewById(R.id.cb_show_only_unpaid_settlement);

            // The period spinner lists every OrmPeriod enumeration value.
            OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter(getActivity(), OrmPeriod.class);
            
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner is bound only after the list loads. If loading fails, the spinner is
            // left without an adapter.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(periodAdapter);
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), new OrmValueObserver<OrmPeriod>() {
                        @Override
                        public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                            // The new period is stored at once, which reloads the report. The
                            // custom date fields are shown only for OrmPeriod.Period.
                            FilterPeriod.set(newValue);

                            if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                                tilPeriodFrom.setVisibility(View.VISIBLE);
                                tilPeriodTo.setVisibility(View.VISIBLE);
                            } else {
                                tilPeriodFrom.setVisibility(View.GONE);
                                tilPeriodTo.setVisibility(View.GONE);
                            }
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            // Sets the first visibility of the from field before the spinner finishes loading,
            // based on the stored period.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else
                tilPeriodFrom.setVisibility(View.GONE);

            // Shows periodFrom formatted as a date, and writes any change to its preference.
            etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), new OrmValueObserver<DateTime>() {
                @Override
                public void onChange(DateTime oldValue, DateTime newValue) {
                    FilterPeriodFrom.set(newValue);
                }
            }, new OrmDateFormatter());
            // A new picker opens at the calendar view, starting from the stored from-date or from
            // now.
            etPeriodFrom.setOnClickListener(v -> {
                final SwitchDateTimeDialogFragment datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );

                datePickerDialog.startAtCalendarView();
                DateTime periodFrom = FilterPeriodFrom.get();
                datePickerDialog.setDefaultDateTime((periodFrom == null ? DateTime.now() : periodFrom).toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The time is reset to the start of the day, so that day's records are
                        // included; 14:30 becomes 00:00. The data holder is updated too, so the
                        // field shows the new date.
                        DateTime picked = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(picked);
                        setPeriodFrom(picked);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The clear button removes the lower bound, leaving the range open at the
                        // start.
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }
                });
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else
                tilPeriodTo.setVisibility(View.GONE);

            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), new OrmValueObserver<DateTime>() {
                @Override
                public void onChange(DateTime oldValue, DateTime newValue) {
                    FilterPeriodTo.set(newValue);
                }
            }, new OrmDateFormatter());
            etPeriodTo.setOnClickListener(v -> {
                // Reuses the picker kept in the data holder, if there is one, and sets it up again
                // for the to-date.
                SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();

                if (datePickerDialog == null)
                    datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );

                datePickerDialog.startAtCalendarView();
                // The to-date picker runs in 12-hour mode.
                datePickerDialog.set24HoursMode(false);
                DateTime periodTo = FilterPeriodTo.get();
                datePickerDialog.setDefaultDateTime((periodTo == null ? DateTime.now() : periodTo).toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Moved to 23:59:59.999, so the inclusive range covers the whole chosen
                        // day.
                        DateTime picked = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterPeriodTo.set(picked);
                        setPeriodTo(picked);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The clear button removes the upper bound.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }
                });
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter(getActivity(), OrmOrganization.class);

            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
                    // Lists only catalog elements, with group entries left out, sorted by search
                    // name.
                    OrganizationDao dao = ProjectHelper.instance().getDao(OrmOrganization.class);
                    QueryBuilder<OrmOrganization, UUID> builder = dao.queryBuilder();

                    builder.where().
                            eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    builder.orderBy("search_name", true);

                    return builder.query();
                }
            });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory());
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The list is wrapped with a not-selected entry before binding, and each
                    // change is written to the organization filter.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class, getString(R.string.msg_not_selected), true));
                    spOrganization.register(new OrmMapObservable<>(getDataHolder(), "organization"), new OrmValueObserver<OrmOrganization>() {
                        @Override
                        public void onChange(OrmOrganization oldValue, OrmOrganization newValue) {
                            FilterOrganization.set(newValue);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            cbShowOverdue.register(new OrmMapObservable<>(getDataHolder(), "showOverdue"), new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    // Writing this flag makes the report invalidate instead of reload, because its
                    // column count changes.
                    FilterShowOverdue.set(newValue);
                }
            }, null);

            cbShowOnlyPartnerDebt.register(new OrmMapObservable<>(getDataHolder(), "showOnlyPartnerDebt"), new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    // Switches the report between listing positive totals only and listing all
                    // nonzero totals.
                    FilterShowOnlyPartnerDebt.set(newValue);
                }
            }, null);

            cbShowOnlyUnpaidSettlement.register(new OrmMapObservable<>(getDataHolder(), "showOnlyUnpaidSettlement"), new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    // Turns on the subquery that limits rows to settlement objects with a nonzero
                    // total.
                    FilterShowOnlyUnpaidSettlement.set(newValue);
                }
            }, null);
        }

    }

}
