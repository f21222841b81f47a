/*
 * Turns a sale-of-products document into register records when it is posted. The posting hook
 * passes one PostContext through a fixed chain of private builders, and the builders with bodies
 * read the document held by the context and append new records to the list the context keeps for
 * one register class: partner settlements, stock, bonus points, sales, gift card values, gift card
 * payments and serial numbers in stock. Quantities are scaled to the product's base unit through
 * ProductUnitDao. Money amounts are converted into the DefaultCurrency constant through
 * CurrencyRateDao, using rates fetched for the document's period. Stock and serial-number records
 * carry outgoing quantities as negative numbers.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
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
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Posting logic for OrmSaleOfProducts; these methods read rates, unit factors and constants but
 * save no record themselves, they only add records to the context's lists.
 */
public class SaleOfProductsDao extends DocumentDao<OrmSaleOfProducts> {
    public SaleOfProductsDao(Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Same as the constructor above, but hands an explicit ORMLite ConnectionSource to the
     * DocumentDao base.
     */
    public SaleOfProductsDao(ConnectionSource connectionSource, Class<OrmSaleOfProducts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Posting hook; every record for this document comes from prepareRegisterRecords filling the
     * context passed in, and an SQLException from any builder propagates out so the builders after
     * it do not run.
     */
    @Override
    public void handleMakePost(PostContext<OrmSaleOfProducts> context) throws SQLException {
        prepareRegisterRecords(context);
    }

    /**
     * Runs one builder per register, and each builder appends only to the list for its own
     * register class, so a new register needs its own call added here.
     */
    private void prepareRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        preparePartnerSettlementRegisterRecords(context);
        preparePartnerSubscriptionRegisterRecords(context);
        prepareProductInStockRegisterRecords(context);
        prepareBonusPointRegisterRecords(context);
        prepareSaleRegisterRecords(context);
        prepareCouponUsageRegisterRecords(context);
        prepareGiftCardValueRegisterRecords(context);
        prepareGiftCardPaymentRegisterRecords(context);
        prepareSerialNumberInStockRecords(context);
    }

    private void preparePartnerSubscriptionRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
    }

    /**
     * Builds partner settlement records: one debt record for the sale amount when that amount is
     * positive, plus one negative prepayment record for each prepay row.
     */
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        // The context's list for this register is raw, so nothing checks that only
        // OrmPartnerSettlement objects are added to it.
        List registerRecordList = context.getRegisterRecords().get(OrmPartnerSettlement.class);
        List<OrmSaleOfProducts.OrmPrepayItem> prepayItemList = document.getPrepayItemList();

        // Collects every currency that either block below converts from or to, so one
        // fetchCurrencyRates call serves the whole method; e.g. default currency D, document
        // currency E and prepay rows in E and in no currency give [D, E, E, null] before nulls are
        // removed.
        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        List<OrmCurrency> currencyList = new ArrayList<>();
        currencyList.add(defaultCurrency);
        currencyList.add(document.getCurrency());
        if(prepayItemList != null && !prepayItemList.isEmpty()) {
            // Null prepay rows and rows without a currency contribute null here; removeIf below
            // drops those entries before the rates are fetched.
            currencyList.addAll(new OrmCollection<>(Iterables.transform(prepayItemList, item -> {
                if (item != null) {
                    return item.getCurrency();
                }
                return null;
            })));
        }
        Iterables.removeIf(currencyList, Predicates.isNull());

        // The rate and unit daos are looked up from ProjectHelper each time a builder runs rather
        // than held in fields.
        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(
                document.getPeriodAt(), currencyList);

        // Deal reference shared by every record of this method: the document's own deal wins, and
        // only when both its type and its id are null does a customer-order or
        // subscription-operation owner stand in; any other owner leaves both null.
        String dealDocumentType = document.getDealType();
        UUID dealDocumentId = document.getDealId();
        if(dealDocumentType == null && dealDocumentId == null) {
            if (Objects.equal(document.getOwnerType(), "OrmCustomerOrder")) {
                dealDocumentType = document.getOwnerType();
                dealDocumentId = document.getOwnerId();
            } else if (Objects.equal(document.getOwnerType(), "OrmPartnerSubscriptionOperation")) {
                dealDocumentType = document.getOwnerType();
                dealDocumentId = document.getOwnerId();
            }
        }

        // Only a strictly positive amount produces a debt record; a zero or negative total gives
        // none. E.g. an amount of 100 gives settlement 100 and prepayment 0 in the document
        // currency.
        if(document.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmPartnerContract partnerContract = document.getContract();

            OrmPartnerSettlement paymentRegisterRecord = new OrmPartnerSettlement();
            paymentRegisterRecord.setOwner(document);
            paymentRegisterRecord.setPeriod(document.getPeriodAt());
            paymentRegisterRecord.setOrganization(document.getOrganization());
            paymentRegisterRecord.setPartner(document.getPartner());
            paymentRegisterRecord.setContract(partnerContract);
            paymentRegisterRecord.setCurrency(document.getCurrency());

            // Settlement object is the document itself when there is no contract, no accounting
            // method, or the method is ByDocuments, and the contract when the method is
            // ByContracts.
            if(partnerContract == null || partnerContract.getAccountingMethod() == null) {
                paymentRegisterRecord.setSettlementObject(document);
            } else if(partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                paymentRegisterRecord.setSettlementObject(document);
            } else if(partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                paymentRegisterRecord.setSettlementObject(partnerContract);
            }

            paymentRegisterRecord.setOrder(dealDocumentType, dealDocumentId);
            paymentRegisterRecord.setPaymentDocument(null);
            paymentRegisterRecord.setSettlementAmount(document.getAmount());
            paymentRegisterRecord.setPrepaymentAmount(OrmCurrencyNumber.ZERO);
            // Converted from the document currency into the default currency with the rate map
            // fetched above for the document's period.
            paymentRegisterRecord.setSettlementAmountConverted(currencyRateDao.convertCurrencyRate(document.getAmount(), currencyRateMap, document.getCurrency(), defaultCurrency));
            paymentRegisterRecord.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);
            registerRecordList.add(paymentRegisterRecord);
        }

        // Each prepay row offsets part of the debt in the row's currency, or in the document
        // currency when the row has none; e.g. a row of 30 gives settlement 0 and prepayment -30.
        if(prepayItemList != null && !prepayItemList.isEmpty()) {
            OrmPartnerContract partnerContract = document.getContract();

            for (OrmSaleOfProducts.OrmPrepayItem prepayItem : prepayItemList) {
                OrmCurrency currency = prepayItem.getCurrency();
                if(currency == null) {
                    currency = document.getCurrency();
                }

                OrmPartnerSettlement prepaymentRegisterRecord = new OrmPartnerSettlement();
                prepaymentRegisterRecord.setOwner(document);
                prepaymentRegisterRecord.setPeriod(document.getPeriodAt());
                prepaymentRegisterRecord.setOrganization(document.getOrganization());
                prepaymentRegisterRecord.setPartner(document.getPartner());
                prepaymentRegisterRecord.setContract(partnerContract);
                prepaymentRegisterRecord.setCurrency(currency);

                if(partnerContract == null || partnerContract.getAccountingMethod() == null) {
                    prepaymentRegisterRecord.setSettlementObject(document);
                } else if(partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                    prepaymentRegisterRecord.setSettlementObject(document);
                } else if(partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                    prepaymentRegisterRecord.setSettlementObject(partnerContract);
                }

                prepaymentRegisterRecord.setOrder(dealDocumentType, dealDocumentId);
                prepaymentRegisterRecord.setPaymentDocument(null);
                prepaymentRegisterRecord.setSettlementAmount(OrmCurrencyNumber.ZERO);
                prepaymentRegisterRecord.setPrepaymentAmount(prepayItem.getAmount().negate());
                prepaymentRegisterRecord.setSettlementAmountConverted(OrmCurrencyNumber.ZERO);
                // The positive amount is converted first and negated afterwards, using the same
                // rate map, which already holds this row's currency or the document currency it
                // falls back to.
                prepaymentRegisterRecord.setPrepaymentAmountConverted(currencyRateDao.convertCurrencyRate(prepayItem.getAmount(), currencyRateMap, currency, defaultCurrency).negate());
                registerRecordList.add(prepaymentRegisterRecord);
            }
        }
    }

    /**
     * Writes stock outflows for rows whose product is goods, a gift card or a PIN code, or has no
     * type at all; rows with no product or with any other type are skipped.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmProductInStock.class);

        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        // Reserve movements are written only when the AllowProductReservation constant is true,
        // with false supplied as the default value.
        boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.valueOf(false)).booleanValue();

        List<OrmSaleOfProducts.OrmProductItem> itemList = document.getProductItemList();
        if(itemList != null && !itemList.isEmpty()) {
            for (OrmSaleOfProducts.OrmProductItem item : itemList) {
                OrmProduct product = item.getProduct();
                if(product != null
                        && (product.getType() == null
                        || product.getType().equals(OrmProductType.Goods)
                        || product.getType().equals(OrmProductType.GiftCard)
                        || product.getType().equals(OrmProductType.PinCode))) {

                    OrmWarehouse warehouse = item.getWarehouse();
                    // A row-level warehouse overrides the document's warehouse.
                    if(warehouse == null) {
                        warehouse = document.getWarehouse();
                    }
                    // Converts the row's unit into base units; e.g. 2 boxes with a factor of 12
                    // give quantity 24 and an inStock of -24.
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(item.getUnit(), product);
                    OrmDecimal quantity = item.getQuantity().multiply(baseUnitFactor);
                    OrmDecimal reserve = item.getReserve().multiply(baseUnitFactor);

                    // Rows whose base quantity is zero add nothing, even when they carry a
                    // reserve.
                    if(quantity.compareTo(OrmDecimal.ZERO) != 0) {
                        OrmProductInStock inStock = new OrmProductInStock();
                        inStock.setPeriod(document.getPeriodAt());
                        inStock.setProduct(item.getProduct());
                        inStock.setFeature(item.getFeature());
                        inStock.setSeries(item.getSeries());
                        inStock.setWarehouse(warehouse);
                        inStock.setInStock(quantity.negate());
                        if(allowProductReservation) {
                            inStock.setInReserve(reserve.negate());
                        }
                        registerRecordList.add(inStock);
                    }
                }
            }
        }
    }

    /**
     * Books the bonus points earned on this sale, grouped by program and validity window, and then
     * the points spent across its product rows.
     */
    private void prepareBonusPointRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmBonusPoint.class);

        List<OrmSaleOfProducts.OrmBonusPointIncomeItem> bonusPointItemList = document.getBonusPointIncomeItemList();
        if(bonusPointItemList != null && !bonusPointItemList.isEmpty()) {
            // Items with the same program and validity period are summed into one record
            ImmutableListMultimap<Integer, OrmSaleOfProducts.OrmBonusPointIncomeItem> incomeItemMap = Multimaps.index(bonusPointItemList, item -> {
                if (item != null) {
                    return Objects.hashCode(item.getLoyaltyProgram(), item.getStartedAt(), item.getExpiredAt());
                } else {
                    return 0;
                }
            });

            // asMap().values() yields one collection per distinct key; the null and empty checks
            // guard each group before its first row is read.
            for (Collection<OrmSaleOfProducts.OrmBonusPointIncomeItem> items : incomeItemMap.asMap().values()) {
                if (items != null && !items.isEmpty()) {
                    // The first row of a group supplies the start, expiry and program for the
                    // whole group, while fetchAmount works on every row in the group.
                    OrmSaleOfProducts.OrmBonusPointIncomeItem modelItem = Iterables.getFirst(items, null);
                    if (modelItem != null) {
                        DateTime incomePeriod = modelItem.getStartedAt();
                        DateTime expiredPeriod = modelItem.getExpiredAt();
                        OrmLoyaltyProgram loyaltyProgram = modelItem.getLoyaltyProgram();
                        OrmCurrencyNumber point = OrmSaleOfProducts.OrmBonusPointIncomeItem.fetchAmount(items);

                        OrmBonusPoint incomeRegisterRecord = new OrmBonusPoint();
                        // Income without a start date is dated at the document's period.
                        if(incomePeriod != null) {
                            incomeRegisterRecord.setPeriod(incomePeriod);
                        } else {
                            incomeRegisterRecord.setPeriod(document.getPeriodAt());
                        }
                        incomeRegisterRecord.setPartner(document.getPartner());
                        incomeRegisterRecord.setLoyaltyProgram(loyaltyProgram);
                        incomeRegisterRecord.setIncome(point);
                        registerRecordList.add(incomeRegisterRecord);

                        // With an expiry date, a second record schedules the same points as
                        // outcome at expiry; e.g. 50 points give income 50 at the start and
                        // outcome 50 at expiry.
                        if(expiredPeriod != null) {
                            OrmBonusPoint scheduledExpenseRegisterRecord = new OrmBonusPoint();
                            scheduledExpenseRegisterRecord.setPeriod(expiredPeriod);
                            scheduledExpenseRegisterRecord.setPartner(document.getPartner());
                            scheduledExpenseRegisterRecord.setLoyaltyProgram(loyaltyProgram);
                            scheduledExpenseRegisterRecord.setIncome(OrmCurrencyNumber.ZERO);
                            scheduledExpenseRegisterRecord.setOutcome(point);
                            registerRecordList.add(scheduledExpenseRegisterRecord);
                        }
                    }
                }
            }
        }

        // The program for spent points comes from the kind of the loyalty card; it stays null when
        // there is no card or the card has no kind.
        OrmLoyaltyProgram loyaltyProgram = null;
        OrmLoyaltyCard loyaltyCard = document.getLoyaltyCard();
        if(loyaltyCard != null) {
            OrmLoyaltyCardKind loyaltyCardKind = loyaltyCard.getOwner();
            if (loyaltyCardKind != null) {
                loyaltyProgram = loyaltyCardKind.getLoyaltyProgram();
            }
        }

        // Only a positive total of points spent across the product rows produces a record, dated
        // at the document's period and tied to the card's program.
        OrmCurrencyNumber bonusPointOutcome = OrmSaleOfProducts.OrmProductItem.fetchBonusPointOutcome(document.getProductItemList());
        if(bonusPointOutcome.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmBonusPoint prepayBonusPoint = new OrmBonusPoint();
            prepayBonusPoint.setPeriod(document.getPeriodAt());
            prepayBonusPoint.setPartner(document.getPartner());
            prepayBonusPoint.setLoyaltyProgram(loyaltyProgram);
            prepayBonusPoint.setIncome(bonusPointOutcome.negate());
            prepayBonusPoint.setOutcome(bonusPointOutcome.negate());
            registerRecordList.add(prepayBonusPoint);
        }
    }

    private void prepareCouponUsageRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
    }

    /**
     * Writes one sale record per product row, with quantity and price per base unit and amounts in
     * both the document currency and the default currency.
     */
    private void prepareSaleRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmSale.class);
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);

        OrmPartner partner = document.getPartner();
        // When the document has no partner, the loyalty card's partner is used.
        if(partner == null && document.getLoyaltyCard() != null) {
            partner = document.getLoyaltyCard().getPartner();
        }

        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        // Only the document and default currencies are fetched here, since every sale amount is in
        // the document currency.
        Map<OrmCurrency, OrmCurrencyRate> currencyRateMap = currencyRateDao.fetchCurrencyRates(
                document.getPeriodAt(), document.getCurrency(), defaultCurrency);

        List<OrmSaleOfProducts.OrmProductItem> itemList = document.getProductItemList();
        for (OrmSaleOfProducts.OrmProductItem item : itemList) {
            String saleDocumentType = item.getDealType();
            UUID saleDocumentId = item.getDealId();

            // Sale document reference: the row's deal, then the document's deal, then the document
            // itself; each fallback applies only when both type and id are still null.
            if(saleDocumentType == null && saleDocumentId == null) {
                saleDocumentType = document.getDealType();
                saleDocumentId = document.getDealId();
            }
            if(saleDocumentType == null && saleDocumentId == null) {
                // getSimpleName gives the document's runtime class name as the type string, paired
                // with the document's own id.
                saleDocumentType = document.getClass().getSimpleName();
                saleDocumentId = document.getId();
            }

            OrmProduct product = item.getProduct();
            // One factor serves both price and quantity, so price times quantity is unchanged by
            // the unit conversion.
            OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(item.getUnit(), product);

            OrmSale saleRegisterRecord = new OrmSale();
            saleRegisterRecord.setPeriod(document.getPeriodAt());
            saleRegisterRecord.setProduct(product);
            saleRegisterRecord.setFeature(item.getFeature());
            saleRegisterRecord.setSaleDocument(saleDocumentType, saleDocumentId);
            saleRegisterRecord.setOrganization(document.getOrganization());
            // Row warehouse if set, otherwise the document's.
            saleRegisterRecord.setWarehouse(Utils.firstNonNull(item.getWarehouse(), document.getWarehouse()));
            saleRegisterRecord.setPartner(partner);
            saleRegisterRecord.setCurrency(document.getCurrency());
            // Price per base unit is the discounted price from fetchPriceWithDiscount, under the
            // document's VAT-inclusion flag, divided by the factor; e.g. 120 per box of 12 gives
            // 10, and 2 boxes give quantity 24.
            saleRegisterRecord.setPrice(OrmSaleOfProducts.OrmProductItem.fetchPriceWithDiscount(item, document.isAmountIncludeVat()).divide(baseUnitFactor));
            saleRegisterRecord.setQuantity(item.getQuantity().multiply(baseUnitFactor));
            // Amount and amount without discount come from the row helpers under the same VAT flag
            // as the price.
            saleRegisterRecord.setAmount(OrmSaleOfProducts.OrmProductItem.fetchAmount(item, document.isAmountIncludeVat()));
            saleRegisterRecord.setAmountWithoutDiscount(OrmSaleOfProducts.OrmProductItem.fetchAmountWithoutDiscount(item, document.isAmountIncludeVat()));
            // Converted amounts are read back from the values just set on the record, so setAmount
            // and setAmountWithoutDiscount must run before these two lines.
            saleRegisterRecord.setAmountConverted(currencyRateDao.convertCurrencyRate(saleRegisterRecord.getAmount(), currencyRateMap, document.getCurrency(), defaultCurrency));
            saleRegisterRecord.setAmountWithoutDiscountConverted(currencyRateDao.convertCurrencyRate(saleRegisterRecord.getAmountWithoutDiscount(), currencyRateMap, document.getCurrency(), defaultCurrency));
            registerRecordList.add(saleRegisterRecord);
        }
    }

    /**
     * Gift card balance movements: cards used as payment lose value, and cards sold in this
     * document gain value.
     */
    private void prepareGiftCardValueRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmGiftCardValue.class);

        List<OrmSaleOfProducts.OrmPrepayItem> prepayItemList = document.getPrepayItemList();
        if(prepayItemList != null && !prepayItemList.isEmpty()) {
            for (OrmSaleOfProducts.OrmPrepayItem prepayItem : prepayItemList) {
                // For a card used as payment, both value and reserve drop by the paid amount; e.g.
                // 30 paid gives amount -30 and amountReserve -30. The payment object is cast to
                // OrmProduct.
                if(prepayItem.isPaymentByGiftCard()) {
                    OrmGiftCardValue paymentRegisterRecord = new OrmGiftCardValue();
                    paymentRegisterRecord.setPeriod(document.getPeriodAt());
                    paymentRegisterRecord.setGiftCard((OrmProduct) prepayItem.getPaymentObject());
                    paymentRegisterRecord.setGiftCardSerialNumber(prepayItem.getSerialNumber());
                    paymentRegisterRecord.setAmount(prepayItem.getAmount().negate());
                    paymentRegisterRecord.setAmountReserve(prepayItem.getAmount().negate());
                    registerRecordList.add(paymentRegisterRecord);
                }
            }
        }

        List<OrmSaleOfProducts.OrmProductItem> itemList = document.getProductItemList();
        if(itemList != null && !itemList.isEmpty()) {
            for (OrmSaleOfProducts.OrmProductItem item : itemList) {
                OrmProduct product = item.getProduct();
                // Unlike the stock builder, a product with a null type is not treated as a gift
                // card here.
                if(product != null
                        && product.getType() != null
                        && product.getType().equals(OrmProductType.GiftCard)) {

                    OrmGiftCardValue incomeRegisterRecord = new OrmGiftCardValue();
                    incomeRegisterRecord.setPeriod(document.getPeriodAt());
                    incomeRegisterRecord.setGiftCard(product);
                    incomeRegisterRecord.setGiftCardSerialNumber(item.getSerialNumber());
                    // A sold card is credited with its kind's face value while its reserve goes
                    // negative by the same amount; e.g. a value of 500 gives amount 500 and
                    // amountReserve -500.
                    incomeRegisterRecord.setAmount(product.getGiftCardKind().getGiftCardValue());
                    incomeRegisterRecord.setAmountReserve(product.getGiftCardKind().getGiftCardValue().negate());
                    registerRecordList.add(incomeRegisterRecord);
                }
            }
        }
    }

    /**
     * Records each gift-card payment with its positive amount, along with the document's
     * organization, warehouse and partner; these pair with the negative value records built for
     * the same prepay rows.
     */
    private void prepareGiftCardPaymentRegisterRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts document = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmGiftCardPayment.class);

        List<OrmSaleOfProducts.OrmPrepayItem> prepayItemList = document.getPrepayItemList();
        if(prepayItemList != null && !prepayItemList.isEmpty()) {
            for (OrmSaleOfProducts.OrmPrepayItem prepayItem : prepayItemList) {
                if(prepayItem.isPaymentByGiftCard()) {
                    OrmGiftCardPayment paymentRegisterRecord = new OrmGiftCardPayment();
                    paymentRegisterRecord.setPeriod(document.getPeriodAt());
                    paymentRegisterRecord.setOrganization(document.getOrganization());
                    paymentRegisterRecord.setWarehouse(document.getWarehouse());
                    paymentRegisterRecord.setPartner(document.getPartner());
                    paymentRegisterRecord.setGiftCard((OrmProduct) prepayItem.getPaymentObject());
                    paymentRegisterRecord.setGiftCardSerialNumber(prepayItem.getSerialNumber());
                    paymentRegisterRecord.setAmount(prepayItem.getAmount());
                    registerRecordList.add(paymentRegisterRecord);
                }
            }
        }
    }

    /**
     * Writes serial-number stock outflows for rows whose product uses serial numbers and which
     * name a serial number.
     */
    private void prepareSerialNumberInStockRecords(PostContext<OrmSaleOfProducts> context) throws SQLException {
        OrmSaleOfProducts owner = context.getInstance();
        List registerRecordList = context.getRegisterRecords().get(OrmSerialNumberInStock.class);

        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

        List<OrmSaleOfProducts.OrmProductItem> itemList = owner.getProductItemList();
        if(itemList != null && !itemList.isEmpty()) {
            for (OrmSaleOfProducts.OrmProductItem item : itemList) {
                OrmProduct product = item.getProduct();
                if(product != null
                        && product.isUseSerialNumbers()
                        && item.getSerialNumber() != null) {
                    // Same base-unit factor as the stock builder, so both registers move the same
                    // base quantity for a row.
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(item.getUnit(), product);
                    OrmSerialNumberInStock inStock = new OrmSerialNumberInStock();
                    inStock.setPeriod(owner.getPeriodAt());
                    inStock.setOrganization(owner.getOrganization());
                    // The warehouse is taken from the document only; a row-level warehouse is not
                    // consulted here.
                    inStock.setWarehouse(owner.getWarehouse());
                    inStock.setProduct(item.getProduct());
                    inStock.setFeature(item.getFeature());
                    inStock.setSeries(item.getSeries());
                    inStock.setSerialNumber(item.getSerialNumber());
                    // Quantity is converted to base units and negated; e.g. 1 unit with a factor
                    // of 1 gives -1.
                    inStock.setInStock(item.getQuantity().multiply(baseUnitFactor).negate());
                    registerRecordList.add(inStock);
                }
            }
        }
    }
}
