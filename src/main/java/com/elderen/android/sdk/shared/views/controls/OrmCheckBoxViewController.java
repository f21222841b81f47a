/*
 * Keeps a check box and a Boolean observable in sync in both directions. onChange pushes
 * observable values into the checked state. onCheckedChanged validates user toggles and either
 * writes them to the observable or reverts the box to the stored value.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.widget.CompoundButton;

class OrmCheckBoxViewController extends OrmViewController<Boolean, OrmCheckBoxView> implements CompoundButton.OnCheckedChangeListener {
    OrmCheckBoxViewController(OrmCheckBoxView viewProxy) {
        super(viewProxy);
    }

    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> validator) {
        super.register(valueObservable, validator, null);
        if (getViewProxy() != null) {
            // The checked-change listener is attached on a later pass of the view's message queue
            // rather than during register. The view is checked for null again inside the task
            // because it may be gone by the time the task runs.
            getViewProxy().post(() -> {
                if (getViewProxy() != null) {
                    getViewProxy().setOnCheckedChangeListener(OrmCheckBoxViewController.this);
                }
            });
        }
    }

    @Override
    public void onChange(Boolean oldValue, Boolean newValue) {
        if (getViewProxy() != null) {
            // Once the listener is installed, this setChecked also fires onCheckedChanged, which
            // validates the same value and writes it back.
            getViewProxy().setChecked(newValue);
        }
        super.onChange(oldValue, newValue);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getViewProxy() != null) {
            Boolean value = getViewProxy().isChecked();
            if (validate(value).isSuccess()) {
                if (getValueObservable() != null) {
                    getValueObservable().set(value);
                }
            } else {
                // A rejected toggle is undone by re-checking the box to the stored value; that
                // setChecked raises onCheckedChanged again, this time with the stored value.
                getViewProxy().setChecked(getValue());
            }
        }
    }
}
