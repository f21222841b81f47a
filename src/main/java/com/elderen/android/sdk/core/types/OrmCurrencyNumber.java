/*
 * A currency amount held in the inherited BigDecimal field. DECIMAL64 is its default MathContext,
 * and it travels across Android Parcels through CREATOR and the Parcel constructor. Arithmetic
 * never alters the receiver: each operation computes a BigDecimal and wraps it through valueOf,
 * which takes BigDecimal results via toString and the String constructor with MATH_CONTEXT. Every
 * division-style method and remainder returns ZERO for a zero divisor. trim, by contrast, rounds
 * the receiver itself.
 */
package com.elderen.android.sdk.core.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class OrmCurrencyNumber extends OrmNumber<OrmCurrencyNumber> {

    /**
     * DECIMAL64 means 16 significant digits with HALF_EVEN rounding. It must be declared before
     * ZERO and ONE, because their initialisers reach it through valueOf(Integer) and the String
     * constructor.
     */
    public final static MathContext MATH_CONTEXT = MathContext.DECIMAL64;
    public final static OrmCurrencyNumber ZERO = OrmCurrencyNumber.valueOf(0);
    public final static OrmCurrencyNumber ONE = OrmCurrencyNumber.valueOf(1);

    /**
     * Recreates instances through the Parcel constructor, which hands the Parcel to OrmNumber.
     */
    public static final Parcelable.Creator<OrmCurrencyNumber> CREATOR = new Parcelable.Creator<OrmCurrencyNumber>() {
        @Override
        public OrmCurrencyNumber createFromParcel(Parcel in) {
            return new OrmCurrencyNumber(in);
        }

        @Override
        public OrmCurrencyNumber[] newArray(int size) {
            return new OrmCurrencyNumber[size];
        }
    };

    public OrmCurrencyNumber() {
    }

    /**
     * This form and the OrmDecimal form pass no MathContext; the others without an mc argument
     * supply MATH_CONTEXT.
     */
    public OrmCurrencyNumber(BigDecimal val) {
        super(val);
    }

    public OrmCurrencyNumber(char in[], int offset, int len) {
        super(in, offset, len, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(char in[], int offset, int len, MathContext mc) {
        super(in, offset, len, mc);
    }

    public OrmCurrencyNumber(char in[]) {
        super(in, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(char in[], MathContext mc) {
        super(in, mc);
    }

    public OrmCurrencyNumber(String val) {
        super(val, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(String val, MathContext mc) {
        super(val, mc);
    }

    public OrmCurrencyNumber(double val) {
        super(val, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(double val, MathContext mc) {
        super(val, mc);
    }

    public OrmCurrencyNumber(BigInteger val) {
        super(val, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(BigInteger val, MathContext mc) {
        super(val, mc);
    }

    public OrmCurrencyNumber(BigInteger unscaledVal, int scale) {
        super(unscaledVal, scale, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(BigInteger unscaledVal, int scale, MathContext mc) {
        super(unscaledVal, scale, mc);
    }

    public OrmCurrencyNumber(int val) {
        super(val, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(int val, MathContext mc) {
        super(val, mc);
    }

    public OrmCurrencyNumber(long val) {
        super(val, MATH_CONTEXT);
    }

    public OrmCurrencyNumber(long val, MathContext mc) {
        super(val, mc);
    }

    public OrmCurrencyNumber(OrmDecimal ormDecimal) {
        super(ormDecimal.bigDecimal);
    }

    public OrmCurrencyNumber(Parcel source) {
        super(source);
    }

    /**
     * The generic, OrmDecimal and unscaled-long forms wrap a BigDecimal directly, with no
     * MATH_CONTEXT. The BigDecimal, BigInteger and boxed overloads go through a String instead.
     */
    public static <T extends OrmNumber<T>> OrmCurrencyNumber valueOf(T val) {
        return new OrmCurrencyNumber(val.bigDecimal);
    }

    public static OrmCurrencyNumber valueOf(BigDecimal val) {
        return valueOf(val.toString());
    }

    public static OrmCurrencyNumber valueOf(BigInteger val) {
        return valueOf(val.toString());
    }

    public static OrmCurrencyNumber valueOf(String val) {
        return new OrmCurrencyNumber(val);
    }

    /**
     * A null Long, Integer or Double throws NullPointerException at toString.
     */
    public static OrmCurrencyNumber valueOf(Long val) {
        return valueOf(val.toString());
    }

    public static OrmCurrencyNumber valueOf(Integer val) {
        return valueOf(val.toString());
    }

    public static OrmCurrencyNumber valueOf(Double val) {
        return valueOf(val.toString());
    }

    /**
     * Builds unscaledVal times ten to the power of minus scale, so valueOf(12345, 2) is 123.45.
     */
    public static OrmCurrencyNumber valueOf(long unscaledVal, int scale) {
        return new OrmCurrencyNumber(BigDecimal.valueOf(unscaledVal, scale));
    }

    public static OrmCurrencyNumber valueOf(OrmDecimal val) {
        return new OrmCurrencyNumber(val.bigDecimal);
    }

    /**
     * Exact sum with the larger of the two scales: 1.10 plus 2.205 gives 3.305.
     */
    @Override
    public <K extends OrmNumber> OrmCurrencyNumber add(K value) {
        return valueOf(bigDecimal.add(value.bigDecimal));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber add(K value, MathContext mc) {
        return valueOf(bigDecimal.add(value.bigDecimal, mc));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber subtract(K value) {
        return valueOf(bigDecimal.subtract(value.bigDecimal));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber subtract(K value, MathContext mc) {
        return valueOf(bigDecimal.subtract(value.bigDecimal, mc));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber multiply(K value) {
        // Scales add, so 1.5 times 0.25 gives 0.375.
        return valueOf(bigDecimal.multiply(value.bigDecimal));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber multiply(K value, MathContext mc) {
        return valueOf(bigDecimal.multiply(value.bigDecimal, mc));
    }

    // Division by zero yields ZERO instead of throwing
    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K val, int scale, int roundingMode) {
        if (val.isZero()) return ZERO;
        return valueOf(bigDecimal.divide(val.bigDecimal, scale, roundingMode));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K divisor, int scale, RoundingMode roundingMode) {
        if (divisor.isZero()) return ZERO;
        return valueOf(bigDecimal.divide(divisor.bigDecimal, scale, roundingMode));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K divisor, int scale) {
        if (divisor.isZero()) return ZERO;
        // The rounding mode comes from MATH_CONTEXT, i.e. HALF_EVEN, so 1 divided by 8 at scale 2
        // is 0.125, which rounds to 0.12.
        return valueOf(bigDecimal.divide(divisor.bigDecimal, scale, MATH_CONTEXT.getRoundingMode()));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K divisor, RoundingMode roundingMode) {
        if (divisor.isZero()) return ZERO;
        // The result keeps this value's scale: 10 divided by 3 with HALF_UP gives 3, while 10.0
        // divided by 3 gives 3.3.
        return valueOf(bigDecimal.divide(divisor.bigDecimal, roundingMode));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K value) {
        if (value.isZero()) return ZERO;
        // Rounded to 16 significant digits, so 1 divided by 3 gives 0.3333333333333333.
        return valueOf(bigDecimal.divide(value.bigDecimal, MATH_CONTEXT));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divide(K value, MathContext mc) {
        if (value.isZero()) return ZERO;
        return valueOf(bigDecimal.divide(value.bigDecimal, mc));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divideToIntegralValue(K value) {
        if (value.isZero()) return ZERO;
        return valueOf(bigDecimal.divideToIntegralValue(value.bigDecimal, MATH_CONTEXT));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber divideToIntegralValue(K value, MathContext mc) {
        if (value.isZero()) return ZERO;
        return valueOf(bigDecimal.divideToIntegralValue(value.bigDecimal, mc));
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber remainder(K value) {
        // divideAndRemainder has no zero check of its own. With a zero divisor it would give this
        // value as the remainder, since the quotient is ZERO and subtracting ZERO times 0 removes
        // nothing.
        if (value.isZero()) return ZERO;
        return divideAndRemainder(value)[1];
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber remainder(K value, MathContext mc) {
        if (value.isZero()) return ZERO;
        return divideAndRemainder(value, mc)[1];
    }

    /**
     * The remainder is this minus quotient times divisor. 7.5 and 2 give quotient 3 and remainder
     * 1.5; -7 and 2 give -3 and -1, so the remainder keeps this value's sign.
     */
    @Override
    public <K extends OrmNumber> OrmCurrencyNumber[] divideAndRemainder(K value) {
        OrmCurrencyNumber[] result = new OrmCurrencyNumber[2];
        result[0] = divideToIntegralValue(value);
        result[1] = subtract(result[0].multiply(value));
        return result;
    }

    @Override
    public <K extends OrmNumber> OrmCurrencyNumber[] divideAndRemainder(K value, MathContext mc) {
        // mc affects only the quotient; the multiply and subtract use their no-context overloads.
        OrmCurrencyNumber[] result = new OrmCurrencyNumber[2];
        result[0] = divideToIntegralValue(value, mc);
        result[1] = subtract(result[0].multiply(value));
        return result;
    }

    @Override
    public OrmCurrencyNumber pow(int n) {
        // BigDecimal.pow throws ArithmeticException when n is outside 0 to 999999999; 1.1 squared
        // gives 1.21.
        return valueOf(bigDecimal.pow(n));
    }

    @Override
    public OrmCurrencyNumber pow(int n, MathContext mc) {
        return valueOf(bigDecimal.pow(n, mc));
    }

    @Override
    public OrmCurrencyNumber abs() {
        return valueOf(bigDecimal.abs());
    }

    @Override
    public OrmCurrencyNumber abs(MathContext mc) {
        return valueOf(bigDecimal.abs(mc));
    }

    @Override
    public OrmCurrencyNumber negate() {
        return valueOf(bigDecimal.negate());
    }

    @Override
    public OrmCurrencyNumber negate(MathContext mc) {
        return valueOf(bigDecimal.negate(mc));
    }

    @Override
    public OrmCurrencyNumber plus() {
        return valueOf(bigDecimal.plus());
    }

    @Override
    public OrmCurrencyNumber plus(MathContext mc) {
        return valueOf(bigDecimal.plus(mc));
    }

    /**
     * This and the next three accessors read the BigDecimal directly and create no new instance.
     */
    @Override
    public int signum() {
        return bigDecimal.signum();
    }

    @Override
    public int scale() {
        return bigDecimal.scale();
    }

    @Override
    public int precision() {
        return bigDecimal.precision();
    }

    @Override
    public BigInteger unscaledValue() {
        return bigDecimal.unscaledValue();
    }

    @Override
    public OrmCurrencyNumber round(MathContext mc) {
        return valueOf(bigDecimal.round(mc));
    }

    @Override
    public OrmCurrencyNumber setScale(int newScale, RoundingMode roundingMode) {
        return valueOf(bigDecimal.setScale(newScale, roundingMode));
    }

    @Override
    public OrmCurrencyNumber setScale(int newScale, int roundingMode) {
        return valueOf(bigDecimal.setScale(newScale, roundingMode));
    }

    @Override
    public OrmCurrencyNumber setScale(int newScale) {
        // UNNECESSARY throws ArithmeticException when digits would be lost: 1.25 to scale 1
        // throws, while 1.20 gives 1.2.
        return valueOf(bigDecimal.setScale(newScale, RoundingMode.UNNECESSARY));
    }

    @Override
    public OrmCurrencyNumber movePointLeft(int n) {
        return valueOf(bigDecimal.movePointLeft(n));
    }

    @Override
    public OrmCurrencyNumber movePointRight(int n) {
        return valueOf(bigDecimal.movePointRight(n));
    }

    @Override
    public OrmCurrencyNumber scaleByPowerOfTen(int n) {
        return valueOf(bigDecimal.scaleByPowerOfTen(n));
    }

    @Override
    public OrmCurrencyNumber stripTrailingZeros() {
        return valueOf(bigDecimal.stripTrailingZeros());
    }

    @Override
    public OrmCurrencyNumber ulp() {
        return valueOf(bigDecimal.ulp());
    }

    public OrmDecimal toDecimal() {
        return OrmDecimal.valueOf(bigDecimal);
    }

    // Rounds this value in place to two decimal places
    public OrmCurrencyNumber trim() {
        // HALF_UP rounds ties away from zero, so 2.345 becomes 2.35 and -2.345 becomes -2.35. The
        // field is replaced on this object, so every holder of this same instance sees the rounded
        // value.
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        return this;
    }

}
