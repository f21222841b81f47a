/*
 * Stores percentages as fractions and shows them multiplied by 100: 0.125 becomes 12.5, which
 * viewFormat wraps in the format_percent string resource and rawFormat returns bare. parse
 * reverses this by dividing the first number it finds by 100. Null and zero are empty; viewFormat
 * then shows 0 through the same resource, and rawFormat an empty string.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.google.common.base.CharMatcher;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrmPercentFormatter extends OrmValueFormatter<OrmDecimal>
{

    private final NumberFormat standartFormatter;

    public OrmPercentFormatter()
    {

        standartFormatter = NumberFormat.getInstance();
        standartFormatter.setGroupingUsed(false);
        standartFormatter.setMinimumFractionDigits(0);
        standartFormatter.setMaximumFractionDigits(10);

    }

    @Override
    public String viewFormat(OrmDecimal value)
    {
        OrmDecimal result;

        if (isEmpty(value))
            result = defaultValue();
        else
            result = value.multiply(OrmDecimal.valueOf(100));

        // The product is rounded HALF_UP to at most ten fraction digits here, because NumberFormat
        // would otherwise apply its HALF_EVEN default.
        if (result.scale() > standartFormatter.getMaximumFractionDigits())
        {
            result = result.setScale(standartFormatter.getMaximumFractionDigits(), RoundingMode.HALF_UP);
        }

        // Only viewFormat adds the percent wrapping; rawFormat returns the digits alone, which
        // parse can read back.
        return ElderenPlatform.instance().getContext().getString(R.string.format_percent, standartFormatter.format(result));
    }

    @Override
    public String rawFormat(OrmDecimal value)
    {
        if (isEmpty(value))
            return "";

        OrmDecimal result = value.multiply(OrmDecimal.valueOf(100));

        if (result.scale() > standartFormatter.getMaximumFractionDigits())
        {
            result = result.setScale(standartFormatter.getMaximumFractionDigits(), RoundingMode.HALF_UP);
        }

        return standartFormatter.format(result);
    }

    @Override
    public OrmDecimal parse(String value)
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

            // Input such as "12,5 %" is reduced to "12.5" and then divided by 100, which undoes
            // the multiply in the format methods.
            if (value.length() > 0)
                return OrmDecimal.valueOf(value).divide(OrmDecimal.valueOf(100));

            return defaultValue();
        }

        return defaultValue();

    }

    @Override
    public boolean isEmpty(OrmDecimal value)
    {
        // compareTo treats 0 and 0.00 alike, so any zero counts as empty.
        return value == null || value.compareTo(OrmDecimal.ZERO) == 0;
    }

    @Override
    public OrmDecimal defaultValue()
    {
        return OrmDecimal.ZERO;
    }
}
