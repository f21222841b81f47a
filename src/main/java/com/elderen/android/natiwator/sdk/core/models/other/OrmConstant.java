/*
 * Stores a named value in the constant table together with a priority, a description and a
 * polymorphic value property. Setters report old and new values through notifyFieldChanged, and
 * value() unwraps the stored property, returning null when it is absent or unwrapping throws. The
 * Parcel constructor and writeToParcel copy name, priority, description and value after the base
 * object's state.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

@DatabaseTable(daoClass = ConstantDao.class, tableName = "constant")
public class OrmConstant extends OrmObject
{
	//region Variables
	public static final String FIELD_NAME = "name";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_VALUE = "value";

	/**
	 * New instances start at OrmDecimal.ZERO, but the Parcel constructor replaces this with
	 * whatever was written.
	 */
	@DatabaseField(columnName = FIELD_PRIORITY)
	private OrmDecimal priority = OrmDecimal.ZERO;
	@DatabaseField(columnName = FIELD_NAME)
	private String name;
	@DatabaseField(columnName = FIELD_DESCRIPTION)
	private String description;
	/**
	 * The wrapper's contents vary. value() unwraps it, while getValue returns the wrapper itself.
	 */
	@DatabaseField(columnName = FIELD_VALUE)
	private OrmPolymorphicProperty value;
	//endregion

	//region Constructors
	public OrmConstant()
	{
	}
	//endregion

	//region Properties
	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		final String oldValue = this.name;
		this.name = name;
		notifyFieldChanged(FIELD_NAME, oldValue, name);
	}

	public OrmDecimal getPriority()
	{
		return priority;
	}

	public void setPriority(final OrmDecimal priority)
	{
		final OrmDecimal oldValue = this.priority;
		this.priority = priority;
		notifyFieldChanged(FIELD_PRIORITY, oldValue, priority);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		final String oldValue = this.description;
		this.description = description;
		notifyFieldChanged(FIELD_DESCRIPTION, oldValue, description);
	}

	public <T> T value()
	{
		// A missing property yields null, the same result as a failed unwrap.
		if(value != null)
		{
			try
			{
				return value.getValue();
			}
			catch(Exception e)
			{
				// The exception is printed and not passed on to the caller.
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public OrmPolymorphicProperty getValue()
	{
		return value;
	}

	public void setValue(final OrmPolymorphicProperty value)
	{
		final OrmPolymorphicProperty oldValue = this.value;
		this.value = value;
		notifyFieldChanged(FIELD_VALUE, oldValue, value);
	}
	//endregion

	//region String Representation

	@Override
	public String toString()
	{
		// Only the name is shown.
		return StringHelper.toString(getName());
	}

	//endregion

	//region Parcelable Creator

	public static final Parcelable.Creator<OrmConstant> CREATOR = new Parcelable.Creator<OrmConstant>()
	{
		@Override
		public OrmConstant createFromParcel(final Parcel parcel)
		{
			return new OrmConstant(parcel);
		}

		@Override
		public OrmConstant[] newArray(final int size)
		{
			return new OrmConstant[size];
		}
	};

	public OrmConstant(final Parcel parcel)
	{
		super(parcel);
		// This order (name, priority, description, value) differs from the order of the field
		// declarations. It must match writeToParcel, not the declarations.
		name = ParcelableHelper.readString(parcel);
		priority = ParcelableHelper.readDecimal(parcel);
		description = ParcelableHelper.readString(parcel);
		// The property's class loader lets Android find its class while rebuilding it.
		value = ParcelableHelper.readParcelable(parcel, OrmPolymorphicProperty.class.getClassLoader());
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		super.writeToParcel(parcel, flags);
		ParcelableHelper.write(parcel, name);
		ParcelableHelper.write(parcel, priority);
		ParcelableHelper.write(parcel, description);
		// The value is written as a nested Parcelable with the same flags that were passed in.
		ParcelableHelper.write(parcel, value, flags);
	}

	//endregion

	//region Overrides

	@Override
	public String getCanonicalName()
	{
		// Resolves the localized name through the platform's context.
		return ElderenPlatform.instance().getContext().getString(R.string.model_constant);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.model_constant_plural);
	}

	//endregion
}
