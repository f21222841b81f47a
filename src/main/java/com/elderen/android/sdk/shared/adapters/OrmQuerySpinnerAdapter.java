/*
 * Spinner adapter that, like the recycler variant, keeps an open ORMLite cursor over one table and
 * reads items from it row by row. fetchObjects prepares and runs the given query builder, storing
 * the prepared query, compiled statement and results, and getCount and getItem read from those
 * results. Item ids come from the items' hash codes, so getItemId maps the row first. release
 * hands back the connection and closes the statement.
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
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Sqlite ORMLite database orm objects spinner recycler adapter
 *
 * @param <T> Item type
 */
public class OrmQuerySpinnerAdapter<T extends OrmModel> extends OrmSpinnerAdapter<T, QueryBuilder<T,UUID>> {

    //
    // Private variables
    //

    private BaseDaoImpl<T, UUID> dao;

    /**
     * Column metadata used to match raw result columns to model fields.
     */
    private TableInfo<T,UUID> tableInfo;

    /**
     * Last prepared query; its statement type decides how getItem maps a row.
     */
    private PreparedQuery<T> query;

    /**
     * Cursor over the last query's rows; null before the first fetch, giving a count of 0.
     */
    private AndroidDatabaseResults results;

    /**
     * Read-only connection, held only while fetchObjects compiles and runs a query.
     */
    private DatabaseConnection connection;

    /**
     * Compiled statement behind results, closed on the next fetch or on release.
     */
    private CompiledStatement stmt;

    //
    // Public constructors
    //

    /**
     * Create new instance of orm spinner adapter
     *
     * @param context
     * @param clazz
     */
    public OrmQuerySpinnerAdapter(Context context, Class<T> clazz) {
        // Delegates using the shared ProjectHelper instance.
        this(context, clazz, ProjectHelper.instance());
    }

    /**
     * Create new instance of orm spinner adapter with custom project helper
     *
     * @param context
     * @param clazz
     * @param helper
     */
    public OrmQuerySpinnerAdapter(Context context, Class<T> clazz, ProjectHelper helper) {
        super(context, clazz);

        try {
            // A failed DAO lookup is printed and leaves dao and tableInfo null.
            dao = helper.getDao(clazz);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        if (dao != null) tableInfo = dao.getTableInfo();
    }

    //
    // Overrides
    //

    @Override
    public int getCount() {
        return (results != null) ? results.getCount() : 0;
    }

    @Override
    public T getItem(int index) {
        try {
            // A missing cursor or an index the cursor cannot reach yields a new empty model, e.g.
            // index 4 on a 2-row result.
            if (results == null || !results.moveAbsolute(index)) {
                return dao.createObjectInstance();
            }

            if (query.getType() == StatementBuilder.StatementType.SELECT) {
                return query.mapRow(results);
            } else if (query.getType() == StatementBuilder.StatementType.SELECT_RAW) {
                // Raw select rows are mapped column by column, skipping columns not in the table
                // and leaving null values unassigned.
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
                return null;
            }
        } catch (Exception exception) {
            // Read failures are printed and reported to Crashlytics, then fall through to the
            // empty-instance fallback.
            exception.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        try {
            if (dao != null) return dao.createObjectInstance();

            return null;
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int index) {
        // The id for a position is found by reading and mapping that row, so each call moves the
        // cursor.
        return getItemId(getItem(index));
    }

    @Override
    public long getItemId(T object) {
        // The item's int hash code, widened to long, is its id; a null item gets 0.
        return (object != null) ? object.hashCode() : 0;
    }

    @Override
    public long getItemPosition(T object) {
        // Position lookup is not supported here; every call throws.
        throw new UnsupportedOperationException("getItemPosition not supported for query adapter.");
    }

    @Override
    protected QueryBuilder<T,UUID> createFilter() {
        // A plain query builder on the DAO, without the subquery wrapper used by the recycler
        // variant.
        return dao.queryBuilder();
    }

    @Override
    protected Completable fetchObjects(QueryBuilder<T, UUID> builder, boolean update) throws Exception {
        try {
            // Preparing first means a builder error returns an error Completable before the
            // statement is touched.
            query = builder.prepare();

            //
            // Release statement
            //

            if (stmt != null) {
                stmt.close();
            }

            //
            // Connect if not connected
            //

            if (connection == null || connection.isClosed()) {
                // A read-only connection for this table is taken from the DAO's connection source.
                connection = dao.getConnectionSource().getReadOnlyConnection(tableInfo.getTableName());
            }

            stmt    = query.compile(connection, query.getType());
            results = (AndroidDatabaseResults) stmt.runQuery(dao.getObjectCache());
        } catch (Exception exception) {
            return Completable.error(exception);
        } finally {
            //
            // Disconnect if connected
            //

            if (connection != null) {
                // The connection is handed back on success and failure alike, then cleared.
                if (!connection.isClosed()) {
                    dao.getConnectionSource().releaseConnection(connection);
                }

                connection = null;
            }
        }

        // The query has already run; the Completable only signals completion on the main thread.
        return Completable.complete()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void release() {
        // Hands back the connection, then closes the statement; exceptions are printed and
        // swallowed.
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
            // Release statement
            //

            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
