/*
 * Handles sales report documents through the generic document repository.
 * CashRegisterShiftRepository fetches this repository from ProjectHelper and casts to it to decode
 * closing-shift replies.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;

public class SalesReportRepository extends DocumentRepository<OrmSalesReport> {

    public SalesReportRepository(String nameCanonical) {
        super(nameCanonical, OrmSalesReport.class);
    }

    public SalesReportRepository(String nameCanonical, String nameForRestUrl) {
        super(nameCanonical, nameForRestUrl, OrmSalesReport.class);
    }

    public SalesReportRepository(Class<OrmSalesReport> modelClazz, String nameCanonical) {
        super(modelClazz, nameCanonical);
    }

}
