/*
 * Shows a partner's customer orders as a two-column table of document and amount, with a footer
 * row holding the total amount. onCreate builds the adapter from statements that each reshape the
 * same ORMLite QueryBuilder: select filters, search adds a LIKE condition, sort orders, and result
 * sums the amount. The search step stores its pattern in the searchPattern field, and the result
 * step reuses it as the bind argument of its raw total query, so the result step depends on search
 * having run first on the same builder. The partner and posted-only flag come from parent values,
 * and a GetCommand sync callback with state 0 reloads the table while the fragment is resumed.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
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
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;

import java.util.UUID;

public class PartnerCustomerOrderByPeriodReportFragment extends OrmGridFragment<OrmCustomerOrder> {

    // Search pattern bound to the query's placeholder, or null when no search is applied.
    private String searchPattern;

    /**
     * The flag lives in the parent's values and defaults to true when unset, so only posted orders
     * are listed unless the parent stores false.
     */
    private boolean isShowOnlyPosted() {
        return getParentValue("showOnlyPosted", Boolean.valueOf(true)).booleanValue();
    }

    /**
     * Writes the flag to the parent's values; the select statement reads it again on every query
     * build, so the change applies from the next reload.
     */
    private void setShowOnlyPosted(boolean showOnlyPosted){
        setParentValue("showOnlyPosted", showOnlyPosted);
    }

    /**
     * May return null, in which case the select statement adds no partner condition and orders of
     * every partner are listed.
     */
    public OrmPartner getPartner() {
        return getParentValue("partner");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final OrmQueryRecyclerAdapter<OrmCustomerOrder> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmCustomerOrder.class);
        adapter.setViewFactory(new TableViewFactory<OrmCustomerOrder>() {
            @Override
            public String getColumnValue(Context context, OrmCustomerOrder value, int index) {

                // Column 0 is the order's string form, with the unavailable resource as the
                // fallback; column 1 is the amount formatted by NumberHelper. Any other index
                // yields null.
                switch (index) {
                    case 0:
                        return StringHelper.toString(value, R.string.unavailable);
                    case 1:
                        return NumberHelper.standartFormat(value.getAmount());
                }

                return null;
            }

            @Override
            public int getColumnCount() {
                // Matches the sort statement's count, and indices 0 and 1 refer to the same two
                // columns there.
                return 2;
            }

        });

        // Включаем обсервер события нажатия на строку таблицы
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCustomerOrder>() {
            @Override
            public void onClick(OrmCustomerOrder value, View view, int position) {
                // The clicked order is passed to CustomerOrderActivity under the "object" key
                // through BundleHelper.
                Bundle bundle = new Bundle();

                BundleHelper.put(getActivity(), bundle, "object", value);

                Intent intent = new Intent(getActivity(), CustomerOrderActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // Включаем обсервер отбора данных
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmCustomerOrder, UUID>>() {
            @Override
            public QueryBuilder<OrmCustomerOrder, UUID> select(QueryBuilder<OrmCustomerOrder, UUID> value) throws Exception {

                // Every query drops deleted rows, and the optional conditions are joined with AND;
                // with the flag set and a partner given this yields deleted = false AND posted =
                // true AND partner = the partner.
                Where<OrmCustomerOrder, UUID> where = value.where();
                where.eq("deleted", false);

                // Показать только проведенные
                if (isShowOnlyPosted()) {
                    where.and().eq("posted", true);
                }

                OrmPartner partner = getPartner();
                if (partner != null) {
                    where.and().eq("partner", partner);
                }

                return value;
            }
        });

        // Включаем обсервер поиска данных
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<OrmCustomerOrder, UUID>>() {
            @Override
            public QueryBuilder<OrmCustomerOrder, UUID> search(QueryBuilder<OrmCustomerOrder, UUID> value) throws Exception {

                // Reset on every call so that a cleared search text doesn't leave an old pattern
                // behind for the total query to bind.
                searchPattern = null;
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    Where<OrmCustomerOrder, UUID> where = WhereClauses.where(value, false);

                    // Запрос может уже содержать условия отбора в WHERE, поэтому поиск добавляется через AND
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }

                    // Spaces become wildcards, so the text "ab 12" gives "%ab%12%", which matches
                    // sequence numbers containing "ab" followed somewhere later by "12"; SelectArg
                    // keeps the pattern as a placeholder instead of inlining it.
                    searchPattern = "%" + conditions.text().replace(" ", "%") + "%";
                    where.like("sequence_number", new SelectArg(searchPattern));
                }

                return value;
            }
        });

        // Включаем обсервер сортировки данных
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmCustomerOrder, UUID>>() {

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getResources().getString(R.string.obj_document);
                    case 1:
                        return getResources().getString(R.string.field_amount);
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            }

            @Override
            public QueryBuilder<OrmCustomerOrder, UUID> sort(QueryBuilder<OrmCustomerOrder, UUID> value) throws Exception {
                String column;
                // Without conditions the sort falls back to index 0, descending, which means
                // newest created_at first.
                int index = conditions != null ? conditions.index() : 0;
                boolean ascending = conditions != null ? conditions.ascending() : false;

                switch (index) {
                    case 0: {
                        // The column labelled as the document sorts by creation time rather than
                        // by its text.
                        column = "created_at";
                        break;
                    }
                    case 1: {
                        column = "amount";
                        break;
                    }
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                value.orderBy(column, ascending);

                return value;
            }
        });

        // Включаем обсервер результата
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmCustomerOrder, UUID>>() {

            // Holds the single-row total between result() and the getResult() calls; it is
            // replaced on each result() and closed in release().
            private Cursor cursor;

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public String getResult(int index) throws Exception {

                switch (index) {
                    case 0:
                        return getString(R.string.field_total);
                    case 1:
                        // Reads the first column of the total row; before any result() run, or
                        // after release(), it shows 0.
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
                }

                return null;
            }

            @Override
            public void result(QueryBuilder<OrmCustomerOrder, UUID> value) throws Exception {
                // The filtered, searched and sorted statement becomes a subquery, for example
                // SELECT ifnull(total(amount), 0) FROM(SELECT ... WHERE ... LIKE ? ORDER BY ...)
                // LIMIT 1; SQLite's total() returns 0.0 on no rows, so an empty list totals 0.
                String sql = "SELECT ifnull(total(" + "amount" + "), 0)" + " FROM(" + value.prepareStatementString();

                sql += ")" + " LIMIT 1;";

                // Closes the previous cursor before replacing it, so repeated reloads don't leave
                // cursors open.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }

                // The only placeholder filled here is the search pattern; with no search the query
                // runs without arguments.
                cursor = ProjectHelper.instance().getDatabaseHelper()
                        .getReadableDatabase().rawQuery(sql, searchPattern != null ? new String[]{searchPattern} : null);

                // Positions on the single row so that getDouble(0) in getResult reads the total.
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
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // Qualified with the outer class because DefaultEmptyAdapter has its own getTitle,
                // and calling it unqualified here would recurse.
                return getString(R.string.format_empty_title, PartnerCustomerOrderByPeriodReportFragment.this.getTitle());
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
        // The table layout is the returned outer view, and the card-grid layout is nested inside
        // its content_container.
        View subroot = inflater.inflate(R.layout.fragment_table, container, false);

        View root = inflater.inflate(R.layout.fragment_card_grid, container, false);
        // The grid's enabled state follows the fragment's isEnabled() at inflation time.
        root.setEnabled(isEnabled());

        ViewGroup contentContainer = (ViewGroup) subroot.findViewById(R.id.content_container);
        contentContainer.addView(root);

        return subroot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so sync callbacks reach onServiceCallback between
        // onResume and onPause.
        SyncService.instance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncService.instance().removeListener(this);
    }

    @Override
    public void onServiceCallback(int flags, Intent intent, int state, Bundle data) {
        // Only a GetCommand callback with state 0 triggers a reload, which rebuilds the query and
        // the total.
        if(SyncService.instance().check(intent, GetCommand.class) && state == 0){
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_customer_order_by_period);
    }
}
