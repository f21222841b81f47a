/*
 * Converts form-answer documents between Gson JSON objects and OrmFormAnswer models. Each
 * direction first runs the base document converter for the common fields, then adds the form, the
 * participant and the list of per-field answers. The nested FieldItemConverter handles one answer
 * line: it hands the field definition to FormConverter.FieldItemConverter and decodes the answer
 * value according to its "answerType" id. On input the participant may arrive as an embedded
 * object or as a type/id pair, but output always writes the pair. Items are read from "fieldItems"
 * and written under "fieldItemList".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.FormConverter;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmObjectItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Конвертер данных для ответа на анкету.
 */
public class FormAnswerConverter extends OrmDocumentConverter<OrmFormAnswer> {

    /**
     * Built once in the constructor and reused for every answer line of every document this
     * converter handles.
     */
    private FieldItemConverter fieldItemConverter;

    public FormAnswerConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmFormAnswer.class);

        this.fieldItemConverter = new FieldItemConverter(clientHelper);
    }

    @Override
    public OrmFormAnswer deserialize(JsonObject jsonObject) {
        // The base converter creates the instance and fills the shared document fields, and the
        // form-specific properties are then set on that same object.
        OrmFormAnswer ormFormAnswer = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();

        // The form is read from an embedded "form" object, but serialize sends back only its id as
        // "formId".
        ormFormAnswer.setForm(ConverterHelper.deserializeModel(clientHelper, jsonObject, "form", OrmForm.class));

        // An embedded "participant" object takes priority, and the separate "participantType" and
        // "participantId" keys are consulted only when it is absent.
        OrmModel participant = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "participant");
        if (participant != null) {
            ormFormAnswer.setParticipant(participant);
        } else {
            String participantType = ConverterHelper.deserializeString(clientHelper, jsonObject, "participantType");
            String participantId = ConverterHelper.deserializeString(clientHelper, jsonObject, "participantId");

            // This branch runs whenever no embedded participant is found, so setParticipant is
            // called even when both keys are missing.
            ormFormAnswer.setParticipant(participantType, OrmHelper.idFromString(participantId));
        }

        // A missing or JSON-null "fieldItems" key leaves the item list as the base converter left
        // it, while a present value that is not an array makes Gson's getAsJsonArray throw.
        JsonElement fieldItemList = jsonObject.get("fieldItems");
        if (fieldItemList != null && !fieldItemList.isJsonNull()) {
            // The document itself is passed as the parent so that each deserialized line is linked
            // to it.
            ormFormAnswer.setFieldItemList(new OrmCollection<>(this.fieldItemConverter.deserialize(ormFormAnswer, fieldItemList.getAsJsonArray())));
        }

        return ormFormAnswer;
    }

    @Override
    public JsonObject serialize(OrmFormAnswer ormFormAnswer) {
        JsonObject jsonObject = super.serialize(ormFormAnswer);

        // Referenced catalog objects go out as id strings only, not as nested JSON.
        jsonObject.addProperty("formId", OrmHelper.extractStringId(ormFormAnswer.getForm()));

        // The participant is written as its type and id regardless of how it was read.
        jsonObject.addProperty("participantType", ormFormAnswer.getParticipantType());
        jsonObject.addProperty("participantId", StringHelper.toString(ormFormAnswer.getParticipantId(), null));

        // The output key "fieldItemList" differs from the input key "fieldItems", so the two
        // shapes are not interchangeable.
        jsonObject.add("fieldItemList", this.fieldItemConverter.serialize(ormFormAnswer.getFieldItemList()));

        return jsonObject;
    }

    /* Класс для конвертации ответов на поля анкеты */
    public static class FieldItemConverter extends OrmObjectItemConverter<OrmFormAnswer, OrmFormAnswer.OrmFieldItem> {

        /**
         * Converter for the form's own field definitions, used to read and write the nested
         * "fieldItemValue" object.
         */
        private FormConverter.FieldItemConverter fieldItemConverter;

        public FieldItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmFormAnswer.OrmFieldItem.class);

            this.fieldItemConverter = new FormConverter.FieldItemConverter(clientHelper);
        }

        @Override
        public OrmFormAnswer.OrmFieldItem deserialize(OrmFormAnswer parent, JsonObject jsonObject) {
            OrmFormAnswer.OrmFieldItem ormFieldItem = super.deserialize(parent, jsonObject);

            // The field definition comes back as a full object under "fieldItemValue", and it is
            // skipped when absent or null.
            JsonElement fieldItemValue = jsonObject.get("fieldItemValue");
            if (fieldItemValue != null && !fieldItemValue.isJsonNull()) {
                ormFieldItem.setFieldItem(this.fieldItemConverter.deserialize(fieldItemValue.getAsJsonObject()));
            }

            // valueType stays null when "answerType" is missing, and then no answer value is
            // decoded below.
            OrmValueMetadataType valueType = null;
            JsonElement answerTypeElement = jsonObject.get("answerType");
            if (answerTypeElement != null && !answerTypeElement.isJsonNull()) {
                String answerType = answerTypeElement.getAsString();

                // The six known type ids are matched directly, and any other id is resolved
                // through OrmEnumeration.enumById.
                if (answerType.equals(OrmValueMetadataType.Relation.getId()))
                    valueType = OrmValueMetadataType.Relation;
                else if (answerType.equals(OrmValueMetadataType.String.getId()))
                    valueType = OrmValueMetadataType.String;
                else if (answerType.equals(OrmValueMetadataType.Number.getId()))
                    valueType = OrmValueMetadataType.Number;
                else if (answerType.equals(OrmValueMetadataType.Boolean.getId()))
                    valueType = OrmValueMetadataType.Boolean;
                else if (answerType.equals(OrmValueMetadataType.Array.getId()))
                    valueType = OrmValueMetadataType.Array;
                else if (answerType.equals(OrmValueMetadataType.Date.getId()))
                    valueType = OrmValueMetadataType.Date;
                else
                    valueType = OrmEnumeration.enumById(OrmValueMetadataType.class, answerType);
            }

            Object value = null;

            // For every type the raw answer sits under "answerId" and its JSON shape depends on
            // valueType; for example, answerType equal to the Number id with answerId 5 gives a
            // Gson Number, and the Boolean id with true gives Boolean.TRUE.
            JsonElement answerValueElement = jsonObject.get("answerId");
            if (answerValueElement != null && !answerValueElement.isJsonNull() && valueType != null) {
                if (valueType.equals(OrmValueMetadataType.Relation))
                    value = OrmHelper.idFromString(answerValueElement.getAsString());
                else if (valueType.equals(OrmValueMetadataType.String))
                    value = answerValueElement.getAsString();
                else if (valueType.equals(OrmValueMetadataType.Number))
                    value = answerValueElement.getAsNumber();
                else if (valueType.equals(OrmValueMetadataType.Boolean))
                    value = answerValueElement.getAsBoolean();
                else if (valueType.equals(OrmValueMetadataType.Array)) {
                    // An Array answer whose "answerId" is not a JSON array leaves value null.
                    if (answerValueElement.isJsonArray()) {
                        JsonArray answers = answerValueElement.getAsJsonArray();

                        // The array has one slot per JSON entry; for ["a", null, "c"] it gets
                        // three slots, and the middle entry is passed to StringHelper.toString as
                        // null together with R.string.unavailable.
                        String[] array = new String[answers.size()];

                        for (int i = 0; i < answers.size(); i++) {
                            JsonElement currentAnswer = answers.get(i);

                            array[i] = StringHelper.toString(
                                    currentAnswer != null && !currentAnswer.isJsonNull() ? currentAnswer.getAsString() : null,
                                    R.string.unavailable);
                        }

                        value = array;
                    }
                } else if (valueType.equals(OrmValueMetadataType.Date))
                    value = StaticHelper.JSON_DATE_TIME_FORMATTER.parseDateTime(answerValueElement.getAsString());
                else
                    value = answerValueElement.getAsString();
            }

            // An empty "answerRelationType" string is treated the same as a missing one and leaves
            // valueRelationType null.
            String valueRelationType = null;
            JsonElement answerRelationTypeValue = jsonObject.get("answerRelationType");
            if (answerRelationTypeValue != null && !answerRelationTypeValue.isJsonNull() && !answerRelationTypeValue.getAsString().isEmpty())
                valueRelationType = answerRelationTypeValue.getAsString();

            UUID valueRelationTypeId = null;

            // The relation type string is also parsed into a UUID, but only for Relation answers;
            // other types keep a null id even when a relation type string was sent.
            if (valueType != null && valueType.equals(OrmValueMetadataType.Relation)) {
                String relationType = valueRelationType;
                if (relationType != null && !relationType.isEmpty())
                    valueRelationTypeId = OrmHelper.idFromString(relationType);
            }

            // The answer is always set, even when every part is null, so getAnswer returns a
            // wrapper for every deserialized line.
            ormFieldItem.setAnswer(new OrmPolymorphicProperty(
                    valueType,
                    value,
                    valueRelationType,
                    valueRelationTypeId
            ));

            return ormFieldItem;
        }

        @Override
        public JsonObject serialize(OrmFormAnswer.OrmFieldItem ormFieldItem) {
            JsonObject jsonObject = super.serialize(ormFieldItem);

            // The field is sent twice: as its id in "fieldItemId" and in full under
            // "fieldItemValue".
            jsonObject.addProperty("fieldItemId", OrmHelper.extractStringId(ormFieldItem.getFieldItem()));

            jsonObject.add("fieldItemValue", this.fieldItemConverter.serialize(ormFieldItem.getFieldItem()));

            OrmPolymorphicProperty valueWrapper = ormFieldItem.getAnswer();

            if (valueWrapper != null) {
                // Without a value type neither "answerType" nor "answerId" is written, although
                // "answerRelationType" still is.
                if (valueWrapper.getValueType() != null) {
                    OrmValueMetadataType valueType = valueWrapper.getValueType();

                    jsonObject.addProperty("answerType", valueType.getId());

                    // The casts below assume the shapes that deserialize produces for each type:
                    // Number, Boolean, an Object array (a String[] qualifies) and a Joda DateTime;
                    // any other runtime class throws ClassCastException.
                    Object value = valueWrapper.getValueId();

                    if (value != null) {
                        // A Relation answer writes the same id string under both "answerId" and
                        // "answerRelationValue", and types outside the six listed here write no
                        // "answerId" at all.
                        if (valueType.equals(OrmValueMetadataType.Relation)) {
                            jsonObject.addProperty("answerId", StringHelper.toString(value));
                            jsonObject.addProperty("answerRelationValue", StringHelper.toString(value));
                        } else if (valueType.equals(OrmValueMetadataType.String))
                            jsonObject.addProperty("answerId", StringHelper.toString(value));
                        else if (valueType.equals(OrmValueMetadataType.Number))
                            jsonObject.addProperty("answerId", (Number) value);
                        else if (valueType.equals(OrmValueMetadataType.Boolean))
                            jsonObject.addProperty("answerId", (Boolean) value);
                        else if (valueType.equals(OrmValueMetadataType.Array)) {
                            Object[] valueAsArray = ((Object[]) value);

                            // Each element is converted with StringHelper.toString and
                            // R.string.unavailable, the same call used when the array is read.
                            JsonArray array = new JsonArray(valueAsArray.length);

                            for (Object answer : valueAsArray) {
                                array.add(StringHelper.toString(answer, R.string.unavailable));
                            }

                            jsonObject.add("answerId", array);
                        } else if (valueType.equals(OrmValueMetadataType.Date))
                            jsonObject.addProperty("answerId", StaticHelper.JSON_DATE_TIME_FORMATTER.print(((DateTime) value)));
                    }
                }

                // Written whenever an answer wrapper exists, so a Relation answer round-trips its
                // relation type string.
                jsonObject.addProperty("answerRelationType", valueWrapper.getValueRelationType());
            }


            return jsonObject;
        }
    }
}
