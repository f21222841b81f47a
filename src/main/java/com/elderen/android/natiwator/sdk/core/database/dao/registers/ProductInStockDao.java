package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Accumulation register of product stock and reserve for each product, warehouse and feature.
 */
public class ProductInStockDao extends AccumulationRegisterDao<OrmProductInStock> {

    public ProductInStockDao(Class<OrmProductInStock> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductInStockDao(ConnectionSource connectionSource, Class<OrmProductInStock> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public int getNumberOfDaysOfStorageRecordsByOwner() {
        return 0;
    }

    /**
     * Returns register record with access by composite index (product, warehouse, feature).
     *
     * @param product           searching product. <br/>
     * @param warehouse         warehouse in storage. <br/>
     * @param productFeature    product feature.
     */
    public OrmProductInStock queryForId(final OrmProduct product, OrmWarehouse warehouse, final OrmProductFeature productFeature) throws SQLException {
        // Product is required. A null warehouse or feature drops that condition, so any row of the
        // product may match, and the first one found is returned.
        if (product == null) {
            return null;
        }

        QueryBuilder<OrmProductInStock, UUID> qb = queryBuilder();
        Where<OrmProductInStock, UUID> where = qb.where()
                .eq("product", product);
        if (warehouse != null) {
            where.and()
                    .eq("warehouse", warehouse);
        }
        if (productFeature != null) {
            where.and()
                    .eq("feature", productFeature);
        }

        return queryForFirst(qb.prepare());
    }

    /**
     * Calculating the number of product registered in the storage at the current time.
     *
     * @param product           product for the calculation. <br/>
     * @param productFeature    product feature.
     * @param warehouse         warehouse in storage. <br/>
     * @return Number of products in stock and reserve.
     * @throws SQLException
     */
    public OrmDecimal[] getInStock(final OrmProduct product, final OrmProductFeature productFeature, OrmWarehouse warehouse) throws SQLException {
        return getInStock(DateTime.now(), product, productFeature, warehouse);
    }

    /**
     * Calculating the number of product registered in the storage at time.
     *
     * @param at                time of calculation.
     * @param product           product for the calculation. <br/>
     * @param warehouse         warehouse in storage. <br/>
     * @param productFeature    product feature.
     * @return Number of products in stock and reserve.
     * @throws SQLException
     */
    public OrmDecimal[] getInStock(DateTime at, final OrmProduct product, OrmProductFeature productFeature, OrmWarehouse warehouse) throws SQLException {
        // No product means zero stock and zero reserve, and no query runs.
        if (product == null) {
            return new OrmDecimal[]{OrmDecimal.ZERO, OrmDecimal.ZERO};
        }

        QueryBuilder<OrmProductInStock, UUID> qb = queryBuilder();
        // An aggregate without GROUP BY always yields one row, and SQLite total() gives 0.0 when
        // no rows match, so both values are present. [0] is stock and [1] is reserve.
        Where<OrmProductInStock, UUID> where = qb.selectRaw("total(in_stock)", "total(in_reserve)")
                .where()
                .eq("product", product);
        // at bounds period inclusively. A null at counts all periods.
        if (at != null) {
            where.and()
                    .le("period", at);
        }
        // A null warehouse or feature sums across all warehouses or all features.
        if (warehouse != null) {
            where.and()
                    .eq("warehouse", warehouse);
        }
        if (productFeature != null) {
            where.and()
                    .eq("feature", productFeature);
        }
        GenericRawResults<String[]> results = queryRaw(qb.prepareStatementString());

        String[] values = results.getResults().get(0);
        return new OrmDecimal[]{OrmDecimal.valueOf(values[0]), OrmDecimal.valueOf(values[1])};
    }


}
