/*
 * Validates a check document before it is stored. The result is either valid with a null message,
 * or invalid with every collected error message joined by CRLF. A null check fails at once. A
 * check that is being loaded, or one that is not posted, passes without any field checks. A posted
 * check is checked for its header fields (type, warehouse and its retail settings, price type,
 * organization, and a basis owner for refund types) and then row by row, so one call reports all
 * problems rather than stopping at the first. Message texts come from the string resources of the
 * platform's context.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CheckValidator extends ObjectValidator<OrmCheck> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmCheck object) {
        // Collects the message of each failed check. The result is invalid exactly when this list
        // is non-empty at the end.
        List<String> errors = new ArrayList<>();
        // Messages are localized through the context held by the platform singleton, so validation
        // relies on that singleton already holding a context.
        Resources res = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }

        // Objects being loaded are accepted without checks. A null hook context does not count as
        // loading, so validation continues.
        if (object.getHookContext() != null && object.getHookContext().isLoad()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // Only posted checks are validated. An unposted check is accepted even with empty required
        // fields.
        if (!object.isPosted()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // The AllowProductSerialNumber constant gates the serial-number requirement for every row
        // below. It is read once per call, not once per item.
        boolean useSerialNumbers = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false).booleanValue();

        // Header errors are not early returns, so a check missing both type and warehouse gets
        // both messages.
        if (object.getType() == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_type),
                    StringHelper.toString(object));
            errors.add(message);
        }

        OrmWarehouse warehouse = object.getWarehouse();
        if (warehouse == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_warehouse),
                    StringHelper.toString(object));
            errors.add(message);
        } else {
            // A warehouse that is set must be of Retail type and must also have a retail price
            // type. Both errors can be reported for the same warehouse.
            if (!OrmWarehouseType.Retail.equals(warehouse.getType())) {
                String message = res.getString(R.string.format_msg_err_warehouse_retail, StringHelper.toString(object));
                errors.add(message);
            }
            if (warehouse.getRetailPriceType() == null) {
                String message = res.getString(R.string.format_msg_err_warehouse_retail_price_type, StringHelper.toString(object));
                errors.add(message);
            }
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

        // Only refund checks (IncomeRefund or OutcomeRefund) must point to a basis document
        // through getOwner. A SQLException while resolving the owner becomes an error message
        // instead of being thrown.
        if (object.getType() != null && (object.getType().equals(OrmCheckType.IncomeRefund) || object.getType().equals(OrmCheckType.OutcomeRefund))) {
            try {
                if (object.getOwner() == null) {
                    errors.add(res.getString(R.string.format_msg_error_pick_basis));
                }
            } catch (SQLException e) {
                errors.add(res.getString(R.string.format_msg_error_document_base, StringHelper.toString(object)));
            }
        }

        // A null or empty item list yields a single message and skips all per-row checks.
        if (object.getProductItemList() == null || object.getProductItemList().isEmpty()) {
            String message = res.getString(R.string.msg_document_are_not_filled);
            errors.add(message);
        } else {
            for (OrmCheck.OrmProductItem item : object.getProductItemList()) {
                OrmProduct product = item.getProduct();

                // A row without a product is identified by its position, and its remaining checks
                // are skipped because they all need the product. The position is the zero-based
                // indexOf result, so the third row passes 2 to NumberHelper.roundFormat. Rows that
                // are equal to each other all report the index of the first match.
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
                // A feature is required when the product's feature option is set to anything other
                // than NotUsed. A null option means no feature is needed.
                if (product.getUseFeatureOption() != null && !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed)) {
                    if (item.getFeature() == null) {
                        String message = res.getString(R.string.format_msg_not_filled,
                                res.getString(R.string.field_product_feature),
                                StringHelper.toString(product));
                        errors.add(message);
                    }
                }
                // A serial number is demanded only when both the product's own flag and the global
                // constant allow serial numbers.
                if (product.isUseSerialNumbers() && useSerialNumbers) {
                    if (item.getSerialNumber() == null) {
                        String message = res.getString(R.string.format_msg_not_filled,
                                res.getString(R.string.field_serial_number),
                                StringHelper.toString(product));
                        errors.add(message);
                    }
                }
                // Price and quantity must be strictly greater than zero. A row with quantity 0
                // therefore gets a quantity error naming its product, just like a negative one.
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

        // All collected messages go into one result, one per line.
        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
