/*
 * An ORMLite-mapped information-register record that stores a rate for one currency in the
 * currency_rate table. The currency is an indexed, auto-refreshed foreign reference marked as a
 * dimension, while the rate carries no @Property annotation. Unlike the cash register record, this
 * class declares no @ModelConfig owners. Parcelling writes the superclass state, then the
 * currency, then the rate, and the Parcel constructor reads them back in that order.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "currency_rate", daoClass = CurrencyRateDao.class)
public class OrmCurrencyRate extends OrmInformationRegister {

	/**
	 * Creator used by Android to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<OrmCurrencyRate> CREATOR = new Parcelable.Creator<OrmCurrencyRate>() {
		@Override
		public OrmCurrencyRate createFromParcel(Parcel source) {
			return new OrmCurrencyRate(source);
		}

		@Override
		public OrmCurrencyRate[] newArray(int size) {
			return new OrmCurrencyRate[size];
		}
	};

    public static final String FIELD_CURRENCY = "currency";

    /**
     * The index supports lookups of rates by currency. foreignAutoRefresh makes ORMLite load the
     * full currency row on query.
     */
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmCurrency currency;

    public static final String FIELD_RATE = "rate";

    @DatabaseField(columnName = FIELD_RATE)
    private OrmCurrencyNumber rate = OrmCurrencyNumber.ZERO;

	public OrmCurrencyRate(){
	}

	/**
	 * Must read the currency before the rate to match writeToParcel.
	 */
	public OrmCurrencyRate(Parcel source) {
		super(source);
        this.currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
        this.rate = ParcelableHelper.readCurrency(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.currency, flags);
        ParcelableHelper.write(dest, this.rate);
	}


    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency value) {
        OrmCurrency oldValue = this.currency;
        this.currency = value;
        this.notifyFieldChanged(FIELD_CURRENCY, oldValue, value);
    }

    public OrmCurrencyNumber getRate() {
        return rate;
    }

    public void setRate(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.rate;
        // Stored as given, without the trim() that the amount setters in OrmCashRegisterCash
        // apply, so null is accepted here.
        this.rate = value;
        this.notifyFieldChanged(FIELD_RATE, oldValue, value);
    }

	@Override
	public String getCanonicalName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_currency_rate);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_currency_rate_plural);
	}

}
