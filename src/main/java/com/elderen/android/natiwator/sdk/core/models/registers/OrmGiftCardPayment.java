/*
 * Maps one gift card payment movement to a row of the "gift_card_payment" table through ORMLite
 * and lets it pass between Android components as a Parcelable. Organization, partner, warehouse,
 * gift card product and serial number are foreign columns marked as register dimensions, and
 * amount is the one field marked as a resource. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them. Each setter reports the old and new value through
 * notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardPaymentDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Регистр накопления "Оплата подарочными картами".
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = GiftCardPaymentDao.class, tableName = "gift_card_payment")
@ModelConfig(owners = { OrmCheck.class, OrmSalesReport.class, OrmCustomerOrder.class, OrmSaleOfProducts.class, OrmRefundOfProducts.class })
public class OrmGiftCardPayment extends OrmAccumulationRegister {

	// Column names, also passed to notifyFieldChanged as the field keys, so a rename changes both
	// the schema and the key that listeners receive.
	public static final String FIELD_ORGANIZATION = "organization";
	public static final String FIELD_PARTNER = "partner";
	public static final String FIELD_WAREHOUSE = "warehouse";
	public static final String FIELD_GIFT_CARD = "gift_card";
	public static final String FIELD_GIFT_CARD_SERIAL_NUMBER = "gift_card_serial_number";
	public static final String FIELD_AMOUNT = "amount";

	// Android builds instances from a parcel through this creator, which delegates to the parcel
	// constructor.
	public static final Parcelable.Creator<OrmGiftCardPayment> CREATOR = new Parcelable.Creator<OrmGiftCardPayment>() {

		@Override
		public OrmGiftCardPayment createFromParcel(Parcel source) {
			return new OrmGiftCardPayment(source);
		}

		@Override
		public OrmGiftCardPayment[] newArray(int size) {
			return new OrmGiftCardPayment[size];
		}

	};

	// Each of the five references is stored as a foreign key, and foreignAutoRefresh makes ORMLite
	// load the referenced row whenever this record is read.
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private OrmOrganization organization;
	@DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private OrmPartner partner;
	@DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private OrmWarehouse warehouse;
	@DatabaseField(columnName = FIELD_GIFT_CARD, foreign = true, foreignAutoRefresh = true)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private OrmProduct giftCard;
	@DatabaseField(columnName = FIELD_GIFT_CARD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private OrmSerialNumber giftCardSerialNumber;
	// The only field marked as a resource; it starts at ZERO so a new record never has a null
	// amount.
	@DatabaseField(columnName = FIELD_AMOUNT)
	@com.elderen.android.sdk.core.database.annotations.Property(resource = true)
	private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

	public OrmGiftCardPayment() {
		super();
	}

	// Superclass state is read first, then the five references and the amount in the same sequence
	// that writeToParcel uses. Each reference is read with its own class's loader.
	public OrmGiftCardPayment(Parcel source) {
		super(source);
		organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
		partner = ParcelableHelper.readParcelable(source, OrmPartner.class.getClassLoader());
		warehouse = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
		giftCard = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
		giftCardSerialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
		amount = ParcelableHelper.readCurrency(source);
	}

	// A new field must go at the same position here and in the parcel constructor, or every later
	// read is shifted.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, organization, flags);
		ParcelableHelper.write(dest, partner, flags);
		ParcelableHelper.write(dest, warehouse, flags);
		ParcelableHelper.write(dest, giftCard, flags);
		ParcelableHelper.write(dest, giftCardSerialNumber, flags);
		ParcelableHelper.write(dest, amount);
	}

	public OrmOrganization getOrganization() {
		return organization;
	}

	public void setOrganization(OrmOrganization value) {
		OrmOrganization oldValue = organization;
		organization = value;
		notifyFieldChanged(FIELD_ORGANIZATION, oldValue, value);
	}

	public OrmPartner getPartner() {
		return partner;
	}

	public void setPartner(OrmPartner value) {
		OrmPartner oldValue = partner;
		partner = value;
		notifyFieldChanged(FIELD_PARTNER, oldValue, value);
	}

	public OrmWarehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(OrmWarehouse value) {
		OrmWarehouse oldValue = warehouse;
		warehouse = value;
		notifyFieldChanged(FIELD_WAREHOUSE, oldValue, value);
	}

	public OrmProduct getGiftCard() {
		return giftCard;
	}

	public void setGiftCard(OrmProduct value) {
		OrmProduct oldValue = giftCard;
		giftCard = value;
		notifyFieldChanged(FIELD_GIFT_CARD, oldValue, value);
	}

	public OrmSerialNumber getGiftCardSerialNumber() {
		return giftCardSerialNumber;
	}

	public void setGiftCardSerialNumber(OrmSerialNumber value) {
		OrmSerialNumber oldValue = giftCardSerialNumber;
		giftCardSerialNumber = value;
		notifyFieldChanged(FIELD_GIFT_CARD_SERIAL_NUMBER, oldValue, value);
	}

	public OrmCurrencyNumber getAmount() {
		return amount;
	}

	// Stores the result of trim() on the value, while the notification carries the argument as
	// passed. A null argument throws NullPointerException at the trim call.
	public void setAmount(OrmCurrencyNumber value) {
		OrmCurrencyNumber oldValue = amount;
		amount = value.trim();
		notifyFieldChanged(FIELD_AMOUNT, oldValue, value);
	}

	/**
	 * Получить каноническое имя объекта.
	 * 
	 * @return Каноническое имя объекта.
	 */
	@Override
	public String getCanonicalName() {
		// The localized register name is read from the platform context's resources on every call
		// rather than cached.
		return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_payment);
	}

	/**
	 * Получить множественное каноническое имя объекта.
	 * 
	 * @return Каноническое имя объекта.
	 */
	@Override
	public String getCanonicalPluralName() {
		// Plural form, read from the resources on each call just like the singular form.
		return ElderenPlatform.instance().getContext().getString(R.string.register_gift_card_payment_plural);
	}

}
