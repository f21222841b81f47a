/*
 * Prints and parses a Joda DateTime in one fixed day.month.year hours:minutes:seconds pattern;
 * null prints as an empty string.
 */
package com.elderen.android.sdk.shared.views.formatters;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OrmDateTimeFormatter extends OrmValueFormatter<DateTime>
{

    /**
     * HH is the 24-hour clock, so 2:05 pm prints as 14:05:00, and parsing needs the date, the time
     * and the seconds.
     */
    private final static DateTimeFormatter standartFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

    @Override
    public String viewFormat(DateTime value)
    {

        if (isEmpty(value))
            return "";

        return standartFormatter.print(value);
    }

    @Override
    public String rawFormat(DateTime value)
    {
        if (isEmpty(value))
            return "";

        return standartFormatter.print(value);
    }

    @Override
    public DateTime parse(String value)
    {

        DateTime result = defaultValue();

        if (value == null || value.isEmpty())
            return result;

        try
        {
            // Text that does not fit the pattern, such as a date without a time, throws
            // IllegalArgumentException; it is logged and the inherited defaultValue() is returned.
            result = standartFormatter.parseDateTime(value);
        } catch (UnsupportedOperationException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isEmpty(DateTime value)
    {
        return value == null;
    }
}
