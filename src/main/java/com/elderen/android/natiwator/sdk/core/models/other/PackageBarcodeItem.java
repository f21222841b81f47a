/*
 * Describes one scanned package barcode and binds it to the product line it belongs to. Each
 * barcode carries a product, feature, unit and series, plus its barcode text, GTIN and serial, a
 * checked flag, a line number and a binding key. buildBindingKeys groups the barcodes by product,
 * feature and series. It then stamps each matching barcode with the id of a marked product line,
 * taking up to that line's quantity. The find, remove and isAll helpers select barcodes whose
 * binding key equals a line's id, for either ProductItem or customer-order product lines. Every
 * setter passes the old and new value to notifyFieldChanged, and the Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.function.TriFunction;

@ModelConfig(persist = false)
public class PackageBarcodeItem extends OrmModel {

    /**
     * These names are the column names in the DatabaseField annotations and also the keys passed
     * to notifyFieldChanged by the setters, so renaming one changes both.
     */
    public static final String FIELD_LINE_NUMBER = "line_number";
    public static final String FIELD_BINDING_KEY = "binding_key";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_GTIN = "gtin";
    public static final String FIELD_SERIAL = "serial";
    public static final String FIELD_CHECKED = "checked";

    /**
     * Rebuilds an item through the Parcel constructor, which must consume fields in the order
     * writeToParcel produced them.
     */
    public static final Parcelable.Creator<PackageBarcodeItem> CREATOR = new Parcelable.Creator<PackageBarcodeItem>() {
        public PackageBarcodeItem createFromParcel(Parcel in) {
            return new PackageBarcodeItem(in);
        }

        public PackageBarcodeItem[] newArray(int size) {
            return new PackageBarcodeItem[size];
        }
    };

    @DatabaseField(columnName = FIELD_LINE_NUMBER)
    @Property(standart = true)
    private long lineNumber;

    /**
     * Holds the id of the product line this barcode is bound to; the find helpers match on it, and
     * buildBindingKeys fills it only for marked products.
     */
    @DatabaseField(columnName = FIELD_BINDING_KEY, dataType = DataType.UUID)
    private UUID bindingKey;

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

    @DatabaseField(columnName = FIELD_CHECKED)
    private boolean checked;

    public PackageBarcodeItem() {
        super();
    }

    /**
     * Reads the superclass state first, then each field in exactly the order writeToParcel writes
     * them; reordering either side corrupts every later field.
     */
    public PackageBarcodeItem(Parcel parcel) {
        super(parcel);
        this.lineNumber = ParcelableHelper.readLong(parcel);
        this.bindingKey = ParcelableHelper.readUuid(parcel);
        this.product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
        this.feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
        this.unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        this.series = ParcelableHelper.readParcelable(parcel, OrmProductSeries.class.getClassLoader());
        this.barcode = ParcelableHelper.readString(parcel);
        this.gtin = ParcelableHelper.readString(parcel);
        this.serial = ParcelableHelper.readString(parcel);
        this.checked = ParcelableHelper.readBoolean(parcel);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The superclass state goes first so the Parcel constructor's super(parcel) call reads it
        // back before the field sequence below.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.lineNumber);
        ParcelableHelper.write(dest, this.bindingKey);
        ParcelableHelper.write(dest, this.product, flags);
        ParcelableHelper.write(dest, this.feature, flags);
        ParcelableHelper.write(dest, this.unit, flags);
        ParcelableHelper.write(dest, this.series, flags);
        ParcelableHelper.write(dest, this.barcode);
        ParcelableHelper.write(dest, this.gtin);
        ParcelableHelper.write(dest, this.serial);
        ParcelableHelper.write(dest, this.checked);
    }

    /**
     * Binds barcodes to product lines by shared product, feature and series: each marked line
     * claims up to its integer quantity of the not-yet-claimed barcodes with the same key, in list
     * order. Existing binding keys are overwritten only for the barcodes claimed, and lines are
     * served in iteration order, so an earlier line with the same key takes the first barcodes.
     * Does nothing if either collection is null or empty.
     */
    public static void buildBindingKeys(final OrmCollection<PackageBarcodeItem> barcodeItems, final OrmCollection<ProductItem> productItems) {

        if (barcodeItems == null || barcodeItems.isEmpty() || productItems == null || productItems.isEmpty()) {
            return;
        }

        // Builds the grouping key by concatenating the string ids of product, feature and series,
        // with an empty string for each one extractStringId cannot supply, so a barcode and a line
        // without a series still match on product and feature alone.
        final TriFunction<OrmProduct, OrmProductFeature, OrmProductSeries, String> hashFunction =
                (product, feature, series) -> {
                    return OrmHelper.extractStringId(product, StringUtils.EMPTY)
                            + OrmHelper.extractStringId(feature, StringUtils.EMPTY)
                            + OrmHelper.extractStringId(series, StringUtils.EMPTY);
                };

        // Groups the barcodes by that key into a multimap whose per-key lists keep collection
        // order; null entries are grouped under the empty key.
        final ArrayListMultimap<String, PackageBarcodeItem> preparedProductBarcodesIndexed = Utils.indexMutable(barcodeItems, input -> {
            if (input != null) {
                return hashFunction.apply(input.getProduct(), input.getFeature(), input.getSeries());
            }
            return StringUtils.EMPTY;
        });

        for (ProductItem productItem: productItems) {
            OrmProduct product = productItem.getProduct();
            // Only lines with a non-null product flagged as marking get barcodes; all other lines
            // are left without bindings.
            if (product == null || !product.isMarking()) {
                continue;
            }

            //найти ШК

            final String requiredHash = hashFunction.apply(product, productItem.getFeature(), productItem.getSeries());
            // Guava's multimap get returns a live list, empty when the key is absent, so removals
            // from it below also shrink the index seen by later lines.
            final List<PackageBarcodeItem> barcodeItemList = preparedProductBarcodesIndexed.get(requiredHash);
            if (barcodeItemList.isEmpty()) {
                continue;
            }

            //привязать требуемое количество ШК, остальные пропустить

            final int neededQtyValue = productItem.getQuantity().intValue();
            // Caps the claim at what is available: a quantity of 3 with 5 matching barcodes binds
            // 3 and leaves 2, while a quantity of 4 with 2 barcodes binds both; zero or negative
            // quantities skip the line.
            final int needed = Math.min(neededQtyValue, barcodeItemList.size());
            if (needed <= 0) {
                continue;
            }

            // присваиваем binding key
            for (int i = 0; i < needed; i++) {
                PackageBarcodeItem barcodeItem = barcodeItemList.get(i);
                // Sets the binding key to the product line's id through the model overload of
                // setBindingKey.
                barcodeItem.setBindingKey(productItem);
            }

            // удаляем привязанные ШК из списка
            Iterables.removeIf(barcodeItemList, input -> {
                // Drops the entries just bound from this key's list so a later line with the same
                // product, feature and series starts with the remaining barcodes.
                final int position = barcodeItemList.indexOf(input);
                return position < needed;
            });
        }
    }

    /**
     * True when the line's quantity is not above the number of barcodes bound to it; for example,
     * quantity 3 with 3 bound is true, with 2 bound false. productItem must be non-null because
     * getQuantity is called on it directly.
     */
    public static boolean isAllPackageBarcodeItemListed(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final ProductItem productItem) {
        return productItem.getQuantity().compareTo(OrmDecimal.valueOf(Integer.valueOf(findPackageBarcodeItemList(barcodeItems, productItem).size()))) <= 0;
    }

    public static OrmCollection<PackageBarcodeItem> findPackageBarcodeItemList(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final ProductItem productItem) {

        // Returns an empty collection instead of null, so callers can always call size or isEmpty
        // on the result.
        if (productItem == null || barcodeItems == null || barcodeItems.isEmpty()) {
            return new OrmCollection<>();
        }

        // Keeps the barcodes whose binding key equals the product line's id; unbound barcodes
        // never match a line.
        final Collection<PackageBarcodeItem> filteredBarcodeItems = Collections2.filter(barcodeItems, barcodeItem -> OrmHelper.extractId(productItem).equals(barcodeItem.getBindingKey()));
        return new OrmCollection<>(filteredBarcodeItems);
    }

    public static OrmCollection<PackageBarcodeItem> removePackageBarcodeItemList(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final ProductItem productItem) {

        if (barcodeItems == null || barcodeItems.isEmpty()) {
            return new OrmCollection<>();
        }

        // Removes the bound barcodes from the caller's collection and returns them; a null
        // productItem finds nothing, so nothing is removed.
        final OrmCollection<PackageBarcodeItem> removedBarcodeItems = findPackageBarcodeItemList(barcodeItems, productItem);
        if (!removedBarcodeItems.isEmpty()) {
            barcodeItems.removeAll(removedBarcodeItems);
        }
        return removedBarcodeItems;
    }

    public static PackageBarcodeItem findPackageBarcodeItem(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final ProductItem productItem, int index) {

        final OrmCollection<PackageBarcodeItem> filtered = findPackageBarcodeItemList(barcodeItems, productItem);
        // Returns the index-th barcode bound to the line in collection order, or null when the
        // line has that many or fewer, e.g. index 2 with two bound barcodes gives null.
        if (filtered.size() > index) {
            return filtered.get(index);
        }
        return null;
    }

    /**
     * Same comparison as the ProductItem overload, applied to customer-order product lines.
     */
    public static boolean isAllPackageBarcodeItemListed(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final OrmCustomerOrder.OrmProductItem productItem) {
        return productItem.getQuantity().compareTo(OrmDecimal.valueOf(Integer.valueOf(findPackageBarcodeItemList(barcodeItems, productItem).size()))) <= 0;
    }

    /**
     * Same filter as the ProductItem overload, matching the binding key against the customer-order
     * line's id.
     */
    public static OrmCollection<PackageBarcodeItem> findPackageBarcodeItemList(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final OrmCustomerOrder.OrmProductItem productItem) {

        if (productItem == null || barcodeItems == null || barcodeItems.isEmpty()) {
            return new OrmCollection<>();
        }

        final Collection<PackageBarcodeItem> filteredBarcodeItems = Collections2.filter(barcodeItems, barcodeItem -> OrmHelper.extractId(productItem).equals(barcodeItem.getBindingKey()));
        return new OrmCollection<>(filteredBarcodeItems);
    }

    public static OrmCollection<PackageBarcodeItem> removePackageBarcodeItemList(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final OrmCustomerOrder.OrmProductItem productItem) {

        if (barcodeItems == null || barcodeItems.isEmpty()) {
            return new OrmCollection<>();
        }

        final OrmCollection<PackageBarcodeItem> removedBarcodeItems = findPackageBarcodeItemList(barcodeItems, productItem);
        if (!removedBarcodeItems.isEmpty()) {
            barcodeItems.removeAll(removedBarcodeItems);
        }
        return removedBarcodeItems;
    }

    public static PackageBarcodeItem findPackageBarcodeItem(@Nullable OrmCollection<PackageBarcodeItem> barcodeItems, final OrmCustomerOrder.OrmProductItem productItem, int index) {

        final OrmCollection<PackageBarcodeItem> filtered = findPackageBarcodeItemList(barcodeItems, productItem);
        if (filtered.size() > index) {
            return filtered.get(index);
        }
        return null;
    }

    /**
     * Returns the first item, in collection order, whose GTIN and serial both equal the marking
     * code's, or null for a null or empty list or a null code.
     */
    @Nullable
    public static PackageBarcodeItem findPackageBarcodeItem(@Nullable final OrmCollection<PackageBarcodeItem> modelList, MarkingCode markingCode) {
        if (modelList == null || modelList.isEmpty()) {
            return null;
        }

        if (markingCode == null) {
            return null;
        }

        for(PackageBarcodeItem item : modelList) {
            // Guava's Objects.equal treats two nulls as equal, so an item with no serial matches a
            // code whose serial is also null.
            if (Objects.equal(item.getGtin(), markingCode.getGtin()) && Objects.equal(item.getSerial(), markingCode.getSerial())) {
                return item;
            }
        }

        return null;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        // The setters keep the previous value so notifyFieldChanged receives both the old and the
        // new value.
        long was = this.lineNumber;
        this.lineNumber = lineNumber;
        notifyFieldChanged(FIELD_LINE_NUMBER, was, this.lineNumber);
    }

    public UUID getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(UUID bindingKey) {
        UUID was = this.bindingKey;
        this.bindingKey = bindingKey;
        notifyFieldChanged(FIELD_BINDING_KEY, was, this.bindingKey);
    }

    /**
     * Converts the text id through OrmHelper.idFromString before storing it as the binding key.
     */
    public void setBindingKey(String id) {
        UUID was = this.bindingKey;
        this.bindingKey = OrmHelper.idFromString(id);
        notifyFieldChanged(FIELD_BINDING_KEY, was, this.bindingKey);
    }

    /**
     * Binds to any model by storing the id OrmHelper extracts from it; buildBindingKeys uses this
     * with product lines.
     */
    public <K extends OrmModel> void setBindingKey(K model) {
        UUID was = this.bindingKey;
        this.bindingKey = OrmHelper.extractId(model);
        notifyFieldChanged(FIELD_BINDING_KEY, was, this.bindingKey);
    }

    public OrmProduct getProduct() {
        return this.product;
    }

    public void setProduct(OrmProduct product) {
        OrmProduct was = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, was, this.product);
    }

    public OrmProductFeature getFeature() {
        return this.feature;
    }

    public void setFeature(OrmProductFeature feature) {
        OrmProductFeature was = this.feature;
        this.feature = feature;
        notifyFieldChanged(FIELD_FEATURE, was, this.feature);
    }

    public OrmProductUnit getUnit() {
        return this.unit;
    }

    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit was = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, was, this.unit);
    }

    public OrmProductSeries getSeries() {
        return this.series;
    }

    public void setSeries(OrmProductSeries series) {
        OrmProductSeries was = this.series;
        this.series = series;
        notifyFieldChanged(FIELD_SERIES, was, this.series);
    }

    public String getBarcode() {
        return this.barcode;
    }

    public void setBarcode(String barcode) {
        String was = this.barcode;
        this.barcode = barcode;
        notifyFieldChanged(FIELD_BARCODE, was, this.barcode);
    }

    public String getGtin() {
        return this.gtin;
    }

    public void setGtin(String gtin) {
        String was = this.gtin;
        this.gtin = gtin;
        notifyFieldChanged(FIELD_GTIN, was, this.gtin);
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        String was = this.serial;
        this.serial = serial;
        notifyFieldChanged(FIELD_SERIAL, was, this.serial);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        boolean was = this.checked;
        this.checked = checked;
        notifyFieldChanged(FIELD_CHECKED, was, this.checked);
    }

    @Override
    public String getCanonicalName() {
        // Reads a localized name from the string resources through the platform's application
        // context, so the platform instance must be initialized first.
        return ElderenPlatform.instance().getContext().getString(R.string.model_package_barcode_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_package_barcode_item_plural);
    }
}
