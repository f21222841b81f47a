package com.elderen.android.sdk.shared.views;

import android.view.KeyEvent;

/**
 * Receives the key events an activity dispatches. Returning true consumes the event.
 */
public interface KeyboardListener {
    boolean dispatchKeyEvent(KeyEvent event);
}
