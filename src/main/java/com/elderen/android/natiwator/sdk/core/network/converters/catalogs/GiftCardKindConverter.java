/*
 * Converts gift card kind catalog records between JSON and OrmGiftCardKind. A record holds a
 * currency link, a partial-use flag, a face value and a validity rule made of a type, a period
 * unit with a count, and optional start and end dates. Both directions act only on ELEMENT
 * records. Most outgoing keys differ from the incoming ones: for example, usePartially is read but
 * useGiftCardPartially is written, and validityType becomes giftCardValidityTypeId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGiftCardKindValidityType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.enums.OrmPeriodicity;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class GiftCardKindConverter extends OrmCatalogConverter<OrmGiftCardKind> {

    public GiftCardKindConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmGiftCardKind.class);
    }

    @Override
    public OrmGiftCardKind deserialize(JsonObject jsonData) {
        OrmGiftCardKind model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The currency arrives as a nested object and is built into an OrmCurrency, while
            // serialize sends only its string id as currencyId.
            model.setCurrency(
                    ConverterHelper.deserializeModel(clientHelper, jsonData, "currency", OrmCurrency.class)
            );
            model.setUsePartially(
                    ConverterHelper.deserializeBoolean(clientHelper, jsonData, "usePartially", model.isUsePartially())
            );
            // The face value goes through the currency reader and the period count through the
            // decimal reader, and serialize turns both into doubles.
            model.setGiftCardValue(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonData, "giftCardValue")
            );
            model.setValidityType(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonData, "validityType", OrmGiftCardKindValidityType.class, null)
            );
            // validityPeriod uses the shared OrmPeriodicity enumeration, while validityType is
            // specific to gift card kinds. Both take null as the last argument.
            model.setValidityPeriod(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonData, "validityPeriod", OrmPeriodicity.class, null)
            );
            model.setValidityPeriodCount(
                    ConverterHelper.deserializeDecimal(clientHelper, jsonData, "validityPeriodCount")
            );
            model.setValidityStartedAt(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "validityStartedAt")
            );
            model.setValidityExpiredAt(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "validityExpiredAt")
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmGiftCardKind model) {
        JsonObject jsonData = super.serialize(model);

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            jsonData.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
            jsonData.addProperty("useGiftCardPartially", model.isUsePartially());
            // giftCardValue and validityPeriodCount are dereferenced with no null check, so an
            // ELEMENT must have both set before it is serialized.
            jsonData.addProperty("giftCardValue", model.getGiftCardValue().doubleValue());
            // The two enumerations and the two dates are optional, and a null value leaves its key
            // out instead of writing JSON null.
            if (model.getValidityType() != null) {
                jsonData.addProperty("giftCardValidityTypeId", model.getValidityType().getId());
            }
            if (model.getValidityPeriod() != null) {
                jsonData.addProperty("giftCardValidityPeriodId", model.getValidityPeriod().getId());
            }
            jsonData.addProperty("giftCardValidityPeriodCount", model.getValidityPeriodCount().doubleValue());
            // Dates are printed with StaticHelper.JSON_DATE_TIME_FORMATTER, the same formatter the
            // employee, form and identity card converters use for outgoing dates.
            if (model.getValidityStartedAt() != null) {
                jsonData.addProperty(
                        "giftCardValidityStartedAt",
                        StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getValidityStartedAt())
                );
            }
            if (model.getValidityExpiredAt() != null) {
                jsonData.addProperty(
                        "giftCardValidityExpiredAt",
                        StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getValidityExpiredAt())
                );
            }
        }

        return jsonData;
    }
}
