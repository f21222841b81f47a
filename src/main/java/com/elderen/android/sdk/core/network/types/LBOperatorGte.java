/*
 * Holds one value in a field named gte; LBFilterWhere.put stores it under the "gte" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorGte {
    private Object gte;

    public LBOperatorGte(Object value) {
        this.gte = value;
    }

    public Object getValue() {
        return gte;
    }

    public void setValue(Object value) {
        this.gte = value;
    }

}
