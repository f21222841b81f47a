/*
 * Converts coupon catalog entries between JSON and the model. After the base catalog fields,
 * entries whose element type is ELEMENT also get a localized description, code, partner, status,
 * start and expiry times and a use count. The partner is read from "partner" and written as
 * "partnerId", and the status enum is read from "status" and written as "statusId". Both times go
 * out through StaticHelper.JSON_DATE_TIME_FORMATTER and are left out when null, as is a null
 * status.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCouponStatus;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class CouponConverter extends OrmCatalogConverter<OrmCoupon>
{
    //region constructors

    public CouponConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmCoupon.class);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmCoupon deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmCoupon result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // Other element types keep only the base catalog fields.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // Unlike the other reads, the localized string helper takes no client helper.
            result.setDescription(ConverterHelper.deserializeLocalizedString(jsonObject, "description"));
            result.setCode(ConverterHelper.deserializeString(clientHelper, jsonObject, "code"));
            result.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
            // Passes null as the default, so an absent or unmatched status stays null.
            result.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmCouponStatus.class, null));
            result.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            result.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));
            // Read as a long, and written back below unconditionally.
            result.setQuantityOfUses(ConverterHelper.deserializeLong(clientHelper, jsonObject, "quantityOfUses"));
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmCoupon dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // The description goes through the matching localized string helper so it round-trips
            // with the read above.
            ConverterHelper.serializeLocalizedString(result, "description", dataObject.getDescription());
            result.addProperty("code", dataObject.getCode());
            result.addProperty("partnerId", OrmHelper.extractStringId(dataObject.getPartner()));
            // A null status adds no "statusId" key.
            if(dataObject.getStatus() != null)
            {
                result.addProperty("statusId", dataObject.getStatus().getId());
            }
            // Each time is printed with the shared JSON formatter only when set; a null time
            // leaves its key out entirely.
            if(dataObject.getStartedAt() != null)
            {
                result.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(dataObject.getStartedAt()));
            }
            if(dataObject.getExpiredAt() != null)
            {
                result.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(dataObject.getExpiredAt()));
            }
            // Always written, even when the count was never set.
            result.addProperty("quantityOfUses", dataObject.getQuantityOfUses());
        }

        return result;
    }

    //endregion
}
