/*
 * Shows a Joda DateTime as day, month and four-digit year, and reads back either that form or a
 * shorter two-digit-year one; null prints as an empty string.
 */
package com.elderen.android.sdk.shared.views.formatters;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OrmDateFormatter extends OrmValueFormatter<DateTime>
{

    private final static DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("dd.MM.YY");
    private final static DateTimeFormatter fullFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");

    @Override
    public String viewFormat(DateTime value)
    {

        if (isEmpty(value))
            return "";

        return fullFormatter.print(value);

    }

    @Override
    public String rawFormat(DateTime value)
    {
        if (isEmpty(value))
            return "";

        return fullFormatter.print(value);
    }

    @Override
    public DateTime parse(String value)
    {

        DateTime result = defaultValue();

        if (value == null || value.isEmpty())
            return result;

        try
        {
            // The length picks the pattern: "05.03.24" has 8 characters and uses the short
            // pattern, while "05.03.2024" has exactly 10 and uses the full one.
            if (value.length() < 10)
                result = shortFormatter.parseDateTime(value);
            else
                result = fullFormatter.parseDateTime(value);
        } catch (Exception e)
        {
            // Any parse failure is only logged, and result keeps the inherited defaultValue().
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isEmpty(DateTime value)
    {
        return value == null;
    }
}
