/*
 * Validates a refund-of-products document and returns every problem found as one text result. A
 * null document fails at once. A document whose hook context reports a load passes with no checks,
 * and so does one that is not posted. A posted document has its header fields checked, then each
 * product row, and every problem adds a localized message rather than stopping the checks. Two
 * predefined constants, read once at the start, switch the contract check and the serial-number
 * check on or off.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.DocumentValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RefundOfProductsValidator extends DocumentValidator<OrmRefundOfProducts> {
    public RefundOfProductsValidator() {
    }

    /**
     * Returns an invalid result whose text is all messages joined, or a valid result with null
     * text when no message was added. For a null object the empty-object message is the only one
     * possible.
     */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmRefundOfProducts object) throws SQLException {
        List<String> messages = new ArrayList<>();
        Resources resources = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            messages.add(resources.getString(R.string.msg_empty_object));

        } else if (object.getHookContext() == null || !object.getHookContext().isLoad()) {
            // Reached only when there is no hook context or it is not loading. An object being
            // loaded skips every check, leaves messages empty and so ends valid. An unposted
            // document likewise returns valid at once, with no field checks.
            if (!object.isPosted()) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);

            } else {
                // Both flags are read once per call, before any row is examined, so every row is
                // judged under the same settings. The contract flag gates the header contract
                // check, and the reservation flag gates the per-row serial-number check.
                Boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
                Boolean allowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false);

                // Header checks never return early. Each missing field adds its own message naming
                // the field and the document, so a document missing both warehouse and partner
                // yields two lines.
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

                if (object.getPartner() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_partner),
                            StringHelper.toString(object)));
                }

                if (allowPartnerContract && object.getContract() == null) {
                    messages.add(resources.getString(R.string.msg_partner_contract_not_defined));
                }

                // A null or empty row list adds one document-level message and skips all row
                // checks.
                if (object.getProductItemList() != null && !object.getProductItemList().isEmpty()) {
                    for (OrmRefundOfProducts.OrmProductItem row : object.getProductItemList()) {
                        OrmProduct product = row.getProduct();

                        // A row without a product can't be checked further, so it is reported by
                        // position and its remaining checks are skipped. The position comes from
                        // indexOf, which is zero-based and finds the first equal row, so equal
                        // rows report the same number.
                        if (product == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product), "#" +
                                    NumberHelper.roundFormat(object.getProductItemList().indexOf(row))));
                            continue;
                        }

                        if (product.getName() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_name),
                                    "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(row))));
                        }

                        // A feature is required when the product's feature option is set and is
                        // anything other than NotUsed. A null option is treated the same as
                        // NotUsed.
                        if (product.getUseFeatureOption() != null && !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
                                row.getFeature() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product_feature),
                                    StringHelper.toString(product)));
                        }

                        // A serial number is demanded only when the product uses serial numbers
                        // and the reservation constant is also on.
                        if (product.isUseSerialNumbers() && allowProductReservation && row.getSerialNumber() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_serial_number),
                                    StringHelper.toString(product)));
                        }

                        // Price and quantity must be strictly positive, and a zero value is
                        // reported as not filled, the same as a negative one.
                        if (row.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price),
                                    StringHelper.toString(product)));
                        }

                        if (row.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_quantity),
                                    StringHelper.toString(product)));
                        }

                        // For marked products, the package barcode rows matched to this row are
                        // counted and compared with the row quantity, and only a shortfall is
                        // reported. For example, quantity 1 with no barcodes gives the single
                        // message, and quantity 3 with none gives the many message. Quantity 3
                        // with 1 barcode gives the partial message showing 1 and 3, while 3 or
                        // more barcodes add nothing.
                        if (object.isPosted() && product.isMarking()) {
                            OrmDecimal quantity = OrmDecimal.valueOf(OrmRefundOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItemList(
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
            }
        }

        // Any collected message makes the result invalid, with all lines joined by CRLF into one
        // text.
        if (!messages.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(messages));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
