/*
 * Pagination step that writes the current skip and limit into an LBFilter.
 */
package com.elderen.android.sdk.shared.adapters.pagination;

import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.types.LBFilter;

public class LBPaginationStatement<T extends OrmModel> extends OrmPaginationStatement<LBFilter> {

    public LBPaginationStatement(long limit) {
        super(limit);
    }

    @Override
    public LBFilter paginate(LBFilter toPaginate) throws Exception {
        // The filter is changed in place, and the same instance is returned.
        toPaginate.setSkip(getSkip());
        toPaginate.setLimit(getLimit());
        return toPaginate;
    }
}
