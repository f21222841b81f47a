/*
 * Converts cash register distribution catalog entries between JSON and the model, including their
 * table of sections per product kind. The base catalog converter runs first, and for ELEMENT
 * entries this class adds three section numbers and the item table. Items are handled by the
 * nested ProductKindItemConverter, created once in the constructor and reused for every call. When
 * reading, each item is given the distribution as its owner. The table is read from
 * "productKindItems" and written under "productKindItemList".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.core.network.converters.OrmObjectItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class CashRegisterDistributionConverter extends OrmCatalogConverter<OrmCashRegisterDistribution>
{
    /**
     * Built once per converter with the same client helper and reused for both directions of the
     * item table.
     */
    private ProductKindItemConverter productKindItemConverter;

    //region constructors

    public CashRegisterDistributionConverter(ClientHelper clientHelper)
    {
        super(clientHelper, OrmCashRegisterDistribution.class);
        // Created after super so the item converter shares the helper passed to this converter.
        productKindItemConverter = new ProductKindItemConverter(clientHelper);
    }

    //endregion

    //region overridden methods

    @Override
    public OrmCashRegisterDistribution deserialize(JsonObject jsonObject)
    {
        // конвертируем реквизиты базового класса
        OrmCashRegisterDistribution result = super.deserialize(jsonObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        ClientHelper clientHelper = getClientHelper();
        // Only ELEMENT entries carry section numbers and items; other element types stop after the
        // base fields.
        if(result.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // Each section number is read from the key with the same name it is written under.
            result.setIncomeCashOrderSectionNumber(ConverterHelper.deserializeInt(clientHelper, jsonObject, "incomeCashOrderSectionNumber"));
            result.setOutcomeCashOrderSectionNumber(ConverterHelper.deserializeInt(clientHelper, jsonObject, "outcomeCashOrderSectionNumber"));
            result.setDefaultCheckSectionNumber(ConverterHelper.deserializeInt(clientHelper, jsonObject, "defaultCheckSectionNumber"));

            // конвертируем табличную часть набора разделов по видам товаров
            JsonElement productKindItems = jsonObject.get("productKindItems");
            // A missing key or a JSON null leaves the list as the base deserializer left it; any
            // other value must be an array, since getAsJsonArray throws otherwise.
            if(productKindItems != null && !productKindItems.isJsonNull())
            {
                // The freshly built distribution is passed as owner, so every item is linked to
                // it, and the item list is wrapped in a new OrmCollection.
                result.setProductKindItemList(new OrmCollection<>(productKindItemConverter.deserialize(result, productKindItems.getAsJsonArray())));
            }
        }

        return result;
    }

    @Override
    public JsonObject serialize(OrmCashRegisterDistribution dataObject)
    {
        // конвертируем реквизиты базового класса
        JsonObject result = super.serialize(dataObject);

        // в зависимости от типа элемента, конвертируем реквизиты данного класса
        if(dataObject.getElementType().equals(OrmCatalog.ElementType.ELEMENT))
        {
            // The three section numbers are written unconditionally with the model's current
            // values.
            result.addProperty("incomeCashOrderSectionNumber", dataObject.getIncomeCashOrderSectionNumber());
            result.addProperty("outcomeCashOrderSectionNumber", dataObject.getOutcomeCashOrderSectionNumber());
            result.addProperty("defaultCheckSectionNumber", dataObject.getDefaultCheckSectionNumber());

            // конвертируем табличную часть набора разделов по видам товаров
            result.add("productKindItemList", productKindItemConverter.serialize(dataObject.getProductKindItemList()));
        }

        return result;
    }

    //endregion

    //region ProductKindItemConverter

    public static class ProductKindItemConverter extends OrmObjectItemConverter<OrmCashRegisterDistribution, OrmCashRegisterDistribution.OrmProductKindItem>
    {
        public ProductKindItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmCashRegisterDistribution.OrmProductKindItem.class);
        }

        //region overridden methods

        @Override
        public OrmCashRegisterDistribution.OrmProductKindItem deserialize(OrmCashRegisterDistribution owner, JsonObject jsonObject)
        {
            // конвертируем реквизиты базового класса
            OrmCashRegisterDistribution.OrmProductKindItem result = super.deserialize(owner, jsonObject);

            // The same helper is used for the model lookup and the integer read.
            ClientHelper clientHelper = getClientHelper();
            // Read from "productKind", but written below as an id under "productKindId".
            result.setProductKind(ConverterHelper.deserializeModel(clientHelper, jsonObject, "productKind", OrmProductKind.class));
            result.setSectionNumber(ConverterHelper.deserializeInt(clientHelper, jsonObject, "sectionNumber"));

            return result;
        }

        @Override
        public JsonObject serialize(OrmCashRegisterDistribution.OrmProductKindItem dataObject)
        {
            // конвертируем реквизиты базового класса
            JsonObject result = super.serialize(dataObject);

            // Only the product kind's string id is sent, alongside the section number.
            result.addProperty("productKindId", OrmHelper.extractStringId(dataObject.getProductKind()));
            result.addProperty("sectionNumber", dataObject.getSectionNumber());

            return result;
        }

        //endregion
    }

    //endregion
}
