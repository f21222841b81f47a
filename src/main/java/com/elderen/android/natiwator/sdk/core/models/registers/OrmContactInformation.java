/*
 * An ORMLite-mapped information-register record describing one piece of contact information for a
 * partner, organization or warehouse, which are the owners declared in @ModelConfig. It holds a
 * contact type and a contact kind, which are indexed dimensions, and a view text, which is also a
 * dimension. It may also carry a structured address or phone number. setView also writes
 * searchView, a lower-cased copy of the view with all whitespace removed, so lookups can match
 * text regardless of case and spacing. The Parcel constructor and writeToParcel must read and
 * write the six fields in the same order after the superclass state.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "contact_information", daoClass = ContactInformationDao.class)
@ModelConfig(owners={OrmPartner.class, OrmOrganization.class, OrmWarehouse.class})
public class OrmContactInformation extends OrmInformationRegister {

	// Creator required by Android's Parcelable contract; it delegates to the Parcel constructor.
	public static final Parcelable.Creator<OrmContactInformation> CREATOR = new Parcelable.Creator<OrmContactInformation>() {
		@Override
		public OrmContactInformation createFromParcel(Parcel source) {
			return new OrmContactInformation(source);
		}

		@Override
		public OrmContactInformation[] newArray(int size) {
			return new OrmContactInformation[size];
		}
	};

    public static final String FIELD_TYPE = "type";

    // index = true makes ORMLite create a database index on this column, so queries filtering by
    // contact type avoid a full scan. The kind column below is indexed for the same reason.
    @DatabaseField(columnName = FIELD_TYPE, index = true)
    @Property(dimension = true)
    private OrmContactType type;

    public static final String FIELD_KIND = "kind";

    // Auto-refreshed foreign reference, so the kind row is loaded together with this record.
    @DatabaseField(columnName = FIELD_KIND, foreign = true, foreignAutoRefresh = true, index = true)
    @Property(dimension = true)
    private OrmContactKind kind;

    public static final String FIELD_VIEW = "view";

    @DatabaseField(columnName = FIELD_VIEW)
    @Property(dimension = true)
    private String view;

    public static final String FIELD_DETAIL_ADDRESS = "detail_address";

    // Unlike type, kind and view, this field has no @Property annotation, so it is not declared as
    // a dimension. The phone number field below is treated the same way.
    @DatabaseField(columnName = FIELD_DETAIL_ADDRESS)
    private OrmAddressItem detailAddress;

    public static final String FIELD_DETAIL_PHONE_NUMBER = "detail_phone_number";

    @DatabaseField(columnName = FIELD_DETAIL_PHONE_NUMBER)
    private OrmPhoneNumberItem detailPhoneNumber;

    public static final String FIELD_SEARCH_VIEW = "search_view";

    // Derived column: setView fills it with the normalized form of the view text. Reading and
    // writing through setSearchView applies the same normalization.
    @DatabaseField(columnName = FIELD_SEARCH_VIEW)
    private String searchView;

	public OrmContactInformation(){
	}

	// Field order is type, kind, view, address, phone, search view, and it must match
	// writeToParcel exactly. Each parcelable is read with the class loader of its own type.
	public OrmContactInformation(Parcel source) {
		super(source);
        this.type = ParcelableHelper.readParcelable(source, OrmContactType.class.getClassLoader());
        this.kind = ParcelableHelper.readParcelable(source, OrmContactKind.class.getClassLoader());
        this.view = ParcelableHelper.readString(source);
        this.detailAddress = ParcelableHelper.readParcelable(source, OrmAddressItem.class.getClassLoader());
        this.detailPhoneNumber = ParcelableHelper.readParcelable(source, OrmPhoneNumberItem.class.getClassLoader());
        this.searchView = ParcelableHelper.readString(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.type, flags);
        ParcelableHelper.write(dest, this.kind, flags);
        ParcelableHelper.write(dest, this.view);
        ParcelableHelper.write(dest, this.detailAddress, flags);
        ParcelableHelper.write(dest, this.detailPhoneNumber, flags);
        ParcelableHelper.write(dest, this.searchView);
	}


    public OrmContactType getType() {
        return type;
    }

    public void setType(OrmContactType value) {
        OrmContactType oldValue = this.type;
        this.type = value;
        this.notifyFieldChanged(FIELD_TYPE, oldValue, value);
    }

    public OrmContactKind getKind() {
        return kind;
    }

    public void setKind(OrmContactKind value) {
        OrmContactKind oldValue = this.kind;
        this.kind = value;
        this.notifyFieldChanged(FIELD_KIND, oldValue, value);
    }

    public String getView() {
        return view;
    }

    // Emits two notifications in order: FIELD_VIEW for the raw text, then FIELD_SEARCH_VIEW from
    // setSearchView for the normalized copy.
    public void setView(String value) {
        String oldValue = this.view;
        this.view = value;
        this.notifyFieldChanged(FIELD_VIEW, oldValue, value);
        // Keeps searchView in step with view. A null view yields a null searchView.
        this.setSearchView(value);
    }

    public OrmAddressItem getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(OrmAddressItem value) {
        OrmAddressItem oldValue = this.detailAddress;
        this.detailAddress = value;
        this.notifyFieldChanged(FIELD_DETAIL_ADDRESS, oldValue, value);
    }

    public OrmPhoneNumberItem getDetailPhoneNumber() {
        return detailPhoneNumber;
    }

    public void setDetailPhoneNumber(OrmPhoneNumberItem value) {
        OrmPhoneNumberItem oldValue = this.detailPhoneNumber;
        this.detailPhoneNumber = value;
        this.notifyFieldChanged(FIELD_DETAIL_PHONE_NUMBER, oldValue, value);
    }

    public String getSearchView() {
        return searchView;
    }

    // Assigning directly here can make searchView disagree with view until setView is called
    // again.
    public void setSearchView(String value) {
        String oldValue = this.searchView;
        this.searchView = value;
        // A null value is stored as null and skips normalization.
        if (this.searchView != null)
        {
            // normalized for searching: lower case, no whitespace
            this.searchView = this.searchView.toLowerCase().replaceAll("(\\s)+", "").trim();
        }
        // Unlike the other setters, this one reports the stored, normalized value rather than the
        // caller's argument.
        this.notifyFieldChanged(FIELD_SEARCH_VIEW, oldValue, this.searchView);
    }

	@Override
	public String toString() {
		// Shows the raw view text and returns null when no view has been set.
		return this.getView();
	}

	@Override
	public String getCanonicalName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_contact_information);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_contact_information_plural);
	}

}
