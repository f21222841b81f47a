/*
 * Shows the rows of an ORMLite raw query in a RecyclerView, building each row on demand as a
 * column-name-to-value OrmRawResult read from a live database cursor. reload and loadMore build a
 * QueryBuilder by passing it through the inherited select, filter, search, sort, pagination and
 * result statements, then fetchObjects runs it and keeps the compiled statement, its results and
 * their raw cursor open as shared state. getItemCount, getItem, getItemId and getItemList read
 * from that state, so they return rows only after a fetch has succeeded. Each fetch closes the
 * previous statement and cursor first, and release closes the current ones.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Objects;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

public class OrmRawQueryRecyclerAdapter extends OrmRecyclerAdapter<OrmRawResult, QueryBuilder<?, UUID>>
{
    /**
     * Results of the last query, moved row by row with moveAbsolute; null until the first
     * successful fetch, which keeps the item count at zero.
     */
    private AndroidDatabaseResults results;
    /**
     * Compiled statement that produced results; it stays open while its cursor is read and is
     * closed before the next fetch or on release.
     */
    private CompiledStatement stmt;
    private ClientHelper helper;
    /**
     * Raw Android cursor behind results, used for per-column type checks and blob reads; moving
     * results moves this same cursor.
     */
    private Cursor cursor;

    /**
     * Column names whose values form the stable item id; when null or empty, ids fall back to
     * OrmRawResult.hashCode.
     */
    private String[] hashCodeFieldList;

    public OrmRawQueryRecyclerAdapter(Context context)
    {
        this(context, ProjectHelper.instance());
    }

    public OrmRawQueryRecyclerAdapter(Context context, ClientHelper helper)
    {
        super(context, OrmRawResult.class);

        this.helper = helper;
    }

    public void setHashCodeFieldList(String[] hashCodeFieldList)
    {
        this.hashCodeFieldList = hashCodeFieldList;
    }

    @Override
    public int getItemCount()
    {
        return results != null ? results.getCount() : 0;
    }

    @Override
    public OrmRawResult getItem(int position)
    {
        try
        {
            // moveAbsolute returns false for a position outside the result set, so such positions
            // give an empty OrmRawResult instead of throwing.
            if (results != null && results.moveAbsolute(position)) {

                String[] resultColumnNames = results.getColumnNames();

                OrmRawResult result = new OrmRawResult();

                for (int i = 0; i < resultColumnNames.length; i++) {

                    // The Java type is chosen from the column's storage type in the current row,
                    // so the same column can yield a Long in one row and a String in another.
                    switch (cursor.getType(i)) {

                        case android.database.Cursor.FIELD_TYPE_NULL:
                            result.put(resultColumnNames[i], null);
                            break;
                        case android.database.Cursor.FIELD_TYPE_STRING:
                            result.put(resultColumnNames[i], results.getString(i));
                            break;
                        case android.database.Cursor.FIELD_TYPE_INTEGER:
                            result.put(resultColumnNames[i], results.getLong(i));
                            break;
                        case android.database.Cursor.FIELD_TYPE_FLOAT:
                            result.put(resultColumnNames[i], results.getDouble(i));
                            break;
                        // BLOB values are read as byte arrays. Unrecognised types are read through
                        // getString, the same way as text.
                        case android.database.Cursor.FIELD_TYPE_BLOB:
                            result.put(resultColumnNames[i], cursor.getBlob(i));
                            break;
                        default:
                            result.put(resultColumnNames[i], results.getString(i));
                            break;
                    }
                }

                return result;
            }
            else {

                return new OrmRawResult();
            }
        }
        catch (Exception ex)
        {
            // A failure while reading the row is printed, sent to Crashlytics and turned into an
            // empty result, so callers such as onBindViewHolder get an object rather than an
            // exception.
            ex.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return new OrmRawResult();
    }

    @Override
    public long getItemId(int position)
    {
        // The whole row is rebuilt from the cursor just to derive its id.
        return getItemId(this.getItem(position));
    }

    @Override
    public long getItemId(OrmRawResult item)
    {
        // With key columns set, the id is the Guava hash of their values in list order, widened to
        // long. For example, a single key column holding 5L gives 31 + 5 = 36. Rows with equal key
        // values share an id.
        if (this.hashCodeFieldList != null && this.hashCodeFieldList.length > 0 && item != null)
        {
            Object[] keys = new Object[this.hashCodeFieldList.length];
            for (int i = 0; i < this.hashCodeFieldList.length; i++)
            {
                keys[i] = item.get(this.hashCodeFieldList[i]);
            }

            return Objects.hashCode(keys);
        }

        return super.getItemId(item);
    }

    @Override
    public long getItemPosition(OrmRawResult item)
    {
        return 0;
    }

    @Override
    protected Completable fetchObjects(final QueryBuilder<?, UUID> builder, final boolean isReload) throws Exception {

        // The query is prepared, compiled and run as soon as fetchObjects is called, not when the
        // returned Completable is subscribed; the Completable only reports the outcome.
        try {
            DatabaseConnection cnn = null;
            PreparedQuery<?> prepareQuery = builder.prepare();

            // The previous statement and cursor are closed before the new query runs, so only one
            // pair stays open at a time.
            if (stmt != null) {

                stmt.close();
                stmt = null;
            }

            if (cursor != null) {

                if (!cursor.isClosed()) cursor.close();

                cursor = null;
            }

            try {

                // A read-only connection is borrowed only for compiling and running the query; the
                // finally block hands it back while stmt and cursor stay open.
                cnn = helper.getDatabaseHelper().getConnectionSource().getReadOnlyConnection(null);

                stmt = prepareQuery.compile(cnn, prepareQuery.getType());

                results = (AndroidDatabaseResults) stmt.runQuery(null);

                cursor = results.getRawCursor();
            } finally {

                if (cnn != null && !cnn.isClosed())
                    helper.getDatabaseHelper().getConnectionSource().releaseConnection(cnn);
            }
        } catch (Exception e) {

            // Errors from preparing or running the query are returned as a failed Completable
            // rather than thrown.
            return Completable.error(e);
        }

        return Completable.complete().subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable reload()
    {
        return this.reload(true);
    }

    @Override
    public Completable reload(final boolean notifyChanges)
    {
        try
        {
            // createFilter returns null here, so a select statement must create the builder;
            // without one, or if it yields null, reload completes without querying.
            QueryBuilder<?, UUID> builder = this.createFilter();

            if (getSelectStatement() != null) {

                builder = (QueryBuilder<?, UUID>) getSelectStatement().select(builder);
            }

            if (builder == null) {

                return Completable.complete();
            }

            if (getFilterStatement() != null) {

                builder = (QueryBuilder<?, UUID>) getFilterStatement().filter(builder);
            }

            if (getSearchingStatement() != null) {

                builder = (QueryBuilder<?, UUID>) getSearchingStatement().search(builder);
            }

            if (getSortingStatement() != null) {

                builder = (QueryBuilder<?, UUID>) getSortingStatement().sort(builder);
            }

            if (getPaginationStatement() != null) {

                // Skip is set back to 0 before paginate is applied, undoing any advance left by
                // earlier loadMore calls.
                getPaginationStatement().setSkip(0);
                getPaginationStatement().paginate(builder);
            }

            if (getResultStatement() != null) {

                SubqueryJoinBuilder.of(builder).subquery();
                getResultStatement().result(builder);
            }

            // fetchObjects has already run by this point; the chained operators only schedule the
            // callbacks, which run on the main thread, where notifyDataSetChanged is called.
            return this.fetchObjects(builder, true).subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> {
                        if (getPaginationStatement() != null) {

                            getPaginationStatement().setSkip(0);
                        }
                    }).doOnComplete(() -> {
                        if (getPaginationStatement() != null) {

                            // After a successful reload, skip moves past the first page: with
                            // limit 20 it goes from 0 to 20, the value the next loadMore starts
                            // from.
                            getPaginationStatement().setSkip(getPaginationStatement().getSkip()
                                    + getPaginationStatement().getLimit());
                        }

                        notifyOnFetchCompleted(true);

                        if (notifyChanges) {

                            notifyDataSetChanged();
                        }
                    }).doOnError(this::notifyOnFetchError);
        }
        catch (Exception ex)
        {
            return Completable.error(ex);
        }
    }

    @Override
    public Completable loadMore()
    {
        // The item count is captured before the fetch replaces the cursor, so it marks where the
        // new rows begin.
        final int count = getItemCount();

        // Loading stops once a page has come back short. With limit 20, skip is 20 after reload;
        // if only 12 rows came back, 20 <= 12 fails and the call completes at once without a
        // query.
        if (getPaginationStatement() != null && getPaginationStatement().getSkip() <= count)
        {
            try
            {
                QueryBuilder<?, UUID> builder = this.createFilter();

                if (getSelectStatement() != null) {

                    builder = (QueryBuilder<?, UUID>) getSelectStatement().select(builder);
                }

                if (builder == null) {

                    return Completable.complete();
                }

                if (getFilterStatement() != null) {

                    builder = (QueryBuilder<?, UUID>) getFilterStatement().filter(builder);
                }

                if (getSearchingStatement() != null) {

                    builder = (QueryBuilder<?, UUID>) getSearchingStatement().search(builder);
                }

                if (getSortingStatement() != null) {

                    builder = (QueryBuilder<?, UUID>) getSortingStatement().sort(builder);
                }

                if (getPaginationStatement() != null) {

                    getPaginationStatement().paginate(builder);
                }

                if (getResultStatement() != null) {

                    SubqueryJoinBuilder.of(builder).subquery();
                    getResultStatement().result(builder);
                }

                return this.fetchObjects(builder, false).subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
                            if (getPaginationStatement() != null) {

                                getPaginationStatement().setSkip(getPaginationStatement().getSkip()
                                        + getPaginationStatement().getLimit());
                            }

                            // results now come from the new query, and rows beyond the old count
                            // are announced as inserted. For example, an old count of 20 and a new
                            // count of 35 gives notifyItemRangeInserted(20, 15); a count that did
                            // not grow sends nothing.
                            int current = getItemCount();

                            if (count < current) {

                                notifyItemRangeInserted(count, current - count);
                            }
                        });
            }
            catch (Exception ex)
            {
                return Completable.error(ex);
            }
        }
        else
        {
            return Completable.complete();
        }
    }

    @Override
    protected QueryBuilder<?, UUID> createFilter()
    {
        // Returns no builder, so the select statement must supply one for reload or loadMore to
        // query anything.
        return null;
    }

    @Override
    public List<OrmRawResult> getItemList()
    {
        // Each getItem call moves the shared cursor, so this copies every row eagerly and leaves
        // the cursor on the last row.
        List<OrmRawResult> productList = new OrmCollection<>(getItemCount());

        for (int i = 0; i < getItemCount(); i++) {

            productList.add(getItem(i));
        }

        return productList;
    }

    @Override
    public void release() {

        try {

            // Closes the statement and cursor from the last fetch; errors while closing are only
            // printed.
            if (stmt != null) {

                stmt.close();
                stmt = null;
            }

            if (cursor != null) {

                if (!cursor.isClosed()) cursor.close();

                cursor = null;
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }
}
