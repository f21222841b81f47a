/*
 * Manages the signed-in user and the user catalogue. login stores the returned user and a single
 * access token locally. synchronize pages users from the server's "all" method into the local DAO
 * in batches, using getSynchronizeFilter as the base filter and adding an updatedAt cutoff, limit
 * and skip. bulkUpsert goes to the server first and saves what it returns; bulkDestroy is not
 * supported.
 */
package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.UserDao;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.natiwator.sdk.core.network.converters.other.UserConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.other.AccessTokenRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.other.UserRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGt;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.utils.SafeRunnable;

import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

public class UserController extends ModelController<OrmUser> {
    /**
     * Number of parsed users buffered before synchronize writes them. The page size of 4000 is an
     * exact multiple of it, so each full page is flushed completely.
     */
    private static final int CACHE_LIMIT = 500;

    public UserController(ClientHelper modelHelper, Class<OrmUser> modelClass, ModelDao<OrmUser> dao, RestRepository<OrmUser> repository) {
        super(modelHelper, modelClass, dao, repository);
    }

    /**
     * Builds a new filter requiring employee true and, when a user is stored locally, an id equal
     * to that user's string id; synchronize adds the updatedAt cutoff on top of this.
     */
    @Override
    public LBFilter getSynchronizeFilter(long previousTimestamp) {
        LBFilter filter = new LBFilter();

        LBFilterWhere where = filter.getWhere();

        try {
            OrmUser user = ((UserDao) getDao()).fetchUser();
            if (user != null) {
                where.put("id", new LBOperatorEq(OrmHelper.extractStringId(user)));
            }
        } catch (SQLException e) {
            // A failed lookup is only printed, and the filter keeps just the employee condition.
            e.printStackTrace();
        }
        where.put("employee", new LBOperatorEq(true));

        return filter;
    }

    /**
     * Calls the server login and saves the returned user if the response has a non-null "user"
     * field. It then replaces the stored access tokens with one deserialized from the whole
     * response and returns it. Returns null when the response is null or a local SQL error occurs;
     * other exceptions propagate.
     */
    public OrmAccessToken login(String email, String password) throws Exception {
        ProjectHelper projectHelper = ProjectHelper.instance();
        try {
            UserRepository userRepository = getRepository();
            AccessTokenController accessTokenController = projectHelper.getController(OrmAccessToken.class);
            AccessTokenDao accessTokenDao = accessTokenController.getDao();
            AccessTokenRepository accessTokenRepository = accessTokenController.getRepository();

            JsonObject jsonObject = userRepository.login(email, password);
            if (jsonObject != null) {
                JsonElement jsonElement = jsonObject.get("user");
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    JsonObject jsonUserObject = jsonElement.getAsJsonObject();

                    OrmUser user = userRepository.getConverter().deserialize(jsonUserObject);
                    getDao().createOrUpdate(user);
                }

                // Deleting every stored token first leaves only this response's token saved.
                accessTokenDao.deleteBuilder().delete();
                OrmAccessToken userToken = accessTokenRepository.getConverter().deserialize(jsonObject);
                accessTokenDao.createOrUpdate(userToken);

                return userToken;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads pages of up to 4000 users, skipping the rows already read, and streams each JSON
     * array into batches of CACHE_LIMIT. The cutoff comes from the preference "<class
     * name>.lastSyncAt"; with the default -1, no updatedAt condition is added. Example with 8200
     * matching users: skips 0, 4000 and 8000 return 4000, 4000 and 200 rows; the short page ends
     * the loop after its last batch is flushed, and 8200 is returned.
     */
    @Override
    public long synchronize(DateTime previousDateTime) throws Exception {
        if (getRepository() != null && getDao() != null) {
            long countOfItemsSaved = 0;
            long skipCount = 0;
            List<OrmUser> elementList = new ArrayList<>(CACHE_LIMIT);

            Gson gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe())
                    .create();

            JsonParser jsonParser = new JsonParser();

            UserDao userDao = getDao();
            UserConverter converter = (UserConverter) getRepository().getConverter();

            long previousDateMillis = ProjectHelper.instance().getPreferences().getLong(getRepository().getClassName() + ".lastSyncAt", -1);
            long limit = 4000;

            // Writes every buffered user with createOrUpdate(user, false) and clears the buffer in
            // finally, so it is empty afterwards even when a write throws and the exception ends
            // the sync.
            final SafeRunnable saveAction = () -> {
                try {
                    for (OrmUser user : elementList) {
                        userDao.createOrUpdate(user, false);
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    elementList.clear();
                }
            };

            while (true) {
                // A new filter on each pass means limit, skip and the cutoff set below never carry
                // over from the previous page.
                LBFilter filter = getSynchronizeFilter(previousDateMillis);
                if (filter == null) {
                    filter = new LBFilter();
                }

                if (previousDateMillis > 0) {
                    filter.getWhere().put("updatedAt", new LBOperatorGt(new DateTime(previousDateMillis)));
                }
                filter.setLimit(limit);
                filter.setSkip(skipCount);

                // The body is {"filter": ...}, with DateTime values written by the null-safe
                // DateTimeTypeAdapter.
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("filter", gson.toJsonTree(filter));

                ResponseBody body = getRepository().invokeStaticMethod("all", null, jsonObject);

                if (body != null) {
                    // Streaming keeps at most CACHE_LIMIT deserialized users in memory instead of
                    // a whole page as one JSON tree.
                    InputStreamReader streamReader = new InputStreamReader(body.byteStream());
                    JsonReader jsonReader = new JsonReader(streamReader);
                    long readInPage = 0;
                    try {
                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            elementList.add(converter.deserialize(jsonParser.parse(jsonReader).getAsJsonObject()));

                            if (!elementList.isEmpty() && elementList.size() >= CACHE_LIMIT) {
                                saveAction.run();
                            }

                            countOfItemsSaved++;
                            readInPage++;
                        }

                        jsonReader.endArray();
                    } finally {
                        // Closing in finally releases the response even when parsing or a batch
                        // write fails.
                        jsonReader.close();
                        body.close();
                    }

                    // A page shorter than the limit is the last one. This includes an empty page
                    // when the total is an exact multiple of 4000; its leftover buffer is flushed
                    // before leaving.
                    if (limit > readInPage) {
                        if (!elementList.isEmpty()) {
                            saveAction.run();
                        }
                        break;
                    } else {
                        skipCount += limit;
                    }
                } else {
                    // A null body ends paging with the count read so far. Because full pages flush
                    // exactly (4000 = 8 x 500), no buffered user is left unsaved.
                    break;
                }
            }
            return countOfItemsSaved;
        }

        return 0;
    }

    /**
     * Sends the list to the server, stores each user it returns, and returns the server's list.
     * Returns null when there is no repository or the server returns null, and skips the local
     * save when there is no DAO.
     */
    @Override
    public List<OrmUser> bulkUpsert(List<OrmUser> elementList) throws Exception {
        UserDao userDao = getDao();
        UserRepository userRepository = getRepository();

        if (userRepository != null) {
            List<OrmUser> newElementList = userRepository.bulkUpsert(elementList);
            if (newElementList != null) {
                if (userDao != null) {
                    try {
                        for (OrmUser element : newElementList) {
                            userDao.createOrUpdate(element);
                        }
                    } catch (SQLException e) {
                        throw e;
                    }
                }

                return newElementList;
            }
        }

        return null;
    }

    /**
     * Always throws; users cannot be destroyed in bulk through this controller.
     */
    @Override
    public int bulkDestroy(List<OrmUser> elementList) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

}
