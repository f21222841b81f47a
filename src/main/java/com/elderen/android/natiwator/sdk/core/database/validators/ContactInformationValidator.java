/*
 * Validates a contact information register record. The result is valid with no message, or invalid
 * with all errors joined by CRLF. A null record fails immediately, and a record being loaded
 * passes untouched. Otherwise the owner, the type and a non-empty view text are each checked, so
 * several errors can be reported together.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.InformationRegisterValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactInformationValidator extends InformationRegisterValidator<OrmContactInformation> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmContactInformation object) {
        List<String> errors = new ArrayList<>();
        Resources res = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        if (object.getHookContext() != null && object.getHookContext().isLoad()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // A SQLException while resolving the owner is reported with the same message as a missing
        // owner, so the two cases produce identical output.
        try {
            if (object.getOwner() == null) {
                errors.add(res.getString(R.string.msg_conntact_information_owner_not_defined));
            }
        } catch (SQLException e) {
            errors.add(res.getString(R.string.msg_conntact_information_owner_not_defined));
        }

        if (object.getType() == null) {
            errors.add(res.getString(R.string.msg_contact_type_not_defined));
        }

        // An empty view string counts as missing, the same as null.
        if (object.getView() == null || object.getView().isEmpty()) {
            errors.add(res.getString(R.string.msg_contact_view_not_defined));
        }

        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

}
