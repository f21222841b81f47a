/*
 * Displays a value from an OrmValueObservable as text. An OrmTextViewController writes the
 * formatted value into this view whenever the value changes. The controllerRegistered flag tracks
 * whether that controller is subscribed. Detaching the view unsubscribes the controller, and
 * reattaching subscribes it again and refreshes the text. register moves the controller off any
 * earlier observable before handing it the new one.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

/**
 * Orm text view.
 *
 * @param <T> the type parameter of the value
 */
public class OrmTextView<T> extends AppCompatTextView implements OrmView<T, OrmTextView<T>> {

    private OrmTextViewController<T> controller;
    /**
     * True while the controller sits in the observable's observer list, so that attach, detach and
     * register neither add it twice nor remove it when it is absent.
     */
    private boolean controllerRegistered;

    /**
     * Instantiates a new Text view.
     *
     * @param context the context
     */
    public OrmTextView(Context context) {
        super(context);

        controller = new OrmTextViewController<>(this);
        controllerRegistered = false;
    }

    /**
     * Instantiates a new Text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public OrmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        controller = new OrmTextViewController<>(this);
        controllerRegistered = false;
    }

    /**
     * Instantiates a new Text view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public OrmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        controller = new OrmTextViewController<>(this);
        controllerRegistered = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A view that was never given an observable, or is already unsubscribed, skips
        // unregistering.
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
            // Re-reads the current value after resubscribing, since changes posted while the view
            // was detached never reached the controller.
            controller.refresh().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> valueObservable, OrmValueObserver<T> valueObserver, OrmValueFormatter<T> valueFormatter) {
        // Removes the controller from the old observable first, because controller.register adds
        // it to the new one without touching the old one.
        if (controller.getValueObservable() != null && controllerRegistered) {
            controller.getValueObservable().unregisterObserver(controller);
        }
        controller.register(valueObservable, valueObserver, valueFormatter);
        controllerRegistered = true;
    }

    @Override
    public OrmViewController<T, OrmTextView<T>> getController() {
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
