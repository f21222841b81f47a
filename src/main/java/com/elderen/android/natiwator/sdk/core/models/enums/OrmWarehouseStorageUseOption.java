package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Registered options of this enumeration. Each constant is created once and passed to register
 * when the class initializes. The constructor arguments are code, key, name and fullName,
 * in that order.
 */
public final class OrmWarehouseStorageUseOption extends OrmEnumeration
{
	//region Variables
	public static final OrmWarehouseStorageUseOption NotUsed = register(new OrmWarehouseStorageUseOption("NotUsed", "warehouse_storage_use_options.not_used", "НеИспользуется", "Не используется"));
	public static final OrmWarehouseStorageUseOption UseByReference = register(new OrmWarehouseStorageUseOption("UseByReference", "warehouse_storage_use_options.use_by_reference", "Справочное", "Справочное"));
	//endregion

	//region Constructors
	protected OrmWarehouseStorageUseOption(final String code, final String key, final String name, final String fullName)
	{
		super(code, key, name, fullName);
	}
	//endregion

	//region Parcelable Creator

	public static final Parcelable.Creator<OrmWarehouseStorageUseOption> CREATOR = new Parcelable.Creator<OrmWarehouseStorageUseOption>()
	{
		@Override
		public OrmWarehouseStorageUseOption createFromParcel(final Parcel parcel)
		{
			// This always builds a new object, so an unparcelled value is never the same reference
			// as NotUsed or UseByReference.
			return new OrmWarehouseStorageUseOption(parcel);
		}

		@Override
		public OrmWarehouseStorageUseOption[] newArray(final int size)
		{
			return new OrmWarehouseStorageUseOption[size];
		}
	};

	public OrmWarehouseStorageUseOption(final Parcel parcel)
	{
		super(parcel);
	}

	//endregion
}
