/*
 * Looks up identity cards either by PIN code or by a scanned card number. Both lookups return the
 * first matching row, or null when the input is null or empty or nothing matches.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.base.CharMatcher;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;
import java.util.UUID;

public class IdentityCardDao extends CatalogDao<OrmIdentityCard> {

    public IdentityCardDao(Class<OrmIdentityCard> dataClass) throws SQLException {
        super(dataClass);
    }

    public IdentityCardDao(ConnectionSource connectionSource, Class<OrmIdentityCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Matches card_pin_code exactly. queryForFirst yields one row even if several share the code,
     * or null if none do.
     */
    public OrmIdentityCard getByPinCode(String code) throws SQLException {
        if (code != null && !code.isEmpty()) {
            QueryBuilder<OrmIdentityCard, UUID> queryBuilder = queryBuilder();
            queryBuilder.where().eq("card_pin_code", code);
            return queryBuilder.queryForFirst();
        }
        return null;
    }

    /**
     * Tries the raw text and the text with leading zeros removed, joined with OR. For example,
     * "00123" matches a stored card_number of either "00123" or "123".
     */
    public OrmIdentityCard getByBarcode(String barcodeText) throws SQLException {
        if (barcodeText != null && !barcodeText.isEmpty()) {
            String trimmedBarcodeText = CharMatcher.is('0').trimLeadingFrom(barcodeText);
            QueryBuilder<OrmIdentityCard, UUID> queryBuilder = queryBuilder();
            queryBuilder.where().eq("card_number", barcodeText).or().eq("card_number", trimmedBarcodeText);
            return queryBuilder.queryForFirst();
        }
        return null;
    }

}
