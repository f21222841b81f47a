/*
 * Converts Boolean values to and from the localized yes and no strings in the app resources,
 * fetched through the platform context on every call.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;

public class OrmBooleanFormatter extends OrmValueFormatter<Boolean>
{

    @Override
    public String viewFormat(Boolean value)
    {
        // Null counts as empty and is shown as defaultValue(), false, so it reads as the no string
        // rather than blank.
        if (isEmpty(value))
        {
            return ElderenPlatform.instance().getContext().getResources().getString(defaultValue() ? R.string.action_yes : R.string.action_no);
        } else
        {
            return ElderenPlatform.instance().getContext().getResources().getString(value ? R.string.action_yes : R.string.action_no);
        }
    }

    @Override
    public String rawFormat(Boolean value)
    {
        // Gives the same output as viewFormat: null becomes the no string, so this method never
        // returns an empty string.
        if (isEmpty(value))
        {
            return ElderenPlatform.instance().getContext().getResources().getString(defaultValue() ? R.string.action_yes : R.string.action_no);
        } else
        {
            return ElderenPlatform.instance().getContext().getResources().getString(value ? R.string.action_yes : R.string.action_no);
        }
    }

    @Override
    public Boolean parse(String value)
    {
        if (value == null || value.isEmpty())
            return defaultValue();

        // Only a case-insensitive match of the yes string gives true; any other text, including
        // the no string or a typo, gives false.
        return value.equalsIgnoreCase(ElderenPlatform.instance().getContext().getResources().getString(R.string.action_yes));
    }

    @Override
    public Boolean defaultValue()
    {
        return false;
    }

    @Override
    public boolean isEmpty(Boolean value)
    {
        return value == null;
    }
}
