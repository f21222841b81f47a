/*
 * Maps sales report documents between their ORM models and the JSON objects exchanged over the
 * network, together with the six kinds of line items a report carries. Reading goes through
 * deserialize: the base document converter fills the common fields, each referenced catalog or
 * document is resolved from its nested object, and each item array goes to the matching nested
 * converter along with the parent report. Writing goes the other way: the base converter starts
 * the object, references are reduced to string ids, and each item list is turned into JSON by the
 * same nested converters. One ClientHelper, passed in at construction, is shared by the report
 * converter and all its item converters, and the item converters are built once and reused for
 * every call.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * The outer converter owns one instance of each item converter; the nested static classes need
 * only a ClientHelper, so they can also be constructed on their own.
 */
public class SalesReportConverter extends OrmDocumentConverter<OrmSalesReport>
{
    /**
     * Converters for the six item lists, created in the constructor and kept for the converter's
     * lifetime, so every deserialize and serialize call reuses them instead of building new ones.
     */
    private ProductItemConverter productItemConverter;
    private PackageBarcodeItemConverter packageBarcodeItemConverter;
    private PaymentItemConverter paymentItemConverter;
    private PrepayItemConverter prepayItemConverter;
    private BonusPointIncomeItemConverter bonusPointIncomeItemConverter;
    private BonusPointOutcomeItemConverter bonusPointOutcomeItemConverter;

    public SalesReportConverter(ClientHelper clientHelper)
    {
        // Passing OrmSalesReport.class ties the base document converter to this model type; the
        // item converters are then built with the same ClientHelper so both levels work against
        // one client context.
        super(clientHelper, OrmSalesReport.class);

        productItemConverter = new ProductItemConverter(clientHelper);
        packageBarcodeItemConverter = new PackageBarcodeItemConverter(clientHelper);
        paymentItemConverter = new PaymentItemConverter(clientHelper);
        prepayItemConverter = new PrepayItemConverter(clientHelper);
        bonusPointIncomeItemConverter = new BonusPointIncomeItemConverter(clientHelper);
        bonusPointOutcomeItemConverter = new BonusPointOutcomeItemConverter(clientHelper);
    }

    @Override
    public OrmSalesReport deserialize(JsonObject dataObject)
    {
        // The base converter creates the model and fills the fields common to all documents;
        // everything below only adds report-specific values to that instance, so this call must
        // come first.
        OrmSalesReport model = super.deserialize(dataObject);

        ClientHelper clientHelper = getClientHelper();
        // Each reference is read from a nested JSON object under its key, for example the
        // organization from dataObject.organization; serialize writes the same references back as
        // flat ids such as organizationId, so the read and write shapes differ.
        model.setOrganization(ConverterHelper.deserializeModel(clientHelper, dataObject, "organization", OrmOrganization.class));
        model.setPriceType(ConverterHelper.deserializeModel(clientHelper, dataObject, "priceType", OrmPriceType.class));
        model.setCurrency(ConverterHelper.deserializeModel(clientHelper, dataObject, "currency", OrmCurrency.class));
        model.setWarehouse(ConverterHelper.deserializeModel(clientHelper, dataObject, "warehouse", OrmWarehouse.class));
        model.setCashRegister(ConverterHelper.deserializeModel(clientHelper, dataObject, "cashRegister", OrmCashRegister.class));
        // The shift is a document model rather than a catalog entry, but it is resolved the same
        // way from its nested object.
        model.setCashRegisterShift(ConverterHelper.deserializeModel(clientHelper, dataObject, "cashRegisterShift", OrmCashRegisterShift.class));

        // The model's current flag is passed as the default, so a payload without amountIncludeVat
        // keeps whatever value the model already had instead of forcing false.
        model.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, dataObject, "amountIncludeVat", model.isAmountIncludeVat()));
        model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));

        // Item arrays are read from keys such as productItems, while serialize writes them under
        // productItemList and similar names. A missing key or an explicit JSON null skips the
        // setter and leaves the model's existing list untouched; any other value that is not an
        // array makes Gson's getAsJsonArray throw IllegalStateException.
        JsonElement productItemListArrayElement = dataObject.get("productItems");
        if((productItemListArrayElement != null) && (!productItemListArrayElement.isJsonNull()))
        {
            // The parent report is passed along so each item is built knowing its document; the
            // resulting items are wrapped in a new OrmCollection that replaces the list.
            model.setProductItemList(new OrmCollection(productItemConverter.deserialize(model, productItemListArrayElement.getAsJsonArray())));
        }
        JsonElement packageBarcodeItemListArrayElement = dataObject.get("packageBarcodeItems");
        if((packageBarcodeItemListArrayElement != null) && (!packageBarcodeItemListArrayElement.isJsonNull()))
        {
            model.setPackageBarcodeItemList(new OrmCollection(packageBarcodeItemConverter.deserialize(model, packageBarcodeItemListArrayElement.getAsJsonArray())));
        }
        JsonElement paymentItemListArrayElement = dataObject.get("paymentItems");
        if((paymentItemListArrayElement != null) && (!paymentItemListArrayElement.isJsonNull()))
        {
            model.setPaymentItemList(new OrmCollection(paymentItemConverter.deserialize(model, paymentItemListArrayElement.getAsJsonArray())));
        }
        JsonElement prepayItemListArrayElement = dataObject.get("prepayItems");
        if((prepayItemListArrayElement != null) && (!prepayItemListArrayElement.isJsonNull()))
        {
            model.setPrepayItemList(new OrmCollection(prepayItemConverter.deserialize(model, prepayItemListArrayElement.getAsJsonArray())));
        }
        // The two bonus point lists follow the same present-and-not-null rule; an empty JSON array
        // passes the check, so it still reaches the item converter and replaces the list.
        JsonElement bonusPointIncomeItemListArrayElement = dataObject.get("bonusPointIncomeItems");
        if((bonusPointIncomeItemListArrayElement != null) && (!bonusPointIncomeItemListArrayElement.isJsonNull()))
        {
            model.setBonusPointIncomeItemList(new OrmCollection(bonusPointIncomeItemConverter.deserialize(model, bonusPointIncomeItemListArrayElement.getAsJsonArray())));
        }
        JsonElement bonusPointOutcomeItemListArrayElement = dataObject.get("bonusPointOutcomeItems");
        if((bonusPointOutcomeItemListArrayElement != null) && (!bonusPointOutcomeItemListArrayElement.isJsonNull()))
        {
            model.setBonusPointOutcomeItemList(new OrmCollection(bonusPointOutcomeItemConverter.deserialize(model, bonusPointOutcomeItemListArrayElement.getAsJsonArray())));
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmSalesReport model)
    {
        // Starts from the object the base converter builds for the common document fields and
        // appends the report-specific properties to it.
        JsonObject dataObject = super.serialize(model);

        // References are written as string ids taken from the linked models; if the extracted id
        // is null, Gson's addProperty stores JSON null, so the key is still present.
        dataObject.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        dataObject.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
        dataObject.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        dataObject.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
        dataObject.addProperty("cashRegisterId", OrmHelper.extractStringId(model.getCashRegister()));
        dataObject.addProperty("cashRegisterShiftId", OrmHelper.extractStringId(model.getCashRegisterShift()));

        dataObject.addProperty("amountIncludeVat", model.isAmountIncludeVat());
        // amount is dereferenced directly, so the report must hold a non-null amount before
        // serializing; the value is written as a plain JSON number through doubleValue.
        dataObject.addProperty("amount", model.getAmount().doubleValue());

        // Each list is turned into JSON by its item converter; the output keys end in List, unlike
        // the keys deserialize reads.
        dataObject.add("productItemList", productItemConverter.serialize(model.getProductItemList()));
        dataObject.add("packageBarcodeItemList", packageBarcodeItemConverter.serialize(model.getPackageBarcodeItemList()));
        dataObject.add("paymentItemList", paymentItemConverter.serialize(model.getPaymentItemList()));
        dataObject.add("prepayItemList", prepayItemConverter.serialize(model.getPrepayItemList()));
        dataObject.add("bonusPointIncomeItemList", bonusPointIncomeItemConverter.serialize(model.getBonusPointIncomeItemList()));
        dataObject.add("bonusPointOutcomeItemList", bonusPointOutcomeItemConverter.serialize(model.getBonusPointOutcomeItemList()));
        return dataObject;
    }

    /**
     * Converts one product line of a report: catalog references, VAT rate, discounts, money and
     * quantity values, and a seller that may be a model of any type.
     */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmProductItem>
    {
        public ProductItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmProductItem.class);
        }

        @Override
        public OrmSalesReport.OrmProductItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            // The base item converter creates the item and receives the parent report; the fields
            // below are layered onto that instance.
            OrmSalesReport.OrmProductItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, dataObject, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, dataObject, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, dataObject, "unit", OrmProductUnit.class));
            model.setSeries(ConverterHelper.deserializeModel(clientHelper, dataObject, "series", OrmProductSeries.class));
            model.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, dataObject, "serialNumber", OrmSerialNumber.class));
            // The VAT rate is an enumeration looked up under vatRate, with null passed as the
            // default value.
            model.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, dataObject, "vatRate", OrmVatRate.class, null));
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, dataObject, "partner", OrmPartner.class));
            model.setCustomerOrder(ConverterHelper.deserializeModel(clientHelper, dataObject, "customerOrder", OrmCustomerOrder.class));
            // The discount percent is read as a plain decimal and the discount amount as currency;
            // serialize writes both straight from their getters, without doubleValue.
            model.setManualDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, dataObject, "manualDiscountPercent"));
            model.setManualDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "manualDiscountAmount"));

            model.setPrice(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "price"));
            // quantity and reserve go through deserializeDecimal while price and the three amounts
            // go through deserializeCurrency; serialize writes all six as doubles.
            model.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, dataObject, "quantity"));
            model.setReserve(ConverterHelper.deserializeDecimal(clientHelper, dataObject, "reserve"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));
            model.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "vatAmount"));
            model.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amountWithVat"));

            // Prefer the embedded seller object, otherwise fall back to its type and id
            OrmModel seller = ConverterHelper.deserializePolymorphic(clientHelper, dataObject, "seller");
            if(seller != null)
            {
                model.setSeller(seller);
            }
            else
            {
                // Fallback path: sellerType is kept as a string and sellerId is turned into an id
                // by OrmHelper.idFromString, so a payload with no seller object but with both keys
                // yields an item that records only that type and id.
                model.setSeller(ConverterHelper.deserializeString(clientHelper, dataObject, "sellerType"), OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, dataObject, "sellerId")));
            }

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmProductItem model)
        {
            JsonObject dataObject = super.serialize(model);

            dataObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            dataObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            dataObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            dataObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));
            dataObject.addProperty("serialNumberId", OrmHelper.extractStringId(model.getSerialNumber()));
            // vatRateId is emitted only when a rate is set, so a null rate leaves the key out
            // entirely, whereas the id properties around it are always added.
            if(model.getVatRate() != null)
            {
                dataObject.addProperty("vatRateId", model.getVatRate().getId());
            }
            dataObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            dataObject.addProperty("customerOrderId", OrmHelper.extractStringId(model.getCustomerOrder()));
            dataObject.addProperty("manualDiscountPercent", model.getManualDiscountPercent());
            dataObject.addProperty("manualDiscountAmount", model.getManualDiscountAmount());

            // These six values are dereferenced without null checks, so each must be set before
            // the item is serialized.
            dataObject.addProperty("price", model.getPrice().doubleValue());
            dataObject.addProperty("quantity", model.getQuantity().doubleValue());
            dataObject.addProperty("reserve", model.getReserve().doubleValue());
            dataObject.addProperty("amount", model.getAmount().doubleValue());
            dataObject.addProperty("vatAmount", model.getVatAmount().doubleValue());
            dataObject.addProperty("amountWithVat", model.getAmountWithVat().doubleValue());
            // Only the seller's type and id are written, never an embedded seller object; the id
            // is converted by StringHelper.toString with null as the fallback argument.
            dataObject.addProperty("sellerType", model.getSellerType());
            dataObject.addProperty("sellerId", StringHelper.toString(model.getSellerId(), null));

            return dataObject;
        }
    }

    /**
     * Converts package barcode lines: product references plus barcode, gtin and serial strings.
     * The three strings use the same key in both directions, while the references change from
     * nested objects on read to ids on write.
     */
    public static class PackageBarcodeItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmPackageBarcodeItem>
    {
        public PackageBarcodeItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmPackageBarcodeItem.class);
        }

        @Override
        public OrmSalesReport.OrmPackageBarcodeItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            OrmSalesReport.OrmPackageBarcodeItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, dataObject, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, dataObject, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, dataObject, "unit", OrmProductUnit.class));
            model.setSeries(ConverterHelper.deserializeModel(clientHelper, dataObject, "series", OrmProductSeries.class));

            // The strings are copied as they are; on serialize, addProperty turns a null string
            // into JSON null rather than dropping the key.
            model.setBarcode(ConverterHelper.deserializeString(clientHelper, dataObject, "barcode"));
            model.setGtin(ConverterHelper.deserializeString(clientHelper, dataObject, "gtin"));
            model.setSerial(ConverterHelper.deserializeString(clientHelper, dataObject, "serial"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmPackageBarcodeItem model)
        {
            JsonObject dataObject = super.serialize(model);

            dataObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            dataObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            dataObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            dataObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));

            dataObject.addProperty("barcode", model.getBarcode());
            dataObject.addProperty("gtin", model.getGtin());
            dataObject.addProperty("serial", model.getSerial());

            return dataObject;
        }
    }

    /**
     * Converts payment lines: payment option type, partner, gift card product and its serial
     * number, and three currency amounts.
     */
    public static class PaymentItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmPaymentItem>
    {
        public PaymentItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmPaymentItem.class);
        }

        @Override
        public OrmSalesReport.OrmPaymentItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            OrmSalesReport.OrmPaymentItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            // paymentOptionType is an enumeration with null as its default; serialize writes
            // paymentOptionTypeId only when a type is set.
            model.setPaymentOptionType(ConverterHelper.deserializeEnumeration(clientHelper, dataObject, "paymentOptionType", OrmPaymentOptionType.class, null));
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, dataObject, "partner", OrmPartner.class));
            // The gift card is resolved as an OrmProduct from the giftCard object and written back
            // as giftCardId, next to its serial number as giftCardSerialNumberId.
            model.setGiftCard(ConverterHelper.deserializeModel(clientHelper, dataObject, "giftCard", OrmProduct.class));
            model.setGiftCardSerialNumber(ConverterHelper.deserializeModel(clientHelper, dataObject, "giftCardSerialNumber", OrmSerialNumber.class));

            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));
            model.setGiftCardAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "giftCardAmount"));
            model.setGiftCardAmountReserve(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "giftCardAmountReserve"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmPaymentItem model)
        {
            JsonObject dataObject = super.serialize(model);

            if(model.getPaymentOptionType() != null)
            {
                dataObject.addProperty("paymentOptionTypeId", model.getPaymentOptionType().getId());
            }
            dataObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            dataObject.addProperty("giftCardId", OrmHelper.extractStringId(model.getGiftCard()));
            dataObject.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(model.getGiftCardSerialNumber()));

            // All three amounts are dereferenced directly and so must be non-null when the item is
            // serialized.
            dataObject.addProperty("amount", model.getAmount().doubleValue());
            dataObject.addProperty("giftCardAmount", model.getGiftCardAmount().doubleValue());
            dataObject.addProperty("giftCardAmountReserve", model.getGiftCardAmountReserve().doubleValue());

            return dataObject;
        }
    }

    /**
     * Converts prepayment lines, each linking a partner and contract to a document and an order
     * that may be of any document type, plus a currency and an amount.
     */
    public static class PrepayItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmPrepayItem>
    {
        public PrepayItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmPrepayItem.class);
        }

        @Override
        public OrmSalesReport.OrmPrepayItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            OrmSalesReport.OrmPrepayItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            // Partner and contract are catalog references read from nested objects and written
            // back as partnerId and contractId.
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, dataObject, "partner", OrmPartner.class));
            model.setContract(ConverterHelper.deserializeModel(clientHelper, dataObject, "contract", OrmPartnerContract.class));
            // Embedded documents take precedence over the type and id pair
            OrmDocument document = ConverterHelper.deserializePolymorphic(clientHelper, dataObject, "document");
            if(document != null)
            {
                model.setDocument(document);
            }
            else
            {
                model.setDocument(ConverterHelper.deserializeString(clientHelper, dataObject, "documentType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, dataObject, "documentId")));
            }
            // The order follows the same precedence as the document: an embedded order object
            // wins, otherwise orderType and orderId are stored, with the id parsed by
            // OrmHelper.idFromString.
            OrmDocument order = ConverterHelper.deserializePolymorphic(clientHelper, dataObject, "order");
            if(order != null)
            {
                model.setOrder(order);
            }
            else
            {
                model.setOrder(ConverterHelper.deserializeString(clientHelper, dataObject, "orderType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, dataObject, "orderId")));
            }
            model.setCurrency(ConverterHelper.deserializeModel(clientHelper, dataObject, "currency", OrmCurrency.class));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmPrepayItem model)
        {
            JsonObject dataObject = super.serialize(model);

            dataObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            dataObject.addProperty("contractId", OrmHelper.extractStringId(model.getContract()));
            // For the document and the order only type and id pairs are written, never embedded
            // objects; the ids are converted by StringHelper.toString with null as the fallback
            // argument.
            dataObject.addProperty("documentType", model.getDocumentType());
            dataObject.addProperty("documentId", StringHelper.toString(model.getDocumentId(), null));
            dataObject.addProperty("orderType", model.getOrderType());
            dataObject.addProperty("orderId", StringHelper.toString(model.getOrderId(), null));
            dataObject.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
            // amount has no null check here, so it must be set before serializing.
            dataObject.addProperty("amount", model.getAmount().doubleValue());

            return dataObject;
        }
    }

    /**
     * Converts bonus point accrual lines: partner, loyalty program, a validity window from
     * startedAt to expiredAt, and an amount.
     */
    public static class BonusPointIncomeItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmBonusPointIncomeItem>
    {
        public BonusPointIncomeItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmBonusPointIncomeItem.class);
        }

        @Override
        public OrmSalesReport.OrmBonusPointIncomeItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            OrmSalesReport.OrmBonusPointIncomeItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, dataObject, "partner", OrmPartner.class));
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, dataObject, "loyaltyProgram", OrmLoyaltyProgram.class));

            // Both dates are parsed by ConverterHelper.deserializeDateTime; serialize prints them
            // back with StaticHelper.JSON_DATE_TIME_FORMATTER.
            model.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, dataObject, "startedAt"));
            model.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, dataObject, "expiredAt"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmBonusPointIncomeItem model)
        {
            JsonObject dataObject = super.serialize(model);

            // Partner and loyalty program become partnerId and loyaltyProgramId, the reverse of
            // the nested objects read in deserialize.
            dataObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            dataObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));

            // Each date is written only when set, so a null startedAt or expiredAt leaves its key
            // out instead of writing JSON null.
            if(model.getStartedAt() != null)
            {
                dataObject.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
            }
            if(model.getExpiredAt() != null)
            {
                dataObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
            }
            // amount has no null check and must be set before serializing.
            dataObject.addProperty("amount", model.getAmount().doubleValue());

            return dataObject;
        }
    }

    /**
     * Converts bonus point spending lines: partner, loyalty program, payment date, amount and
     * reserve.
     */
    public static class BonusPointOutcomeItemConverter extends OrmDocumentItemConverter<OrmSalesReport, OrmSalesReport.OrmBonusPointOutcomeItem>
    {
        public BonusPointOutcomeItemConverter(ClientHelper clientHelper)
        {
            super(clientHelper, OrmSalesReport.OrmBonusPointOutcomeItem.class);
        }

        @Override
        public OrmSalesReport.OrmBonusPointOutcomeItem deserialize(OrmSalesReport documentModel, JsonObject dataObject)
        {
            OrmSalesReport.OrmBonusPointOutcomeItem model = super.deserialize(documentModel, dataObject);

            ClientHelper clientHelper = getClientHelper();
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, dataObject, "partner", OrmPartner.class));
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, dataObject, "loyaltyProgram", OrmLoyaltyProgram.class));

            model.setPaidAt(ConverterHelper.deserializeDateTime(clientHelper, dataObject, "paidAt"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "amount"));
            // This reserve is read as currency, while the product item's reserve is read as a
            // decimal.
            model.setReserve(ConverterHelper.deserializeCurrency(clientHelper, dataObject, "reserve"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmSalesReport.OrmBonusPointOutcomeItem model)
        {
            JsonObject dataObject = super.serialize(model);

            dataObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            dataObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));

            // paidAt is omitted when null and otherwise printed with the same formatter as the
            // accrual dates; amount and reserve below are dereferenced directly and must be set.
            if(model.getPaidAt() != null)
            {
                dataObject.addProperty("paidAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getPaidAt()));
            }
            dataObject.addProperty("amount", model.getAmount().doubleValue());
            dataObject.addProperty("reserve", model.getReserve().doubleValue());

            return dataObject;
        }
    }
}
