/*
 * Pulls accumulation-register rows from the server into the local database, and refuses bulk
 * upserts and deletes. synchronize runs two paged server-side aggregations. First it groups
 * movements by their dimension fields into summed AGGREGATED rows: the older movements, or all of
 * them when there is no storage window. Then, with a storage window, it fetches the newer raw
 * movements grouped by owner. Both phases stream JSON responses into one shared buffer that is
 * flushed to the DAO every 500 rows, and on incremental runs the matching local rows are deleted
 * before each insert. The sync timestamps are read from SharedPreferences but not written here,
 * and balance posts a period and a serialized filter to the repository's balance call.
 */
package com.elderen.android.sdk.core.controllers.core;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterAggregate;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.SafeRunnable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import org.joda.time.DateTime;

abstract public class AccumulationRegisterController<T extends OrmAccumulationRegister> extends RegisterController<T> {
    /**
     * Number of deserialized records buffered before a DAO flush. Both flush runnables insert and
     * clear the buffer at this size, so memory use stays bounded whatever the server page size is.
     */
    private static final int CACHE_LIMIT = 500;

    public AccumulationRegisterController(ClientHelper clientHelper, Class<T> modelClass,
                                          AccumulationRegisterDao<T> dao,
                                          AccumulationRegisterRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public long synchronize(final DateTime currentDateTime) throws Exception {
        // Counts every row received in both phases, aggregated groups and raw records alike, and
        // is the method's result. It stays 0 when the repository or the DAO is missing.
        long size = 0;
        if ((getRepository() != null) && (getDao() != null)) {
            // Buffer shared by the response loops and both flush runnables. Each flush clears it
            // in finally, so it is empty again even when the insert throws.
            final List<T> records = new ArrayList<>(CACHE_LIMIT);

            final JsonParser parser = new JsonParser();
            final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class,
                    new DateTimeTypeAdapter().nullSafe()).create();
            final AccumulationRegisterDao dao = (AccumulationRegisterDao<T>) getDao();
            @SuppressWarnings("rawtypes")
            final OrmRegisterConverter converter = (OrmRegisterConverter) getRepository().getConverter();

            final SharedPreferences preferences = ProjectHelper.instance().getPreferences();

            // -1 means nothing was ever stored under this class-name key. 0 and positive values
            // select the sync mode computed below.
            final long lastSyncAt = preferences.getLong(getRepository().getClassName() + ".lastSyncAt",
                    -1);
            final long lastFullSyncAt = preferences.getLong(getRepository().getClassName() + ".lastFullSyncAt",
                    -1);

            final List<FieldType> dimensionFields = new ArrayList<>();
            final List<FieldType> resourceFields = new ArrayList<>();

            // Only fields whose Property annotation has standart false are sorted. dimension wins
            // when both flags are set, and a field with neither flag is ignored. Dimensions become
            // group keys and delete criteria, while resources are summed.
            for (final FieldType fieldType : getDao().getTableInfo().getFieldTypes()) {
                final Property property = fieldType.getField().getAnnotation(Property.class);
                if (property == null) continue;
                if (!property.standart()) {
                    if (property.dimension()) {
                        dimensionFields.add(fieldType);
                    } else if (property.resource()) {
                        resourceFields.add(fieldType);
                    }
                }
            }

            final int storageDays = dao.getNumberOfDaysOfStorageRecordsByOwner();

            final DateTime maxMovementsDateTime;
            // The cutoff is the end of the day storageDays before the last full sync, or before
            // now if no full sync is stored. For example, a last full sync on day D at 10:00 with
            // storageDays 3 gives day D−3 at 23:59:59.000.
            if (lastFullSyncAt > 0) {
                maxMovementsDateTime = new DateTime(lastFullSyncAt).minusDays(storageDays).withTime(23, 59, 59, 0);
            } else {
                maxMovementsDateTime = currentDateTime.minusDays(storageDays).withTime(23, 59, 59, 0);
            }

            // Three-way mode: -1 when no sync time is stored, 0 when it is stored as 0, and 1 for
            // a real timestamp. Only 1 enables the local purge and the updatedAt filters below.
            final int fullSync = lastSyncAt < 0 ? -1 : (lastSyncAt == 0 ? 0 : 1);

            // On an incremental run with a storage window, local ORDINARY rows up to the cutoff
            // are deleted, because the first phase brings that span back as AGGREGATED rows.
            if ((fullSync > 0) && (storageDays > 0)) {
                final DeleteBuilder deleteBuilder = dao.deleteBuilder();
                final Where where = deleteBuilder.where();
                where.eq("record_type", OrmAccumulationRegister.RecordType.ORDINARY);
                where.and();
                where.le("period", maxMovementsDateTime);
                deleteBuilder.delete();
            }

            // Flush for the aggregated phase. On incremental runs each buffered row first deletes
            // the local rows whose dimension columns all equal its own, so an updated group
            // replaces its old row instead of adding a second one. Then the whole buffer is
            // inserted in one create call, and any error is printed and rethrown.
            final SafeRunnable cacheOperation = new SafeRunnable() {
                @Override
                public void run() throws SQLException {
                    try {
                        if (lastSyncAt > 0) {
                            for (final T record : records) {
                                final DeleteBuilder deleteBuilder = dao.deleteBuilder();
                                final Where where = deleteBuilder.where();
                                for (final FieldType fieldType : dimensionFields) {
                                    Object value = fieldType.extractJavaFieldValue(record);
                                    // A null dimension must match with IS NULL, because an
                                    // equality test against NULL matches no row.
                                    if (value == null) {
                                        where.isNull(fieldType.getColumnName());
                                    } else {
                                        // Model-reference dimensions are compared as a UUID parsed
                                        // from the value's string form. Other values go through a
                                        // SelectArg so they are bound as parameters.
                                        if (OrmModel.class.isAssignableFrom(fieldType.getType())) {
                                            value = UUID.fromString(value.toString());
                                            where.eq(fieldType.getColumnName(), value);
                                        } else {
                                            where.eq(fieldType.getColumnName(), new SelectArg(value));
                                        }
                                    }
                                    // Puts AND only between consecutive dimensions: with
                                    // dimensions A and B this yields A = ? AND B = ?, with no
                                    // trailing and().
                                    if (dimensionFields.indexOf(fieldType) < dimensionFields.size() - 1) {
                                        where.and();
                                    }
                                }
                                deleteBuilder.delete();
                            }
                        }
                        dao.create(records);
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        records.clear();
                    }
                }
            };

            // АГРЕГЦИИ
            // the page only advances after a response body was received; otherwise the same page is requested again
            for (long page = 0, pageSize = 5000L; ; ) {
                // The filter is fetched again for each page, and stages are appended to its
                // aggregate list in this order: optional period $match, $group, optional updatedAt
                // $match, $sort, $skip, $limit.
                LBFilter filter = getSynchronizeFilter(lastSyncAt);
                if (filter == null) filter = new LBFilter();

                final List<LBFilterAggregate> pipeline = filter.getAggregate();

                // The $match on period <= cutoff keeps only the movements old enough to be
                // collapsed into aggregates.
                if (storageDays > 0) {
                    final JsonObject matchPeriodJsonObject = new JsonObject();
                    matchPeriodJsonObject.add("period", parser.parse(String.format(Locale.getDefault(),
                            "{\"$lte\":\"%s\"}", StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime(maxMovementsDateTime)))));

                    final LBFilterAggregate matchPeriodAggregate = new LBFilterAggregate();
                    matchPeriodAggregate.put("$match", matchPeriodJsonObject);
                    pipeline.add(matchPeriodAggregate);
                }

                final JsonObject groupJsonObject = new JsonObject();
                final JsonObject groupIdJsonObject = new JsonObject();
                // The group _id is built from every dimension's Id field, and $first copies each
                // Id back out so the grouped document carries the field names the converter reads.
                // For a dimension x, _id gets xId: "$xId" and the group gets xId: {$first:
                // "$xId"}.
                for (final FieldType fieldType : dimensionFields) {
                    groupIdJsonObject.addProperty(fieldType.getFieldName() + "Id", "$" + fieldType.getFieldName() + "Id");

                    final JsonObject groupPropertyJsonObject = new JsonObject();
                    groupPropertyJsonObject.addProperty("$first", "$" + fieldType.getFieldName() + "Id");
                    groupJsonObject.add(fieldType.getFieldName() + "Id", groupPropertyJsonObject);
                }

                groupJsonObject.add("_id", groupIdJsonObject);

                // Each resource is summed across the group under its own field name.
                for (final FieldType fieldType : resourceFields) {
                    final JsonObject groupSumJsonObject = new JsonObject();
                    groupSumJsonObject.addProperty("$sum", "$" + fieldType.getFieldName());
                    groupJsonObject.add(fieldType.getFieldName(), groupSumJsonObject);
                }

                final LBFilterAggregate groupAggregate = new LBFilterAggregate();
                groupAggregate.put("$group", groupJsonObject);
                pipeline.add(groupAggregate);

                final JsonObject matchJsonObject = new JsonObject();
                // On incremental runs the group also keeps its latest updatedAt, because after
                // $group only grouped fields exist. The following $match then keeps only the
                // groups changed since lastSyncAt.
                if (fullSync > 0) {
                    final JsonObject groupUpdatedAtJsonObject = new JsonObject();
                    groupUpdatedAtJsonObject.addProperty("$max", "$updatedAt");
                    groupJsonObject.add("updatedAt", groupUpdatedAtJsonObject);

                    matchJsonObject.add("updatedAt", parser.parse(String.format(Locale.getDefault(), "{\"$gt\":\"%s\"}",
                            StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime(lastSyncAt)))));
                }

                if (matchJsonObject.entrySet().size() > 0) {
                    final LBFilterAggregate matchAggregate = new LBFilterAggregate();
                    matchAggregate.put("$match", matchJsonObject);
                    pipeline.add(matchAggregate);
                }

                // Sorting by _id gives a stable order, so consecutive $skip/$limit pages neither
                // overlap nor miss groups.
                final LBFilterAggregate sortAggregate = new LBFilterAggregate();
                sortAggregate.put("$sort", parser.parse("{\"_id\": 1}"));
                pipeline.add(sortAggregate);

                final LBFilterAggregate skipAggregate = new LBFilterAggregate();
                // page is a document offset, not a page number: it grows by pageSize each round,
                // so the skips run 0, 5000, 10000.
                skipAggregate.put("$skip", page);
                pipeline.add(skipAggregate);

                final LBFilterAggregate limitAggregate = new LBFilterAggregate();
                limitAggregate.put("$limit", pageSize);
                pipeline.add(limitAggregate);

                final JsonObject body = new JsonObject();
                body.add("filter", gson.toJsonTree(filter));
                body.add("params", parser.parse("{\"raw\":true}"));
                body.add("options", parser.parse("{\"raw\":true}"));

                final ResponseBody responseBody = getRepository().invokeStaticMethod("aggregate", null, body);

                if (responseBody != null) {
                    long count = 0;
                    try {
                        // A body whose declared length is 0 ends the whole sync loop at once, and
                        // the finally block still closes it. An unknown length (-1) is parsed
                        // normally.
                        if (responseBody.contentLength() == 0) break;

                        final BufferedSource source = Okio.buffer(Okio.source(responseBody.byteStream()));
                        // Reads the entire response into the Okio buffer before parsing, so each
                        // page is held fully in memory.
                        source.request(Long.MAX_VALUE);

                        final InputStream stream = source.inputStream();
                        final JsonReader jsonReader = new JsonReader(new InputStreamReader(stream));
                        // The response is a JSON array of grouped documents, and each one is
                        // parsed to a tree and converted to a model.
                        jsonReader.beginArray();
                        //noinspection LoopConditionNotUpdatedInsideLoop,LoopConditionNotUpdatedInsideLoop,LoopConditionNotUpdatedInsideLoop,LoopConditionNotUpdatedInsideLoop
                        while (jsonReader.hasNext()) {
                            final JsonElement jsonElement = parser.parse(jsonReader);

                            final T record = (T) converter.deserialize(jsonElement.getAsJsonObject());
                            // Marking the row AGGREGATED keeps it out of the purge above, which
                            // deletes only ORDINARY rows.
                            record.setRecordType(OrmAccumulationRegister.RecordType.AGGREGATED);
                            records.add(record);

                            // Flushes whenever the buffer reaches CACHE_LIMIT, so a 5000-row page
                            // is written in chunks of 500.
                            if (records.size() >= CACHE_LIMIT) cacheOperation.run();

                            count++;
                            size++;
                        }
                        jsonReader.endArray();
                        jsonReader.close();
                    } finally {
                        responseBody.close();
                    }

                    // Fewer rows than pageSize marks the last page: the remainder is flushed and,
                    // with a storage window, the raw phase runs before the loop ends. A full page
                    // advances the offset and repeats.
                    if (pageSize > count) {
                        if (!records.isEmpty()) cacheOperation.run();

                        // The raw phase covers the movements after the cutoff, which the
                        // aggregated phase left out.
                        if (storageDays > 0) {
                            // Flush for the raw phase, insert only, because stale rows are removed
                            // per owner before that owner's records are read.
                            final SafeRunnable clearCacheOperation = new SafeRunnable() {
                                @Override
                                public void run() throws SQLException {
                                    try {
                                        dao.create(records);
                                    } catch (final SQLException ex) {
                                        ex.printStackTrace();
                                        throw ex;
                                    } finally {
                                        records.clear();
                                    }
                                }
                            };

                            // НЕ АГРЕГИРОВАННЫЕ
                            for (page = 0, pageSize = 400L; ; ) {
                                // page and pageSize were reset to 0 and 400 by this loop's header.
                                // The outer loop never reads them again, because it breaks right
                                // after this phase.
                                filter = getSynchronizeFilter(lastSyncAt);
                                if (filter == null) filter = new LBFilter();

                                final List<LBFilterAggregate> cachePipeline = filter.getAggregate();

                                final JsonObject cacheMatchPeriodJsonObject = new JsonObject();
                                // Selects movements after the cutoff and up to currentDateTime.
                                cacheMatchPeriodJsonObject.add("period",
                                        parser.parse(String.format(Locale.getDefault(), "{\"$gt\":\"%s\",\"$lte\":\"%s\"}",
                                        StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime(maxMovementsDateTime)),
                                        StaticHelper.JSON_DATE_TIME_FORMATTER.print(currentDateTime))));
                                final LBFilterAggregate cacheMatchPeriodAggregate = new LBFilterAggregate();
                                cacheMatchPeriodAggregate.put("$match", cacheMatchPeriodJsonObject);
                                cachePipeline.add(cacheMatchPeriodAggregate);

                                // On incremental runs the same $match also requires updatedAt to
                                // be later than lastSyncAt.
                                if (fullSync > 0) {
                                    cacheMatchPeriodJsonObject.add("updatedAt",
                                            parser.parse(String.format(Locale.getDefault(), "{\"$gt\":\"%s\"}",
                                                    StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime(lastSyncAt)))));
                                }

                                final LBFilterAggregate groupCacheAggregate = new LBFilterAggregate();
                                // Groups raw documents per owner and pushes each whole document
                                // ($$ROOT) into records, so $skip and $limit count owners, not
                                // movements.
                                groupCacheAggregate.put("$group", parser.parse("{\"_id\":\"$ownerId\",\"ownerId\":{\"$first\":\"$ownerId\"},\"ownerType\":{\"$first\":\"$ownerType\"},\"records\":{\"$push\":\"$$ROOT\"}}"));
                                cachePipeline.add(groupCacheAggregate);

                                final LBFilterAggregate sortCacheAggregate = new LBFilterAggregate();
                                sortCacheAggregate.put("$sort", parser.parse("{\"ownerId\": 1}"));
                                cachePipeline.add(sortCacheAggregate);

                                final LBFilterAggregate skipCacheAggregate = new LBFilterAggregate();
                                skipCacheAggregate.put("$skip", page);
                                cachePipeline.add(skipCacheAggregate);

                                final LBFilterAggregate limitCacheAggregate = new LBFilterAggregate();
                                limitCacheAggregate.put("$limit", pageSize);
                                cachePipeline.add(limitCacheAggregate);

                                final JsonObject bodyCache = new JsonObject();
                                bodyCache.add("filter", gson.toJsonTree(filter));
                                bodyCache.add("params", parser.parse("{\"raw\":true}"));
                                bodyCache.add("options", parser.parse("{\"raw\":true}"));

                                final ResponseBody responseBodyCache = getRepository().invokeStaticMethod("aggregate", null, bodyCache);

                                if (responseBodyCache != null) {
                                    long countCache = 0;
                                    try {
                                        // An empty body flushes whatever is buffered and ends the
                                        // raw phase.
                                        if (responseBodyCache.contentLength() == 0) {
                                            if (!records.isEmpty()) clearCacheOperation.run();
                                            break;
                                        }

                                        final BufferedSource sourceCache = Okio.buffer(Okio.source(responseBodyCache.byteStream()));
                                        sourceCache.request(Long.MAX_VALUE);

                                        final InputStream streamCache = sourceCache.inputStream();
                                        final JsonReader jsonReaderCache = new JsonReader(new InputStreamReader(streamCache));
                                        jsonReaderCache.beginArray();
                                        while (jsonReaderCache.hasNext()) {
                                            jsonReaderCache.beginObject();
                                            // Relies on ownerId coming before records in each object.
                                            // If ownerId is null or comes later, it is still
                                            // null when the records are handled.
                                            String ownerId = null;
                                            //noinspection LoopConditionNotUpdatedInsideLoop
                                            while (jsonReaderCache.hasNext()) {
                                                // Fields are handled as they stream past: ownerId is
                                                // kept, records is consumed, and anything else is
                                                // skipped.
                                                switch (jsonReaderCache.nextName()) {
                                                    case "ownerId":
                                                        if (jsonReaderCache.peek() != JsonToken.NULL) {
                                                            ownerId = jsonReaderCache.nextString();
                                                        } else {
                                                            jsonReaderCache.skipValue();
                                                        }
                                                        break;
                                                    case "records":
                                                        // countCache counts owner groups, the same unit
                                                        // $limit counts, for the last-page test below.
                                                        countCache++;
                                                        // On incremental runs every local row of this owner
                                                        // is deleted, whatever its record type, before the
                                                        // owner's fresh records are inserted. A missing
                                                        // ownerId deletes the rows whose owner_id is null.
                                                        if (lastSyncAt > 0) {
                                                            final DeleteBuilder deleteBuilder = getDao().deleteBuilder();
                                                            if (ownerId != null)
                                                                deleteBuilder.where().eq("owner_id", UUID.fromString(ownerId));
                                                            else
                                                                deleteBuilder.where().isNull("owner_id");
                                                            deleteBuilder.delete();
                                                        }
                                                        jsonReaderCache.beginArray();
                                                        //noinspection LoopConditionNotUpdatedInsideLoop
                                                        while (jsonReaderCache.hasNext()) {
                                                            final JsonElement jsonElementCache = parser.parse(jsonReaderCache);
                                                            // Raw records are not re-marked, so they keep
                                                            // whatever record type the converter sets.
                                                            final T recordCache = (T) converter.deserialize(jsonElementCache.getAsJsonObject());
                                                            records.add(recordCache);

                                                            final int cacheSize = records.size();
                                                            // Flushes at CACHE_LIMIT, so one owner's records may
                                                            // span several inserts.
                                                            if ((cacheSize > 0) && (cacheSize >= CACHE_LIMIT))
                                                                clearCacheOperation.run();

                                                            size++;
                                                        }
                                                        jsonReaderCache.endArray();
                                                        break;
                                                    default:
                                                        jsonReaderCache.skipValue();
                                                        break;
                                                }
                                            }
                                            jsonReaderCache.endObject();
                                        }
                                        jsonReaderCache.endArray();
                                        jsonReaderCache.close();
                                    } finally {
                                        responseBodyCache.close();
                                    }

                                    // Fewer than 400 owner groups marks the last page. Otherwise
                                    // the offset grows by 400 and the next owners are requested.
                                    if (pageSize > countCache) {
                                        if (!records.isEmpty()) clearCacheOperation.run();
                                        break;
                                    }
                                    page += pageSize;
                                }
                            }
                        }

                        // Leaves the aggregated loop after its last page, whether or not the raw
                        // phase ran.
                        break;
                    }
                    page += pageSize;
                }
            }
        }

        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> bulkUpsert(final List<T> models) throws Exception {
        // Always throws, so register rows cannot be bulk-upserted through this controller.
        throw new RuntimeException("bulkUpsert for accumulation register forbidden");
    }

    @Override
    public int bulkDestroy(final List<T> models) throws Exception {
        // Always throws, so register rows cannot be bulk-deleted through this controller.
        throw new RuntimeException("bulkDestroy for accumulation register forbidden");
    }
    /**
     * Asks the repository for balances at dateTime. The filter is serialized with orders as
     * "property order" strings, DateTime values in the JSON date-time format and model instances
     * through the repository's converter, then sent together with the formatted period. Returns
     * null when no repository is set.
     */
    @SuppressWarnings("unchecked")
    public List<T> balance(final DateTime dateTime, final LBFilter filter) throws Exception {
        final AccumulationRegisterRepository<T> repository = getRepository();
        if (repository != null) {
            final GsonBuilder builder = new GsonBuilder();

            builder.registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder())));
            builder.registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, typeOfSrc, context) -> new JsonPrimitive(StaticHelper.JSON_DATE_TIME_FORMATTER.print(src)));
            builder.registerTypeAdapter(getModelClass(), getRepository().getConverter());

            final Gson gson = builder.create();

            final JsonObject body = new JsonObject();
            body.add("period",
                    new JsonPrimitive(StaticHelper.JSON_DATE_TIME_FORMATTER.print(dateTime)));
            body.add("filter", gson.toJsonTree(filter));
            return repository.balance(body);
        } else {
            return null;
        }
    }
}
