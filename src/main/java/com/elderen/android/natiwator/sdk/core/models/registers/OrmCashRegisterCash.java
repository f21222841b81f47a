/*
 * An ORMLite-mapped accumulation-register record that holds a cash amount and a converted amount
 * for one currency. It is stored in the cash_register_cash table, and its @ModelConfig lists
 * checks, sales reports and cash register cash orders as owners. The currency is marked as a
 * dimension and both amounts as resources through @Property. Instances cross Android component
 * boundaries as Parcelables: the Parcel constructor reads the superclass state first, then each
 * field in exactly the order writeToParcel writes them. Every setter keeps the previous value and
 * reports old and new through the inherited notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "cash_register_cash", daoClass = CashRegisterCashDao.class)
@ModelConfig(owners={OrmCheck.class, OrmSalesReport.class, OrmCashRegisterCashOrder.class})
public class OrmCashRegisterCash extends OrmAccumulationRegister {

	// Android rebuilds parcelled instances through this creator, which hands the Parcel to the
	// matching constructor.
	public static final Parcelable.Creator<OrmCashRegisterCash> CREATOR = new Parcelable.Creator<OrmCashRegisterCash>() {
		@Override
		public OrmCashRegisterCash createFromParcel(Parcel source) {
			return new OrmCashRegisterCash(source);
		}

		@Override
		public OrmCashRegisterCash[] newArray(int size) {
			return new OrmCashRegisterCash[size];
		}
	};

    public static final String FIELD_CURRENCY = "currency";

    // With foreignAutoRefresh, ORMLite loads the referenced currency row whenever this record is
    // queried, so getCurrency returns a populated object rather than one holding only its id.
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    @Property(dimension = true)
    private OrmCurrency currency;

    public static final String FIELD_AMOUNT = "amount";

    @DatabaseField(columnName = FIELD_AMOUNT)
    @Property(resource = true)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    public static final String FIELD_AMOUNT_CONVERTED = "amount_converted";

    @DatabaseField(columnName = FIELD_AMOUNT_CONVERTED)
    @Property(resource = true)
    private OrmCurrencyNumber amountConverted = OrmCurrencyNumber.ZERO;

	public OrmCashRegisterCash(){
	}

	// Reads must mirror writeToParcel one for one: super state, currency, amount, converted
	// amount. Reordering either side shifts every later field.
	public OrmCashRegisterCash(Parcel source) {
		super(source);
        this.currency = ParcelableHelper.readParcelable(source, OrmCurrency.class.getClassLoader());
        this.amount = ParcelableHelper.readCurrency(source);
        this.amountConverted = ParcelableHelper.readCurrency(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.currency, flags);
        ParcelableHelper.write(dest, this.amount);
        ParcelableHelper.write(dest, this.amountConverted);
	}


    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency value) {
        OrmCurrency oldValue = this.currency;
        this.currency = value;
        this.notifyFieldChanged(FIELD_CURRENCY, oldValue, value);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    // Passing null throws a NullPointerException from trim() before any state changes.
    public void setAmount(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.amount;
        // The trimmed value is stored, but the notification below receives the value exactly as
        // the caller passed it.
        this.amount = value.trim();
        this.notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
    }

    public OrmCurrencyNumber getAmountConverted() {
        return amountConverted;
    }

    public void setAmountConverted(OrmCurrencyNumber value) {
        OrmCurrencyNumber oldValue = this.amountConverted;
        // Same rule as setAmount: the field holds value.trim(), null is not accepted, and
        // listeners receive the untrimmed argument.
        this.amountConverted = value.trim();
        this.notifyFieldChanged(FIELD_AMOUNT_CONVERTED, oldValue, value);
    }

	@Override
	public String getCanonicalName() {
		// Requires ElderenPlatform to be initialized with a context, since the name comes from
		// string resources.
		return ElderenPlatform.instance().getContext().getString(R.string.register_cash_register_cash);
	}

	// Looked up on each call rather than cached, with the same dependency on a platform context as
	// the singular name.
	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_cash_register_cash_plural);
	}

}
