/*
 * Formats and parses Double values with at most two fraction digits by default, or a count the
 * caller chooses, without grouping and in the default locale. Zero, NaN and the infinities are all
 * treated as empty: viewFormat prints them as 0 and rawFormat as an empty string.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmDoubleFormatter extends OrmValueFormatter<Double>
{

    private final NumberFormat standartFormatter;

    public OrmDoubleFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(2);

    }

    public OrmDoubleFormatter(int maxFractionDigits)
    {
        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        // maxFractionDigits caps the printed digits; with 1, the value 2.46 prints as 2.5.
        standartFormatter.setMaximumFractionDigits(maxFractionDigits);
    }

    @Override
    public String viewFormat(Double value)
    {
        // Putting 0.0 in place of empty values keeps NaN and the infinities out of the displayed
        // text.
        return standartFormatter.format(isEmpty(value) ? defaultValue() : value);
    }

    @Override
    public String rawFormat(Double value)
    {
        if (isEmpty(value))
            return "";

        return standartFormatter.format(value);
    }

    @Override
    public Double parse(String value)
    {

        if (value == null || value.isEmpty())
            return defaultValue();

        // Same extraction as the other numeric formatters: "1 234,5 kg" becomes "1234.5". A
        // leading minus sign is kept, so "-3,5" becomes "-3.5".
        Pattern numberPat = Pattern.compile("(-?(?:\\d|[,.]\\d)[\\d\\s]*[,|.]?[\\d]*)");
        Matcher matchPattern = numberPat.matcher(value);

        if (matchPattern.find())
        {
            value = matchPattern.group();
            value = value.replace(",", ".");
            value = CharMatcher.whitespace().removeFrom(value);

            // Double.parseDouble sits outside any try, so text it rejects throws
            // NumberFormatException to the caller.
            if (value.length() > 0)
                return Double.parseDouble(value);

            return defaultValue();
        }

        return defaultValue();
    }

    @Override
    public boolean isEmpty(Double value)
    {
        // The comparison unboxes the value, and -0.0 also counts as empty because -0.0 == 0.0 is
        // true.
        return value == null || value.isInfinite() || value.isNaN() || value == 0.0;
    }

    @Override
    public Double defaultValue()
    {
        return 0.0;
    }
}
