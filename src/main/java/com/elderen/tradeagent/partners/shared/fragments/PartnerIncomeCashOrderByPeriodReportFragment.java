/*
 * Shows a table report of income cash orders that are not deleted, limited by default to posted
 * ones and to the partner handed down by the parent, with a document column, an amount column and
 * a total row. An OrmQueryRecyclerAdapter is built in onCreate with select, search, sort and
 * result statements, then handed to the base grid fragment. The select statement sets the base
 * conditions, and the search statement appends to them. The total is read by wrapping the final
 * prepared SQL in an aggregate query. While the fragment is resumed it listens to SyncService, and
 * it reloads the adapter after each successful GetCommand.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;

import java.util.List;
import java.util.UUID;

public class PartnerIncomeCashOrderByPeriodReportFragment extends OrmGridFragment<OrmIncomeCashOrder> {

    /**
     * Read from the parent's shared values under the key "partner", the key
     * PartnerReportFragment's actions put the partner under; when it is null, the select statement
     * adds no partner condition.
     */
    public OrmPartner getPartner() {
        return getParentValue("partner");
    }

    /**
     * Defaults to true when the parent holds no value, so only posted orders are listed unless the
     * flag is turned off.
     */
    private boolean isShowOnlyPosted() {
        return getParentValue("showOnlyPosted", true);
    }

    private void setShowOnlyPosted(boolean showOnlyPosted) {
        setParentValue("showOnlyPosted", showOnlyPosted);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        OrmQueryRecyclerAdapter<OrmIncomeCashOrder> adapter = new OrmQueryRecyclerAdapter<>(
                getActivity(),
                OrmIncomeCashOrder.class
        );

        adapter.setViewFactory(new TableViewFactory<OrmIncomeCashOrder>() {
            @Override
            public String getColumnValue(Context context, OrmIncomeCashOrder item, int column) {
                // Column 0 is the order's string form, with R.string.unavailable passed as the
                // fallback; column 1 is the formatted amount; any other index returns null.
                switch (column) {
                    case 0:
                        return StringHelper.toString(item, R.string.unavailable);
                    case 1:
                        return NumberHelper.standartFormat(item.getAmount());
                }
                return null;
            }

            @Override
            public int getColumnCount() {
                // Must match the cases handled in getColumnValue above.
                return 2;
            }
        });

        // Tapping a row opens IncomeCashOrderActivity with the tapped order put in the extras
        // under "object".
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmIncomeCashOrder>() {
            @Override
            public void onClick(OrmIncomeCashOrder object, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "object", object);

                Intent intent = new Intent(getActivity(), IncomeCashOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmIncomeCashOrder, UUID>>() {
            @Override
            public QueryBuilder<OrmIncomeCashOrder, UUID> select(QueryBuilder<OrmIncomeCashOrder, UUID> builder) throws Exception {
                // The base condition is always present, so later clauses can be joined with and().
                // For example, with the flag on and a partner set, the filter becomes deleted =
                // false AND posted = true AND partner = that partner.
                Where<OrmIncomeCashOrder, UUID> where = builder.where();
                where.eq("deleted", false);
                if (isShowOnlyPosted()) {
                    where.and();
                    where.eq("posted", true);
                }

                OrmPartner partner = getPartner();
                if (partner != null) {
                    where.and().eq("partner", partner);
                }

                return builder;
            }
        });

        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<OrmIncomeCashOrder, UUID>>() {
            @Override
            public QueryBuilder<OrmIncomeCashOrder, UUID> search(QueryBuilder<OrmIncomeCashOrder, UUID> builder) throws Exception {
                // Search only runs for non-empty text. Spaces become wildcards, so "12 34" gives
                // the pattern "%12%34%", which matches sequence numbers containing 12 followed
                // later by 34; SelectArg binds it as a query argument.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    Where<OrmIncomeCashOrder, UUID> where = WhereClauses.where(builder, false);
                    // and() is added only when the clause stack already holds a condition, so the
                    // LIKE joins the select conditions instead of standing alone.
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }
                    where.like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }
                return builder;
            }
        });

        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmIncomeCashOrder, UUID>>() {
            @Override
            public String getColumnName(int columnIndex) {
                // Header names for the sortable columns; their indexes must line up with sort()
                // and with the table columns.
                switch (columnIndex) {
                    case 0:
                        return getResources().getString(R.string.obj_document);
                    case 1:
                        return getResources().getString(R.string.field_amount);
                }
                throw new IndexOutOfBoundsException("Index " + columnIndex + " out of bounds!");
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public QueryBuilder<OrmIncomeCashOrder, UUID> sort(QueryBuilder<OrmIncomeCashOrder, UUID> builder) throws Exception {
                // With no conditions, index 0 descending is used, which orders by created_at
                // newest first. Column 0 shows the document text but sorts by created_at.
                int index = 0;
                boolean ascending = false;
                if (conditions != null) {
                    index = conditions.index();
                    ascending = conditions.ascending();
                }

                switch (index) {
                    case 0:
                        builder.orderBy("created_at", ascending);
                        return builder;
                    case 1:
                        builder.orderBy("amount", ascending);
                        return builder;
                }
                throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
            }
        });

        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmIncomeCashOrder, UUID>>() {
            // Holds the single-row total between result() and getResult(). It is closed before
            // each new query and in release().
            private Cursor cursor = null;

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public String getResult(int column) throws Exception {
                switch (column) {
                    case 0:
                        return getString(R.string.field_total);
                    case 1:
                        // Reads the one aggregate column; before any result query has run, 0 is
                        // shown.
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
                }
                return null;
            }

            @Override
            public void result(QueryBuilder<OrmIncomeCashOrder, UUID> builder) throws Exception {
                StatementBuilder.StatementInfo info = builder.prepareStatementInfo();
                // The complete prepared select, which already includes filter, search and
                // ordering, becomes a subquery. For an inner statement S, the final query is
                // SELECT ifnull(total(amount), 0) FROM(S) LIMIT 1;, giving one row even when S
                // matches nothing.
                String query = "SELECT ifnull(total(amount), 0) FROM(" + info.getStatement();
                List<ArgumentHolder> argList = info.getArgList();
                String[] args = new String[argList.size()];
                // rawQuery takes String[], so each bound argument is converted with
                // String.valueOf, in the same order as the statement's placeholders.
                for (int i = 0; i < args.length; i++) {
                    args[i] = String.valueOf(argList.get(i).getSqlArgValue());
                }

                query += ") LIMIT 1;";

                // Closes the previous cursor before replacing it, so repeated reloads do not leave
                // cursors open.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = null;
                }

                SQLiteDatabase database = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase();
                cursor = database.rawQuery(query, args);
                // Positions on the aggregate row so that getResult can read column 0 directly.
                cursor.moveToFirst();
            }

            @Override
            public void release() {
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
        });

        setAdapter(adapter);

        setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return PartnerIncomeCashOrderByPeriodReportFragment.this.getString(R.string.format_empty_title, PartnerIncomeCashOrderByPeriodReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return PartnerIncomeCashOrderByPeriodReportFragment.this.getString(R.string.msg_income_cash_order_list_by_period_empty_subtitle);
            }
        });

        // Called after setAdapter and setEmptyAdapter, so both are set before the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_table, container, false);
        // The card grid is inflated on its own and placed inside the table layout's
        // content_container, with its enabled state copied from isEnabled().
        View cardGrid = inflater.inflate(R.layout.fragment_card_grid, container, false);
        cardGrid.setEnabled(isEnabled());
        ViewGroup contentContainer = rootView.findViewById(R.id.content_container);
        contentContainer.addView(cardGrid);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so onServiceCallback gets no sync
        // results while the fragment is paused.
        SyncService.instance().addListener(this);
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_income_cash_orders_by_period);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncService.instance().removeListener(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle resultData) {
        // Only successful GetCommand results reload the list; other commands and failed results
        // are ignored.
        if (SyncService.instance().check(data, GetCommand.class)) {
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
