/*
 * Finds a product barcode register row by barcode text; the marking code path first turns its GTIN
 * into an EAN string through OrmProductBarcode.eanFromGtin. Matching is by substring, and a code
 * with leading zeros is also searched without them.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.google.common.base.CharMatcher;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;

import java.sql.SQLException;
import java.util.UUID;

public class ProductBarcodeDao extends InformationRegisterDao<OrmProductBarcode> {

    public ProductBarcodeDao(Class<OrmProductBarcode> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductBarcodeDao(ConnectionSource connectionSource, Class<OrmProductBarcode> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public boolean isSubordinate() {
        return false;
    }

    @Override
    public boolean isPeriodical() {
        return false;
    }

    /**
     * A null marking code gives null without running a query.
     */
    public OrmProductBarcode queryForMarkingCode(MarkingCode code) throws SQLException {
        return code == null ? null : queryForBarcode(OrmProductBarcode.eanFromGtin(code.getGtin()));
    }

    public OrmProductBarcode queryForBarcode(final String ean) throws SQLException {
        if (ean == null || ean.isEmpty()) {
            return null;
        }
        // Example: "0004601234" becomes "4601234". A code with no leading zeros is unchanged and
        // takes the single-pattern branch below.
        String eanTrimmed = CharMatcher.is('0').trimLeadingFrom(ean);

        QueryBuilder<OrmProductBarcode, UUID> qb = queryBuilder();
        Where<OrmProductBarcode, UUID> where = qb.where();
        if (!ean.equals(eanTrimmed)) {
            // Values are bound through SelectArg rather than pasted into the SQL, and the
            // surrounding % signs make each one a substring match.
            SelectArg searchField = new SelectArg('%' + ean + '%');
            SelectArg searchFieldTrimmed = new SelectArg('%' + eanTrimmed + '%');
            where.or(
                    where.like("barcode", searchField),
                    where.like("barcode", searchFieldTrimmed)
            );
        } else {
            where.like("barcode", new SelectArg('%' + ean + '%'));
        }

        // Returns the first matching row, or null. Substring matching can fit several rows, and no
        // ordering is set.
        return qb.queryForFirst();
    }
}
