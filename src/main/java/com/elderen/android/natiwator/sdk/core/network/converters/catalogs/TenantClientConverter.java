/*
 * Converts tenant-client catalog records between JSON and OrmTenantClient, adding realm, database,
 * mail, storage and tenant-server settings to the generic catalog conversion. Each direction runs
 * the base converter first and handles these settings only for element records. Most fields
 * round-trip as strings under the same key. The mail-secure flag falls back to the model's current
 * value when read, and the mail port is read as a decimal and written as an integer. The tenant
 * server arrives as a nested object but leaves as a string id under tenantServerId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class TenantClientConverter  extends OrmCatalogConverter<OrmTenantClient> 
{
	// Constructors

	public TenantClientConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmTenantClient.class);
	}
	
	// Overridable methods

	@Override
	public OrmTenantClient deserialize(JsonObject jsonObject)
	{
		OrmTenantClient model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Non-element records return with only the base fields; none of these settings are read
		// for them.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setRealm(ConverterHelper.deserializeString(clientHelper, jsonObject, "realm"));
			model.setDatabaseName(ConverterHelper.deserializeString(clientHelper, jsonObject, "databaseName"));
			model.setDatabasePassword(ConverterHelper.deserializeString(clientHelper, jsonObject, "databasePassword"));
			model.setMailType(ConverterHelper.deserializeString(clientHelper, jsonObject, "mailType"));
			model.setMailHost(ConverterHelper.deserializeString(clientHelper, jsonObject, "mailHost"));
			// The model's current flag is the fallback, so an absent key keeps the value already
			// on the model.
			model.setMailSecure(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "mailSecure", model.isMailSecure()));
			// The port is held as a decimal here and narrowed with intValue on write; for example,
			// a stored 587 is sent as the JSON number 587.
			model.setMailPort(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "mailPort"));
			model.setMailUsername(ConverterHelper.deserializeString(clientHelper, jsonObject, "mailUsername"));
			model.setMailPassword(ConverterHelper.deserializeString(clientHelper, jsonObject, "mailPassword"));
			model.setStorageAccessKeyId(ConverterHelper.deserializeString(clientHelper, jsonObject, "storageAccessKeyId"));
			model.setStorageSecretAccessKey(ConverterHelper.deserializeString(clientHelper, jsonObject, "storageSecretAccessKey"));
			model.setStorageBucket(ConverterHelper.deserializeString(clientHelper, jsonObject, "storageBucket"));
			model.setStorageRoot(ConverterHelper.deserializeString(clientHelper, jsonObject, "storageRoot"));
			model.setStorageDelimiter(ConverterHelper.deserializeString(clientHelper, jsonObject, "storageDelimiter"));
			model.setTenantServer(ConverterHelper.deserializeModel(clientHelper, jsonObject, "tenantServer", OrmTenantServer.class));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmTenantClient model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// Every string is written even when null, since Gson's addProperty stores a JSON null,
			// so element output always carries all these keys.
			jsonObject.addProperty("realm", model.getRealm());
			jsonObject.addProperty("databaseName", model.getDatabaseName());
			jsonObject.addProperty("databasePassword", model.getDatabasePassword());
			jsonObject.addProperty("mailType", model.getMailType());
			jsonObject.addProperty("mailHost", model.getMailHost());
			jsonObject.addProperty("mailSecure", model.isMailSecure());
			// intValue needs a non-null port, so an element tenant client must have its mail port
			// set before serialization.
			jsonObject.addProperty("mailPort", model.getMailPort().intValue());
			jsonObject.addProperty("mailUsername", model.getMailUsername());
			jsonObject.addProperty("mailPassword", model.getMailPassword());
			jsonObject.addProperty("storageAccessKeyId", model.getStorageAccessKeyId());
			jsonObject.addProperty("storageSecretAccessKey", model.getStorageSecretAccessKey());
			jsonObject.addProperty("storageBucket", model.getStorageBucket());
			jsonObject.addProperty("storageRoot", model.getStorageRoot());
			jsonObject.addProperty("storageDelimiter", model.getStorageDelimiter());
			// The server reference is flattened to its string id; for an unset server the value is
			// whatever OrmHelper.extractStringId returns.
			jsonObject.addProperty("tenantServerId",  OrmHelper.extractStringId(model.getTenantServer()));
		}
		
		return jsonObject;
	}
}
