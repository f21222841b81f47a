/*
 * Formats currency numbers and parses typed text back, treating null and zero as empty, so both
 * display methods give "" for them. Subclasses supply the currency through getCurrency(), and its
 * text is appended to the amount through the format_currency string resource. Both NumberFormat
 * instances use the default locale. parse() turns typed text into a plain decimal string and
 * returns ZERO when nothing can be read, which isEmpty() then reports as empty.
 */
package com.elderen.android.natiwator.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatter of decimal values
 */
public abstract class OrmNullableCurrencyFormatter extends OrmValueFormatter<OrmCurrencyNumber> {

	/**
	 * Grouping on and exactly two fraction digits, so 1234.5 displays as "1,234.50" in a locale
	 * that groups with commas.
	 */
	private final NumberFormat viewFormatter = NumberFormat.getInstance();
	/**
	 * No grouping and at most two fraction digits, so 1234.5 stays "1234.5" and 1234.567 rounds to
	 * "1234.57".
	 */
	private final NumberFormat rawFormatter = NumberFormat.getInstance();

	public OrmNullableCurrencyFormatter() {
		super();
		viewFormatter.setGroupingUsed(true);
		viewFormatter.setMinimumFractionDigits(2);
		viewFormatter.setMaximumFractionDigits(2);

		rawFormatter.setGroupingUsed(false);
		rawFormatter.setMinimumFractionDigits(0);
		rawFormatter.setMaximumFractionDigits(2);
	}

	public abstract OrmCurrency getCurrency();

	@Override
	public String viewFormat(OrmCurrencyNumber value) {
		// Zero shows as an empty field rather than "0.00".
		if (isEmpty(value)) {
			return "";
		}
		else {
			return ElderenPlatform.instance().getContext()
				.getString(R.string.format_currency, viewFormatter.format(value),
					StringHelper.toString(getCurrency(), ""));
		}
	}

	@Override
	public String rawFormat(OrmCurrencyNumber value) {
		if (isEmpty(value)) {
			return "";
		}
		else {
			return rawFormatter.format(value);
		}
	}

	@Override
	public OrmCurrencyNumber parse(String rawValue) {
		if (rawValue != null && !rawValue.isEmpty()) {
			// Takes the first run of digits and spaces (no-break ones too) containing a digit, with
			// an optional minus, where separators stand between digits. The last comma or dot is the
			// decimal separator, earlier ones are grouping, so "1 234,56" becomes "1234.56" below.
			Matcher m = Pattern.compile("-?(?:\\d|[,.]\\d)[\\d\\s\\u00A0]*(?:[,.]\\d[\\d\\s\\u00A0]*)*").matcher(rawValue);
			if (m.find()) {
				String group = m.group();
				// The last separator is the decimal one: for "1.234,5" it is the comma, so earlier
				// dots are dropped and the result is "1234" + "." + "5".
				int sep = Math.max(group.lastIndexOf(','), group.lastIndexOf('.'));
				rawValue = sep < 0 ? group
					: CharMatcher.anyOf(",.").removeFrom(group.substring(0, sep)) + "." + group.substring(sep + 1);
				String v = CharMatcher.whitespace().removeFrom(rawValue);
				if (v.matches(".*\\d.*")) {
					return OrmCurrencyNumber.valueOf(v);
				}
			}
		}
		// Null, empty or digitless text falls through to ZERO, which displays as "".
		return defaultValue();
	}

	@Override
	public boolean isEmpty(OrmCurrencyNumber value) {
		return value == null || value.compareTo(OrmCurrencyNumber.ZERO) == 0;
	}

	@Override
	public OrmCurrencyNumber defaultValue() {
		return OrmCurrencyNumber.ZERO;
	}
}
