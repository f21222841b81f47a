/*
 * Converts payment option catalog records between JSON and OrmPaymentOption models, on top of
 * OrmCatalogConverter. The image reference, type, document type, flags and localized description
 * are read and written only for ELEMENT records. References are read as nested objects but written
 * back as ids.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class PaymentOptionConverter extends OrmCatalogConverter<OrmPaymentOption> {

    public PaymentOptionConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPaymentOption.class);
    }

    @Override
    public OrmPaymentOption deserialize(JsonObject object) {
        OrmPaymentOption model = super.deserialize(object);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setPrimaryImage(ConverterHelper.deserializeModel(clientHelper, object, "primaryImage", OrmFile.class));
            model.setType(ConverterHelper.deserializeEnumeration(clientHelper, object, "type", OrmPaymentOptionType.class, null));
            model.setPaymentDocumentType(ConverterHelper.deserializeString(clientHelper, object, "paymentDocumentType"));
            // The model's current value is passed as the default argument for each boolean read.
            model.setReusableOperation(ConverterHelper.deserializeBoolean(clientHelper, object, "reusableOperation", model.isReusableOperation()));
            // The localized description helper takes no ClientHelper, and its serialize
            // counterpart writes under the same "description" key, so this field uses one key name
            // in both directions.
            model.setDescription(ConverterHelper.deserializeLocalizedString(object, "description"));
            model.setEnabled(ConverterHelper.deserializeBoolean(clientHelper, object, "enabled", model.isEnabled()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmPaymentOption model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The primary image is read as a nested "primaryImage" object but written back only as
            // "primaryImageId". A null id becomes a JSON null through Gson's addProperty.
            String primaryImageId = OrmHelper.extractStringId(model.getPrimaryImage());
            result.addProperty("primaryImageId", primaryImageId);
            // A null type leaves "typeId" out of the output rather than writing null.
            if (model.getType() != null) {
                String typeId = model.getType().getId();
                result.addProperty("typeId", typeId);
            }
            result.addProperty("paymentDocumentType", model.getPaymentDocumentType());
            result.addProperty("reusableOperation", model.isReusableOperation());
            ConverterHelper.serializeLocalizedString(result, "description", model.getDescription());
            result.addProperty("enabled", model.isEnabled());
        }
        return result;
    }
}
