package com.elderen.android.sdk.shared.adapters.pagination;

/**
 * A page window: skip rows, then at most limit rows. Adapters move skip forward by limit for each
 * page they load and back to 0 on reload.
 */
public abstract class OrmPaginationStatement<V> {
    private long skip;
    private final long limit;

    public OrmPaginationStatement(long limit) {
        this.limit = limit;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    public long getLimit() {
        return limit;
    }

    /**
     * Returns the value restricted to the current page, which may be the same object passed in.
     */
    public abstract V paginate(V toPaginate) throws Exception;
}
