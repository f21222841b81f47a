/*
 * Validates an answer to a form. The form reference must be set, the answer rows must be
 * non-empty, and each row must reference a form field. For each referenced field, a required field
 * needs an answer with a non-null value. An answer's value is also range-checked by field type:
 * short text, long text, phone and email by length, Number by its long value, and Date against
 * minimum and maximum dates. All failures are returned together as one invalid result joined by
 * CRLF. There is no load or posted shortcut.
 */
package com.elderen.android.natiwator.sdk.core.database.validators;

import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmFormFieldType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.ObjectValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FormAnswerValidator extends ObjectValidator<OrmFormAnswer> {

    @Override
    public OrmValueValidator.ValidationResult validate(OrmFormAnswer object) throws SQLException {
        Resources res = ElderenPlatform.instance().getContext().getResources();
        List<String> errors = new ArrayList<>();

        if (object == null) {
            errors.add(res.getString(R.string.msg_empty_object));
        } else {

            // A single message variable is reused for every error before it is added to the list.
            String message;

            if (object.getForm() == null) {
                message = res.getString(R.string.format_msg_not_filled,
                        res.getString(R.string.field_form),
                        StringHelper.toString(object));
                errors.add(message);
            }

            // An empty row list gives one message, and no row is examined.
            if (object.getFieldItemList().isEmpty()) {
                message = res.getString(R.string.msg_document_are_not_filled);
                errors.add(message);
            } else {
                for (OrmFormAnswer.OrmFieldItem item : object.getFieldItemList()) {
                    // A row with no field is reported by its zero-based indexOf position. The null
                    // guard below then skips every other check for that row.
                    if (item.getFieldItem() == null) {
                        message = res.getString(R.string.format_msg_not_filled,
                                res.getString(R.string.field_form_field_item),
                                "#" + NumberHelper.roundFormat(object.getFieldItemList().indexOf(item)));
                        errors.add(message);
                    }
                    if (item.getFieldItem() != null) {
                        // A required field fails when the answer object is missing or its value is
                        // null. An answer holding an empty string passes this check.
                        if (item.getFieldItem().isRequired() && (item.getAnswer() == null || item.getAnswer().getValue() == null)) {
                            message = res.getString(R.string.format_field_item_not_filled,
                                    StringHelper.toString(item.getFieldItem()));
                            errors.add(message);
                        }
                        if (item.getAnswer() != null) {
                            // The value is cast according to the field type: String for these four
                            // text-like types, Number for Number, and DateTime for Date. Other
                            // field types get no range check.
                            if (item.getFieldItem().getFieldType().equals(OrmFormFieldType.ShortText)
                                    || item.getFieldItem().getFieldType().equals(OrmFormFieldType.LongText)
                                    || item.getFieldItem().getFieldType().equals(OrmFormFieldType.Phone)
                                    || item.getFieldItem().getFieldType().equals(OrmFormFieldType.Email)) {

                                OrmForm.OrmFieldItem fieldItem = item.getFieldItem();
                                String value = (String) item.getAnswer().getValue();
                                // A length limit of zero or less disables that bound. With min 3
                                // and max 10, a 2-character answer fails the minimum and an
                                // 11-character one fails the maximum, while 3 and 10 characters
                                // pass.
                                if (value != null && fieldItem.getMinTextLength() > 0 && value.length() < fieldItem.getMinTextLength()) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_string_min_length,
                                            StringHelper.toString(fieldItem),
                                            fieldItem.getMinTextLength());
                                    errors.add(message);
                                }
                                if (value != null && fieldItem.getMaxTextLength() > 0 && value.length() > fieldItem.getMaxTextLength()) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_string_max_length,
                                            StringHelper.toString(fieldItem),
                                            fieldItem.getMaxTextLength());
                                    errors.add(message);
                                }
                            } else if (item.getFieldItem().getFieldType().equals(OrmFormFieldType.Number)) {

                                OrmForm.OrmFieldItem fieldItem = item.getFieldItem();
                                Number value = (Number) item.getAnswer().getValue();
                                // Bounds compare the value's long part, so fractions are truncated
                                // first. With min 5, an answer of 4.9 becomes 4 and fails, while
                                // 5.7 becomes 5 and passes. A bound of zero or less is not
                                // enforced.
                                if (value != null && fieldItem.getMinNumber() > 0 && value.longValue() < fieldItem.getMinNumber()) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_number_min_length,
                                            StringHelper.toString(fieldItem),
                                            fieldItem.getMinNumber());
                                    errors.add(message);
                                }
                                if (value != null && fieldItem.getMaxNumber() > 0 && value.longValue() > fieldItem.getMaxNumber()) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_number_max_length,
                                            StringHelper.toString(fieldItem),
                                            fieldItem.getMaxNumber());
                                    errors.add(message);
                                }
                            } else if (item.getFieldItem().getFieldType().equals(OrmFormFieldType.Date)) {

                                OrmForm.OrmFieldItem fieldItem = item.getFieldItem();
                                DateTime value = (DateTime) item.getAnswer().getValue();
                                // A null minimum or maximum date turns that bound off. isBefore
                                // and isAfter are strict, so a value equal to the bound passes.
                                if (value != null && fieldItem.getMinDate() != null && value.isBefore(fieldItem.getMinDate())) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_date_min_length,
                                            StringHelper.toString(fieldItem),
                                            DateTimeHelper.dateFormat(fieldItem.getMinDate()));
                                    errors.add(message);
                                }
                                if (value != null && fieldItem.getMaxDate() != null && value.isAfter(fieldItem.getMaxDate())) {
                                    message = res.getString(R.string.format_msg_err_validation_field_item_date_max_length,
                                            StringHelper.toString(fieldItem),
                                            DateTimeHelper.dateFormat(fieldItem.getMaxDate()));
                                    errors.add(message);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Errors from every row and the header end up in a single message.
        if (!errors.isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, Joiner.on("\r\n").join(errors));
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
}
