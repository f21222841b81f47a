package com.elderen.android.sdk.core.network;

import com.elderen.android.sdk.core.network.converters.JsonObjectConverter;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * A server-side model class reached through an {@link Adapter}. Method names are prefixed with the
 * class name ("OrmEmployee.all"); instance methods with "prototype." as well, which is how the
 * contract keys them.
 */
public abstract class Repository<T> {

    private final String className;
    private Adapter adapter;
    private JsonObjectConverter<T> converter;

    public Repository(String className) {
        this(className, null);
    }

    /**
     * The entity class only types the repository; routes and conversion go by name and converter.
     */
    public Repository(String className, Class<T> entityClass) {
        this.className = className;
    }

    public abstract RestContract createContract();

    public String getClassName() {
        return className;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public JsonObjectConverter<T> getConverter() {
        return converter;
    }

    public void setConverter(JsonObjectConverter<T> converter) {
        this.converter = converter;
    }

    private Adapter requireAdapter() {
        if (adapter == null) {
            throw new IllegalStateException("Адаптер не задан для " + className);
        }
        return adapter;
    }

    public void invokeStaticMethod(String method, JsonElement context, JsonElement parameters, Adapter.Callback callback) {
        requireAdapter().invokeStaticMethod(className + "." + method, context, parameters, callback);
    }

    public void invokeStaticMethod(String method, JsonElement context, Map<String, Object> parameters, Adapter.Callback callback) {
        requireAdapter().invokeStaticMethod(className + "." + method, context, parameters, callback);
    }

    /**
     * The result type comes from the caller's target, since callers pass raw handlers too (e.g.
     * new Adapter.ModelArrayResponseHandler(this)); it must match what the handler returns.
     */
    @SuppressWarnings("unchecked")
    public <R> R invokeStaticMethod(String method, JsonElement context, JsonElement parameters, RestAdapter.ResponseHandler<?> handler) throws IOException {
        return (R) requireAdapter().invokeStaticMethod(className + "." + method, context, parameters, handler);
    }

    @SuppressWarnings("unchecked")
    public <R> R invokeStaticMethod(String method, JsonElement context, Map<String, Object> parameters, RestAdapter.ResponseHandler<?> handler) throws IOException {
        return (R) requireAdapter().invokeStaticMethod(className + "." + method, context, parameters, handler);
    }

    /**
     * The body is returned unread; the caller must close it.
     */
    public ResponseBody invokeStaticMethod(String method, JsonElement context, JsonElement parameters) throws IOException {
        return requireAdapter().invokeStaticMethod(className + "." + method, context, parameters);
    }

    public void invokeMethod(String method, JsonElement parameters, Adapter.Callback callback) {
        requireAdapter().invokeInstanceMethod(className + ".prototype." + method, parameters, callback);
    }
}
