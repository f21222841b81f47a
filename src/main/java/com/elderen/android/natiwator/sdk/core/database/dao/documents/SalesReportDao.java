/*
 * Builds and posts the sales report that sums up one cash register shift. fillByCashRegisterShift
 * fills the report header from the shift and the current employee. It then turns every row of the
 * shift's posted, closed checks into report rows, signed by check type, merges rows that share key
 * fields and drops groups that net to zero. archiveChecks marks the shift's closed checks as
 * archived and links them to a report, and destroyPendingChecks deletes checks still pending;
 * neither calls the other, so their order is up to the caller. On posting, handleMakePost turns
 * the report rows into register records for stock, bonus points, sales, partner settlements, gift
 * cards, serial numbers and cash, adding each to its collection in the post context.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Document DAO for sales reports. Its posting hook, handleMakePost, fills the register record
 * collections of the post context from the report rows.
 */
public class SalesReportDao extends DocumentDao<OrmSalesReport> {

    /**
     * Passes only the model class to DocumentDao; how the connection is obtained is left to the
     * parent constructor.
     */
    public SalesReportDao(Class<OrmSalesReport> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Variant taking an explicit ORMLite connection source, forwarded unchanged together with the
     * model class.
     */
    public SalesReportDao(ConnectionSource connectionSource, Class<OrmSalesReport> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Deletes the shift's checks that are posted but still in Pending or PendingWithReserve status
     * and neither archived nor deleted, and returns how many it deleted. With no such checks it
     * returns 0 and changes nothing.
     */
    public long destroyPendingChecks(OrmCashRegisterShift cashRegisterShift) throws Exception {
        long destroyedChecks = 0;

        ProjectHelper projectHelper = ProjectHelper.instance();

        // The check DAO is looked up from the singleton on every call rather than kept in a field.
        CheckDao checkDao = projectHelper.getDao(OrmCheck.class);

        // All five conditions are joined with and(), so a check must meet each of them. The shift
        // is matched on the foreign column cash_register_shift, which ORMLite compares by the
        // shift's id.
        QueryBuilder<OrmCheck, UUID> builder = checkDao.queryBuilder();
        // Формируем условия построителя запросов
        builder.where().eq("posted", true).and().in(
                "status",
                OrmCheckStatus.Pending,
                OrmCheckStatus.PendingWithReserve).and()
                .eq("archived", false).and()
                .eq("deleted", false).and()
                .eq("cash_register_shift", cashRegisterShift);

        // The matching checks are read into a list before any delete runs, so removing rows does
        // not disturb the query result being iterated.
        List<OrmCheck> checkList = builder.query();
        // An empty result skips the loop and returns the initial 0.
        if (!checkList.isEmpty()) {
            for (OrmCheck check : checkList) {
                // Each check goes through the check DAO's own delete, one call per check, and the
                // counter grows only after that call returns; an exception stops the loop and
                // propagates to the caller.
                checkDao.delete(check);
                destroyedChecks += 1;
            }
        }

        return destroyedChecks;
    }

    /**
     * Archives the shift's posted, Closed, not yet archived and not deleted checks, points each at
     * the given report, and returns how many were changed. Archived checks no longer match the
     * archived = false condition, so a second call for the same shift returns 0.
     */
    public long archiveChecks(OrmSalesReport salesReport, OrmCashRegisterShift cashRegisterShift) throws Exception {
        long archivedChecks = 0;

        ProjectHelper projectHelper = ProjectHelper.instance();

        CheckDao checkDao = projectHelper.getDao(OrmCheck.class);

        QueryBuilder<OrmCheck, UUID> builder = checkDao.queryBuilder();
        Where<OrmCheck, UUID> where = builder.where();
        // Формируем условия построителя запросов
        where.eq("posted", true).and().eq("status", OrmCheckStatus.Closed)
                .and().eq("archived", false)
                .and().eq("deleted", false)
                .and().eq("cash_register_shift", cashRegisterShift);

        // As in destroyPendingChecks, the whole result is loaded before any check is changed, so
        // updates cannot shift the rows being iterated.
        List<OrmCheck> checkList = builder.query();
        if (!checkList.isEmpty()) {
            for (OrmCheck check : checkList) {
                // The flag and the report link are set on the in-memory check before it is posted
                // again, so both are part of what makePosted writes.
                check.setArchived(true);
                check.setSalesReport(salesReport);
                // Goes through makePosted with PostMode.POST instead of a plain update, so each
                // check is saved through the check DAO's posting path.
                checkDao.makePosted(check, PostMode.POST);
                archivedChecks += 1;
            }
        }

        return archivedChecks;
    }

    /**
     * Resets the report header from the shift and the current employee, then rebuilds the five row
     * lists from the shift's posted Closed checks and sums the report amount. It returns the same
     * instance it was given and does not save it. If the shift has no such checks, the header is
     * still reset with amount zero, but the existing row lists are left as they were.
     */
    public OrmSalesReport fillByCashRegisterShift(OrmSalesReport salesReport, final OrmCashRegisterShift cashRegisterShift)
            throws Exception {
        ProjectHelper projectHelper = ProjectHelper.instance();

        CheckDao checkDao = projectHelper.getDao(OrmCheck.class);

        EmployeeDao employeeDao = projectHelper.getDao(OrmEmployee.class);
        // The employee supplies the price type, the warehouse and, through the fallbacks below,
        // the currency of the report.
        OrmEmployee employee = employeeDao.fetchEmployee();
        OrmCashRegister cashRegister = employee.getCashRegister();
        // The currency comes from the first source that has one: the employee's cash register,
        // then the employee, then the employee's price type. If none has a currency, the report
        // currency stays null.
        OrmCurrency currency = null;
        if (cashRegister != null) currency = cashRegister.getCurrency();
        if (currency == null) currency = employee.getCurrency();
        if (currency == null) {
            OrmPriceType priceType = employee.getPriceType();
            if (priceType != null) currency = priceType.getCurrency();
        }

        // Organization and cash register come from the shift, while price type and warehouse come
        // from the employee.
        salesReport.setOrganization(cashRegisterShift.getOrganization());
        salesReport.setCashRegister(cashRegisterShift.getCashRegister());
        salesReport.setPriceType(employee.getPriceType());
        salesReport.setWarehouse(employee.getWarehouse());
        salesReport.setCurrency(currency);
        salesReport.setCashRegisterShift(cashRegisterShift);
        // Report rows are always valued with VAT included, whatever mode each check used; check
        // prices are brought into that mode row by row below.
        salesReport.setAmountIncludeVat(true);
        // The amount starts at zero and is recomputed only at the end when checks were found, so a
        // shift without closed checks yields a report amount of zero.
        salesReport.setAmount(OrmCurrencyNumber.ZERO);
        salesReport.setNote(null);

        // Unlike archiveChecks, this query has no archived or deleted condition, so it also picks
        // up closed checks of the shift that were already archived.
        QueryBuilder<OrmCheck, UUID> builder = checkDao.queryBuilder();
        Where<OrmCheck, UUID> where = builder.where();
        // Формируем условия построителя запросов
        where.eq("posted", true)
                .and().eq("status", OrmCheckStatus.Closed)
                .and().eq("cash_register_shift", cashRegisterShift);

        List<OrmCheck> checkList = builder.query();
        if (!checkList.isEmpty()) {
            // Raw rows from all checks gather in these five collections first; they are grouped
            // and summed only after every check has been read.
            OrmCollection<OrmSalesReport.OrmProductItem> productItems = new OrmCollection<>();
            OrmCollection<OrmSalesReport.OrmPaymentItem> paymentItems = new OrmCollection<>();
            OrmCollection<OrmSalesReport.OrmPrepayItem> prepayItems = new OrmCollection<>();
            OrmCollection<OrmSalesReport.OrmBonusPointIncomeItem> bonusPointIncomeItems = new OrmCollection<>();
            OrmCollection<OrmSalesReport.OrmBonusPointOutcomeItem> bonusPointOutcomeItems = new OrmCollection<>();

            for (OrmCheck check : checkList) {
                // Product and bonus rows use this partner, which falls back to the loyalty card's
                // partner when the check has none. The loyalty program comes from the card's kind
                // and is null when there is no card or the card has no kind.
                OrmPartner partner = check.getPartner();
                OrmLoyaltyCard loyaltyCard = check.getLoyaltyCard();
                OrmLoyaltyProgram loyaltyProgram = null;
                if (loyaltyCard != null) {
                    if (partner == null) partner = loyaltyCard.getPartner();
                    OrmLoyaltyCardKind loyaltyCardKind = loyaltyCard.getOwner();
                    if (loyaltyCardKind != null) loyaltyProgram = loyaltyCardKind.getLoyaltyProgram();
                }

                // Цикл по товарам
                for (OrmCheck.OrmProductItem checkProductItem : check.getProductItemList()) {
                    // One report product row is made per check product row, with a fresh id; rows
                    // are merged with their peers after all checks are read.
                    OrmSalesReport.OrmProductItem salesReportProductItem = new OrmSalesReport.OrmProductItem();
                    salesReportProductItem.setId(UUID.randomUUID());
                    salesReportProductItem.setProduct(checkProductItem.getProduct());
                    salesReportProductItem.setFeature(checkProductItem.getFeature());
                    salesReportProductItem.setUnit(checkProductItem.getUnit());
                    salesReportProductItem.setSeries(checkProductItem.getSeries());
                    salesReportProductItem.setSerialNumber(checkProductItem.getSerialNumber());
                    salesReportProductItem.setVatRate(checkProductItem.getVatRate());
                    salesReportProductItem.setPartner(partner);
                    salesReportProductItem.setCustomerOrder(check.getCustomerOrder());
                    // The seller is carried over as a type and id pair, so it is not loaded here.
                    salesReportProductItem.setSeller(check.getSellerType(), check.getSellerId());
                    // Manual discounts are zeroed because the price set below already has the
                    // check's discounts applied by fetchPriceWithDiscount, worked out in the
                    // check's own VAT mode.
                    salesReportProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
                    salesReportProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
                    salesReportProductItem.setPrice(OrmCheck.OrmProductItem.fetchPriceWithDiscount(checkProductItem, check.isAmountIncludeVat()));

                    // Quantities follow the direction of goods: Income and OutcomeRefund checks
                    // keep quantity and reserve, while IncomeRefund and Outcome checks negate the
                    // quantity and set the reserve to zero. For example, an IncomeRefund of 2
                    // units becomes -2. A check of any other type leaves quantity and reserve
                    // unset on the row.
                    if (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.OutcomeRefund)) {
                        salesReportProductItem.setQuantity(checkProductItem.getQuantity());
                        salesReportProductItem.setReserve(checkProductItem.getReserve());
                    } else if (check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.Outcome)) {
                        salesReportProductItem.setQuantity(checkProductItem.getQuantity().negate());
                        salesReportProductItem.setReserve(OrmDecimal.ZERO);
                    }

                    // The row amount is recomputed from price and quantity in the report's VAT
                    // mode, so a negated quantity gives a negative amount.
                    OrmSalesReport.OrmProductItem.updateProductItemAmount(salesReportProductItem, salesReport.isAmountIncludeVat());
                    productItems.add(salesReportProductItem);

                    // Every product row also yields a bonus spending row, even when no points were
                    // spent; groups whose amount and reserve both sum to zero are dropped during
                    // grouping.
                    OrmSalesReport.OrmBonusPointOutcomeItem bonusPointOutcomeItem = new OrmSalesReport.OrmBonusPointOutcomeItem();
                    bonusPointOutcomeItem.setId(UUID.randomUUID());
                    bonusPointOutcomeItem.setPartner(partner);
                    bonusPointOutcomeItem.setLoyaltyProgram(loyaltyProgram);
                    // The check's close time becomes the spending date and is part of the grouping
                    // key below.
                    bonusPointOutcomeItem.setPaidAt(check.getClosedAt());

                    // Bonus signs pair the check types differently from quantities: Income and
                    // Outcome checks negate the points spent, and both refund types keep them as
                    // they are. For example, 50 points spent on an Income check give an amount of
                    // -50.
                    if (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.Outcome)) {
                        bonusPointOutcomeItem.setAmount(checkProductItem.getBonusPointOutcome().negate());
                        bonusPointOutcomeItem.setReserve(checkProductItem.getBonusPointOutcomeReserve().negate());
                    } else if (check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.OutcomeRefund)) {
                        bonusPointOutcomeItem.setAmount(checkProductItem.getBonusPointOutcome());
                        bonusPointOutcomeItem.setReserve(checkProductItem.getBonusPointOutcomeReserve());
                    }

                    bonusPointOutcomeItems.add(bonusPointOutcomeItem);
                }

                // Цикл по платежам
                for (OrmCheck.OrmPaymentItem checkPaymentItem : check.getPaymentItemList()) {
                    // Payment rows take the partner straight from the check, without the loyalty
                    // card fallback used for product and bonus rows.
                    OrmSalesReport.OrmPaymentItem salesReportPaymentItem = new OrmSalesReport.OrmPaymentItem();
                    salesReportPaymentItem.setId(UUID.randomUUID());
                    salesReportPaymentItem.setPaymentOptionType(checkPaymentItem.getPaymentOptionType());
                    salesReportPaymentItem.setPartner(check.getPartner());
                    salesReportPaymentItem.setGiftCard(checkPaymentItem.getGiftCard());
                    salesReportPaymentItem.setGiftCardSerialNumber(checkPaymentItem.getGiftCardSerialNumber());

                    // Same sign rule as product quantities: Income and OutcomeRefund keep the
                    // amounts, while IncomeRefund and Outcome negate the amount, the gift card
                    // amount and the gift card reserve.
                    if (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.OutcomeRefund)) {
                        salesReportPaymentItem.setAmount(checkPaymentItem.getAmount());
                        salesReportPaymentItem.setGiftCardAmount(checkPaymentItem.getGiftCardAmount());
                        salesReportPaymentItem.setGiftCardAmountReserve(checkPaymentItem.getGiftCardAmountReserve());
                    } else if (check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.Outcome)) {
                        salesReportPaymentItem.setAmount(checkPaymentItem.getAmount().negate());
                        salesReportPaymentItem.setGiftCardAmount(checkPaymentItem.getGiftCardAmount().negate());
                        salesReportPaymentItem.setGiftCardAmountReserve(checkPaymentItem.getGiftCardAmountReserve().negate());
                    }

                    paymentItems.add(salesReportPaymentItem);
                }

                // Цикл по предоплатам
                for (OrmCheck.OrmPrepayItem checkPrepayItem : check.getPrepayItemList()) {
                    // Prepayment rows carry the check's partner and contract plus the document and
                    // order the prepayment refers to.
                    OrmSalesReport.OrmPrepayItem salesReportPrepayItem = new OrmSalesReport.OrmPrepayItem();
                    salesReportPrepayItem.setId(UUID.randomUUID());
                    salesReportPrepayItem.setPartner(check.getPartner());
                    salesReportPrepayItem.setContract(check.getContract());
                    salesReportPrepayItem.setDocument(checkPrepayItem.getDocument());
                    salesReportPrepayItem.setOrder(checkPrepayItem.getOrder());

                    // Income and OutcomeRefund keep the amount and IncomeRefund and Outcome negate
                    // it; a prepayment of 300 on an Outcome check becomes -300.
                    if (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.OutcomeRefund)) {
                        salesReportPrepayItem.setAmount(checkPrepayItem.getAmount());
                    } else if (check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.Outcome)) {
                        salesReportPrepayItem.setAmount(checkPrepayItem.getAmount().negate());
                    }

                    prepayItems.add(salesReportPrepayItem);
                }

                // Цикл по начислению бонусных баллов
                for (OrmCheck.OrmBonusPointIncomeItem checkBonusPointIncomeItem : check.getBonusPointIncomeItemList()) {
                    // Bonus accruals are copied with their own sign whatever the check type, using
                    // the partner resolved above.
                    OrmSalesReport.OrmBonusPointIncomeItem salesReportBonusPointIncomeItem = new OrmSalesReport.OrmBonusPointIncomeItem();
                    salesReportBonusPointIncomeItem.setId(UUID.randomUUID());
                    salesReportBonusPointIncomeItem.setPartner(partner);
                    salesReportBonusPointIncomeItem.setLoyaltyProgram(checkBonusPointIncomeItem.getLoyaltyProgram());
                    salesReportBonusPointIncomeItem.setStartedAt(checkBonusPointIncomeItem.getStartedAt());
                    salesReportBonusPointIncomeItem.setExpiredAt(checkBonusPointIncomeItem.getExpiredAt());
                    salesReportBonusPointIncomeItem.setAmount(checkBonusPointIncomeItem.getAmount());

                    bonusPointIncomeItems.add(salesReportBonusPointIncomeItem);
                }
            }

            // Multimaps.index groups rows under an integer key made by hashing the listed fields,
            // so rows that agree on all of them fall into one group; a null row gets key 0. Price
            // is part of the key, so one product sold at two prices stays as two rows. VAT rate is
            // not, and is taken from each group's first row.
            Multimap<Integer, OrmSalesReport.OrmProductItem> productItemMultimap = Multimaps.index(
                    productItems, new Function<OrmSalesReport.OrmProductItem, Integer>() {
                        @Override
                        public Integer apply(OrmSalesReport.OrmProductItem input) {
                            if (input != null) {
                                OrmModel seller = null;
                                try {
                                    // getSeller declares SQLException; on failure the stack trace
                                    // is printed and the row is keyed with a null seller.
                                    seller = input.getSeller();
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                                // Guava's Objects.hashCode accepts null arguments, so rows with no
                                // feature, series or partner still get a key.
                                return Objects.hashCode(
                                        input.getProduct(),
                                        input.getFeature(),
                                        input.getUnit(),
                                        input.getSeries(),
                                        input.getSerialNumber(),
                                        seller,
                                        input.getPartner(),
                                        input.getCustomerOrder(),
                                        input.getPrice()
                                );
                            } else return 0;
                        }
                    }
            );

            // Each group becomes one new row with a fresh id: key fields are copied from the
            // group's first row and quantity and reserve are summed from zero, keeping each row's
            // sign.
            salesReport.setProductItemList(new OrmCollection<>(
                    Iterables.transform(productItemMultimap.asMap().values(), new Function<Collection<OrmSalesReport.OrmProductItem>, OrmSalesReport.OrmProductItem>() {
                        @Override
                        public OrmSalesReport.OrmProductItem apply(Collection<OrmSalesReport.OrmProductItem> input) {
                            if (input != null) {
                                // Collections in a multimap's asMap view are never empty, so the
                                // first row exists whenever the group does.
                                OrmSalesReport.OrmProductItem itemExamplar = Iterables.getFirst(input, null);
                                if (itemExamplar != null) {
                                    OrmSalesReport.OrmProductItem productItem = new OrmSalesReport.OrmProductItem();
                                    productItem.setId(UUID.randomUUID());
                                    productItem.setProduct(itemExamplar.getProduct());
                                    productItem.setFeature(itemExamplar.getFeature());
                                    productItem.setUnit(itemExamplar.getUnit());
                                    productItem.setSeries(itemExamplar.getSeries());
                                    productItem.setSerialNumber(itemExamplar.getSerialNumber());
                                    productItem.setVatRate(itemExamplar.getVatRate());
                                    productItem.setPartner(itemExamplar.getPartner());
                                    productItem.setCustomerOrder(itemExamplar.getCustomerOrder());
                                    productItem.setSeller(itemExamplar.getSellerType(), itemExamplar.getSellerId());
                                    productItem.setManualDiscountPercent(OrmDecimal.ZERO);
                                    productItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
                                    productItem.setPrice(itemExamplar.getPrice());
                                    productItem.setQuantity(OrmDecimal.ZERO);
                                    productItem.setReserve(OrmDecimal.ZERO);
                                    productItem.setAmount(OrmCurrencyNumber.ZERO);

                                    for (OrmSalesReport.OrmProductItem item : input) {
                                        productItem.setQuantity(productItem.getQuantity().add(item.getQuantity()));
                                        productItem.setReserve(productItem.getReserve().add(item.getReserve()));
                                    }

                                    // Example: a sale of 3 and an IncomeRefund of -3 at the same
                                    // price sum to 0; with no reserve either, the group returns
                                    // null and disappears from the report.
                                    if (OrmDecimal.ZERO.compareTo(productItem.getQuantity()) != 0) {
                                        OrmSalesReport.OrmProductItem.updateProductItemAmount(productItem, salesReport.isAmountIncludeVat());
                                        return productItem;
                                    } else if (OrmDecimal.ZERO.compareTo(productItem.getReserve()) != 0) {
                                        return productItem;
                                    }
                                }
                            }

                            return null;
                        }
                    })
            ));
            // Dropped groups leave null entries in the new list; removing them here means the
            // posting code below sees only real rows.
            Iterables.removeIf(salesReport.getProductItemList(), Predicates.isNull());

            // Payment rows are merged by option type, partner, gift card and gift card serial
            // number, so, for example, all cash payments of one partner collapse into one row.
            Multimap<Integer, OrmSalesReport.OrmPaymentItem> paymentItemMultimap = Multimaps.index(
                    paymentItems, new Function<OrmSalesReport.OrmPaymentItem, Integer>() {
                        @Override
                        public Integer apply(OrmSalesReport.OrmPaymentItem input) {
                            if (input != null) {
                                return Objects.hashCode(
                                        input.getPaymentOptionType(),
                                        input.getPartner(),
                                        input.getGiftCard(),
                                        input.getGiftCardSerialNumber()
                                );
                            } else return 0;
                        }
                    }
            );

            // Each group sums amount, gift card amount and gift card reserve from zero; the merged
            // row survives if any of the three sums is nonzero.
            salesReport.setPaymentItemList(new OrmCollection<>(
                    Iterables.transform(paymentItemMultimap.asMap().values(), new Function<Collection<OrmSalesReport.OrmPaymentItem>, OrmSalesReport.OrmPaymentItem>() {
                        @Override
                        public OrmSalesReport.OrmPaymentItem apply(Collection<OrmSalesReport.OrmPaymentItem> input) {
                            if (input != null) {
                                OrmSalesReport.OrmPaymentItem itemExamplar = Iterables.getFirst(input, null);
                                if (itemExamplar != null) {
                                    OrmSalesReport.OrmPaymentItem paymentItem = new OrmSalesReport.OrmPaymentItem();
                                    paymentItem.setId(UUID.randomUUID());
                                    paymentItem.setPaymentOptionType(itemExamplar.getPaymentOptionType());
                                    paymentItem.setPartner(itemExamplar.getPartner());
                                    paymentItem.setGiftCard(itemExamplar.getGiftCard());
                                    paymentItem.setGiftCardSerialNumber(itemExamplar.getGiftCardSerialNumber());
                                    paymentItem.setAmount(OrmCurrencyNumber.ZERO);
                                    paymentItem.setGiftCardAmount(OrmCurrencyNumber.ZERO);
                                    paymentItem.setGiftCardAmountReserve(OrmCurrencyNumber.ZERO);

                                    for (OrmSalesReport.OrmPaymentItem item : input) {
                                        paymentItem.setAmount(paymentItem.getAmount().add(item.getAmount()));
                                        paymentItem.setGiftCardAmount(paymentItem.getGiftCardAmount().add(item.getGiftCardAmount()));
                                        paymentItem.setGiftCardAmountReserve(paymentItem.getGiftCardAmountReserve().add(item.getGiftCardAmountReserve()));
                                    }

                                    if (OrmCurrencyNumber.ZERO.compareTo(paymentItem.getAmount()) != 0 ||
                                            OrmCurrencyNumber.ZERO.compareTo(paymentItem.getGiftCardAmount()) != 0 ||
                                            OrmCurrencyNumber.ZERO.compareTo(paymentItem.getGiftCardAmountReserve()) != 0) {
                                        return paymentItem;
                                    }
                                }
                            }

                            return null;
                        }
                    })
            ));
            Iterables.removeIf(salesReport.getPaymentItemList(), Predicates.isNull());

            // Prepayment rows are keyed by partner and by the type and id of their document and of
            // their order; the contract is not part of the key and is taken from the group's first
            // row.
            Multimap<Integer, OrmSalesReport.OrmPrepayItem> prepayItemMultimap = Multimaps.index(
                    prepayItems, new Function<OrmSalesReport.OrmPrepayItem, Integer>() {
                        @Override
                        public Integer apply(OrmSalesReport.OrmPrepayItem input) {
                            if (input != null) {
                                return Objects.hashCode(
                                        input.getPartner(),
                                        input.getDocumentType(),
                                        input.getDocumentId(),
                                        input.getOrderType(),
                                        input.getOrderId()
                                );
                            } else return 0;
                        }
                    }
            );

            salesReport.setPrepayItemList(new OrmCollection<>(
                    Iterables.transform(prepayItemMultimap.asMap().values(), new Function<Collection<OrmSalesReport.OrmPrepayItem>, OrmSalesReport.OrmPrepayItem>() {
                        @Override
                        public OrmSalesReport.OrmPrepayItem apply(Collection<OrmSalesReport.OrmPrepayItem> input) {
                            if (input != null) {
                                OrmSalesReport.OrmPrepayItem itemExamplar = Iterables.getFirst(input, null);
                                if (itemExamplar != null) {
                                    OrmSalesReport.OrmPrepayItem prepayItem = new OrmSalesReport.OrmPrepayItem();
                                    prepayItem.setId(UUID.randomUUID());
                                    prepayItem.setPartner(itemExamplar.getPartner());

                                    // These getters may throw SQLException; the trace is printed
                                    // and the row is still built, but the field whose getter
                                    // failed and those after it stay unset.
                                    try {
                                        prepayItem.setContract(itemExamplar.getContract());
                                        prepayItem.setDocument(itemExamplar.getDocument());
                                        prepayItem.setOrder(itemExamplar.getOrder());
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }

                                    prepayItem.setAmount(OrmCurrencyNumber.ZERO);

                                    for (OrmSalesReport.OrmPrepayItem item : input) {
                                        prepayItem.setAmount(prepayItem.getAmount().add(item.getAmount()));
                                    }

                                    // Only groups with a nonzero summed amount are kept, so a
                                    // prepayment and an equal opposite one cancel out.
                                    if (OrmCurrencyNumber.ZERO.compareTo(prepayItem.getAmount()) != 0) {
                                        return prepayItem;
                                    }
                                }
                            }

                            return null;
                        }
                    })
            ));
            Iterables.removeIf(salesReport.getPrepayItemList(), Predicates.isNull());

            // Accruals merge only when partner, loyalty program, start date and expiry date all
            // match, so accruals with different expiry dates stay apart for the expiry records
            // made at posting.
            Multimap<Integer, OrmSalesReport.OrmBonusPointIncomeItem> bonusPointIncomeItemMultimap = Multimaps.index(
                    bonusPointIncomeItems, new Function<OrmSalesReport.OrmBonusPointIncomeItem, Integer>() {
                        @Override
                        public Integer apply(OrmSalesReport.OrmBonusPointIncomeItem input) {
                            if (input != null) {
                                return Objects.hashCode(
                                        input.getPartner(),
                                        input.getLoyaltyProgram(),
                                        input.getStartedAt(),
                                        input.getExpiredAt()
                                );
                            } else return 0;
                        }
                    }
            );
            // Amounts are summed from zero, and a group summing to zero returns null and is
            // removed just after.
            salesReport.setBonusPointIncomeItemList(new OrmCollection<>(
                    Iterables.transform(bonusPointIncomeItemMultimap.asMap().values(), new Function<Collection<OrmSalesReport.OrmBonusPointIncomeItem>, OrmSalesReport.OrmBonusPointIncomeItem>() {
                        @Override
                        public OrmSalesReport.OrmBonusPointIncomeItem apply(
                                Collection<OrmSalesReport.OrmBonusPointIncomeItem> input
                        ) {
                            if (input != null) {
                                OrmSalesReport.OrmBonusPointIncomeItem itemExamplar = Iterables.getFirst(input, null);
                                if (itemExamplar != null) {
                                    OrmSalesReport.OrmBonusPointIncomeItem bonusPointIncomeItem = new OrmSalesReport.OrmBonusPointIncomeItem();
                                    bonusPointIncomeItem.setId(UUID.randomUUID());
                                    bonusPointIncomeItem.setPartner(itemExamplar.getPartner());
                                    bonusPointIncomeItem.setLoyaltyProgram(itemExamplar.getLoyaltyProgram());
                                    bonusPointIncomeItem.setStartedAt(itemExamplar.getStartedAt());
                                    bonusPointIncomeItem.setExpiredAt(itemExamplar.getExpiredAt());
                                    bonusPointIncomeItem.setAmount(OrmCurrencyNumber.ZERO);

                                    for (OrmSalesReport.OrmBonusPointIncomeItem item : input) {
                                        bonusPointIncomeItem.setAmount(bonusPointIncomeItem.getAmount().add(item.getAmount()));
                                    }

                                    if (OrmCurrencyNumber.ZERO.compareTo(bonusPointIncomeItem.getAmount()) != 0) {
                                        return bonusPointIncomeItem;
                                    }
                                }
                            }

                            return null;
                        }
                    })
            ));
            Iterables.removeIf(salesReport.getBonusPointIncomeItemList(), Predicates.isNull());

            // Spending rows are keyed by partner, loyalty program and the check's close time, so
            // the product rows of one check merge, while rows of different checks merge only when
            // their close times are equal.
            Multimap<Integer, OrmSalesReport.OrmBonusPointOutcomeItem> bonusPointOutcomeItemMultimap = Multimaps.index(
                    bonusPointOutcomeItems, new Function<OrmSalesReport.OrmBonusPointOutcomeItem, Integer>() {
                        @Override
                        public Integer apply(OrmSalesReport.OrmBonusPointOutcomeItem input) {
                            if (input != null) {
                                return Objects.hashCode(
                                        input.getPartner(),
                                        input.getLoyaltyProgram(),
                                        input.getPaidAt()
                                );
                            } else return 0;
                        }
                    }
            );
            // Amount and reserve are summed separately, and the merged row is kept when either sum
            // is nonzero.
            salesReport.setBonusPointOutcomeItemList(new OrmCollection<>(
                    Iterables.transform(bonusPointOutcomeItemMultimap.asMap().values(), new Function<Collection<OrmSalesReport.OrmBonusPointOutcomeItem>, OrmSalesReport.OrmBonusPointOutcomeItem>() {
                        @Override
                        public OrmSalesReport.OrmBonusPointOutcomeItem apply(
                                Collection<OrmSalesReport.OrmBonusPointOutcomeItem> input
                        ) {
                            if (input != null) {
                                OrmSalesReport.OrmBonusPointOutcomeItem itemExamplar = Iterables.getFirst(input, null);
                                if (itemExamplar != null) {
                                    OrmSalesReport.OrmBonusPointOutcomeItem bonusPointOutcomeItem = new OrmSalesReport.OrmBonusPointOutcomeItem();
                                    bonusPointOutcomeItem.setId(UUID.randomUUID());
                                    bonusPointOutcomeItem.setPartner(itemExamplar.getPartner());
                                    bonusPointOutcomeItem.setLoyaltyProgram(itemExamplar.getLoyaltyProgram());
                                    bonusPointOutcomeItem.setPaidAt(itemExamplar.getPaidAt());
                                    bonusPointOutcomeItem.setAmount(OrmCurrencyNumber.ZERO);
                                    bonusPointOutcomeItem.setReserve(OrmCurrencyNumber.ZERO);

                                    for (OrmSalesReport.OrmBonusPointOutcomeItem item : input) {
                                        bonusPointOutcomeItem.setAmount(bonusPointOutcomeItem.getAmount().add(item.getAmount()));
                                        bonusPointOutcomeItem.setReserve(bonusPointOutcomeItem.getReserve().add(item.getReserve()));
                                    }

                                    if (OrmCurrencyNumber.ZERO.compareTo(bonusPointOutcomeItem.getAmount()) != 0 ||
                                            OrmCurrencyNumber.ZERO.compareTo(bonusPointOutcomeItem.getReserve()) != 0) {
                                        return bonusPointOutcomeItem;
                                    }
                                }
                            }

                            return null;
                        }
                    })
            ));
            Iterables.removeIf(salesReport.getBonusPointOutcomeItemList(), Predicates.isNull());

            // The report total is computed from the merged product rows alone, in the report's VAT
            // mode; payments and prepayments do not enter it.
            salesReport.setAmount(OrmSalesReport.OrmProductItem.fetchAmountWithVat(
                    salesReport.getProductItemList(), salesReport.isAmountIncludeVat()
            ));
        }

        return salesReport;
    }

    /**
     * Posting hook: the register records are only built and added to the post context here, and
     * nothing in this class writes them to the database directly.
     */
    @Override
    public void handleMakePost(PostContext<OrmSalesReport> postContext) throws SQLException {
        prepareRegisterRecords(postContext);
    }

    // Подготовка движений по регистрам
    private void prepareRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        // Each preparer reads the report and appends records of its own class to the matching
        // context collection, so none uses another's output and the order of these calls does not
        // change the records built.
        prepareProductInStockRegisterRecords(postContext);
        prepareBonusPointRegisterRecords(postContext);
        prepareSaleRegisterRecords(postContext);
        prepareCouponUsageRegisterRecords(postContext);
        preparePartnerSettlementRegisterRecords(postContext);
        prepareGiftCardValueRegisterRecords(postContext);
        prepareGiftCardPaymentRegisterRecords(postContext);
        prepareSerialNumberInStockRecords(postContext);
        prepareCashRegisterCashRecords(postContext);
    }

    // Сохранение записей по регистру остатков товаров на складах
    private void prepareProductInStockRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        // Writes one stock movement per product row of a stock-kept type, in base units and with
        // the sign reversed, so sales lower the warehouse balance and refunds raise it.
        OrmSalesReport salesReport = postContext.getInstance();

        // The post context holds one collection per register record class; records added to it
        // here are what posting writes for this register.
        Collection<OrmProductInStock> productInStockList = postContext.getRegisterRecords().get(OrmProductInStock.class);

        ProjectHelper projectHelper = ProjectHelper.instance();
        ProductUnitDao productUnitDao = projectHelper.getDao(OrmProductUnit.class);

        // Reserve movements are written only when the AllowProductReservation constant is true;
        // false is passed as the fallback value.
        boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

        List<OrmSalesReport.OrmProductItem> productItems = salesReport.getProductItemList();
        if (productItems != null && !productItems.isEmpty()) {
            for (OrmSalesReport.OrmProductItem productItem : productItems) {
                OrmProduct product = productItem.getProduct();

                // A product with no type counts as stock-kept, along with Goods, GiftCard and
                // PinCode; any other type, or a row without a product, makes no stock record.
                if (product != null && (product.getType() == null ||
                        product.getType().equals(OrmProductType.Goods) ||
                        product.getType().equals(OrmProductType.GiftCard) ||
                        product.getType().equals(OrmProductType.PinCode))) {
                    // fetchBaseUnitFactor converts the row's unit to the product's base unit; for
                    // example, 2 boxes with a factor of 12 give a quantity of 24 and a stock
                    // movement of -24.
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);

                    OrmDecimal quantity = productItem.getQuantity().multiply(baseUnitFactor);
                    OrmDecimal reserve = productItem.getReserve().multiply(baseUnitFactor);

                    // Rows whose base quantity is zero are skipped even when they carry a reserve,
                    // so reserve-only rows never reach this register.
                    if (quantity.compareTo(OrmDecimal.ZERO) != 0) {
                        OrmProductInStock productInStock = new OrmProductInStock();
                        productInStock.setPeriod(salesReport.getPeriodAt());
                        productInStock.setProduct(productItem.getProduct());
                        productInStock.setFeature(productItem.getFeature());
                        productInStock.setSeries(productItem.getSeries());
                        productInStock.setWarehouse(salesReport.getWarehouse());
                        // Negation turns the sold quantity into an outflow: a row of 5 writes -5,
                        // and a net refund row of -2 writes +2.
                        productInStock.setInStock(quantity.negate());

                        if (allowProductReservation) {
                            productInStock.setInReserve(reserve.negate());
                        }

                        productInStockList.add(productInStock);
                    }
                }
            }
        }
    }

    // Сохранение записей в регистр бонусных баллов
    private void prepareBonusPointRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // Each accrual row gives an income record and, if it has an expiry date, a matching
        // outcome record at that date; each spending row gives one record with its amount and
        // reserve negated.
        Collection<OrmBonusPoint> bonusPointList = postContext.getRegisterRecords().get(OrmBonusPoint.class);

        List<OrmSalesReport.OrmBonusPointIncomeItem> incomeItems = salesReport.getBonusPointIncomeItemList();
        if (incomeItems != null && !incomeItems.isEmpty()) {
            for (OrmSalesReport.OrmBonusPointIncomeItem item : incomeItems) {
                OrmBonusPoint bonusPoint = new OrmBonusPoint();

                // The accrual is dated at its start date when set, otherwise at the report date.
                if (item.getStartedAt() != null) bonusPoint.setPeriod(item.getStartedAt());
                else bonusPoint.setPeriod(salesReport.getPeriodAt());

                bonusPoint.setPartner(item.getPartner());
                bonusPoint.setLoyaltyProgram(item.getLoyaltyProgram());
                bonusPoint.setIncome(item.getAmount());

                bonusPointList.add(bonusPoint);

                // With an expiry date, a second record writes off the same amount at that date;
                // 100 points accrued now with an expiry date give +100 income now and 100 outcome
                // at expiry.
                if (item.getExpiredAt() != null) {
                    bonusPoint = new OrmBonusPoint();
                    bonusPoint.setPeriod(item.getExpiredAt());
                    bonusPoint.setPartner(item.getPartner());
                    bonusPoint.setLoyaltyProgram(item.getLoyaltyProgram());
                    bonusPoint.setOutcome(item.getAmount());

                    bonusPointList.add(bonusPoint);
                }
            }
        }

        List<OrmSalesReport.OrmBonusPointOutcomeItem> outcomeItems = salesReport.getBonusPointOutcomeItemList();
        if (outcomeItems != null && !outcomeItems.isEmpty()) {
            for (OrmSalesReport.OrmBonusPointOutcomeItem item : outcomeItems) {
                OrmBonusPoint bonusPoint = new OrmBonusPoint();

                // Spending rows are dated at the check's close time when known, otherwise at the
                // report date.
                if (item.getPaidAt() != null) bonusPoint.setPeriod(item.getPaidAt());
                else bonusPoint.setPeriod(salesReport.getPeriodAt());

                bonusPoint.setPartner(item.getPartner());
                bonusPoint.setLoyaltyProgram(item.getLoyaltyProgram());
                // The negated amount goes into both income and outcome; a spending row of -50
                // writes 50 to each field, and a reserve of -10 is written as 10.
                bonusPoint.setIncome(item.getAmount().negate());
                bonusPoint.setOutcome(item.getAmount().negate());
                bonusPoint.setReserve(item.getReserve().negate());

                bonusPointList.add(bonusPoint);
            }
        }
    }

    // Сохранение записей по регистру продаж
    private void prepareSaleRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // One sales record per product row, in the report currency, with amounts also converted
        // into the default currency.
        Collection<OrmSale> saleList = postContext.getRegisterRecords().get(OrmSale.class);

        ProjectHelper projectHelper = ProjectHelper.instance();
        ProductUnitDao productUnitDao = projectHelper.getDao(OrmProductUnit.class);
        CurrencyRateDao currencyRateDao = projectHelper.getDao(OrmCurrencyRate.class);

        // DefaultCurrency is the currency of the converted amounts; rates for the report date are
        // fetched once, for the report and default currencies, and reused for every row.
        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

        // Запрашиваем курсы валют на дату документа
        Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(
                salesReport.getPeriodAt(),
                salesReport.getCurrency(),
                defaultCurrency
        );

        // No product type filter applies here, so every product row enters the sales register,
        // whatever its product type.
        for (OrmSalesReport.OrmProductItem productItem : salesReport.getProductItemList()) {
            OrmProduct product = productItem.getProduct();

            OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);

            OrmSale sale = new OrmSale();
            sale.setPeriod(salesReport.getPeriodAt());
            sale.setProduct(product);
            sale.setFeature(productItem.getFeature());
            sale.setSaleDocument(productItem.getCustomerOrder());
            sale.setOrganization(salesReport.getOrganization());
            sale.setWarehouse(salesReport.getWarehouse());
            sale.setPartner(productItem.getPartner());
            sale.setCurrency(salesReport.getCurrency());

            // Price and quantity are moved to the base unit: a box priced 60 with a factor of 12
            // gives a price of 5, and 2 boxes give a quantity of 24, so price times quantity keeps
            // the same amount.
            sale.setPrice(OrmSalesReport.OrmProductItem.fetchPriceWithDiscount(productItem, salesReport.isAmountIncludeVat()).divide(baseUnitFactor));
            sale.setQuantity(productItem.getQuantity().multiply(baseUnitFactor));
            // Amount and amount without discount are taken from the row in the report's VAT mode,
            // and each is then converted with the rates fetched above.
            sale.setAmount(OrmSalesReport.OrmProductItem.fetchAmount(productItem, salesReport.isAmountIncludeVat()));
            sale.setAmountWithoutDiscount(OrmSalesReport.OrmProductItem.fetchAmountWithoutDiscount(productItem, salesReport.isAmountIncludeVat()));
            sale.setAmountConverted(currencyRateDao.convertCurrencyRate(sale.getAmount(), currencyRates, salesReport.getCurrency(), defaultCurrency));
            sale.setAmountWithoutDiscountConverted(currencyRateDao.convertCurrencyRate(sale.getAmountWithoutDiscount(), currencyRates, salesReport.getCurrency(), defaultCurrency));

            saleList.add(sale);
        }
    }

    // Сохранение записей по регистру расчетов с контрагентами
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // One settlement record per prepayment row, settled against the report or the contract
        // depending on the contract's accounting method.
        Collection<OrmPartnerSettlement> settlementList = postContext.getRegisterRecords().get(OrmPartnerSettlement.class);

        List<OrmSalesReport.OrmPrepayItem> prepayItems = salesReport.getPrepayItemList();

        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

        // Rates are fetched for the default currency, the report currency and each prepayment
        // row's currency; nulls are removed first so the lookup receives only real currencies.
        List<OrmCurrency> currencyList = new ArrayList<>();
        currencyList.add(defaultCurrency);
        currencyList.add(salesReport.getCurrency());

        if (prepayItems != null && !prepayItems.isEmpty()) {
            currencyList.addAll(new OrmCollection<>(
                    Iterables.transform(prepayItems, new Function<OrmSalesReport.OrmPrepayItem, OrmCurrency>() {
                        @Override
                        public OrmCurrency apply(OrmSalesReport.OrmPrepayItem input) {
                            return (input != null) ? input.getCurrency() : null;
                        }
                    })
            ));
        }

        Iterables.removeIf(currencyList, Predicates.isNull());

        ProjectHelper projectHelper = ProjectHelper.instance();
        CurrencyRateDao currencyRateDao = projectHelper.getDao(OrmCurrencyRate.class);

        Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(
                salesReport.getPeriodAt(),
                currencyList
        );

        if (prepayItems != null && !prepayItems.isEmpty()) {
            for (OrmSalesReport.OrmPrepayItem prepayItem : prepayItems) {
                OrmPartnerContract partnerContract = prepayItem.getContract();
                // A row without its own currency is settled in the report currency, which also
                // drives the conversion below.
                OrmCurrency currency = prepayItem.getCurrency();

                if (currency == null) {
                    currency = salesReport.getCurrency();
                }

                OrmPartnerSettlement partnerSettlement = new OrmPartnerSettlement();
                partnerSettlement.setOwner(salesReport);
                partnerSettlement.setPeriod(salesReport.getPeriodAt());
                partnerSettlement.setOrganization(salesReport.getOrganization());
                partnerSettlement.setPartner(prepayItem.getPartner());
                partnerSettlement.setContract(partnerContract);
                partnerSettlement.setCurrency(currency);

                // ByDocuments settles against the report itself and ByContracts against the
                // contract. A row with no contract or no accounting method also settles against
                // the report, while any other method leaves the settlement object unset.
                if (partnerContract != null && partnerContract.getAccountingMethod() != null) {
                    if (partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                        partnerSettlement.setSettlementObject(salesReport);
                    }
                    else if (partnerContract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                        partnerSettlement.setSettlementObject(partnerContract);
                    }
                }
                else {
                    partnerSettlement.setSettlementObject(salesReport);
                }

                // Order and payment document are passed as type and id pairs copied from the
                // prepayment row.
                partnerSettlement.setOrder(prepayItem.getOrderType(), prepayItem.getOrderId());
                partnerSettlement.setPaymentDocument(prepayItem.getDocumentType(), prepayItem.getDocumentId());

                // The whole prepayment amount is booked as settlement with prepayment zero, and
                // only the settlement amount is converted, from the row's currency into the
                // default currency.
                partnerSettlement.setSettlementAmount(prepayItem.getAmount());
                partnerSettlement.setPrepaymentAmount(OrmCurrencyNumber.ZERO);

                partnerSettlement.setSettlementAmountConverted(currencyRateDao.convertCurrencyRate(prepayItem.getAmount(), currencyRates, currency, defaultCurrency));
                partnerSettlement.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);

                settlementList.add(partnerSettlement);
            }
        }
    }

    // Сохранение записей по регистру действия подарочных карт
    private void prepareGiftCardValueRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // Gift card value movements come from two sources: gift card payments lower a card's
        // value, and gift cards sold as products add their face value.
        Collection<OrmGiftCardValue> giftCardValueList = postContext.getRegisterRecords().get(OrmGiftCardValue.class);

        List<OrmSalesReport.OrmPaymentItem> paymentItemList = salesReport.getPaymentItemList();
        if (paymentItemList != null && !paymentItemList.isEmpty()) {
            for (OrmSalesReport.OrmPaymentItem paymentItem : paymentItemList) {
                OrmPaymentOptionType paymentOptionType = paymentItem.getPaymentOptionType();
                // Objects.equal compares without failing on null, so rows without an option type
                // are skipped.
                if (Objects.equal(paymentOptionType, OrmPaymentOptionType.GiftCard)) {
                    OrmGiftCardValue salesReportGiftCardValue = new OrmGiftCardValue();
                    salesReportGiftCardValue.setPeriod(salesReport.getPeriodAt());
                    salesReportGiftCardValue.setGiftCard(paymentItem.getGiftCard());
                    salesReportGiftCardValue.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
                    // Both amount and reserve are negated; a payment of 40 from a card writes -40,
                    // and a net refund row of -40 writes +40.
                    salesReportGiftCardValue.setAmount(paymentItem.getGiftCardAmount().negate());
                    salesReportGiftCardValue.setAmountReserve(paymentItem.getGiftCardAmountReserve().negate());

                    giftCardValueList.add(salesReportGiftCardValue);
                }
            }
        }

        List<OrmSalesReport.OrmProductItem> productItemList = salesReport.getProductItemList();
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmSalesReport.OrmProductItem productItem : productItemList) {
                OrmProduct product = productItem.getProduct();
                // Only products typed GiftCard count here; a row with no type, which the stock
                // register treats as goods, is skipped.
                if (product != null && product.getType() != null && product.getType().equals(OrmProductType.GiftCard)) {
                    OrmGiftCardValue salesReportGiftCardValue = new OrmGiftCardValue();
                    salesReportGiftCardValue.setPeriod(salesReport.getPeriodAt());
                    salesReportGiftCardValue.setGiftCard(product);
                    salesReportGiftCardValue.setGiftCardSerialNumber(productItem.getSerialNumber());
                    // The amount is the face value of the product's gift card kind, taken once per
                    // row and not multiplied by the row quantity.
                    salesReportGiftCardValue.setAmount(product.getGiftCardKind().getGiftCardValue());
                    salesReportGiftCardValue.setAmountReserve(OrmCurrencyNumber.ZERO);

                    giftCardValueList.add(salesReportGiftCardValue);
                }
            }
        }
    }

    // Сохранение записей по регистру оплаты подарочными картами покупателей
    private void prepareGiftCardPaymentRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // Gift card payment records copy the merged payment rows that used a gift card, keeping
        // the sign of the gift card amount.
        Collection<OrmGiftCardPayment> giftCardPaymentList = postContext.getRegisterRecords().get(OrmGiftCardPayment.class);

        List<OrmSalesReport.OrmPaymentItem> paymentItemList = salesReport.getPaymentItemList();
        if (paymentItemList != null && !paymentItemList.isEmpty()) {
            // A record is made for every gift card payment row, carrying that row's gift card
            // amount.
            for (OrmSalesReport.OrmPaymentItem paymentItem : paymentItemList) {
                // A null option type fails the comparison and is skipped like any other non gift
                // card row.
                if (!Objects.equal(paymentItem.getPaymentOptionType(), OrmPaymentOptionType.GiftCard)) continue;
                OrmGiftCardPayment giftCardPayment = new OrmGiftCardPayment();
                giftCardPayment.setPeriod(salesReport.getPeriodAt());
                giftCardPayment.setOrganization(salesReport.getOrganization());
                giftCardPayment.setWarehouse(salesReport.getWarehouse());
                giftCardPayment.setPartner(paymentItem.getPartner());
                giftCardPayment.setGiftCard(paymentItem.getGiftCard());
                giftCardPayment.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
                giftCardPayment.setAmount(paymentItem.getGiftCardAmount());

                giftCardPaymentList.add(giftCardPayment);
            }
        }
    }

    // Подготавливаем движения по регистру серийных номеров на остатках
    private void prepareSerialNumberInStockRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        OrmSalesReport salesReport = postContext.getInstance();

        // One serial number movement per product row whose product uses serial numbers and has a
        // serial number set; other rows write nothing here.
        Collection<OrmSerialNumberInStock> serialNumberInStockList = postContext.getRegisterRecords().get(OrmSerialNumberInStock.class);

        ProjectHelper projectHelper = ProjectHelper.instance();
        ProductUnitDao productUnitDao = projectHelper.getDao(OrmProductUnit.class);

        List<OrmSalesReport.OrmProductItem> productItems = salesReport.getProductItemList();
        if (productItems != null && !productItems.isEmpty()) {
            for (OrmSalesReport.OrmProductItem productItem : productItems) {
                OrmProduct product = productItem.getProduct();
                if (product != null && product.isUseSerialNumbers() && productItem.getSerialNumber() != null) {
                    // Same base unit conversion as the stock register.
                    OrmDecimal baseUnitFactor = productUnitDao.fetchBaseUnitFactor(productItem.getUnit(), product);

                    OrmSerialNumberInStock serialNumberInStock = new OrmSerialNumberInStock();
                    serialNumberInStock.setPeriod(salesReport.getPeriodAt());
                    serialNumberInStock.setOrganization(salesReport.getOrganization());
                    serialNumberInStock.setWarehouse(salesReport.getWarehouse());
                    serialNumberInStock.setProduct(productItem.getProduct());
                    serialNumberInStock.setFeature(productItem.getFeature());
                    serialNumberInStock.setSeries(productItem.getSeries());
                    serialNumberInStock.setSerialNumber(productItem.getSerialNumber());
                    // The base quantity is negated, so a sold unit writes -1 and a refunded one
                    // +1.
                    serialNumberInStock.setInStock(productItem.getQuantity().multiply(baseUnitFactor).negate());

                    serialNumberInStockList.add(serialNumberInStock);
                }
            }
        }
    }

    // Подготавливаем движения по регистру денежных средств
    private void prepareCashRegisterCashRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
        // Writes at most one cash record, for the cash kept after change, in the report currency
        // and converted into the default currency.
        OrmSalesReport salesReport = postContext.getInstance();

        ProjectHelper projectHelper = ProjectHelper.instance();
        CurrencyRateDao currencyRateDao = projectHelper.getDao(OrmCurrencyRate.class);

        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");

        Collection<OrmCashRegisterCash> cashRegisterCashList = postContext.getRegisterRecords().get(OrmCashRegisterCash.class);

        Map<OrmCurrency, OrmCurrencyRate> currencyRates = currencyRateDao.fetchCurrencyRates(
                salesReport.getPeriodAt(),
                salesReport.getCurrency(),
                defaultCurrency
        );

        // Sum of the payment rows whose option type is Cash.
        OrmCurrencyNumber amount = OrmSalesReport.OrmPaymentItem.fetchAmountByPaymentOptionType(
                salesReport.getPaymentItemList(),
                OrmPaymentOptionType.Cash
        );

        // All payments minus the report total is what customers paid over the total, treated as
        // change handed back; for example, payments of 120 against a total of 110 give 10.
        OrmCurrencyNumber returnAmount = OrmSalesReport.OrmPaymentItem.fetchAmount(salesReport.getPaymentItemList())
                .subtract(salesReport.getAmount());

        // max clamps underpayment to zero, so only overpayment lowers the cash; with cash of 50
        // and change of 10 the amount becomes 40.
        amount = amount.subtract(returnAmount.max(OrmCurrencyNumber.ZERO));

        // A net cash amount of zero or below writes no record, so a shift whose cash refunds
        // outweigh its cash sales adds nothing to this register.
        if (amount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmCashRegisterCash cashRegisterCash = new OrmCashRegisterCash();
            cashRegisterCash.setPeriod(salesReport.getPeriodAt());
            cashRegisterCash.setCurrency(salesReport.getCurrency());
            cashRegisterCash.setAmount(amount);
            cashRegisterCash.setAmountConverted(currencyRateDao.convertCurrencyRate(cashRegisterCash.getAmount(), currencyRates, salesReport.getCurrency(), defaultCurrency));

            cashRegisterCashList.add(cashRegisterCash);
        }
    }

    // Движения по регистру использования купонов на скидку не формируются
    private void prepareCouponUsageRegisterRecords(PostContext<OrmSalesReport> postContext) throws SQLException {
    }
}
