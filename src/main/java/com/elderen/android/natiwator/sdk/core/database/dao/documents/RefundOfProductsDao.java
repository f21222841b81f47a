/*
 * Builds refund-of-products documents from a base document and, when one is posted, turns it into
 * register records. createFor always starts a new refund with the current employee as responsible.
 * It copies header fields and product lines only when the base is itself a refund. handleMakePost
 * runs the private prepare methods one after another. Each of them reads the document from
 * PostContext and appends records to the list that PostContext keeps for one register class. Sale,
 * settlement and gift card payment amounts are negated, while stock and serial-number quantities
 * keep the line's own sign.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class RefundOfProductsDao
        extends DocumentDao<OrmRefundOfProducts> {

    public RefundOfProductsDao(Class<OrmRefundOfProducts> dataClass)
            throws java.sql.SQLException {
        super(dataClass);
    }

    public RefundOfProductsDao(ConnectionSource connectionSource, Class<OrmRefundOfProducts> dataClass)
            throws java.sql.SQLException {
        super(connectionSource, dataClass);
    }

    // --------------------------------------------------------------------------------
    // Create document for copy
    // --------------------------------------------------------------------------------

    @Override
    public <K extends OrmDocument> OrmRefundOfProducts createFor(K documentBase) throws Exception {
        // A base of any other type gives a refund with only the responsible employee set and an
        // empty product list. Nothing else is taken from that base.
        OrmRefundOfProducts newDocument = new OrmRefundOfProducts();
        // Set default
        EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
        // The responsible employee always comes from fetchEmployee(), even when copying, so the
        // base's responsible person is not carried over.
        newDocument.setResponsible(employeeDao.fetchEmployee());
        // Copy
        if (documentBase instanceof OrmRefundOfProducts) {
            OrmRefundOfProducts refundOfProducts = (OrmRefundOfProducts) documentBase;
            newDocument.setOrganization(refundOfProducts.getOrganization());
            newDocument.setPartner(refundOfProducts.getPartner());
            newDocument.setContract(refundOfProducts.getContract());
            newDocument.setPriceType(refundOfProducts.getPriceType());
            newDocument.setWarehouse(refundOfProducts.getWarehouse());
            newDocument.setCurrency(refundOfProducts.getCurrency());
            // The deal is stored as a type-name and id pair. Copying both keeps the fallback order
            // in the sale and settlement steps the same as in the base.
            newDocument.setDeal(refundOfProducts.getDealType(), refundOfProducts.getDealId());
            newDocument.setAmountIncludeVat(refundOfProducts.isAmountIncludeVat());
            // The header amount is copied as is, not recomputed from the copied lines, so the two
            // stay consistent only if the source was.
            newDocument.setAmount(refundOfProducts.getAmount());
            // The reason and note are set to null explicitly, so each new refund must be given its
            // own.
            newDocument.setRefundReason(null);
            newDocument.setNote(null);
            // DocumentBase
            newDocument.setDocumentBase(refundOfProducts);
            // ProductItemList
            for (OrmRefundOfProducts.OrmProductItem productItem : refundOfProducts.getProductItemList()) {
                OrmRefundOfProducts.OrmProductItem newProductItem = new OrmRefundOfProducts.OrmProductItem();
                // Each copied line is owned by the new document, not the source.
                newProductItem.setOwner(newDocument);
                // Each copy gets a fresh random id, so its line ids do not clash with those of the
                // source lines.
                newProductItem.setId(UUID.randomUUID());
                newProductItem.setProduct(productItem.getProduct());
                newProductItem.setFeature(productItem.getFeature());
                newProductItem.setUnit(productItem.getUnit());
                newProductItem.setSeries(productItem.getSeries());
                newProductItem.setSerialNumber(productItem.getSerialNumber());
                newProductItem.setVatRate(productItem.getVatRate());
                newProductItem.setPrice(productItem.getPrice());
                newProductItem.setQuantity(productItem.getQuantity());
                newProductItem.setAmount(productItem.getAmount());
                newProductItem.setVatAmount(productItem.getVatAmount());
                newProductItem.setAmountWithVat(productItem.getAmountWithVat());
                newDocument.getProductItemList().add(newProductItem);
            }
        }
        return newDocument;
    }

    // --------------------------------------------------------------------------------
    // Register records
    // --------------------------------------------------------------------------------

    @Override
    public void handleMakePost(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        // All posting work is delegated. Records are only collected into the context's lists here,
        // not written.
        prepareRegisterRecords(postContext);
    }

    private void prepareRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        // Each step appends to a list for a different register class, so no step reads what
        // another has produced.
        preparePartnerSettlementRegisterRecords(postContext);
        prepareProductInStockRegisterRecords(postContext);
        prepareBonusPointRegisterRecords(postContext);
        prepareSaleRegisterRecords(postContext);
        prepareCouponUsageRegisterRecords(postContext);
        prepareGiftCardValueRegisterRecords(postContext);
        prepareGiftCardPaymentRegisterRecords(postContext);
        prepareSerialNumberInStockRecords(postContext);
    }

    /**
     * This step adds at most one settlement record, and only when the document amount is above
     * zero. A zero or negative amount gives none.
     */
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmPartnerSettlement> registers = postContext.getRegisterRecords().get(OrmPartnerSettlement.class);
        // The predefined "DefaultCurrency" is the target currency for the converted amount.
        OrmCurrency mainCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        List<OrmCurrency> listCurrency = new ArrayList<>();
        listCurrency.add(mainCurrency);
        listCurrency.add(document.getCurrency());
        // Either entry can be null, for example when the document has no currency. Nulls are
        // dropped before the rate lookup.
        Iterables.removeIf(listCurrency, Predicates.<OrmCurrency>isNull());

        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        // Rates are taken for the document's period date.
        Map<OrmCurrency, OrmCurrencyRate> rateMap
                = currencyRateDao.fetchCurrencyRates(document.getPeriodAt(), listCurrency);
        // Fall back to the owning order or subscription operation when no deal is set
        String orderType = document.getDealType();
        UUID orderId = document.getDealId();
        // The owner is used only when both the deal type and id are null. A half-set deal is kept
        // as it is. Owners of other types leave the order null. For example, a refund owned by a
        // customer order gets that order's type and id.
        if (orderType == null && orderId == null) {
            if (Objects.equal(document.getOwnerType(), "OrmCustomerOrder")) {
                orderType = document.getOwnerType();
                orderId = document.getOwnerId();
            } else if (Objects.equal(document.getOwnerType(), "OrmPartnerSubscriptionOperation")) {
                orderType = document.getOwnerType();
                orderId = document.getOwnerId();
            }
        }
        // Amount
        if (document.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmPartnerContract contract = document.getContract();
            OrmPartnerSettlement register = new OrmPartnerSettlement();
            register.setOwner(document);
            register.setPeriod(document.getPeriodAt());
            register.setOrganization(document.getOrganization());
            register.setPartner(document.getPartner());
            register.setContract(contract);
            register.setCurrency(document.getCurrency());
            // If the contract has a method other than ByDocuments or ByContracts, neither branch
            // matches and the settlement object stays unset. Without a contract, or without a
            // method, the document itself is used.
            if (contract != null && contract.getAccountingMethod() != null) {
                // Согласно учетной политике ведется на уровне - ('По документам', 'По договорам', 'Сводно')
                if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                    register.setSettlementObject(document);
                } else if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                    register.setSettlementObject(contract);
                }
            } else {
                // Сводно (в базах без договоров)
                register.setSettlementObject(document);
            }
            register.setOrder(orderType, orderId);
            register.setPaymentDocument(null);
            // The amount is negated and has no prepayment part. A refund of 150.00 records a
            // settlement of -150.00.
            register.setSettlementAmount(document.getAmount().negate());
            register.setPrepaymentAmount(OrmCurrencyNumber.ZERO);
            // The document amount is converted from the document currency to the main currency
            // with the rates fetched above, and then negated like the unconverted amount.
            register.setSettlementAmountConverted(currencyRateDao
                    .convertCurrencyRate(document.getAmount(), rateMap,
                            document.getCurrency(), mainCurrency).negate());
            register.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);
            registers.add(register);
        }
    }

    /**
     * Only lines whose product has a null type, or is Goods, GiftCard or PinCode, move stock.
     * Other types and lines with no product are skipped.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmProductInStock> registers = postContext.getRegisterRecords().get(OrmProductInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        // ProductItemList
        List<OrmRefundOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmRefundOfProducts.OrmProductItem documentItem : productItemList) {
                OrmProduct product = documentItem.getProduct();
                if (product != null && (product.getType() == null
                        || product.getType().equals(OrmProductType.Goods)
                        || product.getType().equals(OrmProductType.GiftCard)
                        || product.getType().equals(OrmProductType.PinCode))) {
                    // The factor turns the line unit into base units. For example, 2 boxes with a
                    // factor of 12 give 24 in stock.
                    OrmDecimal factor = productUnitDao.fetchBaseUnitFactor(documentItem.getUnit(), product);
                    OrmDecimal inStock = documentItem.getQuantity().multiply(factor);
                    // Lines that come to zero base units create no record.
                    if (inStock.compareTo(OrmDecimal.ZERO) != 0) {
                        OrmProductInStock register = new OrmProductInStock();
                        register.setPeriod(document.getPeriodAt());
                        register.setProduct(documentItem.getProduct());
                        register.setFeature(documentItem.getFeature());
                        register.setSeries(documentItem.getSeries());
                        register.setWarehouse(document.getWarehouse());
                        // The quantity is not negated here, unlike in the sale record, so a
                        // positive line adds stock back to the warehouse.
                        register.setInStock(inStock);
                        registers.add(register);
                    }
                }
            }
        }
    }

    /**
     * Income items are grouped and give one or two records per group. Each outcome item gives
     * exactly one record.
     */
    private void prepareBonusPointRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmBonusPoint> registers = postContext.getRegisterRecords().get(OrmBonusPoint.class);
        // BonusPointIncome
        List<OrmRefundOfProducts.OrmBonusPointIncomeItem> bonusPointIncomeList = document.getBonusPointIncomeItemList();
        if (bonusPointIncomeList != null && !bonusPointIncomeList.isEmpty()) {
            // Group by loyalty program and validity period
            Multimap<Integer, OrmRefundOfProducts.OrmBonusPointIncomeItem> hashedMap
                    = Multimaps.index(bonusPointIncomeList, new Function<OrmRefundOfProducts.OrmBonusPointIncomeItem, Integer>() {
                @Override
                public Integer apply(OrmRefundOfProducts.OrmBonusPointIncomeItem item) {
                    if (item != null) {
                        return Objects.hashCode(item.getLoyaltyProgram(), item.getStartedAt(), item.getExpiredAt());
                    }
                    return 0;
                }
            });
            for (Collection<OrmRefundOfProducts.OrmBonusPointIncomeItem> hashedList : hashedMap.asMap().values()) {
                if (hashedList != null && !hashedList.isEmpty()) {
                    // The first item of a group supplies the program and dates used for the whole
                    // group's records.
                    OrmRefundOfProducts.OrmBonusPointIncomeItem top = Iterables.getFirst(hashedList, null);
                    if (top != null) {
                        DateTime startedAt = top.getStartedAt();
                        DateTime expiredAt = top.getExpiredAt();
                        OrmLoyaltyProgram loyaltyProgram = top.getLoyaltyProgram();
                        // The group's amount comes from fetchAmount over all items in the group.
                        OrmCurrencyNumber amount = OrmRefundOfProducts.OrmBonusPointIncomeItem.fetchAmount(hashedList);
                        // Income
                        OrmBonusPoint register = new OrmBonusPoint();
                        // The record is dated at the group's start date, falling back to the
                        // document period when no start date is set.
                        if (startedAt != null) {
                            register.setPeriod(startedAt);
                        } else {
                            register.setPeriod(document.getPeriodAt());
                        }
                        register.setPartner(document.getPartner());
                        register.setLoyaltyProgram(loyaltyProgram);
                        // The income is negated. A group amount of 50 records income of -50.
                        register.setIncome(amount.negate());
                        registers.add(register);
                        // When the group expires, a second record dated at expiry carries outcome
                        // -50 and income 0, matching the negated income above.
                        if (expiredAt != null) {
                            // Expired
                            register = new OrmBonusPoint();
                            register.setPeriod(expiredAt);
                            register.setPartner(document.getPartner());
                            register.setLoyaltyProgram(loyaltyProgram);
                            register.setIncome(OrmCurrencyNumber.ZERO);
                            register.setOutcome(amount.negate());
                            registers.add(register);
                        }
                    }
                }
            }
        }
        // BonusPointOutcome
        List<OrmRefundOfProducts.OrmBonusPointOutcomeItem> bonusPointOutcomeList = document.getBonusPointOutcomeItemList();
        if (bonusPointOutcomeList != null && !bonusPointOutcomeList.isEmpty()) {
            // Each outcome item records its amount as both income and outcome with a zero reserve.
            // An item of 20 gives income 20 and outcome 20.
            for (OrmRefundOfProducts.OrmBonusPointOutcomeItem documentItem : bonusPointOutcomeList) {
                OrmBonusPoint register = new OrmBonusPoint();
                if (documentItem.getPaidAt() != null) {
                    register.setPeriod(documentItem.getPaidAt());
                } else {
                    register.setPeriod(document.getPeriodAt());
                }
                register.setPartner(document.getPartner());
                register.setLoyaltyProgram(documentItem.getLoyaltyProgram());
                register.setIncome(documentItem.getAmount());
                register.setOutcome(documentItem.getAmount());
                register.setReserve(OrmCurrencyNumber.ZERO);
                registers.add(register);
            }
        }
    }

    /**
     * One sale record is written per product line, whatever the product type.
     */
    private void prepareSaleRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmSale> registers = postContext.getRegisterRecords().get(OrmSale.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        // Partner, falling back to the loyalty card owner
        OrmPartner partner = document.getPartner();
        // With no partner on the document, the loyalty card's partner is used. If both are
        // missing, the partner stays null.
        if (partner == null && document.getLoyaltyCard() != null) {
            partner = document.getLoyaltyCard().getPartner();
        }
        // Get Rates
        OrmCurrency mainCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        // Unlike the settlement step, the two currencies are passed as an array without removing
        // nulls first.
        Map<OrmCurrency, OrmCurrencyRate> rateMap = currencyRateDao.fetchCurrencyRates(document.getPeriodAt(),
                new OrmCurrency[]{document.getCurrency(), mainCurrency});
        // Sale document: deal, then document base, then this document
        String documentBaseType = document.getDealType();
        UUID documentBaseId = document.getDealId();
        // The sale document is chosen in order: first the deal, then the document base, and
        // finally this refund itself.
        if (documentBaseType == null && documentBaseId == null) {
            documentBaseType = document.getDocumentBaseType();
            documentBaseId = document.getDocumentBaseId();
        }
        if (documentBaseType == null && documentBaseId == null) {
            // The last fallback uses the class's simple name, "OrmRefundOfProducts", with this
            // document's own id.
            documentBaseType = document.getClass().getSimpleName();
            documentBaseId = document.getId();
        }
        // ProductItemList
        for (OrmRefundOfProducts.OrmProductItem documentItem : document.getProductItemList()) {
            // Decimal
            OrmProduct product = documentItem.getProduct();
            // The factor is fetched for every line, including lines with a null product.
            OrmDecimal factor = productUnitDao.fetchBaseUnitFactor(documentItem.getUnit(), product);
            // Register
            OrmSale register = new OrmSale();
            register.setPeriod(document.getPeriodAt());
            register.setProduct(product);
            register.setFeature(documentItem.getFeature());
            register.setSaleDocument(documentBaseType, documentBaseId);
            register.setOrganization(document.getOrganization());
            register.setWarehouse(document.getWarehouse());
            register.setPartner(partner);
            register.setCurrency(document.getCurrency());
            // The price is expressed per base unit. A price of 120 per box with a factor of 12
            // gives 10.
            register.setPrice(documentItem.getPrice().divide(factor));
            // The quantity is in base units and negated. 2 boxes with a factor of 12 give -24.
            register.setQuantity(documentItem.getQuantity().multiply(factor).negate());
            // The amount and the amount without discount get the same negated with-VAT amount, so
            // no discount is split out.
            register.setAmount(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(documentItem,
                    document.isAmountIncludeVat()).negate());
            register.setAmountWithoutDiscount(OrmRefundOfProducts.OrmProductItem.fetchAmountWithVat(documentItem,
                    document.isAmountIncludeVat()).negate());
            // Conversion starts from the register's already negated amount, so the converted
            // values stay negative too.
            register.setAmountConverted(currencyRateDao
                    .convertCurrencyRate(register.getAmount(), rateMap, document.getCurrency(), mainCurrency));
            register.setAmountWithoutDiscountConverted(currencyRateDao
                    .convertCurrencyRate(register.getAmountWithoutDiscount(), rateMap, document.getCurrency(), mainCurrency));
            registers.add(register);
        }
    }

    private void prepareCouponUsageRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {

    }

    /**
     * Gift card values come from two sources. Gift card items add their own amount, while gift
     * card products on product lines are recorded with negated face value.
     */
    private void prepareGiftCardValueRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmGiftCardValue> registers = postContext.getRegisterRecords().get(OrmGiftCardValue.class);
        // GiftCardItemList
        List<OrmRefundOfProducts.OrmGiftCardItem> giftCardItemList = document.getGiftCardItemList();
        if (giftCardItemList != null && !giftCardItemList.isEmpty()) {
            for (OrmRefundOfProducts.OrmGiftCardItem documentItem : giftCardItemList) {
                OrmGiftCardValue register = new OrmGiftCardValue();
                // Set
                register.setPeriod(document.getPeriodAt());
                // The item's document is cast to OrmProduct. Any other type there throws a
                // ClassCastException.
                register.setGiftCard((OrmProduct) documentItem.getDocument());
                register.setGiftCardSerialNumber(documentItem.getGiftCardSerialNumber());
                // The gift card item's amount is taken without negation, with a zero reserve.
                register.setAmount(documentItem.getGiftCardAmount());
                register.setAmountReserve(OrmCurrencyNumber.ZERO);
                registers.add(register);
            }
        }
        // ProductItemList list
        List<OrmRefundOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmRefundOfProducts.OrmProductItem documentItem : productItemList) {
                OrmProduct product = documentItem.getProduct();
                // Only lines whose product type is GiftCard are used here. A null type is skipped,
                // unlike in the stock step.
                if (product != null && product.getType() != null
                        && product.getType().equals(OrmProductType.GiftCard)) {
                    OrmGiftCardValue register = new OrmGiftCardValue();
                    // Set
                    register.setPeriod(document.getPeriodAt());
                    register.setGiftCard(product);
                    register.setGiftCardSerialNumber(documentItem.getSerialNumber());
                    // The card kind's face value is used, not the line price or amount. A kind
                    // worth 500 records -500.
                    register.setAmount(product.getGiftCardKind().getGiftCardValue().negate());
                    register.setAmountReserve(OrmCurrencyNumber.ZERO);
                    registers.add(register);
                }
            }
        }
    }

    /**
     * Each gift card item gives one payment record with its amount negated. Product lines are not
     * used here.
     */
    private void prepareGiftCardPaymentRegisterRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmGiftCardPayment> registers = postContext.getRegisterRecords().get(OrmGiftCardPayment.class);
        // GiftCardItemList
        List<OrmRefundOfProducts.OrmGiftCardItem> giftCardItemList = document.getGiftCardItemList();
        if (giftCardItemList != null && !giftCardItemList.isEmpty()) {
            for (OrmRefundOfProducts.OrmGiftCardItem documentItem : giftCardItemList) {
                OrmGiftCardPayment register = new OrmGiftCardPayment();
                // Set
                register.setPeriod(document.getPeriodAt());
                register.setOrganization(document.getOrganization());
                register.setWarehouse(document.getWarehouse());
                register.setPartner(document.getPartner());
                // This uses the same cast as in the gift card value step, so a non-product
                // document fails here too.
                register.setGiftCard((OrmProduct) documentItem.getDocument());
                register.setGiftCardSerialNumber(documentItem.getGiftCardSerialNumber());
                register.setAmount(documentItem.getGiftCardAmount().negate());
                registers.add(register);
            }
        }
    }

    /**
     * Only lines whose product uses serial numbers and that carry a serial number give a record.
     */
    private void prepareSerialNumberInStockRecords(PostContext<OrmRefundOfProducts> postContext)
            throws SQLException {
        OrmRefundOfProducts document = postContext.getInstance();
        // Get local variables
        List<OrmSerialNumberInStock> registers = postContext.getRegisterRecords().get(OrmSerialNumberInStock.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        // ProductItemList
        List<OrmRefundOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmRefundOfProducts.OrmProductItem documentItem : productItemList) {
                OrmProduct product = documentItem.getProduct();
                if (product != null && product.isUseSerialNumbers()) {
                    if (documentItem.getSerialNumber() != null) {
                        OrmDecimal factor = productUnitDao.fetchBaseUnitFactor(documentItem.getUnit(), product);
                        OrmSerialNumberInStock register = new OrmSerialNumberInStock();
                        register.setPeriod(document.getPeriodAt());
                        register.setOrganization(document.getOrganization());
                        register.setWarehouse(document.getWarehouse());
                        register.setProduct(documentItem.getProduct());
                        register.setFeature(documentItem.getFeature());
                        register.setSeries(documentItem.getSeries());
                        register.setSerialNumber(documentItem.getSerialNumber());
                        // The quantity is in base units and not negated, matching the stock
                        // record. 1 piece with a factor of 1 gives 1.
                        register.setInStock(documentItem.getQuantity().multiply(factor));
                        registers.add(register);
                    }
                }
            }
        }
    }

} // end class
