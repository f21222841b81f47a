/*
 * Builds incoming cash orders from a customer order or a sale of products, and posts them to the
 * partner settlement register. createFor copies the header fields from the owner document and
 * picks a cash register and cash box. It then groups the owner's product lines by organization and
 * VAT rate and makes one specification line per group. The document amount becomes the sum of
 * those lines. At posting, handleMakePost goes through prepareRegisterRecords to
 * preparePartnerSettlementRegisterRecords, which adds at most one settlement record per document
 * to the list the post context holds for OrmPartnerSettlement.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashBoxDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomeCashOrderDao extends DocumentDao<OrmIncomeCashOrder> {
    /**
     * Both constructors pass the model class to DocumentDao; the second one also supplies an
     * explicit ORMLite connection source.
     */
    public IncomeCashOrderDao(Class<OrmIncomeCashOrder> dataClass) throws SQLException {
        super(dataClass);
    }

    public IncomeCashOrderDao(ConnectionSource connectionSource, Class<OrmIncomeCashOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Only OrmCustomerOrder and OrmSaleOfProducts owners get their fields copied. For any other
     * owner type, the result carries just the owner and the responsible employee, with no
     * specification lines.
     */
    @Override
    public <K extends OrmDocument> OrmIncomeCashOrder createFor(K owner) throws Exception {
        ProjectHelper helper = ProjectHelper.instance();
        EmployeeDao employeeDao = helper.getDao(OrmEmployee.class);
        CashRegisterDao cashRegisterDao = helper.getDao(OrmCashRegister.class);
        CashBoxDao cashBoxDao = helper.getDao(OrmCashBox.class);

        // The current employee may be null. In that case both employee defaults stay null and are
        // passed on as null to the cash register and cash box lookups.
        OrmEmployee employee = employeeDao.fetchEmployee();
        OrmCashRegister employeeCashRegister = null;
        OrmCashBox employeeCashBox = null;
        if (employee != null) {
            employeeCashRegister = employee.getCashRegister();
            employeeCashBox = employee.getCashBox();
        }

        OrmIncomeCashOrder document = new OrmIncomeCashOrder();
        document.setOwner(owner);
        document.setResponsible(employeeDao.fetchEmployee());

        if (owner instanceof OrmCustomerOrder) {
            OrmCustomerOrder customerOrder = (OrmCustomerOrder) owner;
            document.setOrganization(customerOrder.getOrganization());
            document.setPartner(customerOrder.getPartner());
            document.setContract(customerOrder.getContract());
            document.setCurrency(customerOrder.getCurrency());
            // The cash register is resolved from the order's organization, warehouse and currency,
            // with the employee's own register given as the last argument. The cash box lookup
            // takes the same inputs except the warehouse.
            document.setCashRegister(cashRegisterDao.fetchApplicableCashRegister(customerOrder.getOrganization(), customerOrder.getWarehouse(), customerOrder.getCurrency(), employeeCashRegister));
            document.setCashBox(cashBoxDao.fetchApplicableCashBox(customerOrder.getOrganization(), customerOrder.getCurrency(), employeeCashBox));
            // This is a provisional value. It is overwritten at the end of this branch by the sum
            // of the specification lines' amounts with VAT.
            document.setAmount(customerOrder.getAmount());

            // The key is the organization id followed directly by the VAT rate id. Lines without
            // their own organization fall under the order's organization, and lines without a VAT
            // rate fall under NoVat. So they share a group with lines that state those values
            // explicitly.
            Map<String, List<OrmCustomerOrder.OrmProductItem>> productItemGroups = new HashMap<>();
            for (OrmCustomerOrder.OrmProductItem productItem : customerOrder.getProductItemList()) {
                OrmOrganization groupOrganization = productItem.getOrganization();
                if (groupOrganization == null) {
                    groupOrganization = customerOrder.getOrganization();
                }
                OrmVatRate groupVatRate = productItem.getVatRate();
                if (groupVatRate == null) {
                    groupVatRate = OrmVatRate.NoVat;
                }

                String groupId = OrmHelper.extractStringId(groupOrganization) + groupVatRate.getId();
                // A line whose combined key is empty is left out of every group, so its amounts
                // reach no specification line and no document total.
                if (groupId.isEmpty()) {
                    continue;
                }
                List<OrmCustomerOrder.OrmProductItem> groupProductItems = productItemGroups.get(groupId);
                if (groupProductItems == null) {
                    groupProductItems = new OrmCollection<>();
                    productItemGroups.put(groupId, groupProductItems);
                }
                groupProductItems.add(productItem);
            }

            // Specification lines come out in HashMap iteration order, so their order is not tied
            // to the order of the product lines.
            OrmCollection<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList = new OrmCollection<>();
            for (List<OrmCustomerOrder.OrmProductItem> groupProductItems : productItemGroups.values()) {
                // Every group holds at least one item, because a list is created only when its
                // first item is added. The first item's organization and VAT rate, resolved with
                // the same fallbacks as the key, stand for the whole group.
                OrmCustomerOrder.OrmProductItem groupProductItem = groupProductItems.get(0);
                OrmOrganization groupOrganization = groupProductItem.getOrganization();
                if (groupOrganization == null) {
                    groupOrganization = customerOrder.getOrganization();
                }
                OrmVatRate groupVatRate = groupProductItem.getVatRate();
                if (groupVatRate == null) {
                    groupVatRate = OrmVatRate.NoVat;
                }

                // When no organization can be resolved at all, amounts are treated as including
                // VAT.
                boolean amountIncludeVat = groupOrganization != null ? groupOrganization.isAmountIncludeVat() : true;

                OrmCurrencyNumber groupAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupVatAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupAmountWithVat = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupPrepaymentAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupVatPrepaymentAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupPrepaymentAmountWithVat = OrmCurrencyNumber.ZERO;
                // Prepayment totals leave out personal-account products but include lines with no
                // product. Example: Goods 100 + 20 VAT = 120, and PersonalAccount 50 + 0 VAT = 50.
                // These give amount 150, VAT 20 and with-VAT 170, but prepayment 100, 20 and 120.
                for (OrmCustomerOrder.OrmProductItem groupProductItem2 : groupProductItems) {
                    groupAmount = groupAmount.add(groupProductItem2.getAmount());
                    groupVatAmount = groupVatAmount.add(groupProductItem2.getVatAmount());
                    groupAmountWithVat = groupAmountWithVat.add(groupProductItem2.getAmountWithVat());
                    OrmProduct groupProduct = groupProductItem2.getProduct();
                    if (groupProduct == null || !(OrmProductType.PersonalAccount.equals(groupProduct.getType()))) {
                        groupPrepaymentAmount = groupPrepaymentAmount.add(groupProductItem2.getAmount());
                        groupVatPrepaymentAmount = groupVatPrepaymentAmount.add(groupProductItem2.getVatAmount());
                        groupPrepaymentAmountWithVat = groupPrepaymentAmountWithVat.add(groupProductItem2.getAmountWithVat());
                    }
                }
                OrmIncomeCashOrder.OrmSpecificationItem specificationItem = new OrmIncomeCashOrder.OrmSpecificationItem();
                specificationItem.setOrganization(groupOrganization);
                specificationItem.setPartner(customerOrder.getPartner());
                specificationItem.setContract(customerOrder.getContract());
                specificationItem.setAmount(groupAmount.trim());
                specificationItem.setVatAmount(groupVatAmount.trim());
                specificationItem.setAmountWithVat(groupAmountWithVat.trim());
                specificationItem.setPrepaymentAmount(groupPrepaymentAmount.trim());
                specificationItem.setVatPrepaymentAmount(groupVatPrepaymentAmount.trim());
                specificationItem.setPrepaymentAmountWithVat(groupPrepaymentAmountWithVat.trim());
                // For a customer order, the order and the document reference of the line are both
                // the customer order itself.
                specificationItem.setOrder(customerOrder);
                specificationItem.setDocument(customerOrder);
                specificationItem.setCurrency(customerOrder.getCurrency());
                specificationItem.setVatRate(groupVatRate);
                // This is called only after every amount, the currency and the VAT rate are set on
                // the line, and it gets the group organization's VAT-inclusion flag.
                OrmIncomeCashOrder.OrmSpecificationItem.updateProductItemAmount(specificationItem, amountIncludeVat);
                specificationItemList.add(specificationItem);
            }
            document.setSpecificationItemList(specificationItemList);
            // The document total is the sum of the lines' amounts with VAT, not the owner's
            // amount. Example: groups of 170 and 60 give 230.
            OrmCurrencyNumber specificationAmount = OrmCurrencyNumber.ZERO;
            for (OrmIncomeCashOrder.OrmSpecificationItem item : specificationItemList) {
                specificationAmount = specificationAmount.add(item.getAmountWithVat());
            }
            document.setAmount(specificationAmount.trim());
        } else if (owner instanceof OrmSaleOfProducts) {
            // This mirrors the customer order branch. Only the specification line's order
            // differs.
            OrmSaleOfProducts saleOfProducts = (OrmSaleOfProducts) owner;
            document.setOrganization(saleOfProducts.getOrganization());
            document.setPartner(saleOfProducts.getPartner());
            document.setContract(saleOfProducts.getContract());
            document.setCurrency(saleOfProducts.getCurrency());
            document.setCashRegister(cashRegisterDao.fetchApplicableCashRegister(saleOfProducts.getOrganization(), saleOfProducts.getWarehouse(), saleOfProducts.getCurrency(), employeeCashRegister));
            document.setCashBox(cashBoxDao.fetchApplicableCashBox(saleOfProducts.getOrganization(), saleOfProducts.getCurrency(), employeeCashBox));
            document.setAmount(saleOfProducts.getAmount());

            // Grouping, fallbacks and the prepayment exclusion of personal accounts work here
            // exactly as in the customer order branch.
            Map<String, List<OrmSaleOfProducts.OrmProductItem>> productItemGroups = new HashMap<>();
            for (OrmSaleOfProducts.OrmProductItem productItem : saleOfProducts.getProductItemList()) {
                OrmOrganization groupOrganization = productItem.getOrganization();
                if (groupOrganization == null) {
                    groupOrganization = saleOfProducts.getOrganization();
                }
                OrmVatRate groupVatRate = productItem.getVatRate();
                if (groupVatRate == null) {
                    groupVatRate = OrmVatRate.NoVat;
                }

                String groupId = OrmHelper.extractStringId(groupOrganization) + groupVatRate.getId();
                if (groupId.isEmpty()) {
                    continue;
                }
                List<OrmSaleOfProducts.OrmProductItem> groupProductItems = productItemGroups.get(groupId);
                if (groupProductItems == null) {
                    groupProductItems = new OrmCollection<>();
                    productItemGroups.put(groupId, groupProductItems);
                }
                groupProductItems.add(productItem);
            }

            OrmCollection<OrmIncomeCashOrder.OrmSpecificationItem> specificationItemList = new OrmCollection<>();
            for (List<OrmSaleOfProducts.OrmProductItem> groupProductItems : productItemGroups.values()) {
                OrmSaleOfProducts.OrmProductItem groupProductItem = groupProductItems.get(0);
                OrmOrganization groupOrganization = groupProductItem.getOrganization();
                if (groupOrganization == null) {
                    groupOrganization = saleOfProducts.getOrganization();
                }
                OrmVatRate groupVatRate = groupProductItem.getVatRate();
                if (groupVatRate == null) {
                    groupVatRate = OrmVatRate.NoVat;
                }

                boolean amountIncludeVat = groupOrganization != null ? groupOrganization.isAmountIncludeVat() : true;
                OrmCurrencyNumber groupAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupVatAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupAmountWithVat = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupPrepaymentAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupVatPrepaymentAmount = OrmCurrencyNumber.ZERO;
                OrmCurrencyNumber groupPrepaymentAmountWithVat = OrmCurrencyNumber.ZERO;
                for (OrmSaleOfProducts.OrmProductItem groupProductItem2 : groupProductItems) {
                    groupAmount = groupAmount.add(groupProductItem2.getAmount());
                    groupVatAmount = groupVatAmount.add(groupProductItem2.getVatAmount());
                    groupAmountWithVat = groupAmountWithVat.add(groupProductItem2.getAmountWithVat());
                    OrmProduct groupProduct = groupProductItem2.getProduct();
                    if (groupProduct == null || !(OrmProductType.PersonalAccount.equals(groupProduct.getType()))) {
                        groupPrepaymentAmount = groupPrepaymentAmount.add(groupProductItem2.getAmount());
                        groupVatPrepaymentAmount = groupVatPrepaymentAmount.add(groupProductItem2.getVatAmount());
                        groupPrepaymentAmountWithVat = groupPrepaymentAmountWithVat.add(groupProductItem2.getAmountWithVat());
                    }
                }
                OrmIncomeCashOrder.OrmSpecificationItem specificationItem = new OrmIncomeCashOrder.OrmSpecificationItem();
                specificationItem.setOrganization(groupOrganization);
                specificationItem.setPartner(saleOfProducts.getPartner());
                specificationItem.setContract(saleOfProducts.getContract());
                specificationItem.setAmount(groupAmount.trim());
                specificationItem.setVatAmount(groupVatAmount.trim());
                specificationItem.setAmountWithVat(groupAmountWithVat.trim());
                specificationItem.setPrepaymentAmount(groupPrepaymentAmount.trim());
                specificationItem.setVatPrepaymentAmount(groupVatPrepaymentAmount.trim());
                specificationItem.setPrepaymentAmountWithVat(groupPrepaymentAmountWithVat.trim());
                // The deal is used as the line's order when present. Otherwise the sale's own
                // owner is used, which can also be null.
                OrmDocument order = saleOfProducts.getDeal();
                if (order == null) {
                    order = saleOfProducts.getOwner();
                }
                specificationItem.setOrder(order);
                specificationItem.setDocument(saleOfProducts);
                specificationItem.setCurrency(saleOfProducts.getCurrency());
                specificationItem.setVatRate(groupVatRate);
                OrmIncomeCashOrder.OrmSpecificationItem.updateProductItemAmount(specificationItem, amountIncludeVat);
                specificationItemList.add(specificationItem);
            }
            document.setSpecificationItemList(specificationItemList);
            OrmCurrencyNumber specificationAmount = OrmCurrencyNumber.ZERO;
            for (OrmIncomeCashOrder.OrmSpecificationItem item : specificationItemList) {
                specificationAmount = specificationAmount.add(item.getAmountWithVat());
            }
            // As in the other branch, the final amount is the sum of the specification lines with
            // VAT, and it replaces the sale's amount set above.
            document.setAmount(specificationAmount.trim());
        }

        return document;
    }

    /**
     * Posting only fills register records in the context. Partner settlement is the only register
     * this document writes.
     */
    @Override
    public void handleMakePost(PostContext<OrmIncomeCashOrder> context) throws SQLException {
        prepareRegisterRecords(context);
    }

    private void prepareRegisterRecords(PostContext<OrmIncomeCashOrder> context) throws SQLException {
        preparePartnerSettlementRegisterRecords(context);
    }

    /**
     * Builds one settlement record for the whole document from its header fields; specification
     * lines are not read here.
     */
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmIncomeCashOrder> context) throws SQLException {
        OrmIncomeCashOrder document = context.getInstance();
        List partnerSettlementRegisterRecords = context.getRegisterRecords().get(OrmPartnerSettlement.class);

        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);

        // A document with a zero amount produces no settlement record.
        if (document.getAmount().compareTo(OrmCurrencyNumber.ZERO) != 0) {
            OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
            // Rates are fetched for the document's period, covering its currency and the
            // predefined default currency, for the conversion below.
            Map<OrmCurrency, OrmCurrencyRate> currencyRelations = currencyRateDao.fetchCurrencyRates(document.getPeriodAt(), document.getCurrency(), defaultCurrency);

            OrmPartnerSettlement partnerSettlementRegisterRecord = new OrmPartnerSettlement();
            partnerSettlementRegisterRecord.setOwner(document);
            partnerSettlementRegisterRecord.setPeriod(document.getPeriodAt());
            partnerSettlementRegisterRecord.setOrganization(document.getOrganization());
            partnerSettlementRegisterRecord.setPartner(document.getPartner());
            OrmPartnerContract contract = document.getContract();
            partnerSettlementRegisterRecord.setContract(contract);
            // ByDocuments settles against this document, and ByContracts against the contract. A
            // missing contract or accounting method also falls back to the document. Any other
            // method leaves the settlement object unset.
            if (contract != null && contract.getAccountingMethod() != null) {
                if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByDocuments)) {
                    partnerSettlementRegisterRecord.setSettlementObject(document);
                } else if (contract.getAccountingMethod().equals(OrmPartnerSettlementAccountingMethod.ByContracts)) {
                    partnerSettlementRegisterRecord.setSettlementObject(contract);
                }
            } else {
                partnerSettlementRegisterRecord.setSettlementObject(document);
            }
            partnerSettlementRegisterRecord.setPaymentDocument(document);
            // No order is recorded on the settlement, even when the specification lines reference
            // one.
            partnerSettlementRegisterRecord.setOrder(null);

            partnerSettlementRegisterRecord.setCurrency(document.getCurrency());
            // Received cash is stored with the sign flipped. For example, an amount of 230 is
            // recorded as -230. The prepayment part is always zero.
            partnerSettlementRegisterRecord.setSettlementAmount(document.getAmount().negate());
            partnerSettlementRegisterRecord.setPrepaymentAmount(OrmCurrencyNumber.ZERO);

            // The amount is converted into the default currency with the fetched rates and then
            // negated, so it carries the same sign as the settlement amount.
            partnerSettlementRegisterRecord.setSettlementAmountConverted(
                    currencyRateDao.convertCurrencyRate(
                            document.getAmount(), currencyRelations, document.getCurrency(), defaultCurrency
                    ).negate()
            );
            partnerSettlementRegisterRecord.setPrepaymentAmountConverted(OrmCurrencyNumber.ZERO);

            partnerSettlementRegisterRecords.add(partnerSettlementRegisterRecord);
        }
    }
}
