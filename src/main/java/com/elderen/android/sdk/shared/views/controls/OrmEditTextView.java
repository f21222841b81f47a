/*
 * A text field bound to an observable value of type T through its own controller, with an optional
 * clear icon in the right compound-drawable slot. The view installs itself as its own touch and
 * focus listener and keeps any listeners set from outside so it can call them after its own
 * handling. Focus changes show or hide the clear icon, then go to the outside listener and then to
 * the controller, which parses and commits the text. Attaching to and detaching from a window
 * registers and unregisters the controller in the same way as the check box view.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmEditTextView<T> extends AppCompatEditText implements OrmView<T, OrmEditTextView<T>>, View.OnTouchListener, View.OnFocusChangeListener {
    private OrmEditTextViewController<T> controller = new OrmEditTextViewController<>(this);
    private boolean controllerRegistered = false;
    /**
     * Read from the clearable XML attribute, defaulting to false; while false, setClearIconVisible
     * leaves the drawables untouched.
     */
    private boolean clearable = false;
    private Drawable clearableDrawable;
    /**
     * The right-hand drawable present at construction, put back whenever the clear icon is hidden.
     */
    private Drawable prevDrawable;
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusChangeListener;

    public OrmEditTextView(Context context) {
        super(context);
        init(context, null);
    }

    public OrmEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OrmEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        this.focusChangeListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch counts as hitting the icon only when the clear drawable is actually shown and
        // x falls in its column; for example, with width 500, right padding 20 and icon width 48,
        // x must exceed 432.
        if (getCompoundDrawables()[2] != null && getCompoundDrawables()[2] == clearableDrawable && event.getX() > getWidth() - getPaddingRight() - clearableDrawable.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The value is cleared on ACTION_UP by writing the formatter's default, or null
                // with no formatter, to the observable rather than editing the text directly.
                controller.getValueObservable().set(controller.getValueFormatter() != null ? controller.getValueFormatter().defaultValue() : null);
            }
            // Inside the icon area the touch is consumed unless an outside listener returns false,
            // so the EditText does not handle the tap itself.
            return touchListener == null || touchListener.onTouch(v, event);
        } else {
            // Outside the icon the touch is passed on to normal text handling unless an outside
            // listener consumes it.
            return touchListener != null && touchListener.onTouch(v, event);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus, the icon appears only for an enabled field that already has text.
            boolean visible = isEnabled() && getText().length() != 0;
            setClearIconVisible(visible);
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null)
            focusChangeListener.onFocusChange(v, hasFocus);
        // The controller runs last, after the icon and the outside listener have been updated.
        if (controller != null)
            controller.onFocusChange(v, hasFocus);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrmEditTextView, 0, 0);
            clearable = a.getBoolean(R.styleable.OrmEditTextView_clearable, false);
            a.recycle();
        }
        // Captured before the setClearIconVisible(false) call below, so hiding the icon restores
        // the original drawable instead of clearing the slot.
        prevDrawable = getCompoundDrawables()[2];
        clearableDrawable = ContextCompat.getDrawable(getContext(), getDefaultClearIconId());
        if (clearableDrawable != null) {
            clearableDrawable.setBounds(0, 0, clearableDrawable.getIntrinsicWidth(), clearableDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(false);
        // The super methods are used because this class's overrides would only store the listener,
        // not install it.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon follows the text while the field is focused. It also always follows the
                // text when the field is not focusable, or not focusable in touch mode.
                if (!isFocusable() || !isFocusableInTouchMode() || isFocused()) {
                    setClearIconVisible(getText().length() != 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private int getDefaultClearIconId() {
        return R.drawable.ic_action_cancel;
    }

    protected void setClearIconVisible(boolean visible) {
        if (clearable) {
            Drawable drawable = visible ? clearableDrawable : prevDrawable;
            // Only the right drawable is replaced; the left, top and bottom drawables are passed
            // back unchanged.
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], drawable, getCompoundDrawables()[3]);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling always hides the icon. Enabling shows it only if the field has focus, whether
        // or not there is text.
        setClearIconVisible(hasFocus() && enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (controller.getValueObservable() != null && controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
            controllerRegistered = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller.getValueObservable() != null && !controllerRegistered) {
            controller.getValueObservable().registerObserver(controller);
            controllerRegistered = true;
            controller.refresh().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> valueObservable, OrmValueObserver<T> validator, OrmValueFormatter<T> valueformatter) {
        // Unregisters from the previous observable first, so the controller is never subscribed to
        // two observables at once.
        if (controller.getValueObservable() != null && controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(valueObservable, validator, valueformatter);
        controllerRegistered = true;
    }

    @Override
    public OrmViewController<T, OrmEditTextView<T>> getController() {
        return controller;
    }

    @Override
    public T getValue() {
        return controller.getValue();
    }

    @Override
    public Completable refresh() {
        return controller.refresh();
    }
}
