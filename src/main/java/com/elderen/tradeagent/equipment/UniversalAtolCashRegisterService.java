/*
 * Drives an ATOL cash register through JSON tasks. print connects first, then routes an income
 * cash order or a cash register shift to a private builder. Each builder assembles a JSON object
 * and sends it through the inherited processJson. fiscalOperation turns the device's fiscalParams
 * reply into an OrmFiscalOperation record. Receipt positions come from the document that owns the
 * cash order, scaled by the share of that document paid by this cash order. synchronizeDevice
 * reconciles the device clock and shift state with the app, while mark validation and buffering
 * just report success.
 */
package com.elderen.tradeagent.equipment;

import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.equipment.atol.AtolCashRegisterService;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.observers.DisposableMaybeObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.atol.drivers10.service.IFptrService;

/**
 * Сервис для управления ККТ от АТОЛ.
 */
public class UniversalAtolCashRegisterService extends AtolCashRegisterService {
    
    /**
     * The two-argument form receives a ready IFptrService driver; both constructors only forward
     * their arguments to AtolCashRegisterService.
     */
    public UniversalAtolCashRegisterService(ClientHelper helper) {
        super(helper);
    }
    
    public UniversalAtolCashRegisterService(ClientHelper helper, IFptrService fptr) {
        super(helper, fptr);
    }
    
    /**
     * Delegates with a null mode, so an income cash order prints normally while a shift passed
     * here ends in the "mode not set" error.
     */
    @Override
    public Maybe<OrmFiscalOperation> print(Object document) {
        return print(document, null);
    }
    
    /**
     * Connects first, resubscribing to tryConnect up to three more times if it errors. It then
     * picks the operation by the document's runtime type and, for shifts, by mode: closeShift,
     * openShift or reportX. Another document type, a false or null connection result, or a missing
     * or unknown mode gives an error rather than an empty result. The whole chain is subscribed on
     * getScheduler().
     */
    @Override
    public Maybe<OrmFiscalOperation> print(Object document, String mode) {
        return tryConnect()
                .retry(3L)
                .toMaybe()
                .flatMap(
                        connected -> {
                            if (connected != null && connected) {
                                // Work is wrapped in fromCallable so it runs only when the inner
                                // Maybe is subscribed. A null result, which fiscalOperation
                                // returns when the reply lacks fiscalParams, makes the Maybe
                                // complete empty.
                                if (document instanceof OrmIncomeCashOrder) {
                                    // печать чека
                                    return Maybe.fromCallable(() -> printIncomeCashOrder((OrmIncomeCashOrder) document));
                                } else if (document instanceof OrmCashRegisterShift) {
                                    // печать смены
                                    OrmCashRegisterShift shift = (OrmCashRegisterShift) document;
                                    // A null mode is rejected before any comparison, so the
                                    // mode.equals calls below cannot be reached with null.
                                    if (mode == null) {
                                        return Maybe.error(new Exception("Не задан режим работы со сменой"));
                                    } else if (mode.equals("closeShift")) {
                                        // закрытие смены
                                        return Maybe.fromCallable(() -> closeShift(shift));
                                    } else if (mode.equals("openShift")) {
                                        // открытие смены
                                        return Maybe.fromCallable(() -> openShift(shift));
                                    } else if (mode.equals("reportX")) {
                                        // Unlike the other modes, the X report runs directly
                                        // inside the flatMap function and its reply is dropped.
                                        // Success completes empty, and a thrown EquipmentException
                                        // becomes the chain's error.
                                        printXReport(shift);
                                        return Maybe.empty();    
                                    }
                                    return Maybe.error(new Exception("Задан неизвестный режим работы со сменой"));
                                }
        
                                return Maybe.error(new Exception(String.format(
                                        "%s не может быть напечатан",
                                        StringHelper.toString(document, R.string.unavailable)
                                )));
                            } else {
                                return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                            }
                        }
                )
                .subscribeOn(getScheduler());
    }
    
    /**
     * Always succeeds without contacting the device; no marking codes are checked.
     */
    @Override
    public Maybe<Boolean> validateMarks(Object document) {
        return Maybe.just(true).subscribeOn(getScheduler());
    }
    
    /**
     * Likewise succeeds at once; nothing is sent to the device.
     */
    @Override
    public Maybe<Boolean> addMarksToBuffer(Object document) {
        return Maybe.just(true).subscribeOn(getScheduler());
    }
    
    /**
     * Подготовка объекта для печати чека по приходному кассовому ордеру
     *
     * @param incomeCashOrder Приходный кассовый ордер
     * @return Данные о фискальной операции
     * @throws Exception Ошибка подготовки
     */
    private OrmFiscalOperation printIncomeCashOrder(OrmIncomeCashOrder incomeCashOrder) throws Exception {
        // Builds a "sell" task in this order: operator, header lines in preItems, optional partner
        // lines, buyer contact in clientInfo, positions from the owning document, then one cash
        // payment and a total. The finished JSON goes to processJson, and the reply becomes the
        // fiscal record.
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
        // The owner decides where positions come from. Only an OrmCustomerOrder or
        // OrmSaleOfProducts owner adds an items array; any other owner leaves the task without
        // items.
        OrmDocument document = incomeCashOrder.getOwner();
        
        JsonObject data = new JsonObject();
        
        data.addProperty("type", "sell");
        
        // установим данные об операторе
        operator(data, incomeCashOrder.getOrganization(), null);
        
        // предварительные данные для чека
        JsonArray preItems = new JsonArray();
        // preItems is attached before it is filled; later adds go into the same array object.
        data.add("preItems", preItems);
        
        // данные об идентификации и строки заголовка
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", StringHelper.toString(incomeCashOrder));
        text.addProperty("alignment", "center");
        preItems.add(text);
        
        // добавим информации об адресате платежа
        OrmPartner partner = incomeCashOrder.getPartner();
        if (partner != null) {
            // Partner lines depend on two preferences. The name needs PrintPartnerName, and the
            // contact lines also need PrintPartnerContactList, so contacts never print without the
            // name.
            if (OrmPreferences.PrintPartnerName.get()) {
                // печать наименования контрагента
                text = new JsonObject();
                text.addProperty("type", "text");
                text.addProperty("text", String.format(
                        Locale.getDefault(),
                        "%s: %s",
                        getClientHelper().getContext().getString(R.string.catalog_partner),
                        StringHelper.toString(partner)
                ));
                text.addProperty("wrap", "words");
                preItems.add(text);
                
                if (OrmPreferences.PrintPartnerContactList.get()) {
                    // печать адреса контрагента
                    List<OrmContactInformation> contactInformationList =
                            contactInformationDao.fetchContactInformationList(partner);
                    if (!contactInformationList.isEmpty()) {
                        // отсортируем сведения
                        Collections.sort(contactInformationList, (contactInformation1, contactInformation2) -> {
                            String kind1Str = "";
                            OrmDecimal kind1Priority = OrmDecimal.ZERO;
                            if (contactInformation1 != null) {
                                OrmContactKind kind1 = contactInformation1.getKind();
                                if (kind1 != null) {
                                    kind1Priority = kind1.getPriority();
                                    kind1Str = StringHelper.toString(kind1);
                                }
                            }
                            String kind2Str = "";
                            OrmDecimal kind2Priority = OrmDecimal.ZERO;
                            if (contactInformation2 != null) {
                                OrmContactKind kind2 = contactInformation2.getKind();
                                if (kind2 != null) {
                                    kind2Priority = kind2.getPriority();
                                    kind2Str = StringHelper.toString(kind2);
                                }
                            }
                            
                            return ComparisonChain.start()
                                    .compare(kind1Priority, kind2Priority)
                                    .compare(kind1Str, kind2Str)
                                    .result();
                        });
                        
                        for (OrmContactInformation contactInformation : contactInformationList) {
                            // наименование вида контактной информации
                            if (contactInformation.getView() == null || contactInformation.getView().isEmpty()) {
                                continue;
                            }
                            
                            text = new JsonObject();
                            text.addProperty("type", "text");
                            text.addProperty("text", String.format(
                                    Locale.getDefault(),
                                    "%s: %s",
                                    StringHelper.toString(contactInformation.getKind()),
                                    contactInformation.getView()
                            ));
                            text.addProperty("wrap", "words");
                            preItems.add(text);
                        }
                    }
                }
            }
            
            // данные покупателя
            JsonObject clientInfo = new JsonObject();
            
            // телефон
            OrmContactInformation contactInformation =
                    contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Phone);
            // A phone has precedence for emailOrPhone and is sent as digits only: "+7 (912)
            // 345-67-89" becomes "79123456789".
            if (contactInformation != null) {
                String phone = contactInformation.getView();
                if (phone != null && !phone.isEmpty()) {
                    clientInfo.addProperty("emailOrPhone", StringHelper.toString(phone.replaceAll("\\D+","")));
                } else {
                    // Dropping the reference when the phone text is empty lets the e-mail lookup
                    // below run as if no phone existed.
                    contactInformation = null;
                }
            }
            // e-mail
            if (contactInformation == null) {
                // Reached only without a usable phone; an e-mail found here is sent unchanged.
                contactInformation = contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Email);
                if (contactInformation != null) {
                    String email = contactInformation.getView();
                    if (email != null && !email.isEmpty()) {
                        clientInfo.addProperty("emailOrPhone", email);
                    }
                }
            }
            
            // clientInfo is attached for every partner, even when neither contact was found and it
            // stays empty. Without a partner, no clientInfo key is sent.
            data.add("clientInfo", clientInfo);
        }
        
        // параметры официальных документов
        if (document instanceof OrmCustomerOrder) {
            // заказ покупателя
            OrmCustomerOrder customerOrder = (OrmCustomerOrder) document;
            
            // доля кассового ордера в заказе покупателя
            printIncomeCashOrderProcessCustomerOrder(incomeCashOrder, customerOrder, data);
    
        } else if (document instanceof OrmSaleOfProducts) {
            // реализация товаров и услуг
            OrmSaleOfProducts saleOfProducts = (OrmSaleOfProducts) document;
            
            // доля кассового ордера в реализации товаров и услуг
            printIncomeCashOrderProcessSaleOfProducts(incomeCashOrder, saleOfProducts, data);
            
        }
        
        // A single cash payment carries the whole cash order amount, and total repeats it. Both
        // values are trimmed before conversion to double.
        JsonArray payments = new JsonArray();
        JsonObject payment = new JsonObject();
        payment.addProperty("type", "cash");
        payment.addProperty("sum", incomeCashOrder.getAmount().trim().doubleValue());
        payments.add(payment);
        data.add("payments", payments);
        data.addProperty("total", incomeCashOrder.getAmount().trim().doubleValue());
        
        // все подготовлено, проведем печать
        return fiscalOperation(
                incomeCashOrder.getOrganization(),
                incomeCashOrder,
                processJson(data).getAsJsonObject()
        );
    }
    
    /**
     * Подготовка данных чека из абстрактного документа
     *
     * @param incomeCashOrder Приходный кассовый ордер
     * @param customerOrder Заказ покупателя
     * @param data Формируемые данных
     */
    private void printIncomeCashOrderProcessCustomerOrder(
            OrmIncomeCashOrder incomeCashOrder,
            OrmCustomerOrder customerOrder,
            JsonObject data
    )
            throws SQLException {
        // Turns each customer order line into one prepayment position. part is the share of the
        // order paid by this cash order. For an order of 1000 and a cash order of 250, part is
        // 0.25. A line of 400 then becomes price 100, quantity 1, amount 100, and its discount of
        // 40 becomes 10.
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(
                OrmContactInformation.class);
        // доля к.о. в заказе покупателя
        OrmCurrencyNumber part = incomeCashOrder.getAmount().divide(customerOrder.getAmount());
        
        // тут продукция заказа покупателя
        JsonArray items = new JsonArray();
        // Lines keep the order's sequence, and each produces exactly one position.
        for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
            // образец строки продукции
            OrmProduct product = productItem.getProduct();
            
            JsonObject item = new JsonObject();
            item.addProperty("type", "position");
            
            // для идентификации продукта
            String name = StringHelper.toString(product, R.string.unavailable);
            // The name is the product text followed by the feature and serial number when present,
            // each joined with ", ", for example "Phone, black, SN123".
            if (productItem.getFeature() != null) {
                name += String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getFeature()));
            }
            if (productItem.getSerialNumber() != null) {
                name += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getSerialNumber())
                );
            }
            item.addProperty("name", name);
            
            // стоимость позиции
            item.addProperty("price", productItem.getAmount().multiply(part).doubleValue());
            // количество для стоимости позиции
            item.addProperty("quantity", OrmCurrencyNumber.valueOf(Integer.valueOf(1)));
            // сумма позиции (равна стоимости позиции, но пошли дальше)
            item.addProperty("amount", productItem.getAmount().multiply(part).doubleValue());
            // сумма скидки на текущую позицию
            item.addProperty(
                    "infoDiscountAmount",
                    OrmCustomerOrder.OrmProductItem.fetchDiscount(
                            productItem,
                            customerOrder.isAmountIncludeVat()
                    ).multiply(part).trim().doubleValue()
            );
            // единица счета/измерения - показывает правило, исходя из количества
            item.addProperty("measurementUnit", "Платеж");
            
            // ключ из набора (возможно устаревший), показывает, что это была предоплата
            item.addProperty("paymentMethod", "prepayment");
            // ключ из набора (возможно устаревший), показывает, что это был платеж
            item.addProperty("paymentObject", "payment");
            
            // добавим данные о ставке НДС
            JsonObject tax = new JsonObject();
            // The device tax code follows the line's rate only when the order's organization uses
            // VAT and the rate is set. NoVat, a rate without a case here, a null rate or an
            // organization without VAT all give "none".
            OrmVatRate vatRate = productItem.getVatRate();
            if (VatRateHelper.isUseVat(customerOrder.getOrganization()) && vatRate != null) {
                if (vatRate.equals(OrmVatRate.NoVat)) {
                    tax.addProperty("type", "none");
                } else if (vatRate.equals(OrmVatRate.Vat0)) {
                    tax.addProperty("type", "vat0");
                } else if (vatRate.equals(OrmVatRate.Vat5)) {
                    tax.addProperty("type", "vat5");
                } else if (vatRate.equals(OrmVatRate.Vat7)) {
                    tax.addProperty("type", "vat7");
                } else if (vatRate.equals(OrmVatRate.Vat10)) {
                    tax.addProperty("type", "vat10");
                } else if (vatRate.equals(OrmVatRate.Vat20)) {
                    tax.addProperty("type", "vat20");
                } else if (vatRate.equals(OrmVatRate.Vat22)) {
                    tax.addProperty("type", "vat22");
                } else {
                    tax.addProperty("type", "none");
                }
            } else {
                // ставка НДС не задана в настройках касс и/или в самом документе, установим "Без НДС"
                tax.addProperty("type", "none");
            }
            item.add("tax", tax);
            
            // тут в зависимости от вида номенклатуры попробуем выдифференцировать поставщика
            OrmPartner supplier = (product != null) ? product.getSupplier() : null;
            // supplierInfo is added for any product with a supplier. Inside this block the product
            // is never null, because the supplier is read only from a non-null product; that keeps
            // product.getType() below from dereferencing null.
            if (supplier != null) {
                JsonObject supplierInfo = new JsonObject();
                
                // адрес поставщика (телефоны)
                List<OrmContactInformation> contactInformationList =
                        contactInformationDao.fetchContactInformationList(supplier, OrmContactType.Phone, null);
                // phones is sent only when the supplier has at least one phone. Values are the
                // stored display texts, without the digit filtering applied to the buyer's phone.
                if (contactInformationList != null && !contactInformationList.isEmpty()) {
                    // телефоны сделаем текстом
                    JsonArray phones = new JsonArray(contactInformationList.size());
                    for (OrmContactInformation contactInformation : contactInformationList) {
                        phones.add(contactInformation.getView());
                    }
                    supplierInfo.add("phones", phones);
                }
                
                // наименование или фио поставщика (юр лицо или ИП)
                supplierInfo.addProperty("name", StringHelper.toString(supplier));
                // ИНН поставщика
                supplierInfo.addProperty("vatin", supplier.getItn());
                item.add("supplierInfo", supplierInfo);
                
                // agentInfo, with the single agent type "another", is added only for service
                // products; goods with a supplier get supplierInfo alone.
                if (product.getType() != null && product.getType().equals(OrmProductType.Service)) {
                    // поставщик только для типа "услуга" в данном контексте
                    JsonObject agentInfo = new JsonObject();
                    
                    // другой агент по перечню
                    JsonArray agents = new JsonArray();
                    agents.add("another");
                    agentInfo.add("agents", agents);
                    
                    item.add("agentInfo", agentInfo);
                }
            }
    
            items.add(item);
        }
        // items is added even when the order has no lines, giving an empty array.
        data.add("items", items);
    }
    
    /**
     * Подготовка данных чека из абстрактного документа
     *
     * @param incomeCashOrder Приходный кассовый ордер
     * @param saleOfProducts Реализация товаров и услуг
     * @param data Формируемые данных
     */
    private void printIncomeCashOrderProcessSaleOfProducts(
            OrmIncomeCashOrder incomeCashOrder,
            OrmSaleOfProducts saleOfProducts,
            JsonObject data
    )
            throws SQLException {
        // Mirrors the customer order builder field for field. It uses the sale's lines, the sale's
        // VAT-inclusion flag for discounts and the sale's organization for the VAT check. part is
        // the cash order amount divided by the sale amount. The two builders must be edited
        // together for both owner types to produce the same receipt layout.
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(
                OrmContactInformation.class);
        // доля к.о. в реализации товаров и услуг
        OrmCurrencyNumber part = incomeCashOrder.getAmount().divide(saleOfProducts.getAmount());
        
        // тут продукция реализации товаров и услуг
        JsonArray items = new JsonArray();
        for (OrmSaleOfProducts.OrmProductItem productItem : saleOfProducts.getProductItemList()) {
            // образец строки продукции
            OrmProduct product = productItem.getProduct();
            
            JsonObject item = new JsonObject();
            item.addProperty("type", "position");
            
            // для идентификации продукта
            String name = StringHelper.toString(product, R.string.unavailable);
            // Same naming rule as for customer orders: product, then feature and serial number
            // when present.
            if (productItem.getFeature() != null) {
                name += String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getFeature()));
            }
            if (productItem.getSerialNumber() != null) {
                name += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getSerialNumber())
                );
            }
            item.addProperty("name", name);
            
            // стоимость позиции
            item.addProperty("price", productItem.getAmount().multiply(part).doubleValue());
            // количество для стоимости позиции
            item.addProperty("quantity", OrmCurrencyNumber.valueOf(Integer.valueOf(1)));
            // сумма позиции (равна стоимости позиции, но пошли дальше)
            item.addProperty("amount", productItem.getAmount().multiply(part).doubleValue());
            // сумма скидки на текущую позицию
            item.addProperty(
                    "infoDiscountAmount",
                    OrmSaleOfProducts.OrmProductItem.fetchDiscount(
                            productItem,
                            saleOfProducts.isAmountIncludeVat()
                    ).multiply(part).trim().doubleValue()
            );
            // единица счета/измерения - показывает правило, исходя из количества
            item.addProperty("measurementUnit", "Платеж");
            
            // ключ из набора (возможно устаревший), показывает, что это была предоплата
            item.addProperty("paymentMethod", "prepayment");
            // ключ из набора (возможно устаревший), показывает, что это был платеж
            item.addProperty("paymentObject", "payment");
            
            // добавим данные о ставке НДС
            JsonObject tax = new JsonObject();
            OrmVatRate vatRate = productItem.getVatRate();
            // Same VAT mapping as the customer order builder, checked against the sale's
            // organization.
            if (VatRateHelper.isUseVat(saleOfProducts.getOrganization()) && vatRate != null) {
                if (vatRate.equals(OrmVatRate.NoVat)) {
                    tax.addProperty("type", "none");
                } else if (vatRate.equals(OrmVatRate.Vat0)) {
                    tax.addProperty("type", "vat0");
                } else if (vatRate.equals(OrmVatRate.Vat5)) {
                    tax.addProperty("type", "vat5");
                } else if (vatRate.equals(OrmVatRate.Vat7)) {
                    tax.addProperty("type", "vat7");
                } else if (vatRate.equals(OrmVatRate.Vat10)) {
                    tax.addProperty("type", "vat10");
                } else if (vatRate.equals(OrmVatRate.Vat20)) {
                    tax.addProperty("type", "vat20");
                } else if (vatRate.equals(OrmVatRate.Vat22)) {
                    tax.addProperty("type", "vat22");
                } else {
                    tax.addProperty("type", "none");
                }
            } else {
                // ставка НДС не задана в настройках касс и/или в самом документе, установим "Без НДС"
                tax.addProperty("type", "none");
            }
            item.add("tax", tax);
            
            // тут в зависимости от вида номенклатуры попробуем выдифференцировать поставщика
            OrmPartner supplier = (product != null) ? product.getSupplier() : null;
            // As above, supplier can be non-null only when product is, so product.getType() below
            // always has a product.
            if (supplier != null) {
                JsonObject supplierInfo = new JsonObject();
                
                // адрес поставщика (телефоны)
                List<OrmContactInformation> contactInformationList =
                        contactInformationDao.fetchContactInformationList(supplier, OrmContactType.Phone, null);
                if (contactInformationList != null && !contactInformationList.isEmpty()) {
                    // телефоны сделаем текстом
                    JsonArray phones = new JsonArray(contactInformationList.size());
                    for (OrmContactInformation contactInformation : contactInformationList) {
                        phones.add(contactInformation.getView());
                    }
                    supplierInfo.add("phones", phones);
                }
                
                // наименование или фио поставщика (юр лицо или ИП)
                supplierInfo.addProperty("name", StringHelper.toString(supplier));
                // ИНН поставщика
                supplierInfo.addProperty("vatin", supplier.getItn());
                item.add("supplierInfo", supplierInfo);
                
                if (product.getType() != null && product.getType().equals(OrmProductType.Service)) {
                    // поставщик только для типа "услуга" в данном контексте
                    JsonObject agentInfo = new JsonObject();
                    
                    // другой агент по перечню
                    JsonArray agents = new JsonArray();
                    agents.add("another");
                    agentInfo.add("agents", agents);
                    
                    item.add("agentInfo", agentInfo);
                }
            }
            
            items.add(item);
        }
        data.add("items", items);
    }
    
    /**
     * Снятие X отчета
     *
     * @param shift Кассовая смена
     */
    private void printXReport(OrmCashRegisterShift shift) throws EquipmentException {
        // Sends only the operator and the reportX type. The device reply is ignored, and no fiscal
        // record is created.
        JsonObject data = new JsonObject();
    
        // данные об операторе
        operator(data, shift.getOrganization(), null);
        
        // тип операции
        data.addProperty("type", "reportX");
        
        processJson(data);
    }
    
    /**
     * Открытие смены
     *
     * @param shift Объект смены
     * @return Данные о фискальной операции
     * @throws EquipmentException Ошибка операции
     */
    private OrmFiscalOperation openShift(OrmCashRegisterShift shift) throws EquipmentException {
        // Opens the device shift with the shift organization's ITN as operator. The reply's
        // fiscalParams become an OrmFiscalOperation tied to the shift, or null when absent.
        JsonObject data = new JsonObject();
        
        // данные об операторе
        operator(data, shift.getOrganization(), null);
        
        // тип операции
        data.addProperty("type", "openShift");
        
        return fiscalOperation(
                shift.getOrganization(),
                shift,
                processJson(data).getAsJsonObject()
        );
    }
    
    /**
     * Закрытие смены
     *
     * @param shift Объект смены
     * @return Данные о фискальной операции
     * @throws EquipmentException Ошибка операции
     */
    private OrmFiscalOperation closeShift(OrmCashRegisterShift shift) throws EquipmentException {
        // Same as openShift but with the closeShift type; a reply without fiscalParams gives null,
        // which print turns into an empty result.
        JsonObject data = new JsonObject();
    
        // данные об операторе
        operator(data, shift.getOrganization(), null);
        
        // тип операции
        data.addProperty("type", "closeShift");
        
        return fiscalOperation(
                shift.getOrganization(),
                shift,
                processJson(data).getAsJsonObject()
        );
    }
    
    /**
     * Обработка данных об операторе
     *
     * @param data Формируемые данных
     * @param organization Организация
     * @param user Пользователь
     */
    private void operator(JsonObject data, OrmOrganization organization, OrmModel user) {
        // Every caller here passes null for user, so the name is whatever StringHelper yields for
        // null, with the localized user label as its second argument.
        JsonObject operator = new JsonObject();
        
        // установим наименование оператора
        operator.addProperty("name", StringHelper.toString(
                user,
                getClientHelper().getContext().getString(R.string.model_user)
        ));
        // установим ИНН оператора
        if (organization != null) {
            // The ITN is cut down to digits and right-padded with spaces to 12 characters:
            // "7701234567" gets two trailing spaces, while a longer value is not shortened. A
            // missing or empty ITN leaves vatin out entirely.
            String itn = organization.getItn();
            if (itn != null && !itn.isEmpty()) {
                operator.addProperty(
                        "vatin",
                        Strings.padEnd(StringHelper.toString(itn.replaceAll("\\D+","")), 12, ' ')
                );
            }
        }
    
        data.add("operator", operator);
    }
    
    /**
     * Создает объект фискальной операции.
     *
     * @param organization Организация - владелец фискальной операции
     * @param owner Документ-владелец
     * @param data Ответ фискальной операции
     * @return Данные о фискальной операции
     */
    private OrmFiscalOperation fiscalOperation(OrmOrganization organization, OrmDocument owner, JsonObject data) {
        // Returns null for a missing reply or one without fiscalParams. Otherwise each field is
        // copied only when present and not JSON null, so absent fields keep the new record's
        // defaults.
        if (data == null || data.isJsonNull()) {
            return null;
        }
        
        JsonObject fiscalParams = data.getAsJsonObject("fiscalParams");
        if (fiscalParams == null || fiscalParams.isJsonNull()) {
            return null;
        }
        
        // а вот ответ на фискализацию получен, определим её параметры
        OrmFiscalOperation fiscalOperation = new OrmFiscalOperation();
        fiscalOperation.setDocumentBase(owner);
        // Each call gets a fresh random record id, so printing the same document twice produces
        // two distinct records.
        fiscalOperation.setRecordId(UUID.randomUUID());
        fiscalOperation.setOrganization(organization);
        
        JsonElement element = fiscalParams.get("fiscalDocumentNumber");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setFiscalDocumentNumber(element.getAsLong());
        }
    
        element = fiscalParams.get("fiscalDocumentSign");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setFiscalDocumentSign(element.getAsString());
        }
        
        element = fiscalParams.get("fiscalDocumentDateTime");
        if (element != null && !element.isJsonNull()) {
            // DateTime.parse uses Joda's ISO parser; a string in another format throws, and the
            // print fails.
            fiscalOperation.setFiscalDocumentDateTime(DateTime.parse(element.getAsString()));
        }
        
        element = fiscalParams.get("fiscalReceiptNumber");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setFiscalReceiptNumber(element.getAsLong());
        }
        
        element = fiscalParams.get("shiftNumber");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setShiftNumber(element.getAsLong());
        }
        
        element = fiscalParams.get("fnNumber");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setFnNumber(element.getAsString());
        }
        
        element = fiscalParams.get("registrationNumber");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setRegistrationNumber(element.getAsString());
        }
    
        element = fiscalParams.get("fnsUrl");
        if (element != null && !element.isJsonNull()) {
            fiscalOperation.setFnsUrl(element.getAsString());
        }
        
        element = fiscalParams.get("total");
        if (element != null && !element.isJsonNull()) {
            // The total is copied through a double, matching how amounts were sent to the device.
            fiscalOperation.setTotal(OrmCurrencyNumber.valueOf(Double.valueOf(element.getAsDouble())));
        }
        
        return fiscalOperation;
    }
    
    @Override
    protected Completable synchronizeDevice() throws Exception {
        List<CompletableSource> completableSources = new ArrayList<>();

        // задание времени при его несовпадении на ККТ и в программе
        completableSources.add(
                Completable.create(emitter -> {
                    // The clock is corrected only while the device reports a closed shift. An
                    // unknown shift status, or any state other than "closed", ends this check
                    // without changes.
                    try {
                        // берем статус смены
                        JsonObject data = new JsonObject();
                        // Each check queries the shift status on its own, rather than sharing one
                        // reply.
                        data.addProperty("type", "getShiftStatus");
                        data = processJson(data).getAsJsonObject();
                        JsonElement shiftStatusElement = data.get("shiftStatus");
                        if (shiftStatusElement == null || shiftStatusElement.isJsonNull()) {
                            // не определен статус смены
                            emitter.onComplete();

                            return;
                        }

                        JsonObject shiftStatus = shiftStatusElement.getAsJsonObject();
                        String status = null;
                        JsonElement element = shiftStatus.get("state");
                        if (element != null && !element.isJsonNull()) {
                            status = element.getAsString();
                        }
                        if (status == null || !status.equals("closed")) {
                            emitter.onComplete();

                            return;
                        }

                        // смена закрыта - сменим время при необходимости
                        // берем текущее время на кассе
                        data = getDeviceStatus();
                        // getDeviceStatus supplies the device's current date-time; without a
                        // deviceStatus object the check ends.
                        element = data.get("deviceStatus");
                        if (element == null || element.isJsonNull()) {
                            emitter.onComplete();

                            return;
                        }
                        JsonObject deviceStatus = element.getAsJsonObject();
                        element = deviceStatus.get("currentDateTime");
                        DateTime currentDateTime = null;
                        if (element != null && !element.isJsonNull()) {
                            currentDateTime = new DateTime(element.getAsString());
                        }
                        DateTime dateTime = new DateTime();
                        // Times are compared to the minute, ignoring seconds. Device 10:15:59 and
                        // app 10:15:02 count as equal, so nothing is sent; 10:14:59 against
                        // 10:15:02 triggers a correction. A missing device time also skips
                        // correction.
                        if (currentDateTime == null ||
                                (dateTime.getYear() == currentDateTime.getYear() &&
                                dateTime.getMonthOfYear() == currentDateTime.getMonthOfYear() &&
                                dateTime.getDayOfMonth() == currentDateTime.getDayOfMonth() &&
                                dateTime.getHourOfDay() == currentDateTime.getHourOfDay() &&
                                dateTime.getMinuteOfHour() == currentDateTime.getMinuteOfHour())) {
                            // времена равны
                            emitter.onComplete();

                            return;
                        }

                        // корректируем время
                        data = new JsonObject();
                        // The app's current local time is sent in the "yyyy.MM.dd HH:mm:ss"
                        // pattern, with seconds included even though only minutes were compared.
                        data.addProperty("type", "setDateTime");
                        data.addProperty(
                                "dateTime",
                                DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss").print(dateTime)
                        );
                        processJson(data);

                        emitter.onComplete();
                    }
                    catch (Exception e) {
                        // Any device or parsing error fails this source and with it the merged
                        // synchronization.
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                })
        );


        // контроль смены при её перенесении на устройстве
        completableSources.add(
                Completable.create(emitter -> {
                    // Compares the device's shift state with the app's current shift. A closed
                    // device shift closes an open app shift. An open device shift opens one when
                    // the app has none. Otherwise the app shift's start is aligned with the
                    // device's expiry time.
                    try {
                        JsonObject data = new JsonObject();
                        data.addProperty("type", "getShiftStatus");
                        data = processJson(data).getAsJsonObject();
                        JsonElement shiftStatusElement = data.get("shiftStatus");
                        if (shiftStatusElement == null || shiftStatusElement.isJsonNull()) {
                            // не определен статус смены
                            emitter.onComplete();

                            return;
                        }

                        JsonObject shiftStatus = shiftStatusElement.getAsJsonObject();
                        // берем время окончания смены на устройстве
                        DateTime expired = null;
                        // The expiry time is optional; without it, no start-time alignment happens
                        // below.
                        JsonElement element = shiftStatus.get("expiredTime");
                        if (element != null && !element.isJsonNull()) {
                            expired = new DateTime(element.getAsString());
                        }
                        // берем признак окончания смены
                        String status = null;
                        element = shiftStatus.get("state");
                        if (element != null && !element.isJsonNull()) {
                            status = element.getAsString();
                        }
                        // Without a state nothing is reconciled, and the source completes.
                        if (status != null) {
                            // есть статус смены
                            OrmCashRegisterShift currentShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();

                            // Any state other than "closed" is treated as an open device shift.
                            if (status.equals("closed")) {
                                // смена закрыта
                                if (currentShift != null && currentShift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                    // а в программе открыта - закрываем
                                    CashRegisterHelper.instance().fetchCashRegisterShift()
                                            .ignoreElement()
                                            .andThen(CashRegisterHelper.instance().closeShift(false, true))
                                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                // Success, empty and error all complete the outer
                                                // emitter. A failed app-side close is therefore only
                                                // reported to Crashlytics and never fails
                                                // synchronization; success and empty record the same
                                                // note.
                                                @Override
                                                public void onSuccess(OrmCashRegisterShift data) {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(new Exception("Исправлено - программа " +
                                                                    "смена открыта, касса смена закрыта"));
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onError(Throwable error) {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(error);
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(new Exception("Исправлено - программа " +
                                                                    "смена открыта, касса смена закрыта"));
                                                    emitter.onComplete();
                                                }
                                            });
                                    // Returning leaves completion to the observer; falling through
                                    // would also signal completion from here.
                                    return;
                                }
                            }
                            else {
                                // смена открыта
                                if (currentShift == null) {
                                    // в программе смена закрыта - открываем
                                    CashRegisterHelper.instance().fetchCashRegisterShift()
                                            .ignoreElement()
                                            .andThen(CashRegisterHelper.instance().openCashRegisterShift(true))
                                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                // Same pattern for opening: the app shift is fetched
                                                // and then opened, and every outcome completes the
                                                // emitter.
                                                @Override
                                                public void onSuccess(OrmCashRegisterShift data) {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(new Exception("Исправлено - программа " +
                                                                    "смена закрыта, касса смена открыта"));
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onError(Throwable error) {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(error);
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    FirebaseCrashlytics.getInstance()
                                                            .recordException(new Exception("Исправлено - программа " +
                                                                    "смена закрыта, касса смена открыта"));
                                                    emitter.onComplete();
                                                }
                                            });
                                    // As above, completion belongs to the observer, so the shared
                                    // onComplete below must not run.
                                    return;
                                }
                                // в программе смена открыта
                                if (expired != null) {
                                    // корректируем, если время с устройства не совпадает с временем в программе
                                    DateTime startedAt = expired.minusHours(24);
                                    // currentShift is non-null here because the null case returned
                                    // above. The start is the device expiry minus 24 hours, so an
                                    // expiry at 18:30 gives a start at 18:30 the previous day.
                                    // When the stored start differs, the shift is updated and
                                    // reposted with PostMode.POST.
                                    if (!currentShift.getStartedAt().isEqual(startedAt)) {
                                        currentShift.setStartedAt(startedAt);
                                        CashRegisterShiftDao cashRegisterShiftDao = ProjectHelper.instance().getDao(
                                                OrmCashRegisterShift.class);
                                        cashRegisterShiftDao.makePosted(currentShift, DocumentDao.PostMode.POST);
                                    }
                                }
                            }
                        }

                        // Reached when nothing needed changing, after a start-time repost, or when
                        // a closed device shift meets an app shift that is absent or not Open.
                        emitter.onComplete();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                })
        );

        // Both sources run on getScheduler(), so their blocking device calls happen on that
        // scheduler's thread.
        return Completable.merge(completableSources).subscribeOn(getScheduler());
    }
}
