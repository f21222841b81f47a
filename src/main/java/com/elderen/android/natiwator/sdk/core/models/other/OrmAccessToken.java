/*
 * Stores an access token in the access_token table, tying a token string to its user along with
 * its creation time and a lifetime in seconds. Setters report each change through
 * notifyFieldChanged, isExpired derives validity from createdAt plus ttl, and the Parcel
 * constructor and writeToParcel copy the four fields after the base model's state.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(daoClass = AccessTokenDao.class, tableName = "access_token")
public class OrmAccessToken extends OrmModel
{
	//region Variables
	public static final String FIELD_USER = "user";
	public static final String FIELD_TOKEN = "token";
	public static final String FIELD_CREATED_AT = "created";
	public static final String FIELD_TTL = "ttl";

	/**
	 * With foreign set, ORMLite keeps only the user's id in this column, and foreignAutoRefresh
	 * loads the full user when a token row is read.
	 */
	@DatabaseField(columnName = FIELD_USER, foreign = true, foreignAutoRefresh = true)
	private OrmUser user;
	/**
	 * Indexed so lookups by token string can use the index.
	 */
	@DatabaseField(columnName = FIELD_TOKEN, index = true)
	private String token;
	@DatabaseField(columnName = FIELD_CREATED_AT)
	private DateTime createdAt;
	@DatabaseField(columnName = FIELD_TTL)
	private long ttl;
	//endregion

	//region Constructors
	public OrmAccessToken()
	{
	}
	//endregion

	//region Properties
	public OrmUser getUser()
	{
		return user;
	}

	public void setUser(final OrmUser user)
	{
		// The old value is captured before assignment so notifyFieldChanged receives both the old
		// and the new value.
		final OrmUser oldValue = this.user;
		this.user = user;
		notifyFieldChanged(FIELD_USER, oldValue, user);
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(final String token)
	{
		final String oldValue = this.token;
		this.token = token;
		notifyFieldChanged(FIELD_TOKEN, oldValue, token);
	}

	public DateTime getCreatedAt()
	{
		return createdAt;
	}

	public void setCreatedAt(final DateTime createdAt)
	{
		final DateTime oldValue = this.createdAt;
		this.createdAt = createdAt;
		notifyFieldChanged(FIELD_CREATED_AT, oldValue, createdAt);
	}

	public long getTtl()
	{
		return ttl;
	}

	public void setTtl(final long ttl)
	{
		final long oldValue = this.ttl;
		this.ttl = ttl;
		notifyFieldChanged(FIELD_TTL, oldValue, ttl);
	}
	//endregion

	//region Public Methods

	public boolean isExpired()
	{
		// createdAt must be set, or this line throws. With a ttl of 3600, the token is expired
		// once the current time is past createdAt plus 3600 seconds. At exactly that instant it is
		// not yet expired, because isBeforeNow is strict.
		return (createdAt.plusSeconds((int)ttl).isBeforeNow());
	}
	//endregion

	//region Parcelable Creator

	public static final Parcelable.Creator<OrmAccessToken> CREATOR = new Parcelable.Creator<OrmAccessToken>()
	{
		@Override
		public OrmAccessToken createFromParcel(final Parcel parcel)
		{
			return new OrmAccessToken(parcel);
		}

		@Override
		public OrmAccessToken[] newArray(final int size)
		{
			return new OrmAccessToken[size];
		}
	};

	public OrmAccessToken(final Parcel parcel)
	{
		super(parcel);
		// Reads follow the order of writeToParcel after the base state: user, token, createdAt,
		// ttl. A mismatch shifts every later value.
		user = ParcelableHelper.readParcelable(parcel, OrmUser.class.getClassLoader());
		token = ParcelableHelper.readString(parcel);
		createdAt = ParcelableHelper.readDate(parcel);
		ttl = ParcelableHelper.readLong(parcel);
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		super.writeToParcel(parcel, flags);
		ParcelableHelper.write(parcel, user, flags);
		ParcelableHelper.write(parcel, token);
		ParcelableHelper.write(parcel, createdAt);
		ParcelableHelper.write(parcel, ttl);
	}

	//endregion


	//region Overrides

	@Override
	public String getCanonicalName()
	{
		// Resolves the localized name through the platform's context, so the platform instance
		// must be available when this is called.
		return ElderenPlatform.instance().getContext().getString(R.string.model_access_token);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.model_access_token_plural);
	}

	//endregion
}
