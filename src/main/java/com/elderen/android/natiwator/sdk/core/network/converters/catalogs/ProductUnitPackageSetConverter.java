/*
 * Converts product unit package sets between JSON and OrmProductUnitPackageSet, adding a single
 * unit reference to the generic catalog conversion. Both directions delegate to the base converter
 * first and handle the unit only for element records. The unit is read as a nested object under
 * unit and written back as a flat string id under unitId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductUnitPackageSetConverter extends OrmCatalogConverter<OrmProductUnitPackageSet>
{
	// Constructors

	public ProductUnitPackageSetConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmProductUnitPackageSet.class);
	}
	
	//Overridable methods

	@Override
	public OrmProductUnitPackageSet deserialize(JsonObject jsonObject)
	{
		OrmProductUnitPackageSet model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Any non-element record returns with only the base catalog fields set.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmProductUnitPackageSet model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// The key is always present for element records; for an unset unit the value is
			// whatever OrmHelper.extractStringId returns.
			jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
		}
		
		return jsonObject;
	}
}
