package com.elderen.android.sdk.shared.views.controls;

import android.view.View;
import android.widget.Toast;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * View controller.
 *
 * @param <T> the type parameter of value
 * @param <V> the type parameter of the view
 */
public abstract class OrmViewController<T, V extends View> implements OrmValueObserver<T> {

    /**
     * The view is held weakly so that registration in an observable does not keep it alive.
     * getViewProxy may therefore return null, hence the repeated checks.
     */
    private WeakReference<V> viewProxy;
    private OrmValueObservable<T, OrmValueObserver<T>> valueObservable;
    private OrmValueObserver<T> valueObserver;
    private OrmValueFormatter<T> valueFormatter;
    private ArrayList<OrmValueValidator<T>> valueValidatorList;
    /**
     * Set false only during register's initial apply, so the outer observer is not told about a
     * value it already has.
     */
    private boolean propagate = true;

    /**
     * Instantiates a new Form view controller.
     *
     * @param view the view
     */
    public OrmViewController(V view) {
        viewProxy = new WeakReference<>(view);
        valueValidatorList = new ArrayList<>();
    }

    /**
     * Gets value observable.
     *
     * @return the value observable
     */
    public OrmValueObservable<T, OrmValueObserver<T>> getValueObservable() {
        return valueObservable;
    }

    /**
     * Gets value observer.
     *
     * @return the value observer
     */
    public OrmValueObserver<T> getValueObserver() {
        return valueObserver;
    }

    /**
     * Gets value formatter.
     *
     * @return the value formatter
     */
    public OrmValueFormatter<T> getValueFormatter() {
        return valueFormatter;
    }

    /**
     * Add value validator.
     *
     * @param valueValidator the value validator
     */
    public void addValueValidator(OrmValueValidator<T> valueValidator) {
        valueValidatorList.add(valueValidator);
    }

    /**
     * Remove value validator.
     *
     * @param valueValidator the value validator
     */
    public void removeValueValidator(OrmValueValidator<T> valueValidator) {
        valueValidatorList.remove(valueValidator);
    }

    /**
     * Clear value validator list.
     */
    public void clearValueValidatorList() {
        valueValidatorList.clear();
    }

    /**
     * Validate value.
     *
     * @return the validation result
     */
    public ValidationResult validate() {
        // Uses getValue, so a null observed value is replaced by the formatter's default before
        // validation.
        return validate(getValue());
    }

    /**
     * Validate value.
     *
     * @param value the value
     * @return the validation result
     */
    ValidationResult validate(T value) {
        // Validators run in insertion order. The first null or failing result stops the loop and
        // is returned. An empty list yields success with no reason. Any exception becomes a failed
        // result with a localized message.
        try {
            // Loop through validators
            if (!valueValidatorList.isEmpty()) {
                ValidationResult result = null;
                for (OrmValueValidator<T> validator : valueValidatorList) {
                    result = validator.validate(value);
                    if (result == null) {
                        if (getViewProxy() != null) {
                            // Toasts are posted to the view's queue. The view is checked again
                            // when the task runs because it may have been collected by then.
                            getViewProxy().post(() -> {
                                if (getViewProxy() != null) {
                                    Toast.makeText(getViewProxy().getContext(), ElderenPlatform.instance().getContext().getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        break;
                    } else if (!result.isSuccess()) {
                        // A failure with a null or empty reason is still returned, just without a
                        // toast.
                        if (getViewProxy() != null && result.getReason() != null && !result.getReason().isEmpty()) {
                            if (getViewProxy() != null) {
                                ValidationResult failedResult = result;
                                getViewProxy().post(() -> {
                                    if (getViewProxy() != null) {
                                        Toast.makeText(getViewProxy().getContext(), failedResult.getReason(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                }

                // May be null when a validator returned null.
                return result;
            }

            // Default return true
            return ValidationResult.newInstance(true, null);
        } catch (Exception error) {
            error.printStackTrace();
            return ValidationResult.newInstance(false, StaticHelper.localizeThrowable(error));
        }
    }

    /**
     * Gets view proxy.
     *
     * @return the view proxy
     */
    public V getViewProxy() {
        return viewProxy.get();
    }

    /**
     * Register.
     *
     * @param <K>       the type parameter
     * @param register  the register
     * @param observer  the observer
     * @param formatter the formatter
     */
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> register, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter) {
        // A null observable is ignored, and the previous observable and formatter stay in place.
        if (register != null) {
            // Set value observable
            valueObservable = (OrmValueObservable<T, OrmValueObserver<T>>) (OrmValueObservable) register;

            // Set formatter
            valueFormatter = formatter;

            // Do not propagate change
            T value = register.get();
            // The current value is applied to the view with propagation off and before the new
            // observer is stored. The outer observer is therefore not notified of the initial
            // value.
            propagate = false;
            onChange(value, value);
            propagate = true;

            // Set value observer
            valueObserver = observer;

            // Register control
            valueObservable.registerObserver(this);
        }
    }

    public Completable refresh() {
        // The empty Completable only switches threads. doFinally runs after completion or
        // disposal, re-applying the current value as both old and new, which also notifies the
        // outer observer.
        return Completable.complete()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Set value
                    T value = valueObservable.get();
                    onChange(value, value);
                });
    }

    /**
     * Gets value visual.
     *
     * @return the value visual
     */
    public T getValue() {
        // Falls back to the formatter's default when the value is null or was collected. With no
        // formatter, null is returned.
        T value = valueObservable.get();
        if (value == null) {
            if (valueFormatter != null) {
                value = valueFormatter.defaultValue();
            }
        }

        return value;
    }

    @Override
    public void onChange(T oldValue, T newValue) {
        if (propagate) {
            if (valueObserver != null) {
                // Key-value path: forwards only when the observer's key is null, which matches
                // every key, or equals the observable's key. The entity passed along comes from a
                // weak reference and may be null.
                if (valueObservable instanceof OrmKeyValueObservable && valueObserver instanceof OrmKeyValueObserver) {
                    OrmKeyValueObserver keyValueValueObserver = (OrmKeyValueObserver) valueObserver;
                    OrmKeyValueObservable keyValueValueObservable = (OrmKeyValueObservable) valueObservable;
                    WeakReference entity = keyValueValueObservable.getObjectRef();
                    if (keyValueValueObserver.getKey() == null || keyValueValueObserver.getKey().equals(keyValueValueObservable.getKey())) {
                        keyValueValueObserver.onChange(entity.get(), keyValueValueObservable.getKey(), oldValue, newValue);
                    }
                } else {
                    valueObserver.onChange(oldValue, newValue);
                }
            }
        }
    }
}
