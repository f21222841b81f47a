/*
 * Validates a product catalog entry. Every entry must have a non-empty name. An entry whose
 * element type is ELEMENT must also have a unit and a product kind. There is no hook-context test,
 * so the checks also run during loads. Failures are joined with CRLF into an invalid result, and
 * otherwise the result is valid with a null message.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Валидатор для каталога "Номенклатура".
 */
public class ProductValidator extends ObjectValidator<OrmProduct> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmProduct value) throws SQLException {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    // A null product gives only the empty-object message and skips all other checks.
    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else {
      // Наименование должно быть заполнено.
      if (value.getName() == null || value.getName().isEmpty()) {
        result.add(r.getString(R.string.msg_name_not_defined));
      }

      // Unit and kind are required only when the element type equals ELEMENT. Any other type
      // passes with just the name check.
      if (value.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
        // Единица измерения должна быть заполнена.
        if (value.getUnit() == null) {
          result.add(r.getString(R.string.msg_unit_not_defined));
        }

        // Вид номенклатуры должен быть заполнен.
        if (value.getKind() == null) {
          result.add(r.getString(R.string.msg_product_kind_not_defined));
        }
      }
    }

    // Up to three messages (name, unit, kind) are joined with CRLF.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
