/*
 * Converts partner catalog records between JSON objects and OrmPartner models, building on
 * OrmCatalogConverter. In both directions the base class handles the common catalog fields first.
 * Partner fields are then added only when the record's element type is ELEMENT, and any other
 * element type passes through with the base fields alone. Reading takes nested objects such as
 * "contract", while writing sends only the ids, under keys ending in "Id".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class PartnerConverter extends OrmCatalogConverter<OrmPartner> {

    public PartnerConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPartner.class);
    }

    @Override
    public OrmPartner deserialize(JsonObject object) {
        // The base call builds the model and fills in its element type, which the check below
        // reads, so it must come first. getElementType() must be non-null, because equals is
        // called on it.
        OrmPartner model = super.deserialize(object);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setContract(ConverterHelper.deserializeModel(clientHelper, object, "contract", OrmPartnerContract.class));
            model.setFirstName(ConverterHelper.deserializeString(clientHelper, object, "firstName"));
            model.setMiddleName(ConverterHelper.deserializeString(clientHelper, object, "middleName"));
            model.setLastName(ConverterHelper.deserializeString(clientHelper, object, "lastName"));
            model.setGender(ConverterHelper.deserializeEnumeration(clientHelper, object, "gender", OrmGender.class, null));
            model.setBirthdate(ConverterHelper.deserializeDateTime(clientHelper, object, "birthdate"));
            model.setItn(ConverterHelper.deserializeString(clientHelper, object, "itn"));
            model.setIec(ConverterHelper.deserializeString(clientHelper, object, "iec"));
            // Each boolean passes the model's current value as the default argument, so the value
            // already on the model is what the helper is given as the fallback.
            model.setClient(ConverterHelper.deserializeBoolean(clientHelper, object, "client", model.isClient()));
            model.setSupplier(ConverterHelper.deserializeBoolean(clientHelper, object, "supplier", model.isSupplier()));
            model.setOtherRelations(ConverterHelper.deserializeBoolean(clientHelper, object, "otherRelations", model.isOtherRelations()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmPartner model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The contract goes out as its id only, under "contractId" rather than the "contract"
            // key it is read from. If extractStringId yields null, Gson's addProperty writes an
            // explicit JSON null.
            String contractId = OrmHelper.extractStringId(model.getContract());
            result.addProperty("contractId", contractId);
            result.addProperty("firstName", model.getFirstName());
            result.addProperty("middleName", model.getMiddleName());
            result.addProperty("lastName", model.getLastName());
            // A null gender leaves "genderId" out entirely instead of writing null, unlike the
            // id-reference field above.
            if (model.getGender() != null) {
                String genderId = model.getGender().getId();
                result.addProperty("genderId", genderId);
            }
            if (model.getBirthdate() != null) {
                String birthDate = StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getBirthdate());
                result.addProperty("birthdate", birthDate);
            }
            result.addProperty("itn", model.getItn());
            result.addProperty("iec", model.getIec());
            result.addProperty("client", model.isClient());
            result.addProperty("supplier", model.isSupplier());
            result.addProperty("otherRelations", model.isOtherRelations());
            // Every serialized ELEMENT partner is tagged with this fixed type id, whatever the
            // model holds; deserialize never reads a type back.
            result.addProperty("typeId", "partner_types.individual");
        }
        return result;
    }
}
