/*
 * Accumulation register row for bonus points. Its dimensions are a partner and a loyalty program,
 * and it carries income, outcome and reserve amounts as resources. @ModelConfig lists five
 * document classes as owners. Setters trim the amounts and raise change notifications under the
 * FIELD_* names, and the Parcel constructor reads the fields in the same order writeToParcel
 * writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.BonusPointDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "bonus_point", daoClass = BonusPointDao.class)
@ModelConfig(owners = {
    OrmCheck.class,
    OrmCustomerOrder.class,
    OrmSalesReport.class,
    OrmSaleOfProducts.class,
    OrmRefundOfProducts.class
})
public class OrmBonusPoint
    extends OrmAccumulationRegister {

    public static final String FIELD_PARTNER = "partner";

    public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";

    public static final String FIELD_INCOME = "income";

    public static final String FIELD_OUTCOME = "outcome";

    public static final String FIELD_RESERVE = "reserve";

    // Partner and loyalty program are the register dimensions; both are indexed foreign references
    // that ORMLite refreshes on load.
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_PARTNER, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyProgram loyaltyProgram;

    // The three amounts are resources and start at ZERO, so an amount that was never set reads as
    // zero rather than null.
    @Property(resource = true)
    @DatabaseField(columnName = FIELD_INCOME)
    private OrmCurrencyNumber income = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_OUTCOME)
    private OrmCurrencyNumber outcome = OrmCurrencyNumber.ZERO;

    @Property(resource = true)
    @DatabaseField(columnName = FIELD_RESERVE)
    private OrmCurrencyNumber reserve = OrmCurrencyNumber.ZERO;

    public static final Parcelable.Creator<OrmBonusPoint> CREATOR = new Parcelable.Creator<OrmBonusPoint>() {
        @Override
        public OrmBonusPoint createFromParcel(Parcel in) {
            return new OrmBonusPoint(in);
        }

        @Override
        public OrmBonusPoint[] newArray(int size) {
            return new OrmBonusPoint[size];
        }
    };

    public OrmBonusPoint() {
        super();
    }

    // Reads inherited fields, then partner and loyalty program with their own class loaders, then
    // income, outcome and reserve. writeToParcel must keep this same order.
    public OrmBonusPoint(Parcel in) {
        super(in);

        partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
        loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());

        income = ParcelableHelper.readCurrency(in);
        outcome = ParcelableHelper.readCurrency(in);
        reserve = ParcelableHelper.readCurrency(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // References are written before amounts; moving any write here without the matching read
        // in the constructor would misalign every later field.
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, loyaltyProgram, flags);

        ParcelableHelper.write(dest, income);
        ParcelableHelper.write(dest, outcome);
        ParcelableHelper.write(dest, reserve);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldPartner = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldPartner, partner);
    }

    public OrmLoyaltyProgram getLoyaltyProgram() {
        return loyaltyProgram;
    }

    public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
        OrmLoyaltyProgram oldLoyaltyProgram = this.loyaltyProgram;
        this.loyaltyProgram = loyaltyProgram;
        notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldLoyaltyProgram, loyaltyProgram);
    }

    public OrmCurrencyNumber getIncome() {
        return income;
    }

    // Stores income.trim(), and a null amount throws NullPointerException before the field
    // changes. The notification passes the argument as given, not the trimmed value that is
    // stored.
    public void setIncome(OrmCurrencyNumber income) {
        OrmCurrencyNumber oldIncome = this.income;
        this.income = income.trim();
        notifyFieldChanged(FIELD_INCOME, oldIncome, income);
    }

    public OrmCurrencyNumber getOutcome() {
        return outcome;
    }

    // Same pattern as setIncome: the stored value is trimmed, the notification carries the
    // untrimmed argument, and null is rejected by trim.
    public void setOutcome(OrmCurrencyNumber outcome) {
        OrmCurrencyNumber oldOutcome = this.outcome;
        this.outcome = outcome.trim();
        notifyFieldChanged(FIELD_OUTCOME, oldOutcome, outcome);
    }

    public OrmCurrencyNumber getReserve() {
        return reserve;
    }

    // Same pattern for reserve: the stored value is trimmed, the notification gets the argument as
    // passed, and null throws at trim.
    public void setReserve(OrmCurrencyNumber reserve) {
        OrmCurrencyNumber oldReserve = this.reserve;
        this.reserve = reserve.trim();
        notifyFieldChanged(FIELD_RESERVE, oldReserve, reserve);
    }

    // The display names come from Android string resources through the platform context, so the
    // platform must be set up before these calls.
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance()
            .getContext()
            .getString(R.string.register_bonus_point);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance()
            .getContext()
            .getString(R.string.register_bonus_point_plural);
    }
}
