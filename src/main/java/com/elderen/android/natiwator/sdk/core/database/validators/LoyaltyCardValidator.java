/*
 * Checks a loyalty card before it is accepted and returns one validation result. Each failed rule
 * adds a localized message to a list, and the list decides the outcome: no messages gives a valid
 * result, and any messages give an invalid result whose text is all of them joined. The rules
 * check the card's kind, its partner (when the kind is personalized) and its status.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Валидатор для каталога "Карты клиентов".
 */
public class LoyaltyCardValidator extends ObjectValidator<OrmLoyaltyCard> {

  @Override
  public OrmValueValidator.ValidationResult validate(OrmLoyaltyCard value) throws SQLException {
    List<String> result = new ArrayList<>();

    Resources r = ElderenPlatform.instance().getContext().getResources();

    if (value == null) {
      result.add(r.getString(R.string.msg_empty_object));
    } else {
      // Checks run when there is no hook context, or when the context does not report a load. An
      // object being loaded passes with no checks.
      if (value.getHookContext() == null || !value.getHookContext().isLoad()) {

        // The owner must be a loyalty card kind, or this assignment throws ClassCastException.
        OrmLoyaltyCardKind cardKind = value.getOwner();

        if (cardKind == null) {
          result.add(r.getString(R.string.msg_loyalty_card_kind_not_defined));
        } else if (cardKind.isPersonalized() && value.getPartner() == null) {
          result.add(r.getString(R.string.msg_partner_not_defined));
        }

        // The status check does not depend on the kind checks, so one card can collect at most two
        // messages.
        if (value.getStatus() == null) {
          result.add(r.getString(R.string.msg_status_not_defined));
        }
      }
    }

    // The messages are joined with CRLF into one text. An empty list falls through to a valid
    // result with a null message.
    if (!result.isEmpty()) {
      return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(result));
    }

    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }
}
