/*
 * Maps package-barcode catalog records to and from JSON, adding barcode details to the generic
 * catalog conversion. Both methods delegate to the base converter first and touch the barcode
 * fields only for element records. Incoming JSON carries nested product, feature, unit and series
 * objects plus enumeration values. Outgoing JSON replaces them with string ids and enumeration ids
 * under Id-suffixed keys, while the barcode text, quantity and three hash strings keep the same
 * key in both directions.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmBarcodeType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductPackageType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductPackageBarcodeConverter extends OrmCatalogConverter<OrmProductPackageBarcode>
{
	// Constructors

	public ProductPackageBarcodeConverter(ClientHelper clientHelper)
	{
		super(clientHelper, OrmProductPackageBarcode.class);
	}
	
	// Overridable methods
	
	@Override
	public OrmProductPackageBarcode deserialize(JsonObject jsonObject)
	{
		OrmProductPackageBarcode model = super.deserialize(jsonObject);
		
		ClientHelper clientHelper = this.getClientHelper();
		
		// Only element records carry barcode data; for any other element type the model returns
		// with the base fields alone.
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			model.setPackageType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "packageType", OrmProductPackageType.class, null));
			model.setBarcodeType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "barcodeType", OrmBarcodeType.class, null));
			// The four references are built by ConverterHelper from nested objects, each typed by
			// the class passed in.
			model.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
			model.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
			model.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
			model.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
			model.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));
			// Quantity is read as a decimal; serialize calls doubleValue on it, so an element
			// written back needs this value to be non-null.
			model.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
			model.setHashsum(ConverterHelper.deserializeString(clientHelper, jsonObject, "hashsum"));
			model.setHashsumBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "hashsumBarcode"));
			model.setHashsumNormalized(ConverterHelper.deserializeString(clientHelper, jsonObject, "hashsumNormalized"));
		}
		
		return model;
	}
	
	@Override
	public JsonObject serialize(OrmProductPackageBarcode model)
	{
		JsonObject jsonObject = super.serialize(model);
		
		if(model.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
		{
			// Each enumeration is written as its id only when set; a null type omits the key
			// rather than sending a null.
			if(model.getPackageType() != null)
			{
				jsonObject.addProperty("packageTypeId", model.getPackageType().getId());
			}
			
			if(model.getBarcodeType() != null)
			{
				jsonObject.addProperty("barcodeTypeId", model.getBarcodeType().getId());
			}
			
			// References are flattened to string ids and always written for element records. For
			// an unset reference, the output is whatever OrmHelper.extractStringId returns.
			jsonObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
			jsonObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
			jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
			jsonObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));
			// Gson's addProperty stores a JSON null for a null string, so these string keys appear
			// even when the model value is unset.
			jsonObject.addProperty("barcode", model.getBarcode());
			// The quantity goes out as a double JSON number and must be non-null at this point.
			jsonObject.addProperty("quantity", model.getQuantity().doubleValue());
			jsonObject.addProperty("hashsum", model.getHashsum());
			jsonObject.addProperty("hashsumBarcode", model.getHashsumBarcode());
			jsonObject.addProperty("hashsumNormalized", model.getHashsumNormalized());
		}
		
		return jsonObject;
	}
}
