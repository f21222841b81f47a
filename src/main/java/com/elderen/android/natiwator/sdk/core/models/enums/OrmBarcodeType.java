/*
 * Defines a closed set of twelve barcode symbology values as shared static instances, each with a
 * code, a key under the barcode_types prefix, a short name and a display name. Each constant is
 * made by the four-argument constructor and then passed through register, whose result is stored.
 * The Parcel constructor and CREATOR restore a value through OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmBarcodeType extends OrmEnumeration {
    protected OrmBarcodeType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    /**
     * For each value the short name repeats the code, and the full name adds spaces or hyphens for
     * display; for example, EAN13 is shown as EAN-13 and Code128 as Code 128.
     */
    public static final OrmBarcodeType EAN13 = register(new OrmBarcodeType("EAN13", "barcode_types.ean13", "EAN13", "EAN-13"));
    public static final OrmBarcodeType EAN8 = register(new OrmBarcodeType("EAN8", "barcode_types.ean8", "EAN8", "EAN-8"));
    public static final OrmBarcodeType Code128 = register(new OrmBarcodeType("Code128", "barcode_types.code128", "Code128", "Code 128"));
    public static final OrmBarcodeType Code93 = register(new OrmBarcodeType("Code93", "barcode_types.code93", "Code93", "Code 93"));
    public static final OrmBarcodeType Code39 = register(new OrmBarcodeType("Code39", "barcode_types.code39", "Code39", "Code 39"));
    public static final OrmBarcodeType DataMatrix = register(new OrmBarcodeType("DataMatrix", "barcode_types.datamatrix", "DataMatrix", "Data Matrix"));
    public static final OrmBarcodeType PDF417 = register(new OrmBarcodeType("PDF417", "barcode_types.pdf417", "PDF417", "PDF417"));
    public static final OrmBarcodeType ITF14 = register(new OrmBarcodeType("ITF14", "barcode_types.itf14", "ITF14", "ITF-14"));
    public static final OrmBarcodeType SSCC18 = register(new OrmBarcodeType("SSCC18", "barcode_types.sscc18", "SSCC18", "SSCC-18"));
    /**
     * The key drops the gs1 part of the code and becomes databarexpandedstacked, so a key is not
     * always the lower-cased code.
     */
    public static final OrmBarcodeType GS1DataBarExpandedStacked = register(new OrmBarcodeType("GS1DataBarExpandedStacked", "barcode_types.databarexpandedstacked", "GS1DataBarExpandedStacked", "GS1 DataBar Expanded Stacked"));
    /**
     * The key uses a hyphen, gs1-128, while lower-casing the code gives gs1128, so code and key
     * must be looked up as stored and not derived from each other.
     */
    public static final OrmBarcodeType GS1128 = register(new OrmBarcodeType("GS1128", "barcode_types.gs1-128", "GS1128", "GS1-128"));
    public static final OrmBarcodeType GS1DataMatrix = register(new OrmBarcodeType("GS1DataMatrix", "barcode_types.gs1datamatrix", "GS1DataMatrix", "GS1 Data Matrix"));

    /**
     * Android reads this field to unparcel the type, and createFromParcel always returns a fresh
     * instance rather than one of the twelve constants above, so a reference comparison with a
     * constant fails after unparcelling.
     */
    public static final Parcelable.Creator<OrmBarcodeType> CREATOR = new Parcelable.Creator<OrmBarcodeType>() {
        public OrmBarcodeType createFromParcel(Parcel in) {
            return new OrmBarcodeType(in);
        }

        public OrmBarcodeType[] newArray(int size) {
            return new OrmBarcodeType[size];
        }
    };

    /**
     * The class declares no fields of its own, so all parcel reading is left to OrmEnumeration.
     */
    public OrmBarcodeType(Parcel in) {
        super(in);
    }
}
