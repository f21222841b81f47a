/*
 * Reads the product-to-warehouse-slot register with ORMLite query builders. The two existence
 * checks count rows that match a warehouse and a product, plus either a given slot or the primary
 * flag. The two list fetchers build an IN query with an optional extra equality filter, then sort
 * the rows so primary-slot rows come first, ordered by the slot's traversal order. The two
 * item-list fetchers take the product or slot out of each item, drop nulls and delegate to the
 * list fetchers. Null or empty input yields false or a new empty collection, and no query runs in
 * those cases.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import androidx.annotation.Nullable;

import com.google.common.base.Predicates;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Сущность регистра "Распределение товаров по складу" (хранилище данных). */
public class ProductWarehouseSlotDao extends InformationRegisterDao<OrmProductWarehouseSlot> {

	/** Сущность регистра "Распределение товаров по складу" (хранилище данных). */
	public ProductWarehouseSlotDao(Class<OrmProductWarehouseSlot> modelClass) throws SQLException {
		super(modelClass);
	}

	/** Сущность регистра "Распределение товаров по складу" (хранилище данных). */
	public ProductWarehouseSlotDao(ConnectionSource connectionSource, Class<OrmProductWarehouseSlot> modelClass) throws SQLException
	{
		super(connectionSource, modelClass);
	}

	// region ======================================================================================
	// Методы поиска данных по адресному хранению
	// ---------------------------------------------------------------------------------------------

	/** Метод {@link #hasSlot(OrmWarehouse, OrmProduct, OrmWarehouseSlot)} возвращает признак наличия записи по переданным реквизитам. */
	@SuppressWarnings("WeakerAccess")
	public boolean hasSlot(
		@Nullable OrmWarehouse warehouse,
		@Nullable OrmProduct product,
		@Nullable OrmWarehouseSlot slot
	) throws SQLException {
		// A null argument short-circuits to false, so a query is never built with a missing
		// criterion.
		if (warehouse != null && product != null && slot != null) {
			final QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder = this.queryBuilder();
			final Where<OrmProductWarehouseSlot, UUID> slotItemWhere = queryBuilder.where();
			slotItemWhere.eq("warehouse", warehouse);
			// ORMLite's no-argument and() joins the clause before it with the clause after it, so
			// each eq except the last must be followed by and() in exactly this order.
			slotItemWhere.and();
			slotItemWhere.eq("product", product);
			slotItemWhere.and();
			slotItemWhere.eq("slot", slot);
			// countOf asks the database only for the number of matching rows; any positive count,
			// including duplicate rows, gives true.
			return queryBuilder.countOf() > 0;
		}
		return false;
	}

	/** Метод {@link #hasPrimarySlot(OrmWarehouse, OrmProduct)} возвращает признак наличия подчиненной записи для переданных
	 * реквизитов, в которой указана первичная ячейка. */
	@SuppressWarnings("unused")
	public boolean hasPrimarySlot(
		@Nullable OrmWarehouse warehouse,
		@Nullable OrmProduct product
	) throws SQLException {
		if (warehouse != null && product != null) {
			final QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder = this.queryBuilder();
			final Where<OrmProductWarehouseSlot, UUID> slotItemWhere = queryBuilder.where();
			slotItemWhere.eq("warehouse", warehouse);
			slotItemWhere.and();
			slotItemWhere.eq("product", product);
			slotItemWhere.and();
			// The slot is not constrained here, so any row for this warehouse and product that has
			// the primary flag set makes the result true.
			slotItemWhere.eq("primary_slot", true);
			return queryBuilder.countOf() > 0;
		}
		return false;
	}

	/** Метод {@link #fetchProductItemListSlots(OrmWarehouse, List)} возвращает информацию о распределении товаров по складу
	 * для переданных аналитик номенклатуры и склада. */
	public OrmCollection<OrmProductWarehouseSlot> fetchProductItemListSlots(
		@Nullable OrmWarehouse warehouse,
		@Nullable List<ProductItem> productItemList
	) throws SQLException {
		// Returns a new empty collection rather than null, so callers can iterate the result
		// without a null check.
		if (productItemList == null || productItemList.isEmpty()) {
			return new OrmCollection<>();
		}
		final List<OrmProduct> products = new OrmCollection<>(Iterables.transform(productItemList,
			(@Nullable ProductItem productItem) -> {
				// Null items map to null here and are removed by the removeIf call below.
				if (productItem != null) {
					return productItem.getProduct();
				}
				return null;
			})
		);
		// Drops null items and items without a product; if none remain, an empty collection is
		// returned instead of running an IN query with no values.
		Iterables.removeIf(products, Predicates.isNull());
		if (products.isEmpty()) {
			return new OrmCollection<>();
		}
		return fetchProductListSlots(warehouse, products);
	}

	/** Метод {@link #fetchProductListSlots(OrmWarehouse, List)} возвращает информацию о распределении номенклатур по складу
	 * для переданных номенклатур и склада. */
	public OrmCollection<OrmProductWarehouseSlot> fetchProductListSlots(
		@Nullable OrmWarehouse warehouse,
		@Nullable List<OrmProduct> products
	) throws SQLException {
		if (products == null || products.isEmpty()) {
			return new OrmCollection<>();
		}
		final QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder = this.queryBuilder();
		final Where<OrmProductWarehouseSlot, UUID> productWarehouseSlotWhere = queryBuilder.where();
		// With a null warehouse no warehouse filter is added, so rows for these products in every
		// warehouse are returned; and() is added only together with the eq, so the where clause
		// stays well formed either way.
		if (warehouse != null) {
			productWarehouseSlotWhere.eq("warehouse", warehouse);
			productWarehouseSlotWhere.and();
		}
		productWarehouseSlotWhere.in("product", products);
		final List<OrmProductWarehouseSlot> productWarehouseSlotList = queryBuilder.query();
		// Сортировка
		Collections.sort(productWarehouseSlotList, (r1, r2) -> {
			boolean r1IsPrimary = false;
			// Integer.MAX_VALUE is the default priority for a null row or a row without a slot,
			// which places it after every ordered slot in its group.
			OrmDecimal r1Priority = OrmDecimal.valueOf(Integer.valueOf(Integer.MAX_VALUE));
			boolean r2IsPrimary = false;
			OrmDecimal r2Priority = OrmDecimal.valueOf(Integer.valueOf(Integer.MAX_VALUE));
			if (r1 != null) {
				r1IsPrimary = r1.isPrimarySlot();
				final OrmWarehouseSlot slot = r1.getSlot();
				if (slot != null) {
					r1Priority = slot.getTraversalOrder();
				}
			}
			if (r2 != null) {
				r2IsPrimary = r2.isPrimarySlot();
				final OrmWarehouseSlot slot = r2.getSlot();
				if (slot != null) {
					r2Priority = slot.getTraversalOrder();
				}
			}
			return ComparisonChain
				.start()
				.compareTrueFirst(r1IsPrimary, r2IsPrimary)
				.compare(r1Priority, r2Priority)
				.result();
		});
		return new OrmCollection<>(productWarehouseSlotList);
	}

	/** Метод {@link #fetchSlotItemListSlots(OrmProduct, List)} возвращает информацию о распределении товаров по складу
	 * для переданных аналитик ячеек и номенклатуры. */
	public OrmCollection<OrmProductWarehouseSlot> fetchSlotItemListSlots(
		@Nullable OrmProduct product,
		@Nullable List<SlotItem> slotItemList
	) throws SQLException {
		if (slotItemList == null || slotItemList.isEmpty()) {
			return new OrmCollection<>();
		}
		// Null items map to null here and are filtered out before the query, as in
		// fetchProductItemListSlots.
		final List<OrmWarehouseSlot> slots = new OrmCollection<>(Iterables.transform(slotItemList,
			(@Nullable SlotItem slotItem) -> {
				if (slotItem != null) {
					return slotItem.getSlot();
				}
				return null;
			})
		);
		Iterables.removeIf(slots, Predicates.isNull());
		// If no non-null slot remains, an empty collection is returned and no IN query runs.
		if (slots.isEmpty()) {
			return new OrmCollection<>();
		}
		return fetchSlotListSlots(product, slots);
	}

	/** Метод {@link #fetchSlotListSlots(OrmProduct, List)} возвращает информацию о распределении номенклатур по складу
	 * для переданных номенклатуры и ячеек. */
	public OrmCollection<OrmProductWarehouseSlot> fetchSlotListSlots(
		@Nullable OrmProduct product,
		@Nullable List<OrmWarehouseSlot> slots
	) throws SQLException {
		if (slots == null || slots.isEmpty()) {
			return new OrmCollection<>();
		}
		final QueryBuilder<OrmProductWarehouseSlot, UUID> queryBuilder = this.queryBuilder();
		final Where<OrmProductWarehouseSlot, UUID> productWarehouseSlotWhere = queryBuilder.where();
		// A null product drops the product filter, so rows for these slots are returned for every
		// product.
		if (product != null) {
			productWarehouseSlotWhere.eq("product", product);
			productWarehouseSlotWhere.and();
		}
		productWarehouseSlotWhere.in("slot", slots);
		final List<OrmProductWarehouseSlot> productWarehouseSlotList = queryBuilder.query();
		// Сортировка
		Collections.sort(productWarehouseSlotList, (r1, r2) -> {
			boolean r1IsPrimary = false;
			OrmDecimal r1Priority = OrmDecimal.valueOf(Integer.valueOf(Integer.MAX_VALUE));
			boolean r2IsPrimary = false;
			OrmDecimal r2Priority = OrmDecimal.valueOf(Integer.valueOf(Integer.MAX_VALUE));
			if (r1 != null) {
				r1IsPrimary = r1.isPrimarySlot();
				final OrmWarehouseSlot slot = r1.getSlot();
				if (slot != null) {
					r1Priority = slot.getTraversalOrder();
				}
			}
			if (r2 != null) {
				r2IsPrimary = r2.isPrimarySlot();
				final OrmWarehouseSlot slot = r2.getSlot();
				if (slot != null) {
					r2Priority = slot.getTraversalOrder();
				}
			}
			return ComparisonChain
				.start()
				.compareTrueFirst(r1IsPrimary, r2IsPrimary)
				.compare(r1Priority, r2Priority)
				.result();
		});
		return new OrmCollection<>(productWarehouseSlotList);
	}
	// endregion
}
