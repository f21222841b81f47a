/*
 * Builds the product text search: when search text is present, it replaces the query's conditions
 * with "element type is ELEMENT and the text matches a barcode, sequence number, article or search
 * name" and sorts by search name. Without text, the query builder is returned untouched.
 */
package com.elderen.tradeagent.products.shared.adapters;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.UUID;

/**
 * Условие поиска для номенклатуры
 */
public class ProductQuerySearchStatement<T extends OrmProduct> extends OrmQuerySearchStatement<T> {

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> queryBuilder) throws Exception {
        // Null or empty search text leaves the query as it is.
        if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {

            // Subquery that selects the product column of barcode rows whose barcode matches the
            // pattern, used below in an IN against product ids.
            final ProductBarcodeDao dao = ProjectHelper.instance().getDao(OrmProductBarcode.class);
            // Spaces become wildcards: "red tea" turns into "%red%tea%", which matches "red green
            // tea". The text is bound as a query argument, not spliced into the SQL.
            final SelectArg barcodeNameArg = new SelectArg("%" + conditions.text().replace(" ", "%") + "%");
            final QueryBuilder<OrmProductBarcode, UUID> subQueryBuilder = dao.queryBuilder();
            subQueryBuilder.selectRaw("product").where().like("barcode", barcodeNameArg);

            // Each LIKE below gets its own argument object holding the same pattern.
            final SelectArg sequenceNameArg = new SelectArg("%" + conditions.text().replace(" ", "%") + "%");
            final SelectArg articleArg = new SelectArg("%" + conditions.text().replace(" ", "%") + "%");
            final SelectArg searchNameArg = new SelectArg("%" + conditions.text().replace(" ", "%") + "%");

            // Results are sorted by search_name in ascending order.
            queryBuilder.orderBy("search_name", true);

            // The and() call joins the element-type test with the OR of the four text matches.
            Where<T, UUID> where = WhereClauses.where(queryBuilder, false);
            where.reset();
            where.and(
                    where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                    where.or(
                            where.in("id", subQueryBuilder),
                            where.like("sequence_number", sequenceNameArg),
                            where.like("article", articleArg),
                            where.like("search_name", searchNameArg)));
        }
        return queryBuilder;
    }
}
