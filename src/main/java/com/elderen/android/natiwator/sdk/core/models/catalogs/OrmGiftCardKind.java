/*
 * Defines a gift card kind catalog entry as an ORMLite-mapped model that can also travel through
 * an Android Parcel. It holds the card's face value and currency and whether the card may be spent
 * partially. It also holds the validity rule: a validity type, a period unit with a count, and
 * optional start and end moments. Each setter stores the value and then passes the old and new
 * value, under the column name, to notifyFieldChanged. The parcel constructor reads the fields in
 * the same order writeToParcel writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.GiftCardKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGiftCardKindValidityType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.enums.OrmPeriodicity;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(tableName = OrmGiftCardKind.TABLE_NAME, daoClass = GiftCardKindDao.class)
public class OrmGiftCardKind extends OrmCatalog {

    public static final String TABLE_NAME = "gift_card";

    public static final String FIELD_GIFT_CARD_VALUE = "gift_card_value";
    public static final String FIELD_VALIDITY_TYPE = "validity_type";
    public static final String FIELD_VALIDITY_PERIOD = "validity_period";
    public static final String FIELD_VALIDITY_PERIOD_COUNT = "validity_period_count";
    public static final String FIELD_VALIDITY_STARTED_AT = "validity_started_at";
    public static final String FIELD_VALIDITY_EXPIRED_AT = "validity_expired_at";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_USE_PARTIALLY = "use_partially";

    /**
     * A new instance starts with a zero value, the WithoutRestrictions type, a Year period and a
     * zero count; the parcel constructor overwrites all four with parcelled values.
     */
    @DatabaseField(columnName = FIELD_GIFT_CARD_VALUE)
    private OrmCurrencyNumber giftCardValue = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = FIELD_VALIDITY_TYPE)
    private OrmGiftCardKindValidityType validityType = OrmGiftCardKindValidityType.WithoutRestrictions;

    @DatabaseField(columnName = FIELD_VALIDITY_PERIOD)
    private OrmPeriodicity validityPeriod = OrmPeriodicity.Year;

    @DatabaseField(columnName = FIELD_VALIDITY_PERIOD_COUNT)
    private OrmDecimal validityPeriodCount = OrmDecimal.ZERO;

    /**
     * With foreign = true the column holds only the currency's id, and foreignAutoRefresh makes
     * ORMLite load the full currency object whenever this row is read.
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    /**
     * The Java field is named useGiftCardPartially, while its column and accessors use the shorter
     * use-partially name.
     */
    @DatabaseField(columnName = FIELD_USE_PARTIALLY)
    private boolean useGiftCardPartially;

    @DatabaseField(columnName = FIELD_VALIDITY_STARTED_AT)
    private DateTime validityStartedAt;

    @DatabaseField(columnName = FIELD_VALIDITY_EXPIRED_AT)
    private DateTime validityExpiredAt;

    public OrmGiftCardKind() {

    }

    public OrmGiftCardKind(Parcel parcel) {
        // Field initializers run right after super(parcel) returns, so the defaults are assigned
        // first and then replaced by the values read below.
        super(parcel);

        // The read order (currency, partial-use flag, value, type, period, count, start, end)
        // differs from the declaration order and must stay identical to writeToParcel.
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
        useGiftCardPartially = ParcelableHelper.readBoolean(parcel);

        giftCardValue = ParcelableHelper.readCurrency(parcel);

        validityType = ParcelableHelper.readParcelable(parcel, OrmGiftCardKindValidityType.class.getClassLoader());
        validityPeriod = ParcelableHelper.readParcelable(parcel, OrmPeriodicity.class.getClassLoader());
        validityPeriodCount = ParcelableHelper.readDecimal(parcel);
        validityStartedAt = ParcelableHelper.readDate(parcel);
        validityExpiredAt = ParcelableHelper.readDate(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Enum and currency objects are written with flags, plain values without, mirroring the
        // readParcelable and typed reads in the constructor.
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, useGiftCardPartially);

        ParcelableHelper.write(dest, giftCardValue);

        ParcelableHelper.write(dest, validityType, flags);
        ParcelableHelper.write(dest, validityPeriod, flags);
        ParcelableHelper.write(dest, validityPeriodCount);
        ParcelableHelper.write(dest, validityStartedAt);
        ParcelableHelper.write(dest, validityExpiredAt);
    }

    public OrmCurrency getCurrency() {

        return currency;
    }

    public void setCurrency(OrmCurrency currency) {

        OrmCurrency oldValue = this.currency;
        this.currency = currency;

        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    public boolean isUsePartially() {

        return useGiftCardPartially;
    }

    public void setUsePartially(boolean usePartially) {

        boolean oldValue = this.useGiftCardPartially;
        this.useGiftCardPartially = usePartially;

        notifyFieldChanged(FIELD_USE_PARTIALLY, oldValue, usePartially);
    }

    public OrmCurrencyNumber getGiftCardValue() {

        return giftCardValue;
    }

    /**
     * The field gets the result of value.trim(), not the argument itself, and a null argument
     * throws NullPointerException.
     */
    public void setGiftCardValue(OrmCurrencyNumber value) {

        OrmCurrencyNumber oldValue = this.giftCardValue;
        this.giftCardValue = value.trim();

        notifyFieldChanged(FIELD_GIFT_CARD_VALUE, oldValue, value);
    }

    public OrmGiftCardKindValidityType getValidityType() {

        return validityType;
    }

    public void setValidityType(OrmGiftCardKindValidityType validityType) {

        OrmGiftCardKindValidityType oldValue = this.validityType;
        this.validityType = validityType;

        notifyFieldChanged(FIELD_VALIDITY_TYPE, oldValue, validityType);
    }

    public OrmPeriodicity getValidityPeriod() {

        return validityPeriod;
    }

    public void setValidityPeriod(OrmPeriodicity validityPeriod) {

        OrmPeriodicity oldValue = this.validityPeriod;
        this.validityPeriod = validityPeriod;

        notifyFieldChanged(FIELD_VALIDITY_PERIOD, oldValue, validityPeriod);
    }

    public OrmDecimal getValidityPeriodCount() {

        return validityPeriodCount;
    }

    public void setValidityPeriodCount(OrmDecimal validityPeriodCount) {

        OrmDecimal oldValue = this.validityPeriodCount;
        this.validityPeriodCount = validityPeriodCount;

        notifyFieldChanged(FIELD_VALIDITY_PERIOD_COUNT, oldValue, validityPeriodCount);
    }

    public DateTime getValidityStartedAt() {

        return validityStartedAt;
    }

    /**
     * The start and end moments are plain nullable fields; nothing here checks that the start
     * comes before the end.
     */
    public void setValidityStartedAt(DateTime startedAt) {

        DateTime oldValue = this.validityStartedAt;
        this.validityStartedAt = startedAt;

        notifyFieldChanged(FIELD_VALIDITY_STARTED_AT, oldValue, startedAt);
    }

    public DateTime getValidityExpiredAt() {

        return validityExpiredAt;
    }

    public void setValidityExpiredAt(DateTime expiredAt) {

        DateTime oldValue = this.validityExpiredAt;
        this.validityExpiredAt = expiredAt;

        notifyFieldChanged(FIELD_VALIDITY_EXPIRED_AT, oldValue, expiredAt);
    }

    /**
     * Reads the localized display name from the platform context's string resources, so it follows
     * the device language.
     */
    @Override
    public String getCanonicalName() {

        return ElderenPlatform.instance().getContext().getString(R.string.catalog_gift_card_kind);
    }

    @Override
    public String getCanonicalPluralName() {

        return ElderenPlatform.instance().getContext().getString(R.string.catalog_gift_card_kind_plural);
    }

    /**
     * Android finds this public static field by name to rebuild OrmGiftCardKind objects through
     * the parcel constructor; newArray only allocates a typed array.
     */
    public static final Parcelable.Creator<OrmGiftCardKind> CREATOR = new Parcelable.Creator<OrmGiftCardKind>() {

        @Override
        public OrmGiftCardKind createFromParcel(Parcel parcel) {

            return new OrmGiftCardKind(parcel);
        }

        @Override
        public OrmGiftCardKind[] newArray(int size) {

            return new OrmGiftCardKind[size];
        }
    };
}
