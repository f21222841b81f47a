/*
 * Converts cash box catalog entries between JSON and the model. The base catalog converter handles
 * the common fields first, and this class adds the currency only for entries whose element type is
 * ELEMENT, so other entries carry just the base fields. The currency is read from the key
 * "currency" but written only as its id under "currencyId".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class CashBoxConverter extends OrmCatalogConverter<OrmCashBox>
{
    //region constructors

    public CashBoxConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmCashBox.class);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmCashBox deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmCashBox result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // The element type is set by the base deserializer; this line would fail if it came back
        // null.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            result.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmCashBox dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // Only the id of the linked currency is sent, not the currency itself.
            result.addProperty("currencyId", OrmHelper.extractStringId(dataObject.getCurrency()));
        }

        return result;
    }

    //endregion
}
