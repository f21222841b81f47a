/*
 * Binds a spinner to an observable value through an OrmSpinnerViewController that every
 * constructor creates. The controllerRegistered flag tracks whether the controller is observing
 * the value. The controller is unregistered when the view is detached from the window and
 * registered again on attach. After re-registering, the spinner is refreshed so it reflects
 * changes made while it was detached.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmSpinnerView<T> extends AppCompatSpinner implements OrmView<T, OrmSpinnerView<T>> {
    private OrmSpinnerViewController<T> controller;
    /**
     * True while the controller is registered as an observer. It keeps attach and detach from
     * registering or unregistering twice.
     */
    private boolean controllerRegistered = false;

    public OrmSpinnerView(Context context) {
        super(context);
        init();
    }

    public OrmSpinnerView(Context context,int mode) {
        super(context, mode);
        init();
    }

    public OrmSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrmSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OrmSpinnerView(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        init();
    }

    private void init() {
        this.controller = new OrmSpinnerViewController<>(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(controller.getValueObservable()!=null&&controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
            controllerRegistered = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(controller.getValueObservable()!=null&&!controllerRegistered) {
            controller.getValueObservable().registerObserver(controller);
            controllerRegistered = true;

            // The refresh result goes to a DisposableReloadObserver; attaching does not wait for
            // it.
            controller.refresh().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * Unregisters the controller from any previous observable before binding to the new one, so a
     * rebound view stops following the old value. The flag is set afterwards so that a later
     * detach unregisters from the new observable.
     */
    @Override
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> observable, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        if(controller.getValueObservable()!=null&&controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(observable, observer, formatter);
        controllerRegistered = true;
    }

    @Override
    public OrmViewController<T, OrmSpinnerView<T>> getController() {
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
