/*
 * Controls check documents in three ways: it shapes the server sync query, decides whether a
 * customer order already has a receipt, and fills a check from a customer order on the server.
 * Sync fetches checks from the last 90 days that belong to the employee's register or to no
 * register, each with six item lists embedded. Receipt detection sums the local sale register rows
 * tied to an order and can also use the sale amount from a customer order result. Filling
 * serializes a parcelable payload with a custom Gson, sends it through the check repository, and
 * then refreshes the returned check through the check DAO when one exists.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CheckConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CustomerOrderConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmCurrencyTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmDecimalTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class CheckController extends DocumentController<OrmCheck> {
    public CheckController(ClientHelper pClientHelper, Class<OrmCheck> pEntityClass, DocumentDao<OrmCheck> pDao, DocumentRepository<OrmCheck> pRepository) {
        super(pClientHelper, pEntityClass, pDao, pRepository);
    }

    @Override
    public LBFilter getSynchronizeFilter(long pMaxSync) {
        LBFilter lFilter = new LBFilter();

        try {
            OrmEmployee lEmployee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            LBFilterWhere lWhere = lFilter.getWhere();
            // The in-list holds the employee's register id and null, so checks bound to this
            // register and checks with no register both sync. When no employee is found, both
            // entries are null.
            LBOperatorInq lCashRegisterInq = new LBOperatorInq();

            lCashRegisterInq.add(lEmployee == null ? null : OrmHelper.extractStringId(lEmployee.getCashRegister()));
            lCashRegisterInq.add(null);

            LBFilterWhere lCashRegisterFilter = new LBFilterWhere();

            lCashRegisterFilter.put(lCashRegisterInq);

            lWhere.put("cashRegisterId", lCashRegisterFilter);
            lWhere.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

            // Each include asks the server to embed that item list in every check, so the item
            // rows arrive in the same response as their checks.
            List<LBFilterInclude> lInclude = lFilter.getInclude();
            lInclude.add(new LBFilterInclude("productItems"));
            lInclude.add(new LBFilterInclude("packageBarcodeItems"));
            lInclude.add(new LBFilterInclude("paymentItems"));
            lInclude.add(new LBFilterInclude("prepayItems"));
            lInclude.add(new LBFilterInclude("loyaltyPolicyItems"));
            lInclude.add(new LBFilterInclude("bonusPointIncomeItems"));

        } catch(SQLException lError) {
            throw new RuntimeException(lError);
        }

        return lFilter;
    }

    /**
     * Payload for filling a check from a customer order. It moves between Android components as a
     * Parcelable, and fill turns it into JSON.
     */
    public static class FillByCustomerOrderPayload extends OrmModel implements Parcelable {
        @Override
        public String getCanonicalName() {
            return "";
        }

        @Override
        public String getCanonicalPluralName() {
            return "";
        }

        private OrmCustomerOrder customerOrder;

        public FillByCustomerOrderPayload () {
            super ();
        }

        public FillByCustomerOrderPayload (OrmCustomerOrder pOrder) {
            super ();

            customerOrder = pOrder;
        }

        /**
         * Reads the single field back in the same way writeToParcel wrote it, so adding a field
         * means changing both methods together.
         */
        public FillByCustomerOrderPayload (Parcel pIn) {
            customerOrder = (OrmCustomerOrder) ParcelableHelper.readParcelable(pIn, OrmCustomerOrder.class.getClassLoader());
        }

        /**
         * The hash depends only on the wrapped order, so two payloads wrapping equal orders hash
         * alike.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(customerOrder);
        }

        /**
         * Android uses CREATOR to rebuild payloads and payload arrays from a Parcel.
         * createFromParcel delegates to the Parcel constructor.
         */
        public static final Creator<FillByCustomerOrderPayload> CREATOR = new Creator<FillByCustomerOrderPayload>() {
            @Override
            public FillByCustomerOrderPayload createFromParcel(Parcel in) {
                return new FillByCustomerOrderPayload(in);
            }

            @Override
            public FillByCustomerOrderPayload[] newArray(int size) {
                return new FillByCustomerOrderPayload[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelableHelper.write(dest, customerOrder, flags);
        }

        public OrmCustomerOrder getCustomerOrder() {
            return customerOrder;
        }

        public void setCustomerOrder(OrmCustomerOrder customerOrder) {
            this.customerOrder = customerOrder;
        }
    }

    /**
     * Returns true when the result's customer order already has a positive local sales total, or
     * when the result's sale result shows a positive sale amount. A null result gives false.
     */
    public boolean isHasReceipt(CustomerOrderRepository.ResultPayloadOutput lResult) {
        if (lResult == null) {
            return false;
        }

        boolean lHasSale = isHasReceipt(lResult.getCustomerOrder());
        CustomerOrderRepository.ResultPayloadOutput.ResultPayloadOutputSaleResult lSaleResult = lResult.getSaleResult();

        // Without a sale result, only local sales count. For example, a local total of 0 with a
        // sale amount of 150 gives true, while a local total of 0 with no sale result gives false.
        if (lSaleResult != null) {
            if (lHasSale || lSaleResult.getSaleAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
                return true;
            }
        }

        return lHasSale;
    }

    /**
     * Sums amountConverted over the OrmSale rows whose sale document is this customer order and
     * returns true only when the sum is above zero. No rows, or rows of 100 and -100, give false,
     * and so does a null order.
     */
    public boolean isHasReceipt(OrmCustomerOrder pOrder) {
        if (pOrder == null) {
            return false;
        }

        try {
            SaleDao lSaleDao = getClientHelper().getDao(OrmSale.class);
            QueryBuilder<OrmSale, UUID> lSalesQB = lSaleDao.queryBuilder();

            lSalesQB.where ()
                    .eq("sale_document_type", "OrmCustomerOrder")
                    .and()
                    .eq("sale_document_id", pOrder.getId());

            List<OrmSale> lSalesList = lSalesQB.query();
            OrmCurrencyNumber lTotal = OrmCurrencyNumber.ZERO;

            for (OrmSale lSale : lSalesList) {
                lTotal = lTotal.add(lSale.getAmountConverted());
            }

            // A query error also ends in false, because the catch below falls through to the final
            // return.
            if (lTotal.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                return true;
            }
        } catch (SQLException pError) {
        }

        return false;
    }

    /**
     * Fills pCheck on the server from the payload and returns the check the repository gives back,
     * refreshed through the local DAO when one is available.
     */
    public OrmCheck fill (OrmCheck pCheck, FillByCustomerOrderPayload pPayload) throws Exception {
        // This Gson instance registers the SDK type adapters for decimals, currency amounts and
        // dates, and it routes checks and customer orders through their network converters.
        Gson lGson = new GsonBuilder()
            .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
            .registerTypeAdapter(OrmCurrencyNumber.class, new OrmCurrencyTypeAdapter())
            .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
            .registerTypeAdapter(OrmCheck.class, new CheckConverter(getClientHelper()))
            .registerTypeAdapter(OrmCustomerOrder.class, new CustomerOrderConverter(getClientHelper()))
            .create();

        // The payload's customerOrder field is serialized through CustomerOrderConverter, so the
        // server receives the order in its network form.
        JsonObject lParamJson = lGson.toJsonTree(pPayload).getAsJsonObject();
        CheckRepository lRepo = getRepository();
        OrmCheck lCheck = lRepo.fill(pCheck, lParamJson);

        CheckDao lDao = getDao();

        // refreshFields runs on the returned check only when a DAO is registered; otherwise the
        // server's object is returned as it is.
        if (lDao != null) {
            lDao.refreshFields(lCheck);
        }

        return lCheck;
    }
}
