/*
 * Base activity that keeps a string-keyed data holder filled from the launch intent or saved
 * state, packs it back into saved state, and offers typed get/set access over it. Observers
 * registered through it are tracked per observable and all dropped in onPause, so they must be
 * registered again after each resume. Between onResume and onPause it listens to the sync service
 * and shows an error alert for failed callbacks. It also debounces back presses into
 * handleBackPressed, keeps one dialog fragment at a time, forwards key events to keyboard
 * listeners and wraps a handler for posting work.
 */
package com.elderen.android.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.utils.FragmentCache;
import com.elderen.android.sdk.shared.views.KeyboardListener;
import com.elderen.android.sdk.shared.views.KeyboardObservable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class OrmActivity extends AppCompatActivity implements SyncServiceCallbackListener {
    /**
     * Back presses closer together than this many milliseconds are dropped by the callback added
     * in onCreate.
     */
    private static final long BACK_PRESS_DEBOUNCE_MS = 250L;

    /**
     * Identity-keyed so each observable instance gets its own observer list even if observables
     * override equals; used to undo every registration in onPause.
     */
    private Map<Observable, ArrayList<Object>> observableMap = new IdentityHashMap<>();
    /**
     * Starts true so nothing treats the activity as resumed before the first onResume.
     */
    private boolean isPaused = true;
    /**
     * Backing store for getValue and setValue; filled in onCreate, extended in onNewIntent and
     * written out in onSaveInstanceState.
     */
    private OrmMap<String, Object> dataHolder = new OrmMap<>();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private Handler handler = new Handler();
    private KeyboardObservable keyboardObservable = new KeyboardObservable();
    /**
     * Uptime of the last handled back press; dropped presses do not update it.
     */
    private long lastBackPressedUptimeMs = 0;

    public boolean isPaused() {
        return isPaused;
    }

    public OrmDialogFragment getDialogFragment() {
        // The same key is used as the fragment tag in showDialog.
        return this.getValue("$fragment:dialog");
    }

    private void setDialogFragment(OrmDialogFragment dialogFragment) {
        this.setValue("$fragment:dialog", dialogFragment);
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public OrmMap<String, Object> getDataHolder() {
        return dataHolder;
    }

    /**
     * Returns defaultValue when the key is absent or the data holder is null. The cast is
     * unchecked, so a wrong K fails at the caller's assignment.
     */
    public <K> K getValue(String key, K defaultValue) {
        Object value = this.dataHolder != null ? this.dataHolder.get(key) : null;
        if (value == null) {
            return defaultValue;
        }
        return (K) value;
    }

    public <K> K getValue(String key) {
        return getValue(key, null);
    }

    /**
     * A null value removes the key instead of storing it, so a stored null is never seen; e.g.
     * setValue("a", null) followed by getValue("a", 5) yields 5.
     */
    public <K> void setValue(String key, K value) {
        if (this.dataHolder != null) {
            if (null != value) {
                this.dataHolder.put(key, value);
            } else {
                this.dataHolder.remove(key);
            }
        }
    }

    public <K> void registerObserver(List<? extends Observable<K>> observableList, K observer) {
        if (observableList != null) {
            for (Observable<K> observable : observableList) {
                registerObserver(observable, observer);
            }
        }
    }

    public <K> void registerObserver(Observable<K> observable, K observer) {
        if (observable == null) {
            return;
        }
        // Duplicates are not filtered: registering the same observer twice adds it twice here and
        // calls the observable twice.
        ArrayList<Object> observers = observableMap.get(observable);
        if (observers == null) {
            observers = new ArrayList<>();
            observableMap.put(observable, observers);
        }
        observers.add(observer);
        observable.registerObserver(observer);
    }

    public <K> void unregisterObserver(Observable<K> observable, K observer) {
        if (observable == null) {
            return;
        }
        // Only observables registered through this activity are forwarded; for any other, the
        // observable's own unregister is not called. An emptied list stays in the map until
        // onPause.
        ArrayList<Object> observers = observableMap.get(observable);
        if (observers != null) {
            observers.remove(observer);
            observable.unregisterObserver(observer);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Non-fragment entries are unpacked before super.onCreate, from saved state when
        // recreating and otherwise from the launch intent extras.
        if (savedInstanceState != null) {
            BundleHelper.unpackBundleByExcludeTypes(this, savedInstanceState, this.dataHolder, new Class<?>[] {
                    Fragment.class, Fragment[].class, FragmentCache.class
            });
        } else {
            Bundle inputBundle = getIntent().getExtras();
            if (inputBundle != null) {
                BundleHelper.unpackBundleByExcludeTypes(this, inputBundle, this.dataHolder, new Class<?>[] {
                        Fragment.class, Fragment[].class, FragmentCache.class
                });
            }
        }
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Example: presses at uptime 1000 and 1200 ms differ by 200 < 250, so the second
                // is dropped; a press at 1300 is compared with 1000, differs by 300 and is
                // handled.
                long now = SystemClock.uptimeMillis();
                if ((now - lastBackPressedUptimeMs) < BACK_PRESS_DEBOUNCE_MS) {
                    return;
                }
                lastBackPressedUptimeMs = now;
                OrmActivity.this.handleBackPressed();
            }
        });

        // Fragment, fragment array and FragmentCache entries are unpacked only after
        // super.onCreate, which is where AppCompatActivity restores its fragment manager.
        if (savedInstanceState != null) {
            BundleHelper.unpackBundleByIncludeTypes(this, savedInstanceState, this.dataHolder, new Class<?>[] {
                    Fragment.class, Fragment[].class, FragmentCache.class
            });
        } else {
            Bundle inputBundle = getIntent().getExtras();
            if (inputBundle != null) {
                BundleHelper.unpackBundleByIncludeTypes(this, inputBundle, this.dataHolder, new Class<?>[] {
                        Fragment.class, Fragment[].class, FragmentCache.class
                });
            }
        }
        // Paired with the unregister in onDestroy.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The whole data holder is packed before the framework writes its own state.
            BundleHelper.packBundle(this, outState, this.dataHolder);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty hooks for subclasses; they are declared to throw SQLException so overrides can do
     * database work.
     */
    public void save() throws SQLException {

    }

    public void process() throws SQLException {

    }

    /**
     * Unlike save and process, the default exit closes the activity.
     */
    public void exit() throws SQLException {
        finish();
    }

    /**
     * Reached only through the debounced back callback; subclasses override it to change what back
     * does.
     */
    protected void handleBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.isPaused = false;
        // The sync listener is active only while resumed; onPause removes it.
        SyncService.instance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.isPaused = true;
        SyncService.instance().removeListener(this);
        // Every tracked registration is undone and the map cleared, so observers registered
        // through this activity live only until the next pause.
        for (Map.Entry<Observable, ArrayList<Object>> entry : observableMap.entrySet()) {
            Observable observable = entry.getKey();
            for (Object observer : entry.getValue()) {
                observable.unregisterObserver(observer);
            }
        }
        observableMap.clear();
    }

    public void showDialog(OrmDialogFragment dialogFragment) {
        // At most one tracked dialog: a shown one is dismissed before the new one is shown and
        // stored.
        if (this.getDialogFragment() != null) {
            this.dismissDialog();
        }
        dialogFragment.show(getSupportFragmentManager(), "$fragment:dialog");
        this.setDialogFragment(dialogFragment);
    }

    public void dismissDialog() {
        OrmDialogFragment dialogFragment = this.getDialogFragment();
        if (dialogFragment != null) {
            // Allows dismissal even after the activity state has been saved, where a plain dismiss
            // would throw.
            dialogFragment.dismissAllowingStateLoss();
        }
        // Passing null removes the dialog key from the data holder.
        this.setDialogFragment(null);
    }

    public void clearFocus() {
        if (this.getCurrentFocus() != null) {
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        // Null if the content view has no view with this id.
        return findViewById(R.id.coordinator_layout);
    }

    /**
     * Adds system bar insets to the view's left, right and bottom margins; the top margin is kept.
     * Original margins are captured at registration time.
     */
    protected void applyBottomSystemBarInsetsToMargins(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
        // Margins are captured once here, so each inset pass recomputes from the same base instead
        // of adding to the last result; e.g. a base bottom of 16 px and a 48 px navigation bar
        // give 64 px on every pass, not 112 on the second.
        final int baseLeft = margins.leftMargin;
        final int baseTop = margins.topMargin;
        final int baseRight = margins.rightMargin;
        final int baseBottom = margins.bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams current = v.getLayoutParams();
            if (current instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams next = (ViewGroup.MarginLayoutParams) current;
                next.leftMargin = baseLeft + systemBars.left;
                next.topMargin = baseTop;
                next.rightMargin = baseRight + systemBars.right;
                next.bottomMargin = baseBottom + systemBars.bottom;
                v.setLayoutParams(next);
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for an inset pass now so the listener runs without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are unpacked in one pass, without the fragment type split used in onCreate.
            BundleHelper.unpackBundle(this, extras, this.dataHolder);
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent requestIntent, int responseCode, Bundle bundle) {
        // response code 1 carries an error in the "exception" extra
        if (responseCode == 1) {
            Exception error = null;
            if (bundle != null && bundle.containsKey("exception")) {
                // Expects the serialized value to be an Exception; any other type fails this cast.
                error = (Exception) bundle.getSerializable("exception");
            }
            // The alert is skipped while paused or finishing, and when no exception was sent.
            if (error != null && !isPaused() && !this.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(StaticHelper.localizeThrowable(error));
                // With a null listener the OK button just closes the dialog.
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
        }
    }

    public void registerKeyboardListener(KeyboardListener listener) {
        this.keyboardObservable.registerObserver(listener);
    }

    public void unregisterKeyboardListener(KeyboardListener listener) {
        this.keyboardObservable.unregisterObserver(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the keyboard observable reports true, the event counts as consumed and normal
        // dispatch is skipped.
        if (this.keyboardObservable.notifyDispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
