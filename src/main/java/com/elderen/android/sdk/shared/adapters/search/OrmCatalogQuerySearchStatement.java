/*
 * Search step for catalog queries. When the search text is not empty, it sorts by search_name
 * ascending and keeps only rows whose element_type is ELEMENT and whose sequence_number or
 * search_name matches the text as a LIKE pattern.
 */
package com.elderen.android.sdk.shared.adapters.search;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.sdk.core.models.core.OrmCatalog;

import java.util.UUID;

public class OrmCatalogQuerySearchStatement<T extends OrmCatalog> extends OrmQuerySearchStatement<T> {

    @Override
    public QueryBuilder<T, UUID> search(QueryBuilder<T, UUID> toSearch) throws Exception {
        if (conditions != null) {
            // Null conditions, null text or empty text leave the builder untouched, with no
            // ordering and no where clause.
            if (conditions.text() != null && !conditions.text().isEmpty()) {
                // Spaces become % wildcards and the text is wrapped in %, so "red box" becomes
                // %red%box%, which matches both words in that order. The pattern is bound through
                // SelectArg.
                toSearch.orderBy("search_name", true);
                // combinamos la consulta sobre los campos indicados
                Where<T, UUID> where = toSearch.where();
                where.and(
                        where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                        where.or(
                                where.like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")),
                                where.like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"))
                        )
                );
            }
        }
        // The same builder is returned, changed in place.
        return toSearch;
    }
}
