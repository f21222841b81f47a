/*
 * Shows sale-of-products documents in a two-column grid (document, amount) with a total row
 * beneath. The adapter builds its query in stages: the select statement filters out deleted rows,
 * keeps only posted ones unless the parent flag says otherwise, and narrows to the parent's
 * partner when one is set. Search and sort statements then refine that query, and the result
 * statement sums amounts over it. Tapping a row opens the document. While the fragment is resumed,
 * each successful GetCommand sync reloads the adapter.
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

import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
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
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;

import java.util.List;
import java.util.UUID;

/**
 * Reads its filter inputs from the parent through getParentValue, so the rows shown depend on what
 * the parent currently holds.
 */
public class PartnerSaleOfProductsByPeriodReportFragment extends OrmGridFragment<OrmSaleOfProducts> {

    /**
     * May return null, in which case the select statement applies no partner condition and
     * documents of every partner are listed.
     */
    public OrmPartner getPartner() {
        return getParentValue("partner");
    }

    /**
     * Falls back to true when the parent holds no value, so only posted documents are shown by
     * default.
     */
    private boolean isShowOnlyPosted() {
        return getParentValue("showOnlyPosted", Boolean.valueOf(true)).booleanValue();
    }

    private void setShowOnlyPosted(boolean value) {
        setParentValue("showOnlyPosted", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);


        // The adapter, its view factory and all its statements are set up here, before
        // super.onCreate runs at the end of this method.
        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmSaleOfProducts.class);

        // Column 0 shows the document's string form, or the "unavailable" text when that is empty;
        // column 1 shows the formatted amount. Any other index yields null.
        TableViewFactory<OrmSaleOfProducts> viewFactory = new TableViewFactory<OrmSaleOfProducts>() {
            @Override
            public String getColumnValue(Context context, OrmSaleOfProducts item, int index) {
                String value = null;

                switch (index) {
                    case 0:
                        value = StringHelper.toString(item, R.string.unavailable);
                        break;
                    case 1:
                        value = NumberHelper.standartFormat(item.getAmount());
                        break;
                }

                return value;
            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        };

        // The clicked document goes into the bundle under the key "object", which
        // SaleOfProductsActivity receives as its extras.
        viewFactory.registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSaleOfProducts>() {
            @Override
            public void onClick(OrmSaleOfProducts data, View v, int index) {
                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "object", data);

                Intent intent = new Intent(getActivity(), SaleOfProductsActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        adapter.setViewFactory(viewFactory);

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSaleOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmSaleOfProducts, UUID> select(QueryBuilder<OrmSaleOfProducts, UUID> $query) throws Exception {

                // Conditions are appended to one Where in sequence. The unconditional deleted =
                // false test comes first, so each later and() has a left operand to join.
                Where<OrmSaleOfProducts, UUID> where = $query.where();
                {
                    where.eq("deleted", false);

                    // With the flag off, posted and unposted documents both appear.
                    if (isShowOnlyPosted()) {
                        where.and();
                        {
                            where.eq("posted", true);
                        }
                    }

                    OrmPartner partner = getPartner();
                    if (partner != null) {
                        where.and().eq("partner", partner);
                    }
                }

                return $query;
            }
        });

        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<OrmSaleOfProducts, UUID>>() {

            @Override
            public QueryBuilder<OrmSaleOfProducts, UUID> search(QueryBuilder<OrmSaleOfProducts, UUID> $query) throws Exception {

                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // Each space in the search text becomes a wildcard. For example, "12 34"
                    // becomes "%12%34%", which matches sequence numbers containing 12 followed
                    // later by 34. and() is issued only when the Where already holds clauses, so a
                    // search on an empty Where begins the clause directly. SelectArg binds the
                    // pattern as a parameter.
                    Where<OrmSaleOfProducts, UUID> where = WhereClauses.where($query, false);
                    {
                        if (WhereClauses.getClauseStackLevel(where) > 0) {
                            where.and();
                        }

                        where.like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                    }
                }

                return $query;
            }
        });

        // These indices match the view columns: column 0 (document) sorts by created_at and column
        // 1 sorts by amount.
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmSaleOfProducts, UUID>>() {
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
            public QueryBuilder<OrmSaleOfProducts, UUID> sort(QueryBuilder<OrmSaleOfProducts, UUID> $query) throws Exception {

                String fieldName;

                // Without conditions, the query sorts on column 0 descending, which puts the
                // newest documents first.
                int index = 0;
                boolean ascending = false;
                if (conditions != null) {
                    index = conditions.index();
                    ascending = conditions.ascending();
                }

                switch (index) {
                    case 0:
                        fieldName = "created_at";
                        break;
                    case 1:
                        fieldName = "amount";
                        break;
                    // Any index other than 0 or 1 fails here, matching getColumnName above.
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                $query.orderBy(fieldName, ascending);

                return $query;
            }
        });

        // Supplies one result row made of two cells: a "total" label and the summed amount.
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmSaleOfProducts, UUID>>() {
            private Cursor cursor;

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public void result(QueryBuilder<OrmSaleOfProducts, UUID> $query) throws Exception {
                // Sum of amounts over the current filtered selection
                String sql = "SELECT ifnull(total(amount), 0) FROM(";

                // Wraps the complete filtered, searched and sorted query as a subquery, so the sum
                // covers exactly the rows the grid displays.
                StatementBuilder.StatementInfo info = $query.prepareStatementInfo();
                sql = sql + info.getStatement();

                // rawQuery takes only strings, so each bound argument is converted with toString
                // in placeholder order, and null values stay null.
                List<ArgumentHolder> argList = info.getArgList();
                String[] args = new String[argList.size()];
                for (int i = 0; i < args.length; i++) {
                    Object argValue = argList.get(i).getSqlArgValue();
                    args[i] = argValue == null ? null : argValue.toString();
                }

                // Closes the subquery. The aggregate yields a single row, and ifnull(total(...),
                // 0) produces 0 rather than null when nothing matches.
                sql = sql + ") LIMIT 1;";

                // Closing the previous cursor before opening a new one stops repeated result calls
                // from leaving cursors open.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    cursor = null;
                }

                cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(sql, args);
                // Positions the cursor on the aggregate row so that getResult can read column 0.
                cursor.moveToFirst();
            }

            @Override
            public String getResult(int index) throws Exception {
                switch (index) {
                    case 0:
                        return PartnerSaleOfProductsByPeriodReportFragment.this.getString(R.string.field_total);
                    case 1:
                        // Reports 0.0 before result has run or after release has cleared the
                        // cursor.
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0.0);
                }

                // Indices beyond the two result cells yield null.
                return null;
            }

            // Closes and clears the cursor. A later result call opens a fresh one.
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

        // Defines what the fragment shows when the query returns no documents: a 100dp clipboard
        // icon, a title and a subtitle.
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
                // Inserts this fragment's own title into the empty-state title format.
                return PartnerSaleOfProductsByPeriodReportFragment.this.getString(R.string.format_empty_title,
                        PartnerSaleOfProductsByPeriodReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return PartnerSaleOfProductsByPeriodReportFragment.this.getString(R.string.msg_sale_of_products_list_by_period_empty_subtitle);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately and added into the table layout's
        // content_container. It takes its enabled state from isEnabled.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View grid = inflater.inflate(R.layout.fragment_card_grid, container, false);
        grid.setEnabled(isEnabled());
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(grid);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This registration is paired with removeListener in onPause, so sync callbacks reach the
        // fragment only while it is resumed.
        SyncService.instance().addListener(this);
    }

    @Override
    public String getTitle() {
        // Resolves the title through the platform context rather than the fragment's own context.
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_sale_of_products_by_period);
    }

    @Override
    public void onPause() {
        super.onPause();

        SyncService.instance().removeListener(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {
        // Callbacks from other commands, and GetCommand results other than RESULT_SUCCESS, are
        // ignored. A success reloads the adapter, which reruns the select, search, sort and result
        // statements.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            if (resultCode == BaseCommand.RESULT_SUCCESS) {

                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
