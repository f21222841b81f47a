/*
 * Maps a coupon kind to the coupon_kind table through ORMLite, with a foreign link to the owning
 * organization, and makes it Parcelable for passing between Android components. Parcel reading and
 * writing share one fixed order: OrmCatalog base fields, then organization, status, start, expiry
 * and the personalized flag. Setters keep the previous value and pass old and new to
 * notifyFieldChanged under the FIELD_ constant that also names the column. Singular and plural
 * display names come from localized resources.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCouponKindStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "coupon_kind", daoClass = CouponKindDao.class)
public class OrmCouponKind extends OrmCatalog {

    /**
     * These names serve as the column names in the annotations below and as the keys for change
     * notifications.
     */
    public final static String FIELD_ORGANIZATION = "organization";
    public final static String FIELD_STATUS = "status";
    public final static String FIELD_STARTED_AT = "started_at";
    public final static String FIELD_EXPIRED_AT = "expired_at";
    public final static String FIELD_PERSONALIZED = "personalized";

    public final static Parcelable.Creator<OrmCouponKind> CREATOR = new Parcelable.Creator<OrmCouponKind>() {
        public OrmCouponKind createFromParcel(Parcel source) {
            return new OrmCouponKind(source);
        }

        public OrmCouponKind[] newArray(int size) {
            return new OrmCouponKind[size];
        }
    };

    /**
     * Only the organization's id is stored in this column; foreignAutoRefresh makes ORMLite fetch
     * the full organization with a further query whenever a coupon kind is loaded.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmCouponKindStatus status;

    @DatabaseField(columnName = FIELD_STARTED_AT)
    private DateTime startedAt;

    @DatabaseField(columnName = FIELD_EXPIRED_AT)
    private DateTime expiredAt;

    /**
     * A primitive boolean, so it is false until set and can never be null in the table or the
     * parcel.
     */
    @DatabaseField(columnName = FIELD_PERSONALIZED)
    private boolean personalized;

    public OrmCouponKind() {
    }

    /**
     * Values come back in the same sequence writeToParcel wrote them; organization and status are
     * read as whole Parcelable objects using their class loaders.
     */
    public OrmCouponKind(Parcel in) {
        super(in);
        this.organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        this.status = ParcelableHelper.readParcelable(in, OrmCouponKindStatus.class.getClassLoader());
        this.startedAt = ParcelableHelper.readDate(in);
        this.expiredAt = ParcelableHelper.readDate(in);
        this.personalized = ParcelableHelper.readBoolean(in);
    }

    /**
     * Changing the order here without the same change in the parcel constructor shifts every later
     * value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, status, flags);
        ParcelableHelper.write(dest, startedAt);
        ParcelableHelper.write(dest, expiredAt);
        ParcelableHelper.write(dest, personalized);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * The old reference is taken first, since after the assignment only the new organization is
     * reachable.
     */
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldOrganization = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, oldOrganization, organization);
    }

    public OrmCouponKindStatus getStatus() {
        return status;
    }

    public void setStatus(OrmCouponKindStatus status) {
        OrmCouponKindStatus oldStatus = this.status;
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
     * No check against startedAt is made, so the dates may be set in any order and to any values.
     */
    public void setExpiredAt(DateTime expiredAt) {
        DateTime oldExpiredAt = this.expiredAt;
        this.expiredAt = expiredAt;
        notifyFieldChanged(FIELD_EXPIRED_AT, oldExpiredAt, expiredAt);
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        boolean oldPersonalized = this.personalized;
        this.personalized = personalized;
        notifyFieldChanged(FIELD_PERSONALIZED, oldPersonalized, personalized);
    }

    @Override
    public String getCanonicalName() {
        // Read from a string resource on each call, following the current locale through the
        // context held by ElderenPlatform.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_coupon_kind);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_coupon_kind_plural);
    }
}
