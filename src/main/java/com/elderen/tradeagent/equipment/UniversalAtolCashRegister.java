/*
 * Drives an Atol fiscal register through JSON tasks on top of the inherited AtolCashRegister base,
 * which supplies the connection, scheduler and processJson used here. print connects, dispatches
 * on the document's type and mode, builds a JSON task (a sell cheque for an income cash order, or
 * a shift open, close or X report), sends it with processJson and turns the returned fiscalParams
 * into an OrmFiscalOperation. An income cash order's cheque copies the lines of its owning
 * customer order or sale of products, scaled by the share of that document's total that was
 * actually paid. synchronizeDevice merges two checks: one resets the register clock while its
 * shift is closed, and one reconciles the app's current shift with the register's shift state. The
 * public entry points subscribe on the base class scheduler, so device work runs there rather than
 * on the caller's thread.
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
import com.elderen.android.sdk.equipment.atol.AtolCashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.Completable;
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
import org.joda.time.format.DateTimeFormatter;

import ru.atol.drivers10.fptr.Fptr;

/**
 * Драйвер работы с кассовым аппаратом Атол
 */
public class UniversalAtolCashRegister extends AtolCashRegister {

    /**
     * Device set-up is left wholly to the base class; this subclass only adds document printing
     * and shift synchronisation.
     */
    public UniversalAtolCashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    /**
     * Variant that takes an existing Fptr driver instance and hands it straight to the base class.
     */
    public UniversalAtolCashRegister(ClientHelper clientHelper, Fptr device) {
        super(clientHelper, device);
    }

    /**
     * Without a mode only income cash orders can print; a shift document passed here ends in the
     * missing-mode error.
     */
    @Override
    public Maybe<OrmFiscalOperation> print(Object document) {
        return this.print(document, null);
    }

    @Override
    public Maybe<OrmFiscalOperation> print(Object document, String mode) {
        // retry(3) resubscribes to tryConnect after up to three errors, so a failing connection
        // gets four attempts in all; a false or null result is not an error, so it is not retried
        // and goes straight to the connect-failure branch below.
        return tryConnect().retry(3).toMaybe().flatMap(result -> {
            if ((result != null) && result) {
                if (document instanceof OrmIncomeCashOrder) {
                    // fromCallable defers building and printing until subscription, on the
                    // scheduler; if the callable returns null because the response had no
                    // fiscalParams, the Maybe completes empty instead of emitting.
                    return Maybe.fromCallable(() -> this.printIncomeCashOrder((OrmIncomeCashOrder) document));
                } else if (document instanceof OrmCashRegisterShift) {
                    OrmCashRegisterShift cashRegisterShift = (OrmCashRegisterShift) document;
                    // A shift document needs a mode, and only the exact, case-sensitive strings
                    // closeShift, openShift and reportX are accepted.
                    if (mode == null) {
                        return Maybe.error(
                                new Exception("Не задан режим работы со сменой")
                        );
                    } else if (mode.equals("closeShift")) {
                        return Maybe.fromCallable(() -> this.closeShift(cashRegisterShift));
                    } else if (mode.equals("openShift")) {
                        return Maybe.fromCallable(() -> this.openShift(cashRegisterShift));
                    } else if (mode.equals("reportX")) {
                        // The X report runs right away inside flatMap instead of being deferred,
                        // and its response is discarded, so the caller gets an empty Maybe and no
                        // fiscal operation; an EquipmentException thrown here becomes the Maybe's
                        // error.
                        this.printXReport(cashRegisterShift);
                        return Maybe.empty();
                    } else {
                        return Maybe.error(
                                new Exception("Задан неизвестный режим работы со сменой")
                        );
                    }
                } else {
                    // Any other document type is rejected, with the document named through
                    // StringHelper and the unavailable string resource passed as the second
                    // argument.
                    String message = String.format(
                            "%s не может быть напечатан",
                            StringHelper.toString(document, R.string.unavailable)
                    );
                    return Maybe.error(
                            new Exception(message)
                    );
                }
            } else {
                // Reached when tryConnect emitted false or null instead of failing.
                return Maybe.error(
                        new Exception("Не удалось подключиться к кассе")
                );
            }
        }).subscribeOn(
                this.getScheduler()
        );
    }

    /**
     * This driver performs no mark validation: any document, including null, gets true.
     */
    @Override
    public Maybe<Boolean> validateMarks(Object document) {
        return Maybe.just(true).subscribeOn(
                this.getScheduler()
        );
    }

    /**
     * No marks are buffered either; the call simply succeeds so that callers can go on.
     */
    @Override
    public Maybe<Boolean> addMarksToBuffer(Object document) {
        return Maybe.just(true).subscribeOn(
                this.getScheduler()
        );
    }

    /**
     * Builds a sell cheque for money received from a partner: operator, a centred title and
     * optional partner lines in preItems, clientInfo, positions taken from the owner document, and
     * a single cash payment equal to the order amount, which also becomes the total. The device
     * response is converted by fiscalOperation, which returns null when the response holds no
     * fiscalParams.
     */
    private OrmFiscalOperation printIncomeCashOrder(OrmIncomeCashOrder incomeCashOrder) throws Exception {
        // The same DAO serves the partner contact lookups below, both the printed list and the
        // clientInfo phone or email.
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
        OrmDocument ormDocument = incomeCashOrder.getOwner();
        JsonObject cheque = new JsonObject();
        cheque.addProperty("type", "sell");
        // No employee is passed, so the operator name falls back to the generic user string.
        operator(cheque, incomeCashOrder.getOrganization(), null);
        JsonArray invoice = new JsonArray();
        // preItems holds plain text lines the cheque carries ahead of its positions; the title is
        // always the first of them.
        cheque.add("preItems", invoice);
        JsonObject title = new JsonObject();
        title.addProperty("type", "text");
        title.addProperty("text", StringHelper.toString(incomeCashOrder));
        title.addProperty("alignment", "center");
        invoice.add(title);
        OrmPartner partner = incomeCashOrder.getPartner();
        if (partner != null) {
            // The contact list is nested inside the name check, so contacts print only when both
            // PrintPartnerName and PrintPartnerContactList are on.
            if (OrmPreferences.PrintPartnerName.get()) {
                JsonObject description = new JsonObject();
                description.addProperty("type", "text");
                description.addProperty("text", String.format(
                        Locale.getDefault(),
                        "%s: %s",
                        this.getClientHelper().getContext().getString(R.string.catalog_partner),
                        StringHelper.toString(partner)
                ));
                // wrap words lets a long name or contact break between words instead of mid-word.
                description.addProperty("wrap", "words");
                invoice.add(description);
                if (OrmPreferences.PrintPartnerContactList.get()) {
                    List<OrmContactInformation> contactInformationList = contactInformationDao.fetchContactInformationList(partner);
                    if (!contactInformationList.isEmpty()) {
                        // Sorts by kind priority ascending, then by kind name; a null entry or one
                        // with no kind counts as priority zero with an empty name. Example:
                        // priorities 2 and 1 print the 1 first, and with equal priorities an
                        // unnamed kind comes before any named one.
                        Collections.sort(contactInformationList, (lhs, rhs) -> {
                            OrmDecimal lhsPriority = OrmDecimal.ZERO;
                            String lhsKindName = "";
                            OrmContactKind lhsKind;
                            if ((lhs != null) && ((lhsKind = lhs.getKind()) != null)) {
                                lhsPriority = lhsKind.getPriority();
                                lhsKindName = StringHelper.toString(lhsKind);
                            }
                            OrmDecimal rhsPriority = OrmDecimal.ZERO;
                            String rhsKindName = "";
                            OrmContactKind rhsKind;
                            if ((rhs != null) && ((rhsKind = rhs.getKind()) != null)) {
                                rhsPriority = rhsKind.getPriority();
                                rhsKindName = StringHelper.toString(rhsKind);
                            }
                            return ComparisonChain.start().compare(
                                    lhsPriority,
                                    rhsPriority
                            ).compare(
                                    lhsKindName,
                                    rhsKindName
                            ).result();
                        });
                        for (OrmContactInformation contactInformation : contactInformationList) {
                            // Contacts whose view is null or empty are skipped, so no bare "kind:"
                            // line is printed.
                            if ((contactInformation.getView() != null) && !contactInformation.getView().isEmpty()) {
                                JsonObject contactDescription = new JsonObject();
                                contactDescription.addProperty("type", "text");
                                contactDescription.addProperty("text", String.format(
                                        Locale.getDefault(),
                                        "%s: %s",
                                        StringHelper.toString(contactInformation.getKind()),
                                        contactInformation.getView()
                                ));
                                contactDescription.addProperty("wrap", "words");
                                invoice.add(contactDescription);
                            }
                        }
                    }
                }
            }
            // clientInfo is built whatever the print preferences are. A phone with a non-empty
            // view wins and is reduced to its digits, so "+7 (900) 123-45-67" becomes
            // "79001234567"; otherwise the email view is used unchanged.
            JsonObject contacts = new JsonObject();
            OrmContactInformation phone = contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Phone);
            if (phone != null) {
                String view = phone.getView();
                if ((view != null) && !view.isEmpty()) {
                    contacts.addProperty("emailOrPhone", StringHelper.toString(view.replaceAll("\\D+", "")));
                } else {
                    // Clearing phone makes a phone record with an empty view fall through to the
                    // email lookup, the same as having no phone at all.
                    phone = null;
                }
            }
            if (phone == null) {
                OrmContactInformation email = contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Email);
                if (email != null) {
                    String view = email.getView();
                    if ((view != null) && !view.isEmpty()) {
                        contacts.addProperty("emailOrPhone", view);
                    }
                }
            }
            // Added for any partner, even as an empty object when neither phone nor email has a
            // value.
            cheque.add("clientInfo", contacts);
        }
        // The owner document supplies the positions; an owner of any other type, or none, leaves
        // the cheque with no items property at all.
        if (ormDocument instanceof OrmCustomerOrder) {
            this.printIncomeCashOrderProcessCustomerOrder(incomeCashOrder, (OrmCustomerOrder) ormDocument, cheque);
        } else if (ormDocument instanceof OrmSaleOfProducts) {
            this.printIncomeCashOrderProcessSaleOfProducts(incomeCashOrder, (OrmSaleOfProducts) ormDocument, cheque);
        }
        // One cash payment covers the whole order amount, and the same value is sent as the cheque
        // total, so payment and total always match.
        JsonArray paymentList = new JsonArray();
        JsonObject payment = new JsonObject();
        payment.addProperty("type", "cash");
        payment.addProperty("sum", incomeCashOrder.getAmount().trim().doubleValue());
        paymentList.add(payment);
        cheque.add("payments", paymentList);
        cheque.addProperty("total", incomeCashOrder.getAmount().trim().doubleValue());
        // The organization recorded on the fiscal operation is the income cash order's own, not
        // the owner document's.
        return fiscalOperation(incomeCashOrder.getOrganization(), incomeCashOrder, this.processJson(cheque).getAsJsonObject());
    }

    /**
     * Adds the customer order's lines as prepayment positions, each scaled by the paid share of
     * the order. Example: order total 1000 and payment 250 give a factor of 0.25, so a 400 line
     * prints with price 100 and amount 100, quantity 1.
     */
    private void printIncomeCashOrderProcessCustomerOrder(OrmIncomeCashOrder incomeCashOrder, OrmCustomerOrder customerOrder, JsonObject cheque) throws SQLException {
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
        // Full payment gives a factor of 1, and every line then prints at its own amount.
        OrmCurrencyNumber amountFactor = incomeCashOrder.getAmount().divide(customerOrder.getAmount());
        JsonArray invoice = new JsonArray();
        for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
            OrmProduct product = productItem.getProduct();
            JsonObject item = new JsonObject();
            item.addProperty("type", "position");
            // The position name is the product, or the unavailable string, followed by feature and
            // serial number when present, each joined with a comma and a space.
            String positionName = StringHelper.toString(product, R.string.unavailable);
            if (productItem.getFeature() != null) {
                positionName += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getFeature())
                );
            }
            if (productItem.getSerialNumber() != null) {
                positionName += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getSerialNumber())
                );
            }
            item.addProperty("name", positionName);
            // Price and amount are both the scaled line total because every position is sent with
            // quantity 1, whatever quantity the order line holds.
            item.addProperty("price", productItem.getAmount().multiply(
                    amountFactor
            ).doubleValue());
            item.addProperty("quantity", OrmCurrencyNumber.valueOf(1));
            item.addProperty("amount", productItem.getAmount().multiply(
                    amountFactor
            ).doubleValue());
            // The discount is fetched with the order's include-VAT flag and scaled by the same
            // factor, so it stays in proportion to the scaled amount.
            item.addProperty("infoDiscountAmount", OrmCustomerOrder.OrmProductItem.fetchDiscount(
                    productItem,
                    customerOrder.isAmountIncludeVat()
            ).multiply(
                    amountFactor
            ).trim().doubleValue());
            // Positions are sent as a prepayment of a payment object with a fixed unit label, not
            // as a sale of the goods themselves.
            item.addProperty("measurementUnit", "Платеж");
            item.addProperty("paymentMethod", "prepayment");
            item.addProperty("paymentObject", "payment");
            JsonObject tax = new JsonObject();
            OrmVatRate vatRate = productItem.getVatRate();
            // Each OrmVatRate maps to the register tax tag of the same rate; the organization not
            // using VAT, a missing rate, NoVat or any unlisted rate all give none.
            if (!VatRateHelper.isUseVat(customerOrder.getOrganization()) || (vatRate == null)) {
                tax.addProperty("type", "none");
            } else {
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
            }
            item.add("tax", tax);
            // Supplier data is added only for a product with a supplier: all of the supplier's
            // phone views, its name and its ITN as vatin.
            OrmPartner supplier = (product != null) ? product.getSupplier() : null;
            if (supplier != null) {
                JsonObject profile = new JsonObject();
                List<OrmContactInformation> contactInformationList = contactInformationDao.fetchContactInformationList(
                        supplier,
                        OrmContactType.Phone,
                        null
                );
                if ((contactInformationList != null) && !contactInformationList.isEmpty()) {
                    JsonArray phones = new JsonArray(contactInformationList.size());
                    for (OrmContactInformation contactInformation : contactInformationList) {
                        phones.add(contactInformation.getView());
                    }
                    profile.add("phones", phones);
                }
                profile.addProperty("name", StringHelper.toString(supplier));
                // The supplier ITN is sent as stored, unlike the operator vatin, which is cut to
                // digits and padded.
                profile.addProperty("vatin", supplier.getItn());
                item.add("supplierInfo", profile);
                // product cannot be null here, because supplier was read from it; a service from a
                // supplier also gets agentInfo with the agent kind another.
                if ((product.getType() != null) && product.getType().equals(OrmProductType.Service)) {
                    JsonObject agent = new JsonObject();
                    JsonArray agents = new JsonArray();
                    agents.add("another");
                    agent.add("agents", agents);
                    item.add("agentInfo", agent);
                }
            }
            invoice.add(item);
        }
        // Even an order with no lines adds items, as an empty array.
        cheque.add("items", invoice);
    }

    /**
     * Builds the same position JSON as the customer-order variant, reading lines, total, VAT flag
     * and organization from a sale of products; a change to one usually needs the same change in
     * the other.
     */
    private void printIncomeCashOrderProcessSaleOfProducts(OrmIncomeCashOrder incomeCashOrder, OrmSaleOfProducts saleOfProducts, JsonObject cheque) throws SQLException {
        ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
        // Example: sale total 600 and payment 600 give a factor of 1, so every line prints at its
        // full amount.
        OrmCurrencyNumber amountFactor = incomeCashOrder.getAmount().divide(saleOfProducts.getAmount());
        JsonArray invoice = new JsonArray();
        for (OrmSaleOfProducts.OrmProductItem productItem : saleOfProducts.getProductItemList()) {
            OrmProduct product = productItem.getProduct();
            JsonObject item = new JsonObject();
            item.addProperty("type", "position");
            String positionName = StringHelper.toString(product, R.string.unavailable);
            if (productItem.getFeature() != null) {
                positionName += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getFeature())
                );
            }
            if (productItem.getSerialNumber() != null) {
                positionName += String.format(
                        Locale.getDefault(),
                        ", %s",
                        StringHelper.toString(productItem.getSerialNumber())
                );
            }
            item.addProperty("name", positionName);
            item.addProperty("price", productItem.getAmount().multiply(
                    amountFactor
            ).doubleValue());
            item.addProperty("quantity", OrmCurrencyNumber.valueOf(1));
            item.addProperty("amount", productItem.getAmount().multiply(
                    amountFactor
            ).doubleValue());
            // The discount uses the sale's own include-VAT flag and is scaled by the paid share.
            item.addProperty("infoDiscountAmount", OrmSaleOfProducts.OrmProductItem.fetchDiscount(
                    productItem,
                    saleOfProducts.isAmountIncludeVat()
            ).multiply(
                    amountFactor
            ).trim().doubleValue());
            item.addProperty("measurementUnit", "Платеж");
            item.addProperty("paymentMethod", "prepayment");
            item.addProperty("paymentObject", "payment");
            JsonObject tax = new JsonObject();
            OrmVatRate vatRate = productItem.getVatRate();
            // The VAT mapping is the same as for customer orders, written as one flat chain.
            if (!VatRateHelper.isUseVat(saleOfProducts.getOrganization()) || (vatRate == null)) {
                tax.addProperty("type", "none");
            } else if (vatRate.equals(OrmVatRate.NoVat)) {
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
            item.add("tax", tax);
            OrmPartner supplier = (product != null) ? product.getSupplier() : null;
            if (supplier != null) {
                JsonObject profile = new JsonObject();
                List<OrmContactInformation> contactInformationList = contactInformationDao.fetchContactInformationList(
                        supplier,
                        OrmContactType.Phone,
                        null
                );
                if ((contactInformationList != null) && !contactInformationList.isEmpty()) {
                    JsonArray phones = new JsonArray(contactInformationList.size());
                    for (OrmContactInformation contactInformation : contactInformationList) {
                        phones.add(contactInformation.getView());
                    }
                    profile.add("phones", phones);
                }
                profile.addProperty("name", StringHelper.toString(supplier));
                profile.addProperty("vatin", supplier.getItn());
                item.add("supplierInfo", profile);
                // product is non-null here, since supplier came from it.
                if ((product.getType() != null) && product.getType().equals(OrmProductType.Service)) {
                    JsonObject agent = new JsonObject();
                    JsonArray agents = new JsonArray();
                    agents.add("another");
                    agent.add("agents", agents);
                    item.add("agentInfo", agent);
                }
            }
            invoice.add(item);
        }
        cheque.add("items", invoice);
    }

    /**
     * Sends an X report task with the shift's organization as operator; the response is not read,
     * so nothing is recorded for it.
     */
    private void printXReport(OrmCashRegisterShift cashRegisterShift) throws EquipmentException {
        JsonObject report = new JsonObject();
        this.operator(report, cashRegisterShift.getOrganization(), null);
        report.addProperty("type", "reportX");
        this.processJson(report);
    }

    /**
     * Opens the register shift and records the result against the shift document; null comes back
     * when the response has no fiscalParams.
     */
    private OrmFiscalOperation openShift(OrmCashRegisterShift cashRegisterShift) throws EquipmentException {
        JsonObject cheque = new JsonObject();
        operator(cheque, cashRegisterShift.getOrganization(), null);
        cheque.addProperty("type", "openShift");
        return fiscalOperation(cashRegisterShift.getOrganization(), cashRegisterShift, this.processJson(cheque).getAsJsonObject());
    }

    /**
     * Closes the register shift; apart from the task type the same as openShift.
     */
    private OrmFiscalOperation closeShift(OrmCashRegisterShift cashRegisterShift) throws EquipmentException {
        JsonObject cheque = new JsonObject();
        operator(cheque, cashRegisterShift.getOrganization(), null);
        cheque.addProperty("type", "closeShift");
        return fiscalOperation(cashRegisterShift.getOrganization(), cashRegisterShift, this.processJson(cheque).getAsJsonObject());
    }

    /**
     * Every caller passes a null employee, so the name is the generic user string. The vatin is
     * the organization ITN cut to its digits and right-padded with spaces to 12 characters, so
     * "7701-234567" becomes "7701234567" plus two spaces; padEnd does not cut longer values, and a
     * null or empty ITN leaves vatin out.
     */
    private void operator(JsonObject cheque, OrmOrganization organization, OrmModel employee) {
        JsonObject operator = new JsonObject();
        operator.addProperty("name", StringHelper.toString(employee, this.getClientHelper().getContext().getString(R.string.model_user)));
        if (organization != null) {
            String itn = organization.getItn();
            if ((itn != null) && !itn.isEmpty()) {
                operator.addProperty("vatin", Strings.padEnd(
                        StringHelper.toString(itn.replaceAll("\\D+", "")),
                        12,
                        ' '
                ));
            }
        }
        cheque.add("operator", operator);
    }

    /**
     * Turns a device response into an OrmFiscalOperation, or null when the response or its
     * fiscalParams is missing or JSON null. Each field is copied only when present and not JSON
     * null, so a partial response yields a record with the other fields left unset.
     */
    private OrmFiscalOperation fiscalOperation(OrmOrganization organization, OrmDocument ormDocument, JsonObject report) {
        if ((report != null) && !report.isJsonNull()) {
            JsonObject fiscalParams = report.getAsJsonObject("fiscalParams");
            if ((fiscalParams != null) && !fiscalParams.isJsonNull()) {
                OrmFiscalOperation fiscalOperation = new OrmFiscalOperation();
                fiscalOperation.setDocumentBase(ormDocument);
                // A fresh random id per call, so printing the same document twice makes two
                // separate records.
                fiscalOperation.setRecordId(UUID.randomUUID());
                fiscalOperation.setOrganization(organization);
                JsonElement fiscalDocumentNumber = fiscalParams.get("fiscalDocumentNumber");
                if ((fiscalDocumentNumber != null) && !fiscalDocumentNumber.isJsonNull()) {
                    fiscalOperation.setFiscalDocumentNumber(fiscalDocumentNumber.getAsLong());
                }
                JsonElement fiscalDocumentSign = fiscalParams.get("fiscalDocumentSign");
                if ((fiscalDocumentSign != null) && !fiscalDocumentSign.isJsonNull()) {
                    fiscalOperation.setFiscalDocumentSign(fiscalDocumentSign.getAsString());
                }
                JsonElement fiscalDocumentDateTime = fiscalParams.get("fiscalDocumentDateTime");
                if ((fiscalDocumentDateTime != null) && !fiscalDocumentDateTime.isJsonNull()) {
                    // DateTime.parse expects an ISO 8601 string and throws on any other format.
                    fiscalOperation.setFiscalDocumentDateTime(DateTime.parse(
                            fiscalDocumentDateTime.getAsString()
                    ));
                }
                JsonElement fiscalReceiptNumber = fiscalParams.get("fiscalReceiptNumber");
                if ((fiscalReceiptNumber != null) && !fiscalReceiptNumber.isJsonNull()) {
                    fiscalOperation.setFiscalReceiptNumber(fiscalReceiptNumber.getAsLong());
                }
                JsonElement shiftNumber = fiscalParams.get("shiftNumber");
                if ((shiftNumber != null) && !shiftNumber.isJsonNull()) {
                    fiscalOperation.setShiftNumber(shiftNumber.getAsLong());
                }
                JsonElement fnNumber = fiscalParams.get("fnNumber");
                if ((fnNumber != null) && !fnNumber.isJsonNull()) {
                    fiscalOperation.setFnNumber(fnNumber.getAsString());
                }
                JsonElement registrationNumber = fiscalParams.get("registrationNumber");
                if ((registrationNumber != null) && !registrationNumber.isJsonNull()) {
                    fiscalOperation.setRegistrationNumber(registrationNumber.getAsString());
                }
                JsonElement fnsUrl = fiscalParams.get("fnsUrl");
                if ((fnsUrl != null) && !fnsUrl.isJsonNull()) {
                    fiscalOperation.setFnsUrl(fnsUrl.getAsString());
                }
                JsonElement total = fiscalParams.get("total");
                if ((total != null) && !total.isJsonNull()) {
                    // The total passes through a double before becoming a currency number.
                    fiscalOperation.setTotal(OrmCurrencyNumber.valueOf(total.getAsDouble()));
                }
                return fiscalOperation;
            }
        }
        return null;
    }

    @Override
    protected Completable synchronizeDevice() throws Exception {
        // Two independent checks are merged: the clock check and the shift reconciliation. The
        // merged Completable completes when both have completed and fails if either fails.
        List<Completable> completableList = new ArrayList<>();
        completableList.add(
                Completable.create(emitter -> {
                    try {
                        // Pattern for setDateTime: year.month.day, then 24-hour
                        // hours:minutes:seconds.
                        DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern(
                                "yyyy.MM.dd HH:mm:ss"
                        );
                        JsonObject request = new JsonObject();
                        request.addProperty("type", "getShiftStatus");
                        JsonObject response = this.processJson(request).getAsJsonObject();
                        JsonElement shiftStatus = response.get("shiftStatus");
                        if ((shiftStatus != null) && !shiftStatus.isJsonNull()) {
                            JsonElement shiftStatusValue = shiftStatus.getAsJsonObject().get("state");
                            String shiftStatusString = ((shiftStatusValue != null) && !shiftStatusValue.isJsonNull()) ? shiftStatusValue.getAsString() : null;
                            // The clock is checked only while the register shift is closed; with
                            // an open or any other state it is left alone.
                            if ((shiftStatusString != null) && shiftStatusString.equals("closed")) {
                                // Запрос текущих даты и времени кассы
                                this.getDevice().setParam(
                                        65587,
                                        13
                                );
                                this.getDevice().queryData();
                                // now is the phone's current time in the default time zone,
                                // compared with the register's field by field.
                                DateTime now = new DateTime();
                                DateTime date = new DateTime(this.getDevice().getParamDateTime(
                                        65590
                                ));
                                // Compared down to the minute, so seconds never trigger a reset:
                                // register 10:15:59 against phone 10:15:02 match, but 10:14:59
                                // against 10:15:00 differ and the phone time is written.
                                if ((now.getYear() != date.getYear()) || (now.getMonthOfYear() != date.getMonthOfYear()) ||
                                        (now.getDayOfMonth() != date.getDayOfMonth()) || (now.getHourOfDay() != date.getHourOfDay()) ||
                                        (now.getMinuteOfHour() != date.getMinuteOfHour())
                                ) {
                                    JsonObject registerDateTimeRequest = new JsonObject();
                                    registerDateTimeRequest.addProperty("type", "setDateTime");
                                    registerDateTimeRequest.addProperty("dateTime", dateTimeFormat.print(now));
                                    this.processJson(registerDateTimeRequest);
                                }
                            }
                        }
                        // Also completes when shiftStatus or state is absent, so missing data is
                        // not treated as an error.
                        emitter.onComplete();
                    } catch (Exception ex) {
                        // Errors are printed and passed on, which fails the merged Completable as
                        // a whole.
                        ex.printStackTrace();
                        emitter.onError(ex);
                    }
                })
        );
        completableList.add(
                Completable.create(emitter -> {
                    try {
                        JsonObject request = new JsonObject();
                        request.addProperty("type", "getShiftStatus");
                        JsonObject response = this.processJson(request).getAsJsonObject();
                        // The shift status is requested again here, separately from the clock
                        // check.
                        JsonElement shiftStatus = response.get("shiftStatus");
                        if ((shiftStatus != null) && !shiftStatus.isJsonNull()) {
                            JsonObject shiftStatusObject = shiftStatus.getAsJsonObject();
                            JsonElement shiftExpiredDateValue = shiftStatusObject.get("expiredTime");
                            // expiredTime is read before the state because it is needed later to
                            // correct the start time of an open shift.
                            DateTime shiftExpiredDate = ((shiftExpiredDateValue != null) && !shiftExpiredDateValue.isJsonNull()) ? new DateTime(shiftExpiredDateValue.getAsString()) : null;
                            JsonElement shiftStatusValue = shiftStatusObject.get("state");
                            String shiftStatusString = ((shiftStatusValue != null) && !shiftStatusValue.isJsonNull()) ? shiftStatusValue.getAsString() : null;
                            if (shiftStatusString != null) {
                                // The app's own idea of the current shift, compared with the
                                // register's state below.
                                OrmCashRegisterShift currentCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                                if (shiftStatusString.equals("closed")) {
                                    // Register closed while the app shift is open: the app fetches
                                    // its shift and then closes it on its side only. A register
                                    // closed with no app shift, or one not open, needs nothing.
                                    if ((currentCashRegisterShift != null) && currentCashRegisterShift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                        CashRegisterHelper.instance().fetchCashRegisterShift().ignoreElement().andThen(
                                                CashRegisterHelper.instance().closeShift(false, true)
                                        ).subscribe(
                                                new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                    @Override
                                                    public void onSuccess(OrmCashRegisterShift cashRegisterShift) {
                                                        // Reported to Crashlytics as a non-fatal note that
                                                        // the app shift was open while the register shift
                                                        // was closed and this was fixed.
                                                        FirebaseCrashlytics.getInstance().recordException(
                                                                new Exception("Исправлено - программа смена открыта, касса смена закрыта")
                                                        );
                                                        emitter.onComplete();
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        // The failure is recorded but swallowed: the emitter
                                                        // still completes, so a failed correction never
                                                        // fails synchronizeDevice.
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        emitter.onComplete();
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        // Empty completion is reported just like success.
                                                        FirebaseCrashlytics.getInstance().recordException(
                                                                new Exception("Исправлено - программа смена открыта, касса смена закрыта")
                                                        );
                                                        emitter.onComplete();
                                                    }
                                                }
                                        );
                                        // Returning here leaves completion to the observer above;
                                        // falling through would complete the emitter before the
                                        // close has finished.
                                        return;
                                    }
                                } else {
                                    // Any register state other than closed counts as an open shift
                                    // here; with no shift in the app, one is opened on the app
                                    // side and the result is reported the same way as above.
                                    if (currentCashRegisterShift == null) {
                                        CashRegisterHelper.instance().fetchCashRegisterShift().ignoreElement().andThen(
                                                CashRegisterHelper.instance().openCashRegisterShift(true)
                                        ).subscribe(
                                                new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                    @Override
                                                    public void onSuccess(OrmCashRegisterShift cashRegisterShift) {
                                                        // Non-fatal note that the app shift was closed while
                                                        // the register shift was open.
                                                        FirebaseCrashlytics.getInstance().recordException(
                                                                new Exception("Исправлено - программа смена закрыта, касса смена открыта")
                                                        );
                                                        emitter.onComplete();
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        // As above, the error is only recorded and the
                                                        // emitter still completes.
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        emitter.onComplete();
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        FirebaseCrashlytics.getInstance().recordException(
                                                                new Exception("Исправлено - программа смена закрыта, касса смена открыта")
                                                        );
                                                        emitter.onComplete();
                                                    }
                                                }
                                        );
                                        return;
                                    }
                                    // An app shift exists here, whatever its status. Its start is
                                    // taken as 24 hours before the register's expiry: an expiry at
                                    // 09:30 sets the start to 09:30 on the day before. The shift
                                    // is changed and posted again only when that start differs.
                                    if (shiftExpiredDate != null) {
                                        shiftExpiredDate = shiftExpiredDate.minusHours(24);
                                        if (!currentCashRegisterShift.getStartedAt().isEqual(shiftExpiredDate)) {
                                            currentCashRegisterShift.setStartedAt(
                                                    shiftExpiredDate
                                            );
                                            ((CashRegisterShiftDao) ProjectHelper.instance().getDao(OrmCashRegisterShift.class)).makePosted(
                                                    currentCashRegisterShift, DocumentDao.PostMode.POST
                                            );
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when nothing was started asynchronously: no status or state, or
                        // app and register already agree.
                        emitter.onComplete();
                    } catch (Exception ex) {
                        // Errors in the synchronous part, such as a failed status request or
                        // failed posting, fail the merged Completable.
                        ex.printStackTrace();
                        emitter.onError(ex);
                    }
                })
        );
        // subscribeOn moves subscription to both checks onto the driver's scheduler, so the device
        // requests run there.
        return Completable.merge(completableList).subscribeOn(
                this.getScheduler()
        );
    }
}
