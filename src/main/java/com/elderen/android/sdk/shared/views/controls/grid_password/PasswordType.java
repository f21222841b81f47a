/*
 * Kinds of input a password grid can be switched between.
 */
package com.elderen.android.sdk.shared.views.controls.grid_password;

public enum PasswordType {
    NUMBER,
    TEXT,
    TEXTVISIBLE,
    TEXTWEB
}
