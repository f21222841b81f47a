/*
 * Builds and posts goods-posting documents. createFor fills a new document, and when the source is
 * a recount it turns each counted surplus into a line priced through ProductPriceDao. On posting,
 * handleMakePost runs prepareRegisterRecords, which first appends product-in-stock movements and
 * then serial-number movements to the lists the PostContext keeps per register class. Both passes
 * read the same document item list and scale quantities to the base unit through ProductUnitDao.
 * Neither pass saves anything itself; each only adds records to the context's lists.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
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

public class PostingOfProductsDao extends DocumentDao<OrmPostingOfProducts> {
    public PostingOfProductsDao(
            Class<OrmPostingOfProducts> aDataClass) throws SQLException {
        super(aDataClass);
    }

    /**
     * Same as the single-argument form but bound to the given ORMLite connection source instead of
     * the default one chosen by DocumentDao.
     */
    public PostingOfProductsDao(ConnectionSource aConnectionSource, Class<OrmPostingOfProducts> aDataClass) throws SQLException {
        super(aConnectionSource, aDataClass);
    }

    /**
     * Every new document gets the employee returned by EmployeeDao.fetchEmployee as responsible;
     * the other fields below are filled only when the source is a recount, so other source types
     * get nothing more from this method.
     */
    @Override
    public <K extends OrmDocument> OrmPostingOfProducts createFor(K aForInstance)
            throws Exception {
        OrmPostingOfProducts document = new OrmPostingOfProducts();
        EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
        document.setResponsible(employeeDao.fetchEmployee());
        if (aForInstance instanceof OrmRecountOfProducts) {
            ProductPriceDao productPriceDao = ProjectHelper.instance().getDao(OrmProductPrice.class);
            OrmRecountOfProducts recountOfProducts = (OrmRecountOfProducts) aForInstance;
            document.setOrganization(recountOfProducts.getOrganization());
            // The price type comes from the warehouse's retail price type and stays unset when the
            // recount has no warehouse, while the warehouse itself is copied either way, null
            // included.
            if (recountOfProducts.getWarehouse() != null) {
                document.setPriceType(recountOfProducts.getWarehouse().getRetailPriceType());
            }
            document.setWarehouse(recountOfProducts.getWarehouse());
            document.setRecountOfProducts(recountOfProducts);
            // Only lines whose counted quantity exceeds the accounting quantity become posting
            // lines; equal or smaller counts are skipped, so a recount without any surplus leaves
            // the item list empty.
            for (OrmRecountOfProducts.OrmProductItem productItem :
                    recountOfProducts.getProductItemList()) {
                if (productItem.getQuantity().compareTo(productItem.getQuantityAccounting()) > 0) {
                    OrmPostingOfProducts.OrmProductItem productItemForInsert = new OrmPostingOfProducts.OrmProductItem();
                    productItemForInsert.setOwner(document);
                    // Each new line gets a fresh random id rather than the recount line's id.
                    productItemForInsert.setId(UUID.randomUUID());
                    productItemForInsert.setProduct(productItem.getProduct());
                    productItemForInsert.setFeature(productItem.getFeature());
                    productItemForInsert.setUnit(productItem.getUnit());
                    // fetchPrice receives the document and the half-built line, so it has to run
                    // after warehouse, price type, product, feature and unit are set; moving it
                    // earlier would hand it unset fields.
                    productItemForInsert.setPrice(productPriceDao.fetchPrice(document, productItemForInsert));
                    // The quantity is the surplus: counted 12 against an accounting quantity of 10
                    // gives a line of 2.
                    productItemForInsert.setQuantity(productItem.getQuantity().
                            subtract(productItem.getQuantityAccounting()));
                    // The line amount is updated only after both price and quantity are in place.
                    OrmPostingOfProducts.OrmProductItem.updateProductItemAmount(productItemForInsert);
                    document.getProductItemList().add(productItemForInsert);
                }
            }
            // The document total is taken from the finished item list, so it has to follow the
            // loop.
            document.setAmount(OrmPostingOfProducts.OrmProductItem.fetchAmount(document.getProductItemList()));
        }
        return document;
    }

    @Override
    public void handleMakePost(PostContext<OrmPostingOfProducts> aPostContext) throws SQLException {
        prepareRegisterRecords(aPostContext);
    }

    /**
     * Stock movements are prepared before serial-number movements; each pass writes only to the
     * list of its own register class.
     */
    private void prepareRegisterRecords(PostContext<OrmPostingOfProducts> aPostContext) throws SQLException {
        prepareProductInStockRegisterRecords(aPostContext);
        prepareSerialNumberInStockRecords(aPostContext);
    }

    /**
     * Only products whose type is null, Goods, GiftCard or PinCode move stock; lines with no
     * product or with any other type add no record here.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmPostingOfProducts> aPostContext) throws SQLException {
        OrmPostingOfProducts document = aPostContext.getInstance();
        // The list is fetched from the context and filled in place, so the context must already
        // hold a list for OrmProductInStock before any record is added.
        List records = aPostContext.getRegisterRecords().get(OrmProductInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        List<OrmPostingOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmPostingOfProducts.OrmProductItem ormProductItem : productItemList) {
                OrmProduct ormProduct = ormProductItem.getProduct();
                if (ormProduct != null) {
                    if (ormProduct.getType() == null
                            || ormProduct.getType().equals(OrmProductType.Goods)
                            || ormProduct.getType().equals(OrmProductType.GiftCard)
                            || ormProduct.getType().equals(OrmProductType.PinCode)) {
                        // The line quantity is converted into base units: 3 in a unit whose base
                        // factor is 12 gives 36 in stock.
                        OrmDecimal rate = productUnitDao.fetchBaseUnitFactor(ormProductItem.getUnit(), ormProduct);
                        OrmDecimal inStock = ormProductItem.getQuantity().multiply(rate);
                        // A base quantity of zero, for example from a zero line quantity, adds no
                        // record.
                        if (inStock.compareTo(OrmDecimal.ZERO) != 0) {
                            OrmProductInStock record = new OrmProductInStock();
                            // Period and warehouse come from the document header, not from the
                            // line.
                            record.setPeriod(document.getPeriodAt());
                            record.setProduct(ormProductItem.getProduct());
                            record.setFeature(ormProductItem.getFeature());
                            record.setSeries(ormProductItem.getSeries());
                            record.setWarehouse(document.getWarehouse());
                            record.setInStock(inStock);
                            records.add(record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the stock pass, this one has no product-type filter and no zero check: any product
     * flagged for serial numbers adds one record per line that carries a serial number, its
     * quantity scaled by the same base-unit factor.
     */
    private void prepareSerialNumberInStockRecords(PostContext<OrmPostingOfProducts> aPostContext) throws SQLException {
        OrmPostingOfProducts document = aPostContext.getInstance();
        List records = aPostContext.getRegisterRecords().get(OrmSerialNumberInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        List<OrmPostingOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmPostingOfProducts.OrmProductItem ormProductItem : productItemList) {
                OrmProduct ormProduct = ormProductItem.getProduct();
                if (ormProduct != null && ormProduct.isUseSerialNumbers()) {
                    if (ormProductItem.getSerialNumber() != null) {
                        OrmDecimal unitRate = productUnitDao.fetchBaseUnitFactor(ormProductItem.getUnit(), ormProduct);
                        OrmSerialNumberInStock record = new OrmSerialNumberInStock();
                        record.setPeriod(document.getPeriodAt());
                        // The serial-number record also carries the document's organization
                        // alongside its period and warehouse.
                        record.setOrganization(document.getOrganization());
                        record.setWarehouse(document.getWarehouse());
                        record.setProduct(ormProductItem.getProduct());
                        record.setFeature(ormProductItem.getFeature());
                        record.setSeries(ormProductItem.getSeries());
                        record.setSerialNumber(ormProductItem.getSerialNumber());
                        record.setInStock(ormProductItem.getQuantity().multiply(unitRate));
                        records.add(record);
                    }
                }
            }
        }
    }
}
