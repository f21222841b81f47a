/*
 * Holds one value in a field named lt; LBFilterWhere.put stores it under the "lt" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorLt {
    private Object lt;

    public LBOperatorLt(Object value) {
        this.lt = value;
    }

    public Object getValue() {
        return lt;
    }

    public void setValue(Object value) {
        this.lt = value;
    }

}
