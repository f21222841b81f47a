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
public abstract class OrmCurrencyFormatter extends OrmValueFormatter<OrmCurrencyNumber> {

	/**
	 * Display format always shows exactly two decimals with grouping. In an English default
	 * locale, 1234.5 becomes "1,234.50".
	 */
	private final NumberFormat viewFormatter = NumberFormat.getInstance();
	/**
	 * Edit format has no grouping and up to two decimals, so 1234.5 becomes "1234.5" and 1234
	 * becomes "1234".
	 */
	private final NumberFormat rawFormatter = NumberFormat.getInstance();

	public OrmCurrencyFormatter() {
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
		// Null and zero both display as the formatted zero, for example "0.00", together with the
		// currency.
		return ElderenPlatform.instance().getContext()
			.getString(R.string.format_currency,
				viewFormatter.format(isEmpty(value) ? defaultValue() : value),
				StringHelper.toString(getCurrency(), ""));
	}

	@Override
	public String rawFormat(OrmCurrencyNumber value) {
		// Zero counts as empty, so the edit field shows "" instead of "0".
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
			// an optional minus, where separators stand between digits, so "1 234,56 RUB" yields
			// "1 234,56".
			Matcher m = Pattern.compile("-?(?:\\d|[,.]\\d)[\\d\\s\\u00A0]*(?:[,.]\\d[\\d\\s\\u00A0]*)*").matcher(rawValue);
			if (m.find()) {
				// The last comma or dot is the decimal separator and becomes a dot, earlier ones are
				// grouping and are dropped, so "1234,56" parses as 1234.56 and "1,234.50" as 1234.50.
				String group = m.group();
				int sep = Math.max(group.lastIndexOf(','), group.lastIndexOf('.'));
				rawValue = sep < 0 ? group
					: CharMatcher.anyOf(",.").removeFrom(group.substring(0, sep)) + "." + group.substring(sep + 1);
				String v = CharMatcher.whitespace().removeFrom(rawValue);
				if (v.length() > 0) {
					return OrmCurrencyNumber.valueOf(v).trim();
				}
			}
		}
		return defaultValue();
	}

	@Override
	public boolean isEmpty(OrmCurrencyNumber value) {
		return value == null || OrmCurrencyNumber.ZERO.compareTo(value) == 0;
	}

	@Override
	public OrmCurrencyNumber defaultValue() {
		return OrmCurrencyNumber.ZERO;
	}
}
