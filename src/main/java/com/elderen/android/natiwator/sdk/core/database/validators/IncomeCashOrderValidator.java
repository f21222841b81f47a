/*
 * Validates an income cash order document. Null orders fail at once, and orders that are loading
 * or unposted pass unchecked. A posted order must have an organization and a partner, a contract
 * when the AllowPartnerContract constant is on, and a strictly positive amount. Errors are
 * gathered and returned together as one invalid result joined by CRLF; otherwise the result is
 * valid with a null message.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.DocumentValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IncomeCashOrderValidator extends DocumentValidator<OrmIncomeCashOrder> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmIncomeCashOrder object) throws SQLException {
        List<String> errors = new ArrayList<>();
        Resources res = ElderenPlatform.instance().getContext().getResources();

        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }

        // Loading records and unposted drafts are both accepted before any constant is read.
        if (object.getHookContext() != null && object.getHookContext().isLoad()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        if (!object.isPosted()) {
            return OrmValueValidator.ValidationResult.newInstance(true, null);
        }

        // The contract requirement depends on this constant, which is read once per call.
        boolean usePartnerContract = ConstantDao.getPredefinedConstant("AllowPartnerContract", false).booleanValue();

        if (object.getOrganization() == null) {
            String message = res.getString(R.string.format_msg_not_filled,
                    res.getString(R.string.field_organization),
                    StringHelper.toString(object));
            errors.add(message);
        }

        // A missing partner uses a fixed message that does not name the order.
        if (object.getPartner() == null) {
            String message = res.getString(R.string.msg_partner_not_defined);
            errors.add(message);
        }

        if (usePartnerContract) {
            if (object.getContract() == null) {
                String message = res.getString(R.string.msg_partner_contract_not_defined);
                errors.add(message);
            }
        }

        // The amount must be above zero. An amount of exactly 0 fails with the same message as a
        // negative one.
        if (object.getAmount().compareTo(OrmCurrencyNumber.ZERO) <= 0) {
            errors.add(res.getString(R.string.msg_document_amount_must_be_greater_null));
        }

        // Organization, partner, contract and amount errors can all appear together in the joined
        // message.
        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
