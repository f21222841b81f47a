/*
 * Defines an employee record that ORMLite stores in the "employee" table through EmployeeDao, and
 * that can also be passed between Android components as a Parcelable. Each persisted field is
 * bound to a column through the FIELD_* constants. Each setter passes that same constant to
 * notifyFieldChanged together with the old and new values. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, after the superclass has handled its
 * own. The display names come from localized string resources, read through the platform
 * singleton's context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmEmployeeType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

/**
 * Модель "Сотрудник".
 */
@DatabaseTable(daoClass = EmployeeDao.class, tableName = "employee")
public class OrmEmployee extends OrmCatalog {

    /**
     * The column name comes from a constant declared below rather than a literal, so the stored
     * column and the key passed to notifyFieldChanged in setPrefix cannot drift apart.
     */
    @DatabaseField(columnName = FIELD_PREFIX)
    private String prefix;

    @DatabaseField(columnName = FIELD_FIRST_NAME)
    private String firstName;

    @DatabaseField(columnName = FIELD_MIDDLE_NAME)
    private String middleName;

    @DatabaseField(columnName = FIELD_LAST_NAME)
    private String lastName;

    @DatabaseField(columnName = FIELD_GENDER)
    private OrmGender gender;

    @DatabaseField(columnName = FIELD_BIRTHDATE)
    private DateTime birthdate;

    @DatabaseField(columnName = FIELD_ITN)
    private String itn;

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmEmployeeType type;

    @DatabaseField(columnName = FIELD_USERNAME)
    private String username;

    @DatabaseField(columnName = FIELD_EMAIL)
    private String email;

    @DatabaseField(columnName = FIELD_PHONE)
    private String phone;

    /**
     * A primitive, so an employee built with the no-argument constructor starts with login
     * disallowed (false) rather than null.
     */
    @DatabaseField(columnName = FIELD_ALLOW_LOGIN)
    private boolean allowLogin;

    @DatabaseField(columnName = FIELD_POSITION)
    private String position;

    /**
     * With foreign = true, ORMLite keeps only the related row's id in this column. With
     * foreignAutoRefresh it runs an extra query on load to fill the OrmOrganization object, so
     * each of the six foreign references below adds one lookup per employee read.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = FIELD_CASH_BOX, foreign = true, foreignAutoRefresh = true)
    private OrmCashBox cashBox;

    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;

    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    // столбцы

    public static final String FIELD_PREFIX = "prefix";
    /**
     * Each constant serves both as the database column name in the annotations above and as the
     * field key reported by the matching setter. Renaming a value therefore changes the schema and
     * the change-notification key together.
     */
    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_MIDDLE_NAME = "middle_name";
    public static final String FIELD_LAST_NAME = "last_name";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTHDATE = "birth_date";
    public static final String FIELD_ITN = "itn";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_ALLOW_LOGIN = "allow_login";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_CASH_BOX = "cash_box";
    public static final String FIELD_CASH_REGISTER = "cash_register";
    public static final String FIELD_CURRENCY = "currency";

    // конструкторы

    public OrmEmployee() {
    }

    /**
     * The superclass reads its own data first, then this class reads its fields in exactly the
     * order writeToParcel writes them. A field added to one method must go at the same position in
     * the other, or every later read picks up the wrong value.
     */
    public OrmEmployee(Parcel parcel) {
        super(parcel);

        prefix = ParcelableHelper.readString(parcel);
        firstName = ParcelableHelper.readString(parcel);
        middleName = ParcelableHelper.readString(parcel);
        lastName = ParcelableHelper.readString(parcel);
        // Typed values are read with the class loader of their declared class, so the unmarshalled
        // object can be resolved to that type.
        gender = ParcelableHelper.readParcelable(parcel, OrmGender.class.getClassLoader());
        birthdate = ParcelableHelper.readDate(parcel);
        itn = ParcelableHelper.readString(parcel);
        type = ParcelableHelper.readParcelable(parcel, OrmEmployeeType.class.getClassLoader());
        username = ParcelableHelper.readString(parcel);
        email = ParcelableHelper.readString(parcel);
        phone = ParcelableHelper.readString(parcel);
        // Read with the helper's boolean reader to match the helper's boolean write in
        // writeToParcel; the two must stay paired.
        allowLogin = ParcelableHelper.readBoolean(parcel);
        position = ParcelableHelper.readString(parcel);
        // Related catalog objects travel whole inside the parcel, each through its own parcel
        // format, not as a bare id. A large related object therefore enlarges this employee's
        // parcel.
        organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(parcel, OrmPriceType.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        cashBox = ParcelableHelper.readParcelable(parcel, OrmCashBox.class.getClassLoader());
        cashRegister = ParcelableHelper.readParcelable(parcel, OrmCashRegister.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
    }

    // методы

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass writes first, mirroring super(parcel) in the Parcel constructor, so its
        // data sits at the front of the parcel.
        super.writeToParcel(parcel, flags);

        ParcelableHelper.write(parcel, prefix);
        ParcelableHelper.write(parcel, firstName);
        ParcelableHelper.write(parcel, middleName);
        ParcelableHelper.write(parcel, lastName);
        // The flags received here are handed on to each nested Parcelable write, so nested objects
        // are written with the same flags as this one.
        ParcelableHelper.write(parcel, gender, flags);
        ParcelableHelper.write(parcel, birthdate);
        ParcelableHelper.write(parcel, itn);
        ParcelableHelper.write(parcel, type, flags);
        ParcelableHelper.write(parcel, username);
        ParcelableHelper.write(parcel, email);
        ParcelableHelper.write(parcel, phone);
        ParcelableHelper.write(parcel, allowLogin);
        ParcelableHelper.write(parcel, position);
        ParcelableHelper.write(parcel, organization, flags);
        ParcelableHelper.write(parcel, priceType, flags);
        ParcelableHelper.write(parcel, warehouse, flags);
        ParcelableHelper.write(parcel, cashBox, flags);
        ParcelableHelper.write(parcel, cashRegister, flags);
        ParcelableHelper.write(parcel, currency, flags);
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Every setter in this class follows the same sequence: keep the previous value, assign the
     * new one, then call notifyFieldChanged with the column constant, old value and new value. The
     * assignment happens before the call, so anything handling the notification already sees the
     * new value through the getter.
     */
    public void setPrefix(String prefix) {
        String old = this.prefix;
        this.prefix = prefix;
        notifyFieldChanged(FIELD_PREFIX, old, prefix);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        String old = this.firstName;
        this.firstName = firstName;
        notifyFieldChanged(FIELD_FIRST_NAME, old, firstName);
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        String old = this.middleName;
        this.middleName = middleName;
        notifyFieldChanged(FIELD_MIDDLE_NAME, old, middleName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        String old = this.lastName;
        this.lastName = lastName;
        notifyFieldChanged(FIELD_LAST_NAME, old, lastName);
    }

    public OrmGender getGender() {
        return gender;
    }

    public void setGender(OrmGender gender) {
        OrmGender old = this.gender;
        this.gender = gender;
        notifyFieldChanged(FIELD_GENDER, old, gender);
    }

    public DateTime getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(DateTime birthdate) {
        DateTime old = this.birthdate;
        this.birthdate = birthdate;
        notifyFieldChanged(FIELD_BIRTHDATE, old, birthdate);
    }

    public String getItn() {
        return itn;
    }

    public void setItn(String itn) {
        String old = this.itn;
        this.itn = itn;
        notifyFieldChanged(FIELD_ITN, old, itn);
    }

    public OrmEmployeeType getType() {
        return type;
    }

    public void setType(OrmEmployeeType type) {
        OrmEmployeeType old = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, old, type);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        String old = this.username;
        this.username = username;
        notifyFieldChanged(FIELD_USERNAME, old, username);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        notifyFieldChanged(FIELD_EMAIL, old, email);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        String old = this.phone;
        this.phone = phone;
        notifyFieldChanged(FIELD_PHONE, old, phone);
    }

    public boolean isAllowLogin() {
        return allowLogin;
    }

    /**
     * Same sequence as the object setters, with the primitive old and new flags handed to
     * notifyFieldChanged.
     */
    public void setAllowLogin(boolean allowLogin) {
        boolean old = this.allowLogin;
        this.allowLogin = allowLogin;
        notifyFieldChanged(FIELD_ALLOW_LOGIN, old, allowLogin);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        String old = this.position;
        this.position = position;
        notifyFieldChanged(FIELD_POSITION, old, position);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * Only the reference is replaced here. In the database the column holds the organization's id,
     * so the related row is expected to exist in its own table.
     */
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization old = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, old, organization);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType old = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, old, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, old, warehouse);
    }

    public OrmCashBox getCashBox() {
        return cashBox;
    }

    public void setCashBox(OrmCashBox cashBox) {
        OrmCashBox old = this.cashBox;
        this.cashBox = cashBox;
        notifyFieldChanged(FIELD_CASH_BOX, old, cashBox);
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister old = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(FIELD_CASH_REGISTER, old, cashRegister);
    }

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        OrmCurrency old = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, old, currency);
    }

    @Override
    public String getCanonicalName() {
        // Resolves the localized singular name at call time through the platform singleton's
        // context, so the platform must already hold a context when this is called.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_employee);
    }

    @Override
    public String getCanonicalPluralName() {
        // Same lookup as getCanonicalName but for the plural string resource, so the text follows
        // the device's current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_employees_plural);
    }

    // creator

    public static final Parcelable.Creator<OrmEmployee> CREATOR = new Parcelable.Creator<OrmEmployee>() {
        // Android looks up this static CREATOR field to rebuild the object, and delegates here to
        // the Parcel constructor.
        public OrmEmployee createFromParcel(Parcel source) {
            return new OrmEmployee(source);
        }

        // Returns an array of the requested size whose slots are all null; Android fills it when
        // reading typed arrays.
        public OrmEmployee[] newArray(int size) {
            return new OrmEmployee[size];
        }
    };
}
