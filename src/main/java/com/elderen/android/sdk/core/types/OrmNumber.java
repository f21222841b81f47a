/*
 * Wraps one BigDecimal, held in a package-visible field that subclasses such as OrmDecimal read
 * directly, and declares the arithmetic each subclass implements to return its own type T.
 * Constructors store a BigDecimal as given or build one from text, chars, numbers or a Parcel,
 * then round when a MathContext is passed. Comparison, equality and hashing go by numeric value,
 * not scale, so 2.0 and 2.00 match. A Parcel carries the value as its BigDecimal string, written
 * by writeToParcel and parsed back by the Parcel constructor.
 */
package com.elderen.android.sdk.core.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

@SuppressWarnings("rawtypes")
public abstract class OrmNumber<T extends OrmNumber<T>> extends Number implements Comparable<T>, Serializable, Parcelable {

	private static final long serialVersionUID = 1L;
	/** Flag to specify rounding mode up (away from zero). */
	public static final int ROUND_UP = 0;
	/** Flag to specify rounding mode down (towards zero). */
	public static final int ROUND_DOWN = 1;
	/** Flag to specify mode ceiling (towards positive infinity). */
	public static final int ROUND_CEILING = 2;
	/** Flag to specify mode floor (towards negative infinity). */
	public static final int ROUND_FLOOR = 3;
	/** Flag to specify mode half up (rounding up if |frac(x)| >= 0.5). */
	public static final int ROUND_HALF_UP = 4;
	/** Flag to specify mode half down (rounding up if |frac(x)| > 0.5). */
	public static final int ROUND_HALF_DOWN = 5;
	/** Flag to specify mode half even (ties are rounded towards the even neighbour). */
	public static final int ROUND_HALF_EVEN = 6;
	/** Flag to specify mode unnecessary (check that result is exact). */
	public static final int ROUND_UNNECESSARY = 7;
	/** Default math context. */
	private static final MathContext DEFAULT_MATH_CONTEXT = MathContext.DECIMAL64;
	/** The BigDecimal value in this Decimal. */
	BigDecimal bigDecimal = BigDecimal.ZERO;

	/**
	 * Leaves the value at zero; cast() needs a no-argument constructor in the target class.
	 */
	public OrmNumber() {
		super();
	}

	public OrmNumber(BigDecimal value) {
		bigDecimal = value;
	}

	/**
	 * A null or empty array gives zero; malformed text or an out-of-range slice throws
	 * NumberFormatException.
	 */
	public OrmNumber(char[] charArray, int offset, int length) {
		if (charArray == null || charArray.length == 0) {
			bigDecimal = new BigDecimal(0);
		} else {
			bigDecimal = new BigDecimal(charArray, offset, length);
		}

	}

	/**
	 * Parses first and then rounds, so mc's mode decides the last digit: "1.25" under a 2-digit
	 * half-even context becomes 1.2.
	 */
	public OrmNumber(char[] charArray, int offset, int length, MathContext mc) {
		this(charArray, offset, length);
		bigDecimal = bigDecimal.round(mc);
	}

	public OrmNumber(char[] charArray) {
		this(charArray, 0, charArray.length);
	}

	public OrmNumber(char[] charArray, MathContext mc) {
		this(charArray, 0, charArray.length);
		bigDecimal = bigDecimal.round(mc);
	}

	public OrmNumber(String value) {
		this(value.toCharArray(), 0, value.length());
	}

	public OrmNumber(String value, MathContext mc) {
		this(value.toCharArray(), 0, value.length());
		bigDecimal = bigDecimal.round(mc);
	}

	/**
	 * Takes the exact binary value, so 0.1 carries 55 fractional digits; NaN or infinity throws
	 * NumberFormatException.
	 */
	public OrmNumber(double value) {
		bigDecimal = new BigDecimal(value);
	}

	public OrmNumber(double value, MathContext mc) {
		this(value);
		bigDecimal = bigDecimal.round(mc);
	}

	public OrmNumber(BigInteger value) {
		this(value, 0);
	}

	public OrmNumber(BigInteger value, MathContext mc) {
		this(value);
		bigDecimal = bigDecimal.round(mc);
	}

	public OrmNumber(BigInteger unscaledVal, int scale) {
		bigDecimal = new BigDecimal(unscaledVal, scale);
	}

	public OrmNumber(BigInteger unscaledValue, int scale, MathContext mc) {
		this(unscaledValue, scale);
		bigDecimal = bigDecimal.round(mc);
	}

	public OrmNumber(int value) {
		super();
		bigDecimal = new BigDecimal(value);
	}

	/**
	 * Rounds while building: 123456 under a 3-digit half-up context becomes 1.23E+5.
	 */
	public OrmNumber(int value, MathContext mc) {
		super();
		bigDecimal = new BigDecimal(value, mc);
	}

	public OrmNumber(long value) {
		super();
		bigDecimal = new BigDecimal(value);
	}

	public OrmNumber(long value, MathContext mc) {
		super();
		bigDecimal = new BigDecimal(value, mc);
	}

	/**
	 * Parses the text without rounding; writeToParcel writes toString(), so scale and exponent
	 * form survive.
	 */
	public OrmNumber(Parcel source) {
		super();
		bigDecimal = new BigDecimal(ParcelableHelper.readString(source));
	}

	// Methods

	public abstract <K extends OrmNumber> T add(K ormNumber);

	public abstract <K extends OrmNumber> T add(K ormNumber, MathContext mc);

	public abstract T abs();

	public abstract T abs(MathContext mc);

	public abstract T negate();

	public abstract T negate(MathContext mc);

	public abstract T plus();

	public abstract T plus(MathContext mc);

	public abstract <K extends OrmNumber> T multiply(K ormNumber);

	public abstract <K extends OrmNumber> T multiply(K ormNumber, MathContext mc);

	public abstract <K extends OrmNumber> T subtract(K ormNumber);

	public abstract <K extends OrmNumber> T subtract(K ormNumber, MathContext mc);

	public abstract <K extends OrmNumber> T divide(K ormNumber, int scale, int roundingMode);

	public abstract <K extends OrmNumber> T divide(K ormNumber, int scale, RoundingMode roundingMode);

	public abstract <K extends OrmNumber> T divide(K ormNumber, int scale);

	public abstract <K extends OrmNumber> T divide(K ormNumber, RoundingMode roundingMode);

	public abstract <K extends OrmNumber> T divide(K ormNumber);

	public abstract <K extends OrmNumber> T divide(K ormNumber, MathContext mc);

	public abstract <K extends OrmNumber> T divideToIntegralValue(K ormNumber);

	public abstract <K extends OrmNumber> T divideToIntegralValue(K ormNumber, MathContext mc);

	public abstract <K extends OrmNumber> T remainder(K ormNumber);

	public abstract <K extends OrmNumber> T remainder(K ormNumber, MathContext mc);

	public abstract <K extends OrmNumber> T[] divideAndRemainder(K ormNumber);

	public abstract <K extends OrmNumber> T[] divideAndRemainder(K ormNumber, MathContext mc);

	public abstract T pow(int n);

	public abstract T pow(int n, MathContext mc);

	public abstract int signum();

	public abstract int scale();

	public abstract int precision();

	public abstract BigInteger unscaledValue();

	public abstract T round(MathContext mc);

	public abstract T setScale(int newScale, RoundingMode roundingMode);

	public abstract T setScale(int newScale, int roundingMode);

	public abstract T setScale(int newScale);

	public abstract T movePointLeft(int n);

	public abstract T movePointRight(int n);

	public abstract T scaleByPowerOfTen(int n);

	public abstract T stripTrailingZeros();

	public abstract T ulp();

	@Override
	public int compareTo(T ormNumber) {
		return bigDecimal.compareTo(ormNumber.bigDecimal);
	}

	@Override
	public boolean equals(Object obj) {
		// A non-OrmNumber argument, including null, goes to BigDecimal.equals, which needs a
		// BigDecimal of equal value and scale; two OrmNumbers, even of different subclasses, match
		// when their values compare equal.
		if (obj == null || !OrmNumber.class.isAssignableFrom(obj.getClass())) {
			return bigDecimal.equals(obj);
		} else {
			OrmNumber num = (OrmNumber) obj;
			return bigDecimal.compareTo(num.bigDecimal) == 0;
		}
	}

	/**
	 * On a tie this instance is returned, not val.
	 */
	public T min(T val) {
		return compareTo(val) <= 0 ? (T) this : val;
	}

	public T max(T val) {
		return compareTo(val) >= 0 ? (T) this : val;
	}

	@Override
	public int hashCode() {
		// Stripping trailing zeros makes 2.0 and 2.00 hash alike, as equals requires; every zero
		// hashes to 0 whatever its scale.
		return isZero() ? 0 : bigDecimal.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		// May use exponent form: unscaled 1 at scale -3 prints 1E+3, while toPlainString gives
		// 1000.
		return bigDecimal.toString();
	}

	public String toEngineeringString() {
		return bigDecimal.toEngineeringString();
	}

	public String toPlainString() {
		return bigDecimal.toPlainString();
	}

	public BigInteger toBigInteger() {
		// Drops any fraction toward zero, so -2.7 gives -2; the Exact form throws instead.
		return bigDecimal.toBigInteger();
	}

	public BigInteger toBigIntegerExact() {
		return bigDecimal.toBigIntegerExact();
	}

	public BigDecimal toBigDecimal() {
		return bigDecimal;
	}

	@Override
	public long longValue() {
		// Keeps only the low 64 bits of the integer part, so values out of range wrap;
		// longValueExact throws instead.
		return bigDecimal.longValue();
	}

	public long longValueExact() {
		return bigDecimal.longValueExact();
	}

	@Override
	public int intValue() {
		return bigDecimal.intValue();
	}

	public int intValueExact() {
		return bigDecimal.intValueExact();
	}

	public short shortValueExact() {
		return bigDecimal.shortValueExact();
	}

	public byte byteValueExact() {
		return bigDecimal.byteValueExact();
	}

	@Override
	public float floatValue() {
		return bigDecimal.floatValue();
	}

	@Override
	public double doubleValue() {
		return bigDecimal.doubleValue();
	}

	public boolean isZero() {
		// Uses compareTo, so zeros of any scale, such as 0.00, count.
		return bigDecimal.compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * The result shares this BigDecimal; if K cannot be instantiated, the stack trace is printed
	 * and null is returned.
	 */
	public <K extends OrmNumber<K>> K cast(Class<K> clazz) {
		K ret = null;
		try {
			ret = clazz.newInstance();
			ret.bigDecimal = this.bigDecimal;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// Parcel
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableHelper.write(dest, bigDecimal.toString());
	}
}
