/*
 * Converts a receipt-of-products document between a Gson JsonObject and its model, with two kinds
 * of child rows: product items and package barcode items. deserialize lets the base converter
 * create the document and then reads the incoming document's date and number, the references, the
 * VAT flag and the amount. It then passes each row array, with the parent document, to its own
 * nested converter. serialize adds to the base JSON the formatted date, the references reduced to
 * string ids, the flag, the amount, and both row lists. The outer constructor creates both nested
 * converters once and reuses them for every call.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class ReceiptOfProductsConverter extends OrmDocumentConverter<OrmReceiptOfProducts> {

    /**
     * Both row converters share the outer ClientHelper and are used by deserialize and serialize.
     */
    private ProductItemConverter productItemConverter;
    private PackageBarcodeItemConverter packageBarcodeItemConverter;

    public ReceiptOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmReceiptOfProducts.class);

        productItemConverter = new ProductItemConverter(clientHelper);
        packageBarcodeItemConverter = new PackageBarcodeItemConverter(clientHelper);
    }

    @Override
    public OrmReceiptOfProducts deserialize(JsonObject jsonObject) {
        OrmReceiptOfProducts document = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();
        // The date is parsed by the shared helper here. On write, it is formatted with
        // StaticHelper.JSON_DATE_TIME_FORMATTER, so the two must agree on the format.
        document.setIncomeDocDate(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "incomeDocDate"));
        document.setIncomeDocNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "incomeDocNumber"));
        document.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        document.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        document.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));
        document.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
        document.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        document.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        // The document's current flag, as set by the base deserialize, is passed to the helper as
        // its last argument, which serves as the default for this boolean.
        document.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "amountIncludeVat", document.isAmountIncludeVat()));
        // The amount uses the currency helper. It is the only numeric field on the document
        // itself.
        document.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        // Rows are read from productItems but written as productItemList. A missing or JSON-null
        // value leaves the list untouched. A non-array value makes getAsJsonArray throw
        // IllegalStateException.
        JsonElement productItemListJsonElement = jsonObject.get("productItems");
        if (productItemListJsonElement != null && !productItemListJsonElement.isJsonNull()) {
            document.setProductItemList(new OrmCollection<OrmReceiptOfProducts.OrmProductItem>(productItemConverter.deserialize(document, productItemListJsonElement.getAsJsonArray())));
        }

        // Handled like the product rows: packageBarcodeItems is read here, while
        // packageBarcodeItemList is written. Each list is set independently, so one can be present
        // without the other.
        JsonElement packageBarcodeItemListJsonElement = jsonObject.get("packageBarcodeItems");
        if (packageBarcodeItemListJsonElement != null && !packageBarcodeItemListJsonElement.isJsonNull()) {
            document.setPackageBarcodeItemList(new OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem>(packageBarcodeItemConverter.deserialize(document, packageBarcodeItemListJsonElement.getAsJsonArray())));
        }

        return document;
    }

    @Override
    public JsonObject serialize(OrmReceiptOfProducts document) {
        JsonObject jsonObject = super.serialize(document);

        // A null date is written as a JSON null, because Gson's addProperty stores a null String
        // as JsonNull. The key is therefore always present.
        jsonObject.addProperty("incomeDocDate", document.getIncomeDocDate() != null ? StaticHelper.JSON_DATE_TIME_FORMATTER.print(document.getIncomeDocDate()) : null);
        // A null number likewise becomes a JSON null rather than a missing key.
        jsonObject.addProperty("incomeDocNumber", document.getIncomeDocNumber());
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(document.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(document.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(document.getContract()));
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(document.getPriceType()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(document.getCurrency()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(document.getWarehouse()));
        // The flag is written as a JSON boolean on every call.
        jsonObject.addProperty("amountIncludeVat", document.isAmountIncludeVat());
        // The amount must be non-null, or doubleValue throws NullPointerException.
        jsonObject.addProperty("amount", document.getAmount().doubleValue());
        // The product rows are written before the barcode rows. Each list gets its own key from
        // its own converter.
        jsonObject.add("productItemList", productItemConverter.serialize(document.getProductItemList()));
        jsonObject.add("packageBarcodeItemList", packageBarcodeItemConverter.serialize(document.getPackageBarcodeItemList()));

        return jsonObject;
    }

    //
    // Inner classes
    //

    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmReceiptOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmReceiptOfProducts.OrmProductItem deserialize(OrmReceiptOfProducts document, JsonObject jsonObject) {
            // The base converter creates the row from the parent document and its JSON, and the
            // fields below are filled on that instance.
            OrmReceiptOfProducts.OrmProductItem item = super.deserialize(document, jsonObject);

            ClientHelper clientHelper = getClientHelper();
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            // Product rows carry a serial-number reference in addition to the product, feature,
            // unit and series fields used in the barcode rows.
            item.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            // vatRate is read as an enumeration whose default is null. A missing or unmatched
            // value leaves the row's rate null, which serialize handles by leaving out vatRateId.
            item.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));
            // Each row can hold its own price type, warehouse and organization, besides the ones
            // on the document.
            item.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
            item.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
            item.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
            item.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            item.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            item.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));
            // All five numeric fields are read independently, and nothing here checks that amount,
            // vatAmount and amountWithVat match price times quantity.
            item.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

            return item;
        }

        @Override
        public JsonObject serialize(OrmReceiptOfProducts.OrmProductItem item) {
            // Properties below are added after the base serialization, so a same-named key from
            // the base would be replaced.
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(item.getSerialNumber()));
            // Unlike the other references, the VAT rate is left out entirely when it is null,
            // instead of being sent as a null id. It is written from the enumeration's getId
            // rather than through OrmHelper.
            if (item.getVatRate() != null)
                jsonObject.addProperty("vatRateId", item.getVatRate().getId());
            jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(item.getPriceType()));
            jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(item.getWarehouse()));
            jsonObject.addProperty("organizationId", OrmHelper.extractStringId(item.getOrganization()));
            // All five numeric fields must be non-null, because each doubleValue call throws
            // NullPointerException on a null value.
            jsonObject.addProperty("price", item.getPrice().doubleValue());
            jsonObject.addProperty("quantity", item.getQuantity().doubleValue());
            jsonObject.addProperty("amount", item.getAmount().doubleValue());
            jsonObject.addProperty("vatAmount", item.getVatAmount().doubleValue());
            jsonObject.addProperty("amountWithVat", item.getAmountWithVat().doubleValue());

            return jsonObject;
        }

    }

    /**
     * Converts the package barcode rows. Each row ties a product, feature, unit and series to the
     * scanned strings barcode, gtin and serial.
     */
    public static class PackageBarcodeItemConverter extends OrmDocumentItemConverter<OrmReceiptOfProducts, OrmReceiptOfProducts.OrmPackageBarcodeItem> {

        public PackageBarcodeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmReceiptOfProducts.OrmPackageBarcodeItem.class);
        }

        @Override
        public OrmReceiptOfProducts.OrmPackageBarcodeItem deserialize(OrmReceiptOfProducts document, JsonObject jsonObject) {
            // The base builds the row from the parent document and its JSON before the fields
            // below are filled.
            OrmReceiptOfProducts.OrmPackageBarcodeItem item = super.deserialize(document, jsonObject);

            ClientHelper clientHelper = getClientHelper();
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            // The three text fields are taken as strings unchanged, with no parsing or validation
            // here.
            item.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));
            item.setGtin(ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));
            item.setSerial(ConverterHelper.deserializeString(clientHelper, jsonObject, "serial"));

            return item;
        }

        @Override
        public JsonObject serialize(OrmReceiptOfProducts.OrmPackageBarcodeItem item) {
            // This row type has no numeric fields, so a null value does not throw here.
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
            // Null strings are written as JSON nulls by Gson's addProperty, so these keys are
            // always present.
            jsonObject.addProperty("barcode", item.getBarcode());
            jsonObject.addProperty("gtin", item.getGtin());
            jsonObject.addProperty("serial", item.getSerial());

            return jsonObject;
        }

    }

}
