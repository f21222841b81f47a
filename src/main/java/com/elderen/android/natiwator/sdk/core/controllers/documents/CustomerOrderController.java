/*
 * Controls customer order documents: it builds the filter used to pull orders from the server and
 * runs a separate receipt order list query. The sync filter narrows orders to those the signed-in
 * employee authored or is responsible for, created in the last 90 days, and asks for four item
 * collections with each order. The list query serializes a caller filter and period parameters
 * with a Gson built for this call. It passes both JSON objects to the customer order repository
 * and parses the reply with the same Gson.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CustomerOrderConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmCurrencyTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmDecimalTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.core.network.types.LBOperatorOr;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Inherits storage and network handling from DocumentController; only the sync filter and the
 * receipt list query are specific to orders.
 */
public class CustomerOrderController extends DocumentController<OrmCustomerOrder> {

    public CustomerOrderController(ClientHelper clientHelper,
                                   Class<OrmCustomerOrder> entityClass,
                                   DocumentDao<OrmCustomerOrder> entityDao,
                                   DocumentRepository<OrmCustomerOrder> documentRepository) {
        super(clientHelper, entityClass, entityDao, documentRepository);
    }

    /**
     * Returns a new filter on each call. The createdAt bound is counted back from the device clock
     * at call time, so a call made at noon asks for orders created from noon 90 days earlier
     * onward.
     */
    @Override
    public LBFilter getSynchronizeFilter(long lastSynchronizedInMs) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();
        try {

            LBOperatorOr or = new LBOperatorOr();

            // Looks up the local employee record. A SQLException here skips the author and
            // responsible clauses, but the date window and includes are still added after the
            // catch.
            OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            if (employee != null) {

                LBFilterWhere accountForAuthor = new LBFilterWhere();
                accountForAuthor.put("authorId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForAuthor);

                // The two clauses go into one OR, so an order matches when the employee is either
                // its author or its responsible person, not only when both hold.
                LBFilterWhere accountForResponsible = new LBFilterWhere();
                accountForResponsible.put("responsibleId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForResponsible);
            }

            // With no employee the OR has no clauses, and this check keeps an empty OR out of the
            // where clause.
            if (!or.isEmpty()) {
                where.put(or);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

        // Requests product, prepay, loyalty policy and bonus point income items to come back with
        // each order.
        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("productItems"));
        include.add(new LBFilterInclude("prepayItems"));
        include.add(new LBFilterInclude("loyaltyPolicyItems"));
        include.add(new LBFilterInclude("bonusPointIncomeItems"));
        return filter;
    }


    /**
     * Needs a CustomerOrderRepository behind getRepository, because the cast below fails
     * otherwise. The filter, both period bounds and search may each be null.
     */
    @SuppressWarnings("unused")
    public CustomerOrderRepository.ResultPayload fetchReceiptCustomerOrderList(LBFilter filter,
                                                                               DateTime fromPeriodAt,
                                                                               DateTime toPeriodAt,
                                                                               boolean showOnlyWithoutReceipt,
                                                                               String search) throws Exception {
        Gson converter = new GsonBuilder()
                .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
                .registerTypeAdapter(OrmCurrencyNumber.class, new OrmCurrencyTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (lbFilterOrder, type, jsonSerializationContext) -> {
                    // Writes an order clause as one string: the property, one space, then the
                    // order as StringHelper renders it.
                    return new JsonPrimitive(lbFilterOrder.getProperty() + " " + StringHelper.toString(lbFilterOrder.getOrder()));
                })
                .registerTypeAdapter(OrmCustomerOrder.class, new CustomerOrderConverter(getClientHelper()))
                .create();

        CustomerOrderRepository repository = (CustomerOrderRepository)getRepository();

        // A null filter yields an empty JSON object rather than null being passed to the
        // repository.
        JsonObject filterJson = filter != null ? converter.toJsonTree(filter).getAsJsonObject() : new JsonObject();
        JsonObject parametersJson = new JsonObject();

        if (filter != null)
            filterJson.add("filter", converter.toJsonTree(filter));
        if (fromPeriodAt != null)
            parametersJson.add("fromPeriodAt", converter.toJsonTree(fromPeriodAt));
        if (toPeriodAt != null)
            parametersJson.add("toPeriodAt", converter.toJsonTree(toPeriodAt));

        // The flag is always sent, while the period bounds are sent only when set and search only
        // when it has text.
        parametersJson.addProperty("showOnlyWithoutReceipt", showOnlyWithoutReceipt);
        if (search != null && !search.isEmpty())
            parametersJson.addProperty("search", search);

        // Parsing with the same Gson lets the registered adapters turn dates, decimals, currency
        // values and orders in the reply back into model types.
        return converter.fromJson(repository.fetchReceiptCustomerOrderList(filterJson, parametersJson),
                CustomerOrderRepository.ResultPayload.class);
    }

}
