/*
 * Represents a loyalty card row in loyalty_card, holding the card number, a foreign reference to
 * the partner, and a status. It is persisted through LoyaltyCardDao and passed as a Parcelable.
 * ORMLite loads the partner together with the card, and both partner and status travel through the
 * parcel as nested objects read with their own class loaders. Every setter passes old and new
 * values to notifyFieldChanged under the matching column constant.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * @description Учетная карта накопительной программы
 */

@DatabaseTable(daoClass = LoyaltyCardDao.class, tableName = "loyalty_card")
public class OrmLoyaltyCard extends OrmCatalog
{
	/**
	 * This constant has the same text as the identity card's card number constant, but it names a
	 * column in a different table.
	 */
	public static final String					FIELD_CARD_NUMBER				= "card_number";
	public static final String					FIELD_PARTNER					= "partner";
	public static final String					FIELD_STATUS					= "status";

	public static final Parcelable.Creator<OrmLoyaltyCard>	CREATOR				= new Parcelable.Creator<OrmLoyaltyCard>()
	                                                                            {
		                                                                            @Override
		                                                                            public OrmLoyaltyCard createFromParcel(
		                                                                                    Parcel p)
		                                                                            {
			                                                                            return new OrmLoyaltyCard(p);
		                                                                            }

		                                                                            @Override
		                                                                            public OrmLoyaltyCard[] newArray(
		                                                                                    int s)
		                                                                            {
			                                                                            return new OrmLoyaltyCard[s];
		                                                                            }
	                                                                            };

	@DatabaseField(columnName = FIELD_CARD_NUMBER)
	private String								cardNumber;
	/**
	 * foreignAutoRefresh makes ORMLite run a second query to fill the partner whenever a card is
	 * read; without it, only the partner's id would be set on the loaded object.
	 */
	@DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
	private OrmPartner							partner;
	/**
	 * In the parcel, status is handled like partner: read with readParcelable using its own class
	 * loader and written with the caller's flags.
	 */
	@DatabaseField(columnName = FIELD_STATUS)
	private OrmLoyaltyCardStatus				status;

	public OrmLoyaltyCard()
	{
	}

	/**
	 * Reads card number, partner, then status, the exact order writeToParcel uses after the
	 * superclass part; swapping any two would misread the stream.
	 */
	public OrmLoyaltyCard(Parcel p)
	{
		super(p);

		cardNumber = ParcelableHelper.readString(p);
		partner = ParcelableHelper.readParcelable(p, OrmPartner.class.getClassLoader());
		status = ParcelableHelper.readParcelable(p,
		        OrmLoyaltyCardStatus.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, cardNumber);
		ParcelableHelper.write(dest, partner, flags);
		ParcelableHelper.write(dest, status, flags);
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
		String old = this.cardNumber;
		this.cardNumber = cardNumber;
		notifyFieldChanged(FIELD_CARD_NUMBER, old, this.cardNumber);
	}

	/**
	 * @return Партнер накопительной карты
	 */
	public OrmPartner getPartner()
	{
		return partner;
	}

	/**
	 * @param partner
	 *            Партнер накопительной карты
	 */
	public void setPartner(OrmPartner partner)
	{
		// Replacing the partner reports the change under the partner column, which stores only the
		// partner's id.
		OrmPartner old = this.partner;
		this.partner = partner;
		notifyFieldChanged(FIELD_PARTNER, old, this.partner);
	}

	/**
	 * @return Статус учетной карты
	 */
	public OrmLoyaltyCardStatus getStatus()
	{
		return status;
	}

	/**
	 * @param status
	 *            Статус учетной карты
	 */
	public void setStatus(OrmLoyaltyCardStatus status)
	{
		OrmLoyaltyCardStatus old = this.status;
		this.status = status;
		notifyFieldChanged(FIELD_STATUS, old, this.status);
	}

	/**
	 * Needs ElderenPlatform to hold a context, because the name comes from string resources.
	 */
	@Override
	public String getCanonicalName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_loyalty_card_plural);
	}
}
