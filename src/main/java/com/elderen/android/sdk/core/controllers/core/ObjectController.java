/*
 * Copies server records of a directory-like model into the local database and forwards process,
 * upsert, delete, list and fill requests to the remote repository, mirroring successful results
 * locally. synchronize pages through the repository's static "all" method 1000 records at a time.
 * It deserializes each JSON object with the repository's converter and writes the records to the
 * DAO in batches of up to 500 through one shared list. Subclasses narrow the download by
 * overriding getSynchronizeFilter. Methods that need a repository return null or 0 when it is
 * absent.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.elderen.android.sdk.core.database.dao.core.ObjectDao;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.converters.OrmObjectConverter;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorGt;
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

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import org.joda.time.DateTime;

/**
 * Базовый контроллер работы со справочниками на клиенте
 * @param <T> модель с которой работает контроллер
 */
public abstract class ObjectController<T extends OrmObject> extends ModelController<T>
{
    /**
     * Лимит RAM кэша записей при синхронизации
     */
    private static final int CACHE_LIMIT = 500;

    public ObjectController(ClientHelper clientHelper, Class<T> modelClass, ObjectDao<T> dao, ObjectRepository<T> repository)
    {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public long synchronize(DateTime updatedAtFrom) throws Exception
    {
        // Without the remote source or the local table there is nothing to copy, so zero records
        // are reported.
        if ((getRepository() == null) || (getDao() == null))
            return 0;

        // Page size requested from the server; another page is fetched only while the previous one
        // came back exactly this full.
        final long LIMIT = 1000;

        final List<T> records = new ArrayList<T>(CACHE_LIMIT);
        final JsonParser parser = new JsonParser();
        // Filter dates go through DateTimeTypeAdapter wrapped with nullSafe, so an unset date
        // field is written as JSON null.
        final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe()).create();
        final ObjectDao<T> dao = getDao();
        final OrmObjectConverter<T> converter = (OrmObjectConverter<T>) getRepository().getConverter();

        // The stored time is keyed by the repository class name plus ".lastSyncAt"; the default -1
        // marks a model never synchronized and decides both the "updatedAt" condition and the
        // write mode below.
        final long lastSyncAt = ProjectHelper.instance().getPreferences().getLong(getRepository().getClassName() + ".lastSyncAt", -1);
        // The finally block empties the shared list even when a write throws, so a failed batch is
        // never written again by a later flush.
        final SafeRunnable upsertRecords = () ->
        {
            try
            {
                // After an earlier sync, rows may already exist, so each record is upserted
                // singly; on a first sync the whole batch is inserted in one call.
                if (lastSyncAt > 0)
                    for (T record : records) dao.createOrUpdate(record, false); //если запись существует, то обновить ее данные
                else
                    dao.create(records, false); //если синхронизации еще не было, то записи можно вставить скопом
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                records.clear();
            }
        };

        long totalSize = 0;
        long limit = LIMIT;
        // Example with 2300 matching records: pages return 1000, 1000 and 300 with skip 0, 1000
        // and 2000, and the loop ends after the third page because 300 differs from LIMIT.
        long skip = 0;
        long size = 0;

        // постраничная загрузка, пока страница заполнена целиком
        while (limit == LIMIT)
        {
            // The filter is fetched anew for every page because the "updatedAt" condition, limit
            // and skip are written into it below.
            LBFilter filter = getSynchronizeFilter(lastSyncAt);
            if (filter == null)
                filter = new LBFilter();

            if (lastSyncAt > 0)
            {
                LBFilterWhere where = filter.getWhere();
                where.put("updatedAt", new LBOperatorGt(new DateTime(lastSyncAt)));
            }

            filter.setLimit(LIMIT);
            filter.setSkip(skip);

            JsonObject queries = new JsonObject();
            queries.add("filter", gson.toJsonTree(filter));

            ResponseBody responseBody = getRepository().invokeStaticMethod("all", null, queries);
            if (responseBody != null)
            {
                // An empty body ends the sync at once; since 1000 is a multiple of 500, the cache
                // is always empty after each full page, so no waiting records are skipped here.
                if (responseBody.contentLength() == 0)
                {
                    responseBody.close();
                    return totalSize;
                }

                BufferedSource source = Okio.buffer(Okio.source(responseBody.byteStream()));
                // Pulls the entire response into the Okio buffer before parsing starts, so a whole
                // page is held in memory.
                source.request(Long.MAX_VALUE);
                InputStream inputStream = source.inputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));

                try
                {
                    size = 0;

                    reader.beginArray();

                    while (reader.hasNext())
                    {
                        JsonObject jsonValue = parser.parse(reader).getAsJsonObject();
                        T ormObject = converter.deserialize(jsonValue);
                        records.add(ormObject);

                        // Flushing every 500 records caps how many deserialized models wait in
                        // memory at once.
                        if (!records.isEmpty() && (records.size() >= CACHE_LIMIT))
                            upsertRecords.run();

                        totalSize += 1;
                        size += 1;
                    }

                    reader.endArray();
                }
                finally
                {
                    reader.close();
                    responseBody.close();
                }

                // The count of records in this page decides whether paging goes on; a short or
                // empty page stops the loop.
                limit = size;
                skip += LIMIT;
            }
            else
                break;
        }

        // Writes the last, partly filled batch, for example the final 300 records after 2300 were
        // loaded.
        if (!records.isEmpty())
            upsertRecords.run();

        return totalSize;
    }

    /**
     * Провести документ
     * @param document проводимый документ
     * @return проведенный документ
     * @throws Exception ошибка выполнения запросов
     */
    public T process(T document) throws Exception
    {
        ObjectRepository<T> repository = getRepository();
        if (repository != null)
        {
            // The document is sent in the converter's JSON form; the server's returned version,
            // not the argument, is saved locally and returned, even when no DAO is set.
            JsonObject data = ((OrmObjectConverter<T>) repository.getConverter()).serialize(document);
            T processedDocument = repository.process(data);

            ObjectDao<T> dao = getDao();
            if (dao != null)
                dao.createOrUpdate(processedDocument);

            return processedDocument;
        }

        return null;
    }

    @Override
    public List<T> bulkUpsert(List<T> records) throws Exception
    {
        ObjectDao<T> dao = getDao();
        ObjectRepository<T> repository = getRepository();
        if (repository != null)
        {
            // The server is written first, and only the records it returns are saved locally
            // through createOrUpdate.
            List<T> processedRecords = repository.bulkUpsert(records);

            if (processedRecords != null)
            {
                try
                {
                    if (dao != null)
                        for (T record : processedRecords) dao.createOrUpdate(record);
                }
                catch (SQLException e)
                {
                    // A local SQL failure is printed and swallowed, so the caller still receives
                    // the server's records even if the local copy was not fully updated.
                    e.printStackTrace();
                }
                return processedRecords;
            }
        }
        return null;
    }

    @Override
    public int bulkDestroy(List<T> records) throws Exception
    {
        // A null or empty list returns 0 without sending a request.
        if ((records != null) && !records.isEmpty())
        {
            ObjectDao<T> dao = getDao();
            ObjectRepository<T> repository = getRepository();
            if (repository != null)
            {
                int count = repository.bulkDestroy(records);
                // Local rows are removed only when the server reports at least one deletion, and
                // then the whole given list is deleted locally, whatever the count.
                if (count > 0)
                {
                    if (dao != null)
                        dao.delete(records);
                }
                return count;
            }
        }
        return 0;
    }

    /**
     * Найти записи
     * @param filter отбор записей через фильтр
     * @return массив найденных по фильтру записей
     * @throws Exception ошибка выполнения запросов
     */
    public ObjectRepository.ViewListResult<T> viewList(LBFilter filter) throws Exception
    {
        ObjectRepository<T> repository = getRepository();
        if (repository != null)
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Sort orders are sent as one "property order" string and dates through the shared
            // JSON date formatter, the same query format ModelController.find builds.
            gsonBuilder.registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder())));
            gsonBuilder.registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>)(time, typeOfSrc, context) -> new JsonPrimitive(StaticHelper.JSON_DATE_TIME_FORMATTER.print(time)));

            Gson gson = gsonBuilder.create();

            // A null filter serializes to JSON null, so the method returns null without calling
            // the server.
            JsonElement jsonFilter = gson.toJsonTree(filter);
            if ((jsonFilter != null) && !jsonFilter.isJsonNull())
            {
                JsonObject queries = new JsonObject();
                queries.add("filter", jsonFilter);
                return repository.viewList(queries);
            }
        }

        return null;
    }

    /**
     * Запрос для заполнения табличной части и обогащения данными шапки документа
     * @param document документ
     * @param queries запрос
     * @return документ с заполненной табличной частью
     * @throws Exception ошибка выполнения запросов
     */
    protected T fill(T document, JsonObject queries) throws Exception
    {
        // With no repository the result is null; otherwise the filled document comes entirely from
        // the server.
        ObjectRepository<T> repository = getRepository();
        if (repository != null)
            return repository.fill(document, queries);

        return null;
    }
}
