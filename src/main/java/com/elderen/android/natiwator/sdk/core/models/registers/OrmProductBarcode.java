/*
 * Maps one row of the product_barcode table through ORMLite. Each row ties a barcode string and
 * its type to a product, feature, unit and series, and all six fields are flagged as dimensions.
 * The Parcel constructor reads the base class part and then the fields in exactly the order
 * writeToParcel writes them. Every setter captures the old value, assigns the new one and passes
 * both to notifyFieldChanged under the matching FIELD_ key. setGtin runs a GTIN through
 * eanFromGtin and then picks EAN13 or EAN8 from the length of the result.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmBarcodeType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Штрих-код продукции.
 */
@DatabaseTable(daoClass = ProductBarcodeDao.class, tableName = "product_barcode")
public class OrmProductBarcode extends OrmInformationRegister {

	/**
	 * These are the keys the setters pass to notifyFieldChanged. Each one holds the same text as
	 * the columnName of its field.
	 */
	public final static String
			FIELD_PRODUCT = "product",
			FIELD_FEATURE = "feature",
			FIELD_UNIT = "unit",
			FIELD_SERIES = "series",
			FIELD_TYPE = "type",
			FIELD_BARCODE = "barcode";

	@Override
	public String getCanonicalName() {
		// Resolved on every call from the app's string resources through the platform's Android
		// context.
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_barcode);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_barcode_plural);
	}

	/**
	 * ORMLite stores this foreign reference as the related row's id. foreignAutoRefresh makes it
	 * load the referenced product whenever this row is read, and the index serves lookups by
	 * product.
	 */
	@DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProduct product;

	@DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProductFeature feature;

	@DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProductUnit unit;

	@DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProductSeries series;

	/**
	 * Defaults to EAN13 for a new instance. setGtin replaces it only when the converted code has 8
	 * or 13 characters.
	 */
	@DatabaseField(columnName = "type")
	@Property(dimension = true)
	private OrmBarcodeType type = OrmBarcodeType.EAN13;

	@DatabaseField(columnName = "barcode")
	@Property(dimension = true)
	private String barcode;

	public OrmProductBarcode() {
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them. Changing one order without
	 * the other shifts every later value into the wrong field.
	 */
	public OrmProductBarcode(Parcel in) {
		super(in);
		product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
		feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
		unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
		series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
		type = ParcelableHelper.readParcelable(in, OrmBarcodeType.class.getClassLoader());
		barcode = ParcelableHelper.readString(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, product, flags);
		ParcelableHelper.write(dest, feature, flags);
		ParcelableHelper.write(dest, unit, flags);
		ParcelableHelper.write(dest, series, flags);
		ParcelableHelper.write(dest, type, flags);
		ParcelableHelper.write(dest, barcode);
	}

	public static final Parcelable.Creator<OrmProductBarcode> CREATOR = new Parcelable.Creator<OrmProductBarcode>() {
		@Override
		public OrmProductBarcode createFromParcel(Parcel in) {
			return new OrmProductBarcode(in);
		}

		@Override
		public OrmProductBarcode[] newArray(int size) {
			return new OrmProductBarcode[size];
		}
	};

	public OrmProduct getProduct() {
		return product;
	}

	public void setProduct(OrmProduct product) {
		// The old value is captured before the assignment so that the notification can carry both
		// values. The other setters repeat this pattern.
		OrmProduct oldValue = this.product;
		this.product = product;
		notifyFieldChanged(FIELD_PRODUCT, oldValue, product);
	}

	public OrmProductFeature getFeature() {
		return feature;
	}

	public void setFeature(OrmProductFeature feature) {
		OrmProductFeature oldValue = this.feature;
		this.feature = feature;
		notifyFieldChanged(FIELD_FEATURE, oldValue, feature);
	}

	public OrmProductUnit getUnit() {
		return unit;
	}

	public void setUnit(OrmProductUnit unit) {
		OrmProductUnit oldValue = this.unit;
		this.unit = unit;
		notifyFieldChanged(FIELD_UNIT, oldValue, unit);
	}

	public OrmProductSeries getSeries() {
		return series;
	}

	public void setSeries(OrmProductSeries series) {
		OrmProductSeries oldValue = this.series;
		this.series = series;
		notifyFieldChanged(FIELD_SERIES, oldValue, series);
	}

	public OrmBarcodeType getType() {
		return type;
	}

	public void setType(OrmBarcodeType type) {
		OrmBarcodeType oldValue = this.type;
		this.type = type;
		notifyFieldChanged(FIELD_TYPE, oldValue, type);
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		String oldValue = this.barcode;
		this.barcode = barcode;
		notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);
	}

	public void setGtin(String gtin) {
		// The result is stored even when it is null or empty, replacing the previous barcode.
		String ean = eanFromGtin(gtin);
		setBarcode(ean);
		// The type changes only for lengths 13 and 8; a null result or any other length keeps the
		// current type. For example, "04006381333931" loses one leading zero and becomes 13
		// characters, so EAN13 is chosen.
		if (ean != null) {
			if (ean.length() == 13) {
				setType(OrmBarcodeType.EAN13);
			} else if (ean.length() == 8) {
				setType(OrmBarcodeType.EAN8);
			}
		}
	}

	/**
	 * Преобразовывает gtin в ean: отбрасывает ведущий ноль, а если после него
	 * следуют пять нулей, отбрасывает и их.
	 */
	public static String eanFromGtin(String gtin) {
		// Null or empty input comes back unchanged, and setGtin hands it straight to setBarcode.
		if (gtin == null || gtin.isEmpty())
			return gtin;

		// At most one leading zero is dropped at this step. Input without a leading zero, such as
		// "4006381333931", is returned as it is.
		if (gtin.startsWith("0")) {
			gtin = gtin.substring(1);

			// The five-zero check runs on the already shortened string. "00000040123455" first
			// loses one zero and then five more, leaving the 8-character "40123455". Neither
			// length nor digits are checked, so "0123" yields "123".
			if (gtin.startsWith("00000"))
				gtin = gtin.substring(5);
		}

		return gtin;
	}

}
