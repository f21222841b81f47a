/*
 * Maps each row of the payment_option table, through ORMLite and PaymentOptionDao, to a payment
 * method entry. The entry holds an image file reference, a payment type, a payment document type
 * kept as a string, a reusable flag, a description and an enabled flag. Objects come from ORMLite
 * through the no-argument constructor or from a Parcel. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, after the OrmCatalog part. Each setter hands the old
 * and new value to notifyFieldChanged under the field's column name.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PaymentOptionDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Варианты оплаты
 */
@DatabaseTable(daoClass = PaymentOptionDao.class, tableName = "payment_option")
public class OrmPaymentOption extends OrmCatalog {
	/**
	 * These constants are the ORMLite column names in the annotations below and also the keys the
	 * setters pass to notifyFieldChanged.
	 */
	public final static String FIELD_PRIMARY_IMAGE = "primary_image";
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_PAYMENT_DOCUMENT_TYPE = "payment_document_type";
	public final static String FIELD_REUSABLE_OPERATION = "reusable_operation";
	public final static String FIELD_DESCRIPTION = "description";
	public final static String FIELD_ENABLED = "enabled";

	/**
	 * Основное изображение
	 */
	@DatabaseField(columnName = FIELD_PRIMARY_IMAGE, foreign = true, foreignAutoRefresh = true)
	private OrmFile primaryImage;

	/**
	 * Тип оплаты
	 */
	@DatabaseField(columnName = FIELD_TYPE)
	private OrmPaymentOptionType type;

	/**
	 * Тип документа оплаты
	 */
	@DatabaseField(columnName = FIELD_PAYMENT_DOCUMENT_TYPE)
	private String paymentDocumentType;

	/**
	 * Многоразовая операция
	 */
	@DatabaseField(columnName = FIELD_REUSABLE_OPERATION)
	private boolean reusableOperation;

	/**
	 * Описание
	 */
	@DatabaseField(columnName = FIELD_DESCRIPTION)
	private String description;

	/**
	 * Активный
	 */
	@DatabaseField(columnName = FIELD_ENABLED)
	private boolean enabled;

	/**
	 * Конструктор для инициализации из БД
	 */
	public OrmPaymentOption() {
		// ORMLite builds rows through this constructor by reflection. A payment option created in
		// code starts with both flags false and every reference and string null.
		super();
	}

	/**
	 * Reads in the order writeToParcel writes: the OrmCatalog part, then image, type, document
	 * type, reusable flag, description and enabled. Any mismatch with the writer shifts every
	 * later read onto the wrong value.
	 */
	public OrmPaymentOption(Parcel in) {
		super(in);
		// The image reference and the type enum are each read with the class loader of their own
		// declared type, so the nested Parcelable can be instantiated.
		this.primaryImage = ParcelableHelper.readParcelable(in, OrmFile.class.getClassLoader());
		this.type = ParcelableHelper.readParcelable(in, OrmPaymentOptionType.class.getClassLoader());
		this.paymentDocumentType = ParcelableHelper.readString(in);
		this.reusableOperation = ParcelableHelper.readBoolean(in);
		this.description = ParcelableHelper.readString(in);
		this.enabled = ParcelableHelper.readBoolean(in);
	}


	/**
	 * Mirror of the Parcel constructor. flags goes only to the image and type writes, because the
	 * string and boolean overloads take none.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, this.primaryImage, flags);
		ParcelableHelper.write(dest, this.type, flags);
		ParcelableHelper.write(dest, this.paymentDocumentType);
		ParcelableHelper.write(dest, this.reusableOperation);
		ParcelableHelper.write(dest, this.description);
		ParcelableHelper.write(dest, this.enabled);
	}

	/**
	 * Android finds this field by the name CREATOR through reflection. createFromParcel delegates
	 * to the Parcel constructor, and newArray returns an empty typed array of the requested size.
	 */
	public static final Parcelable.Creator<OrmPaymentOption> CREATOR = new Parcelable.Creator<OrmPaymentOption>() {
		public OrmPaymentOption createFromParcel(Parcel source) {
			return new OrmPaymentOption(source);
		}

		public OrmPaymentOption[] newArray(int size) {
			return new OrmPaymentOption[size];
		}
	};

	public OrmFile getPrimaryImage() {
		return primaryImage;
	}

	/**
	 * Same three steps as every setter here: keep the old value, assign the new one, then pass
	 * both to notifyFieldChanged under the column name. No setter checks or compares the value
	 * first.
	 */
	public void setPrimaryImage(OrmFile primaryImage) {
		OrmFile oldValue = this.primaryImage;
		this.primaryImage = primaryImage;
		this.notifyFieldChanged(FIELD_PRIMARY_IMAGE, oldValue, primaryImage);
	}

	public OrmPaymentOptionType getType() {
		return type;
	}

	public void setType(OrmPaymentOptionType type) {
		OrmPaymentOptionType oldValue = this.type;
		this.type = type;
		this.notifyFieldChanged(FIELD_TYPE, oldValue, type);
	}

	public String getPaymentDocumentType() {
		return paymentDocumentType;
	}

	public void setPaymentDocumentType(String paymentDocumentType) {
		String oldValue = this.paymentDocumentType;
		this.paymentDocumentType = paymentDocumentType;
		this.notifyFieldChanged(FIELD_PAYMENT_DOCUMENT_TYPE, oldValue, paymentDocumentType);
	}

	public boolean isReusableOperation() {
		return reusableOperation;
	}

	public void setReusableOperation(boolean reusableOperation) {
		boolean oldValue = this.reusableOperation;
		this.reusableOperation = reusableOperation;
		this.notifyFieldChanged(FIELD_REUSABLE_OPERATION, oldValue, reusableOperation);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldValue = this.description;
		this.description = description;
		this.notifyFieldChanged(FIELD_DESCRIPTION, oldValue, description);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean oldValue = this.enabled;
		this.enabled = enabled;
		this.notifyFieldChanged(FIELD_ENABLED, oldValue, enabled);
	}


	@Override
	public String getCanonicalName() {
		// Localized name from a string resource, looked up through ElderenPlatform's Context on
		// every call.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_payment_option);
	}

	/**
	 * Plural counterpart of getCanonicalName, fetched from its own string resource through the
	 * same Context lookup.
	 */
	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_payment_option_plural);
	}

}
