package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Retail and Wholesale are registered when the class initializes. The constructor arguments are
 * code, key, name and fullName, in that order.
 */
public final class OrmWarehouseType extends OrmEnumeration
{
	//region Variables
	public static final OrmWarehouseType Retail = register(new OrmWarehouseType("Retail", "warehouse_types.retail", "Розничный", "Розничный"));
	public static final OrmWarehouseType Wholesale = register(new OrmWarehouseType("Wholesale", "warehouse_types.wholesale", "Оптовый", "Оптовый"));
	//endregion

	//region Constructors
	protected OrmWarehouseType(final String code, final String key, final String name, final String fullName)
	{
		super(code, key, name, fullName);
	}
	//endregion

	//region Parcelable Creator

	public static final Parcelable.Creator<OrmWarehouseType> CREATOR = new Parcelable.Creator<OrmWarehouseType>()
	{
		@Override
		public OrmWarehouseType createFromParcel(final Parcel parcel)
		{
			// This returns a new object each time, so a reference check against Retail or
			// Wholesale fails after unparcelling.
			return new OrmWarehouseType(parcel);
		}

		@Override
		public OrmWarehouseType[] newArray(final int size)
		{
			return new OrmWarehouseType[size];
		}
	};

	public OrmWarehouseType(final Parcel parcel)
	{
		super(parcel);
	}

	//endregion
}
