/*
 * A warehouse-transfer document model that ORMLite persists in the movement_of_products table,
 * with foreign references to an organization and to sender and recipient warehouses, and a nested
 * item type for its product lines. Both types are Parcelable: each Parcel constructor reads the
 * base-class state first and then its own fields, in the same order its writeToParcel writes them.
 * Every setter reports the old and new value through notifyFieldChanged under the field's column
 * name. The document's item list is loaded from the database on demand through a DAO from
 * ProjectHelper. findProductItem searches an item collection for the most recently updated line
 * matching a product.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsProductItemDao;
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
 * Document "Movement of products".
 */
@DatabaseTable(daoClass = MovementOfProductsDao.class, tableName = "movement_of_products")
public class OrmMovementOfProducts extends OrmDocument {
	/**
	 * Android uses this creator to rebuild a document from a Parcel through the Parcel
	 * constructor, and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<OrmMovementOfProducts> CREATOR = new Parcelable.Creator<OrmMovementOfProducts>() {
		@Override
		public OrmMovementOfProducts createFromParcel(Parcel source) {
			return new OrmMovementOfProducts(source);
		}

		@Override
		public OrmMovementOfProducts[] newArray(int size) {
			return new OrmMovementOfProducts[size];
		}
	};
	/**
	 * These column names double as the field keys passed to notifyFieldChanged, so change
	 * listeners see the same name as the database column.
	 */
	public static final String FIELD_ORGANIZATION = "organization";
	public static final String FIELD_WAREHOUSE_SENDER = "warehouse_sender";
	public static final String FIELD_WAREHOUSE_RECIPIENT = "warehouse_recipient";


	/**
	 * ORMLite stores only the referenced row's id in this column; foreignAutoRefresh makes it load
	 * the full referenced object when the document is read.
	 */
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
	private OrmOrganization organization;

	@DatabaseField(columnName = FIELD_WAREHOUSE_SENDER, foreign = true, foreignAutoRefresh = true)
	private OrmWarehouse warehouseSender;

	@DatabaseField(columnName = FIELD_WAREHOUSE_RECIPIENT, foreign = true, foreignAutoRefresh = true)
	private OrmWarehouse warehouseRecipient;

	/**
	 * Product lines are not a column of this table; getProductItemList fills this field on demand
	 * from the item DAO.
	 */
	@DatabaseRelation(persist = true, relationClass = OrmProductItem.class)
	private OrmCollection<OrmProductItem> productItemList;

	public OrmMovementOfProducts() {
		super();
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them after the base state;
	 * changing one order without the other shifts every later field onto the wrong value.
	 */
	public OrmMovementOfProducts(Parcel source) {
		super(source);

		organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
		warehouseSender = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
		warehouseRecipient = ParcelableHelper.readParcelable(source, OrmWarehouse.class.getClassLoader());
		productItemList = ParcelableHelper.readParcelableList(source, OrmProductItem.class.getClassLoader(), this);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, organization, flags);
		ParcelableHelper.write(dest, warehouseSender, flags);
		ParcelableHelper.write(dest, warehouseRecipient, flags);
		// The item list is written last, matching the constructor, which reads it last and passes
		// this document along with it.
		ParcelableHelper.write(dest, productItemList, flags);
	}

	public OrmOrganization getOrganization() {
		return organization;
	}

	/**
	 * The old value is captured before assignment so listeners receive both; every setter in both
	 * classes follows this pattern.
	 */
	public void setOrganization(OrmOrganization organization) {
		OrmOrganization oldValue = this.organization;
		this.organization = organization;
		notifyFieldChanged(FIELD_ORGANIZATION, oldValue, this.organization);
	}

	public OrmWarehouse getWarehouseSender() {
		return warehouseSender;
	}

	public void setWarehouseSender(OrmWarehouse warehouseSender) {
		OrmWarehouse oldValue = this.warehouseSender;
		this.warehouseSender = warehouseSender;
		notifyFieldChanged(FIELD_WAREHOUSE_SENDER, oldValue, this.warehouseSender);
	}

	public OrmWarehouse getWarehouseRecipient() {
		return warehouseRecipient;
	}

	public void setWarehouseRecipient(OrmWarehouse warehouseRecipient) {
		OrmWarehouse oldValue = this.warehouseRecipient;
		this.warehouseRecipient = warehouseRecipient;
		notifyFieldChanged(FIELD_WAREHOUSE_RECIPIENT, oldValue, this.warehouseRecipient);
	}

	/**
	 * Loads the items lazily from the database on first access, but only for a document that
	 * already has an id. Never returns null: an unsaved document gets an empty collection that is
	 * then cached in the field; a failed query gets an uncached empty collection, so a later call retries.
	 */
	public OrmCollection<OrmProductItem> getProductItemList() {
		// A null id means the document was never saved, so there are no stored items to query.
		if ((productItemList == null) && (getId() != null)) {
			try {
				// The DAO is looked up by item class, and queryByObject(this) fetches the lines
				// belonging to this document.
				DocumentItemDao<OrmMovementOfProducts, OrmProductItem> dao = ProjectHelper.instance().getDao(OrmProductItem.class);
				productItemList = new OrmCollection<OrmProductItem>(dao.queryByObject(this));
			} catch (SQLException e) {
				// Returning without assigning leaves the field null, so the next call queries
				// again.
				e.printStackTrace();
				return new OrmCollection<OrmProductItem>();
			}
		}
		// Reached for an unsaved document; caching the empty collection means items added to it
		// stay attached to this document.
		if (productItemList == null) {
			productItemList = new OrmCollection<OrmProductItem>();
		}
		return productItemList;
	}

	/**
	 * Passing null re-arms lazy loading: if the document has an id, the next getter call queries
	 * the database again.
	 */
	public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
		this.productItemList = productItemList;
	}

	@Override
	public String getCanonicalName() {
		// The name comes from Android string resources through the platform context, so it follows
		// the device locale.
		return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products_plural);
	}

	/**
	 * Wares.
	 */
	@DatabaseTable(daoClass = MovementOfProductsProductItemDao.class, tableName = "movement_of_products.product_item")
	public static class OrmProductItem extends OrmDocumentItem {
		public static final Parcelable.Creator<OrmProductItem> CREATOR = new Parcelable.Creator<OrmProductItem>() {
			@Override
			public OrmProductItem createFromParcel(Parcel source) {
				return new OrmProductItem(source);
			}

			@Override
			public OrmProductItem[] newArray(int size) {
				return new OrmProductItem[size];
			}
		};
		public static final String FIELD_PRODUCT = "product";
		public static final String FIELD_FEATURE = "feature";
		public static final String FIELD_UNIT = "unit";
		public static final String FIELD_SERIES = "series";
		public static final String FIELD_SERIAL_NUMBER = "serial_number";
		public static final String FIELD_QUANTITY = "quantity";


		/**
		 * index = true makes ORMLite create a database index on the product column, and likewise
		 * on series, for lookups by those references.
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
		 * A newly constructed item starts at zero rather than null.
		 */
		@DatabaseField(columnName = FIELD_QUANTITY)
		private OrmDecimal quantity = OrmDecimal.ZERO;

		public OrmProductItem() {
			super();
		}

		public OrmProductItem(Parcel source) {
			super(source);

			// Same order as writeToParcel below: product, feature, unit, series, serial number,
			// then quantity.
			product = ParcelableHelper.readParcelable(source, OrmProduct.class.getClassLoader());
			feature = ParcelableHelper.readParcelable(source, OrmProductFeature.class.getClassLoader());
			unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
			series = ParcelableHelper.readParcelable(source, OrmProductSeries.class.getClassLoader());
			serialNumber = ParcelableHelper.readParcelable(source, OrmSerialNumber.class.getClassLoader());
			quantity = ParcelableHelper.readDecimal(source);
		}

		/**
		 * Walks the collection's update map, whose values are per-item timestamps, and returns the
		 * matching item with the latest timestamp. It returns null when the collection is null or
		 * empty or when nothing matches. The product argument must be non-null because its
		 * hashCode is called for every item that has a product.
		 */
		public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemCollection, OrmProduct product,
													 OrmProductFeature feature, OrmProductUnit unit,
													 OrmSerialNumber serialNumber) {
			OrmProductItem result = null;
			DateTime resultDate = null;

			// Items with a null product are skipped entirely, so they can never match.
			if ((productItemCollection != null) && (!productItemCollection.isEmpty())) {
				for (Map.Entry<OrmProductItem, DateTime> entry : productItemCollection.getUpdateMap().entrySet()) {
					OrmProductItem productItem = entry.getKey();
					DateTime productItemDate = entry.getValue();
					if (productItem != null) {
						if (productItem.getProduct() != null) {
							// Matching compares hash codes rather than calling equals.
							boolean isFound = product.hashCode() == productItem.getProduct().hashCode();
							// Feature narrows the match only when both the requested feature and
							// the item's feature are set. If either is null, any feature matches:
							// with feature null, an item with feature A and one without both pass
							// this step.
							if (isFound && (feature != null) && (productItem.getFeature() != null)) {
								isFound = feature.hashCode() == productItem.getFeature().hashCode();
							}
							// Serial numbers are compared only for products that use them;
							// Objects.hashCode gives 0 for null, so a null request matches an item
							// without a serial number.
							if (isFound && (product.isUseSerialNumbers())) {
								isFound = Objects.hashCode(serialNumber) == Objects.hashCode(productItem.getSerialNumber());
							}
							if (isFound) {
								// The first match is taken because resultDate is still null; later
								// matches replace it only if strictly newer, so for timestamps t1
								// < t2 the t2 item wins, and on a tie the earlier-iterated item is
								// kept.
								if ((resultDate == null) || (productItemDate.isAfter(resultDate))) {
									resultDate = productItemDate;
									result = productItem;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// Write order mirrors the Parcel constructor; quantity goes through the decimal
			// writer, which takes no flags.
			ParcelableHelper.write(dest, product, flags);
			ParcelableHelper.write(dest, feature, flags);
			ParcelableHelper.write(dest, unit, flags);
			ParcelableHelper.write(dest, series, flags);
			ParcelableHelper.write(dest, serialNumber, flags);
			ParcelableHelper.write(dest, quantity);
		}

		public OrmProduct getProduct() {
			return product;
		}

		public void setProduct(OrmProduct product) {
			OrmProduct oldValue = this.product;
			this.product = product;
			notifyFieldChanged(FIELD_PRODUCT, oldValue, this.product);
		}

		public OrmProductFeature getFeature() {
			return feature;
		}

		public void setFeature(OrmProductFeature feature) {
			OrmProductFeature oldValue = this.feature;
			this.feature = feature;
			notifyFieldChanged(FIELD_FEATURE, oldValue, this.feature);
		}

		public OrmProductUnit getUnit() {
			return unit;
		}

		public void setUnit(OrmProductUnit unit) {
			OrmProductUnit oldValue = this.unit;
			this.unit = unit;
			notifyFieldChanged(FIELD_UNIT, oldValue, this.unit);
		}

		public OrmProductSeries getSeries() {
			return series;
		}

		public void setSeries(OrmProductSeries series) {
			OrmProductSeries oldValue = this.series;
			this.series = series;
			notifyFieldChanged(FIELD_SERIES, oldValue, this.series);
		}

		public OrmSerialNumber getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(OrmSerialNumber serialNumber) {
			OrmSerialNumber oldValue = this.serialNumber;
			this.serialNumber = serialNumber;
			notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, this.serialNumber);
		}

		public OrmDecimal getQuantity() {
			return quantity;
		}

		public void setQuantity(OrmDecimal quantity) {
			OrmDecimal oldValue = this.quantity;
			this.quantity = quantity;
			notifyFieldChanged(FIELD_QUANTITY, oldValue, this.quantity);
		}

		@Override
		public String toString() {
			// Builds display text from the product's text and appends ", " plus feature, serial
			// number and article, each only when present. With feature and serial number null and
			// article "B-12", a product whose text is "Bolt" yields "Bolt, B-12".
			String result = StringHelper.toString(getProduct(), "");
			if (feature != null) {
				result += ", ";
				result += StringHelper.toString(feature);
			}
			if (serialNumber != null) {
				result += ", ";
				result += StringHelper.toString(serialNumber);
			}
			// The article is appended only when the product exists and its article is a non-empty
			// string.
			if ((product != null) && (product.getArticle() != null) && (!product.getArticle().isEmpty())) {
				result += ", ";
				result += StringHelper.toString(product.getArticle());
			}

			return result;
		}

		@Override
		public String getCanonicalName() {
			// The singular and plural item names come from their own string resources, separate
			// from the document's names.
			return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products_product_item);
		}

		@Override
		public String getCanonicalPluralName() {
			return ElderenPlatform.instance().getContext().getString(R.string.document_movement_of_products_product_item_plural);
		}
	}
}
