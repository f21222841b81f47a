/*
 * Converts product-kind catalog records between JSON and the OrmProductKind model, adding
 * kind-specific fields to what the generic catalog converter already handles. Each direction first
 * delegates to the base class. It then adds accounting, unit, package, feature, VAT, serial-number
 * and taxation fields only when the record is an element. Reading expects nested objects and
 * enumeration values under plain keys, while writing emits flat identifiers under keys ending in
 * Id, so the outgoing shape differs from the incoming one.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductKindConverter extends OrmCatalogConverter<OrmProductKind> 
{
	// Constructors

	public ProductKindConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmProductKind.class);
	}

	// Overridable methods

	@Override
	public OrmProductKind deserialize(JsonObject jsonObject)
	{
		// The base converter builds the model and fills the shared catalog fields first; the
		// element-type check below relies on that result.
		OrmProductKind model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Kind-specific fields are read only for element records; any other element type returns
		// with just the base catalog fields.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setAccountingOption(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "accountingOption", OrmProductAccountingOption.class, null));
			model.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
			model.setPackageSet(ConverterHelper.deserializeModel(clientHelper, jsonObject, "packageSet", OrmProductUnitPackageSet.class));
			model.setUsePackageOption(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "usePackageOption", OrmUsePackageOption.class, null));
			model.setUseFeatureOption(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "useFeatureOption", OrmUseFeatureOption.class, null));
			model.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));
			// The model's current flag is passed as the fallback, so an absent key keeps the value
			// already on the model.
			model.setUseSerialNumbers(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "useSerialNumbers", model.isUseSerialNumbers()));
			model.setTaxationType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "taxationType", OrmTaxationType.class, null));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmProductKind model)
	{
		// Serialization follows the same order as deserialize: base fields first, then the
		// element-only fields added to the same object.
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// Enumerations are sent by their id under an Id-suffixed key, and a null enumeration
			// leaves the key out entirely instead of writing a null.
			if(model.getAccountingOption() != null)
			{
				jsonObject.addProperty("accountingOptionId", model.getAccountingOption().getId());	
			}
			
			// References are written as string ids with no null check here, so both keys are
			// present for every element. What appears for an unset unit or package set is whatever
			// OrmHelper.extractStringId returns.
			jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
			jsonObject.addProperty("packageSetId", OrmHelper.extractStringId(model.getPackageSet()));
			
			if(model.getUsePackageOption() != null)
			{
				jsonObject.addProperty("usePackageOptionId", model.getUsePackageOption().getId());	
			}
			
			if(model.getUseFeatureOption() != null)
			{
				jsonObject.addProperty("useFeatureOptionId", model.getUseFeatureOption().getId());	
			}
			
			if(model.getVatRate() != null)
			{
				jsonObject.addProperty("vatRateId", model.getVatRate().getId());	
			}
			
			// The boolean is written unconditionally, so this key is always present on element
			// records.
			jsonObject.addProperty("useSerialNumbers", model.isUseSerialNumbers());
			
			if(model.getTaxationType() != null)
			{
				jsonObject.addProperty("taxationTypeId", model.getTaxationType().getId());
			}
		}
		
		return jsonObject;
	}
}
