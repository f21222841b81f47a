/*
 * Maps one row of the partner table through ORMLite and can be passed between Android components
 * as a Parcelable. A partner holds a contract foreign key, name parts, a gender, a birth date, itn
 * and iec, and three role flags where client defaults to true. Its contact-information list is not
 * a column: it is loaded on first access through ContactInformationDao, and each item's owner is
 * set back to this partner. writeToParcel and the Parcel constructor write and read every field,
 * then the list, in one fixed order. Column setters report changes through notifyFieldChanged, but
 * setContactItemList does not.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Контрагенты
 */
@DatabaseTable(daoClass = PartnerDao.class, tableName = "partner")
public class OrmPartner extends OrmCatalog {
    /**
     * These constants name the columns and also serve as the keys the setters pass to
     * notifyFieldChanged.
     */
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_MIDDLE_NAME = "middle_name";
    public static final String FIELD_LAST_NAME = "last_name";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTH_DATE = "birth_date";
    public static final String FIELD_IEC = "iec";
    public static final String FIELD_ITN = "itn";
    public static final String FIELD_CLIENT = "client";
    public static final String FIELD_SUPPLIER = "supplier";
    public static final String FIELD_OTHER_RELATIONS = "other_relations";
    /**
     * Договор реквизит
    */
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartnerContract contract;

    /**
     * Имя реквизит
    */
    @DatabaseField(columnName = FIELD_FIRST_NAME)
    private String firstName;

    /**
     * Отчество реквизит
    */
    @DatabaseField(columnName = FIELD_MIDDLE_NAME)
    private String middleName;

    /**
     * Фамилия реквизит
    */
    @DatabaseField(columnName = FIELD_LAST_NAME)
    private String lastName;

    /**
     * Пол реквизит
    */
    @DatabaseField(columnName = FIELD_GENDER)
    private OrmGender gender;

    /**
     * Дата рождения реквизит
    */
    @DatabaseField(columnName = FIELD_BIRTH_DATE)
    private DateTime birthdate;

    /**
     * ИНН
    */
    @DatabaseField(columnName = FIELD_ITN)
    private String itn;

    /**
     * КПП
    */
    @DatabaseField(columnName = FIELD_IEC)
    private String iec;

    /**
     * Покупатель реквизит
    */
    @DatabaseField(columnName = FIELD_CLIENT)
    private boolean client = true;

    /**
     * Поставщик реквизит
    */
    @DatabaseField(columnName = FIELD_SUPPLIER)
    private boolean supplier = false;

    /**
     * Иные отношения реквизит
     */
    @DatabaseField(columnName = FIELD_OTHER_RELATIONS)
    private boolean otherRelations = false;

    /**
     * This field has no DatabaseField annotation, so ORMLite neither stores nor loads it. It stays
     * null until getContactItemList loads it, the setter assigns it, or a Parcel supplies it.
     */
    private OrmCollection<OrmContactInformation> contactItemList;

    // Parcelable
    public OrmPartner() {
        // ORMLite uses this constructor for loaded rows. A new partner starts as a client but not
        // as a supplier or with other relations, and with a null contact list.
        super();
    }
    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OrmPartner> CREATOR = new Parcelable.Creator<OrmPartner>() {
        @Override
        public OrmPartner createFromParcel(Parcel source) {
            return new OrmPartner(source);
        }

        @Override
        public OrmPartner[] newArray(int size) {
            return new OrmPartner[size];
        }
    };
    /**
     * Fields are read in the exact order writeToParcel writes them, after super(in). Several
     * neighbours share a type, such as the three name strings and the three flags, so a misordered
     * read would swap their values without any error.
     */
    public OrmPartner(Parcel in) {
        super(in);
        contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());
        firstName = ParcelableHelper.readString(in);
        middleName = ParcelableHelper.readString(in);
        lastName = ParcelableHelper.readString(in);
        gender = ParcelableHelper.readParcelable(in, OrmGender.class.getClassLoader());
        birthdate = ParcelableHelper.readDate(in);
        itn = ParcelableHelper.readString(in);
        iec = ParcelableHelper.readString(in);
        client = ParcelableHelper.readBoolean(in);
        supplier = ParcelableHelper.readBoolean(in);
        otherRelations = ParcelableHelper.readBoolean(in);

        // The list is read last because it is written last. Each item then gets this partner as
        // its owner, which restores the links that writeToParcel cleared before writing.
        contactItemList = OrmCollection.fromParcelable(ParcelableHelper.<OrmContactInformation>readParcelableList(in, OrmContactInformation.class.getClassLoader()));
        if (contactItemList != null) {
            for (OrmContactInformation item: contactItemList){
                item.setOwner(this);
            }
        }
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, contract, flags);
        ParcelableHelper.write(dest, firstName);
        ParcelableHelper.write(dest, middleName);
        ParcelableHelper.write(dest, lastName);
        ParcelableHelper.write(dest, gender, flags);
        ParcelableHelper.write(dest, birthdate);
        ParcelableHelper.write(dest, itn);
        ParcelableHelper.write(dest, iec);
        ParcelableHelper.write(dest, client);
        ParcelableHelper.write(dest, supplier);
        ParcelableHelper.write(dest, otherRelations);
        // Owner back-references are cleared while writing the list and restored afterwards
        if (contactItemList != null) {
            // Writing happens with every owner set to null, so the parcelled items carry no
            // reference to this partner; the constructor sets the owners again on the receiving
            // side.
            for (OrmContactInformation item: contactItemList){
                item.setOwner(null);
            }
        }
        ParcelableHelper.write(dest, contactItemList, flags);
        // Owners are restored right after writing, so the live objects keep their partner link
        // once parcelling ends.
        if (contactItemList != null) {
            for (OrmContactInformation item: contactItemList){
                item.setOwner(this);
            }
        }
    }
    // Parcelable

    public OrmPartnerContract getContract() {
        return contract;
    }
    public void setContract(OrmPartnerContract contract) {
        OrmPartnerContract oldValue = this.contract;
        this.contract = contract;
        this.notifyFieldChanged(FIELD_CONTRACT, oldValue, this.contract);
    }

    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        String oldValue = this.firstName;
        this.firstName = firstName;
        this.notifyFieldChanged(FIELD_FIRST_NAME, oldValue, this.firstName);
    }

    public String getMiddleName() {
        return middleName;
    }
    public void setMiddleName(String middleName) {
        String oldValue = this.middleName;
        this.middleName = middleName;
        this.notifyFieldChanged(FIELD_MIDDLE_NAME, oldValue, this.middleName);
    }

    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        String oldValue = this.lastName;
        this.lastName = lastName;
        this.notifyFieldChanged(FIELD_LAST_NAME, oldValue, this.lastName);
    }

    public OrmGender getGender() {
        return gender;
    }
    public void setGender(OrmGender gender) {
        OrmGender oldValue = this.gender;
        this.gender = gender;
        this.notifyFieldChanged(FIELD_GENDER, oldValue, this.gender);
    }

    public DateTime getBirthdate() {
        return birthdate;
    }
    public void setBirthdate(DateTime birthdate) {
        DateTime oldValue = this.birthdate;
        this.birthdate = birthdate;
        this.notifyFieldChanged(FIELD_BIRTH_DATE, oldValue, this.birthdate);
    }

    public String getItn() {
        return itn;
    }
    public void setItn(String itn) {
        String oldValue = this.itn;
        this.itn = itn;
        this.notifyFieldChanged(FIELD_ITN, oldValue, this.itn);
    }

    public String getIec() {
        return iec;
    }
    public void setIec(String iec) {
        String oldValue = this.iec;
        this.iec = iec;
        this.notifyFieldChanged(FIELD_IEC, oldValue, this.iec);
    }

    public boolean isClient() {
        return client;
    }
    public void setClient(boolean client) {
        boolean oldValue = this.client;
        this.client = client;
        this.notifyFieldChanged(FIELD_CLIENT, oldValue, this.client);
    }

    public boolean isSupplier() {
        return supplier;
    }
    public void setSupplier(boolean supplier) {
        boolean oldValue = this.supplier;
        this.supplier = supplier;
        this.notifyFieldChanged(FIELD_SUPPLIER, oldValue, this.supplier);
    }

    public boolean isOtherRelations() {
        return otherRelations;
    }
    public void setOtherRelations(boolean otherRelations) {
        boolean oldValue = this.otherRelations;
        this.otherRelations = otherRelations;
        this.notifyFieldChanged(FIELD_OTHER_RELATIONS, oldValue, this.otherRelations);
    }

    /**
     * The list is loaded lazily from the DAO. A saved partner, meaning one with a non-null id, is
     * queried once and the result is kept. An unsaved partner gets an empty collection, which is
     * stored so that items added to it stay attached.
     */
    public OrmCollection<OrmContactInformation> getContactItemList() {
        if (this.contactItemList == null && this.getId() != null) {
            try {
                final ContactInformationDao dao = ProjectHelper.instance().getDao(OrmContactInformation.class);
                // ProjectHelper supplies the DAO registered for OrmContactInformation, and the
                // query is made for this partner.
                this.contactItemList = new OrmCollection<>(dao.fetchContactInformationList(this));
            } catch (SQLException e) {
                // On SQLException the trace is printed and an empty list is returned without being
                // kept, so a later call queries again.
                e.printStackTrace();
                return new OrmCollection<>();
            }
        }
        // This is reached when the id is null or the field is already set. For a null id, an empty
        // collection is created and kept, so later calls return the same instance.
        if (this.contactItemList == null)
            this.contactItemList = new OrmCollection<>();
        return this.contactItemList;
    }
    /**
     * The field is replaced directly with no notifyFieldChanged call and no change to owners. A
     * null argument makes the next getter call load from the database again or create an empty
     * list.
     */
    public void setContactItemList(OrmCollection<OrmContactInformation> contactItemList) {
        this.contactItemList = contactItemList;
    }
    @Override
    public String getCanonicalName() {
        // The label comes from resources and needs an initialised ElderenPlatform context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural label, looked up from resources the same way as getCanonicalName.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner_plural);
    }
}
