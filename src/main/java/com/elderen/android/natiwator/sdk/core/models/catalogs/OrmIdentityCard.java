/*
 * Represents one identity card row in the identity_card table. ORMLite persists it through
 * IdentityCardDao, and Android components pass it as a Parcelable. The owner is kept as a loose
 * reference: a type name string plus a UUID, not a foreign key. The resolved owner object is
 * cached in a field that is never persisted. getCardOwner fills that cache on demand by resolving
 * the type name to a class and querying that class's DAO, and both setCardOwner overloads keep the
 * type, id and cache in step.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * @description Идентификационная карта
 */

@DatabaseTable(daoClass = IdentityCardDao.class, tableName = "identity_card")
public class OrmIdentityCard extends OrmCatalog
{
	public static final String						FIELD_CARD_NUMBER				= "card_number";
	public static final String						FIELD_CARD_PIN_CODE				= "card_pin_code";
	public static final String						FIELD_CARD_OWNER_TYPE			= "card_owner_type";
	public static final String						FIELD_CARD_OWNER_ID				= "card_owner_id";
	public static final String						FIELD_ISSUED_AT					= "issued_at";

	/**
	 * The Parcelable contract requires this creator. createFromParcel delegates to the Parcel
	 * constructor, and newArray only allocates an array of the requested size whose elements start
	 * as null.
	 */
	public static final Parcelable.Creator<OrmIdentityCard>	CREATOR					= new Parcelable.Creator<OrmIdentityCard>()
	                                                                                {
		                                                                                @Override
		                                                                                public OrmIdentityCard createFromParcel(
		                                                                                        Parcel p)
		                                                                                {
			                                                                                return new OrmIdentityCard(p);
		                                                                                }

		                                                                                @Override
		                                                                                public OrmIdentityCard[] newArray(
		                                                                                        int s)
		                                                                                {
			                                                                                return new OrmIdentityCard[s];
		                                                                                }
	                                                                                };

	@DatabaseField(columnName = FIELD_CARD_NUMBER)
	private String									cardNumber;
	@DatabaseField(columnName = FIELD_CARD_PIN_CODE)
	private String									cardPinCode;
	/**
	 * Owner type and owner id are indexed separately; together they identify the owner row, with
	 * the type name selecting which model class and DAO to look in.
	 */
	@DatabaseField(columnName = FIELD_CARD_OWNER_TYPE, index = true)
	private String									cardOwnerType;
	@DatabaseField(columnName = FIELD_CARD_OWNER_ID, dataType = DataType.UUID, index = true)
	private UUID									cardOwnerId;
	private OrmModel								cardOwner;
	@DatabaseField(columnName = FIELD_ISSUED_AT)
	private DateTime								issuedAt;

	public OrmIdentityCard()
	{
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them after the superclass part;
	 * changing either order without the other misaligns every later value.
	 */
	public OrmIdentityCard(Parcel p)
	{
		super(p);

		cardNumber = ParcelableHelper.readString(p);
		cardPinCode = ParcelableHelper.readString(p);
		cardOwnerType = ParcelableHelper.readString(p);
		cardOwnerId = ParcelableHelper.readUuid(p);

		// The owner's concrete class varies, so the class loader passed for reading it comes from
		// the class that parseModelName resolves for the stored type name; it stays null when the
		// type is null or does not resolve.
		ClassLoader classLoader = null;
		Class<?> cls;

		if (cardOwnerType != null && (cls = ProjectHelper.instance().parseModelName(cardOwnerType)) != null) {
			classLoader = cls.getClassLoader();
		}
		cardOwner = ParcelableHelper.readParcelable(p, classLoader);
		issuedAt = ParcelableHelper.readDate(p);
	}

	/**
	 * cardOwner is written after cardOwnerId and before issuedAt, matching the read sequence in
	 * the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, cardNumber);
		ParcelableHelper.write(dest, cardPinCode);
		ParcelableHelper.write(dest, cardOwnerType);
		ParcelableHelper.write(dest, cardOwnerId);
		ParcelableHelper.write(dest, cardOwner, flags);
		ParcelableHelper.write(dest, issuedAt);
	}

	/**
	 * @return Номер карты
	 */
	public String getCardNumber()
	{
		return cardNumber;
	}

	/**
	 * @param cardNumber
	 *            Номер карты
	 */
	public void setCardNumber(String cardNumber)
	{
		// The previous value is captured before the assignment so notifyFieldChanged receives both
		// old and new; every setter in this class follows the same pattern.
		String old = this.cardNumber;
		this.cardNumber = cardNumber;
		notifyFieldChanged(FIELD_CARD_NUMBER, old, this.cardNumber);
	}

	/**
	 * @return Пин-код карты
	 */
	public String getCardPinCode()
	{
		return cardPinCode;
	}

	/**
	 * @param cardPinCode
	 *            Пин-код карты
	 */
	public void setCardPinCode(String cardPinCode)
	{
		String old = this.cardPinCode;
		this.cardPinCode = cardPinCode;
		notifyFieldChanged(FIELD_CARD_PIN_CODE, old, this.cardPinCode);
	}

	/**
	 * @return Тип владельца карты
	 */
	public String getCardOwnerType()
	{
		return cardOwnerType;
	}

	/**
	 * @return Идентификатор владельца карты
	 */
	public UUID getCardOwnerId()
	{
		return cardOwnerId;
	}

	/**
	 * @return Владелец карты
	 * @throws SQLException
	 */
	public <T extends OrmModel> T getCardOwner() throws SQLException
	{
		// The lazy lookup runs only when nothing is cached and both parts of the reference are
		// set. If the type name does not resolve, no DAO is found, or queryForId finds no row,
		// cardOwner stays null and null is returned, and the next call tries again.
		if (cardOwner == null && cardOwnerType != null && cardOwnerId != null) {
			Class<?> cls = ProjectHelper.instance().parseModelName(cardOwnerType);

			if (cls != null) {
				Dao<?, UUID> dao = ProjectHelper.instance().getDao(cls);

				if (dao != null) {
					// queryForId runs on the calling thread, and its SQLException propagates out
					// of this getter.
					cardOwner = (T) dao.queryForId(cardOwnerId);
				}
			}
		}
		// The cast to T is unchecked, so a caller that asks for the wrong model type gets a
		// ClassCastException at its own assignment, not here.
		return (T) cardOwner;
	}

	/**
	 * @param cardOwner
	 *            Владелец карты
	 */
	public <T extends OrmModel> void setCardOwner(T cardOwner)
	{
		// Derives the stored reference from the object itself. For example, an owner of class
		// OrmPartner with id U sets cardOwnerType to the simple name "OrmPartner", without its
		// package, and cardOwnerId to U. getCardOwner later hands that name to parseModelName, and
		// passing null clears both.
		UUID old = cardOwnerId;
		String oldType = cardOwnerType;
		this.cardOwner = cardOwner;

		if (this.cardOwner != null) {
			cardOwnerType = this.cardOwner.getClass().getSimpleName();
			cardOwnerId = this.cardOwner.getId();
		}
		else {
			cardOwnerType = null;
			cardOwnerId = null;
		}
		// Type is reported before id, and both calls are made whether or not either value actually
		// changed.
		notifyFieldChanged(FIELD_CARD_OWNER_TYPE, oldType, cardOwnerType);
		notifyFieldChanged(FIELD_CARD_OWNER_ID, old, cardOwnerId);
	}

	/**
	 * @param cardOwnerType
	 *            Тип владельца карты
	 * @param cardOwnerId
	 *            Идентификатор владельца карты
	 */
	public void setCardOwner(String cardOwnerType, UUID cardOwnerId)
	{
		UUID old = this.cardOwnerId;
		String oldType = this.cardOwnerType;
		// Drops the cached owner so the next getCardOwner call queries by the new type and id
		// instead of returning the previous object.
		cardOwner = null;
		this.cardOwnerType = cardOwnerType;
		this.cardOwnerId = cardOwnerId;
		notifyFieldChanged(FIELD_CARD_OWNER_TYPE, oldType, this.cardOwnerType);
		notifyFieldChanged(FIELD_CARD_OWNER_ID, old, this.cardOwnerId);
	}

	/**
	 * @return Дата и время выдачи карты
	 */
	public DateTime getIssuedAt()
	{
		return issuedAt;
	}

	/**
	 * @param issuedAt
	 *            Дата и время выдачи карты
	 */
	public void setIssuedAt(DateTime issuedAt)
	{
		DateTime old = this.issuedAt;
		this.issuedAt = issuedAt;
		notifyFieldChanged(FIELD_ISSUED_AT, old, this.issuedAt);
	}

	/**
	 * Needs ElderenPlatform to hold a context, because the name comes from string resources.
	 */
	@Override
	public String getCanonicalName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_identity_card);
	}

	@Override
	public String getCanonicalPluralName()
	{
		// Like getCanonicalName, this reads the plural label from the context's resources on each
		// call instead of caching it.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_identity_card_plural);
	}
}
