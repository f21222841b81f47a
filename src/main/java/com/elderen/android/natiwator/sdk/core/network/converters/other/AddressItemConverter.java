/*
 * Maps a postal address item between JSON and its model field by field, using the same key names
 * in both directions. Text parts are copied as strings, while longitude and latitude go through
 * the decimal reader and are written back as doubles.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class AddressItemConverter extends OrmModelConverter<OrmAddressItem> {

    public AddressItemConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmAddressItem.class);
    }

    @Override
    public OrmAddressItem deserialize(JsonObject json) {
        // Base fields are read first; each later key is an independent string or decimal lookup,
        // so their order among themselves does not matter.
        OrmAddressItem model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        model.setFullAddress(ConverterHelper.deserializeString(clientHelper, json, "fullAddress"));
        model.setCountry(ConverterHelper.deserializeString(clientHelper, json, "country"));
        model.setLocality(ConverterHelper.deserializeString(clientHelper, json, "locality"));
        model.setRegion(ConverterHelper.deserializeString(clientHelper, json, "region"));
        model.setDistrict(ConverterHelper.deserializeString(clientHelper, json, "district"));
        model.setCity(ConverterHelper.deserializeString(clientHelper, json, "city"));
        model.setStreet(ConverterHelper.deserializeString(clientHelper, json, "street"));
        model.setBuilding(ConverterHelper.deserializeString(clientHelper, json, "building"));
        model.setZip(ConverterHelper.deserializeString(clientHelper, json, "zip"));
        model.setEntrance(ConverterHelper.deserializeString(clientHelper, json, "entrance"));
        model.setFloor(ConverterHelper.deserializeString(clientHelper, json, "floor"));
        model.setRoom(ConverterHelper.deserializeString(clientHelper, json, "room"));
        model.setIntercom(ConverterHelper.deserializeString(clientHelper, json, "intercom"));
        model.setNote(ConverterHelper.deserializeString(clientHelper, json, "note"));
        // Coordinates are read with the decimal reader, unlike the string parts above.
        model.setLongitude(ConverterHelper.deserializeDecimal(clientHelper, json, "longitude"));
        model.setLatitude(ConverterHelper.deserializeDecimal(clientHelper, json, "latitude"));
        model.setFiasId(ConverterHelper.deserializeString(clientHelper, json, "fiasId"));
        model.setKladrId(ConverterHelper.deserializeString(clientHelper, json, "kladrId"));
        return model;
    }

    @Override
    public JsonObject serialize(OrmAddressItem model) {
        // Gson's addProperty turns a null string into an explicit JSON null, so every text key is
        // present in the output even when it is unset on the model.
        JsonObject json = super.serialize(model);
        json.addProperty("fullAddress", model.getFullAddress());
        json.addProperty("country", model.getCountry());
        json.addProperty("locality", model.getLocality());
        json.addProperty("region", model.getRegion());
        json.addProperty("district", model.getDistrict());
        json.addProperty("city", model.getCity());
        json.addProperty("street", model.getStreet());
        json.addProperty("building", model.getBuilding());
        json.addProperty("zip", model.getZip());
        json.addProperty("entrance", model.getEntrance());
        json.addProperty("floor", model.getFloor());
        json.addProperty("room", model.getRoom());
        json.addProperty("intercom", model.getIntercom());
        json.addProperty("note", model.getNote());
        // Null coordinates are left out entirely instead of being written as null, and a set value
        // is narrowed to double, so 55.7558 is written as the number 55.7558 but digits beyond
        // double precision are lost.
        if (model.getLongitude() != null) {
            json.addProperty("longitude", Double.valueOf(model.getLongitude().doubleValue()));
        }
        if (model.getLatitude() != null) {
            json.addProperty("latitude", Double.valueOf(model.getLatitude().doubleValue()));
        }
        // These two ids are copied unchanged, with null becoming JSON null like the other strings.
        json.addProperty("fiasId", model.getFiasId());
        json.addProperty("kladrId", model.getKladrId());
        return json;
    }
}
