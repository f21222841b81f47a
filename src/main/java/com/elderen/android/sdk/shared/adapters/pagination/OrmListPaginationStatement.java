/*
 * Pagination step that trims an in-memory list to the window set by skip and limit.
 */
package com.elderen.android.sdk.shared.adapters.pagination;

import java.util.List;

public class OrmListPaginationStatement<T> extends OrmPaginationStatement<List<T>> {

    public OrmListPaginationStatement(long limit) {
        super(limit);
    }

    @Override
    public List<T> paginate(List<T> toPaginate) throws Exception {
        // the last page may be shorter than the limit
        int from = (int) Math.min(getSkip(), toPaginate.size());
        // Both bounds are clamped to the list size. For example, skip 20 and limit 10 on 25 items
        // gives subList(20, 25), and skip 30 gives an empty list.
        int to = (int) Math.min(getSkip() + getLimit(), toPaginate.size());
        toPaginate = toPaginate.subList(from, to);
        return toPaginate;
    }
}
