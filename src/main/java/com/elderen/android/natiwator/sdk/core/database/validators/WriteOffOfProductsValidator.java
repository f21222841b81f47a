/*
 * Checks a write-off document and returns one validation result that carries every problem found.
 * A null document gives an empty-object message, and an unposted document passes at once. A posted
 * document must name a warehouse and an organization and hold at least one product row. Each row
 * needs a product, a product name, a feature where the product uses features, and a positive price
 * and quantity. Messages come from string resources and are joined into one text, so the result is
 * valid only when no message was collected.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Валидатор документа списания.
 */
public class WriteOffOfProductsValidator extends ObjectValidator<OrmWriteOffOfProducts> {
    @Override
    public OrmValueValidator.ValidationResult validate(OrmWriteOffOfProducts object) {
        // Collects every failure instead of stopping at the first, so one result lists all missing
        // fields together.
        List<String> messages = new ArrayList<String>();

        // Resources are looked up before the null check, so ElderenPlatform must already hold a
        // context even when the document is null.
        Resources resources = ElderenPlatform.instance().getContext().getResources();
        if (object == null) {
            messages.add(resources.getString(R.string.msg_empty_object));
        } else {
            // Returns early for an unposted document: none of the checks below run and no messages
            // are collected.
            if (!object.isPosted()) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);
            }

            if (object.getWarehouse() == null) {
                messages.add(resources.getString(R.string.format_msg_not_filled,
                        resources.getString(R.string.field_warehouse),
                        StringHelper.toString(object)));
            }

            if (object.getOrganization() == null) {
                messages.add(resources.getString(R.string.format_msg_not_filled,
                        resources.getString(R.string.field_organization),
                        StringHelper.toString(object)));
            }

            // Row checks run only when the list has rows; otherwise the single not-filled message
            // below is added instead.
            if (!object.getProductItemList().isEmpty()) {
                for (OrmWriteOffOfProducts.OrmProductItem productItem : object.getProductItemList()) {
                    OrmProduct product = productItem.getProduct();
                    // A row without a product is identified by "#" and its position from indexOf,
                    // counted from zero, because there is no product to name.
                    if (product == null) {
                        messages.add(resources.getString(R.string.format_msg_not_filled,
                                resources.getString(R.string.field_product),
                                "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(productItem))));
                    } else {
                        if (product.getName() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled,
                                    resources.getString(R.string.field_name),
                                    "#" + NumberHelper.roundFormat(object.getProductItemList().indexOf(productItem))));
                        }

                        // A feature is demanded only when the product's option is set and differs
                        // from NotUsed; a null option skips this check entirely.
                        if (product.getUseFeatureOption() != null &&
                                !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) && productItem.getFeature() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled,
                                    resources.getString(R.string.field_product_feature),
                                    StringHelper.toString(product)));
                        }

                        // Zero counts as not filled: a price of 0 fails just as a negative price
                        // does.
                        if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled,
                                    resources.getString(R.string.field_price),
                                    StringHelper.toString(product)));
                        }

                        // The same rule holds for quantity: 0 or less adds a message naming the
                        // product.
                        if (productItem.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
                            messages.add(resources.getString(R.string.format_msg_not_filled,
                                    resources.getString(R.string.field_quantity),
                                    StringHelper.toString(product)));
                        }
                    }
                }
            } else {
                messages.add(resources.getString(R.string.msg_document_are_not_filled));
            }
        }

        // With several problems, for example a missing warehouse and a missing organization, the
        // message holds two lines separated by \r\n, in the order the checks ran.
        if (!messages.isEmpty()) {
            String message = Joiner.on("\r\n").join(messages);
            return OrmValueValidator.ValidationResult.newInstance(false, message);
        }

        // Reached for a null-free posted document whose checks added nothing.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
