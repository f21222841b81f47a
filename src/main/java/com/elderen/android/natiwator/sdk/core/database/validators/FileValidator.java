/*
 * Validates a stored file record. A null object, a missing or empty name, and an ELEMENT-type
 * entry without a parent each add an error. Any error makes the result invalid, with the messages
 * joined by CRLF. There is no load or posted shortcut here, so every call runs the checks.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FileValidator extends ObjectValidator<OrmFile> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmFile object) throws SQLException {
        List<String> errors = new ArrayList<>();
        Resources res = ElderenPlatform.instance().getContext().getResources();


        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
        } else {
            // An empty name is rejected the same way as a null one.
            if (object.getName() == null || object.getName().isEmpty()) {
                errors.add(res.getString(R.string.msg_name_not_defined));
            }

            // Only entries of ELEMENT type need a parent. Other element types are accepted without
            // one.
            if (object.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                if (object.getParent() == null) {
                    errors.add(res.getString(R.string.msg_parent_not_defined));
                }
            }
        }

        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

}
