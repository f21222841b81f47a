/*
 * Shows, for the product given by the parent's "object" value, how much of it is in reserve per
 * warehouse, and also per product feature unless the product's feature option is NotUsed. The
 * parent's "period" and "periodTo" values bound the rows. onCreate builds one query adapter from
 * four pieces: a view factory that formats cells, a select statement that groups and sums the
 * reserve, a sort statement for the chosen column, and a result statement. The result statement
 * runs a second SQL query over the grouped query to get the footer total. It holds that cursor
 * open until release. When a GetCommand sync finishes with status 0, the adapter reloads.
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

import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProductInReserveReportFragment extends OrmGridFragment<OrmProductInStock> implements SyncServiceCallbackListener {

	public OrmProduct getProduct() {
		return getParentValue("object");
	}
	private OrmPeriod getPeriod() {
		return getParentValue("period");
	}
	public DateTime getPeriodTo() {
		return getParentValue("periodTo");
	}

	@Override
	public String getTitle() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_reserve_plural);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OrmQueryRecyclerAdapter<OrmProductInStock> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductInStock.class);

		// A null feature option falls to the else branch, so such products get the three-column
		// layout with a feature column. The same check is repeated inside the result statement,
		// and both must agree.
		if(getProduct().getUseFeatureOption() != null && getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
			adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public String getColumnValue(Context context, OrmProductInStock entity, int position) {
					switch (position) {
						case 0:
							return StringHelper.toString(entity.getWarehouse(), R.string.unavailable);
						case 1:
							// Renders the summed reserve followed by the product's unit, for
							// example "12 pcs". The unavailable string stands in when the product
							// has no unit.
							return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(entity.getInReserve()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
						default:
							return null;
					}
				}
			});

			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					Where<OrmProductInStock, UUID> where = queryBuilder.where();

					where.eq("product", getProduct());

					ProductInStockReportFragment.limitToPeriod(where, getPeriod(), getPeriodTo());

					// The sum is aliased back to in_reserve. The having clause and the reserve
					// sort both refer to that name, so they act on the per-warehouse total rather
					// than on single register rows.
					queryBuilder.selectRaw("product", "warehouse", "total(in_reserve) as in_reserve");

					queryBuilder.groupBy("product");
					queryBuilder.groupBy("warehouse");

					// Drops groups whose movements cancel out. For example, +5 and -5 in the same
					// warehouse give 0, so that warehouse is not listed.
					queryBuilder.having(String.format(Locale.getDefault(), "%s <> 0", "in_reserve"));

					return queryBuilder;
				}
			});

			adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public String getColumnName(int column) {
					switch (column) {
						case 0:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
						case 1:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_reserve);
						default:
							throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
					}
				}

				@Override
				public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					// With no sort conditions set, rows are ordered by the first column,
					// ascending.
					int index = 0;
					boolean ascending = true;

					if (conditions != null) {
						index = conditions.index();
						ascending = conditions.ascending();
					}

					switch (index) {
						case 0:
							// The stock table has only a warehouse reference, so sorting by name
							// joins a warehouse query that selects only id and is ordered by
							// search_name. This is the default join, not the LEFT join used for
							// features below.
							QueryBuilder<OrmWarehouse, UUID> warehouseQueryBuilder = ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder().selectRaw("id").orderBy("search_name", ascending);
							queryBuilder.join("warehouse", "id", warehouseQueryBuilder);
							break;
						case 1:
							// Orders by the summed alias from the select statement, not by the raw
							// register column.
							queryBuilder.orderBy("in_reserve", ascending);
							break;
						default:
							throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
					}

					return queryBuilder;
				}
			});
		} else {
			adapter.setViewFactory(new TableViewFactory<OrmProductInStock>() {
				@Override
				public int getColumnCount() {
					return 3;
				}

				@Override
				public String getColumnValue(Context context, OrmProductInStock entity, int position) {
					switch (position) {
						case 0:
							return StringHelper.toString(entity.getFeature(), R.string.unavailable);
						case 1:
							return StringHelper.toString(entity.getWarehouse(), R.string.unavailable);
						case 2:
							return String.format(Locale.getDefault(), "%s %s", NumberHelper.standartFormat(entity.getInReserve()), StringHelper.toString(getProduct().getUnit(), R.string.unavailable));
						default:
							return null;
					}
				}
			});

			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public QueryBuilder<OrmProductInStock, UUID> select(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					Where<OrmProductInStock, UUID> where = queryBuilder.where();

					where.eq("product", getProduct());

					// Limits the rows to the period the same way the in-stock report does, so both
					// reports cover the same range.
					ProductInStockReportFragment.limitToPeriod(where, getPeriod(), getPeriodTo());

					// Feature is added to both the selected and the grouped columns. As a result,
					// one product in one warehouse gives a separate row for each feature.
					queryBuilder.selectRaw("product", "feature", "warehouse", "total(in_reserve) as in_reserve");

					queryBuilder.groupBy("product");
					queryBuilder.groupBy("feature");
					queryBuilder.groupBy("warehouse");

					queryBuilder.having(String.format(Locale.getDefault(), "%s <> 0", "in_reserve"));

					return queryBuilder;
				}
			});

			adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmProductInStock, UUID>>() {
				@Override
				public int getColumnCount() {
					return 3;
				}

				@Override
				public String getColumnName(int column) {
					switch (column) {
						case 0:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_product_feature);
						case 1:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_warehouse);
						case 2:
							return ElderenPlatform.instance().getContext().getResources().getString(R.string.field_in_reserve);
						default:
							throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
					}
				}

				@Override
				public QueryBuilder<OrmProductInStock, UUID> sort(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
					int index = 0;
					boolean ascending = true;

					if (conditions != null) {
						index = conditions.index();
						ascending = conditions.ascending();
					}

					switch (index) {
						case 0:
							QueryBuilder<OrmProductFeature, UUID> productFeatureQueryBuilder = ((ProductFeatureDao) ProjectHelper.instance().getDao(OrmProductFeature.class)).queryBuilder().selectRaw("id").orderBy("search_name", ascending);
							// A LEFT join keeps rows whose feature is empty when sorting by
							// feature. An inner join would drop them from the sorted list.
							queryBuilder.join("feature", "id", productFeatureQueryBuilder, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
							break;
						case 1:
							QueryBuilder<OrmWarehouse, UUID> warehouseQueryBuilder = ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder().selectRaw("id").orderBy("search_name", ascending);
							queryBuilder.join("warehouse", "id", warehouseQueryBuilder);
							break;
						case 2:
							queryBuilder.orderBy("in_reserve", ascending);
							break;
						default:
							throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
					}

					return queryBuilder;
				}
			});
		}

		// Supplies the footer row. The reserve total sits under the last column, and the number of
		// footer cells matches the number of table columns.
		adapter.setResultStatement(new OrmResultStatement<QueryBuilder<OrmProductInStock, UUID>>() {
			private Cursor cursor;

			@Override
			public int getResultCount() {
				// Must return the same count as the active view factory: 2 without features, 3
				// with them.
				if(getProduct().getUseFeatureOption() != null && getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
					return 2;
				} else {
					return 3;
				}
			}

			@Override
			public String getResult(int column) throws Exception {
				if(getProduct().getUseFeatureOption() != null && getProduct().getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
					switch (column) {
						case 0:
							// The footer label goes in the first cell. In the feature layout, the
							// warehouse cell below stays empty so that the total lines up with the
							// reserve column.
							return "Итог:";
						case 1:
							double total = 0;

							// Before result has run, or after release, the cursor is null and the
							// footer shows 0.
							if (cursor != null)
								total = cursor.getDouble(0);

							return NumberHelper.standartFormat(total);
						default:
							return null;
					}
				} else {
					switch (column) {
						case 0:
							return "Итог:";
						case 1:
							return "";
						case 2:
							double total = 0;

							if (cursor != null)
								total = cursor.getDouble(0);

							return NumberHelper.standartFormat(total);
						default:
							return null;
					}
				}
			}

			@Override
			public void result(QueryBuilder<OrmProductInStock, UUID> queryBuilder) throws Exception {
				super.result(queryBuilder);

				// Wraps the adapter's fully built query, with its filter, grouping and having
				// clause, as a subquery and sums its in_reserve column. For example, rows of 3 and
				// 2 give 5. ifnull makes the value 0 rather than null, and LIMIT 1 keeps the
				// output to a single row.
				String sql = "SELECT ifnull(total(in_reserve), 0) FROM(" + queryBuilder.prepareStatementString();
				sql += ") LIMIT 1;";

				// result can run again on each reload, so any earlier cursor is closed first.
				// Otherwise each reload would leave one cursor open.
				if (cursor != null) {
					if (!cursor.isClosed())
						cursor.close();

					cursor = null;
				}

				cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(sql, null);

				// Moves to the single aggregate row so that getResult can read column 0 without
				// moving the cursor itself.
				cursor.moveToFirst();
			}

			@Override
			public void release() {
				// Closes the footer cursor and clears it. After this, getResult falls back to 0
				// until result runs again.
				if (cursor != null) {
					if (!cursor.isClosed())
						cursor.close();

					cursor = null;
				}
			}
		});

		// The adapter and the empty-state adapter are both set before super.onCreate is called.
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
				// The empty-state title is the format string filled with the in-reserve field
				// label.
				return ProductInReserveReportFragment.this.getString(R.string.format_empty_title, ProductInReserveReportFragment.this.getString(R.string.field_in_reserve));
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
		// The grid layout is nested inside the table layout's content_container. The grid's
		// enabled state is copied from the fragment when the view is created.
		View view = inflater.inflate(R.layout.fragment_table, container, false);

		View gridView = inflater.inflate(R.layout.fragment_card_grid, container, false);
		gridView.setEnabled(isEnabled());

		((ViewGroup) view.findViewById(R.id.content_container)).addView(gridView);

		return view;
	}

	@Override
	public void onServiceCallback(int command, Intent intent, int status, Bundle result) {
		// Reacts only to callbacks for GetCommand, and only when status is 0. Other commands or
		// statuses leave the table as it is. The reload is subscribed with a
		// DisposableReloadObserver.
		if (SyncService.instance().check(intent, GetCommand.class)) {
			if(status == 0) {
				getAdapter()
						.reload()
						.subscribe(new DisposableReloadObserver());
			}
		}
	}
}
