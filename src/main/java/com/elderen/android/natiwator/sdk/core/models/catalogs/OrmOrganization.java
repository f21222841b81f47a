/*
 * Maps one row of the organization table through ORMLite and can be passed between Android
 * components as a Parcelable. It stores two text fields, itn and iec, and two VAT flags that both
 * default to false. writeToParcel and the Parcel constructor handle these four values in the same
 * order after the OrmCatalog part. Each setter reports its change with the column key, old value
 * and new value through the inherited notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = OrganizationDao.class, tableName = "organization")
public class OrmOrganization extends OrmCatalog {
    /**
     * These constants name the columns and are also the keys the setters pass to
     * notifyFieldChanged.
     */
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_USE_VAT = "use_vat";
    public static final String FIELD_IEC = "iec";
    public static final String FIELD_ITN = "itn";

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
     * Использовать ндс
     */
    @DatabaseField(columnName = FIELD_USE_VAT)
    private boolean useVat = false;

    /**
     * Сумма включает НДС
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat = false;

    /**
     * ORMLite creates rows through this constructor, so a new organization starts with both VAT
     * flags false and null strings.
     */
    public OrmOrganization() {
        super();
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OrmOrganization> CREATOR = new Parcelable.Creator<OrmOrganization>() {
        @Override
        public OrmOrganization createFromParcel(Parcel source) {
            return new OrmOrganization(source);
        }

        @Override
        public OrmOrganization[] newArray(int size) {
            return new OrmOrganization[size];
        }
    };

    /**
     * The read order is itn, iec, useVat and then amountIncludeVat, which mirrors writeToParcel.
     * Both pairs have the same type, so swapping either pair would not fail but would silently
     * exchange their values.
     */
    public OrmOrganization(Parcel in) {
        super(in);
        itn = ParcelableHelper.readString(in);
        iec = ParcelableHelper.readString(in);
        useVat = ParcelableHelper.readBoolean(in);
        amountIncludeVat = ParcelableHelper.readBoolean(in);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, itn);
        ParcelableHelper.write(dest, iec);
        ParcelableHelper.write(dest, useVat);
        ParcelableHelper.write(dest, amountIncludeVat);
    }

    public String getItn() {
        return itn;
    }
    /**
     * Keeps the old string so the notification can report both the previous and the new value.
     */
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

    public boolean isUseVat() {
        return useVat;
    }
    /**
     * The flags are reported like the other fields, under their column constants.
     */
    public void setUseVat(boolean useVat) {
        boolean oldValue = this.useVat;
        this.useVat = useVat;
        this.notifyFieldChanged(FIELD_USE_VAT, oldValue, this.useVat);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }
    public void setAmountIncludeVat(boolean amountIncludeVat) {
        boolean oldValue = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        this.notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, oldValue, this.amountIncludeVat);
    }

    @Override
    public String getCanonicalName() {
        // The label comes from resources and needs an initialised ElderenPlatform context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_organization);
    }

    @Override
    public String getCanonicalPluralName() {
        // Plural label, looked up the same way as the singular one.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_organization_plural);
    }

}
