/*
 * Binds a switch widget to an observable Boolean through an OrmSwitchViewController that each
 * constructor creates. Registration state is tracked, so the controller stops observing when the
 * view leaves the window. It resumes observing, followed by a refresh, when the view returns.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

public class OrmSwitchView extends SwitchCompat implements OrmView<Boolean, OrmSwitchView> {
    private OrmSwitchViewController controller;
    /**
     * True while the controller observes the value. It prevents double registration on repeated
     * attach calls and double removal on detach.
     */
    private boolean controllerRegistered = false;

    public OrmSwitchView(Context context) {
        super(context);
        init();
    }

    public OrmSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrmSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.controller = new OrmSwitchViewController(this);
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

            // The refresh completes into a DisposableReloadObserver; attaching does not wait for
            // it.
            controller.refresh().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * Unregisters from the previous observable first, so after rebinding only the new observable
     * drives the switch. It marks the controller registered so that detach can undo the
     * registration.
     */
    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> valueObserver) {
        if(controller.getValueObservable()!=null&&controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(valueObservable, valueObserver);
        controllerRegistered = true;
    }

    /**
     * The formatter is not passed on, so this overload binds exactly like the two-argument one.
     */
    @Override
    public <K extends OrmValueObserver<Boolean>> void register(OrmValueObservable<Boolean, K> valueObservable, OrmValueObserver<Boolean> valueObserver, OrmValueFormatter<Boolean> formatter) {
        if(controller.getValueObservable()!=null&&controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(valueObservable, valueObserver);
        controllerRegistered = true;
    }

    @Override
    public OrmViewController<Boolean, OrmSwitchView> getController() {
        return this.controller;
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
