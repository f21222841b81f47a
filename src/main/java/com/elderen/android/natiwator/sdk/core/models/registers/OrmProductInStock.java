/*
 * Maps one row of the product_in_stock table through ORMLite as an accumulation register. Product,
 * feature, series and warehouse are its dimensions, while inStock and inReserve are resource
 * quantities that start at OrmDecimal.ZERO. The model config lists ten document classes as owners,
 * ranging from checks and sales to recounts and refunds. The Parcel constructor and writeToParcel
 * both handle the base class part first and then the same six fields in the same order. Each
 * setter captures the old value, assigns the new one and reports both to notifyFieldChanged under
 * the matching FIELD_ key.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Продукция на складе: остатки и резерв.
 */
@DatabaseTable(daoClass = ProductInStockDao.class, tableName = "product_in_stock")
@ModelConfig(owners = {
		OrmCheck.class,
		OrmCustomerOrder.class,
		OrmSalesReport.class,
		OrmPostingOfProducts.class,
		OrmReceiptOfProducts.class,
		OrmWriteOffOfProducts.class,
		OrmMovementOfProducts.class,
		OrmSaleOfProducts.class,
		OrmRecountOfProducts.class,
		OrmRefundOfProducts.class
})
public class OrmProductInStock extends OrmAccumulationRegister {

	// These are the notification keys used by the setters. FIELD_IN_STOCK and FIELD_IN_RESERVE
	// carry the snake_case column names, not the Java field names.
	public final static String
			FIELD_PRODUCT = "product",
			FIELD_FEATURE = "feature",
			FIELD_SERIES = "series",
			FIELD_WAREHOUSE = "warehouse",
			FIELD_IN_STOCK = "in_stock",
			FIELD_IN_RESERVE = "in_reserve";

	@Override
	public String getCanonicalName() {
		// Looked up from string resources through the platform context on every call; nothing is
		// cached.
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_product_in_stock_plural);
	}

	// Indexed foreign key to the product row. foreignAutoRefresh makes ORMLite fetch the
	// referenced product whenever this row is loaded.
	@DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProduct product;

	@DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProductFeature feature;

	@DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmProductSeries series;

	// The warehouse reference is indexed like the other three dimensions.
	@DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true, index = true)
	@Property(dimension = true)
	private OrmWarehouse warehouse;

	// This is a resource column. The ZERO default means a freshly built row holds zero rather than
	// null until a value is set.
	@DatabaseField(columnName = "in_stock")
	@Property(resource = true)
	private OrmDecimal inStock = OrmDecimal.ZERO;

	// The reserved quantity is kept in its own column. Nothing in this class links the two
	// quantities or limits one by the other.
	@DatabaseField(columnName = "in_reserve")
	@Property(resource = true)
	private OrmDecimal inReserve = OrmDecimal.ZERO;

	public OrmProductInStock() {
	}

	// This must mirror writeToParcel. The four references come back through readParcelable with
	// their own class loaders, and the two decimals through readDecimal, which pairs with the
	// write(dest, OrmDecimal) calls.
	public OrmProductInStock(Parcel in) {
		super(in);
		product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
		feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
		series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
		warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
		inStock = ParcelableHelper.readDecimal(in);
		inReserve = ParcelableHelper.readDecimal(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The references are written together with flags. The decimal writes that follow take no
		// flags.
		ParcelableHelper.write(dest, product, flags);
		ParcelableHelper.write(dest, feature, flags);
		ParcelableHelper.write(dest, series, flags);
		ParcelableHelper.write(dest, warehouse, flags);
		ParcelableHelper.write(dest, inStock);
		ParcelableHelper.write(dest, inReserve);
	}

	// This is the Parcelable entry point. createFromParcel delegates to the Parcel constructor,
	// and newArray only allocates the array.
	public static final Parcelable.Creator<OrmProductInStock> CREATOR = new Parcelable.Creator<OrmProductInStock>() {
		@Override
		public OrmProductInStock createFromParcel(Parcel in) {
			return new OrmProductInStock(in);
		}

		@Override
		public OrmProductInStock[] newArray(int size) {
			return new OrmProductInStock[size];
		}
	};

	public OrmProduct getProduct() {
		return product;
	}

	public void setProduct(OrmProduct product) {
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

	public OrmProductSeries getSeries() {
		return series;
	}

	public void setSeries(OrmProductSeries series) {
		OrmProductSeries oldValue = this.series;
		this.series = series;
		notifyFieldChanged(FIELD_SERIES, oldValue, series);
	}

	public OrmWarehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(OrmWarehouse warehouse) {
		OrmWarehouse oldValue = this.warehouse;
		this.warehouse = warehouse;
		notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
	}

	public OrmDecimal getInStock() {
		return inStock;
	}

	// The argument is stored exactly as given, with no trim or null check, unlike setPrice in the
	// price register.
	public void setInStock(OrmDecimal inStock) {
		OrmDecimal oldValue = this.inStock;
		this.inStock = inStock;
		notifyFieldChanged(FIELD_IN_STOCK, oldValue, inStock);
	}

	public OrmDecimal getInReserve() {
		return inReserve;
	}

	public void setInReserve(OrmDecimal inReserve) {
		// The setter does no equality check of its own, so notifyFieldChanged is called even when
		// the old and new values are the same.
		OrmDecimal oldValue = this.inReserve;
		this.inReserve = inReserve;
		notifyFieldChanged(FIELD_IN_RESERVE, oldValue, inReserve);
	}

}
