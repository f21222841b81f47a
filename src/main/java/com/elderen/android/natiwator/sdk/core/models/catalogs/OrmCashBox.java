package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashBoxDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Основная сущность {@link com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox}
 * Кассы.
 */
@DatabaseTable(daoClass = CashBoxDao.class, tableName = "cash_box")
public class OrmCashBox extends OrmCatalog {
    /**
     * Названия колонок в базе данных.
     */
    public static final String FIELD_CURRENCY = "currency";
 
    /**
     * Конструктор {@link android.os.Parcelable} объектов.
     */
    public static final Parcelable.Creator<OrmCashBox> CREATOR = new Parcelable.Creator<OrmCashBox>() {
        // Delegates to the Parcel constructor, so that constructor must stay in step with
        // writeToParcel.
        @Override
        public OrmCashBox createFromParcel(Parcel in) {
            return new OrmCashBox(in);
        }

        @Override
        public OrmCashBox[] newArray(int size) {
            return new OrmCashBox[size];
        }
    };

    /**
     * Валюта.
     * Внешний ключ.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_CURRENCY)
    private OrmCurrency currency;
     
    /**
     * Конструктор класса.
     */
    public OrmCashBox() {
        super();
    }

    /**
     * Конструктор класса c указанием {@link android.os.Parcel parcel}.
     *
     * @param parcel Parcel
     */
    public OrmCashBox(Parcel parcel) {
        // The base fields are read first and then the currency, in the same order writeToParcel
        // wrote them. Parcel fields carry no tags, so a change on one side only would misread
        // every later value.
        super(parcel);
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, currency, flags);
    }

    /**
     * Возвращает Валюта.
     *
     * @return OrmCurrency
     */
    public OrmCurrency getCurrency() {
        // Because of foreignAutoRefresh, ORMLite fills this currency's fields when the cash box
        // row is loaded.
        return currency;
    }

    /**
     * Устанавливает значение Валюта.
     *
     * @param currency OrmCurrency
     */
    public void setCurrency(OrmCurrency currency) {
        // The old value is kept so notifyFieldChanged gets both the old and the new currency.
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    @Override
    public String getCanonicalName() {
        // The name comes from the platform context's resources, so ElderenPlatform must be set up
        // before this is called.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_box);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_box_plural);
    }
}
