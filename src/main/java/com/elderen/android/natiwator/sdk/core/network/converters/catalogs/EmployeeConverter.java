/*
 * Converts employee catalog records between JSON and OrmEmployee, adding personal data, login
 * details and links to other catalogs on top of the base catalog fields. Incoming links arrive as
 * nested objects and are built into models through ConverterHelper.deserializeModel. Outgoing
 * links are written as plain string ids through OrmHelper.extractStringId, so the two directions
 * use different keys for the same field. Every extra field is read and written only when the
 * record's element type is ELEMENT.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmEmployeeType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class EmployeeConverter extends OrmCatalogConverter<OrmEmployee> {

    public EmployeeConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmEmployee.class);
    }

    @Override
    public OrmEmployee deserialize(JsonObject jsonData) {
        // super.deserialize must run first, because it creates the model and fills in the element
        // type that gates everything below.
        OrmEmployee model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setPrefix(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "prefix")
            );
            model.setFirstName(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "firstName")
            );
            model.setMiddleName(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "middleName")
            );
            model.setLastName(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "lastName")
            );
            // Enumerations are read from the gender and type keys with null as the last argument,
            // while serialize writes their ids under genderId and typeId.
            model.setGender(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonData, "gender", OrmGender.class, null)
            );
            // Birthdate goes through the shared date-time reader, and serialize prints it back
            // with StaticHelper.JSON_DATE_TIME_FORMATTER.
            model.setBirthdate(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "birthdate")
            );
            model.setItn(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "itn")
            );
            model.setType(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonData, "type", OrmEmployeeType.class, null)
            );
            model.setUsername(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "username")
            );
            model.setEmail(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "email")
            );
            model.setPhone(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "phone")
            );
            // Unlike the string readers, the boolean reader also receives the flag the model
            // already holds as its last argument.
            model.setAllowLogin(
                    ConverterHelper.deserializeBoolean(clientHelper, jsonData, "allowLogin", model.isAllowLogin())
            );
            model.setPosition(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "position")
            );
            // Each of the six references (organization, price type, warehouse, cash box, cash
            // register, currency) is read as a nested object and turned into a model of the named
            // class.
            model.setOrganization(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "organization", OrmOrganization.class)
            );
            model.setPriceType(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "priceType", OrmPriceType.class)
            );
            model.setWarehouse(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "warehouse", OrmWarehouse.class)
            );
            model.setCashBox(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "cashBox", OrmCashBox.class)
            );
            model.setCashRegister(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "cashRegister", OrmCashRegister.class)
            );
            model.setCurrency(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "currency", OrmCurrency.class)
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmEmployee model) {
        JsonObject jsonData = super.serialize(model);

        // This mirrors the deserialize gate, so non-ELEMENT records get only the base catalog
        // keys.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            jsonData.addProperty("prefix", model.getPrefix());
            jsonData.addProperty("firstName", model.getFirstName());
            jsonData.addProperty("middleName", model.getMiddleName());
            jsonData.addProperty("lastName", model.getLastName());
            // Gender and type are optional, and when either is null its id key is left out
            // entirely. Plain string fields such as prefix are always written, and Gson's
            // addProperty stores a null string as JSON null.
            if (model.getGender() != null) {
                jsonData.addProperty("genderId", model.getGender().getId());
            }
            // The birthdate key is omitted when unset rather than sent as null.
            if (model.getBirthdate() != null) {
                jsonData.addProperty("birthdate", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getBirthdate()));
            }
            jsonData.addProperty("itn", model.getItn());
            if (model.getType() != null) {
                jsonData.addProperty("typeId", model.getType().getId());
            }
            jsonData.addProperty("username", model.getUsername());
            jsonData.addProperty("email", model.getEmail());
            jsonData.addProperty("phone", model.getPhone());
            // allowLogin is always written, even when false.
            jsonData.addProperty("allowLogin", model.isAllowLogin());
            jsonData.addProperty("position", model.getPosition());
            // Links are reduced to string ids, so the outgoing object uses organizationId,
            // priceTypeId and so on instead of the nested keys read in deserialize.
            jsonData.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
            jsonData.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
            jsonData.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
            jsonData.addProperty("cashBoxId", OrmHelper.extractStringId(model.getCashBox()));
            jsonData.addProperty("cashRegisterId", OrmHelper.extractStringId(model.getCashRegister()));
            jsonData.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        }

        return jsonData;
    }
}
