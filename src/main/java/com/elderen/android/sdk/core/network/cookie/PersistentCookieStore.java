/*
 * Each change updates both the in-memory CookieStore and the entries map, then rewrites the whole
 * JSON list; get and the list methods read only the in-memory store. All public methods are
 * synchronized on the instance, so the two collections and the saved text change together. Expiry
 * is kept as an absolute time, so a restored cookie gets only its remaining lifetime. Session
 * cookies (max-age -1) are saved and restored as well.
 */
package com.elderen.android.sdk.core.network.cookie;

import android.content.SharedPreferences;

import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that survives restarts: lookups go to an in-memory store, and every change is
 * written to the helper's preferences as a JSON list, from which the store is filled again on
 * creation. Expired cookies are not restored.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Preference entry holding the JSON array that save writes and load reads.
     */
    private static final String PREFERENCE_KEY = "PersistentCookieStore.cookies";

    private final SharedPreferences preferences;
    /**
     * The delegate from a plain CookieManager does the URI and domain matching for get.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * Cookies by name, domain and path (a cookie's identity), with the URI each was set for.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public PersistentCookieStore(ClientHelper helper) {
        this.preferences = helper.getPreferences();
        // Loading in the constructor makes saved cookies available before the first request;
        // unparsable saved text makes the constructor throw.
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max-age of -1 stores -1; otherwise expiry is now plus max-age in ms, so 3600 s at
        // now=1,000,000 gives 4,600,000. A max-age of 0 gives expiry equal to now, which save
        // already treats as expired.
        entries.put(key(cookie), new Entry(uri, cookie, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000));
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        // The preferences are rewritten only when the cookie was known to the map.
        if (entries.remove(key(cookie)) != null) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        entries.clear();
        // Writes an empty array, so nothing comes back on the next load.
        save();
        return removed;
    }

    private static String key(HttpCookie cookie) {
        // A cookie with the same name, domain and path replaces the earlier entry; a null domain
        // or path appears as "null" in the key.
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private void save() {
        JsonArray array = new JsonArray();
        long now = System.currentTimeMillis();
        for (Entry entry : entries.values()) {
            // Expired entries are left out of the saved text but stay in the map until removed.
            if (entry.expiresAt >= 0 && entry.expiresAt <= now) {
                continue;
            }
            HttpCookie cookie = entry.cookie;
            JsonObject json = new JsonObject();
            json.addProperty("uri", entry.uri != null ? entry.uri.toString() : null);
            json.addProperty("name", cookie.getName());
            json.addProperty("value", cookie.getValue());
            json.addProperty("domain", cookie.getDomain());
            json.addProperty("path", cookie.getPath());
            json.addProperty("secure", cookie.getSecure());
            json.addProperty("httpOnly", cookie.isHttpOnly());
            json.addProperty("version", cookie.getVersion());
            json.addProperty("expiresAt", entry.expiresAt);
            array.add(json);
        }
        // apply writes asynchronously, so the caller does not wait for storage.
        preferences.edit().putString(PREFERENCE_KEY, array.toString()).apply();
    }

    private void load() {
        String text = preferences.getString(PREFERENCE_KEY, null);
        if (text == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (JsonElement element : new JsonParser().parse(text).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            long expiresAt = json.get("expiresAt").getAsLong();
            if (expiresAt >= 0 && expiresAt <= now) {
                continue;
            }
            HttpCookie cookie = new HttpCookie(json.get("name").getAsString(), string(json, "value"));
            cookie.setDomain(string(json, "domain"));
            cookie.setPath(string(json, "path"));
            cookie.setSecure(json.get("secure").getAsBoolean());
            cookie.setHttpOnly(json.get("httpOnly").getAsBoolean());
            cookie.setVersion(json.get("version").getAsInt());
            // max-age is rebuilt from the time left, rounded down: 90,500 ms left gives 90 s.
            cookie.setMaxAge(expiresAt < 0 ? -1 : (expiresAt - now) / 1000);
            String uri = string(json, "uri");
            // Entries saved without a URI are added to the delegate with a null URI.
            URI cookieUri = uri != null ? URI.create(uri) : null;
            store.add(cookieUri, cookie);
            entries.put(key(cookie), new Entry(cookieUri, cookie, expiresAt));
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // Treats a missing key and a JSON null alike, for the optional fields.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static class Entry {
        final URI uri;
        final HttpCookie cookie;
        /** Milliseconds since the epoch, or -1 for a session cookie. */
        final long expiresAt;

        Entry(URI uri, HttpCookie cookie, long expiresAt) {
            this.uri = uri;
            this.cookie = cookie;
            this.expiresAt = expiresAt;
        }
    }
}
