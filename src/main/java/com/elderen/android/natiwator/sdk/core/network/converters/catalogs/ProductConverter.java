/*
 * Maps product catalog records between JSON and OrmProduct models via OrmCatalogConverter. The
 * primary image is handled for every element type. All other product fields are handled only for
 * ELEMENT records: article, kind and unit references, several enumerations, a localized
 * description, the VAT rate, and six physical measures (weight, width, length, height, volume,
 * area). Reading takes nested objects for references; writing emits only their ids under keys
 * ending in "Id", and emits enumerations only when non-null.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductConverter extends OrmCatalogConverter<OrmProduct> {

    public ProductConverter(ClientHelper clientHelper) {
        // Only the model class differs per converter. The ClientHelper passed here is read back
        // through getClientHelper() in deserialize and handed to every field helper.
        super(clientHelper, OrmProduct.class);
    }

    @Override
    public OrmProduct deserialize(JsonObject object) {
        // The base builds the model and sets its element type, so it must come before the ELEMENT
        // check below. getElementType() must be non-null for equals.
        OrmProduct model = super.deserialize(object);
        ClientHelper clientHelper = getClientHelper();
        // Unlike the other fields, the primary image is read before the ELEMENT check, so it is
        // filled for every element type. Serialize mirrors this by writing "primaryImageId"
        // outside its own check.
        model.setPrimaryImage(ConverterHelper.deserializeModel(clientHelper, object, "primaryImage", OrmFile.class));
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The article is a plain string, read from and written to the same "article" key.
            model.setArticle(ConverterHelper.deserializeString(clientHelper, object, "article"));
            // References such as kind, gift card kind, package set, unit and supplier are read as
            // nested objects through deserializeModel with the target class; serialize sends each
            // back only as an id.
            model.setKind(ConverterHelper.deserializeModel(clientHelper, object, "kind", OrmProductKind.class));
            model.setGiftCardKind(ConverterHelper.deserializeModel(clientHelper, object, "giftCardKind", OrmGiftCardKind.class));
            model.setPackageSet(ConverterHelper.deserializeModel(clientHelper, object, "packageSet", OrmProductUnitPackageSet.class));
            // Enumerations pass null as their last argument, unlike booleans, which pass the
            // model's current value.
            model.setUsePackageOption(ConverterHelper.deserializeEnumeration(clientHelper, object, "usePackageOption", OrmUsePackageOption.class, null));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, object, "unit", OrmProductUnit.class));
            model.setType(ConverterHelper.deserializeEnumeration(clientHelper, object, "type", OrmProductType.class, null));
            model.setAccountingOption(ConverterHelper.deserializeEnumeration(clientHelper, object, "accountingOption", OrmProductAccountingOption.class, null));
            model.setSupplier(ConverterHelper.deserializeModel(clientHelper, object, "supplier", OrmPartner.class));
            model.setUseFeatureOption(ConverterHelper.deserializeEnumeration(clientHelper, object, "useFeatureOption", OrmUseFeatureOption.class, null));
            model.setDescription(ConverterHelper.deserializeLocalizedString(object, "description"));
            model.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, object, "vatRate", OrmVatRate.class, null));
            // Each measure comes as a group of three keys: a use flag, a unit reference and a
            // decimal value. Flags fall back to the model's current value, while units and values
            // take no default argument.
            model.setWeightCanManuallySet(ConverterHelper.deserializeBoolean(clientHelper, object, "weightCanManuallySet", model.isWeightCanManuallySet()));
            model.setUseWeight(ConverterHelper.deserializeBoolean(clientHelper, object, "useWeight", model.isUseWeight()));
            // Each unit is an OrmProductUnit reference, read nested and written back as the
            // measure name plus "UnitId"; for example, "weightUnit" is read in and "weightUnitId"
            // is written out.
            model.setWeightUnit(ConverterHelper.deserializeModel(clientHelper, object, "weightUnit", OrmProductUnit.class));
            model.setWeight(ConverterHelper.deserializeDecimal(clientHelper, object, "weight"));
            model.setUseWidth(ConverterHelper.deserializeBoolean(clientHelper, object, "useWidth", model.isUseWidth()));
            model.setWidthUnit(ConverterHelper.deserializeModel(clientHelper, object, "widthUnit", OrmProductUnit.class));
            model.setWidth(ConverterHelper.deserializeDecimal(clientHelper, object, "width"));
            model.setUseLength(ConverterHelper.deserializeBoolean(clientHelper, object, "useLength", model.isUseLength()));
            model.setLengthUnit(ConverterHelper.deserializeModel(clientHelper, object, "lengthUnit", OrmProductUnit.class));
            model.setLength(ConverterHelper.deserializeDecimal(clientHelper, object, "length"));
            model.setUseHeight(ConverterHelper.deserializeBoolean(clientHelper, object, "useHeight", model.isUseHeight()));
            model.setHeightUnit(ConverterHelper.deserializeModel(clientHelper, object, "heightUnit", OrmProductUnit.class));
            model.setHeight(ConverterHelper.deserializeDecimal(clientHelper, object, "height"));
            model.setUseVolume(ConverterHelper.deserializeBoolean(clientHelper, object, "useVolume", model.isUseVolume()));
            model.setVolumeUnit(ConverterHelper.deserializeModel(clientHelper, object, "volumeUnit", OrmProductUnit.class));
            model.setVolume(ConverterHelper.deserializeDecimal(clientHelper, object, "volume"));
            model.setUseArea(ConverterHelper.deserializeBoolean(clientHelper, object, "useArea", model.isUseArea()));
            model.setAreaUnit(ConverterHelper.deserializeModel(clientHelper, object, "areaUnit", OrmProductUnit.class));
            model.setArea(ConverterHelper.deserializeDecimal(clientHelper, object, "area"));
            model.setUseSerialNumbers(ConverterHelper.deserializeBoolean(clientHelper, object, "useSerialNumbers", model.isUseSerialNumbers()));
        }
        // Non-ELEMENT records return here with only the base fields and the primary image set.
        return model;
    }

    @Override
    public JsonObject serialize(OrmProduct model) {
        JsonObject result = super.serialize(model);
        // Written even for non-ELEMENT records, matching deserialize. If extractStringId returns
        // null, Gson's addProperty stores a JSON null under "primaryImageId".
        String primaryImageId = OrmHelper.extractStringId(model.getPrimaryImage());
        result.addProperty("primaryImageId", primaryImageId);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            result.addProperty("article", model.getArticle());
            String kindId = OrmHelper.extractStringId(model.getKind());
            result.addProperty("kindId", kindId);
            String giftCardKindId = OrmHelper.extractStringId(model.getGiftCardKind());
            result.addProperty("giftCardKindId", giftCardKindId);
            String packageSetId = OrmHelper.extractStringId(model.getPackageSet());
            result.addProperty("packageSetId", packageSetId);
            // Enumerations (package option, type, accounting option, feature option, VAT rate) go
            // out as their id only when non-null, and a null one leaves its key absent. Reference
            // id keys such as "unitId" are always present.
            if (model.getUsePackageOption() != null) {
                String usePackageOptionId = model.getUsePackageOption().getId();
                result.addProperty("usePackageOptionId", usePackageOptionId);
            }
            String unitId = OrmHelper.extractStringId(model.getUnit());
            result.addProperty("unitId", unitId);
            if (model.getType() != null) {
                String typeId = model.getType().getId();
                result.addProperty("typeId", typeId);
            }
            if (model.getAccountingOption() != null) {
                String accountingOptionId = model.getAccountingOption().getId();
                result.addProperty("accountingOptionId", accountingOptionId);
            }

            // The supplier is an OrmPartner, the same model class PartnerConverter handles; only
            // its id travels, as "supplierId".
            String supplierId = OrmHelper.extractStringId(model.getSupplier());
            result.addProperty("supplierId", supplierId);
            if (model.getUseFeatureOption() != null) {
                String useFeatureOptionId = model.getUseFeatureOption().getId();
                result.addProperty("useFeatureOptionId", useFeatureOptionId);
            }

            // Written under the same "description" key it is read from, through the paired
            // localized string helpers.
            ConverterHelper.serializeLocalizedString(result, "description", model.getDescription());
            if (model.getVatRate() != null) {
                String vatRateId = model.getVatRate().getId();
                result.addProperty("vatRateId", vatRateId);
            }

            result.addProperty("weightCanManuallySet", model.isWeightCanManuallySet());
            // Each measure is written in the order flag, unit id, value, and the unit id key is
            // present even when no unit is set.
            result.addProperty("useWeight", model.isUseWeight());
            String weightUnitId = OrmHelper.extractStringId(model.getWeightUnit());
            result.addProperty("weightUnitId", weightUnitId);
            // All six measure values are converted with doubleValue() unguarded. Weight, width,
            // length, height, volume and area must therefore each be non-null when an ELEMENT
            // product is serialized, even when its use flag is false. For example, a weight of
            // 0.250 goes out as the number 0.25.
            result.addProperty("weight", model.getWeight().doubleValue());
            result.addProperty("useWidth", model.isUseWidth());
            String widthUnitId = OrmHelper.extractStringId(model.getWidthUnit());
            result.addProperty("widthUnitId", widthUnitId);
            result.addProperty("width", model.getWidth().doubleValue());
            result.addProperty("useLength", model.isUseLength());
            String lengthUnitId = OrmHelper.extractStringId(model.getLengthUnit());
            result.addProperty("lengthUnitId", lengthUnitId);
            result.addProperty("length", model.getLength().doubleValue());
            result.addProperty("useHeight", model.isUseHeight());
            String heightUnitId = OrmHelper.extractStringId(model.getHeightUnit());
            result.addProperty("heightUnitId", heightUnitId);
            result.addProperty("height", model.getHeight().doubleValue());
            result.addProperty("useVolume", model.isUseVolume());
            String volumeUnitId = OrmHelper.extractStringId(model.getVolumeUnit());
            result.addProperty("volumeUnitId", volumeUnitId);
            result.addProperty("volume", model.getVolume().doubleValue());
            result.addProperty("useArea", model.isUseArea());
            String areaUnitId = OrmHelper.extractStringId(model.getAreaUnit());
            result.addProperty("areaUnitId", areaUnitId);
            result.addProperty("area", model.getArea().doubleValue());
            result.addProperty("useSerialNumbers", model.isUseSerialNumbers());
        }
        return result;
    }
}
