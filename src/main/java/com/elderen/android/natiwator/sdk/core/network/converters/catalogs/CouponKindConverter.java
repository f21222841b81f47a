/*
 * Converts coupon kind catalog entries between JSON and the model. After the base catalog fields,
 * entries whose element type is ELEMENT also get an organization, status, start and expiry times
 * and a personalized flag. The organization is read from "organization" and written as
 * "organizationId", and the status is read from "status" and written as "statusId" only when set.
 * Times are printed with StaticHelper.JSON_DATE_TIME_FORMATTER and left out when null. The flag is
 * always written and keeps the model's own value when absent on reading.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCouponKindStatus;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class CouponKindConverter extends OrmCatalogConverter<OrmCouponKind>
{
    //region constructors

    public CouponKindConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmCouponKind.class);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmCouponKind deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmCouponKind result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // Only ELEMENT entries carry these fields; other element types stop after the base ones.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            result.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
            // Null default means an absent or unmatched status leaves the field null.
            result.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmCouponKindStatus.class, null));
            result.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            result.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));
            // The fallback is the new object's current value, so a missing "personalized" key
            // keeps its default.
            result.setPersonalized(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "personalized", result.isPersonalized()));
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmCouponKind dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // The organization is reduced to its string id.
            result.addProperty("organizationId", OrmHelper.extractStringId(dataObject.getOrganization()));
            // A null status adds no key rather than a JSON null.
            if(dataObject.getStatus() != null)
            {
                result.addProperty("statusId", dataObject.getStatus().getId());
            }
            // Start and expiry times are written only when set, each printed by the shared JSON
            // formatter.
            if(dataObject.getStartedAt() != null)
            {
                result.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(dataObject.getStartedAt()));
            }
            if(dataObject.getExpiredAt() != null)
            {
                result.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(dataObject.getExpiredAt()));
            }
            // Always written so the flag survives a round trip.
            result.addProperty("personalized", dataObject.isPersonalized());
        }

        return result;
    }

    //endregion
}
