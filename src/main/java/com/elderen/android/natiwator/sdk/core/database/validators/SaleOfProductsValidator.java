/*
 * Validates a sale-of-products document and returns every problem as one text result. A null
 * document fails, and a loading or unposted document passes unchecked. A posted document has its
 * header fields and each product row checked much as a refund is, but without the serial-number
 * check. After the rows, if a contract is set, the partner settlement DAO supplies the partner's
 * settlement totals, which are compared with the contract's day limit and amount limit. Every
 * check adds a localized message, and none stops the others.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.DocumentValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SaleOfProductsValidator extends DocumentValidator<OrmSaleOfProducts> {
    public SaleOfProductsValidator() {
    }

    /**
     * Collects all messages and fails with them joined by CRLF, or returns valid with null text
     * when there are none. A null object produces only the empty-object message.
     */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmSaleOfProducts object) throws SQLException {
        List<String> messages = new ArrayList<>();
        Resources resources = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            messages.add(resources.getString(R.string.msg_empty_object));

        } else if (object.getHookContext() == null || !object.getHookContext().isLoad()) {
            // Only a posted document that is not being loaded gets past here. Unposted documents
            // return valid immediately.
            if (!object.isPosted()) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);

            } else {
                // Only the contract constant is read, because sales have no serial-number check.
                Boolean allowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);

                if (object.getWarehouse() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_warehouse),
                            StringHelper.toString(object)));
                }

                if (object.getPriceType() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price_type),
                            StringHelper.toString(object)));
                }

                if (object.getOrganization() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_organization),
                            StringHelper.toString(object)));
                }

                // A missing partner uses its own message rather than the generic not-filled format
                // used for the other header fields.
                if (object.getPartner() == null) {
                    messages.add(resources.getString(R.string.msg_partner_not_defined));
                }

                if (allowPartnerContract && object.getContract() == null) {
                    messages.add(resources.getString(R.string.msg_partner_contract_not_defined));
                }

                // Unlike the refund check, the list itself is not null-checked here. An empty list
                // adds one document-level message.
                if (!object.getProductItemList().isEmpty()) {
                    for (OrmSaleOfProducts.OrmProductItem row : object.getProductItemList()) {
                        OrmProduct product = row.getProduct();

                        // A row with no product is reported by its zero-based indexOf position and
                        // skips the rest of its checks. Equal rows share the first matching index.
                        if (product == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product), "#" +
                                    NumberHelper.roundFormat(object.getProductItemList().indexOf(row))));
                            continue;
                        }

                        if (product.getName() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_name),
                                    "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(row))));
                        }

                        // A null feature option counts as not using features, so no feature is
                        // then required.
                        if (product.getUseFeatureOption() != null && !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
                                row.getFeature() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product_feature),
                                    StringHelper.toString(product)));
                        }

                        // Zero or negative prices and quantities are both reported as not filled.
                        if (row.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price),
                                    StringHelper.toString(product)));
                        }

                        if (row.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_quantity),
                                    StringHelper.toString(product)));
                        }

                        // Only a shortfall of matched barcodes is reported. For example, quantity
                        // 2 with no barcodes gives the many message, and quantity 2 with 1 barcode
                        // gives the partial message showing 1 and 2.
                        if (object.isPosted() && product.isMarking()) {
                            OrmDecimal quantity = OrmDecimal.valueOf(OrmSaleOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItemList(
                                    object.getPackageBarcodeItemList(), row).size());

                            if (row.getQuantity().compareTo(quantity) > 0) {
                                if (quantity.isZero()) {
                                    if (row.getQuantity().compareTo(OrmDecimal.ONE) == 0) {
                                        messages.add(resources.getString(R.string.format_package_barcode_item_single_not_filled,
                                                StringHelper.toString(product)));

                                    } else {
                                        messages.add(resources.getString(R.string.format_package_barcode_item_many_not_filled,
                                                StringHelper.toString(product)));
                                    }
                                } else {
                                    messages.add(resources.getString(R.string.format_package_barcode_item_partially_not_filled,
                                            StringHelper.toString(product), quantity.stripTrailingZeros(), row.getQuantity().stripTrailingZeros()));
                                }
                            }
                        }
                    }
                } else {
                    messages.add(resources.getString(R.string.msg_document_are_not_filled));
                }

                // The settlement checks run after the row checks, so one result can list row
                // problems and limit overruns together.
                if (object.isPosted() && (object.getHookContext() == null || !object.getHookContext().isLoad())) {
                    OrmPartnerContract contract = object.getContract();

                    // Without a contract there are no limits to compare against, so no settlement
                    // check is done. With one, the document's period, partner and organization,
                    // plus the contract's day limit, are passed to the DAO.
                    if (contract != null) {
                        // This expects the DAO registered for OrmPartnerSettlement to be a
                        // PartnerSettlementDao.
                        PartnerSettlementDao partnerSettlementDao = ProjectHelper.instance().getDao(OrmPartnerSettlement.class);

                        // The first entry of the returned array is used as the current settlement
                        // amount, and the second as the amount past the day limit.
                        OrmCurrencyNumber[] settlementAmountAll = partnerSettlementDao.getSettlementAmount(object.getPeriodAt(),
                                object.getPartner(), object.getOrganization(), contract.getSettlementNumberOfDaysLimit());

                        // A null or short array leaves the missing amounts at zero, so neither
                        // overrun check below can fire for them.
                        OrmCurrencyNumber settlementAmount = OrmCurrencyNumber.ZERO;
                        if (settlementAmountAll != null && settlementAmountAll.length > 0) {
                            settlementAmount = settlementAmountAll[0];
                        }

                        OrmCurrencyNumber exceededSettlementAmount = OrmCurrencyNumber.ZERO;
                        if (settlementAmountAll != null && settlementAmountAll.length > 1) {
                            exceededSettlementAmount = settlementAmountAll[1];
                        }

                        // A day-limit overrun is reported only when day control is on, the day
                        // limit is above zero and some amount is past it. The message shows that
                        // amount in the document's currency.
                        if (contract.isControlSettlementNumberOfDays() && contract.getSettlementNumberOfDaysLimit().compareTo(
                                OrmDecimal.ZERO) > 0 && exceededSettlementAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                            messages.add(resources.getString(R.string.format_msg_exceeded_partner_settlement_by_period,
                                    NumberHelper.currencyFormat(exceededSettlementAmount, object.getCurrency())));
                        }

                        // An amount overrun needs amount control on and a positive limit. With a
                        // limit of 1000 and a settlement of 1250, the message shows the excess of
                        // 250 and the limit of 1000. A settlement equal to the limit adds nothing.
                        if (contract.isControlSettlementAmount() && contract.getSettlementAmountLimit().compareTo(OrmCurrencyNumber.ZERO) > 0 &&
                                settlementAmount.compareTo(contract.getSettlementAmountLimit()) > 0) {
                            messages.add(resources.getString(R.string.format_msg_exceeded_partner_settlement_by_amount, NumberHelper.currencyFormat(
                                    settlementAmount.subtract(contract.getSettlementAmountLimit()), object.getCurrency()),
                                    NumberHelper.currencyFormat(contract.getSettlementAmountLimit(), object.getCurrency())));
                        }
                    }
                }
            }
        }

        // Any message makes the result invalid, with all lines joined by CRLF.
        if (!messages.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(messages));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
