/*
 * Defines the persisted product catalog record, mapped by ORMLite to the "product" table and
 * passable between Android components as a Parcelable. Each persisted field is reached through a
 * getter and a setter, and every setter passes the column name with the old and new value to the
 * inherited notifyFieldChanged. The Parcel constructor and writeToParcel must move fields in
 * exactly the same sequence, superclass data first, or reading fails or shifts values into the
 * wrong fields. A few derived checks (marking, stock, subscription) read only the type and
 * accounting option fields.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.util.Arrays;

/**
 * A catalog entry that adds product-specific columns to OrmCatalog; the daoClass attribute makes
 * ORMLite hand out ProductDao for this table, and the column-name constants below are shared by
 * the field annotations and the change notifications.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@DatabaseTable(daoClass = ProductDao.class, tableName = "product")
public class OrmProduct extends OrmCatalog {
    // Each constant is used twice: as the ORMLite column name in a field annotation and as the key
    // given to notifyFieldChanged in the matching setter, so renaming one changes both the schema
    // column and the key listeners see.
    public static final String FIELD_USE_PACKAGE_OPTION = "use_package_option";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ACCOUNTING_OPTION = "accounting_option";
    public static final String FIELD_TAXATION_TYPE = "taxation_type";
    public static final String FIELD_ARTICLE = "article";
    public static final String FIELD_KIND = "kind";
    public static final String FIELD_GIFT_CARD_KIND = "gift_card_kind";
    public static final String FIELD_PACKAGE_SET = "package_set";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_SUPPLIER = "supplier";
    public static final String FIELD_PRIMARY_IMAGE = "primary_image";
    public static final String FIELD_USE_FEATURE_OPTION = "use_feature_option";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_WEIGHT_CAN_MANUALLY_SET = "weight_can_manually_set";
    public static final String FIELD_USE_WEIGHT = "use_weight";
    public static final String FIELD_WEIGHT_UNIT = "weight_unit";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_USE_WIDTH = "use_width";
    public static final String FIELD_WIDTH_UNIT = "width_unit";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_USE_LENGTH = "use_length";
    public static final String FIELD_LENGTH_UNIT = "length_unit";
    public static final String FIELD_LENGTH = "length";
    public static final String FIELD_USE_HEIGHT = "use_height";
    public static final String FIELD_HEIGHT_UNIT = "height_unit";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_USE_VOLUME = "use_volume";
    public static final String FIELD_VOLUME_UNIT = "volume_unit";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_USE_AREA = "use_area";
    public static final String FIELD_AREA_UNIT = "area_unit";
    public static final String FIELD_AREA = "area";
    public static final String FIELD_UNKNOWN = "unknown";
    public static final String FIELD_USE_SERIAL_NUMBERS = "use_serial_numbers";

    // These enum fields start from a default only for objects built with the no-arg constructor;
    // ORMLite and the Parcel constructor overwrite them, so they can still end up null and are
    // marked @Nullable.
    @Nullable
    @DatabaseField(columnName = FIELD_USE_PACKAGE_OPTION)
    private OrmUsePackageOption usePackageOption = OrmUsePackageOption.NotUsed;
    @Nullable
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmProductType type = OrmProductType.Goods;
    @Nullable
    @DatabaseField(columnName = FIELD_ACCOUNTING_OPTION)
    private OrmProductAccountingOption accountingOption = OrmProductAccountingOption.Standart;
    @Nullable
    @DatabaseField(columnName = FIELD_USE_FEATURE_OPTION)
    private OrmUseFeatureOption useFeatureOption = OrmUseFeatureOption.NotUsed;
    // Measurement values start at OrmDecimal.ZERO rather than null in a fresh object, but
    // setWeight and the other decimal setters accept null, so readers must still handle it.
    @Nullable
    @DatabaseField(columnName = FIELD_WEIGHT)
    private OrmDecimal weight = OrmDecimal.ZERO;
    @Nullable
    @DatabaseField(columnName = FIELD_WIDTH)
    private OrmDecimal width = OrmDecimal.ZERO;
    @Nullable
    @DatabaseField(columnName = FIELD_LENGTH)
    private OrmDecimal length = OrmDecimal.ZERO;
    @Nullable
    @DatabaseField(columnName = FIELD_HEIGHT)
    private OrmDecimal height = OrmDecimal.ZERO;
    @Nullable
    @DatabaseField(columnName = FIELD_VOLUME)
    private OrmDecimal volume = OrmDecimal.ZERO;
    @Nullable
    @DatabaseField(columnName = FIELD_AREA)
    private OrmDecimal area = OrmDecimal.ZERO;

    // index = true has ORMLite create a database index on this column when it creates the table,
    // which speeds lookups by article.
    @Nullable
    @DatabaseField(columnName = FIELD_ARTICLE, index = true)
    private String article;
    // foreign = true stores only the referenced row's id in this column; foreignAutoRefresh makes
    // ORMLite load the referenced object's fields whenever this product is read, at the cost of an
    // extra query per reference.
    @Nullable
    @DatabaseField(columnName = FIELD_KIND, foreign = true, foreignAutoRefresh = true)
    private OrmProductKind kind;
    @Nullable
    @DatabaseField(columnName = FIELD_GIFT_CARD_KIND, foreign = true, foreignAutoRefresh = true)
    private OrmGiftCardKind giftCardKind;
    @Nullable
    @DatabaseField(columnName = FIELD_PACKAGE_SET, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnitPackageSet packageSet;
    @Nullable
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;
    @Nullable
    @DatabaseField(columnName = FIELD_TAXATION_TYPE)
    private OrmTaxationType taxationType;
    @Nullable
    @DatabaseField(columnName = FIELD_SUPPLIER, foreign = true, foreignAutoRefresh = true)
    private OrmPartner supplier;
    @Nullable
    @DatabaseField(columnName = FIELD_PRIMARY_IMAGE, foreign = true, foreignAutoRefresh = true)
    private OrmFile primaryImage;
    @Nullable
    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;
    @Nullable
    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;
    // The measurements follow one pattern: a use flag, a unit reference and a decimal value, for
    // weight, width, length, height, volume and area; the flag, unit and value are stored
    // independently and nothing here keeps them consistent.
    @DatabaseField(columnName = FIELD_WEIGHT_CAN_MANUALLY_SET)
    private boolean weightCanManuallySet;
    @DatabaseField(columnName = FIELD_USE_WEIGHT)
    private boolean useWeight;
    @Nullable
    @DatabaseField(columnName = FIELD_WEIGHT_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit weightUnit;
    @DatabaseField(columnName = FIELD_USE_WIDTH)
    private boolean useWidth;
    @Nullable
    @DatabaseField(columnName = FIELD_WIDTH_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit widthUnit;
    @DatabaseField(columnName = FIELD_USE_LENGTH)
    private boolean useLength;
    @Nullable
    @DatabaseField(columnName = FIELD_LENGTH_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit lengthUnit;
    @DatabaseField(columnName = FIELD_USE_HEIGHT)
    private boolean useHeight;
    @Nullable
    @DatabaseField(columnName = FIELD_HEIGHT_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit heightUnit;
    @DatabaseField(columnName = FIELD_USE_VOLUME)
    private boolean useVolume;
    @Nullable
    @DatabaseField(columnName = FIELD_VOLUME_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit volumeUnit;
    @DatabaseField(columnName = FIELD_USE_AREA)
    private boolean useArea;
    @Nullable
    @DatabaseField(columnName = FIELD_AREA_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit areaUnit;
    // Indexed like article, so queries filtering on this flag can use the index.
    @DatabaseField(columnName = FIELD_UNKNOWN, index = true)
    private boolean unknown;

    // Plain boolean columns read back as false when ORMLite finds no stored true value in a fresh
    // table.
    @DatabaseField(columnName = FIELD_USE_SERIAL_NUMBERS)
    private boolean useSerialNumbers;

    // ORMLite needs a no-argument constructor to instantiate rows; field initializers supply the
    // defaults.
    public OrmProduct() {
    }

    // Rebuilds a product from a Parcel written by writeToParcel; each read consumes the next value
    // in the stream, so this sequence must mirror the write sequence one to one.
    public OrmProduct(Parcel parcel) {
        // The superclass reads its own fields first because writeToParcel also calls super before
        // writing anything of its own.
        super(parcel);
        article = ParcelableHelper.readString(parcel);
        kind = ParcelableHelper.readParcelable(parcel, OrmProductKind.class.getClassLoader());
        giftCardKind = ParcelableHelper.readParcelable(parcel, OrmGiftCardKind.class.getClassLoader());
        packageSet = ParcelableHelper.readParcelable(parcel, OrmProductUnitPackageSet.class.getClassLoader());
        // The Parcel sequence does not follow field declaration order (usePackageOption sits
        // between packageSet and unit here), so new fields must be added at the same position in
        // both methods rather than by declaration order.
        usePackageOption = ParcelableHelper.readParcelable(parcel, OrmUsePackageOption.class.getClassLoader());
        unit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        type = ParcelableHelper.readParcelable(parcel, OrmProductType.class.getClassLoader());
        accountingOption = ParcelableHelper.readParcelable(parcel, OrmProductAccountingOption.class.getClassLoader());
        taxationType = ParcelableHelper.readParcelable(parcel, OrmTaxationType.class.getClassLoader());
        supplier = ParcelableHelper.readParcelable(parcel, OrmPartner.class.getClassLoader());
        primaryImage = ParcelableHelper.readParcelable(parcel, OrmFile.class.getClassLoader());
        useFeatureOption = ParcelableHelper.readParcelable(parcel, OrmUseFeatureOption.class.getClassLoader());
        description = ParcelableHelper.readString(parcel);
        vatRate = ParcelableHelper.readParcelable(parcel, OrmVatRate.class.getClassLoader());
        // Booleans are read through the helper too, keeping the encoding paired with
        // ParcelableHelper.write for boolean.
        weightCanManuallySet = ParcelableHelper.readBoolean(parcel);
        // From here each measurement is read as flag, unit, value, matching writeToParcel; for
        // example weight is useWeight, then weightUnit, then weight.
        useWeight = ParcelableHelper.readBoolean(parcel);
        weightUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        weight = ParcelableHelper.readDecimal(parcel);
        useWidth = ParcelableHelper.readBoolean(parcel);
        widthUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        width = ParcelableHelper.readDecimal(parcel);
        useLength = ParcelableHelper.readBoolean(parcel);
        lengthUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        length = ParcelableHelper.readDecimal(parcel);
        useHeight = ParcelableHelper.readBoolean(parcel);
        heightUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        height = ParcelableHelper.readDecimal(parcel);
        useVolume = ParcelableHelper.readBoolean(parcel);
        volumeUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        volume = ParcelableHelper.readDecimal(parcel);
        useArea = ParcelableHelper.readBoolean(parcel);
        areaUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        area = ParcelableHelper.readDecimal(parcel);
        // The last two reads must stay last because writeToParcel writes unknown and
        // useSerialNumbers at the end.
        unknown = ParcelableHelper.readBoolean(parcel);
        useSerialNumbers = ParcelableHelper.readBoolean(parcel);
    }

    // Writes the superclass data and then every product field in the same sequence the Parcel
    // constructor reads them; flags is passed on only to nested Parcelable writes.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Strings, booleans and decimals use the write overloads without flags, while object and
        // enum fields use the overload taking flags, mirroring readString, readBoolean,
        // readDecimal and readParcelable on the reading side.
        ParcelableHelper.write(out, article);
        ParcelableHelper.write(out, kind, flags);
        ParcelableHelper.write(out, giftCardKind, flags);
        ParcelableHelper.write(out, packageSet, flags);
        ParcelableHelper.write(out, usePackageOption, flags);
        ParcelableHelper.write(out, unit, flags);
        ParcelableHelper.write(out, type, flags);
        ParcelableHelper.write(out, accountingOption, flags);
        ParcelableHelper.write(out, taxationType, flags);
        ParcelableHelper.write(out, supplier, flags);
        ParcelableHelper.write(out, primaryImage, flags);
        ParcelableHelper.write(out, useFeatureOption, flags);
        ParcelableHelper.write(out, description);
        ParcelableHelper.write(out, vatRate, flags);
        ParcelableHelper.write(out, weightCanManuallySet);
        ParcelableHelper.write(out, useWeight);
        ParcelableHelper.write(out, weightUnit, flags);
        // OrmDecimal has its own overload, read back by readDecimal, so a null weight set through
        // setWeight is handed to the helper as is.
        ParcelableHelper.write(out, weight);
        ParcelableHelper.write(out, useWidth);
        ParcelableHelper.write(out, widthUnit, flags);
        ParcelableHelper.write(out, width);
        ParcelableHelper.write(out, useLength);
        ParcelableHelper.write(out, lengthUnit, flags);
        ParcelableHelper.write(out, length);
        ParcelableHelper.write(out, useHeight);
        ParcelableHelper.write(out, heightUnit, flags);
        ParcelableHelper.write(out, height);
        ParcelableHelper.write(out, useVolume);
        ParcelableHelper.write(out, volumeUnit, flags);
        ParcelableHelper.write(out, volume);
        ParcelableHelper.write(out, useArea);
        ParcelableHelper.write(out, areaUnit, flags);
        ParcelableHelper.write(out, area);
        ParcelableHelper.write(out, unknown);
        ParcelableHelper.write(out, useSerialNumbers);
    }

    @Nullable
    public String getArticle() {
        return article;
    }

    // Every setter follows this sequence: keep the old value, assign the new one, then notify, so
    // anything reacting to the notification already sees the new value through the getter.
    public void setArticle(@Nullable String article) {
        String oldArticle = this.article;
        this.article = article;
        // The notification is sent even when the new value equals the old one; this class does no
        // comparison before calling notifyFieldChanged.
        notifyFieldChanged(FIELD_ARTICLE, oldArticle, article);
    }

    @Nullable
    public OrmProductKind getKind() {
        return kind;
    }

    // Setting a kind stores the reference only; the referenced object is not saved here, and
    // ORMLite persists its id when this product is written.
    public void setKind(@Nullable OrmProductKind kind) {
        OrmProductKind oldFieldValue = this.kind;
        this.kind = kind;
        notifyFieldChanged(FIELD_KIND, oldFieldValue, kind);
    }

    @Nullable
    public OrmGiftCardKind getGiftCardKind() {
        return giftCardKind;
    }

    public void setGiftCardKind(@Nullable OrmGiftCardKind giftCardKind) {
        OrmGiftCardKind oldValue = this.giftCardKind;
        this.giftCardKind = giftCardKind;
        notifyFieldChanged(FIELD_GIFT_CARD_KIND, oldValue, giftCardKind);
    }

    @Nullable
    public OrmProductUnitPackageSet getPackageSet() {
        return packageSet;
    }

    public void setPackageSet(@Nullable OrmProductUnitPackageSet packageSet) {
        OrmProductUnitPackageSet oldValue = this.packageSet;
        this.packageSet = packageSet;
        notifyFieldChanged(FIELD_PACKAGE_SET, oldValue, packageSet);
    }

    @Nullable
    public OrmUsePackageOption getUsePackageOption() {
        return usePackageOption;
    }

    public void setUsePackageOption(@Nullable OrmUsePackageOption usePackageOption) {
        OrmUsePackageOption oldValue = this.usePackageOption;
        this.usePackageOption = usePackageOption;
        notifyFieldChanged(FIELD_USE_PACKAGE_OPTION, oldValue, usePackageOption);
    }

    @Nullable
    public OrmProductUnit getUnit() {
        return unit;
    }

    public void setUnit(@Nullable OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    @Nullable
    public OrmProductType getType() {
        return type;
    }


    // Changing the type also changes the results of isMarking, isAvailableInStock and
    // isAvailableSubscription, which read this field directly.
    public void setType(@Nullable OrmProductType type) {
        OrmProductType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    @Nullable
    public OrmProductAccountingOption getAccountingOption() {
        return accountingOption;
    }

    // The accounting option is the second input to isMarking; setting it to null or Standart makes
    // isMarking return false whatever the type.
    public void setAccountingOption(@Nullable OrmProductAccountingOption accountingOption) {
        OrmProductAccountingOption oldValue = this.accountingOption;
        this.accountingOption = accountingOption;
        notifyFieldChanged(FIELD_ACCOUNTING_OPTION, oldValue, accountingOption);
    }

    @Nullable
    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    // taxationType has no initializer, so it stays null until set, read from the database or read
    // from a Parcel.
    public void setTaxationType(@Nullable OrmTaxationType taxationType) {
        OrmTaxationType oldTaxationType = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldTaxationType, taxationType);
    }

    @Nullable
    public OrmPartner getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable OrmPartner supplier) {
        OrmPartner oldValue = this.supplier;
        this.supplier = supplier;
        notifyFieldChanged(FIELD_SUPPLIER, oldValue, supplier);
    }

    @Nullable
    public OrmFile getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(@Nullable OrmFile primaryImage) {
        OrmFile oldValue = this.primaryImage;
        this.primaryImage = primaryImage;
        notifyFieldChanged(FIELD_PRIMARY_IMAGE, oldValue, primaryImage);
    }

    @Nullable
    public OrmUseFeatureOption getUseFeatureOption() {
        return useFeatureOption;
    }

    public void setUseFeatureOption(@Nullable OrmUseFeatureOption useFeatureOption) {
        OrmUseFeatureOption oldValue = this.useFeatureOption;
        this.useFeatureOption = useFeatureOption;
        notifyFieldChanged(FIELD_USE_FEATURE_OPTION, oldValue, useFeatureOption);
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        String oldValue = this.description;
        this.description = description;
        notifyFieldChanged(FIELD_DESCRIPTION, oldValue, description);
    }

    // The return type is written out in full but names the same OrmVatRate class imported at the
    // top.
    @Nullable
    public com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(@Nullable com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate vatRate) {
        com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
    }

    public boolean isWeightCanManuallySet() {
        return weightCanManuallySet;
    }

    // This flag is stored separately from useWeight and weight; setting it changes neither of
    // them.
    public void setWeightCanManuallySet(boolean weightCanManuallySet) {
        boolean oldValue = this.weightCanManuallySet;
        this.weightCanManuallySet = weightCanManuallySet;
        notifyFieldChanged(FIELD_WEIGHT_CAN_MANUALLY_SET, oldValue, weightCanManuallySet);
    }

    public boolean isUseWeight() {
        return useWeight;
    }

    public void setUseWeight(boolean useWeight) {
        boolean oldValue = this.useWeight;
        this.useWeight = useWeight;
        notifyFieldChanged(FIELD_USE_WEIGHT, oldValue, useWeight);
    }

    @Nullable
    public OrmProductUnit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(@Nullable OrmProductUnit weightUnit) {
        OrmProductUnit oldValue = this.weightUnit;
        this.weightUnit = weightUnit;
        notifyFieldChanged(FIELD_WEIGHT_UNIT, oldValue, weightUnit);
    }

    @Nullable
    public OrmDecimal getWeight() {
        return weight;
    }

    // Accepts null, which replaces the ZERO default; the value and old value are passed to
    // notifyFieldChanged unchanged.
    public void setWeight(@Nullable OrmDecimal weight) {
        OrmDecimal oldValue = this.weight;
        this.weight = weight;
        notifyFieldChanged(FIELD_WEIGHT, oldValue, weight);
    }

    public boolean isUseWidth() {
        return useWidth;
    }

    public void setUseWidth(boolean useWidth) {
        boolean oldValue = this.useWidth;
        this.useWidth = useWidth;
        notifyFieldChanged(FIELD_USE_WIDTH, oldValue, useWidth);
    }

    @Nullable
    public OrmProductUnit getWidthUnit() {
        return widthUnit;
    }

    public void setWidthUnit(@Nullable OrmProductUnit widthUnit) {
        OrmProductUnit oldValue = this.widthUnit;
        this.widthUnit = widthUnit;
        notifyFieldChanged(FIELD_WIDTH_UNIT, oldValue, widthUnit);
    }

    @Nullable
    public OrmDecimal getWidth() {
        return width;
    }

    public void setWidth(@Nullable OrmDecimal width) {
        OrmDecimal oldValue = this.width;
        this.width = width;
        notifyFieldChanged(FIELD_WIDTH, oldValue, width);
    }

    public boolean isUseLength() {
        return useLength;
    }

    public void setUseLength(boolean useLength) {
        boolean oldValue = this.useLength;
        this.useLength = useLength;
        notifyFieldChanged(FIELD_USE_LENGTH, oldValue, useLength);
    }

    @Nullable
    public OrmProductUnit getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(@Nullable OrmProductUnit lengthUnit) {
        OrmProductUnit oldValue = this.lengthUnit;
        this.lengthUnit = lengthUnit;
        notifyFieldChanged(FIELD_LENGTH_UNIT, oldValue, lengthUnit);
    }

    @Nullable
    public OrmDecimal getLength() {
        return length;
    }

    public void setLength(@Nullable OrmDecimal length) {
        OrmDecimal oldValue = this.length;
        this.length = length;
        notifyFieldChanged(FIELD_LENGTH, oldValue, length);
    }

    public boolean isUseHeight() {
        return useHeight;
    }

    public void setUseHeight(boolean useHeight) {
        boolean oldValue = this.useHeight;
        this.useHeight = useHeight;
        notifyFieldChanged(FIELD_USE_HEIGHT, oldValue, useHeight);
    }

    @Nullable
    public OrmProductUnit getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(@Nullable OrmProductUnit heightUnit) {
        OrmProductUnit oldValue = this.heightUnit;
        this.heightUnit = heightUnit;
        notifyFieldChanged(FIELD_HEIGHT_UNIT, oldValue, heightUnit);
    }

    @Nullable
    public OrmDecimal getHeight() {
        return height;
    }

    public void setHeight(@Nullable OrmDecimal height) {
        OrmDecimal oldValue = this.height;
        this.height = height;
        notifyFieldChanged(FIELD_HEIGHT, oldValue, height);
    }

    public boolean isUseVolume() {
        return useVolume;
    }

    public void setUseVolume(boolean useVolume) {
        boolean oldValue = this.useVolume;
        this.useVolume = useVolume;
        notifyFieldChanged(FIELD_USE_VOLUME, oldValue, useVolume);
    }

    @Nullable
    public OrmProductUnit getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(@Nullable OrmProductUnit volumeUnit) {
        OrmProductUnit oldValue = this.volumeUnit;
        this.volumeUnit = volumeUnit;
        notifyFieldChanged(FIELD_VOLUME_UNIT, oldValue, volumeUnit);
    }

    @Nullable
    public OrmDecimal getVolume() {
        return volume;
    }

    public void setVolume(@Nullable OrmDecimal volume) {
        OrmDecimal oldValue = this.volume;
        this.volume = volume;
        notifyFieldChanged(FIELD_VOLUME, oldValue, volume);
    }

    public boolean isUseArea() {
        return useArea;
    }

    public void setUseArea(boolean useArea) {
        boolean oldValue = this.useArea;
        this.useArea = useArea;
        notifyFieldChanged(FIELD_USE_AREA, oldValue, useArea);
    }

    @Nullable
    public OrmProductUnit getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(@Nullable OrmProductUnit areaUnit) {
        OrmProductUnit oldValue = this.areaUnit;
        this.areaUnit = areaUnit;
        notifyFieldChanged(FIELD_AREA_UNIT, oldValue, areaUnit);
    }

    @Nullable
    public OrmDecimal getArea() {
        return area;
    }

    public void setArea(@Nullable OrmDecimal area) {
        OrmDecimal oldValue = this.area;
        this.area = area;
        notifyFieldChanged(FIELD_AREA, oldValue, area);
    }

    public boolean isUnknown() {
        return unknown;
    }

    // Setting this flag notifies under the same indexed column name used for queries on it.
    public void setUnknown(boolean unknown) {
        boolean oldValue = this.unknown;
        this.unknown = unknown;
        notifyFieldChanged(FIELD_UNKNOWN, oldValue, unknown);
    }

    public boolean isUseSerialNumbers() {
        return useSerialNumbers;
    }

    public void setUseSerialNumbers(boolean useSerialNumbers) {
        boolean oldValue = this.useSerialNumbers;
        this.useSerialNumbers = useSerialNumbers;
        notifyFieldChanged(FIELD_USE_SERIAL_NUMBERS, oldValue, useSerialNumbers);
    }

    // True only when the type is Goods or missing and an accounting option other than Standart is
    // set. Examples: type Goods with Standart gives false; type null with a non-Standart option
    // gives true; any type other than Goods gives false; a null accountingOption gives false,
    // which is why it is checked for null before equals.
    public boolean isMarking() {
        return (type == null || type.equals(OrmProductType.Goods)) &&
                (accountingOption != null && !accountingOption.equals(OrmProductAccountingOption.Standart));
    }

    // Arrays.binarySearch on enum values compares by declaration order, so this array has to stay
    // sorted in the order these constants are declared in OrmProductType for lookups to find them.
    private static final OrmProductType[] availableInStockTypeList = new OrmProductType[] { OrmProductType.Goods, OrmProductType.GiftCard, OrmProductType.PinCode };

    // Returns the shared array itself, not a copy, so writing into it changes what
    // isAvailableInStock reports for every product.
    public static OrmProductType[] getAvailableInStockTypeList(){
        return availableInStockTypeList;
    }

    // Returns false for a null product; otherwise searches the stock type list for the product's
    // type.
    public static boolean isAvailableInStock(OrmProduct product){
        if (product == null)
            return false;
        OrmProductType type = product.getType();
        // binarySearch returns the index, zero or more, when found and a negative insertion point
        // otherwise, so "> -1" means found; for example Goods at index 0 passes, while a type
        // outside the list yields a value of -1 or lower.
        return Arrays.binarySearch(getAvailableInStockTypeList(), type) > -1;
    }

    // Delegates to the static check so both entry points share one rule.
    public boolean isAvailableInStock(){
        return isAvailableInStock(this);
    }

    // Same sorting rule as the stock list: binarySearch needs these constants in OrmProductType
    // declaration order.
    private static final OrmProductType[] availableSubscriptionTypeList = new OrmProductType[] { OrmProductType.Subscription, OrmProductType.SubscriptionOption };

    // Also returns the shared array, so callers must not write into it.
    public static OrmProductType[] getAvailableSubscriptionTypeList(){
        return availableSubscriptionTypeList;
    }

    // Returns false for a null product; otherwise true only when the type is found in the
    // subscription type list by the same binarySearch test as the stock check.
    public static boolean isAvailableSubscription(OrmProduct product){
        if (product == null)
            return false;
        OrmProductType type = product.getType();
        return Arrays.binarySearch(getAvailableSubscriptionTypeList(), type) > -1;
    }

    // Instance shortcut for the static check above.
    public boolean isAvailableSubscription(){
        return isAvailableSubscription(this);
    }

    // The name is resolved from string resources at call time, so it follows the current locale.
    // ElderenPlatform must already hold a context when this is called.
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product);
    }

    // Resolved the same way as the singular name, from a different string resource, so it also
    // needs ElderenPlatform to hold a context.
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_plural);
    }

    // Android looks up this static CREATOR field to rebuild OrmProduct objects from a Parcel; it
    // must be public, static and named CREATOR.
    public static final Parcelable.Creator<OrmProduct> CREATOR = new Parcelable.Creator<OrmProduct>() {
        // Delegates to the Parcel constructor, which reads the superclass data and then the
        // product fields.
        public OrmProduct createFromParcel(Parcel in) {
            return new OrmProduct(in);
        }

        // Allocates an array of the requested size with every slot null; the platform fills it
        // when unparcelling arrays of products.
        public OrmProduct[] newArray(int size) {
            return new OrmProduct[size];
        }
    };
}
