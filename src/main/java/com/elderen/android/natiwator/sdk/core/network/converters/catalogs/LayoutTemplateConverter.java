/*
 * Converts layout template catalog records between JSON and OrmLayoutTemplate. A record holds a
 * list of target model names, a template file reference and an internal flag, all handled only for
 * ELEMENT records.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLayoutTemplate;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.util.ArrayList;
import java.util.List;

public class LayoutTemplateConverter extends OrmCatalogConverter<OrmLayoutTemplate> {

    public LayoutTemplateConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLayoutTemplate.class);
    }

    @Override
    public OrmLayoutTemplate deserialize(JsonObject jsonData) {
        OrmLayoutTemplate model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The target list is replaced only when the key holds a non-empty array, so a missing,
            // JSON-null or empty array leaves the model's current list unchanged.
            JsonElement jsonTargetModelList = jsonData.get("targetModelList");
            if (jsonTargetModelList != null && !jsonTargetModelList.isJsonNull()) {
                JsonArray values = jsonTargetModelList.getAsJsonArray();
                if (!values.isEmpty()) {
                    List<String> targetModelList = new ArrayList<>();
                    for (JsonElement targetModel : values) {
                        // Null elements are skipped rather than kept as placeholders, so ["a",
                        // null, "b"] becomes the two-element array {"a", "b"}.
                        if (targetModel != null && !targetModel.isJsonNull()) {
                            targetModelList.add(targetModel.getAsString());
                        }
                    }
                    model.setTargetModelList(targetModelList.toArray(
                            new String[targetModelList.size()]
                    ));
                }
            }
            // The file reference arrives as a nested object and is built into an OrmFile, while
            // serialize writes only its string id as templateFileId.
            model.setTemplateFile(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "templateFile", OrmFile.class)
            );
            // The boolean reader also receives the current internal flag as its last argument.
            model.setInternal(
                    ConverterHelper.deserializeBoolean(clientHelper, jsonData, "internal", model.isInternal())
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmLayoutTemplate model) {
        JsonObject jsonData = super.serialize(model);

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // An array is always written, even when the model has no targets, so the receiver gets
            // [] instead of a missing key.
            JsonArray targetModelList = new JsonArray();
            if (model.getTargetModelList() != null && model.getTargetModelList().length > 0) {
                for (String value : model.getTargetModelList()) {
                    targetModelList.add(value);
                }
            }
            jsonData.add("targetModelList", targetModelList);
            jsonData.addProperty("templateFileId", OrmHelper.extractStringId(model.getTemplateFile()));
            jsonData.addProperty("internal", model.isInternal());
        }

        return jsonData;
    }
}
