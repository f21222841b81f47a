/*
 * Converts identity card catalog records between JSON and OrmIdentityCard. A record carries the
 * card number, the PIN code, the issue date and a reference to the card's owner, which can be any
 * model type. Both directions act only on ELEMENT records.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class IdentityCardConverter extends OrmCatalogConverter<OrmIdentityCard> {

    public IdentityCardConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmIdentityCard.class);
    }

    @Override
    public OrmIdentityCard deserialize(JsonObject jsonData) {
        OrmIdentityCard model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setCardNumber(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "cardNumber")
            );
            model.setCardPinCode(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "cardPinCode")
            );

            // The owner is first read as a full polymorphic model from cardOwner. Only when that
            // yields null does the code fall back to the cardOwnerType string and the cardOwnerId
            // string, which OrmHelper.idFromString turns into an id.
            OrmModel polymorphic = ConverterHelper.deserializePolymorphic(clientHelper, jsonData, "cardOwner");
            if (polymorphic != null) {
                model.setCardOwner(polymorphic);
            }
            else {
                model.setCardOwner(
                        ConverterHelper.deserializeString(clientHelper, jsonData, "cardOwnerType"),
                        OrmHelper.idFromString(
                                ConverterHelper.deserializeString(clientHelper, jsonData, "cardOwnerId")
                        )
                );
            }
            model.setIssuedAt(
                    ConverterHelper.deserializeDateTime(clientHelper, jsonData, "issuedAt")
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmIdentityCard model) {
        JsonObject jsonData = super.serialize(model);

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            jsonData.addProperty("cardNumber", model.getCardNumber());
            jsonData.addProperty("cardPinCode", model.getCardPinCode());
            // The owner always goes out as the type and id pair, never as a nested cardOwner
            // object, so serialize produces the shape that the fallback branch reads.
            jsonData.addProperty("cardOwnerType", model.getCardOwnerType());
            jsonData.addProperty("cardOwnerId", StringHelper.toString(model.getCardOwnerId(), null));
            // issuedAt is omitted when unset, while the number and PIN are always written and
            // become JSON null when missing.
            if (model.getIssuedAt() != null) {
                jsonData.addProperty("issuedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getIssuedAt()));
            }
        }

        return jsonData;
    }
}
