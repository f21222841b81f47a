/*
 * Converts contact kind catalog entries between JSON and the model. After the base catalog fields,
 * entries whose element type is ELEMENT also get the contact type enum and the required flag. The
 * type is read from "type" and written as "typeId" only when set. The flag is always written, and
 * when absent on reading it keeps the value the model already held.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ContactKindConverter extends OrmCatalogConverter<OrmContactKind>
{
    //region constructors

    public ContactKindConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmContactKind.class);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmContactKind deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmContactKind result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // Entries of another element type keep only the base fields.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // A missing or unmatched "type" leaves the type null because null is the default
            // passed.
            result.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmContactType.class, null));
            // The current value of the new object is the fallback, so a missing "required" key
            // keeps the model's own default instead of forcing false.
            result.setRequired(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "required", result.isRequired()));
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmContactKind dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // When the type is null no "typeId" key is added at all.
            if(dataObject.getType() != null)
            {
                result.addProperty("typeId", dataObject.getType().getId());
            }
            // Always written, so a round trip preserves the flag.
            result.addProperty("required", dataObject.isRequired());
        }

        return result;
    }

    //endregion
}
