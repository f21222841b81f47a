/*
 * Holds one goods line of a document (product, feature, unit, series, serial number, price,
 * quantity, discounts and VAT) and computes its money values. The static fetch methods derive
 * every total from price, quantity, the two discount percents and the VAT rate. They never read
 * the stored amount fields back, so those fields only change when updateProductItemAmount writes
 * them. The list overloads add up the per-item results. The finder methods pick items out of a
 * collection by product attributes or by a barcode binding key, and the Parcel constructor and
 * writeToParcel move every field in one shared order.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@ModelConfig(persist = false)
public class ProductItem extends OrmModel {
    /**
     * Column names, also passed as the field key to notifyFieldChanged by each setter, so a rename
     * changes both the stored column and the key that change listeners receive.
     */
    public final static String FIELD_PRODUCT = "product";
    public final static String FIELD_PARTNER = "partner";
    public final static String FIELD_FEATURE = "feature";
    public final static String FIELD_WAREHOUSE = "warehouse";
    public final static String FIELD_PRICE = "price";
    public final static String FIELD_QUANTITY = "quantity";
    public final static String FIELD_AMOUNT = "amount";
    public final static String FIELD_PRICE_TYPE = "price_type";
    public final static String FIELD_MANUAL_DISCOUNT_PERCENT = "manual_discount_percent";
    public final static String FIELD_MANUAL_DISCOUNT_AMOUNT = "manual_discount_amount";
    public final static String FIELD_AUTO_DISCOUNT_PERCENT = "auto_discount_percent";
    public final static String FIELD_AUTO_DISCOUNT_AMOUNT = "auto_discount_amount";
    public final static String FIELD_SERIAL_NUMBER = "serial_number";
    public final static String FIELD_TAXATION_TYPE = "taxation_type";
    public final static String FIELD_VAT_RATE = "vat_rate";
    public final static String FIELD_VAT_AMOUNT = "vat_amount";
    public final static String FIELD_AMOUNT_WITH_VAT = "amount_with_vat";
    public final static String FIELD_CHECKED_QUANTITY = "checked_quantity";
    public final static String FIELD_SERIES = "series";
    public final static String FIELD_UNIT = "unit";
    public final static String FIELD_CUSTOMER_ORDER = "customer_order";

    /**
     * References to catalog, document and enum models; foreignAutoRefresh loads the referenced
     * object when the item is read. Product and series also carry an index.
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
    @DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;
    @DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;
    @DatabaseField(columnName = FIELD_CUSTOMER_ORDER, foreign = true, foreignAutoRefresh = true)
    private OrmCustomerOrder customerOrder;
    @DatabaseField(columnName = FIELD_TAXATION_TYPE)
    private OrmTaxationType taxationType;
    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;
    /**
     * Numeric fields start at ZERO rather than null, so the fetch methods can multiply and add on
     * a freshly constructed item without null checks.
     */
    @DatabaseField(columnName = FIELD_PRICE)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_QUANTITY)
    private OrmDecimal quantity = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_CHECKED_QUANTITY)
    private OrmDecimal checkedQuantity = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_PERCENT)
    private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_AMOUNT)
    private OrmCurrencyNumber manualDiscountAmount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_PERCENT)
    private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;
    @DatabaseField(columnName = FIELD_AUTO_DISCOUNT_AMOUNT)
    private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;
    /**
     * Stored results written by updateProductItemAmount; nothing in this class recomputes them on
     * its own when price, quantity, percents or rate change.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_VAT_AMOUNT)
    private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;
    @DatabaseField(columnName = FIELD_AMOUNT_WITH_VAT)
    private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

    /**
     * Empty constructor that keeps the field defaults above.
     */
    public ProductItem() {}

    @SuppressWarnings({"WrongConstant", "unused"})
    public ProductItem(Parcel in) {
        super(in);
        product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
        feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
        unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
        series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
        serialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
        priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
        partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
        customerOrder = ParcelableHelper.readParcelable(in, OrmCustomerOrder.class.getClassLoader());
        taxationType = ParcelableHelper.readParcelable(in, OrmTaxationType.class.getClassLoader());
        vatRate = ParcelableHelper.readParcelable(in, OrmVatRate.class.getClassLoader());
        price = ParcelableHelper.readCurrency(in);
        quantity = ParcelableHelper.readDecimal(in);
        checkedQuantity = ParcelableHelper.readDecimal(in);
        manualDiscountPercent = ParcelableHelper.readDecimal(in);
        manualDiscountAmount = ParcelableHelper.readCurrency(in);
        autoDiscountPercent = ParcelableHelper.readDecimal(in);
        autoDiscountAmount = ParcelableHelper.readCurrency(in);
        amount = ParcelableHelper.readCurrency(in);
        vatAmount = ParcelableHelper.readCurrency(in);
        amountWithVat = ParcelableHelper.readCurrency(in);
    }

    /**
     * Sums price times quantity over all items; a null or empty list gives ZERO.
     */
    public static OrmCurrencyNumber fetchAmountWithoutDiscount(List<ProductItem> productItems) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        if (productItems != null && !productItems.isEmpty()) {
            for (ProductItem product : productItems) {
                result = result.add(fetchAmountWithoutDiscount(product));
            }
        }
        return result;
    }

    /**
     * Gross line value before discounts, e.g. price 50 and quantity 2 give 100. Price and quantity
     * must be non-null.
     */
    public static OrmCurrencyNumber fetchAmountWithoutDiscount(ProductItem productItem) {
        return productItem.getPrice().multiply(productItem.getQuantity());
    }

    /**
     * Total discount over all items; a null or empty list gives ZERO.
     */
    public static OrmCurrencyNumber fetchDiscount(List<ProductItem> productItems) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        if (productItems != null && !productItems.isEmpty()) {
            for (ProductItem product : productItems) {
                result = result.add(fetchDiscount(product));
            }
        }
        return result;
    }

    /**
     * Multiplies the gross value by each percent field as stored and adds the two products. For
     * example, price 50, quantity 2, manual 0.1 and auto 0.05 give 100*0.1 + 100*0.05 = 15.
     */
    public static OrmCurrencyNumber fetchDiscount(ProductItem productItem) {
        OrmCurrencyNumber amount = fetchAmountWithoutDiscount(productItem);
        return OrmCurrencyNumber.ZERO
                .add(amount.multiply(productItem.manualDiscountPercent))
                .add(amount.multiply(productItem.autoDiscountPercent));
    }

    /**
     * Sums the discounted amount of each item; a null or empty list gives ZERO.
     */
    public static OrmCurrencyNumber fetchAmount(List<ProductItem> productItems) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        if (productItems != null && !productItems.isEmpty()) {
            for (ProductItem product : productItems) {
                result = result.add(fetchAmount(product));
            }
        }
        return result;
    }

    /**
     * Gross value minus discount. With the numbers above, 100 - 15 = 85.
     */
    public static OrmCurrencyNumber fetchAmount(ProductItem productItem) {
        return fetchAmountWithoutDiscount(productItem).subtract(fetchDiscount(productItem));
    }

    /**
     * Adds each item's VAT; items without a rate add ZERO. A null or empty list gives ZERO.
     */
    public static OrmCurrencyNumber fetchVatAmount(List<ProductItem> productItems, boolean vatIncluded) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        if (productItems != null && !productItems.isEmpty()) {
            for (ProductItem product : productItems) {
                result = result.add(fetchVatAmount(product, vatIncluded));
            }
        }
        return result;
    }

    /**
     * Returns ZERO when the item has no VAT rate. Otherwise passes the discounted amount, the
     * vatIncluded flag and the rate to VatRateHelper, which decides whether VAT is taken from
     * inside the amount or added on top.
     */
    public static OrmCurrencyNumber fetchVatAmount(ProductItem productItem, boolean vatIncluded) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        OrmVatRate vatRate = productItem.getVatRate();
        if (vatRate != null) {
            result = VatRateHelper.calcVatAmount(fetchAmount(productItem), vatIncluded, vatRate);
        }
        return result;
    }

    /**
     * Groups VAT by rate. The LinkedHashMap keeps rates in the order they first appear in the
     * list, and items without a rate are left out of the map. The list is iterated directly,
     * without the null check the other list overloads make.
     */
    public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<ProductItem> productItems,
                                                                          boolean vatIncluded) {
        Map<OrmVatRate, OrmCurrencyNumber> result = new LinkedHashMap<>();
        for (ProductItem productItem : productItems) {
            OrmVatRate vatRate = productItem.getVatRate();
            if (vatRate != null) {
                // Starts a rate's running total at ZERO the first time that rate is seen, then
                // adds this item's VAT and stores the new total back under the rate.
                OrmCurrencyNumber vatAmountGroup = Utils.firstNonNull(result.get(vatRate), OrmCurrencyNumber.ZERO);
                vatAmountGroup = vatAmountGroup.add(fetchVatAmount(productItem, vatIncluded));
                result.put(vatRate, vatAmountGroup);
            }
        }
        return result;
    }

    /**
     * Sums each item's amount with VAT; a null or empty list gives ZERO.
     */
    public static OrmCurrencyNumber fetchAmountWithVat(List<ProductItem> productItems, boolean vatIncluded) {
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        if (productItems != null && !productItems.isEmpty()) {
            for (ProductItem product : productItems) {
                result = result.add(fetchAmountWithVat(product, vatIncluded));
            }
        }
        return result;
    }

    /**
     * Begins from the discounted amount and leaves it unchanged when there is no VAT rate;
     * otherwise VatRateHelper adjusts it according to vatIncluded.
     */
    public static OrmCurrencyNumber fetchAmountWithVat(ProductItem productItem, boolean vatIncluded) {
        OrmCurrencyNumber result = fetchAmount(productItem);
        OrmVatRate vatRate = productItem.getVatRate();
        if (vatRate != null) {
            result = VatRateHelper.calcAmountWithVat(result, vatIncluded, vatRate);
        }
        return result;
    }

    /**
     * Recomputes and stores the amount fields of every item in the list.
     */
    public static void updateProductItemAmount(List<ProductItem> productItems, boolean vatIncluded) {
        for (ProductItem p : productItems) {
            updateProductItemAmount(p, vatIncluded);
        }
    }

    /**
     * Writes all five derived fields from the current price, quantity, percents and rate. Each
     * value is recomputed by a fetch method rather than taken from a field set earlier in this
     * method, so the order of these calls does not change the results. Each setter also fires a
     * change notification.
     */
    public static void updateProductItemAmount(ProductItem productItem, boolean vatIncluded) {
        productItem.setManualDiscountAmount(fetchAmountWithoutDiscount(productItem).multiply(productItem.getManualDiscountPercent()));
        productItem.setAutoDiscountAmount(fetchAmountWithoutDiscount(productItem).multiply(productItem.getAutoDiscountPercent()));
        productItem.setAmount(fetchAmount(productItem));

        productItem.setVatAmount(fetchVatAmount(productItem, vatIncluded));
        productItem.setAmountWithVat(fetchAmountWithVat(productItem, vatIncluded));
    }

    /**
     * Unit price after spreading the total discount over the quantity. With price 50, quantity 2
     * and discount 15 this gives 50 - 15/2 = 42.5. The quantity is used as the divisor.
     */
    public static OrmCurrencyNumber fetchPriceWithDiscount(ProductItem productItem) {
        return productItem.price.subtract(fetchDiscount(productItem).divide(productItem.quantity));
    }

    /**
     * Looks up by product, feature and unit only. It delegates with a null serial number, so for
     * products that use serial numbers only items whose serial number hashes like null can match.
     */
    public static ProductItem findProductItem(OrmCollection<ProductItem> productItems,
                                              OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        if (productItems == null || productItems.isEmpty()) {
            return null;
        }
        return findProductItem(productItems, product, feature, unit, null);
    }

    // Returns the most recently updated matching item.
    public static ProductItem findProductItem(OrmCollection<ProductItem> productItems,
                                              OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        // Returns null at once for a null or empty collection.
        if (productItems == null || productItems.isEmpty()) {
            return null;
        }
        ProductItem result = null;
        DateTime dt = null;
        // Walks the collection's update map, which pairs each item with a DateTime. A matching
        // item replaces the current result only when its time is strictly later, so on equal times
        // the first match seen is kept.
        for (Map.Entry<ProductItem, DateTime> entry : productItems.getUpdateMap().entrySet()) {
            ProductItem p = entry.getKey();
            DateTime currentDt = entry.getValue();
            if (p != null && p.getProduct() != null) {
                // Items are matched by comparing hashCode values, not by equals. The product must
                // be non-null because its hashCode is called.
                boolean success = product.hashCode() == p.getProduct().hashCode();
                // Feature and unit are compared only when both the argument and the item have one,
                // so a null on either side counts as a match.
                if (success && feature != null && p.getFeature() != null) {
                    success = feature.hashCode() == p.getFeature().hashCode();
                }
                if (success && unit != null && p.getUnit() != null) {
                    success = unit.hashCode() == p.getUnit().hashCode();
                }
                // The serial number is compared only for products flagged to use serial numbers.
                // Objects.hashCode gives 0 for null, so a null argument matches items whose serial
                // number is null.
                if (success && product.isUseSerialNumbers()) {
                    success = Objects.hashCode(serialNumber) == Objects.hashCode(p.getSerialNumber());
                }
                if (success) {
                    if (dt == null || currentDt.isAfter(dt)) {
                        dt = currentDt;
                        result = p;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds an item by its id instead of its product attributes. Returns the first item in
     * iteration order whose id equals the barcode item's binding key, or null when the collection
     * is null or empty, the barcode item is null, or nothing matches.
     */
    public static ProductItem findProductItem(OrmCollection<ProductItem> productItems, PackageBarcodeItem packagedBarcodeItem) {
        if (productItems == null || productItems.isEmpty()) {
            return null;
        } else if (packagedBarcodeItem == null) {
            return null;
        }

        for (ProductItem item : productItems) {
            if (item != null && Objects.equal(item.getId(), packagedBarcodeItem.getBindingKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Collects every matching item rather than one, using the same hashCode rules as
     * findProductItem, with series added as a criterion. Items with no product are skipped, and
     * the input collection is iterated directly.
     */
    public static OrmCollection<ProductItem> findProductItemList(OrmCollection<ProductItem> productItems,
                                                                 OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmProductSeries series, OrmSerialNumber serialNumber) {
        OrmCollection<ProductItem> result = new OrmCollection<>();
        for (ProductItem p : productItems) {
            if (p.getProduct() != null) {
                boolean success = product.hashCode() == p.getProduct().hashCode();
                if (success && feature != null && p.getFeature() != null) {
                    success = feature.hashCode() == p.getFeature().hashCode();
                }
                if (success && unit != null && p.getUnit() != null) {
                    success = unit.hashCode() == p.getUnit().hashCode();
                }
                if (success) {
                    // Unlike feature and unit, series is always compared, so a null series
                    // argument only matches items whose series also hashes as null.
                    success = Objects.hashCode(series) == Objects.hashCode(p.getSeries());
                }
                if (success && product.isUseSerialNumbers()) {
                    success = Objects.hashCode(serialNumber) == Objects.hashCode(p.getSerialNumber());
                }
                if (success) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, product, flags);
        ParcelableHelper.write(dest, feature, flags);
        ParcelableHelper.write(dest, unit, flags);
        ParcelableHelper.write(dest, series, flags);
        ParcelableHelper.write(dest, serialNumber, flags);
        ParcelableHelper.write(dest, priceType, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, partner, flags);
        ParcelableHelper.write(dest, customerOrder, flags);
        ParcelableHelper.write(dest, taxationType, flags);
        ParcelableHelper.write(dest, vatRate, flags);
        ParcelableHelper.write(dest, price);
        ParcelableHelper.write(dest, quantity);
        ParcelableHelper.write(dest, checkedQuantity);
        ParcelableHelper.write(dest, manualDiscountPercent);
        ParcelableHelper.write(dest, manualDiscountAmount);
        ParcelableHelper.write(dest, autoDiscountPercent);
        ParcelableHelper.write(dest, autoDiscountAmount);
        ParcelableHelper.write(dest, amount);
        ParcelableHelper.write(dest, vatAmount);
        ParcelableHelper.write(dest, amountWithVat);
    }

    public OrmProduct getProduct() {
        return product;
    }

    /**
     * Each setter keeps the previous value and calls notifyFieldChanged with the column name, the
     * old value and the new value after assigning.
     */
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

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        OrmPriceType oldValue = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse oldValue = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, oldValue, warehouse);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        OrmPartner oldValue = this.partner;
        this.partner = partner;
        notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
    }

    public OrmCustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(OrmCustomerOrder customerOrder) {
        OrmCustomerOrder oldValue = this.customerOrder;
        this.customerOrder = customerOrder;
        notifyFieldChanged(FIELD_CUSTOMER_ORDER, oldValue, customerOrder);
    }

    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    public void setTaxationType(OrmTaxationType taxationType) {
        OrmTaxationType oldValue = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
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

    public OrmSerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(OrmSerialNumber serialNumber) {
        OrmSerialNumber oldValue = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    /**
     * Stores price.trim(), so the argument must not be null. Unlike the discount and amount
     * setters below, this one passes the trimmed stored value to the notification.
     */
    public void setPrice(OrmCurrencyNumber price) {
        OrmCurrencyNumber oldValue = this.price;
        this.price = price.trim();
        notifyFieldChanged(FIELD_PRICE, oldValue, this.price);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal oldValue = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
    }

    public OrmDecimal getCheckedQuantity() {
        return checkedQuantity;
    }

    public void setCheckedQuantity(OrmDecimal checkedQuantity) {
        OrmDecimal oldValue = this.checkedQuantity;
        this.checkedQuantity = checkedQuantity;
        notifyFieldChanged(FIELD_CHECKED_QUANTITY, oldValue, checkedQuantity);
    }

    /**
     * True when quantity and checked quantity compare equal. Both fields start at ZERO, so a new
     * item counts as checked until a quantity is set.
     */
    @SuppressWarnings("all")
    public boolean isChecked() {
        return quantity.compareTo(checkedQuantity) == 0;
    }

    public OrmDecimal getManualDiscountPercent() {
        return manualDiscountPercent;
    }

    public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
        OrmDecimal oldValue = this.manualDiscountPercent;
        this.manualDiscountPercent = manualDiscountPercent;
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_PERCENT, oldValue, manualDiscountPercent);
    }

    public OrmCurrencyNumber getManualDiscountAmount() {
        return manualDiscountAmount;
    }

    /**
     * Stores the trimmed value but passes the argument as given to the notification. The amount,
     * auto discount and VAT setters below do the same.
     */
    public void setManualDiscountAmount(OrmCurrencyNumber manualDiscountAmount) {
        OrmCurrencyNumber oldValue = this.manualDiscountAmount;
        this.manualDiscountAmount = manualDiscountAmount.trim();
        notifyFieldChanged(FIELD_MANUAL_DISCOUNT_AMOUNT, oldValue, manualDiscountAmount);
    }

    public OrmDecimal getAutoDiscountPercent() {
        return autoDiscountPercent;
    }

    public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
        OrmDecimal oldValue = this.autoDiscountPercent;
        this.autoDiscountPercent = autoDiscountPercent;
        notifyFieldChanged(FIELD_AUTO_DISCOUNT_PERCENT, oldValue, autoDiscountPercent);
    }

    public OrmCurrencyNumber getAutoDiscountAmount() {
        return autoDiscountAmount;
    }

    public void setAutoDiscountAmount(OrmCurrencyNumber autoDiscountAmount) {
        OrmCurrencyNumber oldValue = this.autoDiscountAmount;
        this.autoDiscountAmount = autoDiscountAmount.trim();
        notifyFieldChanged(FIELD_AUTO_DISCOUNT_AMOUNT, oldValue, autoDiscountAmount);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        OrmCurrencyNumber oldValue = this.amount;
        this.amount = amount.trim();
        notifyFieldChanged(FIELD_AMOUNT, oldValue, amount);
    }

    public OrmCurrencyNumber getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(OrmCurrencyNumber vatAmount) {
        OrmCurrencyNumber oldValue = this.vatAmount;
        this.vatAmount = vatAmount.trim();
        notifyFieldChanged(FIELD_VAT_AMOUNT, oldValue, vatAmount);
    }

    public OrmCurrencyNumber getAmountWithVat() {
        return amountWithVat;
    }

    public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
        OrmCurrencyNumber oldValue = this.amountWithVat;
        this.amountWithVat = amountWithVat.trim();
        notifyFieldChanged(FIELD_AMOUNT_WITH_VAT, oldValue, amountWithVat);
    }

    @Override
    public String toString() {
        // Product text, then the feature and serial number, each after a comma and a space and
        // only when it is non-null.
        String result = StringHelper.toString(getProduct(), "");
        if (feature != null) {
            result += ", ";
            result += StringHelper.toString(feature);
        }
        if (serialNumber != null) {
            result += ", ";
            result += StringHelper.toString(serialNumber);
        }
        return result;
    }

    @Override
    public String getCanonicalName() {
        // Display name read from string resources through the platform's context.
        return ElderenPlatform.instance().getContext().getString(R.string.model_product_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_product_item_plural);
    }

    /**
     * Parcelable factory that rebuilds items through the Parcel constructor and allocates typed
     * arrays.
     */
    public static final Parcelable.Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel source) {
            return new ProductItem(source);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };
}
