package com.elderen.android.sdk.shared.views.controls.grid_password;

/**
 * The grid password input that PasswordView describes. Nothing in the app shows one; this holds
 * the listener type that PasswordView takes.
 */
public class GridPasswordView {

    public interface OnPasswordChangedListener {
        void onPasswordChanged(String password);
    }
}
