/*
 * Handles cash register shift documents and adds a closing-shift call to the standard document
 * routes. createContract registers the extra POST route, and performClosingShiftOperation invokes
 * it. The reply is decoded through the sales report repository, so the call returns a sales report
 * rather than a shift.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.io.IOException;

public class CashRegisterShiftRepository extends DocumentRepository<OrmCashRegisterShift> {

    public CashRegisterShiftRepository(String nameCanonical) {
        super(nameCanonical, OrmCashRegisterShift.class);
    }

    public CashRegisterShiftRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmCashRegisterShift.class);
    }

    public CashRegisterShiftRepository(Class<OrmCashRegisterShift> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String className = this.getClassName();
        // For a REST URL name of shifts the path becomes /shifts/performClosingShiftOperation; the
        // key after the dot repeats the method name later given to invokeStaticMethod.
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/performClosingShiftOperation", "POST"), className + ".performClosingShiftOperation");
        return contract;
    }

    public OrmSalesReport performClosingShiftOperation(JsonObject requestBodyJSON) throws IOException {
        // The cast assumes that the repository ProjectHelper holds for OrmSalesReport is a
        // SalesReportRepository; any other type throws ClassCastException here.
        SalesReportRepository repositorySalesReport = (SalesReportRepository) ProjectHelper.instance().getRepository(OrmSalesReport.class);
        return invokeStaticMethod("performClosingShiftOperation", null, requestBodyJSON, new Adapter.ModelObjectResponseHandler(repositorySalesReport));
    }

}
