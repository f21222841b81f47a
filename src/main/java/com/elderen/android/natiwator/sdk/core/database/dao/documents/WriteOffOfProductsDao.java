/*
 * Builds and posts product write-off documents. createFor returns a new write-off with the current
 * employee as responsible. When the source document is a recount, it also copies the recount's
 * organization, warehouse and retail price type, and it adds one line for each product counted
 * below its accounted quantity. On posting, handleMakePost fills two register lists held by the
 * post context: first negative stock movements for the qualifying product lines, then negative
 * serial-number stock for serial-tracked lines. The employee, unit and price DAOs are looked up
 * through ProjectHelper on each call.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class WriteOffOfProductsDao extends DocumentDao<OrmWriteOffOfProducts> {

    public WriteOffOfProductsDao(Class<OrmWriteOffOfProducts> clazz) throws SQLException {
        super(clazz);
    }

    public WriteOffOfProductsDao(ConnectionSource connectionSource, Class<OrmWriteOffOfProducts> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Creates default instance
     * @return default instance
     */
    @Override
    public <K extends OrmDocument> OrmWriteOffOfProducts createFor(K document) throws Exception {
        // Any document that is not an OrmRecountOfProducts, including null, gets only the
        // responsible employee, because instanceof is false for it.
        OrmWriteOffOfProducts instance = new OrmWriteOffOfProducts();

        EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
        // Set before the recount branch so every returned instance has a responsible employee.
        instance.setResponsible(employeeDao.fetchEmployee());

        if(document instanceof OrmRecountOfProducts){
            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);

            OrmRecountOfProducts recount = (OrmRecountOfProducts)document;
            instance.setOrganization(recount.getOrganization());
            // The price type is read only when a warehouse exists, while the warehouse itself is
            // copied even when it is null.
            if(recount.getWarehouse() != null){
                instance.setPriceType(recount.getWarehouse().getRetailPriceType());
            }
            instance.setWarehouse(recount.getWarehouse());
            instance.setRecountOfProducts(recount);

            // Expects the recount's item list to be non-null; the posting methods below check for
            // null, but this loop does not.
            for(OrmRecountOfProducts.OrmProductItem recountItem : recount.getProductItemList()){
                // Only shortages produce lines: 3 counted against 5 accounted gives a write-off of
                // 2, and 5 or more counted gives no line.
                if(recountItem.getQuantity().compareTo(recountItem.getQuantityAccounting()) < 0) {
                    OrmWriteOffOfProducts.OrmProductItem writeOffItem = new OrmWriteOffOfProducts.OrmProductItem();
                    writeOffItem.setOwner(instance);
                    // Each line gets a fresh random UUID.
                    writeOffItem.setId(UUID.randomUUID());
                    writeOffItem.setProduct(recountItem.getProduct());
                    writeOffItem.setFeature(recountItem.getFeature());
                    writeOffItem.setUnit(recountItem.getUnit());

                    // fetchPrice receives both the instance and the line, so it runs after the
                    // owner, organization, warehouse and price type and the line's product,
                    // feature and unit are set.
                    writeOffItem.setPrice(productPriceDao.fetchPrice(instance, writeOffItem));
                    // Accounted minus counted, which is positive here because of the check above.
                    writeOffItem.setQuantity(recountItem.getQuantityAccounting().subtract(recountItem.getQuantity()));

                    // Amount
                    OrmWriteOffOfProducts.OrmProductItem.updateProductItemAmount(writeOffItem);
                    // The line joins the list only after its amount is updated, so the total below
                    // sums updated line amounts.
                    instance.getProductItemList().add(writeOffItem);
                }
            }

            // The total is computed once after all lines are added; with no shortages it is taken
            // over an empty list.
            instance.setAmount(OrmWriteOffOfProducts.OrmProductItem.fetchAmount(instance.getProductItemList()));
        }
        return instance;
    }

    @Override
    public void handleMakePost(PostContext<OrmWriteOffOfProducts> ctx) throws SQLException {
        // Stock records are prepared before serial-number records, and each kind is appended to
        // its own list in the context.
        prepareRegisterRecords(ctx);
    }

    private void prepareRegisterRecords(PostContext<OrmWriteOffOfProducts> ctx) throws SQLException {
        prepareProductInStockRegisterRecords(ctx);
        prepareSerialNumberInStockRecords(ctx);
    }

    private void prepareProductInStockRegisterRecords(PostContext<OrmWriteOffOfProducts> ctx) throws SQLException {
        OrmWriteOffOfProducts document = ctx.getInstance();
        // The context must already hold a list for OrmProductInStock, because records are added to
        // it directly.
        List registerRecords = ctx.getRegisterRecords().get(OrmProductInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        List<OrmWriteOffOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmWriteOffOfProducts.OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                // Only lines whose product has no type, or the type Goods, GiftCard or PinCode,
                // move stock; lines without a product are skipped.
                if (product != null && (product.getType() == null || (product.getType().equals(OrmProductType.Goods) || product.getType().equals(OrmProductType.GiftCard) || product.getType().equals(OrmProductType.PinCode)))) {
                    // Converts the line quantity to base units: 2 packs with a factor of 6 give
                    // 12.
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);
                    OrmDecimal unitQuantity = productItem.getQuantity();
                    OrmDecimal quantity = unitQuantity.multiply(baseUnitFactor);
                    // A zero base quantity produces no record.
                    if (quantity.compareTo(OrmDecimal.ZERO) != 0) {
                        OrmProductInStock register = new OrmProductInStock();
                        register.setPeriod(document.getPeriodAt());
                        register.setProduct(productItem.getProduct());
                        register.setFeature(productItem.getFeature());
                        register.setSeries(productItem.getSeries());
                        register.setWarehouse(document.getWarehouse());
                        // Negated because a write-off lowers stock, so 12 becomes -12.
                        register.setInStock(quantity.negate());
                        registerRecords.add(register);
                    }
                }
            }
        }
    }

    private void prepareSerialNumberInStockRecords(PostContext<OrmWriteOffOfProducts> ctx) throws SQLException {
        OrmWriteOffOfProducts document = ctx.getInstance();
        // The context must already hold a list for OrmSerialNumberInStock.
        List registerRecords = ctx.getRegisterRecords().get(OrmSerialNumberInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        List<OrmWriteOffOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmWriteOffOfProducts.OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                // Needs a serial-tracked product and a serial number on the line; product type is
                // not checked here.
                if (product != null && product.isUseSerialNumbers() && productItem.getSerialNumber() != null) {
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);

                    OrmSerialNumberInStock register = new OrmSerialNumberInStock();
                    register.setPeriod(document.getPeriodAt());
                    // Unlike the stock records, serial-number records also carry the organization.
                    register.setOrganization(document.getOrganization());
                    register.setWarehouse(document.getWarehouse());
                    register.setProduct(productItem.getProduct());
                    register.setFeature(productItem.getFeature());
                    register.setSeries(productItem.getSeries());
                    register.setSerialNumber(productItem.getSerialNumber());
                    // Zero quantities are not filtered here; the conversion and negation match the
                    // stock records, so 1 unit with a factor of 1 gives -1.
                    register.setInStock(productItem.getQuantity().multiply(baseUnitFactor).negate());
                    registerRecords.add(register);
                }
            }
        }
    }
}
