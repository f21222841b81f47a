/*
 * A check box whose checked state is bound to an observable Boolean through a controller that the
 * view owns. A flag records whether that controller is currently registered as an observer.
 * Attaching to a window registers it and refreshes the value, and detaching unregisters it, so the
 * observable holds the controller only while the view is on screen. Calling register while already
 * registered first unregisters the controller from the old observable, so the view never stays
 * subscribed to two observables.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmCheckBoxView extends AppCompatCheckBox implements OrmView<Boolean, OrmCheckBoxView> {
    private OrmCheckBoxViewController controller = new OrmCheckBoxViewController(this);
    /**
     * Guards against registering or unregistering the controller twice across the attach, detach
     * and register calls; register sets it even while the view is detached.
     */
    private boolean controllerRegistered = false;

    public OrmCheckBoxView(Context context) {
        super(context);
    }

    public OrmCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrmCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
            // Refreshing after re-registering pulls the current value, so changes made while the
            // view was detached still reach the check box; the result is handed to a
            // DisposableReloadObserver.
            controller.refresh().subscribe(new DisposableReloadObserver());
        }
    }

    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> validator) {
        if (controller.getValueObservable() != null && controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(valueObservable, validator);
        // Setting the flag here means the next detach unregisters the controller from the new
        // observable.
        controllerRegistered = true;
    }

    @Override
    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> validator, OrmValueFormatter<Boolean> valueFormatter) {
        if (controller.getValueObservable() != null && controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        // The formatter argument is not passed on: the check box controller's register always
        // hands a null formatter to its base class.
        controller.register(valueObservable, validator);
        controllerRegistered = true;
    }

    @Override
    public OrmCheckBoxViewController getController() {
        return controller;
    }

    @Override
    public Boolean getValue() {
        return controller.getValue();
    }

    @Override
    public Completable refresh() {
        return controller.refresh();
    }
}
