/*
 * Builds a report of customer order totals per partner over a chosen period. It is shown as a
 * two-column table (partner name and summed amount) with a grand total row. The fragment
 * configures a raw-query recycler adapter with four statements: select builds the grouped query
 * from five static filter preferences, search narrows it by free text, sort orders it by either
 * column, and result wraps the finished query to sum all amounts. FilterDialog edits those
 * preferences, and the observers registered in onResume reload the adapter whenever one of them
 * changes. Tapping a row opens a per-partner report, and PrintTemplateSelectionDialog prints the
 * rows currently loaded through a predefined template.
 */
package com.elderen.tradeagent.customerorder.shared.fragments;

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
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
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
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.helpers.PrintHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.partners.shared.fragments.PartnerCustomerOrderByPeriodReportFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Each OrmRawResult row holds the aliased columns produced by the select statement below: partner,
 * partner_name, partner_search_name and customer_order_amount.
 */
public class CustomerOrderByPeriodReportFragment extends OrmGridFragment<OrmRawResult> {

    /**
     * The filter preferences are static and keyed by this class name plus a filter suffix, so
     * FilterDialog and the fragment read and write the same values. A null organization means no
     * organization condition is added to the query.
     */
    public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization = new OrmPreference.OrmModelPreference<>(CustomerOrderByPeriodReportFragment.class.getName() + ":filter:organization", null);

    /**
     * Defaults to Today, so until the user changes it only orders created today are summed.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, CustomerOrderByPeriodReportFragment.class.getName() + ":filter:period", OrmPeriod.Today);

    /**
     * Read only when FilterPeriod is Period; a null value leaves that side of the date range open.
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(CustomerOrderByPeriodReportFragment.class.getName() + ":filter:periodFrom", null);

    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(CustomerOrderByPeriodReportFragment.class.getName() + ":filter:periodTo", null);

    /**
     * Defaults to true, so only posted orders are counted unless the user clears the checkbox.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyPosted = new OrmPreference.OrmBooleanPreference(CustomerOrderByPeriodReportFragment.class.getName() + ":filter:show_only_posted", true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter, its statements and the empty-state adapter are all installed before
        // super.onCreate, which is called last in this method.
        setHasOptionsMenu(true);
        OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());
        // Column 0 falls back to the unavailable text when the LEFT JOIN found no partner row and
        // partner_name is null; column 1 formats the summed amount. The count of 2 matches the
        // sorting statement's column count.
        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {
            @Override
            public String getColumnValue(Context context, OrmRawResult item, int column) {
                switch (column) {
                    case 0:
                        return StringHelper.toString(item.get("partner_name"), R.string.unavailable);
                    case 1:
                        return NumberHelper.standartFormat(item.get("customer_order_amount"));
                }

                // Any column outside 0..1 yields null here, whereas the sorting statement throws
                // for the same index.
                return null;
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });
        // A tap loads the partner by the id stored in the row. Rows whose partner id is null or
        // empty, or whose id has no partner record, do nothing. A SQL failure is only printed.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {
            @Override
            public void onClick(OrmRawResult item, View view, int index) {
                try {
                    PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);
                    String partnerId = (String) item.get("partner");
                    OrmPartner partner = null;
                    if (partnerId != null && !partnerId.isEmpty())
                        partner = partnerDao.queryForId(partnerId);
                    if (partner != null) {
                        Bundle arguments = new Bundle();

                        // ContainerActivity is told which fragment class to host and what title to
                        // show, here the partner's display text.
                        BundleHelper.put(getActivity(), arguments, "fragmentClasses", PartnerCustomerOrderByPeriodReportFragment.class.getName());
                        BundleHelper.put(getActivity(), arguments, "title", StringHelper.toString(partner, R.string.unavailable));

                        BundleHelper.put(getActivity(), arguments, "partner", partner);
                        // The drill-down receives the partner and the posted-only flag as it
                        // stands at the moment of the tap.
                        BundleHelper.put(getActivity(), arguments, "showOnlyPosted", FilterShowOnlyPosted.get());

                        Intent intent = new Intent(getActivity(), ContainerActivity.class);

                        intent.putExtras(arguments);

                        startActivity(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // The incoming builder is ignored and a fresh query on customer orders is built, so each
        // reload starts from the current preference values. SQLite's total() returns a floating
        // value and gives 0.0 rather than NULL when every amount in a group is NULL.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> builder) throws Exception {
                ProjectHelper projectHelper = ProjectHelper.instance();
                CustomerOrderDao customerOrderDao = projectHelper.getDao(OrmCustomerOrder.class);
                PartnerDao partnerDao = projectHelper.getDao(OrmPartner.class);

                QueryBuilder<OrmCustomerOrder, UUID> orderByPartnerBuilder = customerOrderDao.queryBuilder();

                orderByPartnerBuilder.selectRaw(
                        "`customer_order`.`partner` AS partner",
                        "`partner`.`name` AS partner_name",
                        "`partner`.`search_name` AS partner_search_name",
                        "total(`customer_order`.`amount`) AS customer_order_amount"
                );

                // A LEFT join keeps orders whose partner row is missing; they still contribute to
                // a group, but with a null partner name.
                orderByPartnerBuilder.join("partner", "id", partnerDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

                // The partner name and search name come from the joined row for that partner id,
                // so grouping on them as well does not split a partner's orders. It does make
                // every non-aggregated selected column part of the group key.
                orderByPartnerBuilder.groupByRaw("`customer_order`.`partner`");
                orderByPartnerBuilder.groupByRaw("`partner`.`name`");
                orderByPartnerBuilder.groupByRaw("`partner`.`search_name`");

                Where<OrmCustomerOrder, UUID> where = orderByPartnerBuilder.where();

                where.eq("deleted", false);

                if (FilterShowOnlyPosted.get()) {
                    where.and();

                    where.eq("posted", true);
                }

                OrmOrganization organization = FilterOrganization.get();

                if (organization != null) {
                    where.and();

                    where.eq("organization", organization);
                }

                OrmPeriod period = FilterPeriod.get();

                // A null period adds no date condition at all. Otherwise the bounds are inclusive.
                // For example, if now is some Wednesday afternoon, Week gives Monday 00:00:00.000
                // through Sunday 23:59:59.999 of that week, because Joda's ISO weeks run Monday to
                // Sunday. Month spans day 1 at start of day to the month's last day (28 to 31) at
                // 23:59:59.999.
                if (period != null) {
                    DateTime periodFrom = null;
                    DateTime periodTo = null;

                    if (period.equals(OrmPeriod.Today)) {
                        periodFrom = DateTime.now().withTimeAtStartOfDay();
                        periodTo = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        periodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        periodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        periodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        periodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        // Period uses the stored bounds as they are. FilterDialog saves them as
                        // start of day and 23:59:59.999, and either bound may be null. Any enum
                        // value not handled above leaves both bounds null and adds no condition.
                        periodFrom = FilterPeriodFrom.get();
                        periodTo = FilterPeriodTo.get();
                    }

                    // Bounds are compared as epoch milliseconds from getMillis(), written into the
                    // SQL with %d. Locale.US keeps the digits ASCII whatever the device locale.
                    if (periodFrom != null) {
                        where.and();

                        where.raw(String.format(Locale.US, "`customer_order`.`created_at` >= %d", periodFrom.getMillis()));
                    }

                    if (periodTo != null) {
                        where.and();

                        where.raw(String.format(Locale.US, "`customer_order`.`created_at` <= %d", periodTo.getMillis()));
                    }
                }

                return orderByPartnerBuilder;
            }
        });
        // Search runs only for non-empty text. Spaces become wildcards, so "big shop" becomes the
        // pattern %big%shop%. A row matches when the partner owns contact information whose
        // search_view is LIKE the pattern, or when the partner's search_name or sequence_number is
        // LIKE it.
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> builder) throws Exception {
                if (conditions != null) {
                    if (conditions.text() != null && !conditions.text().isEmpty()) {
                        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);

                        QueryBuilder<OrmContactInformation, UUID> contactBuilder = contactInformationDao.queryBuilder();

                        // The contact subquery selects owner ids of rows whose owner type is
                        // partner. Its SelectArg renders as a ? placeholder inside the subquery
                        // string.
                        contactBuilder.selectRaw("owner_id").where().eq("owner_type", "OrmPartner").and().like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                        // The builder's existing where clause is reused, and and() is inserted
                        // only when clauses are already on the stack. Without it the raw clause
                        // would be joined to the select filters without an operator.
                        Where<?, UUID> where = WhereClauses.where(builder, false);

                        if (WhereClauses.getClauseStackLevel(where) > 0)
                            where.and();

                        where.raw(String.format(Locale.getDefault(), "(%s OR %s OR %s)", "`customer_order`.`partner` IN (" + contactBuilder.prepareStatementString() + ")", "`partner`.`search_name` LIKE ?", "`partner`.`sequence_number` LIKE ?"), new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"), new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"), new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"));
                    }
                }

                return builder;
            }
        });
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {
            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> builder) throws Exception {
                // With no conditions the report sorts by partner search name, descending. The
                // aliases used here come from the select statement's selectRaw.
                int index = conditions != null ? conditions.index() : 0;
                boolean ascending = conditions != null ? conditions.ascending() : false;

                switch (index) {
                    case 0:
                        builder.orderByRaw("partner_search_name " + (!ascending ? "DESC" : "ASC"));
                        break;
                    case 1:
                        builder.orderByRaw("customer_order_amount " + (!ascending ? "DESC" : "ASC"));
                        break;
                    default:
                        // Only columns 0 and 1 are sortable; any other index throws.
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                return builder;
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return getResources().getString(R.string.field_partner);
                    case 1:
                        return getResources().getString(R.string.field_amount);
                }

                throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });
        // The total row re-runs the adapter's prepared query as a subquery and sums its
        // customer_order_amount column. For example, two partner rows of 100.5 and 20 give 120.5,
        // and an empty result gives 0 because of ifnull and total().
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {
            private Cursor _cursor;

            @Override
            public void result(QueryBuilder<?, UUID> builder) throws Exception {
                StatementBuilder.StatementInfo info = builder.prepareStatementInfo();
                String statement = "SELECT ifnull(total(customer_order_amount), 0) FROM(" + info.getStatement();
                // The builder's bound arguments are copied in order and converted to strings,
                // because rawQuery takes string arguments; the copied order must match the
                // placeholder order in the statement.
                String[] args = new String[info.getArgList().size()];
                for (int i = 0; i < args.length; i++)
                    args[i] = String.valueOf(info.getArgList().get(i).getSqlArgValue());

                // The aggregate yields a single row, so LIMIT 1 does not change the result.
                statement += ") LIMIT 1;";

                // Release current result
                release();

                _cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(statement, args);
                // The cursor is positioned on its single row so that getResult can read column 0
                // directly.
                _cursor.moveToFirst();
            }

            @Override
            public String getResult(int column) throws Exception {
                // Column 0 is the Total label and column 1 the formatted sum; before result has
                // run, or after release, the sum shows as 0.0.
                switch (column) {
                    case 0:
                        return getString(R.string.field_total);
                    case 1:
                        return _cursor != null ? NumberHelper.standartFormat(_cursor.getDouble(0)) : NumberHelper.standartFormat(0.0);
                }

                return null;
            }

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public void release() {
                // Safe to call repeatedly: a null or already closed cursor is skipped, and the
                // field is cleared either way.
                if (_cursor != null) {
                    if (!_cursor.isClosed()) {
                        _cursor.close();
                    }

                    _cursor = null;
                }
            }
        });

        setAdapter(adapter);

        // Empty-state content shown when the query returns no rows; the title embeds this
        // fragment's own title, not the adapter's.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .colorRes(R.color.secondary_text)
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, CustomerOrderByPeriodReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_customer_order_list_by_period_empty_subtitle);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table layout acts as a frame, and the card grid is inflated into its
        // content_container. The grid takes the fragment's enabled state.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View containerView = inflater.inflate(R.layout.fragment_card_grid, container, false);

        containerView.setEnabled(isEnabled());

        ((ViewGroup) view.findViewById(R.id.content_container)).addView(containerView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.customer_order_list_by_period_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filter opens FilterDialog, and print opens the template picker after clearing focus. Any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_action_filter:
                showDialog(FilterDialog.newInstance());
                return true;
            case R.id.print:
                clearFocus();

                showDialog(PrintTemplateSelectionDialog.newInstance());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each filter preference gets an observer that reloads the adapter on any change. Because
        // FilterDialog writes the preferences directly, every edit in the dialog re-runs the query
        // right away.
        registerObserver(FilterOrganization, (OrmValueObserver<OrmOrganization>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterShowOnlyPosted, (OrmValueObserver<Boolean>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_customer_order_by_period);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int errorCode, Bundle data) {
        // Only a successful sync GetCommand triggers invalidate; other commands, or a non-zero
        // error code, are ignored.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            if (errorCode == 0) {
                invalidate();
            }
        }
    }

    /**
     * Keeps working copies of the filters in the dialog's data holder under string keys, and binds
     * each control to its key through OrmMapObservable. Every change is written straight to the
     * static preferences, so there is no apply step: the report reloads as the user edits.
     */
    public static class FilterDialog extends OrmDialogFragment {
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            // Holds the last date picker created by either date field, so the periodTo field can
            // reuse it.
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        private OrmOrganization getOrganization() {
            return getValue("organization");
        }

        private void setOrganization(OrmOrganization value) {
            setValue("organization", value);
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

        private boolean isShowOnlyPosted() {
            // Falls back to true when the key has not been set yet, matching the preference's
            // default.
            return getValue("showOnlyPosted", true);
        }

        private void setShowOnlyPosted(boolean value) {
            setValue("showOnlyPosted", value);
        }

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_customer_order_list_by_period_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The holder is filled from the preferences before any control is bound, so every
            // control opens showing the current filter values.
            setOrganization(FilterOrganization.get());
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setShowOnlyPosted(FilterShowOnlyPosted.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);

            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(view1 -> getDialog().dismiss());

            OrmSpinnerView spnOrganization = view.findViewById(R.id.sp_organization);
            OrmSpinnerView spnPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            OrmCheckBoxView cbShowOnlyPosted = view.findViewById(R.id.cb_show_only_posted);

            // Lists only organizations whose element_type is ELEMENT, sorted by search name,
            // loaded asynchronously.
            final OrmListSpinnerAdapter<OrmOrganization> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
                    QueryBuilder<OrmOrganization, UUID> builder = ((OrganizationDao) ProjectHelper.instance().getDao(OrmOrganization.class)).queryBuilder();

                    builder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);

                    builder.orderBy("search_name", true);

                    return builder.query();
                }
            });
            adapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            adapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // The not-selected wrapper adds an empty choice. Picking it stores null, which
                    // removes the organization condition from the report query. Binding waits
                    // until the list has loaded.
                    spnOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(adapter, getActivity(), OrmOrganization.class, getString(R.string.msg_not_selected), true));
                    spnOrganization.register(new OrmMapObservable(getDataHolder(), "organization"), (oldValue, newValue) -> FilterOrganization.set((OrmOrganization) newValue), null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Offers every OrmPeriod value, loaded through the same asynchronous adapter
            // mechanism.
            final OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter(getActivity(), OrmPeriod.class);
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spnPeriod.setAdapter(periodAdapter);
                    // Besides saving the period, the callback shows both date fields only for
                    // Period and hides them for any other value or for null.
                    spnPeriod.register(new OrmMapObservable(getDataHolder(), "period"), (oldValue, newValue) -> {
                        FilterPeriod.set((OrmPeriod) newValue);

                        if (newValue != null && ((OrmPeriod) newValue).equals(OrmPeriod.Period)) {
                            tilPeriodFrom.setVisibility(View.VISIBLE);
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodFrom.setVisibility(View.GONE);
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });
            // Visibility is set from the saved period right away, before the spinner's
            // asynchronous load finishes and its callback runs.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
                tilPeriodFrom.setVisibility(View.VISIBLE);
            else
                tilPeriodFrom.setVisibility(View.GONE);
            // Typing into or binding this field stores the value into FilterPeriodFrom;
            // OrmDateFormatter converts between the DateTime and its displayed text.
            etPeriodFrom.register(new OrmMapObservable(getDataHolder(), "periodFrom"), (oldValue, newValue) -> FilterPeriodFrom.set((DateTime) newValue), new OrmDateFormatter());
            // A tap opens a calendar picker seeded with the saved start date, or with now when
            // none is saved.
            etPeriodFrom.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());

                dialog.startAtCalendarView();

                DateTime time = FilterPeriodFrom.get();

                if (time == null)
                    time = DateTime.now();

                dialog.setDefaultDateTime(time.toDate());
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK stores the picked day at start of day, so with the >= condition the
                        // whole first day is included.
                        DateTime value = new DateTime(date).withTimeAtStartOfDay();

                        FilterPeriodFrom.set(value);
                        // Writing the holder as well as the preference updates the bound text
                        // field.
                        setPeriodFrom(value);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }
                });

                setDatePickerDialog(dialog);

                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period))
                tilPeriodTo.setVisibility(View.VISIBLE);
            else
                tilPeriodTo.setVisibility(View.GONE);
            etPeriodTo.register(new OrmMapObservable(getDataHolder(), "periodTo"), (oldValue, newValue) -> FilterPeriodTo.set((DateTime) newValue), new OrmDateFormatter());
            etPeriodTo.setOnClickListener(view1 -> {
                // Reuses the picker kept by the start field when one exists, otherwise creates
                // one; the button listener is replaced each time, so it always writes the end
                // bound.
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();

                if (dialog == null)
                    dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());

                dialog.startAtCalendarView();
                dialog.set24HoursMode(false);

                DateTime time = FilterPeriodTo.get();

                if (time == null)
                    time = DateTime.now();

                dialog.setDefaultDateTime(time.toDate());
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // OK stores the picked day at 23:59:59.999, so with the <= condition every
                        // order created on that day is included.
                        DateTime value = new DateTime(date).withTime(23, 59, 59, 999);

                        FilterPeriodTo.set(value);
                        setPeriodTo(value);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clear removes the end bound, and the range becomes open-ended; Cancel
                        // changes nothing.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                });

                setDatePickerDialog(dialog);

                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });
            // The checkbox writes straight to FilterShowOnlyPosted, which reloads the report
            // through the fragment's observer.
            cbShowOnlyPosted.register(new OrmMapObservable(getDataHolder(), "showOnlyPosted"), (oldValue, newValue) -> FilterShowOnlyPosted.set(newValue), null);
        }
    }

    /**
     * Lists the print templates for this report and prints the rows the grid currently holds. Only
     * the predefined CustomerOrderByPeriodReport template produces output.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {
        public static PrintTemplateSelectionDialog newInstance() {
            return new PrintTemplateSelectionDialog();
        }

        private List<OrmPrintTemplate> getPrintTemplateList() {
            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> value) {
            setValue("printTemplateList", value);
        }

        public OrmGridFragment<OrmRawResult> getFragment() {
            // The cast expects the dialog to be shown as a child of a grid fragment of raw
            // results.
            return ((OrmGridFragment<OrmRawResult>) getParentFragment());
        }

        /**
         * Returns an empty collection when there is no parent fragment; otherwise a new collection
         * is built from the adapter's item list.
         */
        private OrmCollection<OrmRawResult> getReportItemList() {
            OrmCollection<OrmRawResult> result = new OrmCollection<>();

            OrmGridFragment<OrmRawResult> fragment = getFragment();

            if (fragment != null) {
                result = new OrmCollection<>(fragment.getAdapter().getItemList());
            }

            return result;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);

            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener(view1 -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();

            // The template list is cached in the data holder, and the lookup runs only when that
            // cache is null or empty.
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);

                    printTemplateList = new ArrayList<>();

                    printTemplateList.add(printTemplateDao.getPredefined("CustomerOrderByPeriodReport"));

                    setPrintTemplateList(printTemplateList);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            // The list shows each template's display text, in the same order as the cached list,
            // so a click position indexes that list directly.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);

            if (printTemplateList != null && !printTemplateList.isEmpty())
                for (OrmPrintTemplate item : printTemplateList)
                    adapter.add(StringHelper.toString(item));

            NonScrollListView listView = view.findViewById(R.id.list);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, itemView, position, id) -> {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);

                    OrmPrintTemplate printTemplate = getPrintTemplateList().get(position);

                    // Only the predefined template is handled. Any other choice prints nothing,
                    // but the dialog is still dismissed in finally.
                    if (printTemplate.isPredefined() && printTemplate.getPredefinedName().equals("CustomerOrderByPeriodReport")) {
                        Map<String, Object> parameters = new HashMap<>();
                        OrmCurrencyNumber reportAmount = OrmCurrencyNumber.ZERO;

                        OrmCollection<OrmRawResult> items = getReportItemList();

                        List<Map<String, Object>> reportItemList = new ArrayList<>(items.size());

                        for (int i = 0; i < items.size(); i++) {
                            OrmRawResult item = items.get(i);

                            Map<String, Object> reportItem = new HashMap<>();

                            reportItem.put("partnerName", item.get("partner_name"));

                            // customer_order_amount comes from total() in the select and is read
                            // as a double. Each value is trimmed before it is stored and summed;
                            // for example, rows of 10.5 and 4.25 give a reportAmount of 14.75.
                            double amount = (double) item.get("customer_order_amount");

                            OrmCurrencyNumber value = OrmCurrencyNumber.valueOf(amount).trim();

                            reportItem.put("amount", value);

                            reportItemList.add(reportItem);

                            reportAmount = reportAmount.add(value);
                        }

                        // These keys, reportDate, reportAmount and reportItemList with partnerName
                        // and amount per item, are the parameters handed to the template compiler.
                        parameters.put("reportDate", new DateTime());
                        parameters.put("reportAmount", reportAmount.trim());
                        parameters.put("reportItemList", reportItemList);

                        String content = printTemplateDao.compile(printTemplate, parameters);

                        PrintHelper.print(getOrmActivity(), StringHelper.toString(printTemplate), content);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    // A SQL failure is printed and also shown to the user as a long toast with the
                    // localized message.
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // The dialog closes after every click, whether printing succeeded, failed or
                    // was skipped.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
}
