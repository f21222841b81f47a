/*
 * Validates a document that sets product prices and returns every problem as one text result. A
 * null document fails and an unposted one passes. There is no hook-context test, unlike the other
 * document checks, so a posted document is checked even while loading. It needs an organization
 * and at least one row. Each row needs a product, a feature when the product uses features, a
 * price above zero and its own price type.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingPricesOfProductsValidator extends ObjectValidator<OrmSettingPricesOfProducts> {
    public SettingPricesOfProductsValidator() {
    }

    @Override
    public OrmValueValidator.ValidationResult validate(OrmSettingPricesOfProducts object) {
        List<String> messages = new ArrayList<>();
        Resources resources = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            messages.add(resources.getString(R.string.msg_empty_object));

        } else if (!object.isPosted()) {
            // Unposted documents return valid at once, with no field checks.
            return OrmValueValidator.ValidationResult.newInstance(true, null);

        } else {
            if (object.getOrganization() == null) {
                messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_organization),
                        StringHelper.toString(object)));
            }

            // An empty row list adds one document-level message instead of row checks.
            if (!object.getProductItemList().isEmpty()) {
                for (OrmSettingPricesOfProducts.OrmProductItem row : object.getProductItemList()) {
                    OrmProduct product = row.getProduct();

                    // A row without a product is reported by its zero-based indexOf position and
                    // skips its other checks.
                    if (product == null) {
                        messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product), "#" +
                                NumberHelper.roundFormat(object.getProductItemList().indexOf(row))));
                        continue;
                    }

                    if (product.getUseFeatureOption() != null && !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
                            row.getFeature() == null) {
                        messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_product_feature),
                                StringHelper.toString(product)));
                    }

                    // A zero price is reported as not filled, the same as a negative one.
                    if (row.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
                        messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price),
                                StringHelper.toString(product)));
                    }

                    // The price type is required on each row here rather than on the header.
                    if (row.getPriceType() == null) {
                        messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price_type),
                                StringHelper.toString(product)));
                    }
                }
            } else {
                messages.add(resources.getString(R.string.msg_document_are_not_filled));
            }
        }

        // Any message makes the result invalid, with all lines joined by CRLF; otherwise the
        // result is valid with null text.
        if (!messages.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(messages));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
