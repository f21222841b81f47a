package com.elderen.android.sdk.shared.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {

    private Utils() {
    }

    public static Snackbar makeSnackBar(@NonNull View view, @StringRes int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar makeSnackBar(@NonNull View view, CharSequence text, int duration) {
        return Snackbar.make(view, text != null ? text : "", duration);
    }

    /**
     * The first value that is not null, or null when all are (unlike Guava's, which throws).
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        if (values != null) {
            for (T value : values) {
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Groups the values by the key the function gives, in iteration order, into a multimap that
     * stays modifiable (Guava's Multimaps.index gives an immutable one).
     */
    public static <K, V> ArrayListMultimap<K, V> indexMutable(Iterable<V> values, Function<? super V, K> keyFunction) {
        ArrayListMultimap<K, V> result = ArrayListMultimap.create();
        if (values != null) {
            for (V value : values) {
                result.put(keyFunction.apply(value), value);
            }
        }
        return result;
    }

    /**
     * SHA-256 of the text's UTF-8 bytes.
     */
    public static byte[] getSha256Hash(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
