/*
 * Maps one row of the loyalty_program table through ORMLite and can be passed between Android
 * components as a Parcelable. The row holds two decimal settings, a currency stored as an
 * auto-refreshed foreign key, and a flag about earning points on bonus payments. writeToParcel and
 * the Parcel constructor handle these four fields in one fixed order after the OrmCatalog part, so
 * a field added to one must be added to the other at the same position. Setters report each change
 * with its column key, old value and new value through the inherited notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyProgramDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Программа лояльности
 */
@DatabaseTable(daoClass = LoyaltyProgramDao.class, tableName = "loyalty_program")
public class OrmLoyaltyProgram extends OrmCatalog {
    /**
     * These constants name the ORMLite columns and serve as the keys passed to notifyFieldChanged
     * by the setters below.
     */
    public static final String FIELD_MAX_BONUS_PERCENTAGE = "max_bonus_percentage";
    public static final String FIELD_CONVERSION_RATE = "conversion_rate";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_EARN_POINTS_WHEN_YOU_PAY_WITH_BONUSES = "earn_points_when_you_pay_with_bonuses";
    /**
     * Процент максимальной оплаты бонусами реквизит
    */
    @DatabaseField(columnName = FIELD_MAX_BONUS_PERCENTAGE)
    private OrmDecimal maxBonusPercentage = OrmDecimal.ZERO;

    /**
     * Курс реквизит
    */
    @DatabaseField(columnName = FIELD_CONVERSION_RATE)
    private OrmDecimal conversionRate = OrmDecimal.ZERO;

    /**
     * Валюта реквизит
    */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    /**
     * Начислять бонусы при оплате бонусами реквизит
    */
    @DatabaseField(columnName = FIELD_EARN_POINTS_WHEN_YOU_PAY_WITH_BONUSES)
    private boolean earnPointsWhenYouPayWithBonuses;

    // Parcelable
    public OrmLoyaltyProgram() {
        // ORMLite builds instances through the no-argument constructor. A new object keeps both
        // decimals at OrmDecimal.ZERO and the flag false until it is set or loaded.
        super();
    }
    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OrmLoyaltyProgram> CREATOR = new Parcelable.Creator<OrmLoyaltyProgram>() {
        @Override
        public OrmLoyaltyProgram createFromParcel(Parcel source) {
            return new OrmLoyaltyProgram(source);
        }

        @Override
        public OrmLoyaltyProgram[] newArray(int size) {
            return new OrmLoyaltyProgram[size];
        }
    };
    /**
     * The read order is both decimals, then the currency, then the flag, matching writeToParcel
     * after super(in). A mismatch would misread every following value.
     */
    public OrmLoyaltyProgram(Parcel in) {
        super(in);
        maxBonusPercentage = ParcelableHelper.readDecimal(in);
        conversionRate = ParcelableHelper.readDecimal(in);
        currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
        earnPointsWhenYouPayWithBonuses = ParcelableHelper.readBoolean(in);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The decimals and the flag are written without flags; only the nested currency Parcelable
        // receives them.
        ParcelableHelper.write(dest, maxBonusPercentage);
        ParcelableHelper.write(dest, conversionRate);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, earnPointsWhenYouPayWithBonuses);
    }
    // Parcelable

    public OrmDecimal getMaxBonusPercentage() {
        return maxBonusPercentage;
    }

    /**
     * Captures the old decimal before assigning so the change notification carries both values
     * under FIELD_MAX_BONUS_PERCENTAGE.
     */
    public void setMaxBonusPercentage(OrmDecimal maxBonusPercentage) {
        OrmDecimal oldValue = this.maxBonusPercentage;
        this.maxBonusPercentage = maxBonusPercentage;
        this.notifyFieldChanged(FIELD_MAX_BONUS_PERCENTAGE, oldValue, this.maxBonusPercentage);
    }

    public OrmDecimal getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(OrmDecimal conversionRate) {
        OrmDecimal oldValue = this.conversionRate;
        this.conversionRate = conversionRate;
        this.notifyFieldChanged(FIELD_CONVERSION_RATE, oldValue, this.conversionRate);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    /**
     * Replacing the currency only changes the reference held here; ORMLite writes the foreign id
     * when the row is saved.
     */
    public void setCurrency(OrmCurrency currency) {
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        this.notifyFieldChanged(FIELD_CURRENCY, oldValue, this.currency);
    }

    public boolean isEarnPointsWhenYouPayWithBonuses() {
        return earnPointsWhenYouPayWithBonuses;
    }

    /**
     * The boolean is reported like the object fields, with its old and new value under the column
     * key.
     */
    public void setEarnPointsWhenYouPayWithBonuses(boolean earnPointsWhenYouPayWithBonuses) {
        boolean oldValue = this.earnPointsWhenYouPayWithBonuses;
        this.earnPointsWhenYouPayWithBonuses = earnPointsWhenYouPayWithBonuses;
        this.notifyFieldChanged(FIELD_EARN_POINTS_WHEN_YOU_PAY_WITH_BONUSES, oldValue, this.earnPointsWhenYouPayWithBonuses);
    }

    @Override
    public String getCanonicalName() {
        // Requires an initialised ElderenPlatform context. The text comes from the current locale's
        // resources.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_program);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural form of the label, with the same need for an initialised ElderenPlatform context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_program_plural);
    }
}
