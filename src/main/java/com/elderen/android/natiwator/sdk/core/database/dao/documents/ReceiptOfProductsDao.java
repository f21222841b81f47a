/*
 * Posts goods-receipt documents into three registers. handleMakePost calls prepareRegisterRecords,
 * which appends product-in-stock records, then at most one partner-settlement record, then
 * serial-number records to the per-register lists held by the PostContext. The stock and serial
 * passes walk the same item list and scale quantities to base units through ProductUnitDao. The
 * settlement pass reads only the document header and converts its total into the default currency
 * through CurrencyRateDao. Records only land in the context's lists; nothing is saved here.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReceiptOfProductsDao extends DocumentDao<OrmReceiptOfProducts> {
    public ReceiptOfProductsDao(
            Class<OrmReceiptOfProducts> aDataClass) throws SQLException {
        super(aDataClass);
    }

    /**
     * Same as the single-argument form but bound to the given ORMLite connection source.
     */
    public ReceiptOfProductsDao(ConnectionSource aConnectionSource, Class<OrmReceiptOfProducts> aDataClass) throws SQLException {
        super(aConnectionSource, aDataClass);
    }

    @Override
    public void handleMakePost(PostContext<OrmReceiptOfProducts> aPostContext) throws SQLException {
        prepareRegisterRecords(aPostContext);
    }

    /**
     * The three passes run in a fixed order; each reads the document and adds only to the list of
     * its own register class.
     */
    private void prepareRegisterRecords(PostContext<OrmReceiptOfProducts> aPostContext) throws SQLException {
        prepareProductInStockRegisterRecords(aPostContext);
        preparePartnerSettlementRegisterRecords(aPostContext);
        prepareSerialNumberInStockRecords(aPostContext);
    }

    /**
     * Only products typed null, Goods, GiftCard or PinCode produce stock records; lines with no
     * product or another type are skipped.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmReceiptOfProducts> aPostContext) throws SQLException {
        OrmReceiptOfProducts document = aPostContext.getInstance();
        List records = aPostContext.getRegisterRecords().get(OrmProductInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        List<OrmReceiptOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmReceiptOfProducts.OrmProductItem ormProductItem : productItemList) {
                OrmProduct ormProduct = ormProductItem.getProduct();
                if (ormProduct != null) {
                    if (ormProduct.getType() == null
                            || ormProduct.getType().equals(OrmProductType.Goods)
                            || ormProduct.getType().equals(OrmProductType.GiftCard)
                            || ormProduct.getType().equals(OrmProductType.PinCode)) {
                        // Quantity becomes base units: 4 boxes with a base factor of 6 give 24 in
                        // stock.
                        OrmDecimal rate = productUnitDao.fetchBaseUnitFactor(ormProductItem.getUnit(), ormProduct);
                        OrmDecimal inStock = ormProductItem.getQuantity().multiply(rate);
                        // A base quantity of zero adds no record.
                        if (inStock.compareTo(OrmDecimal.ZERO) != 0) {
                            OrmProductInStock record = new OrmProductInStock();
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
     * Adds at most one record, and only when the document amount is above zero; a zero or negative
     * total yields no settlement entry.
     */
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmReceiptOfProducts> aPostContext) throws SQLException {
        OrmReceiptOfProducts document = aPostContext.getInstance();
        List records = aPostContext.getRegisterRecords().get(OrmPartnerSettlement.class);
        // The base currency is the predefined DefaultCurrency constant; nulls among it and the
        // document currency are dropped so fetchCurrencyRates receives only real currencies.
        OrmCurrency baseCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        List<OrmCurrency> currencyList = new ArrayList<OrmCurrency>();
        currencyList.add(baseCurrency);
        currencyList.add(document.getCurrency());
        Iterables.removeIf(currencyList, Predicates.isNull());
        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        // Rates are looked up as of the document period.
        Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(document.getPeriodAt(), currencyList);
        if (document.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmPartnerContract contract = document.getContract();
            OrmPartnerSettlement record = new OrmPartnerSettlement();
            record.setOwner(document);
            record.setPeriod(document.getPeriodAt());
            record.setOrganization(document.getOrganization());
            record.setPartner(document.getPartner());
            record.setContract(contract);
            record.setCurrency(document.getCurrency());
            // The settlement object is the document itself when there is no contract, the contract
            // has no accounting method, or the method is ByDocuments; it is the contract when the
            // method is ByContracts.
            if (contract == null || contract.getAccountingMethod() == null) {
                record.setSettlementObject(document);
            } else {
                if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                    record.setSettlementObject(document);
                } else if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                    record.setSettlementObject(contract);
                }
            }
            // Order and payment document are cleared explicitly, and both prepayment amounts are
            // fixed at zero, so the whole total counts as settlement.
            record.setOrder(null);
            record.setPaymentDocument(null);
            // The amount enters negated: a receipt of 500 gives a settlement amount of -500.
            record.setSettlementAmount(document.getAmount().negate());
            record.setPrepaymentAmount(OrmCurrencyNumber.ZERO);
            // The converted amount is the total turned from the document currency into the base
            // currency using the rate map fetched above, then negated the same way: 500 that
            // converts to 250 becomes -250.
            record.setSettlementAmountConverted(currencyRateDao.convertCurrencyRate(
                    document.getAmount(), currencyRateMap, document.getCurrency(), baseCurrency).negate());
            record.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);
            records.add(record);
        }
    }

    /**
     * Adds one record per line whose product uses serial numbers and whose serial number is set;
     * there is no product-type filter and no zero check, unlike the stock pass.
     */
    private void prepareSerialNumberInStockRecords(PostContext<OrmReceiptOfProducts> aPostContext) throws SQLException {
        OrmReceiptOfProducts document = aPostContext.getInstance();
        List records = aPostContext.getRegisterRecords().get(OrmSerialNumberInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        List<OrmReceiptOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmReceiptOfProducts.OrmProductItem ormProductItem : productItemList) {
                OrmProduct ormProduct = ormProductItem.getProduct();
                if (ormProduct != null && ormProduct.isUseSerialNumbers()) {
                    if (ormProductItem.getSerialNumber() != null) {
                        // The same base-unit factor as in the stock pass scales the recorded
                        // quantity, e.g. 2 in a unit of factor 5 gives 10.
                        OrmDecimal unitRate = productUnitDao.fetchBaseUnitFactor(ormProductItem.getUnit(), ormProduct);
                        OrmSerialNumberInStock record = new OrmSerialNumberInStock();
                        record.setPeriod(document.getPeriodAt());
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
