/*
 * Maps sales register records between JSON and OrmSale models. deserialize fills the base fields
 * and then product and feature references. It also reads a sale document link, either embedded or
 * given as a type and id pair, plus organization, warehouse, partner and currency references, a
 * quantity and five money values. serialize writes the references as "...Id" strings and always
 * writes the document link as a type and id pair. The JSON it sends is therefore flatter than the
 * JSON it reads.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Конвертер продаж.
 */
public class SaleConverter extends OrmRegisterConverter<OrmSale> {

    /**
     * Passes the model class to the base converter so its deserialize returns an OrmSale.
     */
    public SaleConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmSale.class);
    }

    @Override
    public OrmSale deserialize(JsonObject jsonObject) {
        // Base fields first; every setter below writes onto this instance.
        OrmSale obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        // Embedded document if present, otherwise the type and id references
        OrmDocument saleDocument = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "saleDocument");
        // For example, with no "saleDocument" object but a "saleDocumentType" string and a
        // "saleDocumentId" of "7", the two-argument setter gets that type string and the id
        // OrmHelper.idFromString parses from "7". These are the values serialize reads back.
        if (saleDocument != null) obj.setSaleDocument(saleDocument); else
            obj.setSaleDocument(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "saleDocumentType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "saleDocumentId"))
            );

        // The remaining references follow the nested-object form, each under its own key.
        obj.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

        obj.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        obj.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));

        obj.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

        // Quantity uses the decimal reader, while the price and amounts below use the currency
        // reader.
        obj.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));

        obj.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));

        // Each amount and its "Converted" counterpart are read as separate fields; nothing here
        // derives one from the other or from price times quantity.
        obj.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        obj.setAmountConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountConverted"));

        obj.setAmountWithoutDiscount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithoutDiscount"));

        obj.setAmountWithoutDiscountConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithoutDiscountConverted"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmSale obj) {
        JsonObject jsonObject = super.serialize(obj);

        // References are flattened with OrmHelper.extractStringId into "...Id" keys.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("featureId", OrmHelper.extractStringId(obj.getFeature()));

        // Only the type and id are sent, even when deserialize received an embedded document; the
        // id goes through the two-argument StringHelper.toString with null as the second argument.
        jsonObject.addProperty("saleDocumentType", obj.getSaleDocumentType());
        jsonObject.addProperty("saleDocumentId", StringHelper.toString(obj.getSaleDocumentId(), null));

        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(obj.getOrganization()));

        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(obj.getWarehouse()));

        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(obj.getPartner()));

        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(obj.getCurrency()));

        // Each numeric getter is dereferenced without a null check, so all six values must be set
        // before serializing.
        jsonObject.addProperty("quantity", obj.getQuantity().doubleValue());

        jsonObject.addProperty("price", obj.getPrice().doubleValue());

        jsonObject.addProperty("amount", obj.getAmount().doubleValue());

        // The key order here differs from deserialize, which has no effect on the meaning of a
        // JSON object.
        jsonObject.addProperty("amountWithoutDiscount", obj.getAmountWithoutDiscount().doubleValue());

        jsonObject.addProperty("amountConverted", obj.getAmountConverted().doubleValue());

        jsonObject.addProperty("amountWithoutDiscountConverted", obj.getAmountWithoutDiscountConverted().doubleValue());

        return jsonObject;
    }

}//SaleConverter
