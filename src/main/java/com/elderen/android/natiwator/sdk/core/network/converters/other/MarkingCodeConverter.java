/*
 * Converts a marking code between its JSON form and the MarkingCode model, reading four fields in
 * deserialize and writing the same four keys in serialize. The string map under valueByAi, the set
 * of possible accounting options and the set of formats are each built leniently: entries with the
 * wrong JSON shape or an unrecognised value are dropped, and the rest of the object is still read.
 * Unlike the other converters in this package, it builds the model through its constructor rather
 * than through setters, so deserialize has no base object to start from.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCodeFormat;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.JsonObjectConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkingCodeConverter extends JsonObjectConverter<MarkingCode> {

    public MarkingCodeConverter(ClientHelper clientHelper) {
        super(clientHelper, MarkingCode.class);
    }

    @Override
    public MarkingCode deserialize(JsonObject jsonObject) {
        ClientHelper clientHelper = getClientHelper();

        // LinkedHashMap keeps the key order of the incoming JSON object for the model.
        Map<String, String> valueByAi = new LinkedHashMap<>();

        final JsonElement valueByAiElement = jsonObject.get("valueByAi");
        // A missing key or a non-object value leaves the map empty rather than null. Only
        // primitive values are kept, and they are read as strings: {"a":"1","b":2,"c":{}} yields
        // a="1" and b="2", and c is dropped.
        if (valueByAiElement != null && valueByAiElement.isJsonObject()) {
            final JsonObject jsonObjectItems = valueByAiElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObjectItems.entrySet()) {
                final JsonElement itemElement = entry.getValue();
                if (itemElement.isJsonPrimitive()) {
                    valueByAi.put(entry.getKey(), itemElement.getAsString());
                }
            }
        }

        Set<OrmProductAccountingOption> possibleAccoutingOptions = new LinkedHashSet<>();

        final JsonElement possibleAccoutingOptionsElement = jsonObject.get("possibleAccoutingOptions");
        // Each array item is read as a string and looked up by id, and lookups that return null
        // are dropped. The LinkedHashSet keeps the first-seen order and collapses duplicates, so
        // ["x","x"] is stored once.
        if (possibleAccoutingOptionsElement != null && possibleAccoutingOptionsElement.isJsonArray()) {
            for (JsonElement item : possibleAccoutingOptionsElement.getAsJsonArray()) {
                OrmProductAccountingOption productAccountingOption = OrmEnumeration.enumById(OrmProductAccountingOption.class, item.getAsString());
                if (productAccountingOption != null) {
                    possibleAccoutingOptions.add(productAccountingOption);
                }
            }
        }

        // Unlike the three collections, this single option goes through ConverterHelper, with null
        // passed as the fallback argument.
        OrmProductAccountingOption accountingOption = ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "accountingOption", OrmProductAccountingOption.class, null);

        Set<MarkingCodeFormat> markingCodeFormat = new LinkedHashSet<>();

        final JsonElement markingCodeFormatElement = jsonObject.get("markingCodeFormat");
        if (markingCodeFormatElement != null && markingCodeFormatElement.isJsonArray()) {
            for (JsonElement item : markingCodeFormatElement.getAsJsonArray()) {
                MarkingCodeFormat markingCodeFormatItem = null;
                try {
                    // Enum.valueOf matches only the exact constant name, case included, and throws
                    // for anything else, including items that cannot be read as a string. The
                    // catch turns each such throw into a skip.
                    markingCodeFormatItem = Enum.valueOf(MarkingCodeFormat.class, item.getAsString());
                } catch (Exception ex) {
                    // unknown formats are skipped
                }
                if (markingCodeFormatItem != null) {
                    markingCodeFormat.add(markingCodeFormatItem);
                }
            }
        }

        return new MarkingCode(valueByAi, possibleAccoutingOptions, accountingOption, markingCodeFormat);
    }

    @Override
    public JsonObject serialize(MarkingCode markingCode) {
        // Extends the base converter's object, then always adds valueByAi and both arrays even
        // when they are empty, so readers get {} or [] rather than a missing key.
        JsonObject jsonObject = super.serialize(markingCode);

        JsonObject jsonObjectItems = new JsonObject();
        Map<String, String> valueByAi = markingCode.getValueByAi();
        if (valueByAi != null && !valueByAi.isEmpty()) {
            for (Map.Entry<String, String> item: valueByAi.entrySet()) {
                // Entries with a null key or a null value are left out, so the output holds only
                // string pairs.
                if (item.getKey() != null && item.getValue() != null) {
                    jsonObjectItems.addProperty(item.getKey(), item.getValue());
                }
            }
        }
        jsonObject.add("valueByAi", jsonObjectItems);

        JsonArray possibleAccoutingOptionsArray = new JsonArray();
        Set<OrmProductAccountingOption> possibleAccoutingOptions = markingCode.getPossibleAccoutingOptions();
        if (possibleAccoutingOptions != null && !possibleAccoutingOptions.isEmpty()) {
            for (OrmProductAccountingOption item: possibleAccoutingOptions) {
                if (item != null) {
                    // Options are written as their ids, the same form that deserialize looks up
                    // by.
                    possibleAccoutingOptionsArray.add(item.getId());
                }
            }
        }
        jsonObject.add("possibleAccoutingOptions", possibleAccoutingOptionsArray);

        // The key is omitted entirely when no option is set.
        if (markingCode.getAccountingOption() != null) {
            jsonObject.addProperty("accountingOption", markingCode.getAccountingOption().getId());
        }

        JsonArray markingCodeFormatArray = new JsonArray();
        Set<MarkingCodeFormat> markingCodeFormat = markingCode.getMarkingCodeFormat();
        if (markingCodeFormat != null && !markingCodeFormat.isEmpty()) {
            for (MarkingCodeFormat item: markingCodeFormat) {
                if (item != null) {
                    // name() is the exact form that Enum.valueOf accepts, so formats survive a
                    // round trip.
                    markingCodeFormatArray.add(item.name());
                }
            }
        }
        jsonObject.add("markingCodeFormat", markingCodeFormatArray);

        return jsonObject;
    }

}
