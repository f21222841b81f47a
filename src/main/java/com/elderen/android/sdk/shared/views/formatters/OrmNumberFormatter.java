/*
 * Formats and parses generic Number values, with up to two fraction digits unless the caller sets
 * another limit, and no grouping. Any value whose doubleValue() is zero counts as empty and prints
 * as an empty string from both format methods. parse finds the first number in free text and reads
 * it with a US-locale NumberFormat.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmNumberFormatter extends OrmValueFormatter<Number>
{

    private final NumberFormat standartFormatter;

    public OrmNumberFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        // Formatting uses the default locale, so the output may contain a comma; parse turns that
        // comma into '.' before the US-locale read.
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(2);

    }

    public OrmNumberFormatter(int maxFractionDigits)
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(maxFractionDigits);

    }

    @Override
    public String viewFormat(Number value)
    {
        // Unlike the Integer and Double formatters, viewFormat here returns an empty string for
        // zero instead of 0.
        if (isEmpty(value))
            return "";

        return standartFormatter.format(value);
    }

    @Override
    public String rawFormat(Number value)
    {
        if (isEmpty(value))
            return "";

        return standartFormatter.format(value);
    }

    @Override
    public Number parse(String value)
    {

        if (value == null || value.isEmpty())
            return defaultValue();

        Pattern numberPat = Pattern.compile("(-?(?:\\d|[,.]\\d)[\\d\\s]*[,|.]?[\\d]*)");
        Matcher matchPattern = numberPat.matcher(value);

        if (matchPattern.find())
        {
            value = matchPattern.group();
            value = value.replace(",", ".");
            value = CharMatcher.whitespace().removeFrom(value);

            if (value.length() > 0)
            {
                try
                {
                    // The '.'-normalized text is re-read by a NumberFormat that uses '.' for decimals,
                    // so the outcome does not depend on the device locale. The result may be a Long or a
                    // Double, and a parse failure is logged and returns 0.0.
                    return NumberFormat.getInstance(Locale.US).parse(value);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return defaultValue();
        }

        // Text with no number, such as "abc", gives defaultValue(), the Double 0.0.
        return defaultValue();
    }

    @Override
    public boolean isEmpty(Number value)
    {
        // Going through doubleValue() makes the check work for every Number subtype, so Long 0,
        // Integer 0 and 0.0 are all empty.
        return value == null || value.doubleValue() == 0;
    }

    @Override
    public Number defaultValue()
    {
        return 0.0d;
    }
}
