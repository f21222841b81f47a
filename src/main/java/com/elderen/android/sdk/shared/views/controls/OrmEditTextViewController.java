/*
 * Converts between a text field's contents and a typed observable value through an optional
 * formatter. Gaining focus swaps the displayed text for the formatter's raw form so it can be
 * edited. Losing focus parses and validates the text, then writes it to the observable or reverts
 * to the stored value. onChange writes observable values back as text, using the raw form while
 * the field is focused and the view form otherwise. register also wires the IME action and back
 * keys so that they end editing by clearing focus.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

class OrmEditTextViewController<T extends Object> extends OrmViewController<T, OrmEditTextView<T>> implements View.OnFocusChangeListener {
    public OrmEditTextViewController(OrmEditTextView<T> viewProxy) {
        super(viewProxy);
    }

    @Override
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> valueObservable, OrmValueObserver<T> validator, OrmValueFormatter<T> valueFormatter) {
        super.register(valueObservable, validator, valueFormatter);
        if (getViewProxy() != null) {
            if (!getViewProxy().isFocusableInTouchMode()) {
                // For fields not focusable in touch mode, onCreateActionMode returning false stops
                // the text-selection action mode from starting, so no copy or paste menu appears.
                getViewProxy().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                    }
                });
            }
            getViewProxy().setOnEditorActionListener((v, actionId, event) -> {
                // Because && binds tighter than ||, this matches the search or done actions, or
                // any Enter key-down event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Clearing focus sends the view's onFocusChange with hasFocus false, which
                    // reaches onFocusChange below and commits the typed text.
                    getViewProxy().clearFocus();
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getViewProxy().getWindowToken(), 0);
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            });
            getViewProxy().setOnKeyListener((v, keyCode, event) -> {
                // The back key is consumed for both down and up events and only drops focus, which
                // commits the text as above.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getViewProxy().clearFocus();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (getViewProxy() != null) {
            if (hasFocus) {
                if (getValueFormatter() != null) {
                    // The text shown while unfocused is in view form, so it is parsed and
                    // redisplayed in raw form, or as empty when the formatter calls the value
                    // empty.
                    T value = getValueFormatter().parse(getViewProxy().getText().toString());
                    if (getValueFormatter().isEmpty(value)) {
                        getViewProxy().setText("");
                    } else {
                        getViewProxy().setText(getValueFormatter().rawFormat(value));
                    }
                }
                // The cursor is moved to the end in a posted task, so it lands after the new text
                // has been set.
                getViewProxy().post(() -> {
                    getViewProxy().setSelection(getViewProxy().getText().length());
                });
            } else {
                // Any exception from parsing or validation is logged and the text is reset to the
                // stored value.
                try {
                    // With no formatter this call throws, and the catch block below covers that
                    // case by showing the stored value through StringHelper.
                    T value = getValueFormatter().parse(getViewProxy().getText().toString());
                    if (validate(value).isSuccess()) {
                        if (getValueObservable() != null) {
                            getValueObservable().set(value);
                        }
                    } else {
                        // A value that fails validation is discarded and the stored value is shown
                        // again in raw form.
                        T _value = getValue();
                        if (getValueFormatter().isEmpty(_value)) {
                            getViewProxy().setText("");
                        } else {
                            getViewProxy().setText(getValueFormatter().rawFormat(getValue()));
                        }
                    }
                } catch (Exception e) {
                    // Any exception is printed and the text is reset from the stored value, so a
                    // parse error leaves the field showing the last committed value.
                    e.printStackTrace();
                    T _value = getValue();
                    if (getValueFormatter() == null) {
                        getViewProxy().setText(StringHelper.toString(_value));
                    } else if (getValueFormatter().isEmpty(_value)) {
                        getViewProxy().setText("");
                    } else {
                        getViewProxy().setText(getValueFormatter().rawFormat(_value));
                    }
                }
            }
        }
    }

    @Override
    public void onChange(T oldValue, T newValue) {
        if (getViewProxy() != null) {
            if (getValueFormatter() != null) {
                // A focused field gets the raw form so the user can keep editing; an unfocused one
                // gets the display form.
                if (getViewProxy().hasFocus())
                    getViewProxy().setText(getValueFormatter().rawFormat(newValue));
                else
                    getViewProxy().setText(getValueFormatter().viewFormat(newValue));
            } else {
                getViewProxy().setText(StringHelper.toString(newValue));
            }
        }
        // The base class is notified only after the text has been updated.
        super.onChange(oldValue, newValue);
    }
}
