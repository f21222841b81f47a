package com.elderen.android.sdk.core.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps method names ("OrmEmployee.all", "OrmEmployee.prototype.save") to their routes. A later
 * item under the same name replaces the earlier one.
 */
public class RestContract {

    private final Map<String, RestContractItem> items = new HashMap<>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public RestContractItem getItem(String method) {
        return items.get(method);
    }
}
