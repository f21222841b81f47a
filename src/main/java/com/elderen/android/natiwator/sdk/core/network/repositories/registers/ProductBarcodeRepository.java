/*
 * Extends the information-register repository for product barcodes with a server-side barcode
 * parsing call. createContract registers that call as a POST route, and parseBarcode invokes it
 * under the same key suffix. ResultParseBarcode is a Parcelable holder for one parse outcome: the
 * scanned string plus a marking code, package barcode and product barcode, so the outcome can be
 * passed between Android components.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.IOException;

public class ProductBarcodeRepository extends InformationRegisterRepository<OrmProductBarcode> {

    public ProductBarcodeRepository(String restClassName) {
        super(restClassName, OrmProductBarcode.class);
    }

    public ProductBarcodeRepository(String name, String restClassName) {
        super(name, restClassName, OrmProductBarcode.class);
    }

    /**
     * Lets the caller choose the model class; the model class is passed before the REST class
     * name.
     */
    public ProductBarcodeRepository(Class<OrmProductBarcode> modelClass, String restClassName) {
        super(modelClass, restClassName);
    }

    @Override
    public RestContract createContract() {
        RestContract restContract = super.createContract();
        String prefixKey = getClassName();
        // Adds the parseBarcode route on top of the inherited contract, keyed by the class name
        // plus ".parseBarcode"; the string passed to invokeStaticMethod below must match that
        // suffix.
        restContract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/parseBarcode", "POST"), prefixKey + ".parseBarcode");

        return restContract;
    }

    /**
     * Sends {"barcode": barcode} as the POST body with no URL parameters and returns the server's
     * JSON unchanged; nothing here converts it to ResultParseBarcode, and I/O failures surface as
     * IOException.
     */
    public JsonObject parseBarcode(String barcode) throws IOException {
        JsonObject urlParams = null;

        JsonObject getParams = new JsonObject();
        getParams.addProperty("barcode", barcode);

        Adapter.JsonObjectResponseHandler jsonHandler = new Adapter.JsonObjectResponseHandler();
        return invokeStaticMethod("parseBarcode", urlParams, getParams, jsonHandler);
    }


    /**
     * Model
     */
    public static class ResultParseBarcode implements Parcelable {

        /**
         * Holds the raw scanned string; the three objects below hold what it resolved to, and the
         * no-argument constructor leaves all four null.
         */
        private String barcode;
        private MarkingCode markingCode;
        private OrmProductPackageBarcode productPackageBarcode;
        private OrmProductBarcode productBarcode;

        public ResultParseBarcode() {}

        /**
         * Reads the fields in exactly the order writeToParcel writes them: barcode, marking code,
         * package barcode, product barcode. Reordering either side without the other makes each
         * field read another's data. Each nested Parcelable is read with its own class's loader so
         * it can be recreated.
         */
        public ResultParseBarcode(Parcel parcel) {
            this.barcode = ParcelableHelper.readString(parcel);
            this.markingCode = ParcelableHelper.readParcelable(parcel, MarkingCode.class.getClassLoader());
            this.productPackageBarcode = ParcelableHelper.readParcelable(parcel, OrmProductPackageBarcode.class.getClassLoader());
            this.productBarcode = ParcelableHelper.readParcelable(parcel, OrmProductBarcode.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Write order is fixed and must stay in step with the Parcel constructor; flags are
            // passed on to the nested Parcelables.
            ParcelableHelper.write(parcel, this.barcode);
            ParcelableHelper.write(parcel, this.markingCode, flags);
            ParcelableHelper.write(parcel, this.productPackageBarcode, flags);
            ParcelableHelper.write(parcel, this.productBarcode, flags);
        }

        @Override
        public int describeContents() {
            // Returns 0, declaring that the parcelled contents hold no file descriptors.
            return 0;
        }

        /**
         * Required by the Parcelable contract; Android uses it to rebuild single instances and
         * arrays of this type from a Parcel.
         */
        public static final Creator<ResultParseBarcode> CREATOR = new Creator<ResultParseBarcode>() {
            @Override
            public ResultParseBarcode createFromParcel(Parcel parcel) {
                return new ResultParseBarcode(parcel);
            }

            @Override
            public ResultParseBarcode[] newArray(int i) {
                return new ResultParseBarcode[i];
            }
        };

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public MarkingCode getMarkingCode() {
            return markingCode;
        }

        public void setMarkingCode(MarkingCode markingCode) {
            this.markingCode = markingCode;
        }

        public OrmProductPackageBarcode getProductPackageBarcode() {
            return productPackageBarcode;
        }

        public void setProductPackageBarcode(OrmProductPackageBarcode productPackageBarcode) {
            this.productPackageBarcode = productPackageBarcode;
        }

        public OrmProductBarcode getProductBarcode() {
            return productBarcode;
        }

        public void setProductBarcode(OrmProductBarcode productBarcode) {
            this.productBarcode = productBarcode;
        }
    }

}
