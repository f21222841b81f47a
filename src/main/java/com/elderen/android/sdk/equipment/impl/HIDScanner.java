/*
 * Turns a keyboard-emulating barcode scanner into scanner equipment by listening to the key events
 * of the foreground OrmActivity. connect registers this object for activity lifecycle callbacks on
 * the Application, and disconnect removes it. Each OrmActivity resume then hooks it in as keyboard
 * listener and soft-keyboard watcher, and each pause unhooks it. dispatchKeyEvent feeds characters
 * into a shared Editable buffer through a TextKeyListener. On Enter it posts the buffered text as
 * a barcode on the platform event bus and empties the buffer.
 */
package com.elderen.android.sdk.equipment.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.Equipment;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.utils.SoftKeyboardStateHelper;
import com.elderen.android.sdk.shared.views.KeyboardListener;

import io.reactivex.Single;

public class HIDScanner extends com.elderen.android.sdk.equipment.Equipment<InputDevice>
        implements ScannerEquipment, Application.ActivityLifecycleCallbacks, KeyboardListener, SoftKeyboardStateHelper.SoftKeyboardStateListener {

    /**
     * Created anew on every OrmActivity resume and dropped on pause, so it only tracks the
     * activity currently in the foreground.
     */
    private SoftKeyboardStateHelper softKeyboardStateHelper;
    /**
     * While true, dispatchKeyEvent passes every event through untouched, so typing on the
     * on-screen keyboard isn't taken as scanner input.
     */
    private boolean softKeyboardOpened;
    KeyListener textKeyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false);

    /**
     * Accumulates the characters of the barcode being scanned; it is cleared only after an Enter
     * key-up.
     */
    Editable editable = Editable.Factory.getInstance().newEditable("");
    /**
     * Routes each event to the TextKeyListener method matching its action, which edits the
     * editable buffer; the view argument is passed as null.
     */
    View.OnKeyListener keyListener = (view, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            return textKeyListener.onKeyDown(null, editable, keyCode, event);
        else if (event.getAction() == KeyEvent.ACTION_UP)
            return textKeyListener.onKeyUp(null, editable, keyCode, event);
        else
            return textKeyListener.onKeyOther(null, editable, event);
    };

    public HIDScanner(ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public Single<Boolean> connect() {
        return Single.<Boolean>create(emitter -> {
            Application application = (Application) getClientHelper().getContext().getApplicationContext();
            // Registering with the Application makes the resume and pause callbacks below fire for
            // every activity of the app.
            application.registerActivityLifecycleCallbacks(this);
            emitter.onSuccess(true);

        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> disconnect() {
        return Single.<Boolean>create(emitter -> {
            Application application = (Application) getClientHelper().getContext().getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(this);
            emitter.onSuccess(true);
        }).subscribeOn(getScheduler());
    }

    @Override
    public Single<Boolean> tryConnect() {
        return Single.just(true);
    }

    @Override
    public String save() {
        // No settings are kept: save returns the literal text "null" and restore ignores its
        // input.
        return "null";
    }

    @Override
    public void restore(String data) {
    }

    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCANNER;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getDriverName() {
        return "Сканер HID (Клавиатура)";
    }

    @Override
    public Intent startDevicePickActivity() {
        return null;
    }

    @Override
    public void onDevicePickActivityResult(Intent activityResultIntent) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }


    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof OrmActivity) {
            OrmActivity ormActivity = (OrmActivity) activity;

            ormActivity.registerKeyboardListener(this);

            // Each resumed activity starts with the keyboard assumed hidden until the new helper
            // reports it opened.
            softKeyboardOpened = false;
            softKeyboardStateHelper = new SoftKeyboardStateHelper(ormActivity, ormActivity.findViewById(android.R.id.content).getRootView());
            softKeyboardStateHelper.addSoftKeyboardStateListener(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof OrmActivity) {
            OrmActivity ormActivity = (OrmActivity) activity;
            ormActivity.unregisterKeyboardListener(this);

            // Dropping the helper means a later resume builds a fresh one for its own activity.
            if (softKeyboardStateHelper != null) {
                softKeyboardStateHelper.removeSoftKeyboardStateListener(this);
                softKeyboardStateHelper = null;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onSoftKeyboardOpened(int keyboardSize) {
        softKeyboardOpened = true;
    }

    @Override
    public void onSoftKeyboardClosed() {
        softKeyboardOpened = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false leaves the event unhandled, so it reaches the focused input while the
        // on-screen keyboard is open.
        if (softKeyboardOpened) {
            return false;
        }

        // ENTER = EOT
        boolean isEOT = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        // Both the down and up events of Enter are consumed, but only the up event ends the
        // barcode, so one press yields one barcode. For example, keys 4, 6, 0 then Enter leave
        // "460" in the editable, which is posted as OnDataReceived and then cleared.
        if (isEOT) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                String barcode = editable.toString().trim();

                // Empty or whitespace-only input, such as a lone Enter, posts nothing but still
                // clears the buffer.
                if (barcode.length() > 0) {
                    ScannerEquipment.OnDataReceived dataReceived = new ScannerEquipment.OnDataReceived(this, barcode);
                    ElderenPlatform.instance().getEventBus().post(dataReceived);
                }
                TextKeyListener.clear(editable);
            }
            return true;
        }

        // The listener's result decides whether the event counts as handled.
        return keyListener.onKey(null, event.getKeyCode(), event);
    }
}
