/*
 * Validates a sales report document and returns every problem as one text result. A null report
 * fails, and a loading or unposted report passes. A posted report must name an organization, a
 * price type, and a warehouse of retail type that has a retail price type. Each product row is
 * checked for a feature and, when the serial-number constant is on, for a serial number. Unlike
 * the sale and refund checks, it checks no prices or quantities, and an empty row list adds no
 * message.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class SalesReportValidator extends ObjectValidator<OrmSalesReport> {
    public SalesReportValidator() {
    }

    /**
     * Returns valid with null text when no message is collected, otherwise invalid with the
     * messages joined by CRLF.
     */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmSalesReport object) {
        List<String> messages = new ArrayList<>();
        Resources resources = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            messages.add(resources.getString(R.string.msg_empty_object));

        } else if (object.getHookContext() == null || !object.getHookContext().isLoad()) {
            if (!object.isPosted()) {
                return OrmValueValidator.ValidationResult.newInstance(true, null);

            } else {
                // Read once per call, so every row is checked under the same setting.
                Boolean allowProductSerialNumber = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false);

                if (object.getOrganization() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_organization),
                            StringHelper.toString(object)));
                }

                if (object.getPriceType() == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_price_type),
                            StringHelper.toString(object)));
                }

                // The warehouse is fetched once. When it is missing, only the not-filled message
                // is added, since its type and price type can't be checked.
                OrmWarehouse warehouse = object.getWarehouse();
                if (warehouse == null) {
                    messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_warehouse),
                            StringHelper.toString(object)));

                } else {
                    // Calling equals on the enum constant means a null warehouse type does not
                    // throw. A null type is reported as not retail.
                    if (!OrmWarehouseType.Retail.equals(warehouse.getType())) {
                        messages.add(resources.getString(R.string.format_msg_err_warehouse_retail, StringHelper.toString(object)));
                    }

                    if (warehouse.getRetailPriceType() == null) {
                        messages.add(resources.getString(R.string.format_msg_err_warehouse_retail_price_type, StringHelper.toString(object)));
                    }
                }

                // A null or empty list adds no message here, so a report with no rows passes when
                // its header is complete.
                if (object.getProductItemList() != null && !object.getProductItemList().isEmpty()) {
                    for (OrmSalesReport.OrmProductItem row : object.getProductItemList()) {
                        OrmProduct product = row.getProduct();

                        // A row with no product is reported by its zero-based indexOf position and
                        // gets no further checks.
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

                        // A serial number is required only when the product uses serial numbers
                        // and the constant is on.
                        if (product.isUseSerialNumbers() && allowProductSerialNumber && row.getSerialNumber() == null) {
                            messages.add(resources.getString(R.string.format_msg_not_filled, resources.getString(R.string.field_serial_number),
                                    StringHelper.toString(product)));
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
