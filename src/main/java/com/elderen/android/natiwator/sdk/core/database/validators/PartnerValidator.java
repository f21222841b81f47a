/*
 * Validates a partner catalog entry by requiring a non-empty name, unless the entry is being
 * loaded. A null entry gives the empty-object message. Any messages become an invalid result with
 * CRLF-joined text, and otherwise the result is valid with a null message.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Валидатор для каталога "Партнеры".
 */
public class PartnerValidator extends ObjectValidator<OrmPartner> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmPartner value) {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else {
      // When the hook context reports a load, the name check is skipped and the partner passes.
      if (value.getHookContext() == null || !value.getHookContext().isLoad()) {
        // Наименование должно быть заполнено.
        if (value.getName() == null || value.getName().isEmpty()) {
          result.add(r.getString(R.string.msg_name_not_defined));
        }
      }
    }

    // There is at most one message here, but the join keeps the result format the same as in the
    // other validators.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
