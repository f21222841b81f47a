/*
 * Converts cash register catalog entries between JSON and the model. After the base catalog
 * fields, entries whose element type is ELEMENT also get organization, currency, warehouse,
 * distribution, register type and two number strings. Linked models are read from plain keys such
 * as "organization" and written back as ids under keys ending in "Id". The type enum is read from
 * "type" with null as the default and written as "typeId" only when set.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class CashRegisterConverter extends OrmCatalogConverter<OrmCashRegister>
{
    //region constructors

    public CashRegisterConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmCashRegister.class);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmCashRegister deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmCashRegister result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // Only ELEMENT entries hold the register fields; any other element type keeps only what
        // the base converter read.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            result.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
            result.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
            result.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
            result.setCashRegisterDistribution(ConverterHelper.deserializeModel(clientHelper, jsonObject, "cashRegisterDistribution", OrmCashRegisterDistribution.class));
            // Passes null as the default, so a missing or unmatched "type" leaves the register
            // type null.
            result.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmCashRegisterType.class, null));
            // Both number fields are read as plain strings from keys with the same name they are
            // written under.
            result.setRegistrationNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "registrationNumber"));
            result.setSerialNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "serialNumber"));
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmCashRegister dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // Each linked model is reduced to its string id by OrmHelper.extractStringId, so the
            // output holds ids only.
            result.addProperty("organizationId", OrmHelper.extractStringId(dataObject.getOrganization()));
            result.addProperty("currencyId", OrmHelper.extractStringId(dataObject.getCurrency()));
            result.addProperty("warehouseId", OrmHelper.extractStringId(dataObject.getWarehouse()));
            result.addProperty("cashRegisterDistributionId", OrmHelper.extractStringId(dataObject.getCashRegisterDistribution()));
            // A null type adds no "typeId" key at all, rather than a null value.
            if(dataObject.getType() != null)
            {
                result.addProperty("typeId", dataObject.getType().getId());
            }
            // The number strings are added even when null; addProperty with a null string stores
            // JSON null in Gson.
            result.addProperty("registrationNumber", dataObject.getRegistrationNumber());
            result.addProperty("serialNumber", dataObject.getSerialNumber());
        }

        return result;
    }

    //endregion
}
