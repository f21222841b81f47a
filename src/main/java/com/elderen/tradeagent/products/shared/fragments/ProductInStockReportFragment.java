/*
 * Shows one product's stock balances as a sortable table with a totals row, taking the product,
 * period and period end from the parent fragment. onCreate picks a layout: warehouse and balance
 * only when the product's feature option is NotUsed, otherwise feature, warehouse and balance. For
 * the chosen layout it sets a view factory, select, sort and result statement on a single adapter,
 * then installs it with an empty-state adapter before calling super.onCreate. The select sums
 * movements per group; the result statement wraps that query to total it. A successful GetCommand
 * sync callback reloads the adapter.
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProductInStockReportFragment
		extends OrmGridFragment<OrmProductInStock>
		implements SyncServiceCallbackListener {

	/**
	 * Read under the key "object"; onCreate and every balance cell dereference it without a null
	 * check, so the parent must hold a product before this fragment is created.
	 */
	public OrmProduct getProduct() {
		return getParentValue("object");
	}

	private OrmPeriod getPeriod() {
		return getParentValue("period");
	}

	public DateTime getPeriodTo() {
		return getParentValue("periodTo");
	}

	/**
	 * A null period limits movements to now. Today also limits to now, and Period
	 * limits to periodTo. Any other period, or Period with a null periodTo,
	 * applies no date limit. The reserve report limits its movements the same way.
	 */
	static void limitToPeriod(Where<OrmProductInStock, UUID> where, OrmPeriod ormPeriod, DateTime periodTo) throws SQLException {
		if (ormPeriod != null) {
			DateTime dtPeriod = null;
			if (ormPeriod.equals(OrmPeriod.Today)) {
				dtPeriod = DateTime.now();
			} else if (ormPeriod.equals(OrmPeriod.Period)) {
				dtPeriod = periodTo;
			}
			// and() is added only together with le(), so no dangling AND is left. The caller must
			// already have a condition in where, as both selects do with eq("product"), for and()
			// to join to.
			if (dtPeriod != null) {
				where.and();
				where.le("period", dtPeriod);
			}
		} else {
			where.and();
			where.le("period", DateTime.now());
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		OrmQueryRecyclerAdapter<OrmProductInStock> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductInStock.class);
		// A null option also takes the three-column layout, so only an explicit NotUsed drops the
		// feature column.
		if (getProduct().getUseFeatureOption() == null || !getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
			// Таблица из 3 колонок: характеристика, склад, остаток
			adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
				@Override
				public int getColumnCount() {
					return 3;
				}

				@Override
				public String getColumnValue(Context context, OrmProductInStock entity, int columnIndex) {
					switch (columnIndex) {
						case 0:
							return StringHelper.toString(entity.getFeature(), R.string.unavailable);
						case 1:
							return StringHelper.toString(entity.getWarehouse(), R.string.unavailable);
						case 2:
							// Formats the grouped sum, then a space and the product's unit, or the
							// unavailable text when the unit is null.
							return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(entity.getInStock()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
						default:
							return null;
					}
				}
			});
			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					// As in the two-column layout, movements are limited by the selected period.
					Where<OrmProductInStock, UUID> where = queryBuilder.where();
					where.eq("product", getProduct());
					// Movements after the period limit are excluded before grouping, so each sum
					// is the balance as of that date.
					limitToPeriod(where, getPeriod(), getPeriodTo());
					// Aliasing the sum back to in_stock lets the HAVING clause, the in_stock sort
					// and the totals query refer to the summed value rather than single movements.
					queryBuilder.selectRaw(
							"product"
							, "feature"
							, "warehouse"
							, "total(in_stock) as in_stock");
					// One output row per feature and warehouse pair: movements of +10 and -4 for
					// the same pair become a single row showing 6.
					queryBuilder.groupBy("product");
					queryBuilder.groupBy("feature");
					queryBuilder.groupBy("warehouse");
					// Drops pairs whose movements cancel out: +5 and -5 give 0, so that pair is
					// not listed.
					queryBuilder.having(String.format(Locale.getDefault(), "%s <> 0", "in_stock"));
					return queryBuilder;
				}
			});
			adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public String getColumnName(int columnIndex) {
					switch (columnIndex) {
						case 0:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_product_feature);
						case 1:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
						case 2:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
						default:
							throw new IndexOutOfBoundsException("Index " + columnIndex + " out of bounds!");
					}
				}

				@Override
				public int getColumnCount() {
					return 3;
				}

				@Override
				public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					// With no sort conditions the table sorts by the first column, ascending.
					int index = 0;
					boolean ascending = true;

					if (conditions != null) {
						index = conditions.index();
						ascending = conditions.ascending();
					}

					switch (index) {
						case 0:
							ProductFeatureDao productFeatureDao = ProjectHelper.instance().getDao(OrmProductFeature.class);
							// Orders by the feature's search_name through a left join, so balances
							// with no feature stay in the result.
							queryBuilder.join("feature", "id", productFeatureDao.queryBuilder()
									.selectRaw("id")
									.orderBy("search_name", ascending), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
							break;
						case 1:
							WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
							// Unlike the feature case, this join passes no join type, so ORMLite's
							// default inner join applies.
							queryBuilder.join("warehouse", "id", warehouseDao.queryBuilder()
									.selectRaw("id")
									.orderBy("search_name", ascending));
							break;
						case 2:
							// in_stock here is the aliased sum from the select, so rows sort by
							// balance.
							queryBuilder.orderBy("in_stock", ascending);
							break;
						default:
							throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
					}
					return queryBuilder;
				}
			});
			adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				// Holds the one-row totals result between result() and getResult(); release()
				// closes it.
				private Cursor cursor;

				@Override
				public int getResultCount() {
					return 3;
				}

				@Override
				public void result(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					// Runs the base handling first; the query text is then built from the same
					// builder that already carries the select, sort and period conditions.
					super.result(queryBuilder);
					// Суммируем остаток по всему запросу, обернув его в подзапрос
					String query = "SELECT ifnull(total(" + "in_stock" + "), 0)";
					// The grouped query becomes a subquery, so the total is the sum of the rows
					// shown after HAVING: rows of 6 and -2 give 4.
					query += " FROM(" + queryBuilder.prepareStatementString();
					query += ") LIMIT 1;";
					// Closes the cursor of an earlier reload before replacing it, so repeated
					// reloads keep at most one open.
					if (cursor != null) {
						if (!cursor.isClosed())
							cursor.close();
						cursor = null;
					}
					cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
					// Moves onto the single aggregate row so getDouble(0) in getResult reads it.
					cursor.moveToFirst();
				}

				@Override
				public String getResult(int column) throws Exception {
					// The totals row lines up with the three table columns: a label under feature,
					// a blank under warehouse and the sum under balance.
					switch (column) {
						case 0:
							return "Итог:";
						case 1:
							return "";
						case 2:
							// Before any result() call the cursor is null and the total shows as
							// 0.
							return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
						default:
							return null;
					}
				}

				@Override
				public void release() {
					// Closing here and nulling the field makes a later getResult show 0 instead of
					// reading a closed cursor.
					if (cursor != null) {
						if (!cursor.isClosed())
							cursor.close();
						cursor = null;
					}
				}
			});
		} else {
			// Таблица из 2 колонок: склад, остаток
			adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public String getColumnValue(Context context, OrmProductInStock entity, int columnIndex) {
					switch (columnIndex) {
						case 0:
							return StringHelper.toString(entity.getWarehouse(), R.string.unavailable);
						case 1:
							return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(entity.getInStock()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
						default:
							return null;
					}
				}
			});
			// Groups by warehouse only, so the movements of all features in a warehouse merge into
			// one balance; the period limit and zero filter match the three-column select.
			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					Where<OrmProductInStock, UUID> where = queryBuilder.where();
					where.eq("product", getProduct());
					limitToPeriod(where, getPeriod(), getPeriodTo());
					queryBuilder.selectRaw(
							"product"
							, "warehouse"
							, "total(in_stock) as in_stock");
					queryBuilder.groupBy("product");
					queryBuilder.groupBy("warehouse");
					// As in the three-column select, warehouses whose movements net to zero are
					// hidden.
					queryBuilder.having(String.format(Locale.getDefault(), "%s <> 0", "in_stock"));
					return queryBuilder;
				}
			});
			adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public String getColumnName(int columnIndex) {
					switch (columnIndex) {
						case 0:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
						case 1:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_stock);
						default:
							throw new IndexOutOfBoundsException("Index " + columnIndex + " out of bounds!");
					}
				}

				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					// Defaults to the warehouse column, ascending, when no sort conditions are
					// set.
					int index = 0;
					boolean ascending = true;

					if (conditions != null) {
						index = conditions.index();
						ascending = conditions.ascending();
					}

					switch (index) {
						case 0:
							WarehouseDao warehouseDao = ProjectHelper.instance().getDao(OrmWarehouse.class);
							// Orders by the warehouse's search_name through the join's default
							// type, as in the three-column sort.
							queryBuilder.join("warehouse", "id", warehouseDao.queryBuilder()
									.selectRaw("id")
									.orderBy("search_name", ascending));
							break;
						case 1:
							queryBuilder.orderBy("in_stock", ascending);
							break;
						default:
							throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
					}
					return queryBuilder;
				}
			});
			adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				private Cursor cursor;

				@Override
				public int getResultCount() {
					return 2;
				}

				@Override
				public void result(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					super.result(queryBuilder);
					// Суммируем остаток по всему запросу, обернув его в подзапрос
					String query = "SELECT ifnull(total(" + "in_stock" + "), 0)";
					query += " FROM(" + queryBuilder.prepareStatementString();
					query += ") LIMIT 1;";
					if (cursor != null) {
						if (!cursor.isClosed())
							cursor.close();
						cursor = null;
					}
					cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
					cursor.moveToFirst();
				}

				@Override
				public String getResult(int column) throws Exception {
					// Two result cells match the two table columns: the label under warehouse and
					// the total under balance.
					switch (column) {
						case 0:
							return "Итог:";
						case 1:
							return NumberHelper.standartFormat(cursor != null ? cursor.getDouble(0) : 0);
						default:
							return null;
					}
				}

				@Override
				public void release() {
					if (cursor != null) {
						if (!cursor.isClosed())
							cursor.close();
						cursor = null;
					}
				}
			});
		}
		// The adapter and empty-state adapter are installed before super.onCreate runs.
		setAdapter(adapter);
		setEmptyAdapter(new OrmGridFragment.DefaultEmptyAdapter() {
			@Override
			public Drawable getIcon() {
				// A 100 dp clipboard icon tinted with getColor() for the empty state.
				return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_clipboard_text).color(getColor()).sizeDp(100);
			}

			@Override
			public String getTitle() {
				// The empty title fills the format string with the localized in-stock field name.
				return ProductInStockReportFragment.this.getString(R.string.format_empty_title,
						ProductInStockReportFragment.this.getString(R.string.field_in_stock));
			}

			@Override
			public String getSubtitle() {
				return "";
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the table container from the table layout
		View rootView = inflater.inflate(R.layout.fragment_table, container, false);

		// Create card grid
		View grid = inflater.inflate(R.layout.fragment_card_grid, container, false);
		// The grid takes the fragment's enabled state when it is inflated.
		grid.setEnabled(isEnabled());

		// Insert grid into the content container
		ViewGroup containerGrid = rootView.findViewById(R.id.content_container);
		// The grid goes inside the table layout's content container; the root layout, not the
		// grid, is returned as the fragment view.
		containerGrid.addView(grid);

		return rootView;
	}

	@Override
	public String getTitle() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
	}

	@Override
	public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle result) {
		// Only a callback whose intent is a GetCommand and whose result is success reloads; other
		// commands and failed results are ignored.
		if (SyncService.instance().check(intent, GetCommand.class) && resultCode == BaseCommand.RESULT_SUCCESS) {
			// reload() returns an observable, and subscribing with a DisposableReloadObserver runs
			// the reload of the table and totals.
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	}
}
