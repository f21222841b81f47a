/*
 * Declares the contract for calling server methods by name, either static methods with a context
 * element or instance methods, in two styles: asynchronous with a Callback, or blocking with a
 * ResponseHandler that turns an OkHttp Response into a value. Subclasses supply connect and the
 * transport; binary variants throw unless overridden. The nested callbacks chain: JsonCallback
 * parses the body text, JsonListCallback or JsonObjectCallback check the JSON shape, and the model
 * callbacks turn objects into OrmModel instances through the repository's converter before passing
 * them to ListCallback or ObjectCallback.
 */
package com.elderen.android.sdk.core.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class Adapter {

    public Adapter(ClientHelper helper) {
        // Passes a null baseUrl, so this constructor never connects; connect must be called later.
        this(helper, null, null, null);
    }

    public Adapter(ClientHelper helper, String baseUrl) {
        this(helper, baseUrl, null, null);
    }

    public Adapter(ClientHelper helper, String baseUrl, CookieManager cookieManager, List<Interceptor> interceptors) {
        // Connects only when a base URL is given; connect runs from this constructor, before any
        // subclass field initializers or constructor body, so an implementation cannot rely on
        // subclass fields being set.
        if (baseUrl != null) {
            this.connect(helper, baseUrl, cookieManager, interceptors);
        }
    }

    public abstract void connect(ClientHelper helper, String baseUrl, CookieManager cookieManager, List<Interceptor> interceptors);

    /**
     * The Callback overloads return at once and report through onSuccess or onError; the
     * ResponseHandler overloads block and return the handler's value or throw IOException.
     */
    public abstract void invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters, Callback callback);

    public abstract void invokeStaticMethod(String methodName, JsonElement context, Map<String, Object> parameters, Callback callback);

    public abstract <T> T invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters, RestAdapter.ResponseHandler<T> handler) throws IOException;

    public abstract <T> T invokeStaticMethod(String methodName, JsonElement context, Map<String, Object> parameters, RestAdapter.ResponseHandler<T> handler) throws IOException;

    /**
     * Returns the raw ResponseBody without any handler, leaving it to the caller to read and
     * close.
     */
    public abstract ResponseBody invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters) throws IOException;

    public abstract void invokeInstanceMethod(String methodName, JsonElement parameters, Callback callback);

    public abstract <T> T invokeInstanceMethod(String methodName, JsonElement parameters, RestAdapter.ResponseHandler<T> handler) throws IOException;

    /**
     * All six raw methods throw UnsupportedOperationException naming the concrete class unless a
     * subclass overrides them.
     */
    public <T> T invokeStaticRawMethod(String methodName, JsonElement context, Map<String, Object> parameters, RestAdapter.ResponseHandler<T> handler) throws IOException {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public <T> T invokeStaticRawMethod(String methodName, JsonElement context, JsonElement parameters, RestAdapter.ResponseHandler<T> handler) throws IOException {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public <T> T invokeInstanceRawMethod(String methodName, JsonElement parameters, RestAdapter.ResponseHandler<T> handler) throws IOException {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public void invokeStaticRawMethod(String methodName, JsonElement context, Map<String, Object> parameters, BinaryCallback callback) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public void invokeStaticRawMethod(String methodName, JsonElement context, JsonElement parameters, BinaryCallback callback) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public void invokeInstanceRawMethod(String methodName, JsonElement parameters, BinaryCallback callback) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public abstract boolean isConnected();

    /**
     * Receives the response body as text; JsonCallback builds on it to parse JSON.
     */
    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable error);
    }

    /**
     * Binary counterpart of Callback, receiving the bytes and the content type string.
     */
    public interface BinaryCallback {
        void onSuccess(byte[] data, String contentType);

        void onError(Throwable error);
    }

    public abstract static class JsonCallback implements Callback {
        public JsonCallback() {
        }

        public void onSuccess(String body) {
            // A null body becomes an error, so subclasses never see a null text.
            if (body == null) {
                this.onError(new JsonIOException("Invalid null response"));
            } else {
                // The try also covers the subclass onSuccess chain, so a JsonSyntaxException
                // thrown downstream, including by the shape checks or by a converter, reaches
                // onError; other exceptions propagate to the caller.
                try {
                    JsonElement element = (new JsonParser()).parse(body);
                    this.onSuccess(element);
                } catch (JsonSyntaxException error) {
                    this.onError(error);
                }

            }
        }

        public abstract void onSuccess(JsonElement element);
    }

    public abstract static class JsonListCallback extends JsonCallback {
        public JsonListCallback() {
        }

        /**
         * A JSON null fails isJsonArray; an object body such as {"a":1} is reported as "Expecting
         * a JSON array: {"a":1}".
         */
        public void onSuccess(JsonElement element) {
            if (element != null && element.isJsonArray()) {
                this.onSuccess(element.getAsJsonArray());
            } else {
                this.onError(new JsonSyntaxException("Expecting a JSON array: " + element));
            }
        }

        public abstract void onSuccess(JsonArray array);
    }

    public abstract static class JsonObjectCallback extends JsonCallback {
        public JsonObjectCallback() {
        }

        public void onSuccess(JsonElement element) {
            // Same shape check as the list variant but for objects; a top-level array goes to
            // onError.
            if (element != null && element.isJsonObject()) {
                this.onSuccess(element.getAsJsonObject());
            } else {
                this.onError(new JsonSyntaxException("Expecting a JSON object: " + element));
            }
        }

        public abstract void onSuccess(JsonObject object);
    }

    public static class JsonElementResponseHandler extends RestAdapter.ResponseHandler<JsonElement> {
        @Override
        public JsonElement onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            // ResponseBody.string() reads the whole body and closes it, so the body can be read
            // only once.
            String bodyString = (body != null) ? body.string() : null;
            return new JsonParser().parse(bodyString);
        }
    }

    public static class JsonObjectResponseHandler extends RestAdapter.ResponseHandler<JsonObject> {
        @Override
        public JsonObject onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            String bodyString = (body != null) ? body.string() : null;
            JsonElement json = new JsonParser().parse(bodyString);
            if (json != null && json.isJsonObject()) {
                return json.getAsJsonObject();
            } else {
                // The message shows the Response, not the body, which has already been consumed.
                throw new JsonSyntaxException("Expecting a JSON object: " + response);
            }
        }
    }

    public static class JsonArrayResponseHandler extends RestAdapter.ResponseHandler<JsonArray> {
        @Override
        public JsonArray onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            String bodyString = (body != null) ? body.string() : null;
            JsonElement json = new JsonParser().parse(bodyString);
            if (json != null && json.isJsonArray()) {
                return json.getAsJsonArray();
            } else {
                throw new JsonSyntaxException("Expecting a JSON array: " + response);
            }
        }
    }

    /**
     * Turns one JSON object into a model with the repository's converter and forwards it or any
     * error to the ObjectCallback.
     */
    public static class ModelObjectCallback<T extends OrmModel> extends JsonObjectCallback {
        private final Repository<T> repository;
        private final ObjectCallback<T> callback;

        public ModelObjectCallback(Repository<T> repository, ObjectCallback<T> callback) {
            this.repository = repository;
            this.callback = callback;
        }

        public void onSuccess(JsonObject item) {
            // JsonObjectCallback never passes null here, so this branch is reached only when
            // onSuccess is called directly.
            if (null == item) {
                this.callback.onSuccess(null);
                return;
            }
            T model = this.repository.getConverter().deserialize(item);
            this.callback.onSuccess(model);
        }

        public void onError(Throwable error) {
            this.callback.onError(error);
        }
    }

    /**
     * Blocking counterpart of ModelObjectCallback: parses the body, requires a JSON object and
     * deserializes it, throwing instead of calling onError.
     */
    public static class ModelObjectResponseHandler<T extends OrmModel> extends RestAdapter.ResponseHandler<T> {
        private final Repository<T> repository;

        public ModelObjectResponseHandler(Repository<T> repository) {
            this.repository = repository;
        }

        @Override
        public T onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            String bodyString = (body != null) ? body.string() : null;
            JsonElement json = new JsonParser().parse(bodyString);
            if (json == null || !json.isJsonObject()) {
                throw new JsonSyntaxException("Expecting a JSON object: " + response);
            }
            return this.repository.getConverter().deserialize(json.getAsJsonObject());
        }
    }

    /**
     * Unlike JsonListParser, every element must be an object: getAsJsonObject throws
     * IllegalStateException on a null or scalar element, which aborts the whole list.
     */
    public static class ModelArrayResponseHandler<T extends OrmModel> extends RestAdapter.ResponseHandler<List<T>> {
        private final Repository<T> repository;

        public ModelArrayResponseHandler(Repository<T> repository) {
            this.repository = repository;
        }

        @Override
        public List<T> onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            String bodyString = (body != null) ? body.string() : null;
            JsonElement json = new JsonParser().parse(bodyString);
            if (json == null || !json.isJsonArray()) {
                throw new JsonSyntaxException("Expecting a JSON array: " + response);
            }
            JsonArray array = json.getAsJsonArray();
            // Sized from the array so that the list holds exactly one model per element.
            List<T> items = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                items.add(this.repository.getConverter().deserialize(element.getAsJsonObject()));
            }
            return items;
        }
    }

    /**
     * Async list version: deserializes every element in order and hands the list to the
     * ListCallback; a non-object element throws from getAsJsonObject and escapes JsonCallback's
     * catch, so onError is not called for it.
     */
    public static class ModelListCallback<T extends OrmModel> extends JsonListCallback {
        private final Repository<T> repository;
        private final ListCallback<T> callback;

        public ModelListCallback(Repository<T> repository, ListCallback<T> callback) {
            this.repository = repository;
            this.callback = callback;
        }

        /**
         * Like the single-object case, a null array arrives only through a direct call and is
         * forwarded as null rather than as an empty list.
         */
        public void onSuccess(JsonArray array) {
            if (null == array) {
                this.callback.onSuccess(null);
            } else {
                List<T> items = new ArrayList<>(array.size());
                for (JsonElement element : array) {
                    T item = this.repository.getConverter().deserialize(element.getAsJsonObject());
                    items.add(item);
                }
                this.callback.onSuccess(items);
            }
        }

        public void onError(Throwable error) {
            this.callback.onError(error);
        }
    }

    /**
     * A lenient list callback: it keeps only the object elements and always delivers a list, never
     * null.
     */
    public static class JsonListParser<T extends OrmModel> extends JsonListCallback {
        private final Repository<T> repository;
        private final ListCallback<T> callback;

        public JsonListParser(Repository<T> repository, ListCallback<T> callback) {
            this.repository = repository;
            this.callback = callback;
        }

        public void onSuccess(JsonArray array) {
            // Example: [ {..}, null, 5, {..} ] yields two models; a null array yields an empty
            // list.
            List<T> models = new ArrayList<>();
            if (array != null) {
                for (int j = 0; j < array.size(); j++) {
                    JsonElement modelJson = array.get(j);

                    // null and non-object elements are skipped
                    if (!(modelJson == null || modelJson.isJsonNull() || !modelJson.isJsonObject())) {
                        JsonObject model = modelJson.getAsJsonObject();
                        models.add(this.repository.getConverter().deserialize(model));
                    }
                }
            }

            // Called even when every element was skipped, so an empty list means no usable
            // objects, not an error.
            this.callback.onSuccess(models);
        }

        public void onError(Throwable error) {
            this.callback.onError(error);
        }
    }
}
