/*
 * Keeps information-register records in step between the remote repository and the local DAO,
 * replacing local rows by their dimension values rather than by id. synchronize pulls subordinate
 * registers through an aggregation that groups records by owner, and pages other registers through
 * sliceLast or findStream. Both paths parse responses as streams and write through a cache flushed
 * every 500 records. bulkUpsert and bulkDestroy call the repository first and then mirror the
 * result locally, deleting rows whose dimension columns match each entry.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterAggregate;
import com.elderen.android.sdk.core.network.types.LBOperatorGt;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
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

public abstract class InformationRegisterController<T extends OrmInformationRegister> extends RegisterController<T> {

    /**
     * Cache capacity and flush threshold on both paths. On the subordinate path it is also the
     * page size in owner groups; the other path pages by 5000 records instead.
     */
    private static final int CACHE_LIMIT = 500;

    public InformationRegisterController(ClientHelper clientHelper,
                                         Class<T> modelClass,
                                         InformationRegisterDao<T> dao,
                                         InformationRegisterRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public long synchronize(DateTime synchronizeAt) throws Exception {

        if(getRepository() != null && getDao() != null) {

            final List<T> cache = new ArrayList<>(CACHE_LIMIT);
            InformationRegisterDao<T> dao = getDao();

            // Columns left out of the match key: "period" when the register is not periodical, and
            // "owner_id" when it is not subordinate.
            List<FieldType> dimensionFields = new ArrayList<>();

            if(!dao.isPeriodical()) {
                dimensionFields.add(getDao().getTableInfo().getFieldTypeByColumnName("period"));
            }

            if(!dao.isSubordinate()) {
                dimensionFields.add(getDao().getTableInfo().getFieldTypeByColumnName("owner_id"));
            }

            // Match key used when the non-subordinate flush replaces rows. It holds every field
            // annotated as a dimension Property, minus the columns excluded above. Fields without
            // the annotation never take part.
            List<FieldType> propertyFields = new ArrayList<>();
            for(FieldType fieldType : getDao().getTableInfo().getFieldTypes()) {
                if(dimensionFields.contains(fieldType)) continue;

                Property fieldAnnotation = fieldType.getField().getAnnotation(Property.class);
                if(fieldAnnotation == null || !fieldAnnotation.dimension()) continue;

                propertyFields.add(fieldType);
            }

            JsonParser jsonParser = new JsonParser();

            Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe()).create();

            OrmRegisterConverter<T> converter = (OrmRegisterConverter<T>)
                    ((InformationRegisterRepository<T>) getRepository()).getConverter();

            long total = 0;
            long lastSynchronizeAt = ProjectHelper.instance().getPreferences()
                    .getLong(getRepository().getClassName() + ".lastSyncAt", -1L);

            // Subordinate registers replace whole owner record sets, so the response is grouped by
            // owner instead of paged by record.
            if(dao.isSubordinate()) {

                // Inserts the cached records in one create call without deleting anything. On this
                // path old rows are removed per owner while parsing, before that owner's records
                // reach the cache. The cache is emptied even when the insert throws.
                SafeRunnable cacheSaveCallback = () -> {
                    try {
                        dao.create(cache);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        cache.clear();
                    }
                };

                for (long skip = 0; ; ) {

                    // Filter
                    LBFilter filter = this.getSynchronizeFilter(lastSynchronizeAt);
                    if(filter == null) filter = new LBFilter();

                    List<LBFilterAggregate> aggregations = filter.getAggregate();

                    // sign is -1 on a first sync (the preference default), 0 for a stored zero and
                    // 1 for a real timestamp. Only 1 adds the updatedAt match stage and triggers
                    // per-owner deletion.
                    int sign = lastSynchronizeAt < 0 ? -1 : (lastSynchronizeAt == 0 ? 0 : 1);
                    if(sign > 0) {
                        LBFilterAggregate aggregateMatch = new LBFilterAggregate();
                        // The timestamp is printed with the shared JSON date-time formatter into a
                        // $match stage placed before the grouping, so only records updated since
                        // then are grouped.
                        JsonElement aggregateMatchValue = jsonParser.parse(
                                String.format(Locale.getDefault(), "{\"updatedAt\":{\"$gt\":\"%s\"}}",
                                StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime(lastSynchronizeAt))));
                        aggregateMatch.put("$match", aggregateMatchValue);
                        aggregations.add(aggregateMatch);
                    }

                    LBFilterAggregate aggregateGroup = new LBFilterAggregate();
                    // Groups records by ownerId, keeping the owner's id and type and pushing every
                    // full record into "records". Sorting by ownerId gives the fixed order that
                    // $skip and $limit need to page through groups.
                    JsonElement aggregateGroupValue = jsonParser.parse(
                            "{\"_id\":\"$ownerId\",\"ownerId\":{\"$first\":\"$ownerId\"},\"ownerType\":{\"$first\":\"$ownerType\"},\"records\":{\"$push\":\"$$ROOT\"}}");
                    aggregateGroup.put("$group", aggregateGroupValue);
                    aggregations.add(aggregateGroup);

                    LBFilterAggregate aggregateSort = new LBFilterAggregate();
                    JsonElement aggregateSortValue = jsonParser.parse("{\"ownerId\": 1}");
                    aggregateSort.put("$sort", aggregateSortValue);
                    aggregations.add(aggregateSort);

                    // Skip and limit count owner groups, not records: a page of 500 groups can
                    // carry far more than 500 records.
                    LBFilterAggregate aggregateSkip = new LBFilterAggregate();
                    aggregateSkip.put("$skip", skip);
                    aggregations.add(aggregateSkip);

                    LBFilterAggregate aggregateLimit = new LBFilterAggregate();
                    aggregateLimit.put("$limit", (long) CACHE_LIMIT);
                    aggregations.add(aggregateLimit);

                    // Body
                    JsonObject body = new JsonObject();
                    body.add("filter", gson.toJsonTree(filter));
                    body.add("params", jsonParser.parse("{\"raw\":true}"));
                    body.add("options", jsonParser.parse("{\"raw\":true}"));

                    // Response Body
                    ResponseBody responseBody = getRepository().invokeStaticMethod("aggregate", null, body);
                    // An empty or missing answer ends the loop after flushing leftover records. On
                    // this path page boundaries do not line up with the 500-record cache, so
                    // records can still be waiting.
                    if(responseBody == null || responseBody.contentLength() == 0) {
                        // Save Callback
                        if(!cache.isEmpty()) {
                            cacheSaveCallback.run();
                        }
                        break;
                    }
                    if(responseBody != null) {

                        BufferedSource source = Okio.buffer(Okio.source(responseBody.byteStream()));
                        source.request(Long.MAX_VALUE);
                        InputStream inputStream = source.inputStream();
                        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
                        jsonReader.beginArray();

                        // Number of owner groups in this batch
                        long fetched = 0;
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();

                            String ownerId = null;
                            while(jsonReader.hasNext()) {
                                String name = jsonReader.nextName();
                                switch (name) {
                                    case "ownerId":
                                        if(jsonReader.peek() == JsonToken.NULL) {
                                            jsonReader.skipValue();
                                        } else {
                                            ownerId = jsonReader.nextString();
                                        }
                                        break;
                                    case "records":
                                        // The group is counted as soon as its records key is read.
                                        // On an incremental sync the owner's existing local rows
                                        // are deleted before its new records are parsed. This
                                        // depends on ownerId coming before records in the object;
                                        // if it does not, ownerId is still null and rows with a
                                        // null owner_id are deleted. A non-null ownerId must parse
                                        // as a UUID.
                                        fetched++;
                                        if(sign > 0) {

                                            DeleteBuilder<T, ?> builder = getDao().deleteBuilder();
                                            if(ownerId != null) {
                                                builder.where().eq("owner_id", UUID.fromString(ownerId));
                                            } else {
                                                builder.where().isNull("owner_id");
                                            }

                                            builder.delete();
                                        }

                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            JsonObject jsonObj = jsonParser.parse(jsonReader).getAsJsonObject();
                                            T item = converter.deserialize(jsonObj);

                                            cache.add(item);

                                            // Save Callback
                                            if(!cache.isEmpty() && (cache.size() >= CACHE_LIMIT)) {
                                                // Flushing in the middle of a group is harmless
                                                // because the owner's old rows are already gone; the
                                                // rest of its records go into the next flush.
                                                cacheSaveCallback.run();
                                            }

                                            total++;
                                        }
                                        jsonReader.endArray();

                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            }

                            jsonReader.endObject();
                        }

                        jsonReader.endArray();
                        jsonReader.close();

                        // Fewer than 500 groups marks the last page. For example, 1,230 owners
                        // give pages of 500, 500 and 230, and the third page flushes the remainder
                        // and stops.
                        boolean isLastBatch = (CACHE_LIMIT > fetched);
                        if (isLastBatch) {
                            // Save Callback
                            if(!cache.isEmpty()) {
                                cacheSaveCallback.run();
                            }

                            break;
                        }

                        skip += CACHE_LIMIT;
                    }
                }
            } else {

                // On incremental syncs each cached record first deletes any local row whose
                // match-key columns equal its own, and then the batch is inserted. A null value
                // matches with IS NULL. Model references are compared as UUIDs parsed from the
                // value's toString(), and other values are bound through SelectArg. The cache is
                // cleared even when this throws, and the exception propagates out of synchronize.
                SafeRunnable cacheSaveCallback = () -> {
                    try {
                        if (lastSynchronizeAt > 0) {
                            for (T item : cache) {
                                DeleteBuilder<T, ?> builder = dao.deleteBuilder();
                                Where<T, ?> where = builder.where();
                                for (FieldType fieldType : propertyFields) {
                                    Object value = fieldType.extractJavaFieldValue(item);

                                    if (value != null) {
                                        if (OrmModel.class.isAssignableFrom(fieldType.getType())) {
                                            where.eq(fieldType.getColumnName(), UUID.fromString(value.toString()));
                                        } else {
                                            where.eq(fieldType.getColumnName(), new SelectArg(value));
                                        }
                                    } else {
                                        where.isNull(fieldType.getColumnName());
                                    }

                                    // Adds AND only between consecutive fields, so three fields
                                    // give a = ? AND b = ? AND c IS NULL.
                                    if (propertyFields.indexOf(fieldType) < (propertyFields.size() - 1)) {
                                        where.and();
                                    }
                                }

                                builder.delete();
                            }
                        }

                        dao.create(cache);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        cache.clear();
                    }
                };

                // Pages hold 5000 records, a multiple of the 500-record cache, so every full page
                // ends with the cache already flushed. That lets a null response end the loop
                // without a final flush. For example, 12,000 rows give pages of 5000, 5000 and
                // 2000.
                for (long fetched = 0, skip = 0; ; fetched = 0) {

                    // Filter
                    LBFilter filter = this.getSynchronizeFilter(lastSynchronizeAt);
                    if(filter == null) filter = new LBFilter();

                    if(lastSynchronizeAt > 0) {
                        DateTime lastSynchronizeDateTime = new DateTime(lastSynchronizeAt);

                        @SuppressWarnings("rawtypes") LBOperatorGt updatedAtFilter = new LBOperatorGt(lastSynchronizeDateTime);
                        filter.getWhere().put("updatedAt", updatedAtFilter);
                    }

                    // Set Limit
                    filter.setLimit(5000L);

                    // Set Skip
                    filter.setSkip(skip);

                    // Body
                    JsonObject body = new JsonObject();
                    body.add("filter", gson.toJsonTree(filter));

                    // Response Body
                    ResponseBody responseBody = dao.isPeriodical()
                            ? ((InformationRegisterRepository<T>) getRepository()).sliceLast(body)
                            : ((InformationRegisterRepository<T>) getRepository()).findStream(body);
                    if(responseBody == null) break;
                    if(responseBody != null) {
                        JsonReader jsonReader= new JsonReader(new InputStreamReader(responseBody.byteStream()));
                        try {
                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            JsonObject jsonObj = jsonParser.parse(jsonReader).getAsJsonObject();
                            T item = converter.deserialize(jsonObj);

                            cache.add(item);

                            // Save Callback
                            if(!cache.isEmpty() && (cache.size() >= CACHE_LIMIT)) {
                                cacheSaveCallback.run();
                            }

                            fetched++;
                            total++;
                        }

                        jsonReader.endArray();
                        } finally {
                            // Closing the reader also closes the response stream, even if parsing
                            // or a flush throws. This path reads the stream directly instead of
                            // buffering the whole body first.
                            jsonReader.close();
                        }

                        boolean isLastBatch = (5000 > fetched);
                        if (isLastBatch) {
                            // Save Callback
                            if(!cache.isEmpty()) {
                                cacheSaveCallback.run();
                            }

                            break;
                        }

                        skip += 5000;
                    }
                }
            }

            return total;
        }

        return 0;
    }

    /**
     * Null or empty input is returned as is, with no server call. After the repository answers,
     * local rows matching each returned entry on its dimension fields are deleted and the returned
     * entries are inserted. Unlike synchronize, no columns are left out of the match key. Returns
     * null when the repository, its answer or the DAO is missing, even if the server already
     * accepted the entries.
     */
    @Override
    public List<T> bulkUpsert(List<T> entries) throws Exception {
        if(entries == null || entries.isEmpty()) return entries;

        InformationRegisterDao<T> dao = getDao();

        InformationRegisterRepository<T> repository = getRepository();
        if(repository != null) {

            List<T> responseEntries = repository.bulkUpsert(entries);
            if(responseEntries != null && dao != null) {

                List<FieldType> propertyFields = new ArrayList<>();
                for(FieldType fieldType : getDao().getTableInfo().getFieldTypes()) {
                    Property fieldAnnotation = fieldType.getField().getAnnotation(Property.class);
                    if(fieldAnnotation == null || !fieldAnnotation.dimension()) continue;

                    propertyFields.add(fieldType);
                }

                for (T item : responseEntries) {
                    DeleteBuilder<T, ?> builder = dao.deleteBuilder();
                    Where<T, ?> where = builder.where();
                    for (FieldType fieldType : propertyFields) {
                        Object value = fieldType.extractJavaFieldValue(item);

                        if (value != null) {
                            if (OrmModel.class.isAssignableFrom(fieldType.getType())) {
                                where.eq(fieldType.getColumnName(), UUID.fromString(value.toString()));
                            } else {
                                where.eq(fieldType.getColumnName(), new SelectArg(value));
                            }
                        } else {
                            where.isNull(fieldType.getColumnName());
                        }

                        if (propertyFields.indexOf(fieldType) < (propertyFields.size() - 1)) {
                            where.and();
                        }
                    }

                    builder.delete();
                }

                dao.create(responseEntries);

                return responseEntries;
            }
        }

        return null;
    }


    /**
     * Returns 0 for null or empty input, when there is no repository, when the server reports no
     * deletions, or when there is no DAO. Otherwise local rows are deleted by the dimension fields
     * of the requested entries, since no entries come back from the server. The server's count is
     * returned, and it need not equal the number of local rows removed.
     */
    @Override
    public int bulkDestroy(List<T> entries) throws Exception {
        if(entries == null || entries.isEmpty()) return 0;

        InformationRegisterDao<T> dao = getDao();

        InformationRegisterRepository<T> repository = getRepository();
        if(repository != null) {

            int count = repository.bulkDestroy(entries);
            if(count > 0) {

                if (dao != null) {
                        List<FieldType> propertyFields = new ArrayList<>();
                        for(FieldType fieldType : getDao().getTableInfo().getFieldTypes()) {
                            Property fieldAnnotation = fieldType.getField().getAnnotation(Property.class);
                            if(fieldAnnotation == null || !fieldAnnotation.dimension()) continue;

                            propertyFields.add(fieldType);
                        }

                        for (T item : entries) {
                            DeleteBuilder<T, ?> builder = dao.deleteBuilder();
                            Where<T, ?> where = builder.where();
                            for (FieldType fieldType : propertyFields) {
                                Object value = fieldType.extractJavaFieldValue(item);

                                if (value != null) {
                                    if (OrmModel.class.isAssignableFrom(fieldType.getType())) {
                                        where.eq(fieldType.getColumnName(), UUID.fromString(value.toString()));
                                    } else {
                                        where.eq(fieldType.getColumnName(), new SelectArg(value));
                                    }
                                } else {
                                    where.isNull(fieldType.getColumnName());
                                }

                                if (propertyFields.indexOf(fieldType) < (propertyFields.size() - 1)) {
                                    where.and();
                                }
                            }

                            builder.delete();
                        }

                        return count;
                }
            }
        }

        return 0;
    }
}
