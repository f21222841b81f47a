/*
 * Base fragment that keeps its state in a string-keyed OrmMap, filling it from saved state or
 * arguments in onCreate and handing it to BundleHelper.packBundle in onSaveInstanceState. It
 * tracks observers registered through it and unregisters all of them in onPause, and it posts work
 * to a Handler. onActivityResult is final: it only stores the result, and onResume posts its
 * delivery to the two onFragmentResult overloads. It also keeps at most one child
 * OrmDialogFragment under a fixed key, and it forwards menu visibility and user-visible hints to
 * its child fragments.
 */
package com.elderen.android.sdk.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class OrmFragment extends Fragment {

    /**
     * Wraps one activity result so it can sit in the data holder until onResume delivers it.
     */
    private static class ActivityResultEntry implements Parcelable {
        private int requestCode;
        private int resultCode;
        private Intent data;

        ActivityResultEntry(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public ActivityResultEntry(Parcel in) {
            // The fields are read in the same order as writeToParcel writes them (request code,
            // result code, then the Intent), and the two must stay in step.
            requestCode = ParcelableHelper.readInt(in);
            resultCode = ParcelableHelper.readInt(in);
            data = ParcelableHelper.readParcelable(in, Intent.class.getClassLoader());
        }

        public static final transient Parcelable.Creator<ActivityResultEntry> CREATOR
                = new Parcelable.Creator<ActivityResultEntry>() {
            @Override
            public ActivityResultEntry createFromParcel(Parcel in) {
                return new ActivityResultEntry(in);
            }

            @Override
            public ActivityResultEntry[] newArray(int size) {
                return new ActivityResultEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableHelper.write(out, requestCode);
            ParcelableHelper.write(out, resultCode);
            ParcelableHelper.write(out, data, flags);
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public Intent getData() {
            return data;
        }

        public void setData(Intent data) {
            this.data = data;
        }
    }

    /**
     * A null value is never stored; setValue removes the key instead, so reads then return the
     * caller's default.
     */
    private OrmMap<String, Object> dataHolder = new OrmMap<>();
    /**
     * Keyed by object identity, so two equal but distinct Observables each keep their own observer
     * list. The map records registrations only so that onPause can undo them.
     */
    private Map<Observable, ArrayList<Object>> observableMap = new IdentityHashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    private ActivityResultEntry getActivityResultEntry() {
        return getValue("activityResultEntry");
    }

    private void setActivityResultEntry(ActivityResultEntry entry) {
        setValue("activityResultEntry", entry);
    }

    public OrmActivity getOrmActivity() {
        return (OrmActivity) getActivity();
    }

    /**
     * Returns the ElderenPlatform context rather than the host the fragment is attached to.
     */
    public Context getContext() {
        return ElderenPlatform.instance().getContext();
    }

    public <K> K getParentValue(String path, K defaultValue) {
        K value = getParentValue(path);
        return value == null ? defaultValue : value;
    }

    public <K> K getParentValue(String path) {
        // Reads from the host activity's own store, so it returns null while detached. The cast to
        // OrmActivity fails for any other host.
        return getOrmActivity() != null ? (K) getOrmActivity().getValue(path) : null;
    }

    public <K> void setParentValue(String path, K value) {
        if (getOrmActivity() != null) {
            getOrmActivity().setValue(path, value);
        }
    }

    /**
     * The default replaces both a missing key and a stored null. For example,
     * getValue("$fragment:backStackId", -1) returns -1 until a value is set.
     */
    public <K> K getValue(String path, K defaultValue) {
        K value = getValue(path);
        return value == null ? defaultValue : value;
    }

    public <K> K getValue(String path) {
        return (K) (dataHolder != null ? dataHolder.get(path) : null);
    }

    public <K> void setValue(String path, K value) {
        if (dataHolder != null) {
            if (value != null) {
                dataHolder.put(path, value);
            } else {
                dataHolder.remove(path);
            }
        }
    }

    /**
     * Подписаться массив на переменные
     *
     * @param vars     массив переменных
     * @param observer подписчик
     */
    public <K> void registerObserver(List<? extends Observable<K>> vars, K observer) {
        if (vars != null) {
            for (Observable<K> var : vars) {
                registerObserver(var, observer);
            }
        }
    }

    /**
     * Подпишаться на переменную
     *
     * @param var      переменная
     * @param observer подписчик
     */
    public <K> void registerObserver(Observable<K> var, K observer) {
        if (var == null) {
            return;
        }

        // The list is created on the first registration of a given Observable.
        ArrayList<Object> observers = observableMap.get(var);

        if (observers == null) {
            observers = new ArrayList<>();
            observableMap.put(var, observers);
        }

        // The list allows duplicates, so registering the same observer twice adds it twice, and
        // onPause then unregisters it twice.
        observers.add(observer);

        var.registerObserver(observer);
    }

    /**
     * Отписать на массив с переменных
     *
     * @param vars     массив переменных
     * @param observer подписчик
     */
    public <K> void unregisterObserver(List<? extends Observable<K>> vars, K observer) {
        if (vars != null) {
            for (Observable<K> var : vars) {
                unregisterObserver(var, observer);
            }
        }
    }

    /**
     * Отписать подписчика от переменной
     *
     * @param var      переменная
     * @param observer подписчик
     */
    public <K> void unregisterObserver(Observable<K> var, K observer) {
        if (var == null) {
            return;
        }

        ArrayList<Object> observers = observableMap.get(var);

        // Only Observables registered through this fragment are unregistered. remove drops one
        // occurrence of the observer.
        if (observers != null) {
            observers.remove(observer);
            var.unregisterObserver(observer);
        }
    }

    /**
     * The runnable runs later on the handler's looper, after the current callback returns.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void post(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public OrmMap<String, Object> getDataHolder() {
        return dataHolder;
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved state wins over arguments, so on recreation the values held at save time
            // replace the original arguments.
            BundleHelper.unpackBundle(this, savedInstanceState, dataHolder);
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                BundleHelper.unpackBundle(this, arguments, dataHolder);
            }
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            BundleHelper.packBundle(this, outState, dataHolder);
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // The check here only avoids posting; the runnable checks again because it runs later.
        if (getActivityResultEntry() != null) {
            post(() -> {
                ActivityResultEntry entry = getActivityResultEntry();

                if (entry != null) {
                    OrmMap<String, Object> data = new OrmMap<>();

                    // The extras are unpacked into a separate map, so the result can also reach
                    // subclasses as an OrmMap.
                    if (entry.data != null) {
                        BundleHelper.unpackBundle(this, entry.data.getExtras(), data);
                    }

                    // Both overloads get the same result, the map form first. A result with no
                    // Intent still delivers an empty map and a null Intent.
                    onFragmentResult(entry.requestCode, entry.resultCode, data);
                    onFragmentResult(entry.requestCode, entry.resultCode, entry.data);

                    // Clearing the entry stops a later resume from delivering the same result
                    // again.
                    setActivityResultEntry(null);
                }
            });
        }
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();

        // Покидаем фрагмент
        for (Map.Entry<Observable, ArrayList<Object>> entry : observableMap.entrySet()) {
            Observable key = entry.getKey();

            for (Object observer : entry.getValue()) {
                key.unregisterObserver(observer);
            }
        }

        // Any subscription a subclass needs must be registered again after each pause, for example
        // in onResume.
        observableMap.clear();
    }

    public String getTitle() {
        return getValue("title", null);
    }

    public void setTitle(String title) {
        // The title is stored even when the action bar cannot be updated.
        setValue("title", title);

        if (getOrmActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            // A null or empty title is stored but leaves the current action bar title as it is.
            if (actionBar != null && title != null && !title.isEmpty()) {
                actionBar.setTitle(title);
            }
        }
    }

    @CallSuper
    public void onVisibilityChange(boolean visible) {
    }

    @MainThread
    @CallSuper
    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // The child fragment manager is used only while the fragment is added.
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();

            if (fragments != null && !fragments.isEmpty()) {
                for (final Fragment fragment : fragments) {
                    fragment.setMenuVisibility(menuVisible);
                }
            }
        }

        // The hook runs after the children have been updated, whether or not the fragment is
        // added.
        onVisibilityChange(menuVisible);
    }

    @MainThread
    @CallSuper
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Same propagation as setMenuVisibility, but without the onVisibilityChange hook.
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();

            if (fragments != null && !fragments.isEmpty()) {
                for (final Fragment fragment : fragments) {
                    fragment.setUserVisibleHint(isVisibleToUser);
                }
            }
        }
    }

    public void clearFocus() {
        if (getView() != null) {
            View focusedView = getView().findFocus();

            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
    }

    @Nullable
    public CoordinatorLayout getCoordinatorLayout() {
        // A coordinator_layout in this fragment's own view takes priority over the activity's.
        CoordinatorLayout coordinatorLayout = getView() != null ?
                getView().findViewById(R.id.coordinator_layout) : null;

        if (coordinatorLayout == null && getOrmActivity() != null) {
            coordinatorLayout = getOrmActivity().getCoordinatorLayout();
        }

        return coordinatorLayout;
    }

    /**
     * Обработать данные
     */
    public void process() throws SQLException {
        // Any subclass that is processed must override this, because the default always throws.
        throw new RuntimeException("Метод process не реализован");
    }

    /**
     * Проверка полей
     *
     * @return ValidationResult
     */
    @CallSuper
    public OrmValueValidator.ValidationResult validate() {
        // By default every fragment passes validation, and the message is null.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Обновить фрагмент
     */
    public void invalidate() {
    }

    /**
     * Нажата кнопка BACK
     *
     * @return true Событие обработано и BACK не обрабатывается
     *         false BACK обрабатывается контроллером
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
    }

    /**
     * Показать диалоговое окно
     *
     * @param fragment объект диалогового окна
     */
    public void showDialog(OrmDialogFragment fragment) {
        // Only one child dialog is kept, so a dialog already shown is dismissed first.
        dismissDialog();

        setDialogFragment(fragment);
        // Retaining the instance makes the dialog's onDestroyView clear the dismiss message, so
        // recreating the view does not remove the dialog fragment.
        fragment.setRetainInstance(true);

        // When not resumed, the fragment is only stored, and this call does not show it.
        if (isResumed()) {
            fragment.show(getChildFragmentManager(), "$fragment:dialog");
        }
    }

    /**
     * Скрыть диалоговое окно
     */
    public void dismissDialog() {
        final OrmDialogFragment fragment = getDialogFragment();

        if (fragment != null) {
            // State loss is allowed so that dismissal also works after the state has been saved.
            fragment.dismissAllowingStateLoss();
        }

        // The reference is cleared even when no dialog fragment was stored.
        setDialogFragment(null);
    }

    public OrmDialogFragment getDialogFragment() {
        return getValue("$fragment:dialog");
    }

    private void setDialogFragment(OrmDialogFragment fragment) {
        setValue("$fragment:dialog", fragment);
    }

    public void startActivity(@NonNull Intent intent, @Nullable Bundle options) {
        super.startActivity(intent, options);
    }

    public void startActivityForResult(@RequiresPermission Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @CallSuper
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        setActivityResultEntry(new ActivityResultEntry(requestCode, resultCode, data));
    }
}
