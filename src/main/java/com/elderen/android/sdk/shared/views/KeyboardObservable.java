package com.elderen.android.sdk.shared.views;

import android.database.Observable;
import android.view.KeyEvent;

/**
 * The keyboard listeners of an activity. A key event goes to the listeners in the order they
 * were registered, until one of them consumes it.
 */
public class KeyboardObservable extends Observable<KeyboardListener> {

    public boolean notifyDispatchKeyEvent(KeyEvent event) {
        synchronized (mObservers) {
            // A copy, so that a listener may unregister itself while the event is handed on.
            for (KeyboardListener listener : mObservers.toArray(new KeyboardListener[0])) {
                if (listener.dispatchKeyEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Unregistering a listener that is not registered does nothing. */
    @Override
    public void unregisterObserver(KeyboardListener listener) {
        synchronized (mObservers) {
            mObservers.remove(listener);
        }
    }
}
