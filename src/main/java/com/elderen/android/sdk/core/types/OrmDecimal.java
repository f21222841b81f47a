/*
 * Gives OrmNumber a concrete decimal type whose arithmetic hands each operation to the wrapped
 * BigDecimal and rewraps the result through valueOf(BigDecimal), so results keep the scale and
 * precision BigDecimal produced and are not rounded again. Constructors that take text, chars,
 * numbers or BigIntegers round to MATH_CONTEXT (16 digits, half-even) unless another MathContext
 * is passed, while the BigDecimal, currency and Parcel paths keep the value as given. Each divide,
 * divideToIntegralValue and remainder overload returns ZERO for a zero divisor instead of letting
 * BigDecimal throw.
 */
package com.elderen.android.sdk.core.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

@SuppressWarnings("rawtypes")
public class OrmDecimal extends OrmNumber<OrmDecimal> {

	public OrmDecimal() {
		super();
	}

	public OrmDecimal(BigDecimal bigDecimal) {
		super(bigDecimal);
	}

	public OrmDecimal(char[] chars, int offset, int len) {
		// A null or empty array yields zero before the rounding step.
		super(chars, offset, len, MATH_CONTEXT);
	}

	public OrmDecimal(char[] chars, int offset, int len, MathContext mc) {
		super(chars, offset, len, mc);
	}

	public OrmDecimal(char[] chars) {
		super(chars, MATH_CONTEXT);
	}

	public OrmDecimal(char[] chars, MathContext mc) {
		super(chars, mc);
	}

	/**
	 * Accepts BigDecimal notation such as "1.5E+3"; "12345678901234567" has 17 digits and so
	 * becomes 1.234567890123457E+16.
	 */
	public OrmDecimal(String string) {
		super(string, MATH_CONTEXT);
	}

	public OrmDecimal(String string, MathContext mc) {
		super(string, mc);
	}

	/**
	 * Ends in the double form of BigDecimal rounded to the 16 digits of MATH_CONTEXT: 0.1 becomes
	 * 0.1000000000000000. Use valueOf(Double) to get the short decimal text instead.
	 */
	public OrmDecimal(double n) {
		super(n, MATH_CONTEXT);
	}

	public OrmDecimal(double n, MathContext mc) {
		super(n, mc);
	}

	public OrmDecimal(BigInteger unscaledVal) {
		super(unscaledVal, MATH_CONTEXT);
	}

	public OrmDecimal(BigInteger unscaledVal, MathContext mc) {
		super(unscaledVal, mc);
	}

	/**
	 * Builds unscaledVal times 10 to the power of -scale, so (12345, 2) is 123.45, then rounds to
	 * MATH_CONTEXT.
	 */
	public OrmDecimal(BigInteger unscaledVal, int scale) {
		super(unscaledVal, scale, MATH_CONTEXT);
	}

	public OrmDecimal(BigInteger unscaledVal, int scale, MathContext mc) {
		super(unscaledVal, scale, mc);
	}

	public OrmDecimal(int n) {
		super(n, MATH_CONTEXT);
	}

	public OrmDecimal(int n, MathContext mc) {
		super(n, mc);
	}

	/**
	 * The value is rounded to the 16 digits of MATH_CONTEXT: Long.MAX_VALUE 9223372036854775807
	 * becomes 9.223372036854776E+18, and valueOf(Long) rounds it the same way.
	 */
	public OrmDecimal(long n) {
		super(n, MATH_CONTEXT);
	}

	public OrmDecimal(long n, MathContext mc) {
		super(n, mc);
	}

	public OrmDecimal(OrmCurrencyNumber currency) {
		super(currency.bigDecimal);
	}

	/**
	 * Parses the parcel text without rounding, so the written scale survives.
	 */
	public OrmDecimal(Parcel source) {
		super(source);
	}

	/**
	 * Must stay declared above ZERO and ONE, because their valueOf(Integer) path hands
	 * MATH_CONTEXT to the String constructor, and round would fail on a still-null context.
	 */
	public static final MathContext MATH_CONTEXT = MathContext.DECIMAL64;

	/**
	 * valueOf(0) boxes to Integer and parses "0"; the divide methods return this shared instance
	 * for a zero divisor.
	 */
	public static final OrmDecimal ZERO = OrmDecimal.valueOf(0);
	public static final OrmDecimal ONE = OrmDecimal.valueOf(1);

	/**
	 * Wraps the given BigDecimal as is, which keeps both unscaled value and scale: 1E+3 stays at scale
	 * -3, and 2.50 keeps its trailing zero.
	 */
	public static OrmDecimal valueOf(BigDecimal ormNumber) {
		return new OrmDecimal(ormNumber);
	}

	/**
	 * Goes through the decimal text, so more than 16 digits are rounded.
	 */
	public static OrmDecimal valueOf(BigInteger ormNumber) {
		return valueOf(ormNumber.toString());
	}

	public static OrmDecimal valueOf(String ormNumber) {
		return new OrmDecimal(ormNumber);
	}

	public static OrmDecimal valueOf(Long ormNumber) {
		return valueOf(ormNumber.toString());
	}

	public static OrmDecimal valueOf(Integer ormNumber) {
		return valueOf(ormNumber.toString());
	}

	/**
	 * Double.toString gives the short form, so 0.1 stays 0.1 instead of the rounded binary
	 * expansion; a null Double throws NullPointerException.
	 */
	public static OrmDecimal valueOf(Double ormNumber) {
		return valueOf(ormNumber.toString());
	}

	public static OrmDecimal valueOf(long unscaledVal, int scale) {
		return new OrmDecimal(BigDecimal.valueOf(unscaledVal, scale));
	}

	public static <T extends OrmNumber<T>> OrmDecimal valueOf(T ormNumber) {
		return new OrmDecimal(ormNumber.bigDecimal);
	}

	public static OrmDecimal valueOf(OrmCurrencyNumber ormNumber) {
		return new OrmDecimal(ormNumber.bigDecimal);
	}

	// Methods

	@Override
	public <K extends OrmNumber> OrmDecimal add(K ormNumber) {
		// Without a MathContext the sum is exact and takes the larger scale: 2.50 plus 0.1 gives
		// 2.60.
		return OrmDecimal.valueOf(bigDecimal.add(ormNumber.bigDecimal));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal add(K ormNumber, MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.add(ormNumber.bigDecimal, mc));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal subtract(K ormNumber) {
		return OrmDecimal.valueOf(bigDecimal.subtract(ormNumber.bigDecimal));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal subtract(K ormNumber, MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.subtract(ormNumber.bigDecimal, mc));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal multiply(K ormNumber) {
		// The exact product's scale is the sum of both scales, so 1.5 times 1.25 is 1.875, and two
		// 16-digit factors can give 32 digits.
		return OrmDecimal.valueOf(bigDecimal.multiply(ormNumber.bigDecimal));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal multiply(K ormNumber, MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.multiply(ormNumber.bigDecimal, mc));
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber, int scale, int roundingMode) {
		// The int rounding mode uses OrmNumber's ROUND_ flags, whose values 0 to 7 match
		// BigDecimal's int modes.
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, scale, roundingMode));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber, int scale, RoundingMode roundingMode) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, scale, roundingMode));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber, int scale) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			// Uses the half-even mode of MATH_CONTEXT: 2 / 3 at scale 2 gives 0.67, and 0.125 / 1
			// gives 0.12.
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, scale, MATH_CONTEXT.getRoundingMode()));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber, RoundingMode roundingMode) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			// The quotient keeps this value's scale: 7 / 2 with HALF_UP gives 4, while 7.0 / 2
			// gives 3.5.
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, roundingMode));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			// Rounds to 16 digits, so 1 / 3 gives 0.3333333333333333 rather than throwing for a
			// non-terminating quotient.
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, MATH_CONTEXT));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divide(K ormNumber, MathContext mc) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return OrmDecimal.valueOf(bigDecimal.divide(ormNumber.bigDecimal, mc));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divideToIntegralValue(K ormNumber) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			// Truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a quotient needing more
			// than 16 digits throws ArithmeticException.
			return OrmDecimal.valueOf(bigDecimal.divideToIntegralValue(ormNumber.bigDecimal, MATH_CONTEXT));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal divideToIntegralValue(K ormNumber, MathContext mc) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return OrmDecimal.valueOf(bigDecimal.divideToIntegralValue(ormNumber.bigDecimal, mc));
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal remainder(K ormNumber) {
		// Without this check the result would be this value, because divideAndRemainder gets ZERO
		// as the quotient and subtracts nothing.
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return divideAndRemainder(ormNumber)[1];
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal remainder(K ormNumber, MathContext mc) {
		if (ormNumber.isZero()) {
			return ZERO;
		} else {
			return divideAndRemainder(ormNumber, mc)[1];
		}
	}

	@Override
	public <K extends OrmNumber> OrmDecimal[] divideAndRemainder(K ormNumber) {
		OrmDecimal[] ret = new OrmDecimal[2];
		// The remainder is this minus quotient times divisor, so its sign follows the dividend: 7
		// by 2 gives [3, 1], -7 by 2 gives [-3, -1].
		ret[0] = divideToIntegralValue(ormNumber);
		ret[1] = subtract(ret[0].multiply(ormNumber));
		return ret;
	}

	@Override
	public <K extends OrmNumber> OrmDecimal[] divideAndRemainder(K ormNumber, MathContext mc) {
		OrmDecimal[] ret = new OrmDecimal[2];
		ret[0] = divideToIntegralValue(ormNumber, mc);
		// Only the quotient is computed under mc; the product and difference stay exact.
		ret[1] = subtract(ret[0].multiply(ormNumber));
		return ret;
	}

	@Override
	public OrmDecimal pow(int n) {
		return OrmDecimal.valueOf(bigDecimal.pow(n));
	}

	@Override
	public OrmDecimal pow(int n, MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.pow(n, mc));
	}

	@Override
	public OrmDecimal abs() {
		return OrmDecimal.valueOf(bigDecimal.abs());
	}

	@Override
	public OrmDecimal abs(MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.abs(mc));
	}

	@Override
	public OrmDecimal negate() {
		return OrmDecimal.valueOf(bigDecimal.negate());
	}

	@Override
	public OrmDecimal negate(MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.negate(mc));
	}

	@Override
	public OrmDecimal plus() {
		// Returns the value unchanged; plus(mc) is the rounding form, turning 1.2345 into 1.23
		// under a 3-digit context.
		return OrmDecimal.valueOf(bigDecimal.plus());
	}

	@Override
	public OrmDecimal plus(MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.plus(mc));
	}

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
	public OrmDecimal round(MathContext mc) {
		return OrmDecimal.valueOf(bigDecimal.round(mc));
	}

	@Override
	public OrmDecimal setScale(int newScale, RoundingMode roundingMode) {
		return OrmDecimal.valueOf(bigDecimal.setScale(newScale, roundingMode));
	}

	@Override
	public OrmDecimal setScale(int newScale, int roundingMode) {
		return OrmDecimal.valueOf(bigDecimal.setScale(newScale, roundingMode));
	}

	@Override
	public OrmDecimal setScale(int newScale) {
		// RoundingMode.UNNECESSARY lets this succeed only when no digit is lost: 2.50 to scale 1
		// gives 2.5, but 2.55 throws ArithmeticException.
		return OrmDecimal.valueOf(bigDecimal.setScale(newScale, RoundingMode.UNNECESSARY));
	}

	@Override
	public OrmDecimal movePointLeft(int n) {
		return OrmDecimal.valueOf(bigDecimal.movePointLeft(n));
	}

	@Override
	public OrmDecimal movePointRight(int n) {
		return OrmDecimal.valueOf(bigDecimal.movePointRight(n));
	}

	@Override
	public OrmDecimal scaleByPowerOfTen(int n) {
		// Changes only the scale: 1.5 becomes 1.5E+2 with scale -1, whereas movePointRight(2)
		// gives 150 with scale 0.
		return OrmDecimal.valueOf(bigDecimal.scaleByPowerOfTen(n));
	}

	@Override
	public OrmDecimal stripTrailingZeros() {
		return OrmDecimal.valueOf(bigDecimal.stripTrailingZeros());
	}

	@Override
	public OrmDecimal ulp() {
		return OrmDecimal.valueOf(bigDecimal.ulp());
	}

	public OrmCurrencyNumber toCurrency() {
		return OrmCurrencyNumber.valueOf(bigDecimal);
	}

	// Parcel

	// Creator
	public static final Parcelable.Creator<OrmDecimal> CREATOR = new Parcelable.Creator<OrmDecimal>() {

		@Override
		public OrmDecimal createFromParcel(Parcel source) {
			return new OrmDecimal(source);
		}

		@Override
		public OrmDecimal[] newArray(int size) {
			return new OrmDecimal[size];
		}
	};
}
