/*
 * Converts a user between JSON and OrmUser on top of the base ORM converter, adding the username,
 * the email and the principal the user belongs to. The principal is read either as a full
 * polymorphic catalog object or, when that yields null, as a type string plus an id. Serialize
 * writes only the type and the id, under the keys ownerType and ownerId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class UserConverter extends OrmModelConverter<OrmUser> {

    public UserConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmUser.class);
    }

    @Override
    public OrmUser deserialize(JsonObject jsonObject) {
        OrmUser user = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();
        user.setUsername(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "username"));
        user.setEmail(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "email"));

        // A nested principal object takes precedence. When it yields null, the two-argument
        // setPrincipal is used instead, with the principalType string and the id parsed from
        // principalId.
        OrmCatalog ormCatalog = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "principal");
        if (ormCatalog != null) {
            user.setPrincipal(ormCatalog);
        } else {
            user.setPrincipal(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "principalType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "principalId"))
            );
        }

        return user;
    }

    @Override
    public JsonObject serialize(OrmUser user) {
        JsonObject jsonObject = super.serialize(user);

        jsonObject.addProperty("username", user.getUsername());
        jsonObject.addProperty("email", user.getEmail());

        // The output keys are ownerType and ownerId, not the principal names read above. The id
        // goes through StringHelper with null as the fallback.
        jsonObject.addProperty("ownerType", user.getPrincipalType());
        jsonObject.addProperty("ownerId", StringHelper.toString(user.getPrincipalId(), null));

        return jsonObject;
    }

}
