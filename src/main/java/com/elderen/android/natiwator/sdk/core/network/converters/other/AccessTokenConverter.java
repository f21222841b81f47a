/*
 * Builds an access token model from JSON, reading its creation time, lifetime, token string and
 * owning user; only the inbound direction is overridden.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.UUID;

public class AccessTokenConverter extends OrmModelConverter<OrmAccessToken> {

    public AccessTokenConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmAccessToken.class);
    }

    /**
     * Skips super.deserialize and creates the instance through createObject, so only the five
     * fields set below are filled.
     */
    @Override
    public OrmAccessToken deserialize(JsonObject json) {
        // the token has no model id of its own; its "id" field is the token value
        OrmAccessToken model = createObject(getClassToDeserialize());
        ClientHelper clientHelper = getClientHelper();
        // The cast selects the UUID form of setId for the null argument.
        model.setId((UUID) null);
        // The creation time comes from the "created" key.
        model.setCreatedAt(ConverterHelper.deserializeDateTime(clientHelper, json, "created"));
        model.setTtl(ConverterHelper.deserializeLong(clientHelper, json, "ttl"));
        model.setToken(ConverterHelper.deserializeString(clientHelper, json, "id"));
        model.setUser(ConverterHelper.deserializeModel(clientHelper, json, "user", OrmUser.class));
        return model;
    }
}
