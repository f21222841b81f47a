/*
 * Converts product-series catalog records between JSON and OrmProductSeries, adding a serial
 * number and produced and expiry timestamps to the base catalog conversion. Both directions run
 * the base converter first and handle the series fields only for element records. Timestamps are
 * parsed by ConverterHelper on the way in and formatted with the shared JSON date-time formatter
 * on the way out.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class ProductSeriesConverter extends OrmCatalogConverter<OrmProductSeries>
{
	// Constructors

	public ProductSeriesConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmProductSeries.class);
	}
	
	// Overridable methods

	@Override
	public OrmProductSeries deserialize(JsonObject jsonObject)
	{
		OrmProductSeries model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Non-element records skip the series fields and keep only what the base converter filled.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setSerialNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "serialNumber"));
			model.setProducedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "producedAt"));
			model.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmProductSeries model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			jsonObject.addProperty("serialNumber", model.getSerialNumber());
			
			// A null timestamp omits its key instead of being formatted. The serial number above
			// is always written, as a JSON null when unset.
			if(model.getProducedAt() != null)
			{
				jsonObject.addProperty("producedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getProducedAt()));
			}
			
			if(model.getExpiredAt() != null)
			{
				jsonObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
			}
		}
		
		return jsonObject;
	}
}
