/*
 * Shows the rows of one ORMLite table in a RecyclerView by keeping an open database cursor instead
 * of a list of objects. reload and loadMore build a QueryBuilder from the inherited select,
 * filter, search, sort, pagination and result statements, and fetchObjects compiles and runs it,
 * storing the prepared query, compiled statement and results. getItemCount and getItem then read
 * straight from that cursor, mapping one row at a time into a model. The query runs when
 * fetchObjects is called, not when its Completable is subscribed, and the pagination skip advances
 * only on completion.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sqlite ORMLite database orm objects recycler adapter
 *
 * @param <T> Item type
 */
public class OrmQueryRecyclerAdapter<T extends OrmModel> extends OrmRecyclerAdapter<T,QueryBuilder<T,UUID>> {

    //
    // Private variables
    //

    private BaseDaoImpl<T, UUID> dao;

    /**
     * Column metadata of the table, used by getItem to match raw result columns to model fields.
     */
    private TableInfo<T,UUID> tableInfo;

    /**
     * Last prepared query; its statement type decides how getItem maps a row.
     */
    private PreparedQuery<T> query;

    /**
     * Cursor over the last query's rows; null before the first fetch and after release, in which
     * case the count is 0.
     */
    private AndroidDatabaseResults results;

    /**
     * Read-only connection held only while a query is compiled and run; fetchObjects hands it back
     * and clears it in its finally block.
     */
    private DatabaseConnection connection;

    /**
     * Compiled statement behind results, kept until the next fetch or release closes it.
     */
    private CompiledStatement stmt;

    //
    // Public constructors
    //

    /**
     * Create new instance of orm recycler adapter with custom project helper
     *
     * @param context
     * @param clazz
     * @param helper
     */
    public OrmQueryRecyclerAdapter(Context context, Class<T> clazz, ClientHelper helper) {
        super(context, clazz);

        // If getDao throws, the exception is printed and swallowed, leaving dao and tableInfo
        // null.
        try {
            dao = helper.getDao(clazz);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        if (dao != null) tableInfo = dao.getTableInfo();
    }

    /**
     * Create new instance of orm recycler adapter
     *
     * @param context
     * @param clazz
     */
    public OrmQueryRecyclerAdapter(Context context, Class<T> clazz) {
        super(context, clazz);

        // Same as the other constructor, but the DAO comes from the shared ProjectHelper instance.
        ProjectHelper helper = ProjectHelper.instance();

        try {
            dao = helper.getDao(clazz);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        if (dao != null) tableInfo = dao.getTableInfo();
    }

    //
    // Public
    //

    /**
     * Get the database access object
     *
     * @return database access object
     */
    public BaseDaoImpl<T, UUID> getDao() {
        return dao;
    }

    //
    // Overrides
    //

    @Override
    public int getItemCount() {
        // The count is the cursor's row count, so it changes only when fetchObjects replaces
        // results.
        return (results != null) ? results.getCount() : 0;
    }

    @Override
    public T getItem(int index) {
        try {
            // A missing cursor or an index the cursor cannot move to yields a new empty model
            // rather than null, e.g. index 5 on a 3-row result.
            if (results == null || !results.moveAbsolute(index)) {
                return dao.createObjectInstance();
            }

            // A plain SELECT maps the current row with ORMLite's own row mapper.
            if (query.getType() == StatementBuilder.StatementType.SELECT) {
                return query.mapRow(results);
            } else if (query.getType() == StatementBuilder.StatementType.SELECT_RAW) {
                // For a raw select, columns are matched by name against the table and columns not
                // in the table are skipped; values go through the field's data persister, or else
                // are converted from the column string, and null values leave the field at its
                // default.
                String[] names  = results.getColumnNames();
                T        object = dao.createObjectInstance();

                for (int i = 0; i < names.length; i++) {
                    String name = names[i];

                    if (tableInfo.hasColumnName(name)) {
                        FieldType type      = tableInfo.getFieldTypeByColumnName(name);
                        DataPersister persister = type.getDataPersister();

                        Object value;

                        if (persister != null) {
                            value = persister.resultToJava(type, results, i);
                        } else {
                            value = type.convertStringToJavaField(results.getString(i), i);
                        }

                        if (value != null) {
                            type.assignField(dao.getConnectionSource(), object, value, false, null);
                        }
                    }
                }

                return object;
            } else {
                // Any other statement type produces no item.
                return null;
            }
        } catch (Exception exception) {
            // Any failure while reading is printed and reported to Crashlytics, then falls through
            // to the fallback below.
            exception.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        try {
            // Fallback: a new empty instance, or null when the DAO was never obtained.
            if (dao != null) return dao.createObjectInstance();

            return null;
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemPosition(T object) {
        // Looking up an object's position is not supported by this adapter; every call throws.
        throw new UnsupportedOperationException("getItemPosition not supported for query adapter.");
    }

    @Override
    protected QueryBuilder<T,UUID> createFilter() {
        // Each reload or load-more starts from a fresh query builder on the DAO, passed through
        // SubqueryJoinBuilder.of.
        return SubqueryJoinBuilder.of(dao.queryBuilder());
    }

    @Override
    protected Completable fetchObjects(QueryBuilder<T, UUID> builder, boolean showLoader) throws Exception {
        try {
            // Preparing first means a builder error returns an error Completable while the
            // previous results stay open and readable.
            query = builder.prepare();

            //
            // Release results
            //

            if (results != null) {
                // The previous cursor and statement are closed before the new query runs, so items
                // read afterwards come only from the new results.
                results.close();
                results = null;
            }

            //
            // Release statement
            //

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            //
            // Connect if not connected
            //

            if (connection == null || connection.isClosed()) {
                // A read-only connection for this table is taken from the DAO's connection source.
                connection = dao.getConnectionSource().getReadOnlyConnection(tableInfo.getTableName());
            }

            stmt    = query.compile(connection, query.getType());
            // Running the query through the DAO's object cache yields the Android cursor wrapper
            // that getItem reads from.
            results = (AndroidDatabaseResults) stmt.runQuery(dao.getObjectCache());
        } catch (Exception exception) {
            return Completable.error(exception);
        } finally {
            //
            // Disconnect if connected
            //

            if (connection != null) {
                // The connection is handed back on both success and failure, and the field is
                // cleared so the next fetch acquires a new one.
                if (!connection.isClosed()) {
                    dao.getConnectionSource().releaseConnection(connection);
                }

                connection = null;
            }
        }

        // The query has already run here; the returned Completable only signals completion,
        // delivered on the main thread.
        return Completable.complete()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable reload() {
        // Reloading through this overload always notifies a data set change.
        return reload(true);
    }

    @Override
    public Completable reload(boolean notifyChange) {
        try {
            // Reset pagination skip before the query is built
            if (getPaginationStatement() != null)
                getPaginationStatement().setSkip(0L);

            // Statements apply in a fixed order: select, filter, search, sort, pagination, result;
            // a select statement returning null ends the load with an immediate completion, so no
            // query runs and none of the completion callbacks fire.
            QueryBuilder<T, UUID> builder = createFilter();

            // Apply select statement
            if (getSelectStatement() != null)
                builder = getSelectStatement().select(builder);

            // Check the select statement do not prevent to load objects
            if (builder == null) return Completable.complete();

            // Apply filter statement
            if (getFilterStatement() != null)
                builder = getFilterStatement().filter(builder);

            // Apply search statement
            if (getSearchingStatement() != null)
                builder = getSearchingStatement().search(builder);

            // Apply sort statement
            if (getSortingStatement() != null)
                builder = getSortingStatement().sort(builder);

            // Apply pagination statement
            if (getPaginationStatement() != null)
                getPaginationStatement().paginate(builder);

            // Apply result statement
            if (getResultStatement() != null) {
                // The subquery call on the builder comes before the result statement is applied.
                SubqueryJoinBuilder.of(builder).subquery();
                getResultStatement().result(builder);
            }

            // Skip is reset to 0 before building and on subscribe, then advanced by one limit on completion. With
            // limit 20, a completed reload leaves skip at 20.
            return fetchObjects(builder, true)
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((subscription) -> {
                        // Reset pagination skip
                        if (getPaginationStatement() != null)
                            getPaginationStatement().setSkip(0L);
                    })
                    .doOnComplete(() -> {
                        // Update pagination skip
                        if (getPaginationStatement() != null) {
                            OrmPaginationStatement<QueryBuilder<T, UUID>> statement =
                                    getPaginationStatement();
                            statement.setSkip(statement.getSkip()  + statement.getLimit());
                        }

                        // Listeners hear about the completed fetch before notifyDataSetChanged
                        // runs; with notifyChange false the caller must refresh the view itself.
                        notifyOnFetchCompleted(true);

                        if (notifyChange) notifyDataSetChanged();
                    })
                    .doOnError(this::notifyOnFetchError);
        } catch (Exception exception) {
            return Completable.error(exception);
        }
    }

    @Override
    public Completable loadMore() {
        // The count before loading is captured so that newly added rows can be reported as an
        // inserted range.
        int count = getItemCount();

        // More rows are requested only when pagination is set and skip does not exceed the current
        // count; after a reload with limit 20 and 20 rows, skip 20 <= 20 allows loading, while
        // with 12 rows skip 20 > 12 returns an empty completion.
        if (getPaginationStatement() != null &&
                getPaginationStatement().getSkip() <= count) {
            try {
                // Get query builder
                QueryBuilder<T, UUID> builder = createFilter();

                // Apply select statement
                if (getSelectStatement() != null)
                    builder = getSelectStatement().select(builder);

                // Check the select statement do not prevent to load objects
                if (builder == null) return Completable.complete();

                // Apply filter statement
                if (getFilterStatement() != null)
                    builder = getFilterStatement().filter(builder);

                // Apply search statement
                if (getSearchingStatement() != null)
                    builder = getSearchingStatement().search(builder);

                // Apply sort statement
                if (getSortingStatement() != null)
                    builder = getSortingStatement().sort(builder);

                // Apply pagination statement
                if (getPaginationStatement() != null)
                    getPaginationStatement().paginate(builder);

                // Apply result statement
                if (getResultStatement() != null) {
                    SubqueryJoinBuilder.of(builder).subquery();
                    getResultStatement().result(builder);
                }

                // Unlike reload, this path does not reset skip on subscribe and calls neither
                // notifyOnFetchCompleted nor notifyOnFetchError.
                return fetchObjects(builder, false)
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> {
                            // Update pagination skip
                            if (getPaginationStatement() != null) {
                                OrmPaginationStatement<QueryBuilder<T, UUID>> statement =
                                        getPaginationStatement();
                                statement.setSkip(statement.getSkip()  + statement.getLimit());
                            }

                            // Notify adapter
                            int updated = getItemCount();
                            // Only growth is reported: if the count went from 20 to 35, positions
                            // 20 to 34 are announced as inserted; an equal or smaller count sends
                            // no notification.
                            if (count < updated)
                                notifyItemRangeInserted(count, updated - count);
                        });
            } catch (Exception exception) {
                return Completable.error(exception);
            }
        }

        return Completable.complete();
    }

    @Override
    public List<T> getItemList() {
        // Builds the list by reading every row through getItem, so each call walks the whole
        // cursor and unreadable rows appear as empty instances.
        List<T> objects = new ArrayList<>(getItemCount());

        for (int i = 0; i < getItemCount(); i++) {
            objects.add(getItem(i));
        }

        return objects;
    }

    @Override
    public void release() {
        // Hands back the connection, then closes the cursor and the statement; an exception is
        // printed and skips the remaining steps.
        try {
            //
            // Disconnect if connected
            //

            if (connection != null) {
                if (!connection.isClosed()) {
                    dao.getConnectionSource().releaseConnection(connection);
                }

                connection = null;
            }


            //
            // Release results
            //

            if (results != null) {
                results.close();
                results = null;
            }

            //
            // Release statement
            //

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
