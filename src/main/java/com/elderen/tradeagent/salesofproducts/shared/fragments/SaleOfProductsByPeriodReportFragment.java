/*
 * Builds a report that sums sales-of-products documents per partner and shows it as a two-column
 * grid that can be sorted and searched, with a grand-total footer. The user can open one partner's
 * report, print the loaded rows, or change the filter. Five static preferences hold the filter,
 * and the adapter's select statement reads them each time it builds the grouped query. onResume
 * subscribes to those preferences, so any change reloads the grid. The filter dialog copies the
 * preferences into its value holder and writes each edit straight back to them, so the report
 * refreshes while the dialog is still open. The print dialog takes the rows currently loaded in
 * the parent grid and passes them to a predefined print template.
 */
package com.elderen.tradeagent.salesofproducts.shared.fragments;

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
import com.j256.ormlite.stmt.ArgumentHolder;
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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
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
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.helpers.PrintHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.customerorder.shared.fragments.CustomerOrderByPeriodReportFragment;
import com.elderen.tradeagent.partners.shared.fragments.PartnerSaleOfProductsByPeriodReportFragment;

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
 * Фрагмент 'Отчет "Реализация товаров по периодам"'
 *
 */
public class SaleOfProductsByPeriodReportFragment
    extends OrmGridFragment<OrmRawResult> {

  /**
   * Organization that limits the report. The default null adds no organization condition, so all
   * organizations are summed. All five preference keys start with this class name, which keeps
   * them apart from other screens' keys.
   */
  public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization =
          new OrmPreference.OrmModelPreference<>(SaleOfProductsByPeriodReportFragment.class.getName() + ":filter:organization", null);
  /**
   * Date range to apply, Today by default. Only the Period value makes the select statement read
   * the two custom bounds below.
   */
  public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod =
          new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, SaleOfProductsByPeriodReportFragment.class.getName() + ":filter:period", OrmPeriod.Today);
  /**
   * Custom lower bound, used only when the period is Period. The filter dialog stores it at the
   * start of the chosen day, and null leaves the range open below.
   */
  public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom =
          new OrmPreference.OrmDateTimePreference(SaleOfProductsByPeriodReportFragment.class.getName() + ":filter:periodFrom", null);
  /**
   * Custom upper bound, used only when the period is Period. The filter dialog stores it at
   * 23:59:59.999 of the chosen day, and null leaves the range open above.
   */
  public static final OrmPreference.OrmDateTimePreference FilterPeriodTo =
          new OrmPreference.OrmDateTimePreference(SaleOfProductsByPeriodReportFragment.class.getName() + ":filter:periodTo", null);
  /**
   * When true (the default), only posted documents are summed. The value is also passed to the
   * per-partner report opened from a row.
   */
  public static final OrmPreference.OrmBooleanPreference FilterShowOnlyPosted =
          new OrmPreference.OrmBooleanPreference(SaleOfProductsByPeriodReportFragment.class.getName() + ":filter:show_only_posted", true);

  /**
   * Sets up the raw-query adapter in full (cell text, row clicks, select, search, sort and total
   * statements) and the empty-state view before the base class's onCreate runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    /* Инициализация адаптера */
    final OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());
    // Each row is an OrmRawResult keyed by the column aliases chosen in the select statement, so
    // the keys read here must match those aliases.
    adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {

      @Override
      public String getColumnValue(Context context, OrmRawResult item, int columnIndex) {
        switch (columnIndex) {
          case 0: {
            // Documents with no partner, or whose partner row is missing, get a null name from the
            // LEFT JOIN and show the unavailable text.
            return StringHelper.toString(item.get("partner_name"), R.string.unavailable);
          }

          case 1: {
            return NumberHelper.standartFormat(item.get("sale_of_products_amount"));
          }

          default: {
            return null;
          }
        }
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

    });
    // Tapping a row opens the same kind of report limited to that row's partner, hosted in a
    // ContainerActivity.
    adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {

      @Override
      public void onClick(OrmRawResult item, android.view.View view, int position) {
        try {
          final PartnerDao partnerDao =
              ProjectHelper.instance().getDao(OrmPartner.class);
          // The partner column holds the id as text. A null or empty id, as in the no-partner
          // group, gives no partner, and the tap does nothing.
          final String partnerId = (String) item.get("partner");
          final OrmPartner partner =
              (partnerId != null && !partnerId.isEmpty()) ?
                  partnerDao.queryForId(partnerId) : null;

          if (partner != null) {
            Bundle bundle = new Bundle();
            BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerSaleOfProductsByPeriodReportFragment.class.getName());
            BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(partner, R.string.unavailable));
            BundleHelper.put(getActivity(), bundle, "partner", partner);
            // Passes the current posted-only choice so the per-partner report sums the same set of
            // documents as this row.
            BundleHelper.put(getActivity(), bundle, "showOnlyPosted", FilterShowOnlyPosted.get());

            Intent startIntent = new Intent(getActivity(), ContainerActivity.class);
            startIntent.putExtras(bundle);

            startActivity(startIntent);
          }
        } catch (SQLException sql_exc) {
          // A failed partner lookup is only printed, so the tap then has no visible effect.
          sql_exc.printStackTrace();
        }
      }

    });

    // Builds the grouped query from scratch on every reload, replacing the builder passed in, and
    // applies all current filter preferences to it.
    adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {

      @Override
      public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> queryBuilder) throws Exception {
        final ProjectHelper ph = ProjectHelper.instance();
        final SaleOfProductsDao saleOfProductsDao =
            ph.getDao(OrmSaleOfProducts.class);
        final PartnerDao partnerDao =
            ph.getDao(OrmPartner.class);

        queryBuilder = saleOfProductsDao.queryBuilder();
        // total() returns a floating value even when every amount in a group is null (0.0 instead
        // of NULL). Later code relies on this when it casts the amount to double.
        queryBuilder.selectRaw(
            "`sale_of_products`.`partner` AS partner",
            "`partner`.`name` AS partner_name",
            "`partner`.`search_name` AS partner_search_name",
            "total(`sale_of_products`.`amount`) AS sale_of_products_amount");
        // A LEFT join keeps documents whose partner has no matching partner row. Such documents
        // end up in a group with a null name.
        queryBuilder.join(
            "partner",
            "id",
            partnerDao.queryBuilder(),
            QueryBuilder.JoinType.LEFT,
            QueryBuilder.JoinWhereOperation.AND);
        // Grouping by name and search name as well as the partner id lets those columns be
        // selected without aggregation. Each partner id still gives exactly one row.
        queryBuilder.groupByRaw("`sale_of_products`.`partner`");
        queryBuilder.groupByRaw("`partner`.`name`");
        queryBuilder.groupByRaw("`partner`.`search_name`");

        // Deleted documents are always excluded. Every other condition is joined to this one with
        // AND.
        final Where<?, UUID> where = queryBuilder.where();
        where.eq("deleted", false);
        if (FilterShowOnlyPosted.get()) {
          where
              .and()
              .eq("posted", true);
        }

        /* Фильтр - Организация */
        final OrmOrganization organization = FilterOrganization.get();
        if (organization != null) {
          where
              .and()
              .eq("organization", organization);
        }

        // A null period adds no date condition at all.
        final OrmPeriod period = FilterPeriod.get();
        if (period != null) {
          DateTime periodFrom = null;
          DateTime periodTo = null;

          /* Фильтр - Период - [Сегодня] */
          if (period.equals(OrmPeriod.Today)) {
            // Today runs from 00:00:00.000 to 23:59:59.999 of the current day, and both ends are
            // inclusive in the comparisons below.
            periodFrom = DateTime.now().withTimeAtStartOfDay();
            periodTo = DateTime.now().withTime(23, 59, 59, 999);
          }

          /* Фильтр - Период - [Вчера] */
          else if (period.equals(OrmPeriod.Yesterday)) {
            // Yesterday is the whole previous calendar day, with the same start and end times as
            // Today.
            periodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
            periodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
          }

          /* Фильтр - Период - [Всю неделю] */
          else if (period.equals(OrmPeriod.Week)) {
            // Joda's day-of-week runs Monday to Sunday. For example, on a Wednesday the 12th the
            // range runs from Monday the 10th at 00:00 to Sunday the 16th at 23:59:59.999.
            periodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
            periodTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
          }

          /* Фильтр - Период - [Весь месяц] */
          else if (period.equals(OrmPeriod.Month)) {
            // The range covers the first to the last day of the current month. For example, in a
            // 30-day month it runs from day 1 at 00:00 to day 30 at 23:59:59.999.
            periodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
            periodTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
          }

          /* Фильтр - Период - [Кастомный период] */
          else if (period.equals(OrmPeriod.Period)) {
            // Either custom bound may be null, which leaves that side open. With both null, no
            // date condition is added.
            periodFrom = FilterPeriodFrom.get();
            periodTo = FilterPeriodTo.get();
          }

          // created_at is compared as epoch milliseconds. Locale.US keeps %d as plain ASCII digits
          // under any device locale, so the raw SQL stays a valid number.
          if (periodFrom != null) {
            where
                .and()
                .raw(String.format(Locale.US, "`sale_of_products`.`created_at` >= %d", periodFrom.getMillis()));
          }

          if (periodTo != null) {
            where
                .and()
                .raw(String.format(Locale.US, "`sale_of_products`.`created_at` <= %d", periodTo.getMillis()));
          }
        }

        return queryBuilder;
      }

    });
    // Adds a free-text condition on top of the select statement's WHERE. With no search text, the
    // builder is returned unchanged.
    adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {

      @Override
      public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> queryBuilder) throws Exception {
        // Spaces in the text become %, so "ab cd" becomes the pattern %ab%cd%. That pattern
        // matches both words in that order, with anything between them.
        if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
          // The subquery returns ids of partners whose contact information matches the text, so a
          // partner can be found through a contact detail as well as its own fields.
          final QueryBuilder<?, ?> tempQueryBuilder =
              ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class))
                  .queryBuilder();
          tempQueryBuilder
              .selectRaw("owner_id")
              .where()
              .eq("owner_type", "OrmPartner")
              .and()
              .like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
          // Fetches the builder's existing WHERE. When it already has clauses, the new condition
          // is joined with AND instead of standing alone.
          final Where<?, UUID> where = WhereClauses.where(queryBuilder, false);
          // The three SelectArgs below bind the placeholders in order. The first fills the ? left
          // by the LIKE in the contact subquery, whose SQL is inserted as text. The other two fill
          // the search-name and sequence-number LIKEs.
          if (WhereClauses.getClauseStackLevel(where) > 0) {
            where.and();
          }

          where.raw(String.format(
              Locale.getDefault(),
              "(%s OR %s OR %s)",
              "`sale_of_products`.`partner` IN (" + tempQueryBuilder.prepareStatementString() + ")",
              "`partner`.`search_name` LIKE ?",
              "`partner`.`sequence_number` LIKE ?"),
              new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
              new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
              new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"));
        }

        return queryBuilder;
      }

    });
    // Orders the grouped rows by the output alias of the chosen column. The raw ORDER BY names
    // aliases defined in the select statement.
    adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {

      @Override
      public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> queryBuilder) throws Exception {
        // With no search/sort conditions, the grid is sorted by column 0, descending.
        int columnId = 0;
        boolean sortAscending = false;

        if (conditions != null) {
          columnId = conditions.index();
          sortAscending = conditions.ascending();
        }

        switch (columnId) {
          case 0: {
            // Column 0 is sorted by the partner's search name, while the grid shows the partner's
            // display name.
            queryBuilder.orderByRaw("partner_search_name " + (sortAscending ? "ASC" : "DESC"));
            break;
          }

          case 1: {
            queryBuilder.orderByRaw("sale_of_products_amount " + (sortAscending ? "ASC" : "DESC"));
            break;
          }

          // Only columns 0 and 1 exist, and any other index throws.
          default: {
            throw new IndexOutOfBoundsException("Index " + columnId + " out of bounds!");
          }
        }

        return queryBuilder;
      }

      // Header captions for the two grid columns, in the same order as the view factory's columns.
      @Override
      public String getColumnName(int columnId) {
        switch (columnId) {
          case 0: {
            return getResources().getString(R.string.field_partner);
          }

          case 1: {
            return getResources().getString(R.string.field_amount);
          }

          default: {
            throw new IndexOutOfBoundsException("Index " + columnId + " out of bounds!");
          }
        }
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

    });
    // Computes the grand total of the currently filtered and searched rows by wrapping the
    // adapter's final query in an outer SELECT.
    adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {

      // Holds the one-row total. It stays open between result() and the getResult() calls, and is
      // closed on the next result() or on release().
      private Cursor cursor = null;

      @Override
      public void result(QueryBuilder<?, UUID> queryBuilder) throws Exception {
        // The builder's arguments are converted to strings because rawQuery binds only Strings.
        // They stay in the same order as the ? placeholders in the statement text.
        final StatementBuilder.StatementInfo statementInfo =
            queryBuilder.prepareStatementInfo();
        final String prepareStatementString = statementInfo.getStatement();
        final List<ArgumentHolder> argList = statementInfo.getArgList();
        final String[] args = new String[argList.size()];
        for (int i = 0; i < args.length; i++) {
          args[i] = String.valueOf(argList.get(i).getSqlArgValue());
        }

        // For example, rows of 120.5 and 79.5 give one row holding 200.0. With no rows, total()
        // gives 0.0, and ifnull falls back to 0.
        String sql = "SELECT ifnull(total(sale_of_products_amount), 0) FROM(" +
                prepareStatementString;
        sql += ") LIMIT 1;";

        // Closes the previous total cursor before replacing it, so repeated reloads do not leave
        // old cursors open.
        if (cursor != null) {
          if (!cursor.isClosed()) {
            cursor.close();
          }
          cursor = null;
        }

        cursor = ProjectHelper
            .instance()
            .getDatabaseHelper()
            .getReadableDatabase()
            .rawQuery(sql, args);
        // Positions the cursor on the single result row so getResult can read column 0 directly.
        cursor.moveToFirst();
      }

      @Override
      public String getResult(int columnId) throws Exception {
        // Footer cell 0 shows the Total caption and cell 1 the amount, lining up with the partner
        // and amount columns.
        switch (columnId) {
          case 0: {
            return getString(R.string.field_total);
          }

          case 1: {
            // Falls back to 0 when result() has not produced a cursor yet.
            double value = 0;
            if (cursor != null) {
              value = cursor.getDouble(0);
            }

            return NumberHelper.standartFormat(value);
          }

          default: {
            return null;
          }
        }
      }

      @Override
      public int getResultCount() {
        return 2;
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
    // Shown when the query returns no rows, for example when no document falls in the chosen
    // period.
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
        return getString(R.string.format_empty_title, SaleOfProductsByPeriodReportFragment.this.getTitle());
      }

      @Override
      public String getSubtitle() {
        return getString(R.string.msg_sale_of_products_list_by_period_empty_subtitle);
      }

    });

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Places the card grid layout inside the content container of the generic table layout.
    final View view = inflater.inflate(R.layout.fragment_table, container, false);

    final View innerView = inflater.inflate(R.layout.fragment_card_grid, container, false);
    // The grid view takes this fragment's enabled state.
    innerView.setEnabled(isEnabled());
    ((ViewGroup) view.findViewById(R.id.content_container)).addView(innerView);

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);

    /* Подготовка меню фрагмента */
    menuInflater.inflate(R.menu.sale_of_products_list_by_period_report, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      /* Подготовка диалога Параметры фильтра */
      case R.id.menu_action_filter: {
        // Opens the filter dialog. Its edits go straight into the filter preferences watched in
        // onResume.
        showDialog(FilterDialog.newInstance());
        return true;
      }

      case R.id.print: {
        clearFocus();
        // Printing uses the rows already loaded in the grid, so the output reflects the current
        // filter and search.
        showDialog(PrintTemplateSelectionDialog.newInstance());
        return true;
      }

      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Any filter preference change triggers a full reload. The select statement re-reads all five
    // preferences, so the old and new values are ignored here.
    registerObserver(FilterOrganization, (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    registerObserver(FilterPeriod, (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    registerObserver(FilterPeriodFrom, (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    registerObserver(FilterPeriodTo, (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    registerObserver(FilterShowOnlyPosted, (ov, nv) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
  }

  @Override
  public String getTitle() {
    return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_sale_of_products_by_period);
  }

  /**
   * Reloads the report after a successful GetCommand sync. Other commands and failed results are
   * ignored.
   */
  @Override
  public void onServiceCallback(int taskId, Intent requestIntent, int resultCode, Bundle resultData) {
    if (SyncService.instance().check(requestIntent, GetCommand.class)) {
      if (resultCode == BaseCommand.RESULT_SUCCESS) {
        invalidate();
      }
    }
  }

  /**
   * Lets the user pick a print template, then prints the rows loaded in the parent report fragment
   * with it.
   */
  public static class PrintTemplateSelectionDialog
          extends OrmDialogFragment {

    /**
     * The template list is stored in the dialog's value holder under "printTemplateList".
     */
    private List<OrmPrintTemplate> getPrintTemplateList() {
      return getValue("printTemplateList");
    }

    private void setPrintTemplateList(List<OrmPrintTemplate> printTemplateList) {
      setValue("printTemplateList", printTemplateList);
    }

    /**
     * Casts the parent fragment to a grid of raw rows, as the report's print action expects.
     * Returns null when there is no parent.
     */
    public OrmGridFragment<OrmRawResult> getFragment() {
      return (OrmGridFragment<OrmRawResult>) getParentFragment();
    }

    /**
     * Copies the parent's loaded items into a new collection. Without a parent it returns an empty
     * one, so printing yields no rows and a zero total.
     */
    private OrmCollection<OrmRawResult> getReportItemList() {
      final OrmGridFragment<OrmRawResult> fragment = getFragment();

      if (fragment != null) {
        return new OrmCollection<>(fragment.getAdapter().getItemList());
      } else {
        return new OrmCollection<>();
      }
    }

    public static PrintTemplateSelectionDialog newInstance() {
      return new PrintTemplateSelectionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dialog_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      /* Toolbar */
      final Toolbar toolbar = view.findViewById(R.id.toolbar);
      toolbar.setTitle(getString(R.string.msg_print_variant));
      toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
      toolbar.setNavigationOnClickListener((v) -> getOrmActivity().dismissDialog());

      // The predefined template is looked up only when no list is stored yet.
      List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();
      if (printTemplateList == null || printTemplateList.isEmpty()) {
        try {
          PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
          printTemplateList = new ArrayList<>();
          // The list holds only the predefined template for this report.
          printTemplateList.add(printTemplateDao.getPredefined("SaleOfProductsByPeriodReport"));
          setPrintTemplateList(printTemplateList);
        } catch (SQLException sqle) {
          sqle.printStackTrace();
        }
      }

      // Display names are added in list order, so a clicked position indexes the template list
      // directly.
      ArrayAdapter<String> listAdapter =
              new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);
      if (printTemplateList != null) {
        if (!printTemplateList.isEmpty()) {
          for (OrmPrintTemplate printTemplate : printTemplateList) {
            listAdapter.add(StringHelper.toString(printTemplate));
          }
        }
      }

      final NonScrollListView listView = view.findViewById(R.id.list);
      listView.setAdapter(listAdapter);
      listView.setOnItemClickListener((parent, _view, position, id) -> {
        try {
          final PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
          final OrmPrintTemplate printTemplate = getPrintTemplateList().get(position);

          // Only the predefined report template is printed. Any other template just closes the
          // dialog.
          if (printTemplate.isPredefined() && printTemplate.getPredefinedName().equals("SaleOfProductsByPeriodReport")) {
            final Map<String, Object> params = new HashMap<>();
            OrmCurrencyNumber reportAmount = OrmCurrencyNumber.ZERO;

            /* Параметры - Таблица. Строка */
            final OrmCollection<OrmRawResult> items = getReportItemList();
            final List<Map<String, Object>> rows = new ArrayList<>(items.size());
            for (int rowIndex = 0; rowIndex < items.size(); rowIndex++) {
              final OrmRawResult item = items.get(rowIndex);
              final Map<String, Object> row = new HashMap<>();
              row.put("partnerName", item.get("partner_name"));
              // The double cast relies on total() in the report query always producing a floating
              // value. Each amount is trimmed before it is summed.
              final OrmCurrencyNumber amount =
                      OrmCurrencyNumber.valueOf((double) item.get("sale_of_products_amount")).trim();
              row.put("amount", amount);

              rows.add(row);

              // The header total is the sum of the trimmed row amounts. For example, rows of
              // 120.50 and 79.50 give 200.00.
              reportAmount = reportAmount.add(amount);
            }

            /* Параметры - Заголовок(Дата отчета) */
            params.put("reportDate", new DateTime());

            /* Параметры - Заголовок(Сумма отчета) */
            params.put("reportAmount", reportAmount.trim());

            /* Параметры - Таблица */
            params.put("reportItemList", rows);

            // The template receives reportDate (the current time), reportAmount, and
            // reportItemList, whose rows each hold partnerName and amount.
            final String compiled = printTemplateDao.compile(printTemplate, params);
            PrintHelper.print(getOrmActivity(), StringHelper.toString(printTemplate), compiled);
          }
        } catch (SQLException sqle) {
          // A database error is printed and also shown in a long toast.
          sqle.printStackTrace();
          Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + sqle.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
          // The dialog closes after every click, whether printing succeeded, failed or was
          // skipped.
          getOrmActivity().dismissDialog();
        }
      });
    }

  }

  /**
   * Диалог фильтра для фрагмента {@link SaleOfProductsByPeriodReportFragment}
   *
   */
  public static class FilterDialog
      extends OrmDialogFragment {

    /**
     * The date picker is kept in the value holder. The period-to field reuses it when the
     * period-from field has already created one.
     */
    private SwitchDateTimeDialogFragment getDatePickerDialog() {
      return getValue("datePickerDialog");
    }

    private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) {
      setValue("datePickerDialog", datePickerDialog);
    }

    /*
     * Параметры фильтра
     */

    private OrmOrganization getOrganization() {
      return getValue("organization");
    }

    private void setOrganization(OrmOrganization organization) {
      setValue("organization", organization);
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

    /**
     * Falls back to true when nothing is stored, which matches the preference's default.
     */
    private boolean isShowOnlyPosted() {
      return (boolean) getValue("showOnlyPosted", true);
    }

    private void setShowOnlyPosted(boolean showOnlyPosted) {
      setValue("showOnlyPosted", showOnlyPosted);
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
      return inflater.inflate(R.layout.dialog_sale_of_products_list_by_period_filter, container, false);
    }

    /**
     * Seeds the value holder from the preferences, then binds each control to a key in it. Every
     * change is written straight back to the matching preference, so there is no separate apply
     * step.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      /* Инициализация параметров фильтра */
      setOrganization(FilterOrganization.get());
      setPeriod(FilterPeriod.get());
      setPeriodFrom(FilterPeriodFrom.get());
      setPeriodTo(FilterPeriodTo.get());
      setShowOnlyPosted(FilterShowOnlyPosted.get());

      /* Toolbar */
      final Toolbar toolbar = view.findViewById(R.id.toolbar);
      toolbar.setTitle(R.string.msg_filter);
      toolbar.setNavigationIcon(R.drawable.ic_action_close);
      // Closing only dismisses the dialog, because every change has already been saved to the
      // preferences.
      toolbar.setNavigationOnClickListener((v) -> getDialog().dismiss());

      /* Инициализация списков выбора */
      final OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
      final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
      final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
      final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
      final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
      final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

      /* Инициализация других компонентов окна */
      final OrmCheckBoxView cbShowOnlyPosted = view.findViewById(R.id.cb_show_only_posted);

      /* Предустановка - список организаций */
      final OrmListSpinnerAdapter organizationListAdapter =
          new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
      // Lists only catalog elements, not groups, sorted by search name.
      organizationListAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {

        @Override
        public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
          final QueryBuilder<OrmOrganization, UUID> queryBuilder =
              ((OrganizationDao) ProjectHelper.instance().getDao(OrmOrganization.class)).queryBuilder();
          queryBuilder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
          queryBuilder.orderBy("search_name", true);

          return queryBuilder.query();
        }

      });
      organizationListAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
      // The organization spinner gets its adapter and binding only after the list has loaded. A
      // load error leaves it without either.
      organizationListAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(
              organizationListAdapter,
              getActivity(),
              OrmOrganization.class,
              getString(R.string.msg_not_selected), true));
          // Binds the spinner to the "organization" key of the value holder. Each selection is
          // written to FilterOrganization, which reloads the report.
          spOrganization.register(
              new OrmMapObservable<>(getDataHolder(), "organization"), (ov, nv) -> FilterOrganization.set((OrmOrganization) nv), null);
        }

        @Override
        public void onError(Throwable e) {

        }
      });

      /* Предустановка - период */
      final OrmListSpinnerAdapter periodListAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
      periodListAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {

        @Override
        public List<OrmPeriod> select(List<OrmPeriod> list) {
          // Offers every OrmPeriod value.
          return OrmEnumeration.enumListByType(OrmPeriod.class);
        }

      });
      periodListAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
      periodListAdapter.reload().subscribe(new DisposableCompletableObserver() {
        @Override
        public void onComplete() {
          spPeriod.setAdapter(periodListAdapter);
          // Besides saving the period, this shows the two custom date fields for Period and hides
          // them for any other value.
          spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (ov, nv) -> {
            FilterPeriod.set((OrmPeriod) nv);

            if (nv != null && nv.equals(OrmPeriod.Period)) {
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

      /* Предустановка - период [с] */
      if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
        // Sets the first visibility of the from field from the stored period, because the
        // spinner's listener is attached only after the period list loads.
        tilPeriodFrom.setVisibility(View.VISIBLE);
      } else {
        tilPeriodFrom.setVisibility(View.GONE);
      }
      // Shows periodFrom through a date formatter and writes edits back to FilterPeriodFrom.
      etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"),
          (ov, nv) -> FilterPeriodFrom.set((DateTime) nv),
          new OrmDateFormatter());
      etPeriodFrom.setOnClickListener((v) -> {
        SwitchDateTimeDialogFragment dateTimeFragment =
            SwitchDateTimeDialogFragment.newInstance(
                getString(R.string.msg_pick_period),
                getString(R.string.action_ok),
                getString(R.string.action_cancel),
                getString(R.string.action_clear),
                Locale.getDefault().getLanguage());
        // Opens on the calendar view at the stored from-date, or at today when none is set.
        dateTimeFragment.startAtCalendarView();
        final DateTime defaultDateTime = FilterPeriodFrom.get() != null ? FilterPeriodFrom.get() : DateTime.now();
        dateTimeFragment.setDefaultDateTime(defaultDateTime.toDate());
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
          @Override
          public void onPositiveButtonClick(Date date) {
            // Keeps only the picked day and resets the time to 00:00, so the whole first day is
            // inside the range.
            final DateTime result = new DateTime(date).withTimeAtStartOfDay();
            FilterPeriodFrom.set(result);
            setPeriodFrom(result);
          }

          @Override
          public void onNegativeButtonClick(Date date) {
          }

          @Override
          public void onNeutralButtonClick(Date date) {
            // Clear removes the lower bound, which leaves the custom range open below.
            FilterPeriodFrom.set(null);
            setPeriodFrom(null);
          }
        });
        // Stored so that the period-to field can reuse this picker.
        setDatePickerDialog(dateTimeFragment);
        dateTimeFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
      });

      /* Предустановка - период [по] */
      if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
        tilPeriodTo.setVisibility(View.VISIBLE);
      } else {
        tilPeriodTo.setVisibility(View.GONE);
      }
      etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"),
          (ov, nv) -> FilterPeriodTo.set((DateTime) nv),
          new OrmDateFormatter());
      etPeriodTo.setOnClickListener((v) -> {
        // Reuses the picker already stored, if there is one, and replaces its default date and
        // button listener below.
        SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
        if (datePickerDialog == null) {
          datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
              getString(R.string.msg_pick_period),
              getString(R.string.action_ok),
              getString(R.string.action_cancel),
              getString(R.string.action_clear),
              Locale.getDefault().getLanguage());
        }
        datePickerDialog.startAtCalendarView();
        datePickerDialog.set24HoursMode(false);
        // Starts from the stored to-date, or from today when none is set.
        final DateTime defaultDateTime = FilterPeriodTo.get() != null ? FilterPeriodTo.get() : DateTime.now();
        datePickerDialog.setDefaultDateTime(defaultDateTime.toDate());
        datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
          @Override
          public void onPositiveButtonClick(Date date) {
            // Moves the picked day to 23:59:59.999 so the whole last day passes the <= comparison.
            // For example, picking the 5th keeps a document created at 18:30 on the 5th.
            final DateTime result = new DateTime(date).withTime(23, 59, 59, 999);
            FilterPeriodTo.set(result);
            setPeriodTo(result);
          }

          @Override
          public void onNegativeButtonClick(Date date) {
          }

          @Override
          public void onNeutralButtonClick(Date date) {
            // Clear removes the upper bound, which leaves the custom range open above.
            FilterPeriodTo.set(null);
            setPeriodTo(null);
          }
        });
        // Stores the picker, possibly the same instance, for the next time either date field is
        // tapped.
        setDatePickerDialog(datePickerDialog);
        datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
      });

      /* Предустановка - показывать только проведенные документы */
      cbShowOnlyPosted.register(new OrmMapObservable<>(getDataHolder(), "showOnlyPosted"), (ov, nv) -> FilterShowOnlyPosted.set(nv), null);
    }

  }

}
