/*
 * Validates a customer order document. Every problem is gathered into one invalid result whose
 * message joins the texts with CRLF; otherwise the result is valid with a null message. Null
 * orders fail at once, and orders that are loading or unposted pass without checks. A posted order
 * must have a warehouse, price type, organization and partner, plus a contract when
 * AllowPartnerContract is on, and at least one product row. That row must pass the same product,
 * name, feature, serial-number, price and quantity rules used for checks. The warehouse type is
 * not inspected here, and a SQLException from these calls propagates to the caller.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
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

public class CustomerOrderValidator extends DocumentValidator<OrmCustomerOrder> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmCustomerOrder object) throws SQLException {
        List<String> errors = new ArrayList<>();
        Resources res = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }

        // A record being loaded skips validation entirely. A null hook context lets validation
        // continue.
        if (object.getHookContext() != null && object.getHookContext().isLoad()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // Unposted orders are accepted as they are, so drafts may be saved incomplete.
        if (!object.isPosted()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // Both feature constants are read once before any field or row check. The serial-number
        // flag applies to every row.
        boolean useSerialNumbers = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false).booleanValue();
        boolean usePartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false).booleanValue();

        if (object.getWarehouse() == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_warehouse),
                    StringHelper.toString(object));
            errors.add(message);
        }
        if (object.getPriceType() == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_price_type),
                    StringHelper.toString(object));
            errors.add(message);
        }

        if (object.getOrganization() == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_organization),
                    StringHelper.toString(object));
            errors.add(message);
        }

        // A missing partner uses its own fixed message rather than the generic not-filled format,
        // so that message does not name the order.
        if (object.getPartner() == null) {
            String message = res.getString(R.string.msg_partner_not_defined);
            errors.add(message);
        }

        // A contract is required only while the AllowPartnerContract constant is on. With it off,
        // a null contract passes.
        if (usePartnerContract) {
            if (object.getContract() == null) {
                String message = res.getString(R.string.msg_partner_contract_not_defined);
                errors.add(message);
            }
        }

        // A null or empty row list gives one message, and no row is examined.
        if (object.getProductItemList() == null || object.getProductItemList().isEmpty()) {
            String message = res.getString(R.string.msg_document_are_not_filled);
            errors.add(message);
        } else {
            for (OrmCustomerOrder.OrmProductItem item : object.getProductItemList()) {
                OrmProduct product = item.getProduct();

                // A row with no product is reported by its zero-based list position from indexOf,
                // and its later checks are skipped because they dereference the product.
                if (product == null) {
                    String message = res.getString(R.string.format_msg_not_filled,
                            res.getString(R.string.field_product),
                            "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(item)));
                    errors.add(message);
                    continue;
                }

                if (product.getName() == null) {
                    String message = res.getString(R.string.format_msg_not_filled,
                            res.getString(R.string.field_name),
                            "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(item)));
                    errors.add(message);
                }
                // A null feature option is treated like NotUsed, so no feature is required.
                if (product.getUseFeatureOption() != null && !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    if (item.getFeature() == null) {
                        String message = res.getString(R.string.format_msg_not_filled,
                                res.getString(R.string.field_product_feature),
                                StringHelper.toString(product));
                        errors.add(message);
                    }
                }
                // The serial number is required only when both the product flag and the global
                // constant are true.
                if (product.isUseSerialNumbers() && useSerialNumbers) {
                    if (item.getSerialNumber() == null) {
                        String message = res.getString(R.string.format_msg_not_filled,
                                res.getString(R.string.field_serial_number),
                                StringHelper.toString(product));
                        errors.add(message);
                    }
                }
                // Zero counts as unfilled: a price of 0 or below, or a quantity of 0 or below,
                // each add a message naming the product.
                if (item.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                    String message = res.getString(R.string.format_msg_not_filled,
                            res.getString(R.string.field_price),
                            StringHelper.toString(product));
                    errors.add(message);
                }
                if (item.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
                    String message = res.getString(R.string.format_msg_not_filled,
                            res.getString(R.string.field_quantity),
                            StringHelper.toString(product));
                    errors.add(message);
                }
            }
        }

        // Any collected error makes the whole order invalid.
        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
