/*
 * Builds ORMLite queries that list the non-deleted product features applicable to one product,
 * ordered by search name. Both builders pick the feature owner from the product's use-feature
 * option: the product itself when the option is null, NotUsed or UseByProduct, or the product's
 * kind for UseByKind and UseByAnotherKind. The in-stock variant also left-joins a per-feature
 * stock total from the product-in-stock register, so features with positive stock sort first. The
 * builders are returned unexecuted, so callers can add conditions before running them.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProductFeatureDao extends CatalogDao<OrmProductFeature> {
    // region Constructors
    public ProductFeatureDao(Class<OrmProductFeature> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductFeatureDao(ConnectionSource connectionSource, Class<OrmProductFeature> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    // endregion

    // region QueryBuilder
    public QueryBuilder<OrmProductFeature, UUID> builderByProduct(OrmProduct product) throws SQLException {
        // The deleted filter is pushed first, and each branch below chains its owner conditions
        // onto it with and(). The result reads deleted = false AND owner_type = ? AND owner_id =
        // ?.
        QueryBuilder<OrmProductFeature, UUID> builder = queryBuilder();
        Where<OrmProductFeature, UUID> where = builder.where();
        where.eq("deleted", false);

        OrmUseFeatureOption option = product.getUseFeatureOption();

        // Null is treated like NotUsed, so a product without an option still gets its own
        // features. getKind() is read only in the kind branch, and an option outside these three
        // branches adds no owner condition.
        if (option == null || option.equals(OrmUseFeatureOption.NotUsed)) {
            where.and().eq("owner_type", "OrmProduct")
                    .and().eq("owner_id", OrmHelper.extractId(product));
        } else if (option.equals(OrmUseFeatureOption.UseByKind) || option.equals(OrmUseFeatureOption.UseByAnotherKind)) {
            where.and().eq("owner_type", "OrmProductKind")
                    .and().eq("owner_id", OrmHelper.extractId(product.getKind()));
        } else if (option.equals(OrmUseFeatureOption.UseByProduct)) {
            where.and().eq("owner_type", "OrmProduct")
                    .and().eq("owner_id", OrmHelper.extractId(product));
        }

        // region OrderBy
        builder.orderByRaw("search_name ASC");
        // endregion OrderBy

        return builder;
    }

    public QueryBuilder<OrmProductFeature, UUID> builderByProductWithInStock(OrmProduct product,
                                                                             OrmWarehouse warehouse) throws SQLException {
        // Passes the current time as the period, so stock is summed over register rows up to now.
        return builderByProductWithInStock(DateTime.now(), product, warehouse);
    }

    public QueryBuilder<OrmProductFeature, UUID> builderByProductWithInStock(DateTime period, OrmProduct product,
                                                                             OrmWarehouse warehouse) throws SQLException {
        // Inner query that returns one row per feature with its summed in_stock. SQLite total()
        // yields 0.0 rather than NULL for a group whose values are all NULL. The DAO comes from
        // the ProjectHelper registry and is cast to ProductInStockDao.
        SubqueryJoinBuilder<OrmProductInStock, UUID> inStockBuilder =
                SubqueryJoinBuilder.of(((ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class)).queryBuilder());
        inStockBuilder.subquery()
                .selectRaw("feature")
                .selectRaw("total(in_stock) as in_stock")
                .groupByRaw("feature");

        // These filters run inside the subquery, before grouping, so the total covers only this
        // product, rows dated at or before the period, and one warehouse if given. A null period
        // or warehouse drops that filter.
        Where<OrmProductInStock, UUID> inStockWhere = inStockBuilder.where();
        inStockWhere.eq("product", product);

        if (period != null) {
            inStockWhere.and().le("period", period);
        }

        if (warehouse != null) {
            inStockWhere.and().eq("warehouse", warehouse);
        }

        // region QueryBuilder
        QueryBuilder<OrmProductFeature, UUID> builder = SubqueryJoinBuilder.of(queryBuilder());
        Where<OrmProductFeature, UUID> where = builder.where();
        where.eq("deleted", false);

        OrmUseFeatureOption option = product.getUseFeatureOption();

        if (option == null || option.equals(OrmUseFeatureOption.NotUsed)) {
            where.and().eq("owner_type", "OrmProduct")
                    .and().eq("owner_id", OrmHelper.extractId(product));
        } else if (option.equals(OrmUseFeatureOption.UseByKind) || option.equals(OrmUseFeatureOption.UseByAnotherKind)) {
            where.and().eq("owner_type", "OrmProductKind")
                    .and().eq("owner_id", OrmHelper.extractId(product.getKind()));
        } else if (option.equals(OrmUseFeatureOption.UseByProduct)) {
            where.and().eq("owner_type", "OrmProduct")
                    .and().eq("owner_id", OrmHelper.extractId(product));
        }

        // The LEFT join on feature.id = subquery.feature keeps features that have no stock rows.
        // Their in_stock is NULL, which is not > 0, so they sort after the positive ones.
        builder.join("id", "feature", inStockBuilder, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.OR);
        // endregion QueryBuilder

        // region OrderBy
        builder.orderByRaw("in_stock > 0 DESC");
        // Search name only breaks ties inside the stocked and unstocked groups.
        builder.orderByRaw("search_name ASC");
        // endregion OrderBy

        return builder;
    }
    // endregion
}
