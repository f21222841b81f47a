/*
 * Holds one String pattern in a field named like; LBFilterWhere.put stores it under "like".
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorLike {
    private String like;

    public LBOperatorLike(String value) {
        this.like = value;
    }

    public String getValue() {
        return like;
    }

    public void setValue(String value) {
        this.like = value;
    }

}
