/*
 * Models a cash register shift document stored in the cash_register_shift table through ORMLite,
 * linking an organization and a cash register to a start time, close time and status. Each setter
 * keeps the old value and passes old and new to notifyFieldChanged. The parcel constructor reads
 * the base document's fields and then this class's fields in the order writeToParcel writes them.
 * isExpired treats a shift as expired once 24 hours have passed since its start time.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(daoClass = CashRegisterShiftDao.class, tableName = "cash_register_shift")
public class OrmCashRegisterShift extends OrmDocument {

    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_STARTED_AT = "started_at";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_CASH_REGISTER = "cash_register";

    /**
     * Only the organization's id is stored; foreignAutoRefresh makes ORMLite load the referenced
     * row whenever the shift is read.
     */
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    /**
     * Start of the shift; isExpired measures the 24-hour limit from this value and returns false
     * while it is null.
     */
    @DatabaseField(columnName = FIELD_STARTED_AT)
    private DateTime startedAt;

    @DatabaseField(columnName = FIELD_CLOSED_AT)
    private DateTime closedAt;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmCashRegisterShiftStatus status;

    /**
     * Foreign reference like organization, loaded automatically with the shift.
     */
    @DatabaseField(columnName = FIELD_CASH_REGISTER, foreign = true, foreignAutoRefresh = true)
    private OrmCashRegister cashRegister;

    public static final Parcelable.Creator<OrmCashRegisterShift> CREATOR = new Parcelable.Creator<OrmCashRegisterShift>() {
        @Override
        public OrmCashRegisterShift createFromParcel(Parcel source) {
            return new OrmCashRegisterShift(source);
        }

        @Override
        public OrmCashRegisterShift[] newArray(int size) {
            return new OrmCashRegisterShift[size];
        }
    };

    public OrmCashRegisterShift() {
    }

    /**
     * Reads organization, startedAt, closedAt, status and cashRegister in exactly the order
     * writeToParcel writes them; changing one side alone would misassign every later field.
     */
    public OrmCashRegisterShift(Parcel source) {
        super(source);

        organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
        startedAt = ParcelableHelper.readDate(source);
        closedAt = ParcelableHelper.readDate(source);
        status = ParcelableHelper.readParcelable(source, OrmCashRegisterShift.class.getClassLoader());
        cashRegister = ParcelableHelper.readParcelable(source, OrmCashRegister.class.getClassLoader());
    }

    /**
     * The base document's fields go first, matching the super(source) call that starts the parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, startedAt);
        ParcelableHelper.write(dest, closedAt);
        ParcelableHelper.write(dest, status, flags);
        ParcelableHelper.write(dest, cashRegister, flags);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    /**
     * The previous value is captured before assignment so the notification can report both old and
     * new values.
     */
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization oldOrganization = this.organization;
        this.organization = organization;
        notifyFieldChanged(
                FIELD_ORGANIZATION,
                oldOrganization,
                organization
        );
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(DateTime startedAt) {
        DateTime oldStartedAt = this.startedAt;
        this.startedAt = startedAt;
        notifyFieldChanged(
                FIELD_STARTED_AT,
                oldStartedAt,
                startedAt
        );
    }

    public DateTime getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(DateTime closedAt) {
        DateTime oldClosedAt = this.closedAt;
        this.closedAt = closedAt;
        notifyFieldChanged(
                FIELD_CLOSED_AT,
                oldClosedAt,
                closedAt
        );
    }

    public OrmCashRegisterShiftStatus getStatus() {
        return status;
    }

    /**
     * Status is set independently of closedAt; nothing here changes one when the other is set.
     */
    public void setStatus(OrmCashRegisterShiftStatus status) {
        OrmCashRegisterShiftStatus oldStatus = this.status;
        this.status = status;
        notifyFieldChanged(
                FIELD_STATUS,
                oldStatus,
                status
        );
    }

    public OrmCashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(OrmCashRegister cashRegister) {
        OrmCashRegister oldCashRegister = this.cashRegister;
        this.cashRegister = cashRegister;
        notifyFieldChanged(
                FIELD_CASH_REGISTER,
                oldCashRegister,
                cashRegister
        );
    }

    /**
     * Adds 24 hours to startedAt and compares with the current time, for example a shift started
     * at 09:00 becomes expired just after 09:00 the next day; a shift with no start time is never
     * expired.
     */
    public boolean isExpired() {
        return startedAt != null && startedAt.plusHours(24).isBeforeNow();
    }

    /**
     * The label comes from the platform context's string resources, so it follows the device
     * language rather than any field of the shift.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_shift);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_cash_register_shift_plural);
    }
}
