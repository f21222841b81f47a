/*
 * Maps bonus-point register records to and from JSON on top of the generic register converter.
 * Partner and loyalty program are read as nested objects but written back as flat "partnerId" and
 * "loyaltyProgramId" keys. The three amounts, income, outcome and reserve, are read through the
 * currency helper and written as plain JSON numbers.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class BonusPointConverter extends OrmRegisterConverter<OrmBonusPoint> {
    public BonusPointConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmBonusPoint.class);
    }

    @Override
    public OrmBonusPoint deserialize(JsonObject jsonObject) {
        // The base converter fills the shared register fields before the partner, program and
        // amounts are added.
        OrmBonusPoint result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        result.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        result.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
        // Income, outcome and reserve use the same currency reader, so they share one numeric form
        // on the model.
        result.setIncome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "income"));
        result.setOutcome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "outcome"));
        result.setReserve(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "reserve"));
        return result;
    }

    @Override
    public JsonObject serialize(OrmBonusPoint model) {
        JsonObject result = super.serialize(model);
        result.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
        result.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
        // Each amount is turned into a double before it is written, so the JSON carries double
        // precision. All three amounts must be non-null when serializing, because doubleValue() is
        // called on each of them without a check.
        result.addProperty("income", Double.valueOf(model.getIncome().doubleValue()));
        result.addProperty("outcome", Double.valueOf(model.getOutcome().doubleValue()));
        result.addProperty("reserve", Double.valueOf(model.getReserve().doubleValue()));
        return result;
    }
}
