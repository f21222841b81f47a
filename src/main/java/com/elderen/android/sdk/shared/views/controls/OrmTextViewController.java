package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Orm text view controller.
 *
 * @param <T> the type parameter
 */
public class OrmTextViewController<T> extends OrmViewController<T, OrmTextView<T>> {

    /**
     * Instantiates a new Text view controller.
     *
     * @param view text view
     */
    public OrmTextViewController(OrmTextView<T> view) {
        super(view);
    }

    @Override
    public void onChange(T oldValue, T newValue) {
        // A null new value leaves the current text unchanged. Without a formatter, the raw value
        // goes through StringHelper.
        if (getViewProxy() != null && newValue != null) {
            if (getValueFormatter() != null) {
                getViewProxy().setText(getValueFormatter().viewFormat(newValue));
            } else {
                getViewProxy().setText(StringHelper.toString(newValue));
            }
        }

        // The outer observer is called only after the text is set.
        super.onChange(oldValue, newValue);
    }
}
