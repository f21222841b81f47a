package com.google.common.base;

import android.view.ViewStructure;

import com.google.android.material.textfield.TextInputLayout;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Object m(java.util.function.Supplier supplier) {
        return supplier.get();
    }

    /**
     * Each of the three Optional overloads always returns a present value, never an empty
     * Optional.
     */
    public static /* synthetic */ OptionalDouble m(double d) {
        return OptionalDouble.of(d);
    }

    public static /* synthetic */ OptionalInt m(int i) {
        return OptionalInt.of(i);
    }

    public static /* synthetic */ OptionalLong m(long j) {
        return OptionalLong.of(j);
    }

    public static /* synthetic */ void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Closing runs the stream's registered close handlers.
     */
    public static /* synthetic */ void m(BaseStream baseStream) {
        baseStream.close();
    }

    /**
     * Named m$1 because its parameters match the overload above; this one provides the virtual
     * autofill structure instead.
     */
    public static /* synthetic */ void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
