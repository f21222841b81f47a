/*
 * Maps a goods-receipt document and its two kinds of rows to database tables through ORMLite
 * annotations, and lets the whole tree travel through Android Parcels. The header holds the
 * incoming document's date and number, catalog references, a VAT-inclusion flag and a stored
 * total. Product rows carry price, quantity and computed money values. Package barcode rows carry
 * barcode, GTIN and serial strings plus marking-check results. Static helpers on the row classes
 * compute money values, find rows that match a product, and tie barcode rows to product rows
 * through a binding key; setters of mapped fields report old and new values to notifyFieldChanged,
 * and both row lists load from their DAOs on first access when the document has an id.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.natiwator.sdk.markingcode.persisters.ImcParamsPersister;
import com.elderen.android.natiwator.sdk.markingcode.persisters.InfoCheckResultPersister;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.function.TriFunction;
import org.joda.time.DateTime;

/**
 * Header of the receipt document. Its rows live in two child tables and reach this object either
 * through the lazy list getters near the end of the class or through the Parcel constructor.
 */
@DatabaseTable(tableName = "receipt_of_products", daoClass = ReceiptOfProductsDao.class)
public class OrmReceiptOfProducts extends OrmDocument
{
    /**
     * One product row of the receipt. Its money and quantity fields start at zero rather than
     * null, so the static helpers, which multiply and add them, can run on a freshly created row.
     */
    @DatabaseTable(tableName = "receipt_of_products.product_item", daoClass = ReceiptOfProductsProductItemDao.class)
    public static class OrmProductItem extends OrmDocumentItem
    {
        /**
         * These names serve both as column names in the annotations and as field keys passed to
         * notifyFieldChanged, so renaming one changes the stored schema and the change events
         * together.
         */
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_WAREHOUSE = "warehouse";
        public static final String FIELD_ORGANIZATION = "organization";
        public static final String FIELD_SERIAL_NUMBER = "serial_number";
        public static final String FIELD_PRICE = "price";
        public static final String FIELD_QUANTITY = "quantity";
        public static final String FIELD_AMOUNT = "amount";
        public static final String FIELD_VAT_RATE = "vat_rate";
        public static final String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
        public static final String FIELD_VAT_AMOUNT = "vat_amount";

        /**
         * foreignAutoRefresh makes ORMLite load the referenced catalog record whenever a row is
         * read, and index asks it to create a column index; product and series are the indexed
         * references here.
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
         * The VAT rate is stored as a plain column, not as a foreign reference. When it is null,
         * the VAT helpers below yield zero VAT and leave the amount unchanged.
         */
        @DatabaseField(columnName = FIELD_VAT_RATE)
        private OrmVatRate vatRate;
        /**
         * FIELD_PRICE_TYPE is not declared in this nested class. It resolves to the enclosing
         * document's constant, so this column is named price_type, like the header's.
         */
        @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;
        @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
        private OrmWarehouse warehouse;
        @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
        private OrmOrganization organization;
        /**
         * The zero defaults keep getPrice and getQuantity non-null on new rows.
         * fetchAmountWithoutDiscount multiplies them directly.
         */
        @DatabaseField(columnName = FIELD_PRICE)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_QUANTITY)
        private OrmDecimal quantity = OrmDecimal.ZERO;
        @DatabaseField(columnName = FIELD_AMOUNT)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_VAT_AMOUNT)
        private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
        @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
        private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

        /**
         * ORMLite creates rows through this no-argument constructor before it sets the annotated
         * fields.
         */
        public OrmProductItem()
        {
            // все аннотированные поля заполнять исходя из аннотаций
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, after the base class has
         * read its own part. Changing one side without the other shifts every later value.
         */
        public OrmProductItem(Parcel parcel)
        {
            super(parcel);

            // Each reference is read with its own type's class loader, so the Parcel can
            // instantiate that class.
            product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(parcel, OrmProductSeries.class.getClassLoader());
            serialNumber = ParcelableHelper.readParcelable(parcel, OrmSerialNumber.class.getClassLoader());
            vatRate = ParcelableHelper.readParcelable(parcel, OrmVatRate.class.getClassLoader());
            priceType = ParcelableHelper.readParcelable(parcel, OrmPriceType.class.getClassLoader());
            warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
            organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
            // Money values are read with readCurrency and quantity with readDecimal, matching the
            // write calls for the same fields.
            price = ParcelableHelper.readCurrency(parcel);
            quantity = ParcelableHelper.readDecimal(parcel);
            amount = ParcelableHelper.readCurrency(parcel);
            vatAmount = ParcelableHelper.readCurrency(parcel);
            amountWithVat = ParcelableHelper.readCurrency(parcel);
        }

        /**
         * Sums fetchAmountWithoutDiscount over the list, and a null or empty list gives zero. For
         * example, rows 10 × 2 and 5 × 3 total 20 + 15 = 35.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
            if (productItemList != null && !productItemList.isEmpty())
            {
                for (OrmProductItem productItem : productItemList)
                {
                    amount = amount.add(fetchAmountWithoutDiscount(productItem, amountIncludeVat));
                }
            }
            return amount;
        }

        /**
         * The result is the row's price multiplied by its quantity. For example, price 12.50 and
         * quantity 4 give 50.00.
         */
        public static OrmCurrencyNumber fetchAmountWithoutDiscount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            return productItem.getPrice().multiply(productItem.getQuantity());
        }

        /**
         * Adds each row's fetchAmount to a running total that starts at zero. A null or empty list
         * returns zero.
         */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
            if (productItemList != null && !productItemList.isEmpty())
            {
                for (OrmProductItem productItem : productItemList)
                {
                    amount = amount.add(fetchAmount(productItem, amountIncludeVat));
                }
            }
            return amount;
        }

        /**
         * Delegates to fetchAmountWithoutDiscount, so a row's amount equals price times quantity
         * with no discount applied. fetchVatAmount and fetchAmountWithVat both start from this
         * value.
         */
        public static OrmCurrencyNumber fetchAmount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            return fetchAmountWithoutDiscount(productItem, amountIncludeVat);
        }

        /**
         * Totals the per-row VAT, starting from zero. A null or empty list gives zero, and rows
         * without a rate add zero.
         */
        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
            if (productItemList != null && !productItemList.isEmpty())
            {
                for (OrmProductItem productItem : productItemList)
                {
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, amountIncludeVat));
                }
            }
            return vatAmount;
        }

        /**
         * VatRateHelper.calcVatAmount derives the VAT from the row's amount (price × quantity) and
         * the flag saying whether that amount already contains VAT. A row without a rate
         * contributes zero.
         */
        public static OrmCurrencyNumber fetchVatAmount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

            OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null)
            {
                OrmCurrencyNumber amount = fetchAmount(productItem, amountIncludeVat);
                vatAmount = VatRateHelper.calcVatAmount(amount, amountIncludeVat, vatRate);
            }
            return vatAmount;
        }

        /**
         * Groups VAT by rate, keeping the order in which rates are first seen, because the map is
         * a LinkedHashMap. Rows without a rate are skipped, so only rates that occur appear. This
         * helper iterates the list without a null check, so the list must be non-null. Example:
         * rows at rates A, B, A give two entries; A holds the VAT of the first and third rows
         * added together.
         */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            Map<OrmVatRate, OrmCurrencyNumber> vatAmountByRate = new LinkedHashMap<>();
            for (OrmProductItem productItem : productItemList)
            {
                OrmVatRate vatRate = productItem.getVatRate();
                if (vatRate != null)
                {
                    // Starts a rate's running total at zero the first time that rate appears.
                    OrmCurrencyNumber vatAmount = Utils.firstNonNull(vatAmountByRate.get(vatRate), OrmCurrencyNumber.ZERO);
                    vatAmount = vatAmount.add(fetchVatAmount(productItem, amountIncludeVat));
                    vatAmountByRate.put(vatRate, vatAmount);
                }
            }
            return vatAmountByRate;
        }

        /**
         * Totals fetchAmountWithVat over the rows, starting from zero. A null or empty list gives
         * zero.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;
            if (productItemList != null && !productItemList.isEmpty())
            {
                for (OrmProductItem productItem : productItemList)
                {
                    amountWithVat = amountWithVat.add(fetchAmountWithVat(productItem, amountIncludeVat));
                }
            }
            return amountWithVat;
        }

        /**
         * With no rate, the plain amount is returned as is. Otherwise
         * VatRateHelper.calcAmountWithVat derives the result from the amount and the inclusion
         * flag.
         */
        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem productItem, boolean amountIncludeVat)
        {
            OrmCurrencyNumber amount = fetchAmount(productItem, amountIncludeVat);
            OrmVatRate vatRate = productItem.getVatRate();
            return vatRate != null ? VatRateHelper.calcAmountWithVat(amount, amountIncludeVat, vatRate) : amount;
        }

        /**
         * Recomputes every row in place. The list must be non-null.
         */
        public static void updateProductItemAmount(List<OrmProductItem> productItemList, boolean amountIncludeVat)
        {
            for (OrmProductItem productItem : productItemList)
                updateProductItemAmount(productItem, amountIncludeVat);
        }

        /**
         * Writes the three computed values back to the row. Each one is recomputed from price,
         * quantity and rate, not read from the fields just set, so the order of these calls does
         * not change the results. Each setter trims its value and fires a change notification.
         */
        public static void updateProductItemAmount(OrmProductItem productItem, boolean amountIncludeVat)
        {
            productItem.setAmount(fetchAmount(productItem, amountIncludeVat));
            productItem.setVatAmount(fetchVatAmount(productItem, amountIncludeVat));
            productItem.setAmountWithVat(fetchAmountWithVat(productItem, amountIncludeVat));
        }

        /**
         * Matches rows by the product's hashCode. Feature is compared only when both the argument
         * and the row have one. Serial number is compared only when the product uses serial
         * numbers, and Guava's Objects.hashCode gives equal values for two nulls, so a null serial
         * matches a row without one. product is dereferenced, so it must be non-null. The result
         * is null when nothing matches or when the collection is null or empty.
         */
        public static OrmProductItem findProductItem(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber)
        {
            OrmProductItem productItem = null;
            if (productItemList != null && !productItemList.isEmpty())
            {
                // dateTime holds the update time of the best match found so far. While it is null,
                // the first match is taken.
                DateTime dateTime = null;

                // из совпавших позиций берем ту, что обновлялась последней
                for (Map.Entry<OrmProductItem, DateTime> entry : productItemList.getUpdateMap().entrySet())
                {
                    OrmProductItem pi = entry.getKey();
                    DateTime updateTime = entry.getValue();
                    if (pi == null || pi.getProduct() == null)
                        continue;

                    // Identity here is decided by hashCode, not equals, so whatever
                    // OrmProduct.hashCode is based on determines which rows count as the same
                    // product.
                    boolean foundProductItem = product.hashCode() == pi.getProduct().hashCode();
                    if (foundProductItem && feature != null && pi.getFeature() != null)
                        foundProductItem = feature.hashCode() == pi.getFeature().hashCode();

                    if (foundProductItem && product.isUseSerialNumbers())
                        foundProductItem = Objects.hashCode(serialNumber) == Objects.hashCode(pi.getSerialNumber());

                    // The strict isAfter keeps the row visited earlier when two matches have the
                    // same update time.
                    if (foundProductItem)
                        if (dateTime == null || updateTime.isAfter(dateTime))
                        {
                            dateTime = updateTime;
                            productItem = pi;
                        }
                }
            }
            return productItem;
        }

        /**
         * Uses the same matching rules as findProductItem, but keeps every match in iteration
         * order and ignores update times. The collection must be non-null; an empty one yields an
         * empty result.
         */
        public static OrmCollection<OrmProductItem> findProductItemList(OrmCollection<OrmProductItem> productItemList, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber)
        {
            OrmCollection<OrmProductItem> resultList = new OrmCollection<>();
            for (OrmProductItem pi : productItemList)
            {
                if (pi.getProduct() == null)
                    continue;
                boolean foundProductItem = product.hashCode() == pi.getProduct().hashCode();
                if (foundProductItem && feature != null && pi.getFeature() != null)
                    foundProductItem = feature.hashCode() == pi.getFeature().hashCode();
                if (foundProductItem && product.isUseSerialNumbers())
                    foundProductItem = Objects.hashCode(serialNumber) == Objects.hashCode(pi.getSerialNumber());
                if (foundProductItem)
                    resultList.add(pi);
            }
            return resultList;
        }

        /**
         * Localized display names come from string resources, looked up through the platform's
         * Android context.
         */
        @Override
        public String getCanonicalPluralName()
        {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_receipt_of_products_product_item_plural);
        }

        @Override
        public String getCanonicalName()
        {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_receipt_of_products_product_item);
        }

        /**
         * The order of writes must mirror the Parcel constructor. References are written with
         * flags; money and quantity values are written without them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, serialNumber, flags);
            ParcelableHelper.write(dest, vatRate, flags);
            ParcelableHelper.write(dest, priceType, flags);
            ParcelableHelper.write(dest, warehouse, flags);
            ParcelableHelper.write(dest, organization, flags);
            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, amount);
            ParcelableHelper.write(dest, vatAmount);
            ParcelableHelper.write(dest, amountWithVat);
        }

        /**
         * Android calls this creator to rebuild product rows from a Parcel, including rows nested
         * in a document's list.
         */
        public static final Creator<OrmProductItem> CREATOR = new Creator<OrmProductItem>()
        {
            @Override
            public OrmProductItem createFromParcel(Parcel source)
            {
                return new OrmProductItem(source);
            }

            @Override
            public OrmProductItem[] newArray(int size)
            {
                return new OrmProductItem[size];
            }
        };

        public OrmProduct getProduct()
        {
            return product;
        }

        /**
         * Keeps the previous value, assigns the new one, then reports both under the column name.
         * Every reference setter below follows the same three steps.
         */
        public void setProduct(OrmProduct product)
        {
            OrmProduct oldProduct = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldProduct, product);
        }

        public OrmProductFeature getFeature()
        {
            return feature;
        }

        public void setFeature(OrmProductFeature feature)
        {
            OrmProductFeature oldFeature = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldFeature, feature);
        }

        public OrmProductUnit getUnit()
        {
            return unit;
        }

        public void setUnit(OrmProductUnit unit)
        {
            OrmProductUnit oldUnit = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldUnit, unit);
        }

        public OrmProductSeries getSeries()
        {
            return series;
        }

        public void setSeries(OrmProductSeries series)
        {
            OrmProductSeries oldSeries = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldSeries, series);
        }

        public OrmSerialNumber getSerialNumber()
        {
            return serialNumber;
        }

        public void setSerialNumber(OrmSerialNumber serialNumber)
        {
            OrmSerialNumber oldSerialNumber = this.serialNumber;
            this.serialNumber = serialNumber;
            notifyFieldChanged(FIELD_SERIAL_NUMBER, oldSerialNumber, serialNumber);
        }

        public OrmVatRate getVatRate()
        {
            return vatRate;
        }

        public void setVatRate(OrmVatRate vatRate)
        {
            OrmVatRate oldVatRate = this.vatRate;
            this.vatRate = vatRate;
            notifyFieldChanged(FIELD_VAT_RATE, oldVatRate, vatRate);
        }

        public OrmPriceType getPriceType()
        {
            return priceType;
        }

        public void setPriceType(OrmPriceType priceType)
        {
            OrmPriceType oldPriceType = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged(FIELD_PRICE_TYPE, oldPriceType, priceType);
        }

        public OrmWarehouse getWarehouse()
        {
            return warehouse;
        }

        public void setWarehouse(OrmWarehouse warehouse)
        {
            OrmWarehouse oldWarehouse = this.warehouse;
            this.warehouse = warehouse;
            notifyFieldChanged(FIELD_WAREHOUSE, oldWarehouse, warehouse);
        }

        public OrmOrganization getOrganization()
        {
            return organization;
        }

        public void setOrganization(OrmOrganization organization)
        {
            OrmOrganization oldOrganization = this.organization;
            this.organization = organization;
            notifyFieldChanged(FIELD_ORGANIZATION, oldOrganization, organization);
        }

        public OrmCurrencyNumber getPrice()
        {
            return price;
        }

        /**
         * Stores the trimmed price. trim is called on the argument, so a null argument throws. The
         * notification carries the argument as passed in, while the field holds the trimmed value.
         */
        public void setPrice(OrmCurrencyNumber price)
        {
            OrmCurrencyNumber old = this.price;
            this.price = price.trim();
            notifyFieldChanged(FIELD_PRICE, old, price);
        }

        public OrmDecimal getQuantity()
        {
            return quantity;
        }

        /**
         * Quantity is stored as given; unlike the money setters, it is not trimmed.
         */
        public void setQuantity(OrmDecimal quantity)
        {
            OrmDecimal old = this.quantity;
            this.quantity = quantity;
            notifyFieldChanged(FIELD_QUANTITY, old, quantity);
        }

        public OrmCurrencyNumber getAmount()
        {
            return amount;
        }

        /**
         * Uses the same trimming as setPrice. updateProductItemAmount calls this setter together
         * with the two VAT setters.
         */
        public void setAmount(OrmCurrencyNumber amount)
        {
            OrmCurrencyNumber old = this.amount;
            this.amount = amount.trim();
            notifyFieldChanged(FIELD_AMOUNT, old, amount);
        }

        public OrmCurrencyNumber getVatAmount()
        {
            return vatAmount;
        }

        /**
         * Trims like the other money setters; a null argument throws before the field changes.
         */
        public void setVatAmount(OrmCurrencyNumber vatAmount)
        {
            OrmCurrencyNumber old = this.vatAmount;
            this.vatAmount = vatAmount.trim();
            notifyFieldChanged(FIELD_VAT_AMOUNT, old, vatAmount);
        }

        public OrmCurrencyNumber getAmountWithVat()
        {
            return amountWithVat;
        }

        public void setAmountWithVat(OrmCurrencyNumber amountWithVat)
        {
            OrmCurrencyNumber old = this.amountWithVat;
            this.amountWithVat = amountWithVat.trim();
            notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, old, amountWithVat);
        }

        /**
         * Builds a display label starting with the product text, which is empty when there is no
         * product. Feature, serial number and article follow, each after a comma and only when
         * present; the article must also be non-empty. For example, a row with product, serial
         * number and article but no feature reads: product, serial number, article.
         */
        @Override
        public String toString()
        {
            String text = StringHelper.toString(getProduct(), "");
            if (feature != null)
                text += ", " + StringHelper.toString(feature);

            if (serialNumber != null)
                text += ", " + StringHelper.toString(serialNumber);

            if (product != null && product.getArticle() != null && !product.getArticle().isEmpty())
                text += ", " + StringHelper.toString(product.getArticle());

            return text;
        }
    }

    /**
     * One scanned package barcode row. Besides its catalog references, it keeps raw barcode, GTIN
     * and serial strings and two marking-check results. It becomes tied to a product row through
     * the inherited binding key: buildBindingKeys sets that key, and the find and remove helpers
     * compare it with OrmHelper.extractId of the product row.
     */
    @DatabaseTable(tableName = "receipt_of_products.package_barcode_item", daoClass = ReceiptOfProductsPackageBarcodeItemDao.class)
    public static class OrmPackageBarcodeItem extends OrmDocumentItem
    {
        public static final String FIELD_PRODUCT = "product";
        public static final String FIELD_FEATURE = "feature";
        public static final String FIELD_UNIT = "unit";
        public static final String FIELD_SERIES = "series";
        public static final String FIELD_BARCODE = "barcode";
        public static final String FIELD_GTIN = "gtin";
        public static final String FIELD_SERIAL = "serial";
        public static final String FIELD_IMC_PARAMS = "imc_params";
        public static final String FIELD_INFO_CHECK_RESULT = "info_check_result";

        /**
         * All four references on this row are indexed, unlike the product row, where only product
         * and series are.
         */
        @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProduct product;
        @DatabaseField(columnName = FIELD_FEATURE, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductFeature feature;
        @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductUnit unit;
        @DatabaseField(columnName = FIELD_SERIES, foreign = true, foreignAutoRefresh = true, index = true)
        private OrmProductSeries series;
        @DatabaseField(columnName = FIELD_BARCODE)
        private String barcode;
        @DatabaseField(columnName = FIELD_GTIN)
        private String gtin;
        @DatabaseField(columnName = FIELD_SERIAL)
        private String serial;
        /**
         * ImcParams and InfoCheckResult are objects, not column types, so the named persister
         * classes convert them to and from the stored column value.
         */
        @DatabaseField(columnName = FIELD_IMC_PARAMS, persisterClass = ImcParamsPersister.class)
        private ImcParams imcParams;
        @DatabaseField(columnName = FIELD_INFO_CHECK_RESULT, persisterClass = InfoCheckResultPersister.class)
        private InfoCheckResult infoCheckResult;

        public OrmPackageBarcodeItem()
        {
            // все аннотированные поля заполнять исходя из аннотаций
        }

        /**
         * Reads fields in the same order writeToParcel writes them: references first, then the
         * three strings, then the two check results.
         */
        public OrmPackageBarcodeItem(Parcel parcel)
        {
            super(parcel);

            product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
            series = ParcelableHelper.readParcelable(parcel, OrmProductSeries.class.getClassLoader());
            barcode = ParcelableHelper.readString(parcel);
            gtin = ParcelableHelper.readString(parcel);
            serial = ParcelableHelper.readString(parcel);
            imcParams = ParcelableHelper.readParcelable(parcel, ImcParams.class.getClassLoader());
            infoCheckResult = ParcelableHelper.readParcelable(parcel, InfoCheckResult.class.getClassLoader());
        }

        /**
         * Links package barcode rows to product rows that share product, feature and series.
         * Barcode rows are first bucketed by a key built from those three ids. Then each product
         * row whose product reports isMarking takes the first min(quantity, bucket size) rows of
         * its bucket. For example, quantity 3 with a bucket of 5 links the first 3, and quantity 3
         * with a bucket of 2 links both. Nothing happens when either list is null or empty.
         */
        public static void buildBindingKeys(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmCollection<OrmProductItem> productItemList)
        {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty() || productItemList == null || productItemList.isEmpty())
                return;

            // The key is the plain concatenation of the three string ids, each produced by
            // OrmHelper.extractStringId with "" as its second argument. For example, ids P1, F3
            // and S2 give "P1F3S2".
            TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> bindingKeyGenerator = (p, f, s) ->
                    OrmHelper.extractStringId(p, "") + OrmHelper.extractStringId(f, "") + OrmHelper.extractStringId(s, "");

            // Guava's ArrayListMultimap groups barcode rows by key and keeps list order within
            // each key; a null row gets the key "". The buckets it returns are live views, so
            // removals from a bucket change the multimap itself.
            ArrayListMultimap<String, OrmPackageBarcodeItem> indexMap = Utils.indexMutable(packageBarcodeItemList,
                    // генерирует ключ привязки для OrmPackageBarcodeItem
                    pbi -> pbi != null ? bindingKeyGenerator.apply(pbi.getProduct(), pbi.getFeature(), pbi.getSeries()) : "");

            // линкуем продуктаитемы и ОпАкаджбаркодеитемы
            for (OrmProductItem productItem : productItemList)
            {
                OrmProduct product = productItem.getProduct();
                // Rows without a product, or whose product does not report isMarking, take no
                // barcode rows.
                if (product == null || !product.isMarking())
                    continue;

                // продуктитем нашли ключ по нему ищем коллекцию ОпАкаджбаркодеитемов или продолжаем цикл
                String bindingKey = bindingKeyGenerator.apply(product, productItem.getFeature(), productItem.getSeries());
                // Multimap.get returns an empty list, never null, for a key with no rows, so the
                // emptiness check below is enough.
                List<OrmPackageBarcodeItem> foundPackageBarcodeItemList = indexMap.get(bindingKey);
                if (foundPackageBarcodeItemList.isEmpty()) // ничего не нашли
                    continue;

                // количество связей которое нам нужно сделать, исходя из количество продуктитемов и количества найденых ОпАкаджбаркодеитемов
                int hasLinkCount = Math.min(productItem.getQuantity().intValue(), foundPackageBarcodeItemList.size());

                // проставляем связи
                if (hasLinkCount > 0)
                {
                    // Linking starts at the front of the bucket, in the original list order.
                    // setBindingKey receives the product row, and findPackageBarcodeItemList later
                    // matches it through OrmHelper.extractId.
                    for (int i = 0; i < hasLinkCount; i++)
                        foundPackageBarcodeItemList.get(i).setBindingKey(productItem);

                    // все, что заполнили, удаляем из коллекции
                    Iterables.removeIf(foundPackageBarcodeItemList, (pbi) -> foundPackageBarcodeItemList.indexOf(pbi) < hasLinkCount);
                }
            }
        }

        /**
         * Returns true when the number of barcode rows bound to this product row is at least its
         * quantity. For quantity 3, three or more bound rows give true and two give false;
         * quantity zero is satisfied with none.
         */
        public static boolean isAllPackageBarcodeItemListed(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            OrmDecimal quantity = productItem.getQuantity();
            int actualQuantity = findPackageBarcodeItemList(packageBarcodeItemList, productItem).size();
            return quantity.compareTo(OrmDecimal.valueOf(actualQuantity)) <= 0;
        }

        /**
         * Keeps the rows whose binding key equals OrmHelper.extractId of the product row, in
         * collection order. Collections2.filter gives a filtered view, which is then wrapped in a
         * new OrmCollection. The input collection must be non-null.
         */
        public static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            return new OrmCollection<>(Collections2.filter(packageBarcodeItemList, pbi -> OrmHelper.extractId(productItem).equals(pbi.getBindingKey())));
        }

        /**
         * Takes the rows bound to productItem out of the given collection and returns them. A null
         * or empty input returns a new empty collection and changes nothing.
         */
        public static OrmCollection<OrmPackageBarcodeItem> removePackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem)
        {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty())
                return new OrmCollection<>();

            final OrmCollection<OrmPackageBarcodeItem> foundPackageBarcodeItemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
            if (!foundPackageBarcodeItemList.isEmpty())
                packageBarcodeItemList.removeAll(foundPackageBarcodeItemList);

            return foundPackageBarcodeItemList;
        }

        /**
         * Returns the bound row at a zero-based position in collection order, or null when fewer
         * rows are bound. With 2 bound rows, index 1 returns the second and index 2 returns null;
         * index must be non-negative.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, OrmProductItem productItem, int index)
        {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty())
                return null;

            final OrmCollection<OrmPackageBarcodeItem> foundPackageBarcodeItemList = findPackageBarcodeItemList(packageBarcodeItemList, productItem);
            return foundPackageBarcodeItemList.size() > index ? foundPackageBarcodeItemList.get(index) : null;
        }

        /**
         * Returns the first row whose GTIN and serial both equal those of the marking code.
         * Guava's Objects.equal treats two nulls as equal, so a code with null GTIN and serial
         * matches a row where both are null. Returns null for a null or empty list, a null code,
         * or no match.
         */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList, MarkingCode markingCode)
        {
            if (packageBarcodeItemList == null || packageBarcodeItemList.isEmpty() || markingCode == null)
                return null;

            if (packageBarcodeItemList != null)
                for (OrmPackageBarcodeItem pbi : packageBarcodeItemList)
                    if (Objects.equal(pbi.getGtin(), markingCode.getGtin()) && Objects.equal(pbi.getSerial(), markingCode.getSerial()))
                        return pbi;

            return null;
        }

        @Override
        public String getCanonicalPluralName()
        {
            // Localized names are read from string resources through the platform's Android
            // context.
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_receipt_of_products_package_barcode_item_plural);
        }

        @Override
        public String getCanonicalName()
        {
            return ElderenPlatform.instance().getContext()
                    .getString(R.string.document_receipt_of_products_package_barcode_item);
        }

        /**
         * The order of writes must mirror the Parcel constructor above. The three strings are
         * written without flags.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, series, flags);
            ParcelableHelper.write(dest, barcode);
            ParcelableHelper.write(dest, gtin);
            ParcelableHelper.write(dest, serial);
            ParcelableHelper.write(dest, imcParams, flags);
            ParcelableHelper.write(dest, infoCheckResult, flags);
        }

        /**
         * Android uses this creator to rebuild barcode rows, including those nested in a
         * document's list.
         */
        public static final Creator<OrmPackageBarcodeItem> CREATOR = new Creator<OrmPackageBarcodeItem>()
        {
            @Override
            public OrmPackageBarcodeItem createFromParcel(Parcel source)
            {
                return new OrmPackageBarcodeItem(source);
            }

            @Override
            public OrmPackageBarcodeItem[] newArray(int size)
            {
                return new OrmPackageBarcodeItem[size];
            }
        };

        public OrmProduct getProduct()
        {
            return product;
        }

        /**
         * Stores the new value and reports the old and new values under the column name. The
         * setters below follow the same pattern.
         */
        public void setProduct(OrmProduct product)
        {
            OrmProduct oldProduct = this.product;
            this.product = product;
            notifyFieldChanged(FIELD_PRODUCT, oldProduct, product);
        }

        public OrmProductFeature getFeature()
        {
            return feature;
        }

        public void setFeature(OrmProductFeature feature)
        {
            OrmProductFeature oldFeature = this.feature;
            this.feature = feature;
            notifyFieldChanged(FIELD_FEATURE, oldFeature, feature);
        }

        public OrmProductUnit getUnit()
        {
            return unit;
        }

        public void setUnit(OrmProductUnit unit)
        {
            OrmProductUnit oldUnit = this.unit;
            this.unit = unit;
            notifyFieldChanged(FIELD_UNIT, oldUnit, unit);
        }

        public OrmProductSeries getSeries()
        {
            return series;
        }

        public void setSeries(OrmProductSeries series)
        {
            OrmProductSeries oldSeries = this.series;
            this.series = series;
            notifyFieldChanged(FIELD_SERIES, oldSeries, series);
        }

        public String getBarcode()
        {
            return barcode;
        }

        /**
         * The barcode strings are stored exactly as given, with no trimming, unlike the money
         * setters on the product row.
         */
        public void setBarcode(String barcode)
        {
            String old = this.barcode;
            this.barcode = barcode;
            notifyFieldChanged(FIELD_BARCODE, old, barcode);
        }

        public String getGtin()
        {
            return gtin;
        }

        public void setGtin(String gtin)
        {
            String old = this.gtin;
            this.gtin = gtin;
            notifyFieldChanged(FIELD_GTIN, old, gtin);
        }

        public String getSerial()
        {
            return serial;
        }

        public void setSerial(String serial)
        {
            String old = this.serial;
            this.serial = serial;
            notifyFieldChanged(FIELD_SERIAL, old, serial);
        }

        public ImcParams getImcParams()
        {
            return imcParams;
        }

        public void setImcParams(ImcParams imcParams)
        {
            ImcParams old = this.imcParams;
            this.imcParams = imcParams;
            notifyFieldChanged(FIELD_IMC_PARAMS, old, imcParams);
        }

        public InfoCheckResult getInfoCheckResult()
        {
            return infoCheckResult;
        }

        public void setInfoCheckResult(InfoCheckResult infoCheckResult)
        {
            InfoCheckResult old = this.infoCheckResult;
            this.infoCheckResult = infoCheckResult;
            notifyFieldChanged(FIELD_INFO_CHECK_RESULT, old, infoCheckResult);
        }
    }

    /**
     * Header column names. FIELD_PRICE_TYPE also names the product row's price type column, which
     * refers to it from the nested class.
     */
    public static final String FIELD_INCOME_DOC_DATE = "income_doc_date";
    public static final String FIELD_INCOME_DOC_NUMBER = "income_doc_number";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_PARTNER = "partner";
    public static final String FIELD_CONTRACT = "contract";
    public static final String FIELD_PRICE_TYPE = "price_type";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_AMOUNT_INCLUDE_VAT = "amount_include_vat";
    public static final String FIELD_AMOUNT = "amount";

    @DatabaseField(columnName = FIELD_INCOME_DOC_DATE)
    private DateTime incomeDocDate;
    @DatabaseField(columnName = FIELD_INCOME_DOC_NUMBER)
    private String incomeDocNumber;
    @DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartner partner;
    @DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmPartnerContract contract;
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;
    @DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;
    /**
     * Being a primitive, this flag defaults to false and is never null.
     */
    @DatabaseField(columnName = FIELD_AMOUNT_INCLUDE_VAT)
    private boolean amountIncludeVat;
    /**
     * Stored total of the document. Nothing in this class recomputes it from the rows, so it
     * changes only through setAmount or when it is loaded.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    /**
     * Child rows are held outside the header's own columns. These fields stay null until a getter
     * loads them or a setter assigns them.
     */
    @DatabaseRelation(relationClass = OrmReceiptOfProducts.OrmProductItem.class, persist = true)
    private OrmCollection<OrmReceiptOfProducts.OrmProductItem> productItemList;
    @DatabaseRelation(relationClass = OrmReceiptOfProducts.OrmPackageBarcodeItem.class, persist = true)
    private OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList;


    public OrmReceiptOfProducts()
    {
        // все аннотированные поля заполнять исходя из аннотаций
    }

    /**
     * Reads the header in the same order writeToParcel writes it. The two child lists come last
     * and are read with this document passed to ParcelableHelper.
     */
    public OrmReceiptOfProducts(Parcel parcel)
    {
        super(parcel);

        incomeDocDate = ParcelableHelper.readDate(parcel);
        incomeDocNumber = ParcelableHelper.readString(parcel);
        organization = ParcelableHelper.readParcelable(parcel, OrmOrganization.class.getClassLoader());
        partner = ParcelableHelper.readParcelable(parcel, OrmPartner.class.getClassLoader());
        contract = ParcelableHelper.readParcelable(parcel, OrmPartnerContract.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(parcel, OrmPriceType.class.getClassLoader());
        currency = ParcelableHelper.readParcelable(parcel, OrmCurrency.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        amountIncludeVat = ParcelableHelper.readBoolean(parcel);
        amount = ParcelableHelper.readCurrency(parcel);
        productItemList = ParcelableHelper.readParcelableList(parcel, OrmProductItem.class.getClassLoader(), this);
        packageBarcodeItemList = ParcelableHelper.readParcelableList(parcel, OrmPackageBarcodeItem.class.getClassLoader(), this);
    }

    /**
     * Writes the list fields as they stand, without calling the lazy getters, so rows that were
     * never loaded are not fetched here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, incomeDocDate);
        ParcelableHelper.write(dest, incomeDocNumber);
        ParcelableHelper.write(dest, organization, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, contract, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, currency, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, amountIncludeVat);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, productItemList, flags);
        ParcelableHelper.write(dest, packageBarcodeItemList, flags);
    }

    public static final Parcelable.Creator<OrmReceiptOfProducts> CREATOR = new Parcelable.Creator<OrmReceiptOfProducts>()
    {
        @Override
        public OrmReceiptOfProducts createFromParcel(Parcel source)
        {
            return new OrmReceiptOfProducts(source);
        }

        @Override
        public OrmReceiptOfProducts[] newArray(int size)
        {
            return new OrmReceiptOfProducts[size];
        }
    };

    public DateTime getIncomeDocDate()
    {
        return incomeDocDate;
    }

    /**
     * Like every header setter below, records the old value, assigns the new one, then notifies
     * under the column name.
     */
    public void setIncomeDocDate(DateTime incomeDocDate)
    {
        DateTime old = this.incomeDocDate;
        this.incomeDocDate = incomeDocDate;
        notifyFieldChanged(FIELD_INCOME_DOC_DATE, old, incomeDocDate);
    }

    public String getIncomeDocNumber()
    {
        return incomeDocNumber;
    }

    public void setIncomeDocNumber(String incomeDocNumber)
    {
        String old = this.incomeDocNumber;
        this.incomeDocNumber = incomeDocNumber;
        notifyFieldChanged(FIELD_INCOME_DOC_NUMBER, old, incomeDocNumber);
    }

    public OrmOrganization getOrganization()
    {
        return organization;
    }

    public void setOrganization(OrmOrganization organization)
    {
        OrmOrganization old = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, old, organization);
    }

    public OrmPartner getPartner()
    {
        return partner;
    }

    public void setPartner(OrmPartner partner)
    {
        OrmPartner old = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, old, partner);
    }

    public OrmPartnerContract getContract()
    {
        return contract;
    }

    public void setContract(OrmPartnerContract contract)
    {
        OrmPartnerContract old = this.contract;
        this.contract = contract;
        notifyFieldChanged(FIELD_CONTRACT, old, contract);
    }

    public OrmPriceType getPriceType()
    {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType)
    {
        OrmPriceType old = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, old, priceType);
    }

    public OrmCurrency getCurrency()
    {
        return currency;
    }

    public void setCurrency(OrmCurrency currency)
    {
        OrmCurrency old = this.currency;
        this.currency = currency;
        notifyFieldChanged(FIELD_CURRENCY, old, currency);
    }

    public OrmWarehouse getWarehouse()
    {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse)
    {
        OrmWarehouse old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, old, warehouse);
    }

    public boolean isAmountIncludeVat()
    {
        return amountIncludeVat;
    }

    /**
     * Changing this flag does not touch the rows. Amounts stored on them stay as they were until
     * recomputed, for example by updateProductItemAmount.
     */
    public void setAmountIncludeVat(boolean amountIncludeVat)
    {
        boolean old = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged(FIELD_AMOUNT_INCLUDE_VAT, old, amountIncludeVat);
    }

    public OrmCurrencyNumber getAmount()
    {
        return amount;
    }

    /**
     * Stores the trimmed total, so a null argument throws. The notification carries the argument
     * as passed in.
     */
    public void setAmount(OrmCurrencyNumber amount)
    {
        OrmCurrencyNumber old = this.amount;
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, old, amount);
    }

    /**
     * Loads the rows of a saved document on the first call. On an SQL failure the stack trace is
     * printed and an empty collection is returned without being kept, so the next call queries again.
     * Never returns null. A document without an id gets an empty collection that is kept.
     */
    public OrmCollection<OrmProductItem> getProductItemList()
    {
        if (productItemList == null && getId() != null)
            try
            {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmProductItem.class);
                List<OrmProductItem> list = dao.queryByObject(this);
                productItemList = new OrmCollection<>(list);
            } catch (SQLException e)
            {
                e.printStackTrace();
                return new OrmCollection<>();
            }

        if (productItemList == null)
            productItemList = new OrmCollection<>();
        return productItemList;
    }

    /**
     * Replaces the cached list without a change notification. Passing null makes the next getter
     * call query the database again, provided the document has an id.
     */
    public void setProductItemList(OrmCollection<OrmProductItem> productItemList)
    {
        this.productItemList = productItemList;
    }

    /**
     * Uses the same lazy loading as getProductItemList. The list is queried once for a document
     * with an id, is not cached after an SQL failure, and is never null.
     */
    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList()
    {
        if (packageBarcodeItemList == null && getId() != null)
            try
            {
                DocumentItemDao dao = ProjectHelper.instance().getDao(OrmPackageBarcodeItem.class);
                List<OrmReceiptOfProducts.OrmPackageBarcodeItem> list = dao.queryByObject(this);
                packageBarcodeItemList = new OrmCollection<>(list);
            } catch (SQLException e)
            {
                e.printStackTrace();
                return new OrmCollection<>();
            }

        if (packageBarcodeItemList == null)
            packageBarcodeItemList = new OrmCollection<>();
        return packageBarcodeItemList;
    }

    /**
     * Replaces the cached barcode rows without a notification. A null value sends the next getter
     * call back to the DAO.
     */
    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList)
    {
        this.packageBarcodeItemList = packageBarcodeItemList;
    }


    /**
     * Both document names come from string resources looked up through the platform's Android
     * context.
     */
    @Override
    public String getCanonicalName()
    {
        return ElderenPlatform.instance().getContext().getString(R.string.document_receipt_of_products);
    }

    @Override
    public String getCanonicalPluralName()
    {
        return ElderenPlatform.instance().getContext().getString(R.string.document_receipt_of_products_plural);
    }
}
