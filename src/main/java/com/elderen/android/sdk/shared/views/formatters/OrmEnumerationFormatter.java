package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class OrmEnumerationFormatter<T extends OrmEnumeration> extends OrmValueFormatter<T>
{

    @Override
    public String viewFormat(T value)
    {
        // Display only: StringHelper gets R.string.unavailable as its fallback.
        return StringHelper.toString(value, R.string.unavailable);
    }

    @Override
    public String rawFormat(T value)
    {
        return StringHelper.toString(value, R.string.unavailable);
    }

    @Override
    public boolean isEmpty(T value)
    {
        return value == null;
    }

    @Override
    public T parse(String value)
    {
        // Text never converts back to an enumeration; parse always returns null.
        return null;
    }
}
