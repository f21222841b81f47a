package com.elderen.android.sdk.core.network;

/**
 * One route of a {@link RestContract}: the URL pattern relative to the adapter's base URL, with
 * ":name" placeholders, and the HTTP verb. A multipart route sends its parameters as form parts.
 */
public class RestContractItem {

    private final String pattern;
    private final String verb;
    private final boolean multipart;

    public RestContractItem(String pattern, String verb) {
        this(pattern, verb, false);
    }

    private RestContractItem(String pattern, String verb, boolean multipart) {
        this.pattern = pattern;
        this.verb = verb;
        this.multipart = multipart;
    }

    public static RestContractItem createMultipart(String pattern, String verb) {
        return new RestContractItem(pattern, verb, true);
    }

    public String getPattern() {
        return pattern;
    }

    public String getVerb() {
        return verb;
    }

    public boolean isMultipart() {
        return multipart;
    }
}
