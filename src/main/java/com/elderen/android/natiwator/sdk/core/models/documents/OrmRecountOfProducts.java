/*
 * A document model and its line model, mapped to two ORMLite tables. The header holds an
 * organization and a warehouse, each a foreign reference. Its lines are kept in an OrmCollection
 * that getProductItemList loads on first use through the line DAO. Each line holds product,
 * feature, unit, series and serial references plus two decimal quantities. Both classes are
 * Parcelable: each Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, after the base class. Every reference or quantity setter records the old value and reports
 * the change under its column name, and findProductItem picks the most recently changed matching
 * line from a collection's update map.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * RecountOfProducts document model
 */
@DatabaseTable(daoClass = RecountOfProductsDao.class, tableName = "recount_of_products")
public class OrmRecountOfProducts extends OrmDocument {

	public static final String FIELD_ORGANIZATION = "organization";
	public static final String FIELD_WAREHOUSE = "warehouse";

	/**
	 * Android needs a static CREATOR to rebuild this type from a Parcel; it delegates to the
	 * Parcel constructor below.
	 */
	public static final transient Parcelable.Creator<OrmRecountOfProducts> CREATOR = new Parcelable.Creator<OrmRecountOfProducts>() {
		@Override
		public OrmRecountOfProducts createFromParcel(Parcel source) {
			return new OrmRecountOfProducts(source);
		}

		@Override
		public OrmRecountOfProducts[] newArray(int size) {
			return new OrmRecountOfProducts[size];
		}
	};

	/**
	 * With foreignAutoRefresh, ORMLite fills the referenced organization's fields when the
	 * document is loaded, instead of leaving only its id set.
	 */
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
	private OrmOrganization organization;

	@DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
	private OrmWarehouse warehouse;

	/**
	 * This field has no column of its own and stays null until getProductItemList fills it or
	 * setProductItemList replaces it.
	 */
	@DatabaseRelation(relationClass = OrmProductItem.class, persist = true)
	private OrmCollection<OrmProductItem> productItemList;

	/**
	 * ORMLite builds rows through a no-argument constructor, so this one must stay.
	 */
	public OrmRecountOfProducts() {
	}

	/**
	 * Reads must follow the write order in writeToParcel: base fields, organization, warehouse,
	 * then the item list. Any reordering on one side shifts every later field.
	 */
	public OrmRecountOfProducts(final Parcel source) {
		super(source);
		organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
		warehouse = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
		productItemList = ParcelableHelper.readParcelableList(source, OrmProductItem.class.getClassLoader(), this);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Base fields are written first, so the Parcel constructor can read them back through
		// super(source) before its own fields.
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, organization, flags);
		ParcelableHelper.write(dest, warehouse, flags);
		ParcelableHelper.write(dest, productItemList, flags);
	}

	/**
	 * Returns organization
	 *
	 * @return the organization
	 */
	public OrmOrganization getOrganization() {
		return organization;
	}

	/**
	 * Sets organization
	 *
	 * @param organization the organization to set
	 */
	public void setOrganization(final OrmOrganization organization) {
		// The old value is captured before assignment so the change notification can carry both
		// the previous and the new organization.
		final OrmOrganization objectOld = this.organization;
		this.organization = organization;
		notifyFieldChanged(FIELD_ORGANIZATION, objectOld, organization);
	}

	/**
	 * Returns warehouse
	 *
	 * @return the warehouse
	 */
	public OrmWarehouse getWarehouse() {
		return warehouse;
	}

	/**
	 * Sets warehouse
	 *
	 * @param warehouse the warehouse to set
	 */
	public void setWarehouse(final OrmWarehouse warehouse) {
		final OrmWarehouse objectOld = this.warehouse;
		this.warehouse = warehouse;
		notifyFieldChanged(FIELD_WAREHOUSE, objectOld, warehouse);
	}

	/**
	 * Returns productItemList
	 *
	 * @return the productItemList
	 */
	public OrmCollection<OrmProductItem> getProductItemList() {
		// The query runs only for a document with an id, meaning one already stored. An unsaved
		// document skips the database and falls through to an empty collection.
		if (productItemList == null && getId() != null) {
			try {
				final DocumentItemDao itemDao = ProjectHelper.instance().getDao(OrmProductItem.class);
				// The loaded lines are cached in the field, so later calls return the same
				// collection without querying again.
				productItemList = new OrmCollection<>(itemDao.queryByObject(this));
			} catch (final SQLException e) {
				// On a database error the stack trace is printed and an empty collection is
				// returned without caching it, so callers never get null and the next call retries.
				e.printStackTrace();
				return new OrmCollection<>();
			}
		}
		// Caching an empty collection here keeps a new document's lines on the field. Lines added
		// to the returned collection are therefore kept for later calls.
		if (productItemList == null) {
			productItemList = new OrmCollection<>();
		}
		return productItemList;
	}

	/**
	 * Sets productItemList
	 *
	 * @param productItemList the productItemList to set
	 */
	public void setProductItemList(final OrmCollection<OrmProductItem> productItemList) {
		// Unlike the other setters, this one sends no change notification. Setting null on a
		// stored document makes the next getProductItemList reload the lines from the database.
		this.productItemList = productItemList;
	}

	@Override
	public String getCanonicalName() {
		// The display name comes from an Android string resource, resolved through the platform's
		// application context at call time.
		return ElderenPlatform.instance().getContext().getString(R.string.document_recount_of_products);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.document_recount_of_products_plural);
	}

	/**
	 * RecountOfProducts product item model
	 */
	@DatabaseTable(daoClass = RecountOfProductsProductItemDao.class, tableName = "recount_of_products.product_item")
	public static class OrmProductItem extends OrmDocumentItem {

		/**
		 * Line column names; the annotations and the setters' change notifications share them, as
		 * in the header.
		 */
		public static final String FIELD_PRODUCT = "product";
		public static final String FIELD_FEATURE = "feature";
		public static final String FIELD_UNIT = "unit";
		public static final String FIELD_SERIES = "series";
		public static final String FIELD_SERIAL_NUMBER = "serial_number";
		public static final String FIELD_QUANTITY = "quantity";
		public static final String FIELD_QUANTITY_ACCOUNTING = "quantity_accounting";

		public static final transient Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
			@Override
			public OrmProductItem createFromParcel(Parcel source) {
				return new OrmProductItem(source);
			}

			@Override
			public OrmProductItem[] newArray(int size) {
				return new OrmProductItem[size];
			}
		};

		/**
		 * Only the product and series columns are indexed, which speeds lookups of lines by those
		 * references.
		 */
		@DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
		private OrmProduct product;

		@DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true)
		private OrmProductFeature feature;

		@DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
		private OrmProductUnit unit;

		@DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
		private OrmProductSeries series;

		@DatabaseField(columnName = FIELD_SERIAL_NUMBER, foreign = true, foreignAutoRefresh = true)
		private OrmSerialNumber serialNumber;

		/**
		 * Both quantities start at OrmDecimal.ZERO, so a freshly built line has a numeric value
		 * before any setter runs.
		 */
		@DatabaseField(columnName = FIELD_QUANTITY)
		private OrmDecimal quantity = OrmDecimal.ZERO;

		@DatabaseField(columnName = FIELD_QUANTITY_ACCOUNTING)
		private OrmDecimal quantityAccounting = OrmDecimal.ZERO;

		public OrmProductItem() {
		}

		/**
		 * The read order mirrors writeToParcel below: five references, then quantity, then
		 * quantityAccounting. The decimals go through readDecimal/write without flags.
		 */
		public OrmProductItem(final Parcel source) {
			super(source);
			product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
			feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
			unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
			series = ParcelableHelper.readParcelable(source, OrmProductSeries.class.getClassLoader());
			serialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
			quantity = ParcelableHelper.readDecimal(source);
			quantityAccounting = ParcelableHelper.readDecimal(source);
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			ParcelableHelper.write(dest, product, flags);
			ParcelableHelper.write(dest, feature, flags);
			ParcelableHelper.write(dest, unit, flags);
			ParcelableHelper.write(dest, series, flags);
			ParcelableHelper.write(dest, serialNumber, flags);
			ParcelableHelper.write(dest, quantity);
			ParcelableHelper.write(dest, quantityAccounting);
		}

		/**
		 * Поиск позиции по параметрам
		 *
		 * @param source  где искать
		 * @param product номенклатура для поиска
		 * @param feature характеристика
		 * @param unit    единица измерения
		 * @return позиция если найдена
		 */
		public static OrmProductItem findProductItem(final OrmCollection<OrmProductItem> source, final OrmProduct product, final OrmProductFeature feature, final OrmProductUnit unit) {
			// This overload only adds a null serial and delegates. Its empty check is repeated in
			// the five-argument version.
			return source == null || source.isEmpty() ? null : findProductItem(source, product, feature, unit, null);
		}

		/**
		 * Поиск позиции по расширенным параметрам с учетом даты модификации
		 *
		 * @param source  где искать
		 * @param product номенклатура для поиска
		 * @param feature характеристика
		 * @param unit    единица измерения
		 * @param serial  серийный номер
		 * @return позиция если найдена
		 */
		public static OrmProductItem findProductItem(final OrmCollection<OrmProductItem> source, final OrmProduct product, final OrmProductFeature feature, final OrmProductUnit unit, final OrmSerialNumber serial) {
			// A null or empty collection gives null without touching the update map.
			if (source == null || source.isEmpty()) {
				return null;
			}
			OrmProductItem result = null;
			DateTime lastDateTimeChange = null;
			DateTime currentDateTimeChange;
			// The update map pairs each line with its last change time. Matching lines compete on
			// that time rather than on collection order.
			for (Map.Entry<OrmProductItem, DateTime> currentEntry : source.getUpdateMap().entrySet()) {
				OrmProductItem currentProductItem = currentEntry.getKey();
				currentDateTimeChange = currentEntry.getValue();
				// Entries with no line or no product can never match and are skipped.
				if (currentProductItem == null || currentProductItem.getProduct() == null) {
					continue;
				}
				// Products are compared by hashCode only, so two different objects with equal hash
				// codes count as the same product.
				boolean equal = product.hashCode() == currentProductItem.getProduct().hashCode();
				// Features are compared only when both sides have one. A null feature on either
				// side matches any feature.
				if (equal && feature != null && currentProductItem.getFeature() != null) {
					equal = feature.hashCode() == currentProductItem.getFeature().hashCode();
				}
				// Serial numbers matter only when the searched product uses serial numbers.
				// Guava's Objects.hashCode treats a null serial on both sides as equal.
				if (equal && product.isUseSerialNumbers()) {
					equal = Objects.hashCode(serial) == Objects.hashCode(currentProductItem.getSerialNumber());
				}
				// The strict isAfter keeps the first line found when change times tie. Example:
				// line A (product P, feature F1, changed at t1) and line B (product P, no feature,
				// changed at t2 > t1), searched with P and F1: both match, and B wins because t2
				// is later.
				if (equal && (lastDateTimeChange == null || currentDateTimeChange.isAfter(lastDateTimeChange))) {
					result = currentProductItem;
					lastDateTimeChange = currentDateTimeChange;
				}
			}
			return result;
		}

		/**
		 * Returns product
		 *
		 * @return the product
		 */
		public OrmProduct getProduct() {
			return product;
		}

		/**
		 * Sets product
		 *
		 * @param product the product to set
		 */
		public void setProduct(final OrmProduct product) {
			// As in the header setters, the previous product is kept so the notification reports
			// old and new values.
			final OrmProduct objectOld = this.product;
			this.product = product;
			notifyFieldChanged(FIELD_PRODUCT, objectOld, product);
		}

		/**
		 * Returns feature
		 *
		 * @return the feature
		 */
		public OrmProductFeature getFeature() {
			return feature;
		}

		/**
		 * Sets feature
		 *
		 * @param feature the feature to set
		 */
		public void setFeature(final OrmProductFeature feature) {
			final OrmProductFeature objectOld = this.feature;
			this.feature = feature;
			notifyFieldChanged(FIELD_FEATURE, objectOld, feature);
		}

		/**
		 * Returns unit
		 *
		 * @return the unit
		 */
		public OrmProductUnit getUnit() {
			return unit;
		}

		/**
		 * Sets unit
		 *
		 * @param unit the unit to set
		 */
		public void setUnit(final OrmProductUnit unit) {
			final OrmProductUnit objectOld = this.unit;
			this.unit = unit;
			notifyFieldChanged(FIELD_UNIT, objectOld, unit);
		}

		/**
		 * Returns series
		 *
		 * @return the series
		 */
		public OrmProductSeries getSeries() {
			return series;
		}

		/**
		 * Sets series
		 *
		 * @param series the series to set
		 */
		public void setSeries(final OrmProductSeries series) {
			final OrmProductSeries objectOld = this.series;
			this.series = series;
			notifyFieldChanged(FIELD_SERIES, objectOld, series);
		}

		/**
		 * Returns serialNumber
		 *
		 * @return the serialNumber
		 */
		public OrmSerialNumber getSerialNumber() {
			return serialNumber;
		}

		/**
		 * Sets serialNumber
		 *
		 * @param serialNumber the serialNumber to set
		 */
		public void setSerialNumber(final OrmSerialNumber serialNumber) {
			final OrmSerialNumber objectOld = this.serialNumber;
			this.serialNumber = serialNumber;
			notifyFieldChanged(FIELD_SERIAL_NUMBER, objectOld, serialNumber);
		}

		/**
		 * Returns quantity
		 *
		 * @return the quantity
		 */
		public OrmDecimal getQuantity() {
			return quantity;
		}

		/**
		 * Sets quantity
		 *
		 * @param quantity the quantity to set
		 */
		public void setQuantity(final OrmDecimal quantity) {
			// The new quantity is stored as given; only the field initializer guarantees ZERO, so
			// a caller passing null leaves null here.
			final OrmDecimal objectOld = this.quantity;
			this.quantity = quantity;
			notifyFieldChanged(FIELD_QUANTITY, objectOld, quantity);
		}

		/**
		 * Returns quantityAccounting
		 *
		 * @return the quantityAccounting
		 */
		public OrmDecimal getQuantityAccounting() {
			return quantityAccounting;
		}

		/**
		 * Sets quantityAccounting
		 *
		 * @param quantityAccounting the quantityAccounting to set
		 */
		public void setQuantityAccounting(final OrmDecimal quantityAccounting) {
			final OrmDecimal objectOld = this.quantityAccounting;
			this.quantityAccounting = quantityAccounting;
			notifyFieldChanged(FIELD_QUANTITY_ACCOUNTING, objectOld, quantityAccounting);
		}

		@Override
		public String toString() {
			// The product text falls back to an empty string when no product is set. The feature
			// is appended after a comma only when present, e.g. "Product, Feature".
			String result = StringHelper.toString(getProduct(), "");
			if (feature != null) {
				result += ", ";
				result += StringHelper.toString(feature);
			}
			return result;
		}

		@Override
		public String getCanonicalName() {
			// Like the header, the line's display names come from string resources through the
			// platform context.
			return ElderenPlatform.instance().getContext().getString(R.string.document_recount_of_products_product_item);
		}

		@Override
		public String getCanonicalPluralName() {
			return ElderenPlatform.instance().getContext().getString(R.string.document_recount_of_products_product_item_plural);
		}
	}

}
