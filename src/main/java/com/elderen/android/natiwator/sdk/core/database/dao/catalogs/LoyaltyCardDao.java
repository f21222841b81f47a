/*
 * Looks up loyalty cards by card number or by partner on top of CatalogDao. The card number lookup
 * binds both the raw and the zero-trimmed number as parameters, and the partner lookup always
 * returns a list rather than null.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.base.CharMatcher;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoyaltyCardDao extends CatalogDao<OrmLoyaltyCard> {

    public LoyaltyCardDao(Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(dataClass);
    }

    public LoyaltyCardDao(ConnectionSource connectionSource, Class<OrmLoyaltyCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Expects a non-null number, because the value goes straight into trimLeadingFrom. For
     * "000456", the query matches card_number "000456" or "456" and returns the first hit or null.
     * SelectArg makes ORMLite bind each value as a query parameter instead of writing it into the
     * SQL text.
     */
    public OrmLoyaltyCard getByCardNumber(String barcodeText) throws SQLException {
        String trimmedBarcodeText = CharMatcher.is('0').trimLeadingFrom(barcodeText);

        QueryBuilder<OrmLoyaltyCard, UUID> queryBuilder = queryBuilder();
        Where<OrmLoyaltyCard, UUID> where = queryBuilder.where();
        final SelectArg barcodeTextArg = new SelectArg(barcodeText);
        final SelectArg trimmedBarcodeTextArg = new SelectArg(trimmedBarcodeText);
        where.eq("card_number", barcodeTextArg).or().eq("card_number", trimmedBarcodeTextArg);

        return queryBuilder.queryForFirst();
    }

    /**
     * A null partner and a null query result both become a new empty list, so callers can iterate
     * without a null check.
     */
    public List<OrmLoyaltyCard> getByPartner(OrmPartner partner) throws SQLException {
        if (partner == null)
            return new ArrayList<>();

        QueryBuilder<OrmLoyaltyCard, UUID> queryBuilder = queryBuilder();
        queryBuilder.where().eq("partner", partner);
        List<OrmLoyaltyCard> result = queryBuilder.query();
        return result == null ? new ArrayList<>() : result;
    }

}
