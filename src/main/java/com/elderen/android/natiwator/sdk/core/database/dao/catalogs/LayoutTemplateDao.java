/*
 * Handles layout template rows through the inherited CatalogDao operations. It also exposes public
 * string constants, each equal to its identifier in CamelCase, split into three groups by blank
 * lines.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLayoutTemplate;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class LayoutTemplateDao extends CatalogDao<OrmLayoutTemplate> {

    /**
     * The first group holds four print template names. As compile-time constants, their values are
     * inlined into every caller.
     */
    public static final String PREDEFINED_CUSTOMER_ORDER_NOTIFY_PRINT_TEMPLATE = "CustomerOrderNotifyPrintTemplate";
    public static final String PREDEFINED_CUSTOMER_ORDER_PRINT_TEMPLATE = "CustomerOrderPrintTemplate";
    public static final String PREDEFINED_INVOICE_PRINT_TEMPLATE = "InvoicePrintTemplate";
    public static final String PREDEFINED_USER_ACTION_PRINT_TEMPLATE = "UserActionPrintTemplate";

    /**
     * The second group holds the price label and form answer notify template names.
     */
    public static final String PREDEFINED_PRICE_LABEL_TEMPLATE = "PriceLabelTemplate";
    public static final String PREDEFINED_FORM_ANSWER_NOTIFY_TEMPLATE = "FormAnswerNotifyTemplate";

    /**
     * The third group holds four template names for sale and refund of products.
     */
    public static final String PREDEFINED_SALE_OF_PRODUCTS_INVOICE_TEMPLATE = "SaleOfProductsInvoiceTemplate";
    public static final String PREDEFINED_REFUND_OF_PRODUCTS_INVOICE_TEMPLATE = "RefundOfProductsInvoiceTemplate";
    public static final String PREDEFINED_SALE_OF_PRODUCTS_TORG_12_TEMPLATE = "SaleOfProductsTorg12Template";
    public static final String PREDEFINED_SALE_OF_PRODUCTS_UPD_TEMPLATE = "SaleOfProductsUpdTemplate";

    public LayoutTemplateDao(Class<OrmLayoutTemplate> dataClass) throws SQLException {
        super(dataClass);
    }

    public LayoutTemplateDao(ConnectionSource connectionSource, Class<OrmLayoutTemplate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
