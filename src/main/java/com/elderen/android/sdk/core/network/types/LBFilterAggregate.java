/*
 * Map of aggregation entries; get casts each value to the caller's expected type unchecked.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.HashMap;

public class LBFilterAggregate extends HashMap<String, Object> {

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }
}
