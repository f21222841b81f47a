/*
 * Keeps a spinner's selection and an observable value in step. User selections are validated and
 * written to the observable. Changes from the observable move the selection, with the selection
 * listener removed around setSelection and reattached in a posted runnable. refresh first reloads
 * the spinner's adapter and then runs the base refresh. Three flags tell onChange whether a change
 * comes from registration, an adapter reload or the user's own selection.
 */
package com.elderen.android.sdk.shared.views.controls;

import android.view.View;
import android.widget.AdapterView;

import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.adapters.OrmSpinnerAdapter;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

class OrmSpinnerViewController<T> extends OrmViewController<T, OrmSpinnerView<T>> implements AdapterView.OnItemSelectedListener {
    private boolean adapterReloaded = false;
    /**
     * Set while onItemSelected writes to the observable, so an onChange arriving during that write
     * does not move the selection again.
     */
    private boolean userInteraction = false;
    /**
     * True only during super.register, so an onChange raised while binding can clear a selection
     * whose value is missing from the adapter.
     */
    private boolean firstAfterRegister = false;

    OrmSpinnerViewController(OrmSpinnerView<T> proxy) {
        super(proxy);
    }

    @Override
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> valueObservable, OrmValueObserver<T> valueObserver, OrmValueFormatter<T> formatter) {
        firstAfterRegister = true;
        super.register(valueObservable, valueObserver, formatter);
        firstAfterRegister = false;

        if(getViewProxy()!=null) {
            // The listener is attached in a posted runnable rather than right away, so it is not
            // in place for the rest of the current main-thread work.
            getViewProxy().post(() -> {
                if (getViewProxy() != null) {
                    getViewProxy().setOnItemSelectedListener(OrmSpinnerViewController.this);
                }
            });
        }
    }

    @Override
    public Completable refresh() {
        // concatArray subscribes to the second step only after the adapter reload completes, so
        // the base refresh sees the reloaded items. An adapter error ends the chain before the
        // base refresh runs.
        return Completable.concatArray(
                Completable.create(emitter -> {
                    OrmSpinnerAdapter<T, ?> adapter = getViewProxy()!=null?(OrmSpinnerAdapter<T, ?>)getViewProxy().getAdapter():null;
                    if (adapter != null) {
                        adapter.reload().subscribe(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                emitter.onComplete();
                            }

                            @Override
                            public void onError(Throwable e) {
                                emitter.onError(e);
                            }
                        });
                    } else {
                        emitter.onComplete();
                    }
                }),
                Completable.create(emitter -> {
                    // The flag is raised only around the synchronous part of the base refresh
                    // subscription. onChange calls made within it may clear the selection when the
                    // value is missing from the reloaded adapter.
                    adapterReloaded = true;
                    OrmSpinnerViewController.super.refresh().subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(Throwable e) {
                            emitter.onError(e);
                        }
                    });
                    adapterReloaded = false;
                })
        ).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            T selectedItem = (T) parent.getItemAtPosition(position);
            // A rejected selection puts the spinner back at the position of the current value. The
            // listener is removed during that reset so it does not call this method again.
            ValidationResult result = validate(selectedItem);
            if (result.isSuccess()) {
                userInteraction = true;
                if (getValueObservable() != null) {
                    getValueObservable().set(selectedItem);
                }
            } else {
                if (getViewProxy() != null) {
                    OrmSpinnerAdapter<T, ?> adapter = (OrmSpinnerAdapter<T, ?>) getViewProxy().getAdapter();
                    getViewProxy().setOnItemSelectedListener(null);
                    getViewProxy().setSelection((int) adapter.getItemPosition(getValue()), false);
                    getViewProxy().setOnItemSelectedListener(OrmSpinnerViewController.this);
                }
            }
        } finally {
            // The flag is cleared even when validation or set throws.
            userInteraction = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}//Ignored

    @Override
    public void onChange(T oldVal, T newVal) {
        int newItemPos;
        if (getViewProxy() != null&&!userInteraction) {
            OrmSpinnerAdapter<T, ?> adapter = (OrmSpinnerAdapter<T, ?>)getViewProxy().getAdapter();
            if (adapter != null) {
                newItemPos = (int)adapter.getItemPosition(newVal);

                // Example: after a reload, a value whose getItemPosition is -1 clears the
                // selection and runs onItemSelected at position -1, so that item is validated and,
                // if accepted, written to the observable. Outside registration and reload, a
                // missing value simply goes to setSelection with the negative position.
                if((adapterReloaded||firstAfterRegister)&&newItemPos<0) {
                    getViewProxy().setOnItemSelectedListener(null);
                    getViewProxy().setSelection(-1, false);
                    onItemSelected(getViewProxy(),getViewProxy(),-1,newVal!=null?newVal.hashCode():-1);
                    getViewProxy().post(() -> {
                        if (getViewProxy() != null) {
                            getViewProxy().setOnItemSelectedListener(OrmSpinnerViewController.this);
                        }
                    });
                    return;
                }

                getViewProxy().setOnItemSelectedListener(null);
                getViewProxy().setSelection(newItemPos, false);
                getViewProxy().post(() -> {
                    if (getViewProxy() != null) {
                        getViewProxy().setOnItemSelectedListener(OrmSpinnerViewController.this);
                    }
                });
            }
        }
        // The base handler runs in every case except the early return above, including changes
        // that came from the user's own selection.
        super.onChange(oldVal, newVal);
    }
}
