package com.elderen.android.sdk.shared.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the soft keyboard is open by watching the visible height of an activity's root
 * view: when the window shrinks by more than a quarter of the root view's height, the keyboard
 * is taken as open. Only changes after the helper is made are reported. The activity is the one
 * the root view belongs to.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardSize);

        void onSoftKeyboardClosed();
    }

    private final View rootView;
    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private boolean softKeyboardOpened;

    public SoftKeyboardStateHelper(Activity activity, View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);

        int heightDiff = rootView.getRootView().getHeight() - visible.height();
        boolean opened = heightDiff > rootView.getRootView().getHeight() / 4;

        if (opened && !softKeyboardOpened) {
            softKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (!opened && softKeyboardOpened) {
            softKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        if (listeners.isEmpty()) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(this);
            observer.addOnGlobalLayoutListener(this);
        }
        listeners.add(listener);
    }

    /**
     * When the last listener goes, the helper stops watching the layout.
     */
    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);

        if (listeners.isEmpty()) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
