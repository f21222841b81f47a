/*
 * Shows a model id as the text of the model it points to, loading it through a DAO fetched for the
 * model class in the constructor. View and raw formats behave the same: a null id or a failed
 * query gives the localized unavailable string. Parsing turns text into an id, using the default
 * id for null or empty text.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

public class OrmQueryModelFormatter extends OrmValueFormatter<UUID> {
    private ModelDao<?> dao;
    /**
     * The SQLException is rethrown as IllegalStateException, so no instance exists without a DAO.
     */
    public OrmQueryModelFormatter(Class<? extends OrmModel> clazz)
    {
        try {
            this.dao = ProjectHelper.instance().getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String viewFormat(UUID value) {
        if (isEmpty(value))
            return ElderenPlatform.instance().getContext().getString(R.string.unavailable);
        try {
            // The loaded model can be null when no row has this id; the unavailable resource is
            // passed as the second argument for that case.
            return StringHelper.toString(this.dao.queryForId(value), R.string.unavailable);
        } catch (SQLException e) {
            // A failed query returns the unavailable text, like a null id.
            e.printStackTrace();
            return ElderenPlatform.instance().getContext().getString(R.string.unavailable);
        }
    }

    @Override
    public String rawFormat(UUID value) {
        if (isEmpty(value))
            return ElderenPlatform.instance().getContext().getString(R.string.unavailable);
        try {
            return StringHelper.toString(this.dao.queryForId(value), R.string.unavailable);
        } catch (SQLException e) {
            e.printStackTrace();
            return ElderenPlatform.instance().getContext().getString(R.string.unavailable);
        }
    }

    @Override
    public UUID parse(String value) {
        // Null or empty text gives the default id rather than null, and since isEmpty only checks
        // for null, that id is still looked up when formatted.
        if (value == null || value.isEmpty()) {
            return defaultValue();
        }
        return OrmHelper.idFromString(value);
    }

    @Override
    public boolean isEmpty(UUID value) {
        return (value == null);
    }

    @Override
    public UUID defaultValue() {
        return OrmHelper.idFromString("00000000-0000-0000-0000-000000000000");
    }
}
