/*
 * Converts serial-number catalog records between JSON and OrmSerialNumber, adding a serial number
 * string and a gtin string to the generic catalog conversion. Both fields are read and written
 * under the same keys, after the base converter has run and only for element records.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SerialNumberConverter extends OrmCatalogConverter<OrmSerialNumber> 
{
	// Constructors

	public SerialNumberConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmSerialNumber.class);
	}

	// Overridable methods

	@Override
	public OrmSerialNumber deserialize(JsonObject jsonObject)
	{
		OrmSerialNumber model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Records that are not elements keep only the base catalog fields.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setSerialNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "serialNumber"));
			model.setGtin(ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmSerialNumber model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// Both strings are written even when null, since Gson's addProperty stores a JSON null
			// for a null string.
			jsonObject.addProperty("serialNumber", model.getSerialNumber());
			jsonObject.addProperty("gtin", model.getGtin());
		}
		
		return jsonObject;
	}
}
