/*
 * Converts product-unit catalog records between JSON and OrmProductUnit, adding a base-unit
 * reference, unit and package types, and three conversion quantities to the generic catalog
 * conversion. The base converter runs first in each direction, and the unit fields are touched
 * only for element records. On input the base unit arrives as a nested object and the types as
 * enumeration values. On output they become a string id and enumeration ids under Id-suffixed
 * keys.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitPackageType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductUnitConverter extends OrmCatalogConverter<OrmProductUnit> 
{
	// Constructors

	public ProductUnitConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmProductUnit.class);
	}

	// Overridable methods
	
	@Override
	public OrmProductUnit deserialize(JsonObject jsonObject)
	{
		OrmProductUnit model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// The base unit is itself an OrmProductUnit, so a unit refers to another record of the
			// same type.
			model.setBaseUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "baseUnit", OrmProductUnit.class));
			model.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmProductUnitType.class, null));
			model.setPackageType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "packageType", OrmProductUnitPackageType.class, null));
			// Three separate quantities relate a package to its owner unit and to its parent
			// package. Each is read independently, and none is derived from another here.
			model.setQuantityOfOwnerUnitIncludedInPackage(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantityOfOwnerUnitIncludedInPackage"));
			model.setQuantityOfPackageIncludedInOwnerUnit(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantityOfPackageIncludedInOwnerUnit"));
			model.setQuantityOfParentPackageIncludedInPackage(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantityOfParentPackageIncludedInPackage"));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmProductUnit model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// The base-unit id is written without a null check, so the key is present on every
			// element record.
			jsonObject.addProperty("baseUnitId", OrmHelper.extractStringId(model.getBaseUnit()));
			
			// Enumerations are written by id only when set; a null type omits the key.
			if(model.getType() != null)
			{
				jsonObject.addProperty("typeId", model.getType().getId());
			}
			
			if(model.getPackageType() != null)
			{
				jsonObject.addProperty("packageTypeId", model.getPackageType().getId());
			}
			
			// Each quantity is converted with doubleValue, so all three must be non-null when an
			// element unit is serialized.
			jsonObject.addProperty("quantityOfOwnerUnitIncludedInPackage", model.getQuantityOfOwnerUnitIncludedInPackage().doubleValue());
			jsonObject.addProperty("quantityOfPackageIncludedInOwnerUnit", model.getQuantityOfPackageIncludedInOwnerUnit().doubleValue());
			jsonObject.addProperty("quantityOfParentPackageIncludedInPackage", model.getQuantityOfParentPackageIncludedInPackage().doubleValue());
		}
		
		return jsonObject;
	}
}
