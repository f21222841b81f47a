/*
 * Extends the model repository for users with login, logout and bulk upsert calls to the server.
 * createContract registers three extra POST routes under keys built from the class name, and each
 * method invokes its route through invokeStaticMethod by the matching key suffix. Login comes in
 * two forms: a blocking one that returns the raw JSON, and a callback one that also turns the
 * embedded user into an OrmUser. bulkUpsert wraps its server call in before and after
 * notifications to observers.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.other;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.natiwator.sdk.core.network.converters.other.UserConverter;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.VoidCallback;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;

import java.io.IOException;
import java.util.List;

public class UserRepository extends ModelRepository<OrmUser> {

    /**
     * Passes a null REST class name and leaves the superclass to work from the name alone.
     */
    public UserRepository(String name, Class<OrmUser> modelClass) {
        this(name, null, modelClass);
    }

    public UserRepository(String name, String restClassName, Class<OrmUser> modelClass) {
        super(name, restClassName, modelClass);
    }

    public UserRepository(Class<OrmUser> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

    /**
     * Receives the result of the asynchronous login: onSuccess gets the whole response object plus
     * the user deserialized from it, and that user is null when the response carries none.
     */
    public interface LoginCallback<U> {
        void onSuccess(JsonObject loopBackAccessToken, U user);
        void onError(Throwable t);
    }

    @Override
    public RestContract createContract() {
        RestContract restContract = super.createContract();
        String prefixKey = getClassName();
        // The include=user query is part of the registered login URL; the asynchronous login below
        // reads a "user" field from the response.
        restContract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/login?include=user", "POST"), prefixKey + ".login");
        restContract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/logout", "POST"), prefixKey + ".logout");
        restContract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/bulkUpsert", "POST"), prefixKey + ".bulkUpsert");

        return restContract;
    }

    /**
     * Blocking login: sends email and password as the POST body with no URL parameters and returns
     * the response JSON unparsed, so the caller must pick out the token and user itself; I/O
     * failures surface as IOException.
     */
    public JsonObject login(String email, String password) throws IOException {
        JsonObject urlParams = null;

        JsonObject postData = new JsonObject();
        postData.addProperty("email", email);
        postData.addProperty("password", password);

        Adapter.JsonObjectResponseHandler handler = new Adapter.JsonObjectResponseHandler();
        return invokeStaticMethod("login", urlParams, postData, handler);
    }

    public void login(String email, String password, final LoginCallback<OrmUser> callback) {
        JsonObject urlParams = null;

        JsonObject postData = new JsonObject();
        postData.addProperty("email", email);
        postData.addProperty("password", password);

        this.invokeStaticMethod("login", urlParams, postData, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                // Stays null when the response lacks a "user" field or that field is JSON null;
                // for example, a response {"id":"t1"} leads to callback.onSuccess(response, null).
                OrmUser user = null;

                JsonElement userJson = response.get("user");
                if (userJson != null && !userJson.isJsonNull()) {
                    user = getConverter().deserialize(userJson.getAsJsonObject());
                }

                callback.onSuccess(response, user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void logout(final VoidCallback callback) {
        // The casts select the JsonElement overload of invokeStaticMethod; logout sends neither
        // URL parameters nor a body, and the response text is discarded before callback.onSuccess.
        this.invokeStaticMethod("logout", (JsonElement) null, (JsonElement) null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Blocking bulk upsert: when no converter is set it returns null without contacting the server
     * or notifying observers.
     */
    public List<OrmUser> bulkUpsert(final List<OrmUser> users) throws IOException {
        // The cast means the repository's converter must be a UserConverter for this call.
        UserConverter converter = (UserConverter)getConverter();
        if (converter == null) {
            return null;
        }

        // Each OrmObjectObserver gets beforeUpsert once per input user before the request is sent.
        notifyObservers(observer -> {
            if (observer instanceof ObjectRepository.OrmObjectObserver) {
                for (OrmUser user : users) {
                    ((ObjectRepository.OrmObjectObserver)observer).beforeUpsert(user);
                }
            }
        });

        // All users go into one JSON array sent as the request body, so two users produce
        // [{...},{...}] and a single request.
        JsonArray getParams = new JsonArray();
        for (OrmUser user : users) {
            JsonObject json = converter.serialize(user);
            getParams.add(json);
        }

        // The handler rebuilds the response array as OrmUser objects through this repository.
        Adapter.ModelArrayResponseHandler<OrmUser> handler = new Adapter.ModelArrayResponseHandler<>(this);
        final List<OrmUser> page = invokeStaticMethod("bulkUpsert", null, getParams, handler);

        // afterUpsert runs once for each user the server returned, not for each input user, so
        // observers see the returned state.
        notifyObservers(observer -> {
            if (observer instanceof ObjectRepository.OrmObjectObserver) {
                for (OrmUser user : page) {
                    ((ObjectRepository.OrmObjectObserver)observer).afterUpsert(user);
                }
            }
        });

        return page;
    }

}
