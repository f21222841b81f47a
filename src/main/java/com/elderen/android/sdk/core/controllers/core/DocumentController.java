/*
 * Keeps document records in step between the remote repository and the local DAO. synchronize
 * pages through the repository's "all" method 500 items at a time and parses each response array
 * as a stream. It writes the items to the DAO through a cache that is flushed at every 500 items
 * and once more at the end. process, makePosted and bulkUpsert first send data to the repository
 * and then store the models it returns. The local post mode is taken from each returned model's
 * posted flag.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao.PostMode;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel.HookContext;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBOperatorGt;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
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

public class DocumentController<T extends OrmDocument> extends ObjectController<T> {

    /**
     * Serves as page size, cache capacity and flush threshold at once. A full page holds exactly
     * this many items, so the cache is empty whenever a new page starts.
     */
    private static final int CACHE_LIMIT = 500;

    public DocumentController(ClientHelper clientHelper,
                              Class<T> modelClass,
                              DocumentDao<T> dao,
                              DocumentRepository<T> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public long synchronize(DateTime synchronizeAt) throws Exception {

        if(getRepository() != null && getDao() != null) {

            final List<T> cache = new ArrayList<>(CACHE_LIMIT);
            // Flushes the cache into the DAO. For each item it gets or creates a hook context,
            // marks it as a load during synchronization, and picks POST or WRITE from the item's
            // own posted flag. A failure is printed and rethrown out of synchronize. The finally
            // block empties the cache either way, so a later flush does not repeat items.
            SafeRunnable cacheSaveCallback = () -> {
                try {
                    for (T item : cache) {
                        HookContext hookContext = item.getHookContext();
                        if (hookContext == null) {
                            hookContext = new HookContext();
                            item.setHookContext(hookContext);
                        }
                        hookContext.setLoad(true);
                        hookContext.setSynchronization(true);

                        if (item.isPosted()) {
                            ((DocumentDao<T>) getDao()).makePosted(item, PostMode.POST);
                        } else {
                            ((DocumentDao<T>) getDao()).makePosted(item, PostMode.WRITE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    cache.clear();
                }
            };

            JsonParser jsonParser = new JsonParser();

            Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe()).create();

            DocumentDao<T> dao = getDao();
            OrmDocumentConverter<T> converter = (OrmDocumentConverter<T>)
                    ((DocumentRepository<T>) getRepository()).getConverter();

            long total = 0;
            // Last sync time in epoch milliseconds, read from preferences under "<class
            // name>.lastSyncAt". The default -1, and any other non-positive value, downloads
            // everything without an updatedAt condition.
            long lastSynchronizeAt = ProjectHelper.instance().getPreferences()
                    .getLong(getRepository().getClassName() + ".lastSyncAt", -1L);

            // fetched is reset to 0 for each page while skip grows by 500. For example, 1,200
            // remote records give pages of 500, 500 and 200, and the 200-item page ends the loop.
            // With exactly 1,000 records a third request returns an empty array, fetched stays 0,
            // and the loop ends with nothing left to save.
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
                filter.setLimit((long) CACHE_LIMIT);

                // Set Skip
                filter.setSkip(skip);

                // Body
                JsonObject body = new JsonObject();
                body.add("filter", gson.toJsonTree(filter));

                // Response Body
                ResponseBody responseBody = getRepository().invokeStaticMethod("all", null, body);

                if(responseBody != null) {
                    // An empty body ends the loop without a flush. The cache is empty here,
                    // because reaching another request means every earlier page was full and
                    // flushed at 500.
                    if(responseBody.contentLength() == 0) break;

                    try {
                    BufferedSource source = Okio.buffer(Okio.source(responseBody.byteStream()));
                    // Requesting Long.MAX_VALUE bytes makes Okio read the whole response into
                    // memory before JSON parsing begins.
                    source.request(Long.MAX_VALUE);
                    InputStream inputStream = source.inputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {
                        JsonObject jsonObj = jsonParser.parse(jsonReader).getAsJsonObject();
                        T item = converter.deserialize(jsonObj);

                        cache.add(item);

                        // Save Callback
                        if(!cache.isEmpty() && (cache.size() >= CACHE_LIMIT)) {
                           cacheSaveCallback.run();
                        }

                        total++;
                        fetched++;
                    }

                    jsonReader.endArray();
                    jsonReader.close();
                    } finally {
                        responseBody.close();
                    }

                    // A page shorter than 500 is the last one, and its leftover items are flushed
                    // before leaving.
                    boolean isLastBatch = (CACHE_LIMIT > fetched);
                    if (isLastBatch) {
                        // Save Callback
                        if(!cache.isEmpty()) {
                            cacheSaveCallback.run();
                        }

                        break;
                    }

                    skip += CACHE_LIMIT;
                } else {
                    break;
                }
            }

            return total;
        }

        return 0;
    }

    /**
     * Serializes the model with the repository's converter, has the repository process it, and
     * stores the returned model rather than the one passed in. The hook context is marked as a
     * load but not as a synchronization, unlike the sync flush.
     */
    @Override
    public T process(T model) throws Exception {

        T responseModel;

        OrmDocumentConverter<T> serializer = (OrmDocumentConverter<T>)
                ((DocumentRepository<T>) getRepository()).getConverter();
        JsonObject data = serializer.serialize(model);

        responseModel = ((DocumentRepository<T>) getRepository()).process(data);

        DocumentDao<T> dao = getDao();
        if(dao != null) {

            HookContext hookContext = responseModel.getHookContext();
            if (hookContext == null) {
                hookContext = new HookContext();
                responseModel.setHookContext(hookContext);
            }
            hookContext.setLoad(true);

            if (responseModel.isPosted()) {
                dao.makePosted(responseModel, PostMode.POST, false);
            } else {
                dao.makePosted(responseModel, PostMode.WRITE, false);
            }
        }

        return responseModel;
    }

    /**
     * Sends the request mode as a "mode" property and stores whatever model the repository
     * returns. mode must be non-null because equals is called on it, and a value outside the three
     * checked leaves the JSON object empty. The local mode follows the returned model's posted
     * flag: an UNPOST request is stored as WRITE once the answer reports the document unposted.
     */
    public T makePosted(T model, PostMode mode) throws Exception {

        DocumentRepository<T> repository = getRepository();

        JsonObject jsonObject = new JsonObject();

        if(mode.equals(PostMode.POST)) {
            jsonObject.addProperty("mode", "post");
        } else if(mode.equals(PostMode.UNPOST)) {
            jsonObject.addProperty("mode", "unpost");
        } else if(mode.equals(PostMode.WRITE)) {
            jsonObject.addProperty("mode", "write");
        }

        T responseModel = repository.makePosted(model, jsonObject);

        DocumentDao<T> dao = getDao();
        if(dao != null) {

            HookContext hookContext = responseModel.getHookContext();
            if (hookContext == null) {
                hookContext = new HookContext();
                responseModel.setHookContext(hookContext);
            }
            hookContext.setLoad(true);

            if (responseModel.isPosted()) {
                dao.makePosted(responseModel, PostMode.POST, false);
            } else {
                dao.makePosted(responseModel, PostMode.WRITE, false);
            }
        }

        return responseModel;
    }

    /**
     * Returns null when there is no repository or when it answers null. Otherwise it returns the
     * repository's entries after trying to store each one locally. An SQLException while storing
     * is printed and swallowed, so the returned list may include entries that were not stored.
     * Other exceptions propagate.
     */
    @Override
    public List<T> bulkUpsert(List<T> entries) throws Exception {

        DocumentDao<T> dao = getDao();

        DocumentRepository<T> repository = getRepository();
        if(repository != null) {

            List<T> responseEntries = repository.bulkUpsert(entries);
            if(responseEntries != null) {

                if (dao != null) {
                    try {

                        for (T item : responseEntries) {
                            HookContext hookContext = item.getHookContext();
                            if (hookContext == null) {
                                hookContext = new HookContext();
                                item.setHookContext(hookContext);
                            }
                            hookContext.setLoad(true);
                            if (item.isPosted()) {
                                dao.makePosted(item, PostMode.POST, false);
                            } else {
                                dao.makePosted(item, PostMode.WRITE, false);
                            }
                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }

                return responseEntries;
            }
        }

        return null;
    }
}
