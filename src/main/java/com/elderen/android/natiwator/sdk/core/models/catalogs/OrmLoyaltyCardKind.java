/*
 * Describes a kind of loyalty card in loyalty_card_kind: the issuing organization, the loyalty
 * program, a status, a validity period given by start and end timestamps, and a personalization
 * flag. It is persisted through LoyaltyCardKindDao and passed between components as a Parcelable.
 * The organization and program are foreign references that ORMLite loads together with the row.
 * The Parcel constructor and writeToParcel must list the six fields in the same order, and every
 * setter reports its old and new value to notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

/**
 * @description Вид учетной карты накопительной программы
 */

@DatabaseTable(daoClass = LoyaltyCardKindDao.class, tableName = "loyalty_card_kind")
public class OrmLoyaltyCardKind extends OrmCatalog
{
	/**
	 * These constants serve both as the column names in the annotations and as the field names
	 * passed to notifyFieldChanged.
	 */
	public static final String						FIELD_ORGANIZATION				= "organization";
	public static final String						FIELD_LOYALTY_PROGRAM			= "loyalty_program";
	public static final String						FIELD_STATUS					= "status";
	public static final String						FIELD_STARTED_AT				= "started_at";
	public static final String						FIELD_EXPIRED_AT				= "expired_at";
	public static final String						FIELD_PERSONALIZED				= "personalized";

	public static final Parcelable.Creator<OrmLoyaltyCardKind>	CREATOR				= new Parcelable.Creator<OrmLoyaltyCardKind>()
	                                                                                {
		                                                                                @Override
		                                                                                public OrmLoyaltyCardKind createFromParcel(
		                                                                                        Parcel p)
		                                                                                {
			                                                                                return new OrmLoyaltyCardKind(
			                                                                                        p);
		                                                                                }

		                                                                                @Override
		                                                                                public OrmLoyaltyCardKind[] newArray(
		                                                                                        int s)
		                                                                                {
			                                                                                return new OrmLoyaltyCardKind[s];
		                                                                                }
	                                                                                };

	/**
	 * Both foreign fields store only the referenced id in this table and are auto-refreshed, so
	 * reading one card kind can cost two extra queries.
	 */
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
	private OrmOrganization							organization;
	@DatabaseField(columnName = FIELD_LOYALTY_PROGRAM, foreign = true, foreignAutoRefresh = true)
	private OrmLoyaltyProgram						loyaltyProgram;
	@DatabaseField(columnName = FIELD_STATUS)
	private OrmLoyaltyCardKindStatus				status;
	/**
	 * startedAt and expiredAt are set independently; neither setter looks at the other value, so
	 * any required ordering of the period must be kept by the callers.
	 */
	@DatabaseField(columnName = FIELD_STARTED_AT)
	private DateTime								startedAt;
	@DatabaseField(columnName = FIELD_EXPIRED_AT)
	private DateTime								expiredAt;
	@DatabaseField(columnName = FIELD_PERSONALIZED)
	private boolean									personalized;

	public OrmLoyaltyCardKind()
	{
	}

	/**
	 * Reads organization, program, status, the two dates, then the flag, in writeToParcel's order.
	 * Each nested object gets its own class's loader so it can be rebuilt.
	 */
	public OrmLoyaltyCardKind(Parcel p)
	{
		super(p);

		organization = ParcelableHelper.readParcelable(p, OrmOrganization.class.getClassLoader());
		loyaltyProgram = ParcelableHelper.readParcelable(p,
		        OrmLoyaltyProgram.class.getClassLoader());
		status = ParcelableHelper.readParcelable(p,
		        OrmLoyaltyCardKindStatus.class.getClassLoader());
		// startedAt must be read before expiredAt. Both are plain dates in the stream, so swapping
		// them would silently exchange the two values instead of failing.
		startedAt = ParcelableHelper.readDate(p);
		expiredAt = ParcelableHelper.readDate(p);
		personalized = ParcelableHelper.readBoolean(p);
	}

	/**
	 * The nested Parcelable fields receive the caller's flags, while the dates and the boolean are
	 * written without them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, organization, flags);
		ParcelableHelper.write(dest, loyaltyProgram, flags);
		ParcelableHelper.write(dest, status, flags);
		ParcelableHelper.write(dest, startedAt);
		ParcelableHelper.write(dest, expiredAt);
		ParcelableHelper.write(dest, personalized);
	}

	/**
	 * @return Выдающая организация
	 */
	public OrmOrganization getOrganization()
	{
		return organization;
	}

	/**
	 * @param organization
	 *            Выдающая организация
	 */
	public void setOrganization(OrmOrganization organization)
	{
		OrmOrganization old = this.organization;
		this.organization = organization;
		notifyFieldChanged(FIELD_ORGANIZATION, old, this.organization);
	}

	/**
	 * @return Накопительная программа
	 */
	public OrmLoyaltyProgram getLoyaltyProgram()
	{
		return loyaltyProgram;
	}

	/**
	 * @param loyaltyProgram
	 *            Накопительная программа
	 */
	public void setLoyaltyProgram(OrmLoyaltyProgram loyaltyProgram)
	{
		OrmLoyaltyProgram old = this.loyaltyProgram;
		this.loyaltyProgram = loyaltyProgram;
		notifyFieldChanged(FIELD_LOYALTY_PROGRAM, old, this.loyaltyProgram);
	}

	/**
	 * @return Статус учетной карты
	 */
	public OrmLoyaltyCardKindStatus getStatus()
	{
		return status;
	}

	/**
	 * @param status
	 *            Статус учетной карты
	 */
	public void setStatus(OrmLoyaltyCardKindStatus status)
	{
		// The status type here is OrmLoyaltyCardKindStatus, distinct from the status type used by
		// OrmLoyaltyCard, although both use the column name "status".
		OrmLoyaltyCardKindStatus old = this.status;
		this.status = status;
		notifyFieldChanged(FIELD_STATUS, old, this.status);
	}

	/**
	 * @return Дата и время старта действия вида учетной карты
	 */
	public DateTime getStartedAt()
	{
		return startedAt;
	}

	/**
	 * @param startedAt
	 *            Дата и время старта действия вида учетной карты
	 */
	public void setStartedAt(DateTime startedAt)
	{
		DateTime old = this.startedAt;
		this.startedAt = startedAt;
		notifyFieldChanged(FIELD_STARTED_AT, old, this.startedAt);
	}

	/**
	 * @return Дата и время окончания действия вида учетной карты
	 */
	public DateTime getExpiredAt()
	{
		return expiredAt;
	}

	/**
	 * @param expiredAt
	 *            Дата и время окончания действия вида учетной карты
	 */
	public void setExpiredAt(DateTime expiredAt)
	{
		DateTime old = this.expiredAt;
		this.expiredAt = expiredAt;
		notifyFieldChanged(FIELD_EXPIRED_AT, old, this.expiredAt);
	}

	/**
	 * @return Признак персонализации вида активной карты
	 */
	public boolean isPersonalized()
	{
		return personalized;
	}

	/**
	 * @param personalized
	 *            Признак персонализации вида активной карты
	 */
	public void setPersonalized(boolean personalized)
	{
		// The flag defaults to false for a new instance, as Java initializes boolean fields, until
		// a setter, the database or a parcel sets it.
		boolean old = this.personalized;
		this.personalized = personalized;
		notifyFieldChanged(FIELD_PERSONALIZED, old, this.personalized);
	}

	/**
	 * Needs ElderenPlatform to hold a context, because the name comes from string resources.
	 */
	@Override
	public String getCanonicalName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card_kind);
	}

	@Override
	public String getCanonicalPluralName()
	{
		// Like getCanonicalName, this resolves the plural label from the platform context's
		// resources on every call.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card_kind_plural);
	}
}
