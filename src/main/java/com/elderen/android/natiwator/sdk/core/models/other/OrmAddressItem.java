/*
 * Holds one postal address as separate text parts (country through intercom, plus a free-form
 * note), a full address line, decimal longitude and latitude, and two identifier strings. It is
 * marked with ModelConfig persist = false and has no DatabaseTable annotation, although its fields
 * still carry column mappings. Every setter reports old and new values through notifyFieldChanged,
 * and toString shows only the full address line. The Parcel constructor and writeToParcel move all
 * eighteen fields in one fixed order after the base model's state.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

@ModelConfig(persist = false)
public class OrmAddressItem extends OrmModel
{
	//region Variables
	public static final String FIELD_FULL_ADDRESS = "full_address";
	public static final String FIELD_COUNTRY = "country";
	public static final String FIELD_LOCALITY = "locality";
	public static final String FIELD_REGION = "region";
	public static final String FIELD_DISTRICT = "district";
	public static final String FIELD_CITY = "city";
	public static final String FIELD_STREET = "street";
	public static final String FIELD_BUILDING = "building";
	public static final String FIELD_ZIP = "zip";
	public static final String FIELD_ENTRANCE = "entrance";
	public static final String FIELD_FLOOR = "floor";
	public static final String FIELD_ROOM = "room";
	public static final String FIELD_INTERCOM = "intercom";
	public static final String FIELD_NOTE = "note";
	public static final String FIELD_LONGITUDE = "longitude";
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_FIAS_ID = "fias_id";
	public static final String FIELD_KLADR_ID = "kladr_id";

	/**
	 * Stored on its own rather than built from the parts below. Setting city or street does not
	 * update it, and toString reads only this field.
	 */
	@DatabaseField(columnName = FIELD_FULL_ADDRESS)
	private String fullAddress;
	@DatabaseField(columnName = FIELD_COUNTRY)
	private String country;
	@DatabaseField(columnName = FIELD_LOCALITY)
	private String locality;
	@DatabaseField(columnName = FIELD_REGION)
	private String region;
	@DatabaseField(columnName = FIELD_DISTRICT)
	private String district;
	@DatabaseField(columnName = FIELD_CITY)
	private String city;
	@DatabaseField(columnName = FIELD_STREET)
	private String street;
	@DatabaseField(columnName = FIELD_BUILDING)
	private String building;
	@DatabaseField(columnName = FIELD_ZIP)
	private String zip;
	/**
	 * Entrance, floor, room and intercom are strings, so values that are not plain numbers are
	 * kept exactly as given.
	 */
	@DatabaseField(columnName = FIELD_ENTRANCE)
	private String entrance;
	@DatabaseField(columnName = FIELD_FLOOR)
	private String floor;
	@DatabaseField(columnName = FIELD_ROOM)
	private String room;
	@DatabaseField(columnName = FIELD_INTERCOM)
	private String intercom;
	@DatabaseField(columnName = FIELD_NOTE)
	private String note;
	/**
	 * Longitude and latitude use OrmDecimal rather than a floating-point type, and both stay null
	 * until set.
	 */
	@DatabaseField(columnName = FIELD_LONGITUDE)
	private OrmDecimal longitude;
	@DatabaseField(columnName = FIELD_LATITUDE)
	private OrmDecimal latitude;
	/**
	 * Both identifiers are plain strings, with no format check in this class.
	 */
	@DatabaseField(columnName = FIELD_FIAS_ID)
	private String fiasId;
	@DatabaseField(columnName = FIELD_KLADR_ID)
	private String kladrId;
	//endregion

	//region Constructors
	public OrmAddressItem()
	{
	}
	//endregion

	//region Properties
	public String getFullAddress()
	{
		return fullAddress;
	}

	public void setFullAddress(final String fullAddress)
	{
		// Every setter keeps this order: save the old value, assign the new one, then notify with
		// the field's constant. Listeners therefore see both values, and the field already holds
		// the new value when they are notified.
		final String oldValue = this.fullAddress;
		this.fullAddress = fullAddress;
		notifyFieldChanged(FIELD_FULL_ADDRESS, oldValue, fullAddress);
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(final String country)
	{
		final String oldValue = this.country;
		this.country = country;
		notifyFieldChanged(FIELD_COUNTRY, oldValue, country);
	}

	public String getLocality()
	{
		return locality;
	}

	public void setLocality(final String locality)
	{
		final String oldValue = this.locality;
		this.locality = locality;
		notifyFieldChanged(FIELD_LOCALITY, oldValue, locality);
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(final String region)
	{
		final String oldValue = this.region;
		this.region = region;
		notifyFieldChanged(FIELD_REGION, oldValue, region);
	}

	public String getDistrict()
	{
		return district;
	}

	public void setDistrict(final String district)
	{
		final String oldValue = this.district;
		this.district = district;
		notifyFieldChanged(FIELD_DISTRICT, oldValue, district);
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(final String city)
	{
		final String oldValue = this.city;
		this.city = city;
		notifyFieldChanged(FIELD_CITY, oldValue, city);
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(final String street)
	{
		final String oldValue = this.street;
		this.street = street;
		notifyFieldChanged(FIELD_STREET, oldValue, street);
	}

	public String getBuilding()
	{
		return building;
	}

	public void setBuilding(final String building)
	{
		final String oldValue = this.building;
		this.building = building;
		notifyFieldChanged(FIELD_BUILDING, oldValue, building);
	}

	public String getZip()
	{
		return zip;
	}

	public void setZip(final String zip)
	{
		final String oldValue = this.zip;
		this.zip = zip;
		notifyFieldChanged(FIELD_ZIP, oldValue, zip);
	}

	public String getEntrance()
	{
		return entrance;
	}

	public void setEntrance(final String entrance)
	{
		final String oldValue = this.entrance;
		this.entrance = entrance;
		notifyFieldChanged(FIELD_ENTRANCE, oldValue, entrance);
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor(final String floor)
	{
		final String oldValue = this.floor;
		this.floor = floor;
		notifyFieldChanged(FIELD_FLOOR, oldValue, floor);
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom(final String room)
	{
		final String oldValue = this.room;
		this.room = room;
		notifyFieldChanged(FIELD_ROOM, oldValue, room);
	}

	public String getIntercom()
	{
		return intercom;
	}

	public void setIntercom(final String intercom)
	{
		final String oldValue = this.intercom;
		this.intercom = intercom;
		notifyFieldChanged(FIELD_INTERCOM, oldValue, intercom);
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(final String note)
	{
		final String oldValue = this.note;
		this.note = note;
		notifyFieldChanged(FIELD_NOTE, oldValue, note);
	}

	public OrmDecimal getLongitude()
	{
		return longitude;
	}

	public void setLongitude(final OrmDecimal longitude)
	{
		final OrmDecimal oldValue = this.longitude;
		this.longitude = longitude;
		notifyFieldChanged(FIELD_LONGITUDE, oldValue, longitude);
	}

	public OrmDecimal getLatitude()
	{
		return latitude;
	}

	public void setLatitude(final OrmDecimal latitude)
	{
		final OrmDecimal oldValue = this.latitude;
		this.latitude = latitude;
		notifyFieldChanged(FIELD_LATITUDE, oldValue, latitude);
	}

	public String getFiasId()
	{
		return fiasId;
	}

	public void setFiasId(final String fiasId)
	{
		final String oldValue = this.fiasId;
		this.fiasId = fiasId;
		notifyFieldChanged(FIELD_FIAS_ID, oldValue, fiasId);
	}

	public String getKladrId()
	{
		return kladrId;
	}

	public void setKladrId(final String kladrId)
	{
		final String oldValue = this.kladrId;
		this.kladrId = kladrId;
		notifyFieldChanged(FIELD_KLADR_ID, oldValue, kladrId);
	}
	//endregion

	//region String Representation

	@Override
	public String toString()
	{
		// Only the full address line is passed in, and the separate parts play no role in the
		// resulting text.
		return StringHelper.toString(getFullAddress(), "");
	}

	//endregion

	//region Parcelable Creator

	public static final Parcelable.Creator<OrmAddressItem> CREATOR = new Parcelable.Creator<OrmAddressItem>()
	{
		// Android uses this creator to rebuild addresses from a Parcel and to allocate typed
		// arrays of them.
		@Override
		public OrmAddressItem createFromParcel(final Parcel parcel)
		{
			return new OrmAddressItem(parcel);
		}

		@Override
		public OrmAddressItem[] newArray(final int size)
		{
			return new OrmAddressItem[size];
		}
	};

	public OrmAddressItem(final Parcel parcel)
	{
		// The base model's state is read first, because writeToParcel writes it first.
		super(parcel);
		// The fourteen strings from fullAddress through note come first, in the same order as the
		// writes.
		fullAddress = ParcelableHelper.readString(parcel);
		country = ParcelableHelper.readString(parcel);
		locality = ParcelableHelper.readString(parcel);
		region = ParcelableHelper.readString(parcel);
		district = ParcelableHelper.readString(parcel);
		city = ParcelableHelper.readString(parcel);
		street = ParcelableHelper.readString(parcel);
		building = ParcelableHelper.readString(parcel);
		zip = ParcelableHelper.readString(parcel);
		entrance = ParcelableHelper.readString(parcel);
		floor = ParcelableHelper.readString(parcel);
		room = ParcelableHelper.readString(parcel);
		intercom = ParcelableHelper.readString(parcel);
		note = ParcelableHelper.readString(parcel);
		// The two decimals sit between note and fiasId in the stream. Reading them with another
		// helper, or moving them, would shift every later field.
		longitude = ParcelableHelper.readDecimal(parcel);
		latitude = ParcelableHelper.readDecimal(parcel);
		fiasId = ParcelableHelper.readString(parcel);
		kladrId = ParcelableHelper.readString(parcel);
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		// Must stay in step with the Parcel constructor. A field added in one place needs the same
		// position in the other, or the fields after it are read from the wrong slots.
		super.writeToParcel(parcel, flags);
		ParcelableHelper.write(parcel, fullAddress);
		ParcelableHelper.write(parcel, country);
		ParcelableHelper.write(parcel, locality);
		ParcelableHelper.write(parcel, region);
		ParcelableHelper.write(parcel, district);
		ParcelableHelper.write(parcel, city);
		ParcelableHelper.write(parcel, street);
		ParcelableHelper.write(parcel, building);
		ParcelableHelper.write(parcel, zip);
		ParcelableHelper.write(parcel, entrance);
		ParcelableHelper.write(parcel, floor);
		ParcelableHelper.write(parcel, room);
		ParcelableHelper.write(parcel, intercom);
		ParcelableHelper.write(parcel, note);
		// Longitude is written before latitude, matching the read order.
		ParcelableHelper.write(parcel, longitude);
		ParcelableHelper.write(parcel, latitude);
		ParcelableHelper.write(parcel, fiasId);
		ParcelableHelper.write(parcel, kladrId);
	}

	//endregion

	//region Overrides

	@Override
	public String getCanonicalName()
	{
		// Needs the platform instance and its context to resolve the localized name.
		return ElderenPlatform.instance().getContext().getString(R.string.model_address_item);
	}

	@Override
	public String getCanonicalPluralName()
	{
		// Plural form of the same resource lookup.
		return ElderenPlatform.instance().getContext().getString(R.string.model_address_item_plural);
	}

	//endregion
}
