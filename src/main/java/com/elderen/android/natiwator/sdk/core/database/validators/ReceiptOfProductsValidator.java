/*
 * Validates a receipt-of-products document that is posted and not being loaded. The header needs a
 * supplier document date and number, a warehouse, a price type, an organization and a partner, and
 * also a contract when the partner-contract constant is on. Each product row is checked for a
 * product and its name, a feature, a serial number (when the product and the constant allow
 * serials), and a price and quantity above zero. For products with the marking flag, the row's
 * package barcodes must cover its quantity. Every failure is collected, and the messages are
 * joined with CRLF into one invalid result.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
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

/**
 * Валидатор для документа "Приобретение товаров и услуг".
 */
public class ReceiptOfProductsValidator extends DocumentValidator<OrmReceiptOfProducts> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmReceiptOfProducts value) throws SQLException {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    // This value is the default passed to both constant lookups below, so each constant counts as
    // false by default.
    Boolean defaultValue = false;

    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else {
      // When the hook context reports a load, all checks are skipped and the document is valid.
      if (value.getHookContext() == null || !value.getHookContext().isLoad()) {

      // Для непроведеных документов, валидация данных не производится.
      if (!value.isPosted()) {
        // Unposted documents return valid here, before the constants are read.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
      }

      // Both constants are read once per call. The serial one gates the serial check in every row,
      // and the contract one gates the contract check.
      boolean allowProductSerialNumber = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", defaultValue).booleanValue();
        boolean allowPartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", defaultValue).booleanValue();

        // Дата и номер документа поставщика должны быть заполнены.
        if (value.getIncomeDocDate() == null) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_income_doc_date), StringHelper.toString(value)));
        }
        // A supplier document number that is either null or an empty string counts as not filled.
        if (value.getIncomeDocNumber() == null || value.getIncomeDocNumber().isEmpty()) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_income_doc_number), StringHelper.toString(value)));
        }

        // Поле "Склад" является обязательным для заполнения.
        if (value.getWarehouse() == null) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_warehouse), StringHelper.toString(value)));
        }

        // Поле "Тип цен" является обязательным для заполнения.
        if (value.getPriceType() == null) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_price_type), StringHelper.toString(value)));
        }

        // Поле "Организация" является обязательным для заполнения.
        if (value.getOrganization() == null) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_organization), StringHelper.toString(value)));
        }

        // Поле "Поставщик" является обязательным для заполнения.
        if (value.getPartner() == null) {
          result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_partner), StringHelper.toString(value)));
        }

        // A contract is required only when the partner-contract constant is on. Otherwise a
        // missing contract is not reported.
        if (allowPartnerContract && value.getContract() == null) {
          // Поле "Договор" является обязательным для заполнения.
          result.add(r.getString(R.string.msg_partner_contract_not_defined));
        }

      // Табличная часть не должна быть пустой.
      if (value.getProductItemList() == null || value.getProductItemList().isEmpty()) {
        // A null or empty table gives one message and skips every row check, including the barcode
        // coverage check.
        result.add(r.getString(R.string.msg_document_are_not_filled));
      } else {
        for (OrmReceiptOfProducts.OrmProductItem item : value.getProductItemList()) {

          OrmProduct product = item.getProduct();
          if (product == null) {
            // A row with no product is reported by its zero-based position from indexOf, and its
            // other checks are skipped.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_product), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
            continue;
          }

          if (product.getName() == null) {
            // The missing-name message names the row by position, like the missing-product message
            // does.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_name), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
          }

          // Характеристика.
          if (product.getUseFeatureOption() != null &&
              !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
              item.getFeature() == null) {
            // A feature is needed when the product's feature option is set and is not NotUsed.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_product_feature), StringHelper.toString(product)));
          }

          // Серийный номер.
          if (product.isUseSerialNumbers() &&
              allowProductSerialNumber &&
              item.getSerialNumber() == null) {
            // A missing serial number counts only when both the product flag and the global
            // constant are on.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_serial_number), StringHelper.toString(product)));
          }

          // A price at or below zero is reported as not filled.
          if (item.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_price), StringHelper.toString(product)));
          }

          // A quantity at or below zero is reported as not filled.
          if (item.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_quantity), StringHelper.toString(product)));
          }

          // Для маркируемых товаров количество штрихкодов упаковок должно покрывать количество.
          if (value.isPosted() && product.isMarking()) {
            // The count is the number of barcode entries that findPackageBarcodeItemList matches
            // to this row, turned into a decimal for comparison.
            OrmDecimal count = OrmDecimal.valueOf(OrmReceiptOfProducts.OrmPackageBarcodeItem.findPackageBarcodeItemList(value.getPackageBarcodeItemList(), item).size());
            // A message is added only when the quantity exceeds the count. Quantity 3 with 3
            // barcodes, or 2 with 5, adds nothing.
            if (item.getQuantity().compareTo(count) > 0) {
              // With no barcodes, the message depends on quantity. A quantity of exactly 1 uses
              // the single-item text, and 2 or 2.5 uses the many-items text.
              if (count.isZero()) {
                if (item.getQuantity().compareTo(OrmDecimal.ONE) == 0) {
                  result.add(r.getString(R.string.format_package_barcode_item_single_not_filled, StringHelper.toString(product)));
                } else {
                  result.add(r.getString(R.string.format_package_barcode_item_many_not_filled, StringHelper.toString(product)));
                }
              } else {
                // For partial coverage, both numbers are shown without trailing zeros. Quantity 5
                // with 3 barcodes passes 3 and 5 to the format.
                result.add(r.getString(R.string.format_package_barcode_item_partially_not_filled, StringHelper.toString(product), count.stripTrailingZeros(), item.getQuantity().stripTrailingZeros()));
              }
            }
          }
        }
      }
      }
    }

    // All messages from the header and every row are joined with CRLF into the invalid result's
    // text.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
