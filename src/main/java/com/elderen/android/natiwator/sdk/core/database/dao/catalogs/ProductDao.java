/*
 * Adds product-level rules on top of the catalog DAO: checking whether a gift card product is
 * still valid, and resolving a product's taxation type. isGiftCardValid wraps each outcome in an
 * OrmValueValidator.ValidationResult. Failures carry a localized message read through
 * ElderenPlatform's context. getProductTaxationType falls back from the product, to its kind, to a
 * caller-supplied type, and then filters the result against an allowed set.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGiftCardKindValidityType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.enums.OrmPeriodicity;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.Set;

import org.joda.time.DateTime;

public class ProductDao extends CatalogDao<OrmProduct> {

    // section constructors

    public ProductDao(Class<OrmProduct> type) throws SQLException {
        super(type);
    }

    public ProductDao(ConnectionSource connectionSource, Class<OrmProduct> type) throws SQLException {
        super(connectionSource, type);
    }

    // section gift card

    public OrmValueValidator.ValidationResult isGiftCardValid(OrmProduct product) {
        // Anything that is not a gift card, including a null product or a null type, passes
        // without a message.
        if (product == null) return OrmValueValidator.ValidationResult.newInstance(true, null);
        if (product.getType() == null || !product.getType().equals(OrmProductType.GiftCard))
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        OrmGiftCardKind giftCardKind = product.getGiftCardKind();
        // A gift card without a gift card kind is the only structural failure; it reports the
        // invalid-card message.
        if (giftCardKind == null)
            return OrmValueValidator.ValidationResult.newInstance(false, ElderenPlatform.instance().getContext().getString(R.string.msg_gift_card_invalid));
        // A null validity type is treated like WithoutRestrictions, and any validity type not
        // handled below also passes at the end.
        if (giftCardKind.getValidityType() == null || giftCardKind.getValidityType().equals(OrmGiftCardKindValidityType.WithoutRestrictions)) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        } else if (giftCardKind.getValidityType().equals(OrmGiftCardKindValidityType.LimitedByDate)) {
            DateTime expiredAt = giftCardKind.getValidityExpiredAt();
            // A date-limited kind with no expiry date never expires.
            if (expiredAt == null) return OrmValueValidator.ValidationResult.newInstance(true, null);
            DateTime dateTimeNow = DateTime.now();
            // The card is valid only strictly before the expiry instant; at the exact expiry
            // moment it is already reported as expired.
            if (dateTimeNow.isBefore(expiredAt)) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);
            } else {
                return OrmValueValidator.ValidationResult.newInstance(false, ElderenPlatform.instance().getContext().getString(R.string.msg_gift_card_expired));
            }
        } else if (giftCardKind.getValidityType().equals(OrmGiftCardKindValidityType.LimitedByPeriod)) {
            // A period-limited kind with no period unit never expires.
            OrmPeriodicity periodicity = giftCardKind.getValidityPeriod();
            if (periodicity == null) return OrmValueValidator.ValidationResult.newInstance(true, null);
            DateTime issuedAt = giftCardKind.getValidityStartedAt();
            // Without a recorded start, the period is counted from now. With a positive count the
            // card is therefore still valid.
            if (issuedAt == null) issuedAt = DateTime.now();
            // The validity period count is converted to whole units of the chosen periodicity and
            // added to the start.
            if (periodicity.equals(OrmPeriodicity.Second)) {
                issuedAt = issuedAt.plusSeconds(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Minute)) {
                issuedAt = issuedAt.plusMinutes(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Hour)) {
                issuedAt = issuedAt.plusHours(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Day)) {
                issuedAt = issuedAt.plusDays(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Quarter)) {
                // A quarter is counted as 3 months, so a count of 2 adds 6 months.
                issuedAt = issuedAt.plusMonths(giftCardKind.getValidityPeriodCount().multiply(OrmDecimal.valueOf(3)).intValue());
            } else if (periodicity.equals(OrmPeriodicity.Year)) {
                issuedAt = issuedAt.plusYears(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Week)) {
                issuedAt = issuedAt.plusWeeks(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.Month)) {
                issuedAt = issuedAt.plusMonths(giftCardKind.getValidityPeriodCount().intValue());
            } else if (periodicity.equals(OrmPeriodicity.TenDayPeriod)) {
                // A ten-day period is counted as 10 days, so a count of 3 adds 30 days.
                issuedAt = issuedAt.plusDays(giftCardKind.getValidityPeriodCount().multiply(OrmDecimal.valueOf(10)).intValue());
            } else if (periodicity.equals(OrmPeriodicity.HalfYear)) {
                // A half-year is counted as 6 months.
                issuedAt = issuedAt.plusMonths(giftCardKind.getValidityPeriodCount().multiply(OrmDecimal.valueOf(6)).intValue());
            }
            // A periodicity not matched above adds nothing, so expiry equals the start and the
            // card passes only if the start is still in the future.
            DateTime expiredAt = issuedAt;
            DateTime dateTimeNow = DateTime.now();
            if (dateTimeNow.isBefore(expiredAt)) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);
            } else {
                return OrmValueValidator.ValidationResult.newInstance(false, ElderenPlatform.instance().getContext().getString(R.string.msg_gift_card_expired));
            }
        } else {
            // Validity types other than the three handled ones pass without a message.
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }
    }

    // section taxation

    public OrmTaxationType getProductTaxationType(OrmProduct product, OrmTaxationType rawTaxationType, Set<OrmTaxationType> allowedTaxationTypeSet) {
        // Stays null when no product is given, until the raw type fallback below.
        OrmTaxationType result = null;
        if (product != null) {
            result = product.getTaxationType();
            // A product with no taxation type of its own inherits the one from its product kind,
            // if present.
            if (result == null) {
                OrmProductKind productKind = product.getKind();
                if (productKind != null) result = productKind.getTaxationType();
            }
        }
        // rawTaxationType is the last fallback and is used only when neither the product nor its
        // kind supplies a type.
        if (result == null) result = rawTaxationType;
        // Whatever was resolved must be in the allowed set; a null set, or a type outside the set,
        // yields null rather than a disallowed taxation type.
        if (allowedTaxationTypeSet != null && allowedTaxationTypeSet.contains(result)) {
            return result;
        } else {
            return null;
        }
    }

}
