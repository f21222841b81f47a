/*
 * Shows a product stock report as a table that can be sorted and searched, with a totals row. It
 * is filtered by warehouse, a period cut-off and an in-stock-only switch. The filters live in four
 * static preferences: the nested FilterDialog writes them as its controls change, and observers
 * registered in onResume reload the adapter on each change. On each load the adapter runs the
 * select, search, sort and result statements set up in onCreate. Select builds a grouped register
 * subquery joined to products, and result wraps the finished query to sum its columns.
 */
package com.elderen.tradeagent.products.shared.fragments;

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
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.WhereClauses;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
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

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid fragment whose rows are raw result maps keyed by the column aliases chosen in the select
 * statement: product, name, search_name, sequence_number, article, in_stock and in_reserve. The
 * filter preferences are static and keyed by this class name, so every instance of this fragment
 * and FilterDialog read and write the same values.
 */
public class
ProductListInStockReportFragment extends OrmGridFragment<OrmRawResult> {

    /**
     * Склад
     */
    public static final OrmPreference.OrmModelPreference<OrmWarehouse> FilterWarehouse
            = new OrmPreference.OrmModelPreference<OrmWarehouse>(ProductListInStockReportFragment.class.getName() + ":filter:warehouse", null);

    /**
     * false - показывать все позиции,
     * true - только те, у которых есть остаток
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock
            = new OrmPreference.OrmBooleanPreference(ProductListInStockReportFragment.class.getName() + ":filter:show_only_in_stock", false);

    /**
     * Период
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod
            = new OrmPreference.OrmEnumerationPreference<OrmPeriod>(OrmPeriod.class, ProductListInStockReportFragment.class.getName() + ":filter:period", OrmPeriod.Today);

    /**
     * Период по
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo
            = new OrmPreference.OrmDateTimePreference(ProductListInStockReportFragment.class.getName() + ":filter:period_to", null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu that carries the filter action handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // All querying, formatting, sorting and totals for the table are attached to this one
        // adapter, which setAdapter hands to the fragment at the end of onCreate.
        OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());

        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {

            @Override
            public int getColumnCount() {
                // The reserve column is shown only when the AllowProductReservation constant is
                // true; the sort and result statements apply the same test, so their column counts
                // stay aligned with this one.
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ? 3 : 2;
            }

            @Override
            public String getColumnValue(Context context, OrmRawResult aObject, int aColumn) {
                // Column indices map to the aliases from the select statement: 0 is the name,
                // falling back to the unavailable string, 1 is in_stock and 2 is in_reserve; any
                // other index yields null.
                switch (aColumn) {
                    case 0:
                        return StringHelper.toString(aObject.get("name"), R.string.unavailable);
                    case 1:
                        return NumberHelper.standartFormat(aObject.get("in_stock"));
                    case 2:
                        return NumberHelper.standartFormat(aObject.get("in_reserve"));
                }
                return null;
            }

            @Override
            public void formatColumn(Context context, TextView view, OrmRawResult object, int column) {
                super.formatColumn(context, view, object, column);

                // Every cell of a row takes its colour from the row's in_stock value, so a row
                // with stock 0 or -2 is drawn in the negative colour across all its columns. The
                // cast relies on in_stock being numeric, and the ifnull(..., 0) in the select
                // keeps it from being null.
                if (((Number) object.get("in_stock")).doubleValue() <= 0) {
                    view.setTextColor(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.negative_selection));
                }
                else {
                    view.setTextColor(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.primary_text));
                }
            }


        });

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {

            @Override
            public void onClick(OrmRawResult object, View view, int position) {
                try {
                    // The row's product column holds the product id as a string; when no product
                    // is found (null), the tap does nothing.
                    OrmProduct product
                            = ((ProductDao) ProjectHelper.instance().getDao(OrmProduct.class)).queryForId(
                            (String) object.get("product"));

                    if (product != null) {
                        boolean bAllowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

                        Bundle arguments = new Bundle();

                        // The opened container gets the stock report fragment, plus the reserve
                        // report fragment when reservation is enabled, so the detail view matches
                        // the columns of this table.
                        if (bAllowProductReservation) {
                            BundleHelper.put(getActivity(), arguments, "fragmentClasses", new String[]{ ProductInStockReportFragment.class.getName(), ProductInReserveReportFragment.class.getName() });
                        }
                        else {
                            BundleHelper.put(getActivity(), arguments, "fragmentClasses", new String[]{ ProductInStockReportFragment.class.getName() });
                        }

                        BundleHelper.put(getActivity(), arguments, "object", product);

                        // The current period filter is passed on so the detail reports use the
                        // same cut-off as this list.
                        BundleHelper.put(getActivity(), arguments, "period", FilterPeriod.get());
                        BundleHelper.put(getActivity(), arguments, "periodTo", FilterPeriodTo.get());

                        BundleHelper.put(getActivity(), arguments, "title", StringHelper.toString(product, R.string.unavailable));

                        Intent activityIntent = new Intent(getContext(), ContainerActivity.class);
                        activityIntent.putExtras(arguments);

                        startActivity(activityIntent);
                    }
                }
                catch (SQLException aException) {
                    // A failed lookup is only logged, and no activity is started.
                    aException.printStackTrace();
                }
            }

        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {

            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> queryBuilder) throws Exception {
                // Builds the report query: a subquery over the product-in-stock register grouped
                // by product, with SQLite total() sums of in_stock and in_reserve. It is filtered
                // by period and warehouse, then inner-joined to the product table on product id.
                ProjectHelper helper = ProjectHelper.instance();

                ProductInStockDao productInStockDao = helper.getDao(OrmProductInStock.class);
                ProductDao productDao = helper.getDao(OrmProduct.class);

                SubqueryJoinBuilder<OrmProductInStock, UUID> productInStockBuilder = SubqueryJoinBuilder.of(productInStockDao.queryBuilder());

                // SQLite total() returns 0.0 rather than NULL when a group has no non-NULL values,
                // so the HAVING comparisons and the totals row stay numeric.
                productInStockBuilder
                        .subquery()
                        .selectRaw(
                                "product",
                                "total(in_stock) as in_stock",
                                "total(in_reserve) as in_reserve"
                        )
                        .groupBy("product");

                Where<OrmProductInStock, UUID> where = productInStockBuilder.where();

                /** Период */
                OrmPeriod period = FilterPeriod.get();
                // Today cuts the register off at the current moment, and Period cuts it off at the
                // FilterPeriodTo value. When that value is still null, no period clause is added.
                // A null period preference falls back to the current moment as well.
                if (period != null) {
                    DateTime periodTo = null;
                    if (period.equals(OrmPeriod.Today)) {
                        periodTo = DateTime.now();
                    }
                    else if (period.equals(OrmPeriod.Period)) {
                        periodTo = FilterPeriodTo.get();
                    }

                    if (periodTo != null) {
                        where.le("period", periodTo);
                    }
                }
                else {
                    where.le("period", DateTime.now());
                }

                /** Склад */
                OrmWarehouse warehouse = FilterWarehouse.get();
                if (warehouse != null) {
                    // and() is added only when a period clause is already on the stack, since
                    // ORMLite's Where needs a preceding clause to combine; with no period clause
                    // the warehouse test becomes the first clause.
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }
                    where.eq("warehouse", warehouse);
                }

                /** Показывать только из остатка */
                if (FilterShowOnlyInStock.get()) {
                    // With reservation enabled, only stock free of reserve counts: a product with
                    // in_stock 5 and in_reserve 5 gives 0 and is dropped, while 5 and 3 gives 2
                    // and stays. HAVING works on the grouped sums, not on single register rows.
                    if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
                        productInStockBuilder.having("total(in_stock) - total(in_reserve) > 0");
                    }
                    else {
                        productInStockBuilder.having("total(in_stock) > 0");
                    }
                }

                // When no clause was added, the empty Where is removed so the subquery is built
                // without a WHERE keyword. This happens, for example, with period Period, no end
                // date and no warehouse chosen.
                if (WhereClauses.getClauseStackLevel(where) == 0) {
                    productInStockBuilder.setWhere(null);
                }

                // Because the join is INNER, only products with at least one register row passing
                // the filters appear in the list. The search, sort and result statements refer to
                // the selected aliases by name.
                QueryBuilder<OrmProduct, UUID> productBuilder = SubqueryJoinBuilder.of(productDao.queryBuilder());
                productBuilder
                        .selectRaw(
                                "`product_in_stock`.`product` as product",
                                "`product`.`name` as name",
                                "`product`.`search_name` as search_name",
                                "`product`.`sequence_number` as sequence_number",
                                "`product`.`article` as article",
                                "ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
                                "ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve"
                        )
                        .join("id", "product", productInStockBuilder, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND);


                return productBuilder;
            }

        });

        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {

            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> queryBuilder) throws Exception {
                // Empty or missing search text leaves the query untouched.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    ProductBarcodeDao productBarcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);

                    QueryBuilder<OrmProductBarcode, UUID> barcodeBuilder = productBarcodeDao.queryBuilder();
                    // Inner select of product ids whose barcode contains the text. Spaces in the
                    // text become SQL wildcards, so "red cap" turns into the pattern %red%cap% and
                    // also matches "red wool cap".
                    barcodeBuilder.selectRaw("product");
                    barcodeBuilder
                            .where()
                            .like("barcode", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // Existing clauses are captured here before queryBuilder.where() is called,
                    // because ORMLite's where() starts a fresh Where on the builder and would
                    // otherwise drop them.
                    Where<?, UUID> rawfilter = WhereClauses.where(queryBuilder, false);

                    Where<?, UUID> filter = queryBuilder.where();

                    // One raw OR group matches the product through its barcode, search name,
                    // sequence number or article. Four arguments follow, one per placeholder: the
                    // barcode subquery's prepared string carries one, each LIKE carries one, and
                    // all share the same pattern.
                    filter.raw(
                            String.format(
                                    Locale.getDefault(),
                                    "(%s OR %s OR %s OR %s)",
                                    "`product_in_stock`.`product` IN (" + barcodeBuilder.prepareStatementString() + ")",
                                    "`product`.`search_name` LIKE ?",
                                    "`product`.`sequence_number` LIKE ?",
                                    "`product`.`article` LIKE ?"
                            ),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%")
                    );

                    // The clauses captured above are joined back with AND, so the search only
                    // narrows the current result.
                    if (WhereClauses.getClauseStackLevel(rawfilter) > 0) {
                        filter.and().raw(rawfilter.getStatement());
                    }
                }

                return queryBuilder;
            }

        });

        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {
            @Override
            public int getColumnCount() {
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ? 3 : 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.catalog_product);
                    case 1:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
                    case 2:
                        return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_reserve);
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            }

            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> queryBuilder) throws Exception {
                // Without sort conditions the list is ordered by search_name ascending. Conditions
                // asking for column 1 in descending order produce the clause in_stock DESC.
                int index = 0;
                boolean descending = false;

                if (getConditions() != null) {
                    index = getConditions().index();
                    descending = !getConditions().ascending();
                }

                // Indices match the table columns, so index 2 is offered only when the reserve
                // column is shown; any other index throws.
                switch (index) {
                    case 0:
                        queryBuilder.orderByRaw("search_name " + (descending ? "DESC" : "ASC"));
                        break;
                    case 1:
                        queryBuilder.orderByRaw("in_stock " + (descending ? "DESC" : "ASC"));
                        break;
                    case 2:
                        queryBuilder.orderByRaw("in_reserve " + (descending ? "DESC" : "ASC"));
                        break;
                    default:
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }

                return queryBuilder;
            }

        });

        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {

            // Cursor holding the single totals row. This statement owns it, replaces it on each
            // result() call and closes it in release().
            private Cursor cursor;

            @Override
            public int getResultCount() {
                return ConstantDao.getPredefinedConstant("AllowProductReservation", false) ? 3 : 2;
            }

            @Override
            public String getResult(int index) throws Exception {
                // Index 0 is the label cell of the totals row. Indices 1 and 2 read the summed
                // stock and reserve from the cursor and fall back to 0 before any result has run.
                switch (index) {
                    case 0:
                        return ProductListInStockReportFragment.this.getString(R.string.field_total);
                    case 1:
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
                    case 2:
                        return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(1) : 0);
                }
                return null;
            }

            @Override
            public void result(QueryBuilder<?, UUID> queryBuilder) throws Exception {
                super.result(queryBuilder);

                // The finished report query, with filters, search and sort applied, becomes a
                // subquery whose in_stock and in_reserve columns are summed, so the totals follow
                // what the table shows. For two rows with stock 4 and 6 the first value is 10.
                StatementBuilder.StatementInfo statementInfo = queryBuilder.prepareStatementInfo();
                String queryString = "SELECT ifnull(total(in_stock), 0),ifnull(total(in_reserve), 0) FROM(" + statementInfo.getStatement();
                queryString += ") LIMIT 1;";

                // rawQuery takes string arguments, so each bound value is converted with toString
                // and null stays null, keeping positions aligned with the placeholders.
                List<ArgumentHolder> argList = statementInfo.getArgList();
                String[] queryArgs = new String[argList.size()];
                for (int i = 0; i < queryArgs.length; i++) {
                    Object argValue = argList.get(i).getSqlArgValue();
                    queryArgs[i] = argValue != null ? argValue.toString() : null;
                }

                // The previous totals cursor is closed before it is replaced, so a reload does not
                // leave an open cursor behind.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }

                cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(queryString, queryArgs);
                // Moving to the first row is needed before getResult reads columns 0 and 1.
                cursor.moveToFirst();
            }

            @Override
            public void release() {
                // Closes and clears the totals cursor, after which getResult reports 0 for both
                // sums.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }
            }

        });

        setAdapter(adapter);

        // Empty state: a large clipboard icon, with title and subtitle built from this fragment's
        // title.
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
                return ProductListInStockReportFragment.this.getString(R.string.format_empty_title, ProductListInStockReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return ProductListInStockReportFragment.this.getString(R.string.format_msg_empty_description, ProductListInStockReportFragment.this.getTitle().toLowerCase());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid is inflated separately and inserted into the table layout's content
        // container; its enabled state mirrors the fragment's.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View grid = inflater.inflate(R.layout.fragment_card_grid, container, false);
        grid.setEnabled(isEnabled());

        ViewGroup content = view.findViewById(R.id.content_container);
        content.addView(grid);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.product_in_stock_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_action_filter:
                // The filter action opens FilterDialog, whose changes write the preferences that
                // the observers from onResume react to.
                this.showDialog(FilterDialog.newInstance());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getTitle() {
        // Also feeds the empty-state texts; the subtitle lowercases it.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
    }

    //region Lifecycle

    @Override
    public void onResume() {
        // Observers are registered on resume so that each filter preference change triggers an
        // adapter reload, with the outcome handled by a DisposableReloadObserver.
        super.onResume();

        /* События шины */
        ElderenPlatform.instance().getEventBus().register(this);

        /* Склад */
        registerObserver(FilterWarehouse, new OrmValueObserver<OrmWarehouse>() {
            @Override
            public void onChange(OrmWarehouse oldValue, OrmWarehouse newValue) {
                // Any warehouse change, including clearing it to null, re-runs the select
                // statement with the new filter.
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        /** Показывать только из остатка */
        registerObserver(FilterShowOnlyInStock, new OrmValueObserver<Boolean>() {
            @Override
            public void onChange(Boolean oldValue, Boolean newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        /** Период */
        registerObserver(FilterPeriod, new OrmValueObserver<OrmPeriod>() {
            @Override
            public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });

        /** Период по */
        registerObserver(FilterPeriodTo, new OrmValueObserver<DateTime>() {
            @Override
            public void onChange(DateTime oldValue, DateTime newValue) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        });
    }

    @Override
    public void onPause() {
        // Only the event bus registration is undone here.
        super.onPause();

        /* События шины */
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    //endregion

    //region Network services

    @Override
    public void onServiceCallback(final int serviceId, final Intent requestIntent, int commandResult, final Bundle b) {
        super.onServiceCallback(serviceId, requestIntent, commandResult, b);

        // Only a successful result (code 0) from a GetCommand request invalidates the list, so
        // newly synced data shows up; other services and failures are left to the base class.
        if (commandResult == 0) {
            /** GetCommand */
            if (SyncService.instance().check(requestIntent, GetCommand.class)) {
                invalidate();
            }
        }
    }

    //endregion

    public static class FilterDialog extends OrmDialogFragment {

        //region Fields

        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            // Dialog state is kept in the base class's value map under string keys. The controls
            // below bind to the same keys through OrmMapObservable, so each getter and setter pair
            // reads and writes what the views show. The date picker is stored there as well, so it
            // is reused between clicks.
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment dialog) {
            setValue("datePickerDialog", dialog);
        }

        public OrmWarehouse getWarehouse() {
            return getValue("warehouse");
        }

        public void setWarehouse(OrmWarehouse value) {
            setValue("warehouse", value);
        }

        public boolean isShowOnlyInStock() {
            // The cast unboxes the stored value, so setShowOnlyInStock must have run first, as it
            // does in onViewCreated.
            return (boolean) getValue("showOnlyInStock");
        }

        public void setShowOnlyInStock(boolean value) {
            setValue("showOnlyInStock", value);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }

        private void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }

        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }

        private void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        //endregion

        //region Overriden members

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout must contain the toolbar and the five filter controls looked up in
            // onViewCreated.
            return inflater.inflate(R.layout.dialog_product_in_stock_report_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The current preference values are copied into the value map before any control is
            // bound, so each control opens showing the active filter.
            setWarehouse(FilterWarehouse.get());
            setShowOnlyInStock(FilterShowOnlyInStock.get());
            setPeriod(FilterPeriod.get());
            setPeriodTo(FilterPeriodTo.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Closing only dismisses the dialog. There is no apply step, because every control
            // change is written to its preference at once and the report reloads immediately.
            toolbar.setNavigationOnClickListener((v) -> FilterDialog.this.getDialog().dismiss());

            /** Контролы */
            final OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
            final OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);
            final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

            /** Склад */
            final OrmListSpinnerAdapter warehouseAdapter = new OrmListSpinnerAdapter<OrmWarehouse>(FilterDialog.this.getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> currentResult) throws Exception {
                    // Only catalog entries of ELEMENT type are offered, in search-name order.
                    QueryBuilder<OrmWarehouse, UUID> queryBuilder = ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder();
                    queryBuilder.orderBy("search_name", true)
                            .where()
                            .eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    return queryBuilder.query();
                }
            });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            warehouseAdapter.reload()
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            // Binding happens only after the warehouse list has loaded. The
                            // wrapper adds an entry labelled with the not-selected text, so the
                            // warehouse filter can be left empty.
                            spWarehouse.setAdapter(
                                    new OrmNothingSelectedSpinnerAdapter(
                                            warehouseAdapter,
                                            FilterDialog.this.getActivity(), OrmWarehouse.class,
                                            FilterDialog.this.getString(R.string.msg_not_selected),
                                            true
                                    )
                            );
                            spWarehouse.register(new OrmMapObservable(FilterDialog.this.getDataHolder(), "warehouse"), new OrmValueObserver<OrmWarehouse>() {

                                @Override
                                public void onChange(OrmWarehouse oldValue, OrmWarehouse newValue) {
                                    FilterWarehouse.set(newValue);
                                }

                            }, null);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

            /** Показывать только из остатка */
            cbShowOnlyInStock.register(new OrmMapObservable<>(FilterDialog.this.getDataHolder(), "showOnlyInStock"), new OrmValueObserver<Boolean>() {
                @Override
                public void onChange(Boolean oldValue, Boolean newValue) {
                    // Writing the preference triggers the fragment's observer, which reloads the
                    // report with or without the HAVING clause.
                    FilterShowOnlyInStock.set(newValue);
                }
            }, null);

            /** Период */
            final OrmListSpinnerAdapter periodAdapter = new OrmListSpinnerAdapter<OrmPeriod>(FilterDialog.this.getActivity(), OrmPeriod.class);
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> currentResult) {
                    // Only Today and Period are offered, matching the two cases the select
                    // statement handles.
                    List<OrmPeriod> periods = new ArrayList<OrmPeriod>();

                    periods.add(OrmPeriod.Today);
                    periods.add(OrmPeriod.Period);

                    return periods;
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            periodAdapter.reload()
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            spPeriod.setAdapter(periodAdapter);
                            spPeriod.register(new OrmMapObservable<>(FilterDialog.this.getDataHolder(), "period"), new OrmValueObserver<OrmPeriod>() {
                                @Override
                                public void onChange(OrmPeriod oldValue, OrmPeriod newValue) {
                                    FilterPeriod.set(newValue);

                                    // The end-date field is shown only for Period. Switching back
                                    // to Today hides it, while its value stays in FilterPeriodTo.
                                    if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                                        tilPeriodTo.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        tilPeriodTo.setVisibility(View.GONE);
                                    }
                                }
                            }, null);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });

            /** По */
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            }
            else {
                tilPeriodTo.setVisibility(View.GONE);
            }

            // The date is shown through OrmDateFormatter. The field is edited through the picker
            // below, which calls setPeriodTo on the same value-map key this binding reads.
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), new OrmValueObserver<DateTime>() {
                @Override
                public void onChange(DateTime oldValue, DateTime newValue) {
                    FilterPeriodTo.set(newValue);
                }
            }, new OrmDateFormatter());
            etPeriodTo.setOnClickListener((v) -> {
                /** Диалог выбора даты */
                SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
                // The picker is created once and kept in the value map, so later clicks reuse it
                // with a fresh listener and default date.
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
                dialog.set24HoursMode(false);

                // Without a saved end date the picker opens at the current moment.
                DateTime timeValue = FilterPeriodTo.get();
                if (timeValue == null) {
                    timeValue = DateTime.now();
                }

                dialog.setDefaultDateTime(timeValue.toDate());
                dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The chosen day is stretched to 23:59:59.999, so the report's
                        // less-or-equal comparison includes every register entry of that day; any
                        // time picked on a day becomes that day's last millisecond.
                        DateTime dateTime = new DateTime(date).withTime(23, 59, 59, 999);

                        // The preference drives the report reload, and the value-map entry backs
                        // the field text.
                        FilterPeriodTo.set(dateTime);
                        setPeriodTo(dateTime);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button drops the end date; with period Period, the
                        // report then has no period clause.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                });

                setDatePickerDialog(dialog);

                dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });
        }

        //endregion

        //region Static members

        public static FilterDialog newInstance() {
            // Takes no arguments; the dialog reads its starting values from the static
            // preferences.
            return new FilterDialog();
        }

        //endregion
    }
}
