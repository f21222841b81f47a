/*
 * Posts product movements between two warehouses into the stock register and the serial-number
 * stock register. handleMakePost calls prepareRegisterRecords, which fills product stock records
 * first and serial-number records second. Both read the document's product lines and convert each
 * quantity to base units with a factor from ProductUnitDao. For each qualifying line they add a
 * pair of records: the quantity leaves the sender warehouse as a negative amount and arrives at
 * the recipient warehouse as a positive amount. The records go into the lists the post context
 * holds for each register class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.List;

public class MovementOfProductsDao extends DocumentDao<OrmMovementOfProducts> {
    public MovementOfProductsDao(Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    public MovementOfProductsDao(ConnectionSource connectionSource, Class<OrmMovementOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void handleMakePost(PostContext<OrmMovementOfProducts> context) throws SQLException {
        prepareRegisterRecords(context);
    }

    private void prepareRegisterRecords(PostContext<OrmMovementOfProducts> context) throws SQLException {
        prepareProductInStockRegisterRecords(context);
        prepareSerialNumberInStockRecords(context);
    }

    /**
     * Only products with no type, or of type Goods, GiftCard or PinCode, affect stock. Lines with
     * no product, and lines of other types, are skipped.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmMovementOfProducts> context) throws SQLException {
        OrmMovementOfProducts document = context.getInstance();
        List productInStockRegisterRecords = context.getRegisterRecords().get(OrmProductInStock.class);

        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        List<OrmMovementOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        // A null or empty line list adds no records.
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmMovementOfProducts.OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                if (product != null) {
                    if (product.getType() == null || product.getType().equals(OrmProductType.Goods) ||
                            product.getType().equals(OrmProductType.GiftCard) || product.getType().equals(OrmProductType.PinCode)) {
                        // Base quantity is the line quantity times the unit's base factor. For
                        // example, 2 boxes with a factor of 12 give 24, posted as -24 at the
                        // sender and +24 at the recipient.
                        OrmDecimal factor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
                        OrmDecimal baseQuantity = productItem.getQuantity().multiply(factor);

                        // Lines that convert to a zero base quantity add no pair, so no empty
                        // movements reach the register.
                        if (baseQuantity.compareTo(OrmDecimal.ZERO) != 0) {
                            OrmProductInStock productInStockExpenseRegisterRecord = new OrmProductInStock();
                            productInStockExpenseRegisterRecord.setPeriod(document.getPeriodAt());
                            productInStockExpenseRegisterRecord.setProduct(productItem.getProduct());
                            productInStockExpenseRegisterRecord.setFeature(productItem.getFeature());
                            productInStockExpenseRegisterRecord.setSeries(productItem.getSeries());
                            productInStockExpenseRegisterRecord.setWarehouse(document.getWarehouseSender());
                            productInStockExpenseRegisterRecord.setInStock(baseQuantity.negate());
                            productInStockRegisterRecords.add(productInStockExpenseRegisterRecord);

                            OrmProductInStock productInStockReceiptRegisterRecord = new OrmProductInStock();
                            productInStockReceiptRegisterRecord.setPeriod(document.getPeriodAt());
                            productInStockReceiptRegisterRecord.setProduct(productItem.getProduct());
                            productInStockReceiptRegisterRecord.setFeature(productItem.getFeature());
                            productInStockReceiptRegisterRecord.setSeries(productItem.getSeries());
                            productInStockReceiptRegisterRecord.setWarehouse(document.getWarehouseRecipient());
                            productInStockReceiptRegisterRecord.setInStock(baseQuantity);
                            productInStockRegisterRecords.add(productInStockReceiptRegisterRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Serial-number records do not filter by product type and do not skip zero quantities. Unlike
     * the stock records, they also carry the document's organization.
     */
    private void prepareSerialNumberInStockRecords(PostContext<OrmMovementOfProducts> context) throws SQLException {
        OrmMovementOfProducts document = context.getInstance();
        List serialNumberInStockRecords = context.getRegisterRecords().get(OrmSerialNumberInStock.class);

        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        List<OrmMovementOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmMovementOfProducts.OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                // A line is posted here only when its product tracks serial numbers and the line
                // names a serial number.
                if (product != null && product.isUseSerialNumbers()) {
                    if (productItem.getSerialNumber() != null) {
                        OrmDecimal factor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);

                        OrmSerialNumberInStock serialNumberExpenseInStockRegisterRecord = new OrmSerialNumberInStock();
                        serialNumberExpenseInStockRegisterRecord.setPeriod(document.getPeriodAt());
                        serialNumberExpenseInStockRegisterRecord.setOrganization(document.getOrganization());
                        serialNumberExpenseInStockRegisterRecord.setWarehouse(document.getWarehouseSender());
                        serialNumberExpenseInStockRegisterRecord.setProduct(productItem.getProduct());
                        serialNumberExpenseInStockRegisterRecord.setFeature(productItem.getFeature());
                        serialNumberExpenseInStockRegisterRecord.setSeries(productItem.getSeries());
                        serialNumberExpenseInStockRegisterRecord.setSerialNumber(productItem.getSerialNumber());
                        // The factor is used as in the stock records, so the outgoing and incoming
                        // serial-number amounts match those stock amounts for the same line.
                        serialNumberExpenseInStockRegisterRecord.setInStock(productItem.getQuantity().multiply(factor).negate());
                        serialNumberInStockRecords.add(serialNumberExpenseInStockRegisterRecord);

                        OrmSerialNumberInStock serialNumberReceiptInStockRegisterRecord = new OrmSerialNumberInStock();
                        serialNumberReceiptInStockRegisterRecord.setPeriod(document.getPeriodAt());
                        serialNumberReceiptInStockRegisterRecord.setOrganization(document.getOrganization());
                        serialNumberReceiptInStockRegisterRecord.setWarehouse(document.getWarehouseRecipient());
                        serialNumberReceiptInStockRegisterRecord.setProduct(productItem.getProduct());
                        serialNumberReceiptInStockRegisterRecord.setFeature(productItem.getFeature());
                        serialNumberReceiptInStockRegisterRecord.setSeries(productItem.getSeries());
                        serialNumberReceiptInStockRegisterRecord.setSerialNumber(productItem.getSerialNumber());
                        serialNumberReceiptInStockRegisterRecord.setInStock(productItem.getQuantity().multiply(factor));
                        serialNumberInStockRecords.add(serialNumberReceiptInStockRegisterRecord);
                    }
                }
            }
        }
    }
}
