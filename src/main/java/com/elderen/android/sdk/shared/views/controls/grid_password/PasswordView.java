/*
 * Contract for a password grid: set, read or clear the password, switch its input kind or
 * visibility, and report edits to a listener.
 */
package com.elderen.android.sdk.shared.views.controls.grid_password;

interface PasswordView {
    void setPassword(String password);

    String getPassWord();

    void setPasswordType(PasswordType passwordType);

    void togglePasswordVisibility();

    void setPasswordVisibility(boolean visible);

    void clearPassword();

    void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener listener);
}
