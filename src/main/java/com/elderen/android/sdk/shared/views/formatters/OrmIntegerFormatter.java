/*
 * Formats and parses Integer values as whole numbers without grouping, in the default locale. Null
 * and zero are both empty: viewFormat prints 0 and rawFormat an empty string. parse pulls the
 * first number out of free text, so "qty: 42 pcs" gives 42.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmIntegerFormatter extends OrmValueFormatter<Integer>
{

    private final NumberFormat standartFormatter;

    public OrmIntegerFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        // With zero fraction digits, a formatted Integer never shows a decimal separator.
        standartFormatter.setMaximumFractionDigits(0);
    }

    @Override
    public String viewFormat(Integer value)
    {
        return standartFormatter.format(isEmpty(value) ? defaultValue() : value);
    }

    @Override
    public String rawFormat(Integer value)
    {
        if (isEmpty(value))
            return "";

        return standartFormatter.format(value);
    }

    @Override
    public Integer parse(String value)
    {
        if (value == null || value.isEmpty())
            return defaultValue();

        // A comma or dot is normalized to '.' and the fraction is dropped, so "12,5" gives 12.
        // A value beyond the int range throws ArithmeticException. "1 234" gives 1234.
        Pattern numberPat = Pattern.compile("(-?(?:\\d|[,.]\\d)[\\d\\s]*[,|.]?[\\d]*)");
        Matcher matchPattern = numberPat.matcher(value);

        if (matchPattern.find())
        {
            value = matchPattern.group();
            value = value.replace(",", ".");
            value = CharMatcher.whitespace().removeFrom(value);

            // toBigInteger truncates toward zero, so "-7,9" gives -7 rather than -8.
            if (value.length() > 0)
                return new BigDecimal(value).toBigInteger().intValueExact();

            return defaultValue();
        }

        return defaultValue();
    }

    @Override
    public boolean isEmpty(Integer value)
    {
        // Null and 0 are both empty, so in rawFormat a stored zero looks the same as a missing
        // value.
        return value == null || value == 0;
    }

    @Override
    public Integer defaultValue()
    {
        return 0;
    }
}
