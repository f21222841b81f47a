/*
 * Static helpers that each forward one call on their first argument to a platform or library
 * method: reading a Supplier, wrapping a primitive in an Optional, closing a stream, or passing
 * autofill requests to a TextInputLayout. They keep no state and need no call order.
 */
package com.google.common.base;

import android.view.ViewStructure;

import com.google.android.material.textfield.TextInputLayout;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * A null supplier throws NullPointerException here.
     */
    public static /* synthetic */ Object getFromSupplier(java.util.function.Supplier supplier) {
        return supplier.get();
    }

    /**
     * Each of the three Optional methods always returns a present value, never an empty
     * Optional.
     */
    public static /* synthetic */ OptionalDouble optionalDoubleOf(double d) {
        return OptionalDouble.of(d);
    }

    public static /* synthetic */ OptionalInt optionalIntOf(int i) {
        return OptionalInt.of(i);
    }

    public static /* synthetic */ OptionalLong optionalLongOf(long j) {
        return OptionalLong.of(j);
    }

    public static /* synthetic */ void provideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Closing runs the stream's registered close handlers.
     */
    public static /* synthetic */ void closeStream(BaseStream baseStream) {
        baseStream.close();
    }

    /**
     * The int goes through unchanged as the flags argument, as in provideAutofillStructure.
     */
    public static /* synthetic */ void provideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
