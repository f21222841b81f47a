/*
 * Provides the warehouse catalog accessor. Its main job is a query that lists warehouse elements
 * alongside a product's summed stock; it also checks whether warehouse slots apply. The stock
 * query builds a grouped subquery over the product-in-stock register and joins it to warehouses by
 * id with a LEFT join. Warehouses holding stock come first, then the rest, by name. The stock
 * accessor and the warehouse accessor used for the outer query are both taken from the shared
 * project helper, not from this instance.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseStorageUseOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Warehouses accessor
 */
public class WarehouseDao extends CatalogDao<OrmWarehouse> {

    /**
     * Public name of the predefined default warehouse element.
     */
    public static final String PREDEFINED_DEFAULT_WAREHOUSE = "DefaultWarehouse";

    public WarehouseDao(Class<OrmWarehouse> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * Constructor that takes and connection source and class
     *
     * @param connectionSource
     *            Handy cache of our connection source.
     * @param dataClass
     *            Class of the data that the DAO accesses.
     */
    public WarehouseDao(ConnectionSource connectionSource, Class<OrmWarehouse> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public QueryBuilder<OrmWarehouse, UUID> builderForProductInStock(OrmProduct product) throws SQLException {
        // Uses the current time as the cut-off, so only stock records dated up to now are summed.
        return builderForProductInStock(DateTime.now(), product);
    }

    public QueryBuilder<OrmWarehouse, UUID> builderForProductInStock(DateTime period, OrmProduct product) throws SQLException {
        SubqueryJoinBuilder<OrmProductInStock, UUID> queryBuilder = SubqueryJoinBuilder.of(((ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class)).queryBuilder());
        queryBuilder
                .subquery()
                .selectRaw("warehouse as warehouse")
                .selectRaw("total(in_stock) as in_stock")
                .groupBy("warehouse");

        Where<OrmProductInStock, UUID> where = queryBuilder.where();
        where.eq("product", product);
        // A null period drops the date bound, so every stock record for the product is summed.
        if (period != null) where.and().le("period", period);

        QueryBuilder<OrmWarehouse, UUID> warehouseOuterQueryBuilder = SubqueryJoinBuilder.of(((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder());
        warehouseOuterQueryBuilder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
        // The LEFT join keeps warehouses that have no stock rows. Their in_stock is null, so the
        // in_stock > 0 test is not true and they sort after stocked ones. For example, a warehouse
        // with 5 units comes before one with 0 or no rows, and ties fall back to search_name.
        warehouseOuterQueryBuilder
                .join("id", "warehouse", queryBuilder, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND)
                .orderByRaw("in_stock > 0 DESC")
                .orderByRaw("search_name ASC");

        return warehouseOuterQueryBuilder;
    }

    public static boolean isAllowSlots(OrmWarehouse warehouse) {
        // Slots apply only when the AllowWarehouseSlots constant is true and the warehouse uses
        // storage with any option other than NotUsed. A null warehouse gives false.
        boolean allowSlots = (Boolean) ConstantDao.getPredefinedConstant("AllowWarehouseSlots");
        boolean storageUsed = (warehouse != null) ? !Objects.equals(warehouse.getUseStorageOption(), OrmWarehouseStorageUseOption.NotUsed) : false;
        return allowSlots && storageUsed;
    }
}
