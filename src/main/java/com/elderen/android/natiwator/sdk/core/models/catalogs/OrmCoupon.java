/*
 * Maps a coupon to the coupon table through ORMLite, with a foreign reference to its partner, and
 * makes it Parcelable so it can pass between Android components. The parcel constructor and
 * writeToParcel must agree on one field order: OrmCatalog base fields, then description, code,
 * partner, status, start, expiry and use count. Each setter keeps the old value, assigns the new
 * one and hands both to notifyFieldChanged under the matching FIELD_ constant. Display names come
 * from localized string resources.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCouponStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "coupon", daoClass = CouponDao.class)
public class OrmCoupon extends OrmCatalog {

    /**
     * Each constant is both the database column name and the key passed to notifyFieldChanged, so
     * renaming one changes the schema column and the change key together.
     */
    public final static String FIELD_DESCRIPTION = "description";
    public final static String FIELD_CODE = "code";
    public final static String FIELD_PARTNER = "partner";
    public final static String FIELD_STATUS = "status";
    public final static String FIELD_STARTED_AT = "started_at";
    public final static String FIELD_EXPIRED_AT = "expired_at";
    public final static String FIELD_QUANTITY_OF_USES = "quantity_of_uses";

    /**
     * Android looks up this CREATOR field by name to rebuild coupons from a parcel.
     */
    public final static Parcelable.Creator<OrmCoupon> CREATOR = new Parcelable.Creator<OrmCoupon>() {
        public OrmCoupon createFromParcel(Parcel source) {
            return new OrmCoupon(source);
        }

        public OrmCoupon[] newArray(int size) {
            return new OrmCoupon[size];
        }
    };

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = FIELD_CODE)
    private String code;

    /**
     * Because the field is foreign, the column holds only the partner's id; foreignAutoRefresh
     * makes ORMLite load the full partner with an extra query each time a coupon is read.
     */
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmCouponStatus status;

    @DatabaseField(columnName = FIELD_STARTED_AT)
    private DateTime startedAt;

    @DatabaseField(columnName = FIELD_EXPIRED_AT)
    private DateTime expiredAt;

    /**
     * A primitive long, so a coupon made with the no-argument constructor starts at 0 rather than
     * null.
     */
    @DatabaseField(columnName = FIELD_QUANTITY_OF_USES)
    private long quantityOfUses;

    public OrmCoupon() {
    }

    /**
     * Reads must follow the write order in writeToParcel exactly; the partner and status come back
     * as full parcelled objects, found through their own class loaders.
     */
    public OrmCoupon(Parcel in) {
        super(in);
        this.description = ParcelableHelper.readString(in);
        this.code = ParcelableHelper.readString(in);
        this.partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
        this.status = ParcelableHelper.readParcelable(in, OrmCouponStatus.class.getClassLoader());
        this.startedAt = ParcelableHelper.readDate(in);
        this.expiredAt = ParcelableHelper.readDate(in);
        this.quantityOfUses = ParcelableHelper.readLong(in);
    }

    /**
     * This order defines the parcel layout: a new field needs a write here and a read in the
     * parcel constructor at the same position, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, description);
        ParcelableHelper.write(dest, code);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, status, flags);
        ParcelableHelper.write(dest, startedAt);
        ParcelableHelper.write(dest, expiredAt);
        ParcelableHelper.write(dest, quantityOfUses);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldDescription = this.description;
        this.description = description;
        notifyFieldChanged(FIELD_DESCRIPTION, oldDescription, description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        String oldCode = this.code;
        this.code = code;
        notifyFieldChanged(FIELD_CODE, oldCode, code);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    /**
     * Replaces the whole partner object; the old one is kept so it can be reported together with
     * the new one.
     */
    public void setPartner(OrmPartner partner) {
        OrmPartner oldPartner = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldPartner, partner);
    }

    public OrmCouponStatus getStatus() {
        return status;
    }

    public void setStatus(OrmCouponStatus status) {
        OrmCouponStatus oldStatus = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldStatus, status);
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(DateTime startedAt) {
        DateTime oldStartedAt = this.startedAt;
        this.startedAt = startedAt;
        notifyFieldChanged(FIELD_STARTED_AT, oldStartedAt, startedAt);
    }

    public DateTime getExpiredAt() {
        return expiredAt;
    }

    /**
     * Neither date setter looks at the other date, so an expiry earlier than the start is accepted
     * as given.
     */
    public void setExpiredAt(DateTime expiredAt) {
        DateTime oldExpiredAt = this.expiredAt;
        this.expiredAt = expiredAt;
        notifyFieldChanged(FIELD_EXPIRED_AT, oldExpiredAt, expiredAt);
    }

    public long getQuantityOfUses() {
        return quantityOfUses;
    }

    /**
     * No range check is made here; zero or negative counts are stored unchanged.
     */
    public void setQuantityOfUses(long quantityOfUses) {
        long oldQuantityOfUses = this.quantityOfUses;
        this.quantityOfUses = quantityOfUses;
        notifyFieldChanged(FIELD_QUANTITY_OF_USES, oldQuantityOfUses, quantityOfUses);
    }

    @Override
    public String getCanonicalName() {
        // Resolved from a string resource on every call, so it follows the current locale and
        // depends on the context from ElderenPlatform.instance().
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_coupon);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_coupon_plural);
    }
}
