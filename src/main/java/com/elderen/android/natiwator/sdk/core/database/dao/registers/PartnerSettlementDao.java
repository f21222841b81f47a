package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Accumulation register of partner settlements. Amounts are summed from its rows, and the overdue
 * share is worked out for each row in SQL.
 */
public class PartnerSettlementDao extends AccumulationRegisterDao<OrmPartnerSettlement> {

    public PartnerSettlementDao(Class<OrmPartnerSettlement> dataClass) throws SQLException {
        super(dataClass);
    }

    public PartnerSettlementDao(ConnectionSource connectionSource, Class<OrmPartnerSettlement> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param partner           partner.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(OrmPartner partner, final int defaultOverdueDays) throws SQLException {
        // Computes as of now. The int overloads turn the days into an OrmDecimal through
        // OrmDecimal.valueOf.
        return getSettlementAmount(DateTime.now(), partner, OrmDecimal.valueOf(defaultOverdueDays));
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param partner           partner.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(OrmPartner partner, final OrmDecimal defaultOverdueDays) throws SQLException {
        return getSettlementAmount(DateTime.now(), partner, defaultOverdueDays);
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param at                date of calculation.
     * @param partner           partner.
     * @param defaultOverdueDays default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(DateTime at, OrmPartner partner, final int defaultOverdueDays) throws SQLException {
        // A null organization drops the organization filter, so rows of every organization are
        // summed.
        return getSettlementAmount(at, partner, null, OrmDecimal.valueOf(defaultOverdueDays));
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param at                date of calculation.
     * @param partner           partner.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(DateTime at, OrmPartner partner, final OrmDecimal defaultOverdueDays) throws SQLException {
        return getSettlementAmount(at, partner, null, defaultOverdueDays);
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param partner           partner.
     * @param organization      organization.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(OrmPartner partner, OrmOrganization organization, final int defaultOverdueDays) throws SQLException {
        return getSettlementAmount(DateTime.now(), partner, organization, OrmDecimal.valueOf(defaultOverdueDays));
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param partner           partner.
     * @param organization      organization.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(OrmPartner partner, OrmOrganization organization, final OrmDecimal defaultOverdueDays) throws SQLException {
        return getSettlementAmount(DateTime.now(), partner, organization, defaultOverdueDays);
    }

    /**
     * Returns settlement amount and overdue settlement amount for partner.
     *
     * @param at                date of calculation.
     * @param partner           partner.
     * @param organization      organization.
     * @param defaultOverdueDays Default number of overdue days.
     * @return Array: [0] - settlement amount, [1] - overdue settlement amount.
     */
    public OrmCurrencyNumber[] getSettlementAmount(DateTime at, OrmPartner partner, OrmOrganization organization, final OrmDecimal defaultOverdueDays) throws SQLException {
        OrmCurrencyNumber settlementAmount = OrmCurrencyNumber.ZERO;
        OrmCurrencyNumber overdueSettlementAmount = OrmCurrencyNumber.ZERO;

        // With no partner, no query runs and both amounts are zero.
        if (partner == null) {
            return new OrmCurrencyNumber[]{settlementAmount, overdueSettlementAmount};
        }

        QueryBuilder<OrmPartnerSettlement, UUID> qb = queryBuilder();

        final String SETTLEMENT_AMOUNT = "`partner_settlement`.`settlement_amount`";
        final String SETTLEMENT_PERIOD = "`partner_settlement`.`period`";
        // A row counts as overdue when its amount is negative. It also counts when the day limit
        // is positive and now is at least period plus the limit in milliseconds; the limit is the
        // contract's, else the default. strftime gives epoch seconds and the appended 000 makes
        // them milliseconds, so period must hold epoch milliseconds. Example: a limit of 30 days
        // makes a row overdue 30 * 86400000 = 2592000000 ms after its period. Overdue age is
        // measured from the current time, not from at. intValue() drops any fractional days
        // of the default, which must not be null.
        final String SETTLEMENT_DEBT = String.format(Locale.US, "CASE WHEN %s < 0 OR (IFNULL(partner_contract.settlement_number_of_days_limit, %d) > 0 AND CAST (strftime('%%s000', 'now') AS INTEGER) >= %s + IFNULL(partner_contract.settlement_number_of_days_limit, %d) * 86400000) THEN %s ELSE 0 END", SETTLEMENT_AMOUNT, defaultOverdueDays.intValue(), SETTLEMENT_PERIOD, defaultOverdueDays.intValue(), SETTLEMENT_AMOUNT);

        qb.selectRaw("total(" + SETTLEMENT_AMOUNT + ") as settlement_amount");
        // TOTAL yields 0 rather than NULL when no rows match, and MAX keeps the result at zero or
        // above. Rows of -100 and +40 not yet due give 0, while +200 overdue and -50 give 150.
        qb.selectRaw(String.format(Locale.getDefault(), "MAX(TOTAL( (%s) ), 0) AS overdue_amount", SETTLEMENT_DEBT));
        // The LEFT join keeps settlements that have no contract. Their limit is then NULL and the
        // default applies.
        qb.join("contract", "id", ((PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class)).queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

        Where<OrmPartnerSettlement, UUID> where = qb.where()
                .eq("partner", partner);
        if (organization != null) {
            where.and()
                    .eq("organization", organization);
        }
        // at bounds period inclusively. A null at sums all periods.
        if (at != null) {
            where.and()
                    .le("period", at);
        }

        // Columns come back in selectRaw order, total first and overdue second. A missing row or
        // column leaves the zero in place.
        String[] result = qb.queryRawFirst();
        if (result != null) {
            if (result.length > 0) {
                settlementAmount = OrmCurrencyNumber.valueOf(result[0]);
            }
            if (result.length > 1) {
                overdueSettlementAmount = OrmCurrencyNumber.valueOf(result[1]);
            }
        }

        return new OrmCurrencyNumber[]{settlementAmount, overdueSettlementAmount};
    }
}
