package com.elderen.android.sdk.shared.views.watchers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shapes typed digits by a mask: each '#' takes the next digit, any other character of the mask
 * is put in as it is. With the mask "+# ### ### ## ##" the digits 79161234567 read
 * "+7 916 123 45 67". Characters other than digits are dropped, digits beyond the mask too, and
 * the text ends at the last digit, so that it can be erased back to empty.
 */
public class MaskTextWatcher implements TextWatcher {
    private static final char DIGIT = '#';

    private final String mask;
    private boolean updating;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating) {
            return;
        }

        String masked = apply(s.toString());
        if (!masked.equals(s.toString())) {
            updating = true;
            try {
                s.replace(0, s.length(), masked);
            } finally {
                updating = false;
            }
        }
    }

    private String apply(String text) {
        StringBuilder digits = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }

        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int index = 0; index < mask.length() && next < digits.length(); index++) {
            char m = mask.charAt(index);
            result.append(m == DIGIT ? digits.charAt(next++) : m);
        }
        return result.toString();
    }
}
