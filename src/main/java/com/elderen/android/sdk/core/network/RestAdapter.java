/*
 * Every call resolves its route through buildRequest, which needs setContract beforehand; a
 * missing contract or item throws IllegalArgumentException. The blocking forms go through execute,
 * which closes the response after the handler runs. The callback forms go through enqueue, which
 * sends build errors, network failures and non-2xx replies to onError and a successful body as
 * text to onSuccess. The client and base URL are set once by connect, and getClient hands out that
 * same client.
 */
package com.elderen.android.sdk.core.network;

import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Calls the server over HTTP with OkHttp. A method name is looked up in the contract; its ":name"
 * placeholders are filled from the context (for instance methods, from the parameters). GET and
 * DELETE send each top-level parameter as a query parameter (objects and arrays as JSON text, e.g.
 * filter={"where":...}); other verbs send the parameters as a JSON body, multipart routes as form
 * parts. A reply other than 2xx becomes an IOException carrying the server's error message.
 * Callback forms run on OkHttp's threads, the other forms block the caller.
 */
public class RestAdapter extends Adapter {

    /**
     * Media type of the JSON bodies sent for verbs other than GET and DELETE.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Matches a colon and word characters; in "/employees/:id/items" group 1 is "id".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(":(\\w+)");

    // No initializers: connect runs from the Adapter constructor, before they would run.
    private OkHttpClient client;
    private String baseUrl;
    private RestContract contract;

    /**
     * All arguments go to Adapter, whose constructor runs connect.
     */
    public RestAdapter(ClientHelper helper, String baseUrl, CookieManager cookieManager, List<Interceptor> interceptors) {
        super(helper, baseUrl, cookieManager, interceptors);
    }

    @Override
    public void connect(ClientHelper helper, String baseUrl, CookieManager cookieManager, List<Interceptor> interceptors) {
        // Each adapter gets its own client; a null cookie manager or interceptor list is simply
        // skipped.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (cookieManager != null) {
            // Wrapping the CookieManager lets the client send and keep cookies through its store,
            // for example a PersistentCookieStore.
            builder.cookieJar(new JavaNetCookieJar(cookieManager));
        }
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                // Interceptors are added in list order, which is the order OkHttp runs them.
                builder.addInterceptor(interceptor);
            }
        }
        this.client = builder.build();
        this.baseUrl = baseUrl;
    }

    /**
     * The client with the cookies and interceptors of this adapter, e.g. for Picasso's downloader.
     */
    public OkHttpClient getClient() {
        return client;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setContract(RestContract contract) {
        this.contract = contract;
    }

    @Override
    public boolean isConnected() {
        // Only tells whether connect has built a client; no request is made.
        return client != null;
    }

    @Override
    public void invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters, Callback callback) {
        // Static form: context fills the path placeholders, and parameters become the query or the
        // body.
        enqueue(methodName, context, parameters, false, callback);
    }

    @Override
    public void invokeStaticMethod(String methodName, JsonElement context, Map<String, Object> parameters, Callback callback) {
        enqueue(methodName, context, parameters, false, callback);
    }

    @Override
    public <T> T invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters, ResponseHandler<T> handler) throws IOException {
        return execute(buildRequest(methodName, context, parameters, false), handler);
    }

    @Override
    public <T> T invokeStaticMethod(String methodName, JsonElement context, Map<String, Object> parameters, ResponseHandler<T> handler) throws IOException {
        return execute(buildRequest(methodName, context, parameters, false), handler);
    }

    /**
     * The body is returned unread; the caller must close it.
     */
    @Override
    public ResponseBody invokeStaticMethod(String methodName, JsonElement context, JsonElement parameters) throws IOException {
        // The response is not closed on success because its body is returned to the caller.
        Response response = client.newCall(buildRequest(methodName, context, parameters, false)).execute();
        if (!response.isSuccessful()) {
            // The error message is built before closing, since error reads the body.
            IOException error = error(response);
            response.close();
            throw error;
        }
        return response.body();
    }

    @Override
    public void invokeInstanceMethod(String methodName, JsonElement parameters, Callback callback) {
        // Instance form: the same parameters fill the placeholders (e.g. ":id") and, for verbs
        // other than GET and DELETE, become the whole body.
        enqueue(methodName, parameters, parameters, true, callback);
    }

    @Override
    public <T> T invokeInstanceMethod(String methodName, JsonElement parameters, ResponseHandler<T> handler) throws IOException {
        return execute(buildRequest(methodName, parameters, parameters, true), handler);
    }

    private <T> T execute(Request request, ResponseHandler<T> handler) throws IOException {
        // try-with-resources closes the response even if the handler throws, so the handler must
        // read everything it needs inside onResponse.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw error(response);
            }
            return handler.onResponse(response);
        }
    }

    private void enqueue(String methodName, JsonElement context, Object parameters, boolean instance, final Callback callback) {
        Request request;
        try {
            // Missing routes, bad URLs and missing placeholders surface as RuntimeExceptions; they
            // reach onError on the calling thread, before anything is queued.
            request = buildRequest(methodName, context, parameters, instance);
        } catch (RuntimeException e) {
            callback.onError(e);
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // From here on callbacks run on OkHttp's dispatcher threads, not the caller's.
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed on every path; a null body gives onSuccess(null).
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(error(response));
                        return;
                    }
                    String text;
                    try {
                        // The whole body is read into memory as one string.
                        text = body != null ? body.string() : null;
                    } catch (IOException e) {
                        callback.onError(e);
                        return;
                    }
                    callback.onSuccess(text);
                }
            }
        });
    }

    private Request buildRequest(String methodName, JsonElement context, Object parameters, boolean instance) {
        // A missing contract is treated the same as an unknown method name.
        RestContractItem item = contract != null ? contract.getItem(methodName) : null;
        if (item == null) {
            throw new IllegalArgumentException("Нет маршрута для метода " + methodName);
        }
        // Locale.ROOT keeps "get" turning into "GET" under any device locale.
        String verb = item.getVerb().toUpperCase(Locale.ROOT);
        String path = fill(item.getPattern(), context);
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // HttpUrl.parse returns null for text it cannot parse as an HTTP(S) URL.
        HttpUrl url = HttpUrl.parse(base + path);
        if (url == null) {
            throw new IllegalArgumentException("Неверный адрес сервера: " + base + path);
        }

        RequestBody body = null;
        // Multipart routes build a form body whatever the verb.
        if (item.isMultipart()) {
            body = multipart(parameters);
        } else if ("GET".equals(verb) || "DELETE".equals(verb)) {
            // Instance parameters only fill the placeholders.
            JsonElement json = instance ? null : toJson(parameters);
            // Only a JSON object expands into query parameters; arrays and primitives add nothing.
            if (json != null && json.isJsonObject()) {
                HttpUrl.Builder urlBuilder = url.newBuilder();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && !value.isJsonNull()) {
                        // Primitives go as plain text, others as JSON, and nulls are skipped:
                        // {"limit":10,"filter":{"where":{}}} gives limit=10&filter={"where":{}},
                        // URL-encoded.
                        urlBuilder.addQueryParameter(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
                url = urlBuilder.build();
            }
        } else {
            JsonElement json = toJson(parameters);
            // OkHttp requires a body for verbs such as POST and PUT, so null or JSON null
            // parameters send "{}".
            body = RequestBody.create(JSON, json == null || json.isJsonNull() ? "{}" : json.toString());
        }
        return new Request.Builder().url(url).method(verb, body).build();
    }

    /**
     * Replaces each ":name" with the URL-encoded value of "name" in values; a missing value is an
     * error, so that "/x/:id" never turns into "/x/".
     */
    private static String fill(String pattern, JsonElement values) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // If values is null or not an object, every placeholder counts as missing and the call
            // throws.
            JsonElement value = values != null && values.isJsonObject() ? values.getAsJsonObject().get(name) : null;
            if (value == null || value.isJsonNull()) {
                throw new IllegalArgumentException("Не задан параметр \"" + name + "\" адреса " + pattern);
            }
            String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            try {
                // URLEncoder writes spaces as "+", which is literal in a path, so "a b" becomes
                // "a%20b"; a real "+" was already encoded as "%2B".
                text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            // quoteReplacement keeps "$" and "\" in the value from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        // Copies the text after the last placeholder; a pattern with no placeholders comes back
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    private static JsonElement toJson(Object parameters) {
        // A JsonElement, including JsonNull, is passed through as is; a Map or plain object goes
        // through a new Gson instance.
        if (parameters == null || parameters instanceof JsonElement) {
            return (JsonElement) parameters;
        }
        return new Gson().toJsonTree(parameters);
    }

    /**
     * Files and RawParams become file parts, anything else a text part.
     */
    private static RequestBody multipart(Object parameters) {
        // FORM makes the body multipart/form-data.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (parameters instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) parameters).entrySet()) {
                // Keys of any type become text via String.valueOf; entries with null values add no
                // part.
                String name = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof File) {
                    File file = (File) value;
                    // The content type is guessed from the file name's extension, with
                    // octet-stream when it is unknown.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    builder.addFormDataPart(name, file.getName(),
                            RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
                } else if (value instanceof RawParam) {
                    RawParam raw = (RawParam) value;
                    MediaType type = raw.getContentType() != null ? raw.getContentType() : MediaType.parse("application/octet-stream");
                    builder.addFormDataPart(name, raw.getFileName(), RequestBody.create(type, raw.getBytes()));
                } else if (value instanceof JsonElement && ((JsonElement) value).isJsonPrimitive()) {
                    builder.addFormDataPart(name, ((JsonElement) value).getAsString());
                } else if (value != null) {
                    builder.addFormDataPart(name, value.toString());
                }
            }
        } else if (parameters instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) parameters).entrySet()) {
                JsonElement value = entry.getValue();
                // Nested objects and arrays go as JSON text, and a JsonNull as the text "null";
                // parameters that are neither a Map nor a JsonObject give an empty form.
                builder.addFormDataPart(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return builder.build();
    }

    /**
     * The message is the server's error.message when the body holds one, with the status code.
     */
    private static IOException error(Response response) {
        String message = null;
        try {
            ResponseBody body = response.body();
            // Reading the body consumes it, so a response passed through here cannot be read
            // again; unparsable bodies land in the catch below.
            JsonElement json = body != null ? new JsonParser().parse(body.string()) : null;
            if (json != null && json.isJsonObject()) {
                JsonElement error = json.getAsJsonObject().get("error");
                if (error != null && error.isJsonObject() && error.getAsJsonObject().has("message")) {
                    // For {"error":{"message":"Not found"}} with status 404 the result is "Not
                    // found (HTTP 404)".
                    message = error.getAsJsonObject().get("message").getAsString();
                }
            }
        } catch (Exception e) {
            // the body is not the server's JSON error
        }
        if (message == null) {
            // Fallback text when the body held no error.message, so the status code is still
            // reported.
            message = "Ошибка сервера";
        }
        return new IOException(message + " (HTTP " + response.code() + ")");
    }

    /**
     * Turns a successful response into the caller's value; the response is closed afterwards.
     */
    public abstract static class ResponseHandler<T> {
        /**
         * Called inside execute's try block, before the response is closed; an IOException thrown
         * here reaches the caller of the blocking method.
         */
        public abstract T onResponse(Response response) throws IOException;
    }
}
