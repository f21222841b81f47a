/*
 * Syncs a switch's checked state with an observable Boolean: changes in the value set the switch,
 * and user toggles that pass validation are written back.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.widget.CompoundButton;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;

public class OrmSwitchViewController extends OrmViewController<Boolean, OrmSwitchView> implements CompoundButton.OnCheckedChangeListener {
    OrmSwitchViewController(OrmSwitchView proxy) {
        super(proxy);
    }

    /**
     * The checked-change listener is attached in a posted runnable, so setChecked calls made
     * during the base registration reach no listener.
     */
    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> valueObserver) {
        super.register(valueObservable, valueObserver, null);
        if(getViewProxy()!=null) {
            getViewProxy().post(() -> {
                if(getViewProxy()!=null) {
                    getViewProxy().setOnCheckedChangeListener(OrmSwitchViewController.this);
                }
            });
        }
    }

    @Override
    public void onChange(Boolean oldVal, Boolean newVal) {
        // A null value shows as unchecked, because only Boolean.TRUE checks the switch.
        if(getViewProxy()!=null)
            getViewProxy().setChecked(Boolean.TRUE.equals(newVal));
        super.onChange(oldVal, newVal);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(getViewProxy()!=null) {
            Boolean value = getViewProxy().isChecked();
            ValidationResult result = validate(value);

            if (result.isSuccess()) {
                if (getValueObservable() != null) {
                    getValueObservable().set(value);
                }
            } else {
                // A rejected toggle restores the checked state from the current value, again
                // treating null as unchecked.
                getViewProxy().setChecked(Boolean.TRUE.equals(getValue()));
            }
        }
    }
}
