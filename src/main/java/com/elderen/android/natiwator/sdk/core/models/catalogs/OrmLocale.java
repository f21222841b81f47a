/*
 * Models a locale entry in the locale table, pairing a language value with a local currency and an
 * enabled flag. It is persisted through LocaleDao and passed as a Parcelable. The currency is a
 * foreign reference to OrmCurrency that ORMLite refreshes when the locale is loaded, and the
 * parcel round trip carries the whole currency object, not just its id. Setters record old and new
 * values through notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LocaleDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * @description Набор языка и местной валюты
 */

@DatabaseTable(daoClass = LocaleDao.class, tableName = "locale")
public class OrmLocale extends OrmCatalog
{
	public static final String					FIELD_ENABLED					= "enabled";
	public static final String					FIELD_LANGUAGE					= "language";
	public static final String					FIELD_CURRENCY					= "currency";

	public static final Parcelable.Creator<OrmLocale>	CREATOR					= new Parcelable.Creator<OrmLocale>()
	                                                                            {
		                                                                            @Override
		                                                                            public OrmLocale createFromParcel(
		                                                                                    Parcel p)
		                                                                            {
			                                                                            return new OrmLocale(p);
		                                                                            }

		                                                                            @Override
		                                                                            public OrmLocale[] newArray(
		                                                                                    int s)
		                                                                            {
			                                                                            return new OrmLocale[s];
		                                                                            }
	                                                                            };

	@DatabaseField(columnName = FIELD_ENABLED)
	private boolean								enabled;
	@DatabaseField(columnName = FIELD_LANGUAGE)
	private String								language;
	/**
	 * The column keeps the currency id, ORMLite loads the currency row whenever a locale is read,
	 * and the index serves lookups of locales by currency.
	 */
	@DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true, index = true)
	private OrmCurrency							currency;

	public OrmLocale()
	{
	}

	/**
	 * Reads enabled, language and currency in the same order writeToParcel writes them;
	 * OrmCurrency's class loader is supplied so the nested object can be rebuilt.
	 */
	public OrmLocale(Parcel p)
	{
		super(p);

		enabled = ParcelableHelper.readBoolean(p);
		language = ParcelableHelper.readString(p);
		currency = ParcelableHelper.readParcelable(p, OrmCurrency.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, enabled);
		ParcelableHelper.write(dest, language);
		// currency is written last with the caller's flags, matching its position in the Parcel
		// constructor.
		ParcelableHelper.write(dest, currency, flags);
	}

	/**
	 * @return Признак доступности набора языка и местной валюты
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * @param enabled
	 *            Признак доступности набора языка и местной валюты
	 */
	public void setEnabled(boolean enabled)
	{
		boolean old = this.enabled;
		this.enabled = enabled;
		notifyFieldChanged(FIELD_ENABLED, old, this.enabled);
	}

	/**
	 * @return Язык
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * @param language
	 *            Язык
	 */
	public void setLanguage(String language)
	{
		String old = this.language;
		this.language = language;
		notifyFieldChanged(FIELD_LANGUAGE, old, this.language);
	}

	/**
	 * @return Местная валюта
	 */
	public OrmCurrency getCurrency()
	{
		return currency;
	}

	/**
	 * @param currency
	 *            Местная валюта
	 */
	public void setCurrency(OrmCurrency currency)
	{
		// Replacing the currency object reports the change under the currency column, although
		// only the currency's id is stored in that column.
		OrmCurrency old = this.currency;
		this.currency = currency;
		notifyFieldChanged(FIELD_CURRENCY, old, this.currency);
	}

	/**
	 * Needs ElderenPlatform to hold a context, because the name comes from string resources.
	 */
	@Override
	public String getCanonicalName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_locale);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_locale_plural);
	}
}
