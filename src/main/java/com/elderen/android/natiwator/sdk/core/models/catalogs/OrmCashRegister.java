/*
 * Catalog entity for a cash register, mapped by ORMLite to the cash_register table and handled
 * through CashRegisterDao. It links by foreign key to an organization, currency, warehouse and
 * print distribution, and foreignAutoRefresh makes ORMLite load those linked objects when a
 * register is read. It also stores a type plus registration and serial numbers. The same fields
 * travel through Android Parcels: the Parcel constructor reads them in exactly the order
 * writeToParcel writes them, after the base class's part. Each setter passes the old and new value
 * to notifyFieldChanged under that field's column name.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Основная сущность {@link com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister}
 * Кассовый аппарат.
 */
@DatabaseTable(daoClass = CashRegisterDao.class, tableName = "cash_register")
public class OrmCashRegister extends OrmCatalog {
    /**
     * Названия колонок в базе данных.
     */
    public static final String FIELD_ORGANIZATION = "organization";
    /**
     * Column names double as the keys the setters pass to notifyFieldChanged, so renaming one
     * changes both the stored column and the reported field name.
     */
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_CASH_REGISTER_DISTRIBUTION = "cash_register_distribution";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REGISTRATION_NUMBER = "registration_number";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";

    /**
     * Конструктор {@link android.os.Parcelable} объектов.
     */
    public static final Parcelable.Creator<OrmCashRegister> CREATOR = new Parcelable.Creator<OrmCashRegister>() {
        // Android calls this to rebuild a register from a Parcel; it delegates to the Parcel
        // constructor, so both paths share one read order.
        @Override
        public OrmCashRegister createFromParcel(Parcel in) {
            return new OrmCashRegister(in);
        }

        // The returned array's slots start as null; the caller fills them.
        @Override
        public OrmCashRegister[] newArray(int size) {
            return new OrmCashRegister[size];
        }
    };

    /**
     * Организация.
     * Внешний ключ.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_ORGANIZATION)
    private OrmOrganization organization;

    /**
     * Валюта.
     * Внешний ключ.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_CURRENCY)
    private OrmCurrency currency;

    /**
     * Склад.
     * Внешний ключ.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_WAREHOUSE)
    private OrmWarehouse warehouse;

    /**
     * Настройка печати на Кассовом аппарате.
     * Внешний ключ.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_CASH_REGISTER_DISTRIBUTION)
    private OrmCashRegisterDistribution cashRegisterDistribution;

    /**
     * Тип кассового аппарата.
     */
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmCashRegisterType type;

    /**
     * Регистрационный номер.
     */
    @DatabaseField(columnName = FIELD_REGISTRATION_NUMBER)
    private String registrationNumber;

    /**
     * Серийный номер.
     */
    @DatabaseField(columnName = FIELD_SERIAL_NUMBER)
    private String serialNumber;

    /**
     * Конструктор класса.
     */
    public OrmCashRegister() {
        // Leaves every field of this class null, so a new register has no links or numbers until
        // the setters run.
        super();
    }

    /**
     * Конструктор класса c указанием {@link android.os.Parcel parcel}.
     *
     * @param parcel Parcel
     */
    public OrmCashRegister(Parcel parcel) {
        // The base class must consume its part of the parcel first, since the reads below continue
        // from where it stops.
        super(parcel);
        // Reads must follow writeToParcel's order exactly: organization, currency, warehouse,
        // distribution, type, then the two strings. Swapping any pair would load data into the
        // wrong field.
        organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        cashRegisterDistribution = ParcelableHelper.readParcelable(parcel, OrmCashRegisterDistribution.class.getClassLoader());
        // The type is read at the same position where writeToParcel writes it, between the
        // distribution and the strings.
        type = ParcelableHelper.readParcelable(parcel, OrmCashRegisterType.class.getClassLoader());
        // The strings are read last, registration number before serial number, mirroring the two
        // final writes.
        registrationNumber = ParcelableHelper.readString(parcel);
        serialNumber = ParcelableHelper.readString(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first so the Parcel constructor's super(parcel) call finds them at the
        // start.
        super.writeToParcel(dest, flags);
        // The flags are passed on for the linked objects and the type; the two string writes below
        // take none.
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, cashRegisterDistribution, flags);
        ParcelableHelper.write(dest, type, flags);
        ParcelableHelper.write(dest, registrationNumber);
        ParcelableHelper.write(dest, serialNumber);
    }

    /**
     * Возвращает Организация.
     *
     * @return OrmOrganization
     */
    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Устанавливает значение Организация.
     *
     * @param organization OrmOrganization
     */
    public void setOrganization(OrmOrganization organization) {
        // The old value is kept before assignment so notifyFieldChanged can report both. This
        // setter calls it even when the new value equals the old one.
        OrmOrganization oldValue = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
    }

    /**
     * Возвращает Валюта.
     *
     * @return OrmCurrency
     */
    public OrmCurrency getCurrency() {
        return currency;
    }

    /**
     * Устанавливает значение Валюта.
     *
     * @param currency OrmCurrency
     */
    public void setCurrency(OrmCurrency currency) {
        // Same pattern: changing the currency is reported under the currency column name with both
        // values.
        OrmCurrency oldValue = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
    }

    /**
     * Возвращает Склад.
     *
     * @return OrmWarehouse
     */
    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    /**
     * Устанавливает значение Склад.
     *
     * @param warehouse OrmWarehouse
     */
    public void setWarehouse(OrmWarehouse warehouse) {
        // Setting null clears the warehouse link; the previous warehouse is still passed as the
        // old value.
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    /**
     * Возвращает Настройка печати на Кассовом аппарате.
     *
     * @return OrmCashRegisterDistribution
     */
    public OrmCashRegisterDistribution getCashRegisterDistribution() {
        return cashRegisterDistribution;
    }

    /**
     * Устанавливает значение Настройка печати на Кассовом аппарате.
     *
     * @param cashRegisterDistribution OrmCashRegisterDistribution
     */
    public void setCashRegisterDistribution(OrmCashRegisterDistribution cashRegisterDistribution) {
        // The distribution is replaced as a whole object; the old one goes to notifyFieldChanged
        // before anything else happens.
        OrmCashRegisterDistribution oldValue = this.cashRegisterDistribution;
        this.cashRegisterDistribution = cashRegisterDistribution;
        notifyFieldChanged(FIELD_CASH_REGISTER_DISTRIBUTION, oldValue, cashRegisterDistribution);
    }

    /**
     * Возвращает Тип кассового аппарата.
     *
     * @return OrmCashRegisterType
     */
    public OrmCashRegisterType getType() {
        return type;
    }

    /**
     * Устанавливает значение Тип кассового аппарата.
     *
     * @param type OrmCashRegisterType
     */
    public void setType(OrmCashRegisterType type) {
        // A null type is accepted here; this setter does no check before storing and notifying.
        OrmCashRegisterType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    /**
     * Возвращает Регистрационный номер.
     *
     * @return String
     */
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Устанавливает значение Регистрационный номер.
     *
     * @param registrationNumber String
     */
    public void setRegistrationNumber(String registrationNumber) {
        // Strings are stored as given, with no trimming or length check in this setter.
        String oldValue = this.registrationNumber;
        this.registrationNumber = registrationNumber;
        notifyFieldChanged(FIELD_REGISTRATION_NUMBER, oldValue, registrationNumber);
    }

    /**
     * Возвращает Серийный номер.
     *
     * @return String
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Устанавливает значение Серийный номер.
     *
     * @param serialNumber String
     */
    public void setSerialNumber(String serialNumber) {
        // Serial number changes are reported under serial_number, separately from the registration
        // number.
        String oldValue = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
    }

    @Override
    public String getCanonicalName() {
        // Display names come from the platform context's resources, so ElderenPlatform must hold a
        // context before these calls, and the text follows the device's current resource
        // configuration.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural form of the same resource-based name, with the same need for the platform
        // context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_cash_register_plural);
    }
}
