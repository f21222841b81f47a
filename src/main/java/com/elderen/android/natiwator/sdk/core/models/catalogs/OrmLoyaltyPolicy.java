/*
 * Maps one row of the loyalty_policy table through ORMLite and also travels between Android
 * components as a Parcelable. A policy pairs a loyalty program with a loyalty card kind, and both
 * are stored as foreign keys that ORMLite refreshes when the row is loaded. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, after the OrmCatalog part. Each
 * setter passes the column key, old value and new value to the inherited notifyFieldChanged.
 * Display names are read from string resources.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyPolicyDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Карта клиента
 */
@DatabaseTable(daoClass = LoyaltyPolicyDao.class, tableName = "loyalty_policy")
public class OrmLoyaltyPolicy extends OrmCatalog {
    /**
     * The same constant serves as the ORMLite column name and as the key given to
     * notifyFieldChanged, so changing it renames the column and the change key together.
     */
    public static final String FIELD_LOYALTY_CARD_KIND = "loyalty_card_kind";
    public static final String FIELD_LOYALTY_PROGRAM = "loyalty_program";
    /**
     * Программа лояльности реквизит
    */
    @DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyProgram loyaltyProgram;

    /**
     * Тип карты клиента реквизит
    */
    @DatabaseField(columnName = FIELD_LOYALTY_CARD_KIND, foreign = true, foreignAutoRefresh = true)
    private OrmLoyaltyCardKind loyaltyCardKind;

    // Parcelable
    public OrmLoyaltyPolicy() {
        super();
    }
    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OrmLoyaltyPolicy> CREATOR = new Parcelable.Creator<OrmLoyaltyPolicy>() {
        @Override
        public OrmLoyaltyPolicy createFromParcel(Parcel source) {
            return new OrmLoyaltyPolicy(source);
        }

        @Override
        public OrmLoyaltyPolicy[] newArray(int size) {
            return new OrmLoyaltyPolicy[size];
        }
    };
    /**
     * Parcels are read sequentially, so super(in) has to run first and the program must be read
     * before the card kind; swapping the two reads would hand the program's data to the card-kind
     * reader.
     */
    public OrmLoyaltyPolicy(Parcel in) {
        super(in);
        loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
        loyaltyCardKind = ParcelableHelper.readParcelable(in, OrmLoyaltyCardKind.class.getClassLoader());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, loyaltyProgram, flags);
        ParcelableHelper.write(dest, loyaltyCardKind, flags);
    }
    // Parcelable

    public OrmLoyaltyProgram getLoyaltyProgram() {
        return loyaltyProgram;
    }

    /**
     * Keeps the previous reference so notifyFieldChanged can receive both the old and the new
     * value under the column key.
     */
    public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram) {
        OrmLoyaltyProgram oldValue = this.loyaltyProgram;
        this.loyaltyProgram = loyaltyProgram;
        this.notifyFieldChanged(FIELD_LOYALTY_PROGRAM, oldValue, this.loyaltyProgram);
    }

    public OrmLoyaltyCardKind getLoyaltyCardKind() {
        return loyaltyCardKind;
    }

    public void setLoyaltyCardKind(OrmLoyaltyCardKind loyaltyCardKind) {
        OrmLoyaltyCardKind oldValue = this.loyaltyCardKind;
        this.loyaltyCardKind = loyaltyCardKind;
        this.notifyFieldChanged(FIELD_LOYALTY_CARD_KIND, oldValue, this.loyaltyCardKind);
    }

    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to hold a context. The label comes from string resources, so it
        // follows the device locale.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_policy);
    }

    @Override
    public String getCanonicalPluralName() {
        // Same resource lookup and context requirement as getCanonicalName, but for the plural
        // label.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_policy_plural);
    }
}
