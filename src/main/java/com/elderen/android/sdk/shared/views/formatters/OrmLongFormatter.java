/*
 * Formats and parses Long values as whole numbers with no grouping and no fraction digits, in the
 * default locale. Null and zero are empty, giving 0 from viewFormat and an empty string from
 * rawFormat. parse reads the first number in free text and gives zero for blank input or input
 * with no number.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmLongFormatter extends OrmValueFormatter<Long>
{

    private final NumberFormat standartFormatter;

    public OrmLongFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(0);
    }

    @Override
    public String viewFormat(Long value)
    {
        // This method never returns an empty string; a missing value shows as 0.
        return standartFormatter.format(isEmpty(value) ? defaultValue() : value);
    }

    @Override
    public String rawFormat(Long value)
    {
        if (isEmpty(value))
            return "";

        return standartFormatter.format(value);
    }

    @Override
    public Long parse(String value)
    {
        if (value == null || value.isEmpty())
            return defaultValue();

        // Spaces are stripped, so "1 234 567" gives 1234567. A separator is normalized to '.' and
        // the fraction is dropped, so "12,5" gives 12. A value beyond the long range throws
        // ArithmeticException.
        Pattern numberPat = Pattern.compile("(-?(?:\\d|[,.]\\d)[\\d\\s]*[,|.]?[\\d]*)");
        Matcher matchPattern = numberPat.matcher(value);

        if (matchPattern.find())
        {
            value = matchPattern.group();
            value = value.replace(",", ".");
            value = CharMatcher.whitespace().removeFrom(value);

            // BigDecimal holds the full text before it is narrowed, and toBigInteger truncates
            // toward zero, so "-3.99" gives -3.
            if (value.length() > 0)
                return new BigDecimal(value).toBigInteger().longValueExact();

            return defaultValue();
        }

        // Text with no digits, such as "n/a", reaches this line and gives 0L.
        return defaultValue();
    }

    @Override
    public boolean isEmpty(Long value)
    {
        return value == null || value == 0;
    }

    @Override
    public Long defaultValue()
    {
        return 0L;
    }
}
