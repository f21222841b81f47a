/*
 * Converts OrmDecimal amounts to and from plain number text, without grouping and with up to ten
 * fraction digits, in the default locale. viewFormat shows zero for an empty value, while
 * rawFormat gives an empty string. parse pulls the first number out of free text and falls back to
 * zero.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmDecimalFormatter extends OrmValueFormatter<OrmDecimal>
{

    /**
     * The default locale decides the decimal separator, so 1.5 may print as 1,5; parse accepts
     * either separator.
     */
    private final NumberFormat standartFormatter;

    public OrmDecimalFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(10);

    }

    @Override
    public String viewFormat(OrmDecimal value)
    {
        if (isEmpty(value))
            value = defaultValue();

        // Rounding HALF_UP happens here because NumberFormat would otherwise use its HALF_EVEN
        // default: a scale-11 value 0.00000000005 becomes 0.0000000001 instead of 0.
        if (value.scale() > standartFormatter.getMaximumFractionDigits())
        {
            value = value.setScale(standartFormatter.getMaximumFractionDigits(), RoundingMode.HALF_UP);
        }

        return standartFormatter.format(value);
    }

    @Override
    public String rawFormat(OrmDecimal value)
    {
        if (isEmpty(value))
            return "";

        if (value.scale() > standartFormatter.getMaximumFractionDigits())
        {
            value = value.setScale(standartFormatter.getMaximumFractionDigits(), RoundingMode.HALF_UP);
        }

        return standartFormatter.format(value);
    }

    @Override
    public OrmDecimal parse(String value)
    {

        if (value == null || value.isEmpty())
            return defaultValue();

        // Takes the first run of digits and spaces, with at most one separator. For example, "1
        // 234,50 €" becomes "1234.50". A minus sign just before it is kept, so "-5" parses to -5.
        Pattern numberPat = Pattern.compile("(-?(?:\\d|[,.]\\d)[\\d\\s]*[,|.]?[\\d]*)");
        Matcher matchPattern = numberPat.matcher(value);

        if (matchPattern.find())
        {
            value = matchPattern.group();
            value = value.replace(",", ".");
            value = CharMatcher.whitespace().removeFrom(value);

            if (value.length() > 0)
                return OrmDecimal.valueOf(value);

            return defaultValue();
        }

        return defaultValue();

    }

    @Override
    public boolean isEmpty(OrmDecimal value)
    {
        // compareTo ignores scale, so 0.00 counts as empty just like null, and rawFormat returns
        // an empty string for any zero.
        return value == null || OrmDecimal.ZERO.compareTo(value) == 0;
    }

    @Override
    public OrmDecimal defaultValue()
    {
        return OrmDecimal.ZERO;
    }
}
