/*
 * Extends the generic catalog repository for loyalty policies with one extra remote operation,
 * calculate, and defines Parcelable holder types for a calculation result. createContract keeps
 * the base contract's routes and adds a POST route for calculate. The two calculate overloads call
 * that operation either blocking, returning a JsonObject, or through a callback. ResultCalculate
 * holds a policy list and one ResultCalculateData, which holds a card, coupon, program, balances,
 * product lines and bonus income lines. Each holder writes its fields to a Parcel in exactly the
 * order its Parcel constructor reads them back, so both sides must change together.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Every constructor hands the model class OrmLoyaltyPolicy to CatalogRepository, either fixed here
 * or supplied by the caller, so the base class knows which entity it handles.
 */
public class LoyaltyPolicyRepository extends CatalogRepository<OrmLoyaltyPolicy> {
    //<editor-fold desc="Description">
    public LoyaltyPolicyRepository(final String appName) {
        super(appName, OrmLoyaltyPolicy.class);
    }
    public LoyaltyPolicyRepository(final String appName, final String storageName) {
        super(appName, storageName, OrmLoyaltyPolicy.class);
    }
    /**
     * Unlike the other two, this constructor takes the model class from the caller and no app
     * name; the parameter type still limits it to OrmLoyaltyPolicy.
     */
    public LoyaltyPolicyRepository(final Class<OrmLoyaltyPolicy> modelClass, final String storageName) {
        super(modelClass, storageName);
    }
    //</editor-fold>
    //<editor-fold desc="Restful">
    @Override public RestContract createContract() {
        // Starts from the base contract so the standard catalog routes stay registered; a freshly
        // built RestContract would lack them.
        RestContract restContract = super.createContract();
        // The path is built from the REST name, so a name N gives "/N/calculate" over POST, bound
        // to "<class name>.calculate". The "calculate" suffix matches the name both calculate
        // overloads pass to invokeStaticMethod, so renaming one means renaming the other.
        restContract.addItem(new RestContractItem("/"+getNameForRestUrl()+"/calculate", "POST"), getClassName()+".calculate");
        return restContract;
    }
    //</editor-fold>
    //<editor-fold desc="CRUD">
    public JsonObject calculate(final JsonObject jsonObject) throws IOException {
        // Blocking variant: the JSON object is passed to the base class's static-method invocation
        // with a null second argument, and JsonObjectResponseHandler yields the JsonObject
        // returned here. I/O failures reach the caller as IOException.
        return invokeStaticMethod("calculate", null, jsonObject, new Adapter.JsonObjectResponseHandler());
    }
    public void calculate(final JsonObject jsonObject, final Adapter.JsonObjectCallback callback) {
        // Non-blocking counterpart with the same operation name and arguments; the outcome goes to
        // the callback instead of being returned, and no checked exception is declared here.
        invokeStaticMethod("calculate", null, jsonObject, callback);
    }
    //</editor-fold>
    //<editor-fold desc="Result">
    @SuppressWarnings("unused")
    public static class ResultCalculate implements Parcelable {
        //<editor-fold desc="Description">
        public ResultCalculate() {
            // The empty constructor leaves loyaltyPolicyList and data null; callers fill them
            // through the setters.
            super();
        }
        public ResultCalculate(final Parcel in) {
            super();
            // Reads the policy list first and the data object second, the same order writeToParcel
            // writes them; the list is wrapped as an OrmCollection via fromParcelable.
            loyaltyPolicyList = OrmCollection.fromParcelable(ParcelableHelper.readParcelableList(in, OrmLoyaltyPolicy.class.getClassLoader()));
            data = ParcelableHelper.readParcelable(in, ResultCalculateData.class.getClassLoader());
        }
        //</editor-fold>
        //<editor-fold desc="Parcelable">
        @Override public int describeContents() {
            // No file descriptors or other special objects are written, so the contents mask is 0.
            return 0;
        }
        @Override public void writeToParcel(Parcel dest, int flags) {
            // This order is the contract with the Parcel constructor: list, then data. The
            // caller's flags are passed on for the nested Parcelables.
            ParcelableHelper.write(dest, loyaltyPolicyList, flags);
            ParcelableHelper.write(dest, data, flags);
        }
        /**
         * Android uses this static CREATOR to rebuild instances from a Parcel; it delegates to the
         * Parcel constructor, and newArray returns an array of nulls of the requested size.
         */
        public static final Creator<ResultCalculate> CREATOR = new Creator<ResultCalculate>() {
            @Override public ResultCalculate createFromParcel(Parcel in) {
                return new ResultCalculate(in);
            }
            @Override public ResultCalculate[] newArray(int size) {
                return new ResultCalculate[size];
            }
        };
        //</editor-fold>
        //<editor-fold desc="Properties">
        private OrmCollection<OrmLoyaltyPolicy> loyaltyPolicyList;
        /**
         * Policies included in the result; null until set, and the setter stores the given
         * reference.
         */
        public OrmCollection<OrmLoyaltyPolicy> getLoyaltyPolicyList() {
            return loyaltyPolicyList;
        }
        public void setLoyaltyPolicyList(final OrmCollection<OrmLoyaltyPolicy> loyaltyPolicyList) {
            this.loyaltyPolicyList = loyaltyPolicyList;
        }
        /**
         * Detailed calculation output, kept apart from the policy list; null until set.
         */
        private ResultCalculateData data;
        public ResultCalculateData getData() {
            return data;
        }
        public void setData(final ResultCalculateData data) {
            this.data = data;
        }
        //</editor-fold>
    }

    /**
     * Detail of one calculation: the loyalty card, coupon and program involved, the bonus point
     * balance and its converted value, product lines, bonus income lines and text messages.
     */
    @SuppressWarnings("unused")
    public static class ResultCalculateData implements Parcelable {
        //<editor-fold desc="Description">
        public ResultCalculateData() {
            super();
        }
        public ResultCalculateData(final Parcel in) {
            super();
            // Fields are read in the same eight-step order writeToParcel uses: three Parcelables,
            // two currency values, two Parcelable lists wrapped as OrmCollection, then a string
            // list. Reading out of order would assign data to the wrong fields.
            loyaltyCard = ParcelableHelper.readParcelable(in, OrmLoyaltyCard.class.getClassLoader());
            coupon = ParcelableHelper.readParcelable(in, OrmCoupon.class.getClassLoader());
            loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
            // Values read here are assigned directly, so unlike values given to the setters they
            // are not passed through trim().
            bonusPointBalance = ParcelableHelper.readCurrency(in);
            bonusPointBalanceConverted = ParcelableHelper.readCurrency(in);
            productItemList = OrmCollection.fromParcelable(ParcelableHelper.readParcelableList(in, ResultCalculateDataProductItem.class.getClassLoader()));
            bonusPointIncomeItemList = OrmCollection.fromParcelable(ParcelableHelper.readParcelableList(in, ResultCalculateDataBonusPointIncomeItem.class.getClassLoader()));
            // Messages are read as plain strings and wrapped with OrmCollection.from rather than
            // fromParcelable, matching the string-list write in writeToParcel.
            messageList = OrmCollection.from(ParcelableHelper.readStringList(in));
        }
        //</editor-fold>
        //<editor-fold desc="Parcelable">
        @Override public int describeContents() {
            return 0;
        }
        @Override public void writeToParcel(Parcel dest, int flags) {
            // Write order mirrors the Parcel constructor; a new field must be inserted at the same
            // position on both sides.
            ParcelableHelper.write(dest, loyaltyCard, flags);
            ParcelableHelper.write(dest, coupon, flags);
            ParcelableHelper.write(dest, loyaltyProgram, flags);
            // Currency values use the write overload without flags, paired with readCurrency.
            ParcelableHelper.write(dest, bonusPointBalance);
            ParcelableHelper.write(dest, bonusPointBalanceConverted);
            ParcelableHelper.write(dest, productItemList, flags);
            ParcelableHelper.write(dest, bonusPointIncomeItemList, flags);
            // The cast to List<String> selects the string-list write overload, paired with
            // readStringList in the constructor.
            ParcelableHelper.write(dest, (List<String>) messageList);
        }
        /**
         * Same CREATOR pattern as ResultCalculate, delegating to the Parcel constructor.
         */
        public static final Creator<ResultCalculateData> CREATOR = new Creator<ResultCalculateData>() {
            @Override public ResultCalculateData createFromParcel(Parcel in) {
                return new ResultCalculateData(in);
            }
            @Override public ResultCalculateData[] newArray(int size) {
                return new ResultCalculateData[size];
            }
        };
        //</editor-fold>
        //<editor-fold desc="Properties">
        private OrmLoyaltyCard loyaltyCard;
        /**
         * The card, coupon and program are plain references, null by default, and their setters
         * store what they are given.
         */
        public OrmLoyaltyCard getLoyaltyCard() {
            return loyaltyCard;
        }
        public void setLoyaltyCard(final OrmLoyaltyCard loyaltyCard) {
            this.loyaltyCard = loyaltyCard;
        }
        private OrmCoupon coupon;
        public OrmCoupon getCoupon() {
            return coupon;
        }
        public void setCoupon(final OrmCoupon coupon) {
            this.coupon = coupon;
        }
        private OrmLoyaltyProgram loyaltyProgram;
        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }
        public void setLoyaltyProgram(final OrmLoyaltyProgram loyaltyProgram) {
            this.loyaltyProgram = loyaltyProgram;
        }
        /**
         * Starts at OrmCurrencyNumber.ZERO, so on an object built with the empty constructor the
         * getter returns ZERO rather than null.
         */
        private OrmCurrencyNumber bonusPointBalance = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointBalance() {
            return bonusPointBalance;
        }
        public void setBonusPointBalance(final OrmCurrencyNumber bonusPointBalance) {
            // Stores the trimmed value; a null argument throws NullPointerException because trim()
            // is called on it.
            this.bonusPointBalance = bonusPointBalance.trim();
        }
        private OrmCurrencyNumber bonusPointBalanceConverted = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointBalanceConverted() {
            return bonusPointBalanceConverted;
        }
        public void setBonusPointBalanceConverted(final OrmCurrencyNumber bonusPointBalanceConverted) {
            // Same trimming and null rule as the balance setter.
            this.bonusPointBalanceConverted = bonusPointBalanceConverted.trim();
        }
        /**
         * Unlike the currency fields, both item lists and messageList default to null, so callers
         * must null-check them; the static sum helpers in ResultCalculateDataProductItem treat a
         * null list as zero.
         */
        private OrmCollection<ResultCalculateDataProductItem> productItemList;
        public OrmCollection<ResultCalculateDataProductItem> getProductItemList() {
            return productItemList;
        }
        public void setProductItemList(final OrmCollection<ResultCalculateDataProductItem> productItemList) {
            this.productItemList = productItemList;
        }
        private OrmCollection<ResultCalculateDataBonusPointIncomeItem> bonusPointIncomeItemList;
        public OrmCollection<ResultCalculateDataBonusPointIncomeItem> getBonusPointIncomeItemList() {
            return bonusPointIncomeItemList;
        }
        public void setBonusPointIncomeItemList(final OrmCollection<ResultCalculateDataBonusPointIncomeItem> bonusPointIncomeItemList) {
            this.bonusPointIncomeItemList = bonusPointIncomeItemList;
        }
        private OrmCollection<String> messageList;
        public OrmCollection<String> getMessageList() {
            return messageList;
        }
        public void setMessageList(final OrmCollection<String> messageList) {
            this.messageList = messageList;
        }
        //</editor-fold>
    }

    /**
     * One product line of a calculation: product, feature, unit, quantity and price, the bonus
     * point outcome limit and income with their converted values, and an automatic discount as
     * both percent and amount.
     */
    @SuppressWarnings("unused")
    public static class ResultCalculateDataProductItem implements Parcelable {
        //<editor-fold desc="Description">
        public ResultCalculateDataProductItem() {
            super();
        }
        public ResultCalculateDataProductItem(final Parcel in) {
            super();
            // Twelve fields are read in the order writeToParcel writes them: id, three
            // Parcelables, quantity, price, four bonus point values, discount percent, discount
            // amount.
            id = ParcelableHelper.readUuid(in);
            product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            // quantity and autoDiscountPercent are OrmDecimal and use readDecimal; the currency
            // fields use readCurrency, and none pass through the trimming setters.
            quantity = ParcelableHelper.readDecimal(in);
            price = ParcelableHelper.readCurrency(in);
            bonusPointOutcomeLimit = ParcelableHelper.readCurrency(in);
            bonusPointOutcomeLimitConverted = ParcelableHelper.readCurrency(in);
            bonusPointIncome = ParcelableHelper.readCurrency(in);
            bonusPointIncomeConverted = ParcelableHelper.readCurrency(in);
            autoDiscountPercent = ParcelableHelper.readDecimal(in);
            autoDiscountAmount = ParcelableHelper.readCurrency(in);

        }
        //</editor-fold>
        //<editor-fold desc="Helper Methods">
        public static OrmCurrencyNumber getBonusPointOutcomeLimit(final List<ResultCalculateDataProductItem> itemList) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (ResultCalculateDataProductItem item : itemList) {
                    // The sum returned by add is stored back into result, and that stored value is
                    // the running total.
                    result = result.add(item.getBonusPointOutcomeLimit());
                }
            }
            return result;
        }
        /**
         * Same as the previous helper, but over the converted limits, with the same null, empty
         * and null-element behaviour.
         */
        public static OrmCurrencyNumber getBonusPointOutcomeLimitConverted(final List<ResultCalculateDataProductItem> itemList) {
            OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
            if (itemList != null && !itemList.isEmpty()) {
                for (ResultCalculateDataProductItem item : itemList) {
                    result = result.add(item.getBonusPointOutcomeLimitConverted());
                }
            }
            return result;
        }
        //</editor-fold>
        //<editor-fold desc="Parcelable">
        @Override public int describeContents() {
            return 0;
        }
        /**
         * Write order must stay identical to the Parcel constructor; the UUID, decimal and
         * currency values use overloads without flags, while the three nested Parcelables take
         * flags.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            ParcelableHelper.write(dest, id);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, quantity);
            ParcelableHelper.write(dest, price);
            ParcelableHelper.write(dest, bonusPointOutcomeLimit);
            ParcelableHelper.write(dest, bonusPointOutcomeLimitConverted);
            ParcelableHelper.write(dest, bonusPointIncome);
            ParcelableHelper.write(dest, bonusPointIncomeConverted);
            ParcelableHelper.write(dest, autoDiscountPercent);
            ParcelableHelper.write(dest, autoDiscountAmount);
        }
        public static final Creator<ResultCalculateDataProductItem> CREATOR = new Creator<ResultCalculateDataProductItem>() {
            @Override public ResultCalculateDataProductItem createFromParcel(Parcel in) {
                return new ResultCalculateDataProductItem(in);
            }
            @Override public ResultCalculateDataProductItem[] newArray(int size) {
                return new ResultCalculateDataProductItem[size];
            }
        };
        //</editor-fold>
        //<editor-fold desc="Properties">
        private UUID id;
        /**
         * Line identifier, null until set or read from a Parcel.
         */
        public UUID getId() {
            return id;
        }
        public void setId(final UUID id) {
            this.id = id;
        }
        private OrmProduct product;
        public OrmProduct getProduct() {
            return product;
        }
        public void setProduct(final OrmProduct product) {
            this.product = product;
        }
        private OrmProductFeature feature;
        public OrmProductFeature getFeature() {
            return feature;
        }
        public void setFeature(final OrmProductFeature feature) {
            this.feature = feature;
        }
        private OrmProductUnit unit;
        public OrmProductUnit getUnit() {
            return unit;
        }
        public void setUnit(final OrmProductUnit unit) {
            this.unit = unit;
        }
        /**
         * quantity defaults to OrmDecimal.ZERO, and its setter stores the value unchanged, without
         * the trim() applied to currency fields, so it also accepts null.
         */
        private OrmDecimal quantity = OrmDecimal.ZERO;
        public OrmDecimal getQuantity() {
            return quantity;
        }
        public void setQuantity(final OrmDecimal quantity) {
            this.quantity = quantity;
        }
        /**
         * price and the other currency fields start at ZERO and are trimmed on set; passing null
         * to their setters throws NullPointerException.
         */
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getPrice() {
            return price;
        }
        public void setPrice(final OrmCurrencyNumber price) {
            this.price = price.trim();
        }
        /**
         * Per-item limit read by the static helper getBonusPointOutcomeLimit when it totals a
         * list.
         */
        private OrmCurrencyNumber bonusPointOutcomeLimit = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointOutcomeLimit() {
            return bonusPointOutcomeLimit;
        }
        public void setBonusPointOutcomeLimit(final OrmCurrencyNumber bonusPointOutcomeLimit) {
            this.bonusPointOutcomeLimit = bonusPointOutcomeLimit.trim();
        }
        /**
         * Converted counterpart, totalled by getBonusPointOutcomeLimitConverted.
         */
        private OrmCurrencyNumber bonusPointOutcomeLimitConverted = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointOutcomeLimitConverted() {
            return bonusPointOutcomeLimitConverted;
        }
        public void setBonusPointOutcomeLimitConverted(final OrmCurrencyNumber bonusPointOutcomeLimitConverted) {
            this.bonusPointOutcomeLimitConverted = bonusPointOutcomeLimitConverted.trim();
        }
        private OrmCurrencyNumber bonusPointIncome = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointIncome() {
            return bonusPointIncome;
        }
        public void setBonusPointIncome(final OrmCurrencyNumber bonusPointIncome) {
            this.bonusPointIncome = bonusPointIncome.trim();
        }
        private OrmCurrencyNumber bonusPointIncomeConverted = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getBonusPointIncomeConverted() {
            return bonusPointIncomeConverted;
        }
        public void setBonusPointIncomeConverted(final OrmCurrencyNumber bonusPointIncomeConverted) {
            this.bonusPointIncomeConverted = bonusPointIncomeConverted.trim();
        }
        /**
         * Like quantity, the percent is an OrmDecimal stored without trimming; the discount amount
         * below is a currency value and is trimmed.
         */
        private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;
        public OrmDecimal getAutoDiscountPercent() {
            return autoDiscountPercent;
        }
        public void setAutoDiscountPercent(final OrmDecimal autoDiscountPercent) {
            this.autoDiscountPercent = autoDiscountPercent;
        }
        private OrmCurrencyNumber autoDiscountAmount = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getAutoDiscountAmount() {
            return autoDiscountAmount;
        }
        public void setAutoDiscountAmount(final OrmCurrencyNumber autoDiscountAmount) {
            this.autoDiscountAmount = autoDiscountAmount.trim();
        }
        //</editor-fold>
    }

    /**
     * One bonus income line: a binding key, the loyalty program, product, feature and unit it
     * relates to, a start and an expiry date, and the amount.
     */
    @SuppressWarnings("unused")
    public static class ResultCalculateDataBonusPointIncomeItem implements Parcelable {
        //<editor-fold desc="Description">
        public ResultCalculateDataBonusPointIncomeItem() {
            super();
        }
        public ResultCalculateDataBonusPointIncomeItem(final Parcel in) {
            super();
            // Eight fields are read in writeToParcel's order: the UUID, four Parcelables, two
            // dates via readDate, then the amount via readCurrency.
            bindingKey = ParcelableHelper.readUuid(in);
            loyaltyProgram = ParcelableHelper.readParcelable(in, OrmLoyaltyProgram.class.getClassLoader());
            product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
            feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
            unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
            startedAt = ParcelableHelper.readDate(in);
            expiredAt = ParcelableHelper.readDate(in);
            amount = ParcelableHelper.readCurrency(in);

        }
        //</editor-fold>
        //<editor-fold desc="Parcelable">
        @Override public int describeContents() {
            return 0;
        }
        @Override public void writeToParcel(Parcel dest, int flags) {
            // Must mirror the constructor's read order; the dates go through the DateTime write
            // overload without flags.
            ParcelableHelper.write(dest, bindingKey);
            ParcelableHelper.write(dest, loyaltyProgram, flags);
            ParcelableHelper.write(dest, product, flags);
            ParcelableHelper.write(dest, feature, flags);
            ParcelableHelper.write(dest, unit, flags);
            ParcelableHelper.write(dest, startedAt);
            ParcelableHelper.write(dest, expiredAt);
            ParcelableHelper.write(dest, amount);
        }
        public static final Creator<ResultCalculateDataBonusPointIncomeItem> CREATOR = new Creator<ResultCalculateDataBonusPointIncomeItem>() {
            @Override public ResultCalculateDataBonusPointIncomeItem createFromParcel(Parcel in) {
                return new ResultCalculateDataBonusPointIncomeItem(in);
            }
            @Override public ResultCalculateDataBonusPointIncomeItem[] newArray(int size) {
                return new ResultCalculateDataBonusPointIncomeItem[size];
            }
        };
        //</editor-fold>
        //<editor-fold desc="Properties">
        private UUID bindingKey;
        public UUID getBindingKey() {
            return bindingKey;
        }
        public void setBindingKey(final UUID bindingKey) {
            this.bindingKey = bindingKey;
        }
        private OrmLoyaltyProgram loyaltyProgram;
        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }
        public void setLoyaltyProgram(final OrmLoyaltyProgram loyaltyProgram) {
            this.loyaltyProgram = loyaltyProgram;
        }
        private OrmProduct product;
        public OrmProduct getProduct() {
            return product;
        }
        public void setProduct(final OrmProduct product) {
            this.product = product;
        }
        private OrmProductFeature feature;
        public OrmProductFeature getFeature() {
            return feature;
        }
        public void setFeature(final OrmProductFeature feature) {
            this.feature = feature;
        }
        private OrmProductUnit unit;
        public OrmProductUnit getUnit() {
            return unit;
        }
        public void setUnit(final OrmProductUnit unit) {
            this.unit = unit;
        }
        /**
         * startedAt and expiredAt are null by default, and their setters store values as given,
         * with no check that one precedes the other.
         */
        private DateTime startedAt;
        public DateTime getStartedAt() {
            return startedAt;
        }
        public void setStartedAt(final DateTime startedAt) {
            this.startedAt = startedAt;
        }
        private DateTime expiredAt;
        public DateTime getExpiredAt() {
            return expiredAt;
        }
        public void setExpiredAt(final DateTime expiredAt) {
            this.expiredAt = expiredAt;
        }
        /**
         * amount defaults to ZERO and is trimmed on set, so a null argument throws
         * NullPointerException.
         */
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
        public OrmCurrencyNumber getAmount() {
            return amount;
        }
        public void setAmount(final OrmCurrencyNumber amount) {
            this.amount = amount.trim();
        }
        //</editor-fold>
    }
    //</editor-fold>
}
