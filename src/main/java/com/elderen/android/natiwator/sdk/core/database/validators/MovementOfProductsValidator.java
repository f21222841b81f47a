/*
 * Validates a product movement document, but only when it is not being loaded and has been posted.
 * It runs three kinds of checks. The header must have a sender warehouse, a recipient warehouse
 * and an organization. The product table must not be empty. Each row must have a product with a
 * name, a feature when the product uses features, and a serial number when the product and the
 * global constant both allow serials. Every failure is added as a localized message, so the caller
 * gets all problems at once as CRLF-joined text and not just the first one.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Валидатор для документа "Перемещение товаров".
 */
public class MovementOfProductsValidator extends ObjectValidator<OrmMovementOfProducts> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmMovementOfProducts value) {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else if (value.getHookContext() == null || !value.getHookContext().isLoad()) {

      // Для непроведеных документов, валидация данных не производится.
      if (!value.isPosted()) {
        // This early return skips the join below, so a draft is valid whatever its fields hold.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
      }

      // The constant is read after the posting check, so drafts never query it. False is passed as
      // the default. Its value is read once and gates the serial-number check for every row.
      boolean allowProductSerialNumber = ConstantDao.getPredefinedConstant("AllowProductSerialNumber", false).booleanValue();

      // Поле "Склад отправитель" является обязательным для заполнения.
      if (value.getWarehouseSender() == null) {
        result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_warehouse_sender), StringHelper.toString(value)));
      }

      // Поле "Склад получатель" является обязательным для заполнения.
      if (value.getWarehouseRecipient() == null) {
        result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_warehouse_recipient), StringHelper.toString(value)));
      }

      // Поле "Организация" является обязательным для заполнения.
      if (value.getOrganization() == null) {
        result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_organization), StringHelper.toString(value)));
      }

      // Табличная часть не должна быть пустой.
      if (value.getProductItemList() == null || value.getProductItemList().isEmpty()) {
        // A null list is treated like an empty one. Either way a single message is added and no
        // row checks run.
        result.add(r.getString(R.string.msg_document_are_not_filled));
      } else {
        for (OrmMovementOfProducts.OrmProductItem item : value.getProductItemList()) {

          OrmProduct product = item.getProduct();
          // A row with no product gets one message and skips its remaining checks, because all of
          // them read the product.
          if (product == null) {
            // The row is named by the zero-based position that indexOf returns, so the third row
            // passes 2 to roundFormat. indexOf gives the first equal row, so equal rows report the
            // same position.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_product), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
            continue;
          }

          if (product.getName() == null) {
            // Unlike the checks further down, this message names the row by its position rather
            // than by the product.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_name), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
          }

          // Характеристика.
          if (product.getUseFeatureOption() != null &&
              !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
              item.getFeature() == null) {
            // A feature is required when the product's option is set to anything but NotUsed. A
            // null option means no feature is needed.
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
        }
      }
    }

    // Messages are joined with CRLF. With none, the document is valid and the message is null.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
