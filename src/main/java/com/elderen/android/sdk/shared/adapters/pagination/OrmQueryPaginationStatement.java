/*
 * Pagination step that maps skip and limit onto the offset and limit of an ORMLite QueryBuilder.
 */
package com.elderen.android.sdk.shared.adapters.pagination;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public class OrmQueryPaginationStatement<T extends OrmModel> extends OrmPaginationStatement<QueryBuilder<T, UUID>> {

    public OrmQueryPaginationStatement(long limit) {
        super(limit);
    }

    @Override
    public QueryBuilder<T, UUID> paginate(QueryBuilder<T, UUID> toPaginate) throws Exception {
        // offset and limit update the builder they are called on, so the caller's query is changed
        // in place.
        return toPaginate.offset(getSkip()).limit(getLimit());
    }
}
