/*
 * Passes strings through unchanged in each direction; only isEmpty has logic, treating null and
 * the empty string alike.
 */
package com.elderen.android.sdk.shared.views.formatters;

public class OrmStringFormatter extends OrmValueFormatter<String> {
    @Override
    public String viewFormat(String value) {
        return value;
    }

    @Override
    public String rawFormat(String value) {
        return value;
    }

    @Override
    public String parse(String value) {
        return value;
    }

    @Override
    public boolean isEmpty(String value) {
        return (value == null || value.isEmpty());
    }
}
