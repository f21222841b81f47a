/*
 * Merges rows from several OrmQueryRecyclerAdapter sources into one RecyclerView list with a
 * single raw SQL UNION ALL query. setAdapters wraps each source in a UnionSpecItem. On each fetch,
 * UnionSpec.build prepares every source's query, lines up their columns so every SELECT has the
 * same width, and appends this adapter's ORDER BY. fetchObjects runs that SQL on a read-only
 * connection off the main thread, then swaps in the new cursor on the main thread. getItem reads a
 * row's first column to find its source and rebuilds a model from the column positions that build
 * recorded.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SubqueryJoinBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.stmt.query.OrderBy;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The filter type comes from the base class, but createFilter returns null and fetchObjects
 * ignores its filter, so the rows are driven only by unionSpec.
 */
public class OrmUnionQueryRecyclerAdapter extends OrmRecyclerAdapter<OrmModel, QueryBuilder<OrmModel, UUID>> {

    /**
     * Opened on the first fetch and reused while it stays open; release hands it back to the
     * connection source.
     */
    private DatabaseConnection connection;
    private CompiledStatement stmt;
    private Cursor cursor;
    /**
     * stmt, results and cursor are replaced together on the main thread, and cursor is the raw
     * cursor of results.
     */
    private AndroidDatabaseResults results;
    private ClientHelper clientHelper;

    /**
     * Replaced wholesale by setAdapters.
     */
    private UnionSpec unionSpec;
    /**
     * orderBy appends to this list, and every build emits all entries in insertion order.
     */
    private List<OrderBy> orderByList;


    /**
     * Per-source state: the source's dao and model class, and after build its prepared statement,
     * its result columns in order, a lookup by column name, and a map from output column position
     * (not counting the leading union_spec_item column) to field type.
     */
    public class UnionSpecItem<T extends OrmModel> {
        private OrmQueryRecyclerAdapter<T> adapter;
        private ModelDao<T> modelDao;
        private Class<T> modelClass;
        private List<FieldType> fieldTypeList;
        private MappedPreparedStmt<T, UUID> preparedStmt;
        private Map<String, FieldType> fieldTypeMapByColumnName;
        private Map<Integer, FieldType> fieldTypeMapByPosition;

        public UnionSpecItem(OrmQueryRecyclerAdapter<T> adapter) {
            this.adapter = adapter;
            this.modelClass = adapter.getDataClass();
            // Unchecked cast of the source adapter's dao to the model's dao type.
            this.modelDao = (ModelDao<T>) adapter.getDao();
        }

        public Class<T> getModelClass() {
            return modelClass;
        }

        public ModelDao<T> getModelDao() {
            return modelDao;
        }

        private void build(int position) throws Exception {
            // Clauses are layered in this order: the source's select, this adapter's select, the
            // source's search, this adapter's search, the source's sort, then the source's result
            // statement.
            QueryBuilder queryBuilder = SubqueryJoinBuilder.of(modelDao.queryBuilder());
            if(adapter.getSelectStatement() != null) queryBuilder = adapter.getSelectStatement().select(queryBuilder);
            if(getSelectStatement() != null) queryBuilder = getSelectStatement().select(queryBuilder);
            if(adapter.getSearchingStatement() != null) queryBuilder = adapter.getSearchingStatement().search(queryBuilder);
            if(getSearchingStatement() != null) queryBuilder = getSearchingStatement().search(queryBuilder);
            if(adapter.getSortingStatement() != null) queryBuilder = adapter.getSortingStatement().sort(queryBuilder);
            if(adapter.getResultStatement() != null) {
                SubqueryJoinBuilder.of(queryBuilder).subquery();
                adapter.getResultStatement().result(queryBuilder);
            }
            // The prepared SQL text is later embedded as the inner FROM subquery of this item's
            // SELECT.
            preparedStmt = (MappedPreparedStmt<T, UUID>) queryBuilder.prepare();

            // The column lists are rebuilt on every build; fieldTypeMapByPosition is only
            // allocated here and is filled by UnionSpec.build.
            fieldTypeList = new ArrayList<>();
            fieldTypeMapByPosition = new LinkedHashMap<>(OrmHelper.getResultsFieldTypes(preparedStmt).length);
            fieldTypeMapByColumnName = new LinkedHashMap<>(OrmHelper.getResultsFieldTypes(preparedStmt).length);
            for(FieldType fieldType : OrmHelper.getResultsFieldTypes(preparedStmt)){
                fieldTypeList.add(fieldType);
                fieldTypeMapByColumnName.put(fieldType.getColumnName(), fieldType);
            }
        }

        public Collection<FieldType> getFieldTypes(){
            return fieldTypeList;
        }

        public FieldType getFieldType(String columnName){
            return fieldTypeMapByColumnName.get(columnName);
        }

        public int getFieldCount(){
            return fieldTypeList.size();
        }
    }

    /**
     * Holds the items in order, plus a SparseArray keyed by each item's absolute hash code, which
     * is the same value written into the union_spec_item column, so a result row can be mapped
     * back to its item.
     */
    public class UnionSpec {
        private List<UnionSpecItem<? extends OrmModel>> unionSpecItemList;
        private SparseArray<UnionSpecItem<? extends OrmModel>> unionSpecItemByHashCode;

        public UnionSpec() {
            unionSpecItemList = new ArrayList<>();
            unionSpecItemByHashCode = new SparseArray<>();
        }

        public <T extends OrmModel> void addItem(UnionSpecItem<T> unionSpecItem){
            unionSpecItemList.add(unionSpecItem);
            // The key matches the value build writes into the union_spec_item column.
            unionSpecItemByHashCode.put(Math.abs(unionSpecItem.hashCode()), unionSpecItem);
        }

        public <T extends OrmModel> boolean removeItem(UnionSpecItem<T> unionSpecItem){
            boolean removed = unionSpecItemList.remove(unionSpecItem);
            unionSpecItemByHashCode.remove(Math.abs(unionSpecItem.hashCode()));
            return removed;
        }

        public <T extends OrmModel> UnionSpecItem<T> getItem(int position){
            // The argument is the hash-code key read from a row's first column, not a list index.
            return (UnionSpecItem<T>) unionSpecItemByHashCode.get(position);
        }

        /**
         * A first pass prepares each item and narrows the set of column names to those shared by
         * all items; a second pass writes one SELECT per item, and the SELECTs are joined with
         * UNION ALL.
         */
        public String build() {
            Set<String> intersection = null;
            try {
                int position = 0;
                for(UnionSpecItem<? extends OrmModel> unionSpecItem : unionSpecItemList){
                    unionSpecItem.build(position);
                    position += unionSpecItem.getFieldCount();
                    if(intersection == null) {
                        // The first item's column names seed the set, and Guava's
                        // Sets.intersection then narrows it to the names found in each further
                        // item.
                        intersection = unionSpecItem.fieldTypeMapByColumnName.keySet();
                    }
                    else {
                        intersection = Sets.intersection(intersection, unionSpecItem.fieldTypeMapByColumnName.keySet());
                    }
                }
            } catch (Exception ex){
                throw new RuntimeException(ex);
            }
            // With no items the set stays null, so an empty set is used instead.
            if(intersection == null) intersection = new HashSet<>();
            List<String> orStatementList = new ArrayList<>();
            // Example: if A has id, name, age and B has id, name, city, the shared columns are id
            // and name. A selects id, name, age AS spec_A_age, NULL AS spec_B_city, and B selects
            // id, name, NULL, city AS spec_B_city. Every SELECT has the same width and order,
            // which UNION ALL needs.
            for(int i = 0; i < unionSpecItemList.size(); i++) {
                List<String> values = new ArrayList<>();
                UnionSpecItem<? extends OrmModel> unionSpecItem = unionSpecItemList.get(i);
                for(String columnName : intersection){
                    values.add(String.format(Locale.getDefault(), "%1$s AS %1$s", columnName));
                    // Records the 0-based index in values, and getItem adds 1 to it to step over
                    // the union_spec_item column; in the example, B's city is recorded at 3.
                    unionSpecItem.fieldTypeMapByPosition.put(values.size() - 1, unionSpecItem.getFieldType(columnName));
                }
                // Columns not shared by all items: own columns are aliased, columns of the other items are filled with NULL
                for(int j = 0; j < unionSpecItemList.size(); j++) {
                    // Items before i contribute bare NULLs, one per column they do not share; the
                    // column names in the result come from the first SELECT.
                    if (i > j) {
                        int count = 0;
                        List<FieldType> fieldTypeList = (List<FieldType>) unionSpecItemList.get(j).getFieldTypes();
                        for (FieldType fieldType : fieldTypeList) {
                            if (!intersection.contains(fieldType.getColumnName())) count++;
                        }
                        values.addAll(Collections.nCopies(count, "NULL"));
                    } else if (i == j) {
                        List<FieldType> fieldTypeList = (List<FieldType>) unionSpecItem.getFieldTypes();
                        for (FieldType fieldType : fieldTypeList) {
                            if (!intersection.contains(fieldType.getColumnName())) {
                                values.add(String.format(Locale.US, "%2$s AS spec_%1$d_%2$s",
                                        Math.abs(unionSpecItem.hashCode()), fieldType.getColumnName()));
                                unionSpecItem.fieldTypeMapByPosition.put(values.size() - 1, fieldType);
                            }
                        }
                    } else {
                        // unionSpecItem briefly points at item j to read its hash and columns, and
                        // is reset to item i below because the SELECT built afterwards must use
                        // item i.
                        unionSpecItem = unionSpecItemList.get(j);
                        List<FieldType> fieldTypeList = (List<FieldType>) unionSpecItem.getFieldTypes();
                        for (FieldType fieldType : fieldTypeList) {
                            if (!intersection.contains(fieldType.getColumnName())) {
                                values.add(String.format(Locale.US, " NULL AS spec_%1$d_%2$s",
                                        Math.abs(unionSpecItem.hashCode()), fieldType.getColumnName()));
                            }
                        }
                        unionSpecItem = unionSpecItemList.get(i);
                    }
                }
                // The leading column carries the item's absolute hash, and the item's prepared
                // query is wrapped as a subquery.
                orStatementList.add(String.format(Locale.US, "SELECT %d AS union_spec_item, %s FROM (%s)", Math.abs(unionSpecItem.hashCode()),
                        Joiner.on(",").join(values), unionSpecItem.preparedStmt.getStatement()));
            }
            String sql = Joiner.on(" UNION ALL ").join(orStatementList);
            // The ordering applies to the whole union, so column names must match the output names
            // set by the first SELECT; raw SQL entries are used verbatim.
            if(!orderByList.isEmpty()){
                List<String> statements = new ArrayList<>();
                for(OrderBy orderBy : orderByList){
                    if(orderBy.getRawSql() == null)
                        statements.add(String.format(Locale.getDefault(), "%s %s", orderBy.getColumnName(),
                                orderBy.isAscending() ? "ASC" : "DESC"));
                    else {
                        statements.add(orderBy.getRawSql());
                    }
                }
                sql += String.format(Locale.getDefault(), " ORDER BY %s", Joiner.on(",").join(statements));
            }
            return sql;
        }
    }

    public OrmUnionQueryRecyclerAdapter(Context context){
        // Uses the project-wide ClientHelper for database access.
        this(context, ProjectHelper.instance());
    }

    public OrmUnionQueryRecyclerAdapter(Context context, ClientHelper clientHelper) {
        super(context, OrmModel.class);
        this.clientHelper = clientHelper;

        unionSpec = new UnionSpec();
        orderByList = new ArrayList<>();
    }

    public void setAdapters(OrmQueryRecyclerAdapter<? extends OrmModel>[] adapters){
        // Replaces the spec even when the array is null or empty, which leaves no sources; changes
        // take effect at the next fetch.
        unionSpec = new UnionSpec();
        if(adapters != null && adapters.length > 0) {
           for(OrmQueryRecyclerAdapter<? extends OrmModel> adapter : adapters){
               UnionSpecItem<? extends OrmModel> unionSpecItem = new UnionSpecItem<>(adapter);
               unionSpec.addItem(unionSpecItem);
            }
        }
    }

    public void orderBy(OrderBy orderBy){
        orderByList.add(orderBy);
    }

    @Override
    public int getItemCount() {
        // Reports 0 until the first fetch has installed results.
        return results != null ? results.getCount() : 0;
    }

    @Override
    protected QueryBuilder<OrmModel, UUID> createFilter() {
        return null;
    }

    @Override
    public long getItemPosition(OrmModel item) {
        return 0;
    }

    @Override
    protected Completable fetchObjects(QueryBuilder<OrmModel, UUID> filter, boolean reset) throws Exception {
        return Completable.create(emitter -> {
            try {
                // The previous cursor and statement are closed on the main thread once the new
                // results have replaced them.
                String statement = unionSpec.build();
                if (connection == null || connection.isClosed())
                    connection = clientHelper.getDatabaseHelper().getConnectionSource().getReadOnlyConnection(null);
                // Compiled as a raw select with no argument field types.
                CompiledStatement newStmt = connection.compileStatement(statement, StatementBuilder.StatementType.SELECT_RAW,
                        null, 0, false);
                AndroidDatabaseResults newResults = (AndroidDatabaseResults) newStmt.runQuery(null);
                // The swap is posted to the main thread, where RecyclerView reads items, so
                // getItem and getItemCount never see a cursor that is being replaced.
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    try {
                        Cursor oldCursor = cursor;
                        CompiledStatement oldStmt = stmt;
                        stmt = newStmt;
                        results = newResults;
                        cursor = newResults.getRawCursor();
                        if (oldCursor != null && !oldCursor.isClosed()) oldCursor.close();
                        if (oldStmt != null) oldStmt.close();
                        // Completion is signalled only after the swap, so the doOnComplete
                        // handlers read the new count.
                        emitter.onComplete();
                    } catch (Exception ex) {
                        emitter.onError(ex);
                    }
                });
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        })
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable reload() {
        return reload(true);
    }

    @Override
    public Completable reload(boolean notifyOnComplete) {
        // Unlike the base class, it skips createFilter and the select and pagination statements
        // and goes straight to fetchObjects.
        return Completable.create(emitter -> {
            try {
                fetchObjects(null, true).subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onError(e);
                    }
                });
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        })
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
            if(getPaginationStatement() != null) getPaginationStatement().setSkip(0L);
            // Fetch listeners hear the start, completion or error of each reload, with true
            // marking a reload.
            notifyOnFetchSubscribe(true);
        })
        .doOnComplete(() -> {
            if(getPaginationStatement() != null)
                getPaginationStatement().setSkip(getPaginationStatement().getSkip() + getPaginationStatement().getLimit());
            notifyOnFetchCompleted(true);
            if(notifyOnComplete) {
                notifyDataSetChanged();
            }
        })
        .doOnError(this::notifyOnFetchError);
    }

    @Override
    public Completable loadMore() {
        // The count is captured when loadMore is called, for the early exit and the insertion
        // range.
        int count = getItemCount();
        return Completable.create(emitter -> {
            // Example: with limit 20, skip reaches 40 after two loads, and if only 25 rows are
            // held then 40 > 25, so it completes without a query.
            if (getPaginationStatement() == null || (getPaginationStatement().getSkip() > count)) {
                emitter.onComplete();
                return;
            }

            try {
                fetchObjects(null, false).subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onError(e);
                    }
                });
            }
            catch (Exception ex){
                emitter.onError(ex);
            }
        })
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> notifyOnFetchSubscribe(false))
        .doOnComplete(() -> {
            if(getPaginationStatement() != null) getPaginationStatement().setSkip(getPaginationStatement().getSkip() + getPaginationStatement().getLimit());
            notifyOnFetchCompleted(false);
            int newCount = getItemCount();
            // Example: old count 20 and new count 35 give notifyItemRangeInserted(20, 15); a
            // shrinking count notifies nothing.
            if (count < newCount) notifyItemRangeInserted(count, newCount - count);
        })
        .doOnError(this::notifyOnFetchError);
    }

    @Override
    public List<OrmModel> getItemList() {
        // Builds a fresh model for every row through getItem.
        List<OrmModel> itemList = new ArrayList<>();
        for(int i = 0; i < getItemCount(); i++){
            itemList.add(getItem(i));
        }
        return itemList;
    }

    @Override
    public OrmModel getItem(int position) {
        OrmModel item = null;
        // results must already be set by a completed fetch; a position the cursor cannot move to
        // yields null.
        if(results.moveAbsolute(position)){
            try {
                // The first column holds the hash code of the union item the row comes from
                int unionSpecItemHashCode = results.getInt(0);
                UnionSpecItem<? extends OrmModel> unionSpecItem = unionSpec.getItem(unionSpecItemHashCode);
                if(unionSpecItem != null){
                    // The model is created through the source's dao, so its type matches the row's
                    // source.
                    item = unionSpecItem.getModelDao().createObjectInstance();
                    for(Map.Entry<Integer, FieldType> fieldTypeEntry : unionSpecItem.fieldTypeMapByPosition.entrySet()){
                        FieldType fieldType = fieldTypeEntry.getValue();
                        DataPersister dataPersister = fieldType.getDataPersister();
                        // The index is shifted by 1 past union_spec_item. A data persister
                        // converts the value when the field has one, and otherwise the column is
                        // read as a string and converted.
                        Object rawObject = dataPersister != null ? dataPersister.resultToJava(fieldType, results, fieldTypeEntry.getKey() + 1) :
                                fieldType.convertStringToJavaField(results.getString(fieldTypeEntry.getKey() + 1), fieldTypeEntry.getKey() + 1);
                        // Null column values are skipped, leaving the field at the model's
                        // default.
                        if(rawObject != null){
                            fieldType.assignField(clientHelper.getDatabaseHelper().getConnectionSource(), item, rawObject, false, null);
                        }
                    }
                }
            } catch (SQLException se){
                // SQL errors are printed, and the item is returned as far as it was filled, or
                // null.
                se.printStackTrace();
            }
        }
        return item;
    }


    @Override
    public void release() {
        // Returns the connection to the connection source and closes the cursor and statement; any
        // exception is printed rather than propagated.
        try {
            if (connection != null) {
                if (!connection.isClosed()) {
                    clientHelper.getDatabaseHelper().getConnectionSource().releaseConnection(connection);
                }
                connection = null;
            }
            if (cursor != null) {
                if (!cursor.isClosed()) cursor.close();
                cursor = null;
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
