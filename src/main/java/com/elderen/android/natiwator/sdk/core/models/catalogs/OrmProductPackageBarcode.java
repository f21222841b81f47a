/*
 * Holds one barcode tied to a product package and maps it both to an ORMLite table row and to an
 * Android Parcel. The row links to a product, feature, unit and series, and also keeps barcode and
 * package types, a quantity and three hash strings. ORMLite uses the FIELD_ constants as column
 * names, and each setter passes its old and new value to notifyFieldChanged under the same key.
 * setBarcode clears all three hashes, so withMarkingCode, which sets the barcode and then fills
 * two of the hashes, leaves them set only if setBarcode is not called again afterwards. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductPackageBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmBarcodeType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductPackageType;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.utils.Utils;

@DatabaseTable(tableName = "product_package_barcode", daoClass = ProductPackageBarcodeDao.class)
public class OrmProductPackageBarcode extends OrmCatalog {

    /**
     * These names serve both as the ORMLite column names in the annotations below and as the keys
     * that the setters pass to notifyFieldChanged, so renaming one changes both the schema and the
     * change notifications.
     */
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_BARCODE_TYPE = "barcode_type";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_HASHSUM = "hashsum";
    public static final String FIELD_HASHSUM_BARCODE = "hashsum_barcode";
    public static final String FIELD_HASHSUM_NORMALIZED = "hashsum_normalized";
    public static final String FIELD_PACKAGE_TYPE = "package_type";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_UNIT = "unit";

    /**
     * Android uses this creator to rebuild instances through the Parcel constructor, and to
     * allocate typed arrays when a Parcel holds a list of barcodes.
     */
    public static final Parcelable.Creator<OrmProductPackageBarcode> CREATOR = new Parcelable.Creator<OrmProductPackageBarcode>() {

        @Override
        public OrmProductPackageBarcode createFromParcel(Parcel source) {
            return new OrmProductPackageBarcode(source);
        }

        @Override
        public OrmProductPackageBarcode[] newArray(int size) {
            return new OrmProductPackageBarcode[size];
        }
    };

    /**
     * Starts at OrmDecimal.ZERO so a freshly built record already has a quantity; both the Parcel
     * constructor and setQuantity can replace it, including with null.
     */
    @DatabaseField(columnName = FIELD_QUANTITY)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_PACKAGE_TYPE)
    private OrmProductPackageType packageType;

    @DatabaseField(columnName = FIELD_BARCODE_TYPE)
    private OrmBarcodeType barcodeType;

    /**
     * With foreign = true the column stores only the referenced row's id; foreignAutoRefresh makes
     * ORMLite load the referenced object when this row is read, and index = true adds a column
     * index for lookups by product.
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

    /**
     * This class never computes this hash; it only clears it, through setBarcode.
     */
    @DatabaseField(columnName = FIELD_HASHSUM)
    private String hashsum;

    /**
     * Set by withMarkingCode to the Base64 text, without line breaks, of Utils.getSha256Hash
     * applied to the restored barcode string.
     */
    @DatabaseField(columnName = FIELD_HASHSUM_BARCODE)
    private String hashsumBarcode;

    /**
     * Set by withMarkingCode from the parser's normalized form of the marking code, hashed and
     * encoded the same way as hashsumBarcode.
     */
    @DatabaseField(columnName = FIELD_HASHSUM_NORMALIZED)
    private String hashsumNormalized;

    public OrmProductPackageBarcode() {
    }

    /**
     * The reads must follow writeToParcel field for field: superclass state, the six parcelable
     * references, barcode, quantity, then the three hashes. Changing the order on one side only
     * shifts every later value into the wrong field.
     */
    public OrmProductPackageBarcode(Parcel parcel) {
        super(parcel);
        packageType = ParcelableHelper.readParcelable(parcel, OrmProductPackageType.class.getClassLoader());
        barcodeType = ParcelableHelper.readParcelable(parcel, OrmBarcodeType.class.getClassLoader());
        product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
        feature = ParcelableHelper.readParcelable(parcel, OrmProductFeature.class.getClassLoader());
        unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        series = ParcelableHelper.readParcelable(parcel, OrmProductSeries.class.getClassLoader());
        barcode = ParcelableHelper.readString(parcel);
        quantity = ParcelableHelper.readDecimal(parcel);
        hashsum = ParcelableHelper.readString(parcel);
        hashsumBarcode = ParcelableHelper.readString(parcel);
        hashsumNormalized = ParcelableHelper.readString(parcel);
    }

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, packageType, flags);
        ParcelableHelper.write(dest, barcodeType, flags);
        ParcelableHelper.write(dest, product, flags);
        ParcelableHelper.write(dest, feature, flags);
        ParcelableHelper.write(dest, unit, flags);
        ParcelableHelper.write(dest, series, flags);
        ParcelableHelper.write(dest, barcode);
        ParcelableHelper.write(dest, quantity);
        ParcelableHelper.write(dest, hashsum);
        ParcelableHelper.write(dest, hashsumBarcode);
        ParcelableHelper.write(dest, hashsumNormalized);
    }

    //endregion

    //region Fields class

    public OrmProductPackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(OrmProductPackageType packageType) {
        OrmProductPackageType oldValue = this.packageType;
        this.packageType = packageType;
        notifyFieldChanged(FIELD_PACKAGE_TYPE, oldValue, packageType);
    }

    public OrmBarcodeType getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(OrmBarcodeType barcodeType) {
        OrmBarcodeType oldValue = this.barcodeType;
        this.barcodeType = barcodeType;
        notifyFieldChanged(FIELD_BARCODE_TYPE, oldValue, barcodeType);
    }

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

    public String getBarcode() {
        return barcode;
    }

    /**
     * The hashes are derived from the barcode, so a new barcode clears all three rather than
     * leaving digests of the previous value.
     */
    public void setBarcode(String barcode) {
        String oldValue = this.barcode;
        this.barcode = barcode;
        notifyFieldChanged(FIELD_BARCODE, oldValue, barcode);

        //reset hashsum
        setHashsum(null);
        setHashsumNormalized(null);
        setHashsumBarcode(null);
    }

    /**
     * A null markingCode returns early and changes nothing. Otherwise the barcode is replaced
     * first, which clears the hashes, and then they are recomputed inside a try block. Any
     * exception is printed and swallowed, so the barcode may be updated while hashes remain null.
     * For example, if normalization throws, hashsumBarcode is already set but hashsumNormalized
     * stays null; if the first hash throws, both stay null.
     */
    public void withMarkingCode(MarkingCode markingCode) {
        if (markingCode == null) {
            return;
        }

        // setBarcode runs before the hashes are computed because it clears them; reversing the
        // order would erase the fresh values.
        setBarcode(markingCode.restoreStringCode());

        try {
            // Hashes the barcode field that was just set, which is the code's restored string
            // form.
            setHashsumBarcode(Base64.encodeToString(Utils.getSha256Hash(barcode), Base64.NO_WRAP));
            OrmProductAccountingOption option = markingCode.getAccountingOption();

            // When the code carries no accounting option, the product's option is used instead,
            // and markingCode is replaced with the result of withAccountingOption so that
            // normalization sees it. If neither has one, option stays null and is passed as null
            // to markingCodeParserNormalizationHashParams.
            if (option == null && product != null) {
                option = product.getAccountingOption();
                if (option != null) {
                    markingCode = markingCode.withAccountingOption(option);
                }
            }

            MarkingCodeParser parser = MarkingCodeParser.instance();
            // Normalizes the marking code with hash parameters chosen by the accounting option,
            // then hashes and Base64-encodes the result without line wrapping.
            setHashsumNormalized(Base64.encodeToString(Utils.getSha256Hash(parser.restoreNormalizedStringCode(markingCode,
                            parser.markingCodeParserNormalizationHashParams(option))),
                    Base64.NO_WRAP));

        } catch (Exception e) {
            // Failures are only printed; callers get no signal and must check the hash fields for
            // null.
            e.printStackTrace();
        }
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    /**
     * Accepts null, which replaces the ZERO default, and notifies listeners with the previous
     * value.
     */
    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal oldValue = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, oldValue, quantity);
    }

    public String getHashsum() {
        return hashsum;
    }

    public void setHashsum(String hashsum) {
        String oldValue = this.hashsum;
        this.hashsum = hashsum;
        notifyFieldChanged(FIELD_HASHSUM, oldValue, hashsum);
    }

    public String getHashsumBarcode() {
        return hashsumBarcode;
    }

    public void setHashsumBarcode(String hashsumBarcode) {
        String oldValue = this.hashsumBarcode;
        this.hashsumBarcode = hashsumBarcode;
        notifyFieldChanged(FIELD_HASHSUM_BARCODE, oldValue, hashsumBarcode);
    }

    public String getHashsumNormalized() {
        return hashsumNormalized;
    }

    public void setHashsumNormalized(String hashsumNormalized) {
        String oldValue = this.hashsumNormalized;
        this.hashsumNormalized = hashsumNormalized;
        notifyFieldChanged(FIELD_HASHSUM_NORMALIZED, oldValue, hashsumNormalized);
    }

    //endregion

    //region Member functions

    @Override
    public String getCanonicalName() {
        // Needs ElderenPlatform to hold a context; the name is a localized string resource.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_package_barcode);
    }

    @Override
    public String getCanonicalPluralName() {
        // Like getCanonicalName, this resolves a localized string resource, so it fails if
        // ElderenPlatform holds no context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_package_barcode_plural);
    }

    //endregion
}
