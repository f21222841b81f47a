/*
 * Reroutes backspace from the soft keyboard to a single listener. Each input connection the
 * keyboard asks for is wrapped in ZanyInputConnection. That wrapper turns a DEL key-down into
 * onDeleteClick() and consumes it when a listener is set; with no listener the event reaches the
 * normal editor. A one-character deleteSurroundingText request is rewritten as a DEL down and up
 * pair, so keyboards that delete that way reach the same listener.
 */
package com.elderen.android.sdk.shared.views.controls.grid_password.imebugfixer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class ImeDelBugFixedEditText extends AppCompatEditText {

    /**
     * Read on every DEL key-down. Each setDelKeyEventListener call replaces it, and setting null
     * brings back normal deletion.
     */
    private OnDelKeyEventListener delKeyEventListener;

    public ImeDelBugFixedEditText(Context context) {
        super(context);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Passing true as mutable allows the wrapped target to be swapped later through setTarget.
        return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class ZanyInputConnection extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down fires the listener, so one press calls onDeleteClick once, and the
            // matching key-up still goes to the wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (delKeyEventListener != null) {
                    delKeyEventListener.onDeleteClick();
                    return true;
                }
            }

            return super.sendKeyEvent(event);
        }

        // Some IMEs delete via deleteSurroundingText instead of sending DEL key events
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0) {
                // Both events go through this class's sendKeyEvent, so the down event reaches the
                // listener; the && skips the up event when the down returns false.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public interface OnDelKeyEventListener {
        void onDeleteClick();
    }

    public void setDelKeyEventListener(OnDelKeyEventListener l) {
        delKeyEventListener = l;
    }
}
