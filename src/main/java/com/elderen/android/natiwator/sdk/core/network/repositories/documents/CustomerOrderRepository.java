/*
 * Serves customer order documents and adds a receipt customer order list query, along with nested
 * Parcelable types for a payload of customer orders with sale and settlement results.
 * createContract registers a GET route for the query. Both fetchReceiptCustomerOrderList overloads
 * pack the optional filter and params into one JSON body and call that route: one returns the
 * JsonObject reply, the other hands it to a callback. ResultPayload holds counters and a list of
 * ResultPayloadOutput entries, and every type writes and reads its fields in one fixed order so it
 * can pass through an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.IOException;
import java.util.List;

public class CustomerOrderRepository extends DocumentRepository<OrmCustomerOrder> {

    public CustomerOrderRepository(String nameCanonical) {
        super(nameCanonical, OrmCustomerOrder.class);
    }

    public CustomerOrderRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmCustomerOrder.class);
    }

    public CustomerOrderRepository(Class<OrmCustomerOrder> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

    /**
     * Extends the base contract with one GET route, /<REST URL
     * name>/fetchReceiptCustomerOrderList, keyed by the class name plus the same method name that
     * both overloads below pass to invokeStaticMethod.
     */
    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String className = this.getClassName();
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/fetchReceiptCustomerOrderList", "GET"), className + ".fetchReceiptCustomerOrderList");
        return contract;
    }

    /**
     * Returns the reply directly, decoded by a JSON object response handler; failures surface as
     * IOException.
     */
    public JsonObject fetchReceiptCustomerOrderList(JsonObject filter, JsonObject params) throws IOException {
        JsonObject data = new JsonObject();
        // A null or empty filter or params is left out of the body rather than sent as an empty
        // object, so with both absent the body is {}. For example, filter {status:1} with null
        // params gives {filter:{status:1}}.
        if (filter != null && !filter.isEmpty())
            data.add("filter", filter);
        if (params != null && !params.isEmpty())
            data.add("params", params);
        // The cast relies on the JsonObjectResponseHandler having produced a JsonObject.
        return (JsonObject) invokeStaticMethod("fetchReceiptCustomerOrderList", null, data, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Callback form of the same query: the body follows identical rules, and the result goes to
     * callback instead of being returned, so this overload declares no IOException.
     */
    public void fetchReceiptCustomerOrderList(JsonObject filter, JsonObject params, Adapter.JsonObjectCallback callback) {
        JsonObject data = new JsonObject();
        if (filter != null && !filter.isEmpty())
            data.add("filter", filter);
        if (params != null && !params.isEmpty())
            data.add("params", params);
        invokeStaticMethod("fetchReceiptCustomerOrderList", null, data, callback);
    }

    /**
     * One payload entry: a customer order together with its sale and settlement results. Equality
     * of entries is not defined in this class.
     */
    public static class ResultPayloadOutput extends OrmModel implements Parcelable {

        /**
         * Sale totals of one entry, carried through the parcel as a single currency field,
         * saleAmount.
         */
        public static class ResultPayloadOutputSaleResult extends OrmModel implements Parcelable {

            private OrmCurrencyNumber saleAmount;

            public ResultPayloadOutputSaleResult(OrmCurrencyNumber saleAmount, OrmCurrencyNumber discountAmount, OrmCurrencyNumber noDiscountAmount) {
                this.saleAmount = saleAmount;
            }

            public ResultPayloadOutputSaleResult(Parcel in) {
                saleAmount = ParcelableHelper.readCurrency(in);
            }

            /**
             * Returns 0 because none of these types hold file descriptors.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                ParcelableHelper.write(out, saleAmount);
            }

            /**
             * Android finds this public static CREATOR by name when unparceling, so it must keep
             * that name and build instances through the Parcel constructor.
             */
            public static final Creator<ResultPayloadOutputSaleResult> CREATOR = new Creator<ResultPayloadOutputSaleResult>() {
                @Override
                public ResultPayloadOutputSaleResult createFromParcel(Parcel in) {
                    return new ResultPayloadOutputSaleResult(in);
                }

                @Override
                public ResultPayloadOutputSaleResult[] newArray(int size) {
                    return new ResultPayloadOutputSaleResult[size];
                }
            };

            public OrmCurrencyNumber getSaleAmount() {
                return saleAmount;
            }

            @Override
            public String getCanonicalName() {
                return "";
            }

            @Override
            public String getCanonicalPluralName() {
                return "";
            }

        }

        /**
         * Settlement totals of one entry: settlement, prepayment and payment amounts, all
         * OrmCurrencyNumber.
         */
        public static class ResultPayloadOutputSettlementResult extends OrmModel implements Parcelable {

            private OrmCurrencyNumber settlementAmount;
            private OrmCurrencyNumber prepaymentAmount;
            private OrmCurrencyNumber paymentAmount;

            public ResultPayloadOutputSettlementResult(OrmCurrencyNumber settlementAmount, OrmCurrencyNumber prepaymentAmount, OrmCurrencyNumber paymentAmount) {
                this.settlementAmount = settlementAmount;
                this.prepaymentAmount = prepaymentAmount;
                this.paymentAmount = paymentAmount;
            }

            /**
             * Reads settlement, prepayment and payment in exactly the order writeToParcel writes
             * them. The parcel carries no field tags, so swapping two lines on either side would
             * silently exchange the amounts.
             */
            public ResultPayloadOutputSettlementResult(Parcel in) {
                settlementAmount = ParcelableHelper.readCurrency(in);
                prepaymentAmount = ParcelableHelper.readCurrency(in);
                paymentAmount = ParcelableHelper.readCurrency(in);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                ParcelableHelper.write(out, settlementAmount);
                ParcelableHelper.write(out, prepaymentAmount);
                ParcelableHelper.write(out, paymentAmount);
            }

            public static final Creator<ResultPayloadOutputSettlementResult> CREATOR = new Creator<ResultPayloadOutputSettlementResult>() {
                @Override
                public ResultPayloadOutputSettlementResult createFromParcel(Parcel in) {
                    return new ResultPayloadOutputSettlementResult(in);
                }

                @Override
                public ResultPayloadOutputSettlementResult[] newArray(int size) {
                    return new ResultPayloadOutputSettlementResult[size];
                }
            };

            public OrmCurrencyNumber getSettlementAmount() {
                return settlementAmount;
            }

            public OrmCurrencyNumber getPrepaymentAmount() {
                return prepaymentAmount;
            }

            public OrmCurrencyNumber getPaymentAmount() {
                return paymentAmount;
            }

            @Override
            public String getCanonicalName() {
                return "";
            }

            @Override
            public String getCanonicalPluralName() {
                return "";
            }

        }

        private OrmCustomerOrder customerOrder;
        private ResultPayloadOutputSaleResult saleResult;

        private ResultPayloadOutputSettlementResult settlementResult;

        /**
         * Creates an empty entry; all three fields stay null until the setters fill them.
         */
        public ResultPayloadOutput() {
        }

        /**
         * Unparcels the order, the sale result and the settlement result in write order, each with
         * its own class loader so the nested Parcelable classes can be resolved.
         */
        public ResultPayloadOutput(Parcel in) {
            customerOrder = ParcelableHelper.readParcelable(in, OrmCustomerOrder.class.getClassLoader());
            saleResult = ParcelableHelper.readParcelable(in, ResultPayloadOutputSaleResult.class.getClassLoader());
            settlementResult = ParcelableHelper.readParcelable(in, ResultPayloadOutputSettlementResult.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Passes flags down so that nested Parcelables see the same write flags as this object.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableHelper.write(out, customerOrder, flags);
            ParcelableHelper.write(out, saleResult, flags);
            ParcelableHelper.write(out, settlementResult, flags);
        }

        public static final Creator<ResultPayloadOutput> CREATOR = new Creator<ResultPayloadOutput>() {
            @Override
            public ResultPayloadOutput createFromParcel(Parcel in) {
                return new ResultPayloadOutput(in);
            }

            @Override
            public ResultPayloadOutput[] newArray(int size) {
                return new ResultPayloadOutput[size];
            }
        };

        public OrmCustomerOrder getCustomerOrder() {
            return customerOrder;
        }

        public void setCustomerOrder(OrmCustomerOrder customerOrder) {
            this.customerOrder = customerOrder;
        }

        public ResultPayloadOutputSaleResult getSaleResult() {
            return saleResult;
        }

        public void setSaleResult(ResultPayloadOutputSaleResult saleResult) {
            this.saleResult = saleResult;
        }

        public ResultPayloadOutputSettlementResult getSettlementResult() {
            return settlementResult;
        }

        public void setSettlementResult(ResultPayloadOutputSettlementResult settlementResult) {
            this.settlementResult = settlementResult;
        }

        @Override
        public String getCanonicalName() {
            return "";
        }

        @Override
        public String getCanonicalPluralName() {
            return "";
        }

        /**
         * Hashes on the customer order alone, so two entries for the same order hash alike even
         * when their sale or settlement results differ.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(customerOrder);
        }
    }

    /**
     * Top-level payload: counters plus a list of output entries. Unlike the entries it does not
     * extend OrmModel and declares no canonical names.
     */
    public static class ResultPayload implements Parcelable {

        /**
         * Holds the two int counters, count and totalCount, and parcels them as plain ints in that
         * order.
         */
        public static class ResultPayloadOutputInfoResult implements Parcelable {

            private int count;
            private int totalCount;

            public ResultPayloadOutputInfoResult(int count, int totalCount) {
                this.count = count;
                this.totalCount = totalCount;
            }

            public ResultPayloadOutputInfoResult(Parcel in) {
                count = ParcelableHelper.readInt(in);
                totalCount = ParcelableHelper.readInt(in);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                ParcelableHelper.write(out, count);
                ParcelableHelper.write(out, totalCount);
            }

            public static final Creator<ResultPayloadOutputInfoResult> CREATOR = new Creator<ResultPayloadOutputInfoResult>() {
                @Override
                public ResultPayloadOutputInfoResult createFromParcel(Parcel in) {
                    return new ResultPayloadOutputInfoResult(in);
                }

                @Override
                public ResultPayloadOutputInfoResult[] newArray(int size) {
                    return new ResultPayloadOutputInfoResult[size];
                }
            };

            public int getCount() {
                return count;
            }

            public int getTotalCount() {
                return totalCount;
            }

        }

        /**
         * outputInfo carries the counters and output carries the entries; the constructor stores
         * the given list reference as it is.
         */
        private ResultPayloadOutputInfoResult outputInfo;
        private List<ResultPayloadOutput> output;

        public ResultPayload(ResultPayloadOutputInfoResult outputInfo, List<ResultPayloadOutput> output) {
            this.outputInfo = outputInfo;
            this.output = output;
        }

        public ResultPayload(Parcel in) {
            outputInfo = ParcelableHelper.readParcelable(in, ResultPayloadOutputInfoResult.class.getClassLoader());
            // The list is read with the ResultPayloadOutput class loader, matching the list
            // written second in writeToParcel.
            output = ParcelableHelper.readParcelableList(in, ResultPayloadOutput.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableHelper.write(out, outputInfo, flags);
            ParcelableHelper.write(out, output, flags);
        }

        public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {
            @Override
            public ResultPayload createFromParcel(Parcel in) {
                return new ResultPayload(in);
            }

            @Override
            public ResultPayload[] newArray(int size) {
                return new ResultPayload[size];
            }
        };

        /**
         * Both getters return the stored objects directly, so callers share the same list
         * instance.
         */
        public ResultPayloadOutputInfoResult getOutputInfo() {
            return outputInfo;
        }

        public List<ResultPayloadOutput> getOutput() {
            return output;
        }

    }

}
