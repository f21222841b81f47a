/*
 * Converts a constant, whose value can be of several kinds, between JSON and its model.
 * deserialize reads the name, priority and description, then resolves valueType first, because
 * that type decides how valueId is parsed. For relations it also derives a UUID from the parsed
 * id. All four parts are then packed into one OrmPolymorphicProperty. serialize unpacks that
 * property and writes valueId in the JSON shape that matches its type.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmObjectConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.UUID;

import org.joda.time.DateTime;

public class ConstantConverter extends OrmObjectConverter<OrmConstant> {

    public ConstantConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmConstant.class);
    }

    @Override
    public OrmConstant deserialize(JsonObject json) {
        OrmConstant model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        // name and description are localized strings and go through a helper that takes no
        // ClientHelper.
        model.setName(ConverterHelper.deserializeLocalizedString(json, "name"));
        model.setPriority(ConverterHelper.deserializeDecimal(clientHelper, json, "priority"));
        model.setDescription(ConverterHelper.deserializeLocalizedString(json, "description"));
        // value metadata type
        OrmValueMetadataType valueType = null;
        JsonElement element = json.get("valueType");
        if (element != null && !element.isJsonNull()) {
            String typeString = element.getAsString();
            // The six known types are matched by comparing the text with each type's id; any other
            // text falls through to enumById.
            if (typeString.equals(OrmValueMetadataType.Relation.getId())) {
                valueType = OrmValueMetadataType.Relation;
            } else if (typeString.equals(OrmValueMetadataType.String.getId())) {
                valueType = OrmValueMetadataType.String;
            } else if (typeString.equals(OrmValueMetadataType.Number.getId())) {
                valueType = OrmValueMetadataType.Number;
            } else if (typeString.equals(OrmValueMetadataType.Boolean.getId())) {
                valueType = OrmValueMetadataType.Boolean;
            } else if (typeString.equals(OrmValueMetadataType.Array.getId())) {
                valueType = OrmValueMetadataType.Array;
            } else if (typeString.equals(OrmValueMetadataType.Date.getId())) {
                valueType = OrmValueMetadataType.Date;
            } else {
                valueType = OrmEnumeration.enumById(OrmValueMetadataType.class, typeString);
            }
        }
        // value id
        Object valueId = null;
        element = json.get("valueId");
        // Without a resolved type, valueId is not read at all, so a constant with a missing
        // valueType ends up with a null valueId even if the JSON had one.
        if (element != null && !element.isJsonNull() && valueType != null) {
            if (valueType.equals(OrmValueMetadataType.Relation)) {
                // Relation ids are parsed into a UUID here, so valueId then holds an id object
                // rather than the raw string.
                valueId = OrmHelper.idFromString(element.getAsString());
            } else if (valueType.equals(OrmValueMetadataType.String)) {
                valueId = element.getAsString();
            } else if (valueType.equals(OrmValueMetadataType.Number)) {
                valueId = element.getAsNumber();
            } else if (valueType.equals(OrmValueMetadataType.Boolean)) {
                valueId = element.getAsBoolean();
            } else if (valueType.equals(OrmValueMetadataType.Array)) {
                // If the Array type arrives with a valueId that is not an array, valueId stays
                // null.
                if (element.isJsonArray()) {
                    JsonArray jArray = element.getAsJsonArray();
                    String[] array = new String[jArray.size()];
                    for (int i = 0; i < jArray.size(); i++) {
                        element = jArray.get(i);
                        // element is reused for each entry. A JSON null entry is passed on as null
                        // instead of calling getAsString, which would throw on it, and
                        // R.string.unavailable goes along to StringHelper.toString. element is
                        // reassigned before its next use below, so the last entry does not leak
                        // into later steps.
                        array[i] = StringHelper.toString((element != null && !element.isJsonNull()) ? element.getAsString() : null, R.string.unavailable);
                    }
                    valueId = array;
                }
            } else if (valueType.equals(OrmValueMetadataType.Date)) {
                // Dates are parsed with the shared Joda formatter; text it cannot parse makes
                // parseDateTime throw IllegalArgumentException.
                valueId = StaticHelper.JSON_DATE_TIME_FORMATTER.parseDateTime(element.getAsString());
            } else {
                // Reached for a type returned by enumById that is none of the six above; the value
                // is kept as its raw string.
                valueId = element.getAsString();
            }
        }
        // value relation type
        String valueRelationType = null;
        element = json.get("valueRelationType");
        // An empty string counts as absent and leaves valueRelationType null.
        if (element != null && !element.isJsonNull() && !element.getAsString().isEmpty()) {
            valueRelationType = element.getAsString();
        }
        // value relation id
        UUID valueRelationId = null;
        // For relations, the UUID already held in valueId is turned back into text and parsed
        // again, so valueRelationId names the same id; a null or empty text leaves it null.
        if (valueType != null && valueType.equals(OrmValueMetadataType.Relation)) {
            String valueRelationValue = StringHelper.toString(valueId);
            if (valueRelationValue != null && !valueRelationValue.isEmpty()) {
                valueRelationId = OrmHelper.idFromString(valueRelationValue);
            }
        }
        model.setValue(new OrmPolymorphicProperty(valueType, valueId, valueRelationType, valueRelationId));
        return model;
    }

    @Override
    public JsonObject serialize(OrmConstant model) {
        JsonObject json = super.serialize(model);
        ConverterHelper.serializeLocalizedString(json, "name", model.getName());
        // priority is read as a decimal but written as an int, so intValue() drops any fraction,
        // and 2.7 becomes 2; getPriority() must be non-null.
        json.addProperty("priority", Integer.valueOf(model.getPriority().intValue()));
        ConverterHelper.serializeLocalizedString(json, "description", model.getDescription());
        OrmPolymorphicProperty value = model.getValue();
        // A null value writes none of valueType, valueId or valueRelationType.
        if (value != null) {
            if (value.getValueType() != null) {
                OrmValueMetadataType valueType = value.getValueType();
                json.addProperty("valueType", valueType.getId());
                Object valueId = value.getValueId();
                if (valueId != null) {
                    // Only the six known types have a branch below; any other type writes
                    // valueType but no valueId.
                    if (valueType.equals(OrmValueMetadataType.Relation)) {
                        json.addProperty("valueId", StringHelper.toString(valueId));
                        // Relations write the same id text under both valueId and
                        // valueRelationValue.
                        json.addProperty("valueRelationValue", StringHelper.toString(valueId));
                    } else if (valueType.equals(OrmValueMetadataType.String)) {
                        json.addProperty("valueId", StringHelper.toString(valueId));
                    } else if (valueType.equals(OrmValueMetadataType.Number)) {
                        json.addProperty("valueId", (Number) valueId);
                    } else if (valueType.equals(OrmValueMetadataType.Boolean)) {
                        json.addProperty("valueId", (Boolean) valueId);
                    } else if (valueType.equals(OrmValueMetadataType.Array)) {
                        // valueId must be an Object array here, such as the String[] built by
                        // deserialize, or the cast throws ClassCastException.
                        Object[] jArray = (Object[]) valueId;
                        JsonArray array = new JsonArray(jArray.length);
                        for (Object o : jArray) {
                            array.add(StringHelper.toString(o, R.string.unavailable));
                        }
                        json.add("valueId", array);
                    } else if (valueType.equals(OrmValueMetadataType.Date)) {
                        // valueId must be a Joda DateTime; it is printed with the same formatter
                        // that deserialize parses with.
                        json.addProperty("valueId", StaticHelper.JSON_DATE_TIME_FORMATTER.print((DateTime) valueId));
                    }
                }
            }
            // Written whenever value is non-null, even when its type is null; a null relation type
            // becomes JSON null.
            json.addProperty("valueRelationType", value.getValueRelationType());
        }
        return json;
    }
}
