/*
 * Validates a posting-of-products document once it is posted. It has no hook-context test, so it
 * also runs when the document is being loaded. The header needs a warehouse, a price type and an
 * organization, and the product table must have rows. Each row must have a product with a name, a
 * feature when the product uses features, and a price and quantity above zero. All failures are
 * gathered into one CRLF-joined message for an invalid result.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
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
 * Валидатор для документа "Оприходование товаров".
 */
public class PostingOfProductsValidator extends ObjectValidator<OrmPostingOfProducts> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmPostingOfProducts value) {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else {

      // Для непроведеных документов, валидация данных не производится.
      if (!value.isPosted()) {
        // An unposted document returns valid at once, so none of the field or row checks below run
        // for it.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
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

      // Табличная часть не должна быть пустой.
      if (value.getProductItemList().isEmpty()) {
        // An empty table adds one message, and no row checks run.
        result.add(r.getString(R.string.msg_document_are_not_filled));
      } else {
        for (OrmPostingOfProducts.OrmProductItem item : value.getProductItemList()) {

          OrmProduct product = item.getProduct();
          // A row with no product is reported once and skips its other checks, since each of them
          // reads the product or names it.
          if (product == null) {
            // The position comes from indexOf and starts at zero: the first row passes 0 to
            // roundFormat. Equal rows share the position of the first match.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_product), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
            continue;
          }

          if (product.getName() == null) {
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_name), "#" + NumberHelper.roundFormat(value.getProductItemList().indexOf(item))));
          }

          // Характеристика.
          if (product.getUseFeatureOption() != null &&
              !product.getUseFeatureOption().equals(OrmUseFeatureOption.NotUsed) &&
              item.getFeature() == null) {
            // A feature is needed whenever the product's feature option is set and is not NotUsed.
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_product_feature), StringHelper.toString(product)));
          }

          // A price at or below zero counts as not filled. A price of 0 and a price of -5 both
          // report the price field for this product.
          if (item.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_price), StringHelper.toString(product)));
          }

          // Quantity follows the same rule: a quantity of 0 is reported as not filled, just as a
          // negative one is.
          if (item.getQuantity().compareTo(OrmDecimal.ZERO) <= 0) {
            result.add(r.getString(R.string.format_msg_not_filled, r.getString(R.string.field_quantity), StringHelper.toString(product)));
          }
        }
      }
    }

    // All collected messages are joined with CRLF into the invalid result's text.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
