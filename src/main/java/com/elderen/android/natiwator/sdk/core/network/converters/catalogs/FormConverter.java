/*
 * Converts form catalog records, and the field items nested inside them, between JSON and OrmForm.
 * The outer converter handles the localized titles, the redirect URL and the tag. It then hands
 * the field item array to its own FieldItemConverter, which it creates once in the constructor and
 * reuses for every call. Unlike the other catalog converters here, nothing is gated on element
 * type, so these fields are processed for every record. Items are read from the fieldItems key but
 * written under fieldItemList.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmFormFieldType;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.core.network.converters.OrmObjectItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class FormConverter extends OrmCatalogConverter<OrmForm> {

    /**
     * This is built once per FormConverter with the same ClientHelper and used in both directions
     * for the form's item list.
     */
    private FieldItemConverter fieldItemConverter;

    public FormConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmForm.class);

        fieldItemConverter = new FieldItemConverter(clientHelper);
    }

    @Override
    public OrmForm deserialize(JsonObject jsonData) {
        OrmForm model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        // Localized strings are read without the client helper, unlike the plain string fields
        // below.
        model.setTitle(ConverterHelper.deserializeLocalizedString(jsonData, "title"));
        model.setSubtitle(ConverterHelper.deserializeLocalizedString(jsonData, "subtitle"));
        model.setSubmitTitle(ConverterHelper.deserializeLocalizedString(jsonData, "submitTitle"));
        model.setAfterSubmitTitle(ConverterHelper.deserializeLocalizedString(jsonData, "afterSubmitTitle"));
        model.setAfterSubmitSubtitle(ConverterHelper.deserializeLocalizedString(jsonData, "afterSubmitSubtitle"));
        model.setRedirectUrl(
                ConverterHelper.deserializeString(clientHelper, jsonData, "redirectUrl")
        );
        model.setTag(
                ConverterHelper.deserializeString(clientHelper, jsonData, "tag")
        );

        // A missing or JSON-null fieldItems key leaves the model's item list untouched. Otherwise
        // each element is deserialized with this form as its owner, and the result is wrapped in
        // an OrmCollection.
        JsonElement jsonFieldItemList = jsonData.get("fieldItems");
        if (jsonFieldItemList != null && !jsonFieldItemList.isJsonNull()) {
            model.setFieldItemList(
                    new OrmCollection<>(
                            fieldItemConverter.deserialize(model, jsonFieldItemList.getAsJsonArray())
                    )
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmForm model) {
        JsonObject jsonData = super.serialize(model);

        ConverterHelper.serializeLocalizedString(jsonData, "title", model.getTitle());
        ConverterHelper.serializeLocalizedString(jsonData, "subtitle", model.getSubtitle());
        ConverterHelper.serializeLocalizedString(jsonData, "submitTitle", model.getSubmitTitle());
        ConverterHelper.serializeLocalizedString(jsonData, "afterSubmitTitle", model.getAfterSubmitTitle());
        ConverterHelper.serializeLocalizedString(jsonData, "afterSubmitSubtitle", model.getAfterSubmitSubtitle());
        // redirectUrl is omitted when null or empty. The tag is always written and becomes JSON
        // null when unset.
        if (model.getRedirectUrl() != null && !model.getRedirectUrl().isEmpty()) {
            jsonData.addProperty("redirectUrl", model.getRedirectUrl());
        }
        jsonData.addProperty("tag", model.getTag());

        jsonData.add("fieldItemList", fieldItemConverter.serialize(model.getFieldItemList()));

        return jsonData;
    }

    /**
     * Converts a single form field item, whose owner form is supplied by the caller on
     * deserialize. Being public and static, it can be constructed without a FormConverter.
     */
    public static class FieldItemConverter extends OrmObjectItemConverter<OrmForm, OrmForm.OrmFieldItem> {

        public FieldItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmForm.OrmFieldItem.class);
        }

        @Override
        public OrmForm.OrmFieldItem deserialize(OrmForm owner, JsonObject jsonData) {
            OrmForm.OrmFieldItem model = super.deserialize(owner, jsonData);
            ClientHelper clientHelper = getClientHelper();

            // The field type is read from fieldType but written as fieldTypeId, and both
            // directions allow it to be null.
            model.setFieldType(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonData, "fieldType", OrmFormFieldType.class, null)
            );
            // Name, hint and label are localized and go through the same helper pair as the form's
            // titles, so they round-trip under identical keys.
            model.setName(ConverterHelper.deserializeLocalizedString(jsonData, "name"));
            model.setHint(ConverterHelper.deserializeLocalizedString(jsonData, "hint"));
            model.setLabelText(ConverterHelper.deserializeLocalizedString(jsonData, "labelText"));
            // The four numeric limits are read as ints and written back unconditionally under the
            // same keys, whereas the date limits are written only when set.
            model.setMinTextLength(
                    ConverterHelper.deserializeInt(clientHelper, jsonData, "minTextLength")
            );
            model.setMaxTextLength(
                    ConverterHelper.deserializeInt(clientHelper, jsonData, "maxTextLength")
            );
            model.setMinNumber(
                    ConverterHelper.deserializeInt(clientHelper, jsonData, "minNumber")
            );
            model.setMaxNumber(
                    ConverterHelper.deserializeInt(clientHelper, jsonData, "maxNumber")
            );
            model.setMinDate(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "minDate")
            );
            model.setMaxDate(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "maxDate")
            );
            // dateRange and required pass the model's current value as the last argument, unlike
            // the other readers here.
            model.setDateRange(
                    ConverterHelper.deserializeBoolean(clientHelper, jsonData, "dateRange", model.isDateRange())
            );

            // Answer options keep their positions, because a JSON null element becomes an empty
            // string instead of being dropped. For example, ["Yes", null, "No"] yields {"Yes", "",
            // "No"} with the same length of three. A missing or JSON-null list leaves the model's
            // array as it was.
            JsonElement jsonAnswerOptionList = jsonData.get("answerOptionList");
            if (jsonAnswerOptionList != null && !jsonAnswerOptionList.isJsonNull()) {
                JsonArray jsonArray = jsonAnswerOptionList.getAsJsonArray();
                String[] answerOptionList = new String[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonElement jsonAnswerOption = jsonArray.get(i);
                    if (jsonAnswerOption != null && !jsonAnswerOption.isJsonNull()) {
                        answerOptionList[i] = jsonAnswerOption.getAsString();
                    }
                    else {
                        answerOptionList[i] = "";
                    }
                }
                model.setAnswerOptionList(answerOptionList);
            }

            model.setRequired(
                    ConverterHelper.deserializeBoolean(clientHelper, jsonData, "required", model.isRequired())
            );

            return model;
        }

        @Override
        public JsonObject serialize(OrmForm.OrmFieldItem model) {
            JsonObject jsonData = super.serialize(model);

            if (model.getFieldType() != null) {
                jsonData.addProperty("fieldTypeId", model.getFieldType().getId());
            }
            ConverterHelper.serializeLocalizedString(jsonData, "name", model.getName());
            ConverterHelper.serializeLocalizedString(jsonData, "hint", model.getHint());
            ConverterHelper.serializeLocalizedString(jsonData, "labelText", model.getLabelText());
            jsonData.addProperty("minTextLength", model.getMinTextLength());
            jsonData.addProperty("maxTextLength", model.getMaxTextLength());
            jsonData.addProperty("minNumber", model.getMinNumber());
            jsonData.addProperty("maxNumber", model.getMaxNumber());
            if (model.getMinDate() != null) {
                jsonData.addProperty("minDate", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getMinDate()));
            }
            if (model.getMaxDate() != null) {
                jsonData.addProperty("maxDate", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getMaxDate()));
            }
            jsonData.addProperty("dateRange", model.isDateRange());

            // A null or empty array produces no answerOptionList key at all, so the receiver
            // cannot tell an empty list from a missing one.
            if (model.getAnswerOptionList() != null && model.getAnswerOptionList().length > 0) {
                // The array is presized to the option count, and any null option is added as JSON
                // null.
                JsonArray jsonArray = new JsonArray(model.getAnswerOptionList().length);
                for (String answerOption : model.getAnswerOptionList()) {
                    jsonArray.add(answerOption);
                }
                jsonData.add("answerOptionList", jsonArray);
            }

            jsonData.addProperty("required", model.isRequired());

            return jsonData;
        }
    }
}
