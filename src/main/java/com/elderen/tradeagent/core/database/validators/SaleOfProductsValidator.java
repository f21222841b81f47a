/*
 * Validates a sale of products when it is posted, combining a partner settlement check with a
 * warehouse stock check and reporting every failure in one result. Unposted documents and
 * documents being loaded pass at once. For a posted sale with a contract, settlement amounts
 * fetched for the partner and organization are compared with the contract's controls.
 * Independently, when stock control is enabled and there are items, one grouped stock query is
 * matched per item by a hash of product, feature and warehouse. Messages from both checks
 * accumulate and are joined into a single failure.
 */
package com.elderen.tradeagent.core.database.validators;

import android.content.res.Resources;
import android.util.SparseArray;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.DocumentValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.OrmPreferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SaleOfProductsValidator extends DocumentValidator<OrmSaleOfProducts> {
    /**
     * The checks do not stop at the first error: settlement and stock messages are all collected
     * in errorList before the result is built.
     */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmSaleOfProducts document) throws SQLException {
        List<String> errorList = new ArrayList<>();
        Resources resources = ElderenPlatform.instance().getContext().getResources();
        // A null document fails with the empty-object message, while a document whose hook context
        // reports a load is accepted without checks.
        if (document == null) {
            errorList.add(resources.getString(R.string.msg_empty_object));
        } else if (document.getHookContext() == null || !document.getHookContext().isLoad()) {
            // Unposted sales return success before any settlement or stock query runs.
            if (!document.isPosted()) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);
            }

            OrmPartnerContract contract = document.getContract();
            // Settlement limits come from the contract, so a sale without a contract skips this
            // check and goes straight to stock.
            if (contract != null) {
                PartnerSettlementDao partnerSettlementDao = ProjectHelper.instance().getDao(OrmPartnerSettlement.class);
                // The day limit passed to the query comes from the application preference, not
                // from the contract; the returned array holds the total owed at index 0 and the
                // amount tied to the period at index 1.
                OrmCurrencyNumber[] settlementAmounts = partnerSettlementDao.getSettlementAmount(document.getPeriodAt(),
                        document.getPartner(),
                        document.getOrganization(),
                        OrmDecimal.valueOf(OrmPreferences.DefaultSettlementNumberOfDaysLimit.get()));

                // A null or short array leaves the missing amounts at zero, so neither limit check
                // can fire from absent data.
                OrmCurrencyNumber totalSettlementAmount  = OrmCurrencyNumber.ZERO;
                if (settlementAmounts != null && settlementAmounts.length > 0) {
                    totalSettlementAmount = settlementAmounts[0];
                }

                OrmCurrencyNumber settlementAmountByPeriod  = OrmCurrencyNumber.ZERO;
                if (settlementAmounts != null && settlementAmounts.length > 1) {
                    settlementAmountByPeriod = settlementAmounts[1];
                }

                // The period check fires when the contract enables it, its day limit is positive
                // and any amount is reported for the period; the message shows that amount in the
                // document currency.
                if (contract.isControlSettlementNumberOfDays() && contract.getSettlementNumberOfDaysLimit().compareTo(OrmDecimal.ZERO) > 0 && settlementAmountByPeriod.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                    errorList.add(resources.getString(com.elderen.android.natiwator.sdk.R.string.format_msg_exceeded_partner_settlement_by_period, NumberHelper.currencyFormat(settlementAmountByPeriod, document.getCurrency())));
                }

                // The amount check reports the excess over the limit along with the limit itself,
                // e.g. a limit of 1000 and a total of 1250 reports 250 over 1000.
                if (contract.isControlSettlementAmount() && contract.getSettlementAmountLimit().compareTo(OrmCurrencyNumber.ZERO) > 0 && totalSettlementAmount.compareTo(contract.getSettlementAmountLimit()) > 0) {
                    errorList.add(resources.getString(com.elderen.android.natiwator.sdk.R.string.format_msg_exceeded_partner_settlement_by_amount, NumberHelper.currencyFormat(totalSettlementAmount.subtract(contract.getSettlementAmountLimit()), document.getCurrency()),  NumberHelper.currencyFormat(contract.getSettlementAmountLimit(), document.getCurrency())));
                }
            }

            // Stock control has its own preference, separate from the customer-order one, and runs
            // whether or not the settlement checks produced errors.
            if (document.isPosted() && !OrmPreferences.DisableSaleOfProductsInStockControl.get() && !document.getProductItemList().isEmpty()) {
                ProductInStockDao productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
                QueryBuilder<OrmProductInStock,UUID> queryBuilder = productInStockDao.queryBuilder();
                // total() sums in_stock per product/warehouse/feature group, so each combination
                // yields one balance row.
                queryBuilder.selectRaw("product", "warehouse", "feature", "total(in_stock) as in_stock");
                queryBuilder.groupBy("product");
                queryBuilder.groupBy("warehouse");
                queryBuilder.groupBy("feature");

                // One OR-joined clause per item, each pinned to the document's warehouse; for
                // example, two items give "(product = 'A' AND warehouse = 'W') OR (product = 'B'
                // AND warehouse = 'W')".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < document.getProductItemList().size(); i++) {
                    OrmSaleOfProducts.OrmProductItem item = document.getProductItemList().get(i);
                    sb.append("(product = '")
                                    .append(OrmHelper.extractStringId(item.getProduct()))
                                    .append("' AND warehouse = '")
                                    .append(OrmHelper.extractStringId(document.getWarehouse()))
                                    .append("'");
                    // A feature condition is added only when the item has one, so an item without
                    // a feature matches rows for every feature of its product.
                    if (item.getFeature() != null) {
                        sb.append(" AND feature = '")
                                        .append(OrmHelper.extractStringId(item.getFeature()))
                                        .append("'");
                    }
                    sb.append(")");
                    // No OR follows the last clause, which keeps the raw SQL well formed.
                    if (i != document.getProductItemList().size() - 1) {
                        sb.append(" OR ");
                    }
                }

                Where<OrmProductInStock, UUID> where = queryBuilder.where();
                where.raw(sb.toString());
                // A document date limits the sum to movements on or before that date.
                if (document.getPeriodAt() != null) {
                    where.and().le("period", document.getPeriodAt());
                }
                RawRowMapper<OrmProductInStock> rawRowMapper = productInStockDao.getRawRowMapper();
                GenericRawResults<OrmProductInStock> rawResults = productInStockDao.queryRaw(queryBuilder.prepareStatementString(), rawRowMapper);
                List<OrmProductInStock> resultsInStocks = rawResults.getResults();
                // Stock rows keyed by product, feature and warehouse
                SparseArray<OrmProductInStock> arrayInStocks = new SparseArray<>(resultsInStocks.size());
                for (OrmProductInStock productInStock : resultsInStocks) {
                    // Keys hash product, feature and warehouse in this exact order, which the
                    // lookup below repeats.
                    arrayInStocks.put(Objects.hashCode(productInStock.getProduct(), productInStock.getFeature(), productInStock.getWarehouse()), productInStock);
                }

                for (OrmSaleOfProducts.OrmProductItem productItem : document.getProductItemList()) {
                    OrmProductInStock productInStock = arrayInStocks.get(Objects.hashCode(productItem.getProduct(), productItem.getFeature(), document.getWarehouse()));
                    // A missing row or a balance of zero or less counts as out of stock.
                    if (productInStock == null || productInStock.getInStock().compareTo(OrmDecimal.ZERO) <= 0) {
                        errorList.add("Товара нет в наличии - " + StringHelper.toString(productItem.getProduct()));
                    }
                    // A quantity above the balance adds a shortage message, e.g. stock 5 and
                    // quantity 7 gives "есть 5, необходимо 7"; with stock 0 both messages appear
                    // for the same item.
                    if (productInStock != null && productItem.getQuantity().compareTo(productInStock.getInStock()) > 0) {
                        errorList.add("Недостаточно товара в наличии - "
                                + StringHelper.toString(productItem.getProduct()) + " есть "
                                + NumberHelper.standartFormat(productInStock.getInStock()) + ", необходимо "
                                + NumberHelper.standartFormat(productItem.getQuantity()));
                    }
                }
            }
        }

        // All settlement and stock messages become one CRLF-joined failure text; an empty list
        // means the sale passes.
        if (!errorList.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errorList));
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
