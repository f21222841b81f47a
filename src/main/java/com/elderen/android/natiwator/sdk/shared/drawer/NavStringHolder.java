/*
 * Holds either literal text or a string resource id and produces a String on demand from a
 * Context.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.content.Context;

/**
 * Хранит текст или ссылку на string-ресурс, чтобы можно было лениво получать значение.
 */
public class NavStringHolder {

    private final int resId;
    private final CharSequence text;

    public NavStringHolder(int resId) {
        this.resId = resId;
        this.text = null;
    }

    public NavStringHolder(CharSequence text) {
        this.resId = 0;
        this.text = text;
    }

    /**
     * Literal text wins; with neither text nor a non-zero id the result is an empty string.
     */
    public String resolve(Context context) {
        if (text != null) {
            return text.toString();
        }
        if (resId != 0) {
            return context.getString(resId);
        }
        return "";
    }

    /**
     * A set resource id counts as non-empty even if its string is blank.
     */
    public boolean isEmpty() {
        if (text != null) {
            return text.length() == 0;
        }
        return resId == 0;
    }
}
