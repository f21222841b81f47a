/*
 * Sets up the application's local database and network layers and manages which tenant account is
 * open. onCreate registers two observers: one for the shared platform database and one for the
 * per-account project database. Each observer builds an ORMLite DAO, a REST repository with its
 * converter, and a controller for every model. Once the database opens, each observer gives every
 * repository an HTTP adapter carrying the access-token headers, and it upgrades older schemas step
 * by step to version 33. openAccount, startAccount, closeAccount and dropAccount swap the open
 * project database, the platform's current account and the background sync job, posting an
 * event-bus event after each change.
 */
package com.elderen.android.natiwator.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.evernote.android.job.JobManager;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashBoxController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashRegisterController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashRegisterDistributionController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CashRegisterDistributionProductKindItemController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ContactKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CouponController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CouponKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.CurrencyController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.EmployeeController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.FormController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.FormFieldItemController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.GiftCardKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.IdentityCardController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LayoutTemplateController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LocaleController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyCardController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyCardKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyProgramController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.OrganizationController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PartnerContractController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PartnerController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PaymentOptionController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.PriceTypeController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductFeatureController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductKindController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductPackageBarcodeController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductSeriesController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductUnitController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.ProductUnitPackageSetController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.SerialNumberController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantAccountController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantServerController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.WarehouseController;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.WarehouseSlotController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CashRegisterCashOrderController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CashRegisterShiftController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckBonusPointIncomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckLoyaltyPolicyItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckPackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckPaymentItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckPrepayItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckRefundController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderBonusPointIncomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderLoyaltyPolicyItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderPrepayItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.FormAnswerController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.FormAnswerFieldItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.IncomeCashOrderController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.IncomeCashOrderSpecificationItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.MovementOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.MovementOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.PostingOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.PostingOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.ReceiptOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.ReceiptOfProductsPackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.ReceiptOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RecountOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RecountOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsBonusPointIncomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsBonusPointOutcomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsGiftCardItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsPackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.RefundOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsBonusPointIncomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsLoyaltyPolicyItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsPackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsPrepayItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SaleOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportBonusPointIncomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportBonusPointOutcomeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportPackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportPaymentItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportPrepayItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SalesReportProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SettingPricesOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SettingPricesOfProductsPriceTypeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.SettingPricesOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.WriteOffOfProductsController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.WriteOffOfProductsProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.AccessTokenController;
import com.elderen.android.natiwator.sdk.core.controllers.other.AddressItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.ConstantController;
import com.elderen.android.natiwator.sdk.core.controllers.other.PackageBarcodeItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.PaymentItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.PhoneNumberItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.ProductItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.ProductSelectionItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.SlotItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.SlotSelectionItemController;
import com.elderen.android.natiwator.sdk.core.controllers.other.UserController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.BonusPointController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.CashRegisterCashController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ContactInformationController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.CurrencyRateController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.DeliveryStateController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.FiscalOperationController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardPaymentController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardValueController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.PartnerSettlementController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductBarcodeController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductInStockController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductPriceController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductWarehouseSlotController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SaleController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SerialNumberInStockController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashBoxDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CashRegisterDistributionProductKindItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CouponKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CurrencyDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.FormDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.FormFieldItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.GiftCardKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LayoutTemplateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LocaleDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyPolicyDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyProgramDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PaymentOptionDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductPackageBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductSeriesDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantClientDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantServerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.FormAnswerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.FormAnswerFieldItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderSpecificationItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsBonusPointIncomeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsBonusPointOutcomeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsGiftCardItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsLoyaltyPolicyItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportBonusPointIncomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportBonusPointOutcomeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsPriceTypeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AddressItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.PhoneNumberItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.SlotItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.SlotSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.UserDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.BonusPointDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.DeliveryStateDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardPaymentDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.GiftCardValueDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.PartnerSettlementDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SaleDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SerialNumberInStockDao;
import com.elderen.android.natiwator.sdk.core.database.observers.CheckDaoObserver;
import com.elderen.android.natiwator.sdk.core.database.observers.CheckProductItemDaoObserver;
import com.elderen.android.natiwator.sdk.core.database.persisters.OrmAddressItemPersister;
import com.elderen.android.natiwator.sdk.core.database.persisters.OrmPhoneNumberItemPersister;
import com.elderen.android.natiwator.sdk.core.database.validators.CheckValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.ContactInformationValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.CustomerOrderValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.FileValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.FormAnswerValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.IncomeCashOrderValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.LoyaltyCardValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.MovementOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.PartnerValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.PostingOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.ProductValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.ReceiptOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.RecountOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.RefundOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.SaleOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.SalesReportValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.SettingPricesOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.database.validators.WriteOffOfProductsValidator;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLayoutTemplate;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.natiwator.sdk.core.models.other.PaymentItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CashBoxConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CashRegisterConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CashRegisterDistributionConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ContactKindConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CouponConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CouponKindConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.CurrencyConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.EmployeeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.FormConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.GiftCardKindConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.IdentityCardConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LayoutTemplateConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LocaleConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyCardConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyCardKindConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyPolicyConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.LoyaltyProgramConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.OrganizationConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.PartnerContractConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.PartnerConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.PaymentOptionConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.PriceTypeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductFeatureConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductKindConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductPackageBarcodeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductSeriesConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductUnitConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductUnitPackageSetConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.SerialNumberConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.TenantClientConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.TenantServerConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.WarehouseConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.WarehouseSlotConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CashRegisterShiftConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CheckConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CustomerOrderConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.FormAnswerConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.IncomeCashOrderConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.MovementOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.PostingOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.ReceiptOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.RecountOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.RefundOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.SaleOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.SalesReportConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.SettingPricesOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.WriteOffOfProductsConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AccessTokenConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.ConstantConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.UserConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.AssemblyStateConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.BonusPointConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ContactInformationConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.CurrencyRateConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.DeliveryStateConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.FiscalOperationConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.GiftCardPaymentConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.GiftCardValueConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.PartnerSettlementConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ProductBarcodeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ProductInStockConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ProductPriceConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ProductWarehouseSlotConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.SaleConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.SerialNumberInStockConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CashBoxRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CashRegisterDistributionRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CashRegisterRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ContactKindRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CouponKindRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CouponRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.CurrencyRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.EmployeeRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.FormRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.GiftCardKindRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.IdentityCardRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LayoutTemplateRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LocaleRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyCardKindRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyCardRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyProgramRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.OrganizationRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.PartnerContractRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.PartnerRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.PaymentOptionRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.PriceTypeRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductFeatureRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductKindRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductPackageBarcodeRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductSeriesRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductUnitPackageSetRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.ProductUnitRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.SerialNumberRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.TenantClientRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.TenantServerRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.WarehouseRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.WarehouseSlotRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CashRegisterShiftRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRefundRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.FormAnswerRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.IncomeCashOrderRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.MovementOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.PostingOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.ReceiptOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.RecountOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.RefundOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.SaleOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.SalesReportRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.SettingPricesOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.WriteOffOfProductsRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.other.AccessTokenRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.other.ConstantRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.other.UserRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.BonusPointRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ContactInformationRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.CurrencyRateRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.DeliveryStateRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.FiscalOperationRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.GiftCardPaymentRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.GiftCardValueRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.PartnerSettlementRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ProductBarcodeRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ProductInStockRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ProductPriceRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ProductWarehouseSlotRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.SaleRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.SerialNumberInStockRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.FileController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.controllers.core.NumeratorController;
import com.elderen.android.sdk.core.controllers.core.NumeratorSequenceController;
import com.elderen.android.sdk.core.controllers.core.SyncJobController;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.dao.core.NumeratorDao;
import com.elderen.android.sdk.core.database.dao.core.NumeratorSequenceDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.RestAdapter;
import com.elderen.android.sdk.core.network.converters.FileConverter;
import com.elderen.android.sdk.core.network.converters.NumeratorConverter;
import com.elderen.android.sdk.core.network.converters.NumeratorSequenceConverter;
import com.elderen.android.sdk.core.network.cookie.PersistentCookieStore;
import com.elderen.android.sdk.core.network.repositories.FileRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.repositories.NumeratorRepository;
import com.elderen.android.sdk.core.network.repositories.NumeratorSequenceRepository;
import com.elderen.android.sdk.core.network.repositories.RegisterRepository;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncJobCreator;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.natiwator.sdk.shared.activities.PlatformActivity;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountDropped;
import com.elderen.android.sdk.shared.events.OnAccountOpened;
import com.elderen.android.sdk.shared.events.OnAccountStarted;

/**
 * Application subclass of ElderenApp. Its only state of its own is the sync job creator;
 * everything else lives in the platform and project helpers that the observers below configure.
 * The account methods are meant to be called in the order openAccount, then startAccount, then
 * closeAccount or dropAccount. openAccount leaves sync stopped, and only startAccount registers a
 * job creator and starts the sync job. The two event-bus subscribers at the end react to the
 * events the account methods post.
 */
public class NatiwatorApp extends ElderenApp {
	/**
	 * Last job creator registered with JobManager. Only startAccount assigns it, each time
	 * creating a new instance. openAccount, closeAccount and dropAccount read it only to
	 * unregister it. It is never reset to null, so after a close it still points at a creator that
	 * has already been removed, and the null checks only skip the removal before the first
	 * startAccount call.
	 */
	private SyncJobCreator syncJobCreator;

	@Override
	public void onCreate() {
		// The parent Application setup runs before anything in this class touches helpers, the
		// platform or JobManager.
		super.onCreate();

		// Application context captured once; it is used only for JobManager.create at the end of
		// this method. The anonymous observers use NatiwatorApp.this.getApplicationContext()
		// directly when they need a context later.
		Context context = getApplicationContext();

		// Called before ElderenPlatform.initializeApp, so it has already run by the time any
		// database callback registered below can fire.
		NumberHelper.init();
		// Hands the platform the two custom ORMLite data persisters, for address and phone-number
		// items, as singletons. The explicit DataPersister type witness on Guava's newArrayList
		// makes the list type DataPersister, not the narrower common type of the two singleton
		// classes. These persisters are what later let the OrmAddressItem and OrmPhoneNumberItem
		// types be stored through the DAOs registered in the project configure step.
		ElderenPlatform.initializeApp(this, Lists.<DataPersister>newArrayList(
			OrmAddressItemPersister.getSingleton(),
			OrmPhoneNumberItemPersister.getSingleton()
		));

		// Observer for the platform helper's database, which holds data that is not tied to a
		// single account, including the tenant account table. The configure, open and upgrade
		// callbacks each receive the helper and the raw SQLiteDatabase, and getDatabaseVersion
		// tells the helper which schema version this code expects.
		PlatformHelper.registerObserver(new PlatformHelper.Observer() {
			@Override
			public void onDatabaseConfigure(PlatformHelper helper, SQLiteDatabase database) throws SQLException {
				// A single ORMLite connection source from the helper's database helper backs every
				// DAO created below, so all of them read and write the same SQLite file.
				ConnectionSource connectionSource = helper.getDatabaseHelper().getConnectionSource();

				// Repeating four-step pattern for each synchronised model: create the DAO with
				// DaoManager, create a repository from the model class and a resource name string,
				// attach a converter built from the helper, and register a controller that holds
				// helper, class, DAO and repository. DaoManager.createDao caches DAOs per
				// connection source and class, so asking again for the same class returns the
				// cached DAO. The employee table's prefix column is added by the version-4 upgrade
				// step below.
				EmployeeDao daoE = DaoManager.createDao(connectionSource, OrmEmployee.class);
				EmployeeRepository repositoryE = new EmployeeRepository(OrmEmployee.class, "employees");
				repositoryE.setConverter(new EmployeeConverter(helper));
				helper.registerController(new EmployeeController(helper, OrmEmployee.class, daoE, repositoryE));

				// Cash box catalog. The resource name string is passed to the repository exactly
				// as written; this method never reads it back.
				CashBoxDao daoCBox = DaoManager.createDao(connectionSource, OrmCashBox.class);
				CashBoxRepository repositoryCBox = new CashBoxRepository(OrmCashBox.class, "cashBoxs");
				repositoryCBox.setConverter(new CashBoxConverter(helper));
				helper.registerController(new CashBoxController(helper, OrmCashBox.class, daoCBox, repositoryCBox));

				// Cash register catalog, following the same DAO, repository, converter and
				// controller pattern.
				CashRegisterDao daoCR = DaoManager.createDao(connectionSource, OrmCashRegister.class);
				CashRegisterRepository repositoryCR = new CashRegisterRepository(OrmCashRegister.class, "cashRegisters");
				repositoryCR.setConverter(new CashRegisterConverter(helper));
				helper.registerController(new CashRegisterController(helper, OrmCashRegister.class, daoCR, repositoryCR));

				// Item controllers differ from the pattern. They take the owner class (here
				// OrmCashRegisterDistribution) plus the nested item class and a DAO, and no
				// repository. In onDatabaseOpen the adapter loop skips any controller whose
				// getRepository() is null, so whether an item controller gets an HTTP adapter
				// depends on what its controller class returns there.
				CashRegisterDistributionProductKindItemDao daoCRDPKI = DaoManager.createDao(connectionSource, OrmCashRegisterDistribution.OrmProductKindItem.class);
				helper.registerController(new CashRegisterDistributionProductKindItemController(helper, OrmCashRegisterDistribution.class, OrmCashRegisterDistribution.OrmProductKindItem.class, daoCRDPKI));

				// Owner of the product kind items registered just above. Its controller is added
				// after the item controller, which is the order kept for every owner and item pair
				// in both configure methods.
				CashRegisterDistributionDao daoCRD = DaoManager.createDao(connectionSource, OrmCashRegisterDistribution.class);
				CashRegisterDistributionRepository repositoryCRD = new CashRegisterDistributionRepository(OrmCashRegisterDistribution.class, "cashRegisterDistributions");
				repositoryCRD.setConverter(new CashRegisterDistributionConverter(helper));
				helper.registerController(new CashRegisterDistributionController(helper, OrmCashRegisterDistribution.class, daoCRD, repositoryCRD));

				// Contact kind catalog. The contact_information register, added in the version-9
				// upgrade step, keeps the kind column copied from the old contact tables.
				ContactKindDao daoCK = DaoManager.createDao(connectionSource, OrmContactKind.class);
				ContactKindRepository repositoryCK = new ContactKindRepository(OrmContactKind.class, "contactKinds");
				repositoryCK.setConverter(new ContactKindConverter(helper));
				helper.registerController(new ContactKindController(helper, OrmContactKind.class, daoCK, repositoryCK));

				// Coupon kinds are registered before coupons. Each is independent here; neither
				// constructor is given the other's DAO.
				CouponKindDao daoCouK = DaoManager.createDao(connectionSource, OrmCouponKind.class);
				CouponKindRepository repositoryCouK = new CouponKindRepository(OrmCouponKind.class, "couponKinds");
				repositoryCouK.setConverter(new CouponKindConverter(helper));
				helper.registerController(new CouponKindController(helper, OrmCouponKind.class, daoCouK, repositoryCouK));

				CouponDao daoCou = DaoManager.createDao(connectionSource, OrmCoupon.class);
				CouponRepository repositoryCou = new CouponRepository(OrmCoupon.class, "coupons");
				repositoryCou.setConverter(new CouponConverter(helper));
				helper.registerController(new CouponController(helper, OrmCoupon.class, daoCou, repositoryCou));

				// Currency catalog; its resource name is the irregular plural "currencies", passed
				// as written.
				CurrencyDao daoCur = DaoManager.createDao(connectionSource, OrmCurrency.class);
				CurrencyRepository repositoryCur = new CurrencyRepository(OrmCurrency.class, "currencies");
				repositoryCur.setConverter(new CurrencyConverter(helper));
				helper.registerController(new CurrencyController(helper, OrmCurrency.class, daoCur, repositoryCur));

				// Field items of forms, registered ahead of the form controller under the owner
				// class OrmForm.
				FormFieldItemDao daoF_FII = DaoManager.createDao(connectionSource, OrmForm.OrmFieldItem.class);
				helper.registerController(new FormFieldItemController(helper, OrmForm.class, OrmForm.OrmFieldItem.class, daoF_FII));

				// Form catalog whose field items are handled by the controller registered just
				// above.
				FormDao daoForm = DaoManager.createDao(connectionSource, OrmForm.class);
				FormRepository repositoryForm = new FormRepository(OrmForm.class, "forms");
				repositoryForm.setConverter(new FormConverter(helper));
				helper.registerController(new FormController(helper, OrmForm.class, daoForm, repositoryForm));

				// File model from the core platform package. Its DAO gets a FileValidator before
				// the controller is built, so the controller wraps a DAO that already carries the
				// validator. The project configure step registers the same file controller, and
				// its repository's adapter is later reused for image loading.
				FileDao daoFile = DaoManager.createDao(connectionSource, OrmFile.class);
				daoFile.registerValidator(new FileValidator());
				FileRepository repositoryFile = new FileRepository(OrmFile.class, "files");
				repositoryFile.setConverter(new FileConverter(helper));
				helper.registerController(new FileController(helper, OrmFile.class, daoFile, repositoryFile));

				// Identity card catalog, using the plain pattern without a validator.
				IdentityCardDao daoIdeC = DaoManager.createDao(connectionSource, OrmIdentityCard.class);
				IdentityCardRepository repositoryIdeC = new IdentityCardRepository(OrmIdentityCard.class, "identityCards");
				repositoryIdeC.setConverter(new IdentityCardConverter(helper));
				helper.registerController(new IdentityCardController(helper, OrmIdentityCard.class, daoIdeC, repositoryIdeC));

				// Locale catalog.
				LocaleDao daoLocale = DaoManager.createDao(connectionSource, OrmLocale.class);
				LocaleRepository repositoryLocale = new LocaleRepository(OrmLocale.class, "locales");
				repositoryLocale.setConverter(new LocaleConverter(helper));
				helper.registerController(new LocaleController(helper, OrmLocale.class, daoLocale, repositoryLocale));

				// Loyalty cards are the first catalog here with a validator of their own, attached
				// to the DAO before the repository and controller are created.
				LoyaltyCardDao daoLC = DaoManager.createDao(connectionSource, OrmLoyaltyCard.class);
				daoLC.registerValidator(new LoyaltyCardValidator());
				LoyaltyCardRepository repositoryLC = new LoyaltyCardRepository(OrmLoyaltyCard.class, "loyaltyCards");
				repositoryLC.setConverter(new LoyaltyCardConverter(helper));
				helper.registerController(new LoyaltyCardController(helper, OrmLoyaltyCard.class, daoLC, repositoryLC));

				// Loyalty card kinds, loyalty policies and loyalty programs below all follow the
				// plain pattern with no validators or observers.
				LoyaltyCardKindDao daoLCK = DaoManager.createDao(connectionSource, OrmLoyaltyCardKind.class);
				LoyaltyCardKindRepository repositoryLCK = new LoyaltyCardKindRepository(OrmLoyaltyCardKind.class, "loyaltyCardKinds");
				repositoryLCK.setConverter(new LoyaltyCardKindConverter(helper));
				helper.registerController(new LoyaltyCardKindController(helper, OrmLoyaltyCardKind.class, daoLCK, repositoryLCK));

				LoyaltyPolicyDao daoLP = DaoManager.createDao(connectionSource, OrmLoyaltyPolicy.class);
				LoyaltyPolicyRepository repositoryLP = new LoyaltyPolicyRepository(OrmLoyaltyPolicy.class, "loyaltyPolicies");
				repositoryLP.setConverter(new LoyaltyPolicyConverter(helper));
				helper.registerController(new LoyaltyPolicyController(helper, OrmLoyaltyPolicy.class, daoLP, repositoryLP));

				LoyaltyProgramDao daoLPr = DaoManager.createDao(connectionSource, OrmLoyaltyProgram.class);
				LoyaltyProgramRepository repositoryLPr = new LoyaltyProgramRepository(OrmLoyaltyProgram.class, "loyaltyPrograms");
				repositoryLPr.setConverter(new LoyaltyProgramConverter(helper));
				helper.registerController(new LoyaltyProgramController(helper, OrmLoyaltyProgram.class, daoLPr, repositoryLPr));

				// Organization catalog. The version-8 upgrade step adds its use_vat and
				// amount_include_vat flag columns, defaulting to 0 for existing rows.
				OrganizationDao daoInc = DaoManager.createDao(connectionSource, OrmOrganization.class);
				OrganizationRepository repositoryInc = new OrganizationRepository(OrmOrganization.class, "organizations");
				repositoryInc.setConverter(new OrganizationConverter(helper));
				helper.registerController(new OrganizationController(helper, OrmOrganization.class, daoInc, repositoryInc));

				// Partner contracts are registered before partners, but neither DAO is passed to
				// the other's controller.
				PartnerContractDao daoPC = DaoManager.createDao(connectionSource, OrmPartnerContract.class);
				PartnerContractRepository repositoryPC = new PartnerContractRepository(OrmPartnerContract.class, "partnerContracts");
				repositoryPC.setConverter(new PartnerContractConverter(helper));
				helper.registerController(new PartnerContractController(helper, OrmPartnerContract.class, daoPC, repositoryPC));

				// Partner catalog; a PartnerValidator is attached to its DAO.
				PartnerDao daoPa = DaoManager.createDao(connectionSource, OrmPartner.class);
				daoPa.registerValidator(new PartnerValidator());
				PartnerRepository repositoryPa = new PartnerRepository(OrmPartner.class, "partners");
				repositoryPa.setConverter(new PartnerConverter(helper));
				helper.registerController(new PartnerController(helper, OrmPartner.class, daoPa, repositoryPa));

				// Payment options and price types below use the plain pattern.
				PaymentOptionDao daoPOp = DaoManager.createDao(connectionSource, OrmPaymentOption.class);
				PaymentOptionRepository repositoryPOp = new PaymentOptionRepository(OrmPaymentOption.class, "paymentOptions");
				repositoryPOp.setConverter(new PaymentOptionConverter(helper));
				helper.registerController(new PaymentOptionController(helper, OrmPaymentOption.class, daoPOp, repositoryPOp));

				PriceTypeDao daoPT = DaoManager.createDao(connectionSource, OrmPriceType.class);
				PriceTypeRepository repositoryPT = new PriceTypeRepository(OrmPriceType.class, "priceTypes");
				repositoryPT.setConverter(new PriceTypeConverter(helper));
				helper.registerController(new PriceTypeController(helper, OrmPriceType.class, daoPT, repositoryPT));

				// The product DAO is kept in the local daoP because the check product item
				// observer created further down takes it as a constructor argument. Moving this
				// block below the check item blocks would stop the code compiling. The version-6
				// upgrade adds the gift_card_kind and taxation_type columns to this table.
				ProductDao daoP = DaoManager.createDao(connectionSource, OrmProduct.class);
				daoP.registerValidator(new ProductValidator());
				ProductRepository repositoryP = new ProductRepository(OrmProduct.class, "products");
				repositoryP.setConverter(new ProductConverter(helper));
				helper.registerController(new ProductController(helper, OrmProduct.class, daoP, repositoryP));

				// Product features, kinds, package barcodes, series, units and unit package sets
				// follow. Package barcodes and series get their tables from the version-21 upgrade
				// step.
				ProductFeatureDao daoPF = DaoManager.createDao(connectionSource, OrmProductFeature.class);
				ProductFeatureRepository repositoryPF = new ProductFeatureRepository(OrmProductFeature.class, "productFeatures");
				repositoryPF.setConverter(new ProductFeatureConverter(helper));
				helper.registerController(new ProductFeatureController(helper, OrmProductFeature.class, daoPF, repositoryPF));

				ProductKindDao daoPK = DaoManager.createDao(connectionSource, OrmProductKind.class);
				ProductKindRepository repositoryPK = new ProductKindRepository(OrmProductKind.class, "productKinds");
				repositoryPK.setConverter(new ProductKindConverter(helper));
				helper.registerController(new ProductKindController(helper, OrmProductKind.class, daoPK, repositoryPK));

				ProductPackageBarcodeDao daoPPBa = DaoManager.createDao(connectionSource, OrmProductPackageBarcode.class);
				ProductPackageBarcodeRepository repositoryPPBa = new ProductPackageBarcodeRepository(OrmProductPackageBarcode.class, "productPackageBarcodes");
				repositoryPPBa.setConverter(new ProductPackageBarcodeConverter(helper));
				helper.registerController(new ProductPackageBarcodeController(helper, OrmProductPackageBarcode.class, daoPPBa, repositoryPPBa));

				ProductSeriesDao daoPSer = DaoManager.createDao(connectionSource, OrmProductSeries.class);
				ProductSeriesRepository repositoryPSer = new ProductSeriesRepository(OrmProductSeries.class, "productSeries");
				repositoryPSer.setConverter(new ProductSeriesConverter(helper));
				helper.registerController(new ProductSeriesController(helper, OrmProductSeries.class, daoPSer, repositoryPSer));

				ProductUnitDao daoPU = DaoManager.createDao(connectionSource, OrmProductUnit.class);
				ProductUnitRepository repositoryPU = new ProductUnitRepository(OrmProductUnit.class, "productUnits");
				repositoryPU.setConverter(new ProductUnitConverter(helper));
				helper.registerController(new ProductUnitController(helper, OrmProductUnit.class, daoPU, repositoryPU));

				ProductUnitPackageSetDao daoPUPS = DaoManager.createDao(connectionSource, OrmProductUnitPackageSet.class);
				ProductUnitPackageSetRepository repositoryPUPS = new ProductUnitPackageSetRepository(OrmProductUnitPackageSet.class, "productUnitPackageSets");
				repositoryPUPS.setConverter(new ProductUnitPackageSetConverter(helper));
				helper.registerController(new ProductUnitPackageSetController(helper, OrmProductUnitPackageSet.class, daoPUPS, repositoryPUPS));

				// Gift card kinds are registered here among the catalogs. The version-6 upgrade
				// step creates their table before adding the product gift_card_kind column that
				// refers to them.
				GiftCardKindDao daoGiftCardK = DaoManager.createDao(connectionSource, OrmGiftCardKind.class);
				GiftCardKindRepository repositoryGiftCardK = new GiftCardKindRepository(OrmGiftCardKind.class, "giftCardKinds");
				repositoryGiftCardK.setConverter(new GiftCardKindConverter(helper));
				helper.registerController(new GiftCardKindController(helper, OrmGiftCardKind.class, daoGiftCardK, repositoryGiftCardK));

				// Serial number catalog, the last product-related catalog before the tenant
				// catalogs.
				SerialNumberDao daoSN = DaoManager.createDao(connectionSource, OrmSerialNumber.class);
				SerialNumberRepository repositorySN = new SerialNumberRepository(OrmSerialNumber.class, "serialNumbers");
				repositorySN.setConverter(new SerialNumberConverter(helper));
				helper.registerController(new SerialNumberController(helper, OrmSerialNumber.class, daoSN, repositorySN));

				// Tenant client catalog, registered only in this platform configure step. The
				// project interceptor reads the tenant client from the platform account to build
				// its x-tenant-client header. The version-5 upgrade adds a test_mode flag column
				// defaulting to false.
				TenantClientDao daoTC = DaoManager.createDao(connectionSource, OrmTenantClient.class);
				TenantClientRepository repositoryTC = new TenantClientRepository(OrmTenantClient.class, "tenantClients");
				repositoryTC.setConverter(new TenantClientConverter(helper));
				helper.registerController(new TenantClientController(helper, OrmTenantClient.class, daoTC, repositoryTC));

				// Tenant server catalog, likewise registered only for the platform helper.
				TenantServerDao daoTenantServer = DaoManager.createDao(connectionSource, OrmTenantServer.class);
				TenantServerRepository repositoryTenantServer = new TenantServerRepository(OrmTenantServer.class, "tenantServers");
				repositoryTenantServer.setConverter(new TenantServerConverter(helper));
				helper.registerController(new TenantServerController(helper, OrmTenantServer.class, daoTenantServer, repositoryTenantServer));

				// Warehouse catalog. The version-24 upgrade adds use_storage_option with a default
				// value, so existing warehouses get that value instead of NULL.
				WarehouseDao daoWarehouse = DaoManager.createDao(connectionSource, OrmWarehouse.class);
				WarehouseRepository repositoryWarehouse = new WarehouseRepository(OrmWarehouse.class, "warehouses");
				repositoryWarehouse.setConverter(new WarehouseConverter(helper));
				helper.registerController(new WarehouseController(helper, OrmWarehouse.class, daoWarehouse, repositoryWarehouse));

				// Warehouse slots; the version-24 upgrade creates this table if it is not there
				// yet.
				WarehouseSlotDao daoWarehouseS = DaoManager.createDao(connectionSource, OrmWarehouseSlot.class);
				WarehouseSlotRepository repositoryWarehouseS = new WarehouseSlotRepository(OrmWarehouseSlot.class, "warehouseSlots");
				repositoryWarehouseS.setConverter(new WarehouseSlotConverter(helper));
				helper.registerController(new WarehouseSlotController(helper, OrmWarehouseSlot.class, daoWarehouseS, repositoryWarehouseS));

				// Product-to-warehouse-slot register, registered here next to the slot catalog.
				// Its table is created in the same version-24 upgrade step.
				ProductWarehouseSlotDao daoProductWS = DaoManager.createDao(connectionSource, OrmProductWarehouseSlot.class);
				ProductWarehouseSlotRepository repositoryProductWS = new ProductWarehouseSlotRepository(OrmProductWarehouseSlot.class, "productWarehouseSlots");
				repositoryProductWS.setConverter(new ProductWarehouseSlotConverter(helper));
				helper.registerController(new ProductWarehouseSlotController(helper, OrmProductWarehouseSlot.class, daoProductWS, repositoryProductWS));

				// First document controller: cash register shifts, with a repository and converter
				// but no validator.
				CashRegisterShiftDao daoCSh = DaoManager.createDao(connectionSource, OrmCashRegisterShift.class);
				CashRegisterShiftRepository repositoryCSh = new CashRegisterShiftRepository(OrmCashRegisterShift.class, "cashRegisterShifts");
				repositoryCSh.setConverter(new CashRegisterShiftConverter(helper));
				helper.registerController(new CashRegisterShiftController(helper, OrmCashRegisterShift.class, daoCSh, repositoryCSh));

				// Check bonus-point income items, the first of five item controllers for OrmCheck.
				// All of them are built before the check DAO so the check's own controllers come
				// last.
				CheckBonusPointIncomeItemDao daoCBPII = DaoManager.createDao(connectionSource, OrmCheck.OrmBonusPointIncomeItem.class);
				helper.registerController(new CheckBonusPointIncomeItemController(helper, OrmCheck.class, OrmCheck.OrmBonusPointIncomeItem.class, daoCBPII));

				CheckLoyaltyPolicyItemDao daoCLPI = DaoManager.createDao(connectionSource, OrmCheck.OrmLoyaltyPolicyItem.class);
				helper.registerController(new CheckLoyaltyPolicyItemController(helper, OrmCheck.class, OrmCheck.OrmLoyaltyPolicyItem.class, daoCLPI));

				// Check package barcode items. The version-7 upgrade adds imc_params and
				// info_check_result columns to this table, and the version-21 step creates it if
				// absent.
				CheckPackageBarcodeItemDao daoCPBI = DaoManager.createDao(connectionSource, OrmCheck.OrmPackageBarcodeItem.class);
				helper.registerController(new CheckPackageBarcodeItemController(helper, OrmCheck.class, OrmCheck.OrmPackageBarcodeItem.class, daoCPBI));

				CheckPaymentItemDao daoCPI = DaoManager.createDao(connectionSource, OrmCheck.OrmPaymentItem.class);
				helper.registerController(new CheckPaymentItemController(helper, OrmCheck.class, OrmCheck.OrmPaymentItem.class, daoCPI));

				CheckPrepayItemDao daoCPPr = DaoManager.createDao(connectionSource, OrmCheck.OrmPrepayItem.class);
				helper.registerController(new CheckPrepayItemController(helper, OrmCheck.class, OrmCheck.OrmPrepayItem.class, daoCPPr));

				// The observer attached to the check product item DAO receives the product DAO
				// created earlier, so whatever it does with products goes through the same daoP
				// instance the product controller uses.
				CheckProductItemDao daoCProt = DaoManager.createDao(connectionSource, OrmCheck.OrmProductItem.class);
				daoCProt.registerObserver(new CheckProductItemDaoObserver(daoP));
				helper.registerController(new CheckProductItemController(helper, OrmCheck.class, OrmCheck.OrmProductItem.class, daoCProt));

				// The check DAO gets both a validator and an observer; it is the only DAO in this
				// method with both. The same daoC instance is then shared by two controllers
				// below.
				CheckDao daoC = DaoManager.createDao(connectionSource, OrmCheck.class);
				daoC.registerValidator(new CheckValidator());
				daoC.registerObserver(new CheckDaoObserver());
				// Unlike the other repositories, the check repository is built from the string
				// "OrmCheck" rather than a model class. The controller is registered under that
				// same string as an explicit key.
				CheckRepository repositoryC = new CheckRepository("OrmCheck", "checks");
				repositoryC.setConverter(new CheckConverter(helper));
				helper.registerController(new CheckController(helper, OrmCheck.class, daoC, repositoryC), "OrmCheck");
				// A second controller for OrmCheck, for refund checks. It reuses the check DAO and
				// a new CheckConverter, and has its own repository named "OrmCheckRefund". The
				// separate key "OrmCheckRefund" lets both controllers be registered for the same
				// model class, and onDatabaseOpen gives each of their repositories its own
				// adapter.
				CheckRefundRepository repositoryCRefund = new CheckRefundRepository("OrmCheckRefund", "checkRefunds");
				repositoryCRefund.setConverter(new CheckConverter(helper));
				helper.registerController(new CheckRefundController(helper, OrmCheck.class, daoC, repositoryCRefund), "OrmCheckRefund");

				// Four customer order item controllers precede the customer order controller.
				// Their tables are created by the version-11 and version-14 upgrade steps, and the
				// prepay item table is rebuilt from scratch in the version-31 step.
				CustomerOrderBonusPointIncomeItemDao daoCOrBI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmBonusPointIncomeItem.class);
				helper.registerController(new CustomerOrderBonusPointIncomeItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmBonusPointIncomeItem.class, daoCOrBI));

				CustomerOrderLoyaltyPolicyItemDao daoCOrLPI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
				helper.registerController(new CustomerOrderLoyaltyPolicyItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmLoyaltyPolicyItem.class, daoCOrLPI));

				CustomerOrderPrepayItemDao daoCOrPI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmPrepayItem.class);
				helper.registerController(new CustomerOrderPrepayItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmPrepayItem.class, daoCOrPI));

				CustomerOrderProductItemDao daoCOrPII = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmProductItem.class);
				helper.registerController(new CustomerOrderProductItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmProductItem.class, daoCOrPII));

				// Customer order DAO with its validator. The version-8 upgrade adds
				// amount_include_vat to this table.
				CustomerOrderDao daoCO = DaoManager.createDao(connectionSource, OrmCustomerOrder.class);
				daoCO.registerValidator(new CustomerOrderValidator());
				CustomerOrderRepository repositoryCO = new CustomerOrderRepository(OrmCustomerOrder.class, "customerOrders");
				repositoryCO.setConverter(new CustomerOrderConverter(helper));
				helper.registerController(new CustomerOrderController(helper, OrmCustomerOrder.class, daoCO, repositoryCO));

				// Form answer field items, then the form answer document with its
				// FormAnswerValidator.
				FormAnswerFieldItemDao daoFA_FII = DaoManager.createDao(connectionSource, OrmFormAnswer.OrmFieldItem.class);
				helper.registerController(new FormAnswerFieldItemController(helper, OrmFormAnswer.class, OrmFormAnswer.OrmFieldItem.class, daoFA_FII));

				FormAnswerDao daoFA = DaoManager.createDao(connectionSource, OrmFormAnswer.class);
				daoFA.registerValidator(new FormAnswerValidator());
				FormAnswerRepository repositoryFA = new FormAnswerRepository(OrmFormAnswer.class, "formAnswers");
				repositoryFA.setConverter(new FormAnswerConverter(helper));
				helper.registerController(new FormAnswerController(helper, OrmFormAnswer.class, daoFA, repositoryFA));

				// Income cash order specification items. Their table is created in the version-28
				// upgrade step, and vat_rate is added in the version-29 step.
				IncomeCashOrderSpecificationItemDao daoICOrSI = DaoManager.createDao(connectionSource, OrmIncomeCashOrder.OrmSpecificationItem.class);
				helper.registerController(new IncomeCashOrderSpecificationItemController(helper, OrmIncomeCashOrder.class, OrmIncomeCashOrder.OrmSpecificationItem.class, daoICOrSI));

				// Income cash order document with its validator, registered after its
				// specification item controller.
				IncomeCashOrderDao daoICOr = DaoManager.createDao(connectionSource, OrmIncomeCashOrder.class);
				daoICOr.registerValidator(new IncomeCashOrderValidator());
				IncomeCashOrderRepository repositoryICOr = new IncomeCashOrderRepository(OrmIncomeCashOrder.class, "incomeCashOrders");
				repositoryICOr.setConverter(new IncomeCashOrderConverter(helper));
				helper.registerController(new IncomeCashOrderController(helper, OrmIncomeCashOrder.class, daoICOr, repositoryICOr));

				// Movement, posting, receipt and recount documents below each register their item
				// controllers first and then the document controller with its own validator.
				MovementOfProductsProductItemDao daoMoOfProPI = DaoManager.createDao(connectionSource, OrmMovementOfProducts.OrmProductItem.class);
				helper.registerController(new MovementOfProductsProductItemController(helper, OrmMovementOfProducts.class, OrmMovementOfProducts.OrmProductItem.class, daoMoOfProPI));

				MovementOfProductsDao daoMoProO = DaoManager.createDao(connectionSource, OrmMovementOfProducts.class);
				daoMoProO.registerValidator(new MovementOfProductsValidator());
				MovementOfProductsRepository repositoryMoProO = new MovementOfProductsRepository(OrmMovementOfProducts.class, "movementOfProducts");
				repositoryMoProO.setConverter(new MovementOfProductsConverter(helper));
				helper.registerController(new MovementOfProductsController(helper, OrmMovementOfProducts.class, daoMoProO, repositoryMoProO));

				PostingOfProductsProductItemDao daoPoOfProPrI = DaoManager.createDao(connectionSource, OrmPostingOfProducts.OrmProductItem.class);
				helper.registerController(new PostingOfProductsProductItemController(helper, OrmPostingOfProducts.class, OrmPostingOfProducts.OrmProductItem.class, daoPoOfProPrI));

				PostingOfProductsDao daoPoProOf = DaoManager.createDao(connectionSource, OrmPostingOfProducts.class);
				daoPoProOf.registerValidator(new PostingOfProductsValidator());
				PostingOfProductsRepository repositoryPoProOf = new PostingOfProductsRepository(OrmPostingOfProducts.class, "postingOfProducts");
				repositoryPoProOf.setConverter(new PostingOfProductsConverter(helper));
				helper.registerController(new PostingOfProductsController(helper, OrmPostingOfProducts.class, daoPoProOf, repositoryPoProOf));

				ReceiptOfProductsProductItemDao daoReOfProPI = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.OrmProductItem.class);
				helper.registerController(new ReceiptOfProductsProductItemController(helper, OrmReceiptOfProducts.class, OrmReceiptOfProducts.OrmProductItem.class, daoReOfProPI));

				ReceiptOfProductsPackageBarcodeItemDao daoReOfProPBI = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new ReceiptOfProductsPackageBarcodeItemController(helper, OrmReceiptOfProducts.class, OrmReceiptOfProducts.OrmPackageBarcodeItem.class, daoReOfProPBI));

				// Receipt of products document; validator attached. Its package barcode item table
				// is created by the version-22 upgrade.
				ReceiptOfProductsDao daoReOfProdu = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.class);
				daoReOfProdu.registerValidator(new ReceiptOfProductsValidator());
				ReceiptOfProductsRepository repositoryReOfProdu = new ReceiptOfProductsRepository(OrmReceiptOfProducts.class, "receiptOfProducts");
				repositoryReOfProdu.setConverter(new ReceiptOfProductsConverter(helper));
				helper.registerController(new ReceiptOfProductsController(helper, OrmReceiptOfProducts.class, daoReOfProdu, repositoryReOfProdu));

				RecountOfProductsProductItemDao daoRecOfProPI = DaoManager.createDao(connectionSource, OrmRecountOfProducts.OrmProductItem.class);
				helper.registerController(new RecountOfProductsProductItemController(helper, OrmRecountOfProducts.class, OrmRecountOfProducts.OrmProductItem.class, daoRecOfProPI));

				RecountOfProductsDao daoRecOfProdu = DaoManager.createDao(connectionSource, OrmRecountOfProducts.class);
				daoRecOfProdu.registerValidator(new RecountOfProductsValidator());
				RecountOfProductsRepository repositoryRecOfProdu = new RecountOfProductsRepository(OrmRecountOfProducts.class, "recountOfProducts");
				repositoryRecOfProdu.setConverter(new RecountOfProductsConverter(helper));
				helper.registerController(new RecountOfProductsController(helper, OrmRecountOfProducts.class, daoRecOfProdu, repositoryRecOfProdu));

				// Refund of products has five item kinds: product, package barcode, gift card,
				// bonus point outcome and bonus point income. Each has its own DAO and controller
				// before the document.
				RefundOfProductsProductItemDao daoRefOfProPI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmProductItem.class);
				helper.registerController(new RefundOfProductsProductItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmProductItem.class, daoRefOfProPI));

				RefundOfProductsPackageBarcodeItemDao daoRefOfProPBI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new RefundOfProductsPackageBarcodeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmPackageBarcodeItem.class, daoRefOfProPBI));

				RefundOfProductsGiftCardItemDao daoReOfProGCI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmGiftCardItem.class);
				helper.registerController(new RefundOfProductsGiftCardItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmGiftCardItem.class, daoReOfProGCI));

				RefundOfProductsBonusPointOutcomeDao daoRefOfProBPOI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmBonusPointOutcomeItem.class);
				helper.registerController(new RefundOfProductsBonusPointOutcomeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmBonusPointOutcomeItem.class, daoRefOfProBPOI));

				RefundOfProductsBonusPointIncomeDao daoRefOfProBPII = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmBonusPointIncomeItem.class);
				helper.registerController(new RefundOfProductsBonusPointIncomeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmBonusPointIncomeItem.class, daoRefOfProBPII));

				// Refund document with validator. Its amount_include_vat column comes from the
				// version-8 upgrade.
				RefundOfProductsDao daoRefOfPro = DaoManager.createDao(connectionSource, OrmRefundOfProducts.class);
				daoRefOfPro.registerValidator(new RefundOfProductsValidator());
				RefundOfProductsRepository repositoryRefOfPro = new RefundOfProductsRepository(OrmRefundOfProducts.class, "refundOfProducts");
				repositoryRefOfPro.setConverter(new RefundOfProductsConverter(helper));
				helper.registerController(new RefundOfProductsController(helper, OrmRefundOfProducts.class, daoRefOfPro, repositoryRefOfPro));

				// Sale of products items: bonus point income, loyalty policy, prepay, product and
				// package barcode. The prepay table is dropped and recreated by the version-31
				// upgrade, so any rows stored there before that step are discarded.
				SaleOfProductsBonusPointIncomeItemDao daoSaOfProBPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmBonusPointIncomeItem.class);
				helper.registerController(new SaleOfProductsBonusPointIncomeItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmBonusPointIncomeItem.class, daoSaOfProBPII));

				SaleOfProductsLoyaltyPolicyItemDao daoSaleOfProductsLPI = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmLoyaltyPolicyItem.class);
				helper.registerController(new SaleOfProductsLoyaltyPolicyItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmLoyaltyPolicyItem.class, daoSaleOfProductsLPI));

				SaleOfProductsPrepayItemDao daoSaOfProP_SaPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmPrepayItem.class);
				helper.registerController(new SaleOfProductsPrepayItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmPrepayItem.class, daoSaOfProP_SaPII));

				SaleOfProductsProductItemDao daoSaOfProPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmProductItem.class);
				helper.registerController(new SaleOfProductsProductItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmProductItem.class, daoSaOfProPII));

				SaleOfProductsPackageBarcodeItemDao daoSaOfProPBI = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new SaleOfProductsPackageBarcodeItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmPackageBarcodeItem.class, daoSaOfProPBI));

				// Sale of products document with its validator.
				SaleOfProductsDao daoSaOfPro = DaoManager.createDao(connectionSource, OrmSaleOfProducts.class);
				daoSaOfPro.registerValidator(new SaleOfProductsValidator());
				SaleOfProductsRepository repositorySaOfPro = new SaleOfProductsRepository(OrmSaleOfProducts.class, "saleOfProducts");
				repositorySaOfPro.setConverter(new SaleOfProductsConverter(helper));
				helper.registerController(new SaleOfProductsController(helper, OrmSaleOfProducts.class, daoSaOfPro, repositorySaOfPro));

				// Sales report items: bonus point income and outcome, payment, prepay, product and
				// package barcode. The product item table gets customer_order in version 11 and
				// series in version 21.
				SalesReportBonusPointIncomeItemDao daoSalesReportBPII = DaoManager.createDao(connectionSource, OrmSalesReport.OrmBonusPointIncomeItem.class);
				helper.registerController(new SalesReportBonusPointIncomeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmBonusPointIncomeItem.class, daoSalesReportBPII));

				SalesReportBonusPointOutcomeItemDao daoSalesReportBPOI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmBonusPointOutcomeItem.class);
				helper.registerController(new SalesReportBonusPointOutcomeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmBonusPointOutcomeItem.class, daoSalesReportBPOI));

				SalesReportPaymentItemDao daoSRP = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPaymentItem.class);
				helper.registerController(new SalesReportPaymentItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPaymentItem.class, daoSRP));

				SalesReportPrepayItemDao daoSRPr = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPrepayItem.class);
				helper.registerController(new SalesReportPrepayItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPrepayItem.class, daoSRPr));

				SalesReportProductItemDao daoSRProI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmProductItem.class);
				helper.registerController(new SalesReportProductItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmProductItem.class, daoSRProI));

				SalesReportPackageBarcodeItemDao daoSRPBI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPackageBarcodeItem.class);
				helper.registerController(new SalesReportPackageBarcodeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPackageBarcodeItem.class, daoSRPBI));

				// Sales report document with validator, registered after its six item controllers.
				SalesReportDao daoSReport = DaoManager.createDao(connectionSource, OrmSalesReport.class);
				daoSReport.registerValidator(new SalesReportValidator());
				SalesReportRepository repositorySalesReport = new SalesReportRepository(OrmSalesReport.class, "salesReports");
				repositorySalesReport.setConverter(new SalesReportConverter(helper));
				helper.registerController(new SalesReportController(helper, OrmSalesReport.class, daoSReport, repositorySalesReport));

				// Price-setting document: price type items and product items first, then the
				// document with its validator.
				SettingPricesOfProductsPriceTypeItemDao daoSePOPTII = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.OrmPriceTypeItem.class);
				helper.registerController(new SettingPricesOfProductsPriceTypeItemController(helper, OrmSettingPricesOfProducts.class, OrmSettingPricesOfProducts.OrmPriceTypeItem.class, daoSePOPTII));

				SettingPricesOfProductsProductItemDao daoSePOfProPI = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.OrmProductItem.class);
				helper.registerController(new SettingPricesOfProductsProductItemController(helper, OrmSettingPricesOfProducts.class, OrmSettingPricesOfProducts.OrmProductItem.class, daoSePOfProPI));

				SettingPricesOfProductsDao daoSePOfPro = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.class);
				daoSePOfPro.registerValidator(new SettingPricesOfProductsValidator());
				SettingPricesOfProductsRepository repositorySePOfPro = new SettingPricesOfProductsRepository(OrmSettingPricesOfProducts.class, "settingPricesOfProducts");
				repositorySePOfPro.setConverter(new SettingPricesOfProductsConverter(helper));
				helper.registerController(new SettingPricesOfProductsController(helper, OrmSettingPricesOfProducts.class, daoSePOfPro, repositorySePOfPro));

				// Write-off document, the last document with a validator. The version-14 upgrade
				// adds its currency column.
				WriteOffOfProductsProductItemDao daoWrOfProPI = DaoManager.createDao(connectionSource, OrmWriteOffOfProducts.OrmProductItem.class);
				helper.registerController(new WriteOffOfProductsProductItemController(helper, OrmWriteOffOfProducts.class, OrmWriteOffOfProducts.OrmProductItem.class, daoWrOfProPI));

				WriteOffOfProductsDao daoWriOfPr = DaoManager.createDao(connectionSource, OrmWriteOffOfProducts.class);
				daoWriOfPr.registerValidator(new WriteOffOfProductsValidator());
				WriteOffOfProductsRepository repositoryWriOfPr = new WriteOffOfProductsRepository(OrmWriteOffOfProducts.class, "writeOffOfProducts");
				repositoryWriOfPr.setConverter(new WriteOffOfProductsConverter(helper));
				helper.registerController(new WriteOffOfProductsController(helper, OrmWriteOffOfProducts.class, daoWriOfPr, repositoryWriOfPr));

				// Register models start here: assembly state, bonus points, currency rates,
				// delivery states, fiscal operations, gift card payments and values, contact
				// information, partner settlements, product barcodes, stock, prices, sales and
				// serial numbers in stock. The version-26 upgrade adds raw_id to the table of
				// every DAO whose data class is an OrmRegister.
				AssemblyStateDao daoAS = DaoManager.createDao(connectionSource, OrmAssemblyState.class);
				AssemblyStateRepository repositoryAS = new AssemblyStateRepository(OrmAssemblyState.class, "assemblyStates");
				repositoryAS.setConverter(new AssemblyStateConverter(helper));
				helper.registerController(new AssemblyStateController(helper, OrmAssemblyState.class, daoAS, repositoryAS));

				BonusPointDao daoBP = DaoManager.createDao(connectionSource, OrmBonusPoint.class);
				BonusPointRepository repositoryBP = new BonusPointRepository(OrmBonusPoint.class, "bonusPoints");
				repositoryBP.setConverter(new BonusPointConverter(helper));
				helper.registerController(new BonusPointController(helper, OrmBonusPoint.class, daoBP, repositoryBP));

				CurrencyRateDao daoCRate = DaoManager.createDao(connectionSource, OrmCurrencyRate.class);
				CurrencyRateRepository repositoryCRate = new CurrencyRateRepository(OrmCurrencyRate.class, "currencyRates");
				repositoryCRate.setConverter(new CurrencyRateConverter(helper));
				helper.registerController(new CurrencyRateController(helper, OrmCurrencyRate.class, daoCRate, repositoryCRate));

				DeliveryStateDao daoDeS = DaoManager.createDao(connectionSource, OrmDeliveryState.class);
				DeliveryStateRepository repositoryDeS = new DeliveryStateRepository(OrmDeliveryState.class, "deliveryStates");
				repositoryDeS.setConverter(new DeliveryStateConverter(helper));
				helper.registerController(new DeliveryStateController(helper, OrmDeliveryState.class, daoDeS, repositoryDeS));

				// Fiscal operations; the version-6 upgrade gives this table a taxation_type
				// column.
				FiscalOperationDao daoFO = DaoManager.createDao(connectionSource, OrmFiscalOperation.class);
				FiscalOperationRepository repositoryFO = new FiscalOperationRepository(OrmFiscalOperation.class, "fiscalOperations");
				repositoryFO.setConverter(new FiscalOperationConverter(helper));
				helper.registerController(new FiscalOperationController(helper, OrmFiscalOperation.class, daoFO, repositoryFO));

				GiftCardPaymentDao daoGCP = DaoManager.createDao(connectionSource, OrmGiftCardPayment.class);
				GiftCardPaymentRepository repositoryGCP = new GiftCardPaymentRepository(OrmGiftCardPayment.class, "giftCardPayments");
				repositoryGCP.setConverter(new GiftCardPaymentConverter(helper));
				helper.registerController(new GiftCardPaymentController(helper, OrmGiftCardPayment.class, daoGCP, repositoryGCP));

				GiftCardValueDao daoGCV = DaoManager.createDao(connectionSource, OrmGiftCardValue.class);
				GiftCardValueRepository repositoryGCV = new GiftCardValueRepository(OrmGiftCardValue.class, "giftCardValues");
				repositoryGCV.setConverter(new GiftCardValueConverter(helper));
				helper.registerController(new GiftCardValueController(helper, OrmGiftCardValue.class, daoGCV, repositoryGCV));

				// Contact information is the only register here with a validator. Its table
				// replaced the older partner and organization contact tables in the version-9
				// upgrade.
				ContactInformationDao daoCI = DaoManager.createDao(connectionSource, OrmContactInformation.class);
				daoCI.registerValidator(new ContactInformationValidator());
				ContactInformationRepository repositoryCI = new ContactInformationRepository(OrmContactInformation.class, "contactInformations");
				repositoryCI.setConverter(new ContactInformationConverter(helper));
				helper.registerController(new ContactInformationController(helper, OrmContactInformation.class, daoCI, repositoryCI));

				// Partner settlements. The version-25 upgrade clears their stored sync times and
				// the version-32 upgrade adds owner_name.
				PartnerSettlementDao daoPS = DaoManager.createDao(connectionSource, OrmPartnerSettlement.class);
				PartnerSettlementRepository repositoryPS = new PartnerSettlementRepository(OrmPartnerSettlement.class, "partnerSettlements");
				repositoryPS.setConverter(new PartnerSettlementConverter(helper));
				helper.registerController(new PartnerSettlementController(helper, OrmPartnerSettlement.class, daoPS, repositoryPS));

				// Product barcodes. The version-23 upgrade adds a type column whose default gives
				// existing rows a fixed barcode type value.
				ProductBarcodeDao daoProdB = DaoManager.createDao(connectionSource, OrmProductBarcode.class);
				ProductBarcodeRepository repositoryProdB = new ProductBarcodeRepository(OrmProductBarcode.class, "productBarcodes");
				repositoryProdB.setConverter(new ProductBarcodeConverter(helper));
				helper.registerController(new ProductBarcodeController(helper, OrmProductBarcode.class, daoProdB, repositoryProdB));

				ProductInStockDao daoPInS = DaoManager.createDao(connectionSource, OrmProductInStock.class);
				ProductInStockRepository repositoryPInS = new ProductInStockRepository(OrmProductInStock.class, "productInStocks");
				repositoryPInS.setConverter(new ProductInStockConverter(helper));
				helper.registerController(new ProductInStockController(helper, OrmProductInStock.class, daoPInS, repositoryPInS));

				ProductPriceDao daoPP = DaoManager.createDao(connectionSource, OrmProductPrice.class);
				ProductPriceRepository repositoryPP = new ProductPriceRepository(OrmProductPrice.class, "productPrices");
				repositoryPP.setConverter(new ProductPriceConverter(helper));
				helper.registerController(new ProductPriceController(helper, OrmProductPrice.class, daoPP, repositoryPP));

				// Sales register; the version-10 upgrade adds a warehouse column.
				SaleDao daoS = DaoManager.createDao(connectionSource, OrmSale.class);
				SaleRepository repositoryS = new SaleRepository(OrmSale.class, "sales");
				repositoryS.setConverter(new SaleConverter(helper));
				helper.registerController(new SaleController(helper, OrmSale.class, daoS, repositoryS));

				SerialNumberInStockDao daoSNS = DaoManager.createDao(connectionSource, OrmSerialNumberInStock.class);
				SerialNumberInStockRepository repositorySNS = new SerialNumberInStockRepository(OrmSerialNumberInStock.class, "serialNumberInStocks");
				repositorySNS.setConverter(new SerialNumberInStockConverter(helper));
				helper.registerController(new SerialNumberInStockController(helper, OrmSerialNumberInStock.class, daoSNS, repositorySNS));

				// Access tokens. onDatabaseOpen fetches the DAO registered here through
				// helper.getDao and captures it in the request interceptor.
				AccessTokenDao daoAT = DaoManager.createDao(connectionSource, OrmAccessToken.class);
				AccessTokenRepository repositoryAT = new AccessTokenRepository(OrmAccessToken.class, "accessTokens");
				repositoryAT.setConverter(new AccessTokenConverter(helper));
				helper.registerController(new AccessTokenController(helper, OrmAccessToken.class, daoAT, repositoryAT));

				// Constants and users follow the plain pattern.
				ConstantDao daoConst = DaoManager.createDao(connectionSource, OrmConstant.class);
				ConstantRepository repositoryConst = new ConstantRepository(OrmConstant.class, "constants");
				repositoryConst.setConverter(new ConstantConverter(helper));
				helper.registerController(new ConstantController(helper, OrmConstant.class, daoConst, repositoryConst));

				UserDao daoU = DaoManager.createDao(connectionSource, OrmUser.class);
				UserRepository repositoryU = new UserRepository(OrmUser.class, "users");
				repositoryU.setConverter(new UserConverter(helper));
				helper.registerController(new UserController(helper, OrmUser.class, daoU, repositoryU));

				// Numerators and numerator sequences come from the core platform packages, not
				// this module, but are registered the same way.
				NumeratorDao daoN = DaoManager.createDao(connectionSource, OrmNumerator.class);
				NumeratorRepository repositoryN = new NumeratorRepository(OrmNumerator.class, "numerators");
				repositoryN.setConverter(new NumeratorConverter(helper));
				helper.registerController(new NumeratorController(helper, OrmNumerator.class, daoN, repositoryN));

				NumeratorSequenceDao daoNS = DaoManager.createDao(connectionSource, OrmNumeratorSequence.class);
				NumeratorSequenceRepository repositoryNS = new NumeratorSequenceRepository(OrmNumeratorSequence.class, "numeratorSequences");
				repositoryNS.setConverter(new NumeratorSequenceConverter(helper));
				helper.registerController(new NumeratorSequenceController(helper, OrmNumeratorSequence.class, daoNS, repositoryNS));

				// Tenant accounts get a controller with only a DAO. This registration is what lets
				// dropAccount fetch the TenantAccountDao from PlatformHelper.instance() and delete
				// an account row.
				TenantAccountDao daoTA = DaoManager.createDao(connectionSource, OrmTenantAccount.class);
				helper.registerController(new TenantAccountController(helper, OrmTenantAccount.class, daoTA));
			}

			@Override
			public void onDatabaseOpen(PlatformHelper helper, SQLiteDatabase database) throws SQLException {
				super.onDatabaseOpen(helper, database);

				// Captured once as a final local so the interceptor lambda can read tokens on
				// every request without looking the DAO up again.
				final AccessTokenDao dao = helper.getDao(OrmAccessToken.class);

				// One interceptor list shared by every adapter built in the loop below, so each
				// request made through these repositories passes through the same lambda.
				List<Interceptor> interceptors = new ArrayList<>();
				// OkHttp interceptor. It copies the outgoing request and adds an x-access-token
				// header when the current platform account's user has a stored token. If there is
				// no account or no token, the request goes out without the header.
				interceptors.add(chain -> {
					Request originalRequest = chain.request();

					try {
						Request.Builder builder = originalRequest.newBuilder();

						// The platform helper's account is cast to OrmTenantAccount; null means no
						// account is selected.
						OrmTenantAccount account = (OrmTenantAccount) helper.getAccount();
						if (account != null) {
							// The token is looked up for the account's user. If that lookup throws
							// SQLException, control jumps to the catch block before any request
							// has been sent.
							OrmAccessToken accessToken = dao.fetchAccessToken(account.getUser());
							if (accessToken != null) {
								builder.addHeader("x-access-token", accessToken.getToken());
							}
						}

						// Builds the copy, which may carry the header, and sends it; its response
						// is returned directly.
						Request request = builder.build();
						return chain.proceed(request);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					return chain.proceed(originalRequest);
				});

				// Cookies accepted from any host are kept in a PersistentCookieStore backed by
				// this helper. One CookieManager instance is shared by all adapters created below.
				CookieManager cookieManager = new CookieManager(new PersistentCookieStore(helper), CookiePolicy.ACCEPT_ALL);

				// Each controller whose repository is not null gets a new RestAdapter. Every
				// adapter uses the same base URL, cookie manager and interceptors, while its
				// contract comes from its own repository.
				for (ModelController controller : helper.getControllerList()) {
					ModelRepository repository = (ModelRepository) controller.getRepository();
					if (repository != null) {
						// Base URL is the platform master URL followed by "/api/".
						RestAdapter adapter = new RestAdapter(helper, ElderenPlatform.instance().getMasterUrl() + "/api/", cookieManager, interceptors);
						// The contract is set on the adapter before the adapter is handed to the
						// repository, so the repository never holds an adapter without a contract.
						adapter.setContract(repository.createContract());
						repository.setAdapter(adapter);
					}
				}
			}

			@Override
			public void onDatabaseUpgrade(PlatformHelper helper, SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
				// Adds a responsible type and id column pair to every table whose data class is an
				// OrmDocument. Tables are found by walking the registered controllers instead of
				// listing classes.
				if (oldVersion <= 2) {
					ModelDao<?> dao;
					for (ModelController controller : helper.getControllerList()) {
						dao = controller.getDao();
						// Controllers without a DAO are skipped. isAssignableFrom also matches any
						// subclass of OrmDocument.
						if (dao != null && OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();

							// Each column is checked separately, so a table that already has
							// responsible_type but not responsible_id still gets the missing one.
							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "responsible_type")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_type` VARCHAR;", tableInfo.getTableName()));
							}

							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "responsible_id")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_id` VARCHAR;", tableInfo.getTableName()));
							}
						}
					}
				}

				// Adds the employee prefix column, which the project observer's getPrefix returns
				// through OrmEmployee.getPrefix.
				if (oldVersion <= 4) {
					EmployeeDao employeeDao = helper.getDao(OrmEmployee.class);
					TableInfo<OrmEmployee, UUID> employeeTableInfo = employeeDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, employeeTableInfo.getTableName(), "prefix")) {
						employeeDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `prefix` VARCHAR;", employeeTableInfo.getTableName()));
					}
				}

				// Adds test_mode to tenant clients; existing rows take the declared default.
				if (oldVersion <= 5) {
					TenantClientDao tenantClientDao = helper.getDao(OrmTenantClient.class);
					TableInfo<OrmTenantClient, UUID> tenantClientTableInfo = tenantClientDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, tenantClientTableInfo.getTableName(), "test_mode")) {
						tenantClientDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `test_mode` BOOLEAN DEFAULT false;", tenantClientTableInfo.getTableName()));
					}
				}

				// The gift card kind table is created first, then product gets gift_card_kind, and
				// taxation_type is added to product, product kind, check product item and fiscal
				// operation tables.
				if (oldVersion <= 6) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmGiftCardKind.class);

					ProductDao productDao = helper.getDao(OrmProduct.class);
					TableInfo<OrmProduct, UUID> productTableInfo = productDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, productTableInfo.getTableName(), "gift_card_kind")) {
						productDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `gift_card_kind` VARCHAR;", productTableInfo.getTableName()));
					}

					if (!helper.getDatabaseHelper().isColumnExists(database, productTableInfo.getTableName(), "taxation_type")) {
						productDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", productTableInfo.getTableName()));
					}

					ProductKindDao productKindDao = helper.getDao(OrmProductKind.class);
					TableInfo<OrmProductKind, UUID> productKindTableInfo = productKindDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, productKindTableInfo.getTableName(), "taxation_type")) {
						productKindDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", productKindTableInfo.getTableName()));
					}

					CheckProductItemDao checkProductItemDao = helper.getDao(OrmCheck.OrmProductItem.class);
					TableInfo<OrmCheck.OrmProductItem, UUID> checkProductItemTableInfo = checkProductItemDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, checkProductItemTableInfo.getTableName(), "taxation_type")) {
						checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", checkProductItemTableInfo.getTableName()));
					}

					FiscalOperationDao fiscalOperationDao = helper.getDao(OrmFiscalOperation.class);
					TableInfo<OrmFiscalOperation, UUID> fiscalOperationTableInfo = fiscalOperationDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, fiscalOperationTableInfo.getTableName(), "taxation_type")) {
						fiscalOperationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", fiscalOperationTableInfo.getTableName()));
					}
				}

				// Adds imc_params and info_check_result to check package barcode items, each
				// guarded by its own existence check.
				if (oldVersion <= 7) {
					CheckPackageBarcodeItemDao checkPackageBarcodeItemDao = helper.getDao(OrmCheck.OrmPackageBarcodeItem.class);
					TableInfo<OrmCheck.OrmPackageBarcodeItem, UUID> checkPackageBarcodeItemTableInfo = checkPackageBarcodeItemDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, checkPackageBarcodeItemTableInfo.getTableName(), "imc_params")) {
						checkPackageBarcodeItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `imc_params` VARCHAR;", checkPackageBarcodeItemTableInfo.getTableName()));
					}

					if (!helper.getDatabaseHelper().isColumnExists(database, checkPackageBarcodeItemTableInfo.getTableName(), "info_check_result")) {
						checkPackageBarcodeItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `info_check_result` VARCHAR;", checkPackageBarcodeItemTableInfo.getTableName()));
					}
				}

				// From this step on, each DAO is null-checked before use. tenant_server_url added
				// here is what the project onDatabaseOpen reads to choose a tenant base URL per
				// account.
				if (oldVersion <= 8) {
					TenantAccountDao tenantAccountDao = helper.getDao(OrmTenantAccount.class);
					if (tenantAccountDao != null) {
						TableInfo<OrmTenantAccount, UUID> tenantAccountTableInfo = tenantAccountDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, tenantAccountTableInfo.getTableName(), "tenant_server_url")) {
							tenantAccountDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `tenant_server_url` VARCHAR;", tenantAccountTableInfo.getTableName()));
						}
					}

					// Organizations get use_vat and amount_include_vat. DEFAULT 0 gives existing
					// rows a false value.
					OrganizationDao organizationDao = helper.getDao(OrmOrganization.class);
					if (organizationDao != null) {
						TableInfo<OrmOrganization, UUID> organizationTableInfo = organizationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, organizationTableInfo.getTableName(), "use_vat")) {
							organizationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `use_vat` BOOLEAN DEFAULT 0;", organizationTableInfo.getTableName()));
						}

						if (!helper.getDatabaseHelper().isColumnExists(database, organizationTableInfo.getTableName(), "amount_include_vat")) {
							organizationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", organizationTableInfo.getTableName()));
						}
					}

					// amount_include_vat is then added to checks, customer orders, receipts,
					// refunds, sales of products and sales reports, each in its own guarded block.
					CheckDao checkDao = helper.getDao(OrmCheck.class);
					if (checkDao != null) {
						TableInfo<OrmCheck, UUID> checkTableInfo = checkDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkTableInfo.getTableName(), "amount_include_vat")) {
							checkDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", checkTableInfo.getTableName()));
						}
					}

					CustomerOrderDao customerOrderDao = helper.getDao(OrmCustomerOrder.class);
					if (customerOrderDao != null) {
						TableInfo<OrmCustomerOrder, UUID> customerOrderTableInfo = customerOrderDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderTableInfo.getTableName(), "amount_include_vat")) {
							customerOrderDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", customerOrderTableInfo.getTableName()));
						}
					}

					ReceiptOfProductsDao receiptOfProductsDao = helper.getDao(OrmReceiptOfProducts.class);
					if (receiptOfProductsDao != null) {
						TableInfo<OrmReceiptOfProducts, UUID> receiptOfProductsTableInfo = receiptOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, receiptOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							receiptOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", receiptOfProductsTableInfo.getTableName()));
						}
					}

					RefundOfProductsDao refundOfProductsDao = helper.getDao(OrmRefundOfProducts.class);
					if (refundOfProductsDao != null) {
						TableInfo<OrmRefundOfProducts, UUID> refundOfProductsTableInfo = refundOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, refundOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							refundOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", refundOfProductsTableInfo.getTableName()));
						}
					}

					SaleOfProductsDao saleOfProductsDao = helper.getDao(OrmSaleOfProducts.class);
					if (saleOfProductsDao != null) {
						TableInfo<OrmSaleOfProducts, UUID> saleOfProductsTableInfo = saleOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							saleOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", saleOfProductsTableInfo.getTableName()));
						}
					}

					SalesReportDao salesReportDao = helper.getDao(OrmSalesReport.class);
					if (salesReportDao != null) {
						TableInfo<OrmSalesReport, UUID> salesReportTableInfo = salesReportDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, salesReportTableInfo.getTableName(), "amount_include_vat")) {
							salesReportDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", salesReportTableInfo.getTableName()));
						}
					}
				}

				// Moves contact rows into the contact_information register. The target table is
				// created first, rows are copied from each old table that exists, and only then
				// are both old tables dropped. Reordering the drops ahead of the copies would lose
				// the data. Each copied row keeps its id, period, kind, type and view. owner_type
				// is set to the fixed string OrmPartnerContact for partner rows and
				// OrmOrganization for organization rows, and owner_id takes the old partner or
				// organization column.
				if (oldVersion <= 9) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmContactInformation.class);

					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);

					if (helper.getDatabaseHelper().isTableExists(database, "partner_contact")) {
						contactInformationDao.executeRaw("INSERT INTO 'contact_information' ( id, period, owner_type, owner_id, kind, type, view ) SELECT id, period, 'OrmPartnerContact', partner, kind, type, view FROM 'partner_contact';");
					}

					if (helper.getDatabaseHelper().isTableExists(database, "organization_contact")) {
						contactInformationDao.executeRaw("INSERT INTO 'contact_information' ( id, period, owner_type, owner_id, kind, type, view ) SELECT id, period, 'OrmOrganization', organization, kind, type, view FROM 'organization_contact';");
					}

					// DROP TABLE IF EXISTS does not fail when a table was never there, so these
					// run even when neither copy happened.
					database.execSQL("DROP TABLE IF EXISTS 'partner_contact';");
					database.execSQL("DROP TABLE IF EXISTS 'organization_contact';");
				}

				// Adds warehouse to the sales register.
				if (oldVersion <= 10) {
					SaleDao saleDao = helper.getDao(OrmSale.class);
					if (saleDao != null) {
						TableInfo<OrmSale, UUID> saleTableInfo = saleDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleTableInfo.getTableName(), "warehouse")) {
							saleDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `warehouse` VARCHAR;", saleTableInfo.getTableName()));
						}
					}
				}

				// Creates the customer order table and its four item tables, then drops the
				// order_of_products tables, which have dotted names. Checks and the product items
				// of checks and sales reports get customer_order. Each new column is filled from
				// the old order column inside the same guarded block, so the copy runs only on the
				// pass that actually adds the column and never overwrites values on a rerun.
				if (oldVersion <= 11) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmProductItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmBonusPointIncomeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					database.execSQL("DROP TABLE IF EXISTS 'order_of_products';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.product_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.prepay_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.loyalty_policy_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.bonus_point_income_item';");

					CheckDao checkDao = helper.getDao(OrmCheck.class);
					if (checkDao != null) {
						TableInfo<OrmCheck, UUID> checkTableInfo = checkDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkTableInfo.getTableName(), "customer_order")) {
							checkDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", checkTableInfo.getTableName()));
							checkDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `orderOfProducts`;", checkTableInfo.getTableName()));
						}
					}

					CheckProductItemDao checkProductItemDao = helper.getDao(OrmCheck.OrmProductItem.class);
					if (checkDao != null) {
						TableInfo<OrmCheck.OrmProductItem, UUID> checkProductItemTableInfo = checkProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkProductItemTableInfo.getTableName(), "customer_order")) {
							checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", checkProductItemTableInfo.getTableName()));
							checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `order_of_products`;", checkProductItemTableInfo.getTableName()));
						}
					}

					SalesReportProductItemDao salesReportProductItemDao = helper.getDao(OrmSalesReport.OrmProductItem.class);
					if (checkDao != null) {
						TableInfo<OrmSalesReport.OrmProductItem, UUID> salesReportProductItemTableInfo = salesReportProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, salesReportProductItemTableInfo.getTableName(), "customer_order")) {
							salesReportProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", salesReportProductItemTableInfo.getTableName()));
							salesReportProductItemDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `order_of_products`;", salesReportProductItemTableInfo.getTableName()));
						}
					}
				}

				// search_view holds view with every space removed, filled once when the column is
				// first added. For example, a view of "12 34 56" becomes "123456".
				if (oldVersion <= 12) {
					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
					if (contactInformationDao != null) {
						TableInfo<OrmContactInformation, UUID> contactInformationTableInfo = contactInformationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "search_view")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `search_view` VARCHAR;", contactInformationTableInfo.getTableName()));
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `search_view` = REPLACE(`view`, ' ', '');", contactInformationTableInfo.getTableName()));
						}
					}
				}

				// Adds template_file to layout templates when that DAO is present.
				if (oldVersion <= 13) {
					LayoutTemplateDao layoutTemplateDao = helper.getDao(OrmLayoutTemplate.class);
					if (layoutTemplateDao != null) {
						TableInfo<OrmLayoutTemplate, UUID> layoutTemplateTableInfo = layoutTemplateDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, layoutTemplateTableInfo.getTableName(), "template_file")) {
							layoutTemplateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `template_file` VARCHAR;", layoutTemplateTableInfo.getTableName()));
						}
					}
				}

				// Repeats the customer order table creation. createTableIfNotExists makes that a
				// no-op when step 11 already ran, and ensures the tables for databases that start
				// at versions 12 to 14. Write-offs also get a currency column.
				if (oldVersion <= 14) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmProductItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmBonusPointIncomeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					WriteOffOfProductsDao writeOffOfProductsDao = helper.getDao(OrmWriteOffOfProducts.class);
					if (writeOffOfProductsDao != null) {
						TableInfo<OrmWriteOffOfProducts, UUID> writeOffOfProductsTableInfo = writeOffOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, writeOffOfProductsTableInfo.getTableName(), "currency")) {
							writeOffOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `currency` VARCHAR;", writeOffOfProductsTableInfo.getTableName()));
						}
					}
				}

				// Creates the package barcode, series and check package barcode item tables, then
				// adds a series column to the thirteen product-related tables listed below.
				// Databases at versions 15 to 20 start their upgrade at this step, because no step
				// is keyed to those versions.
				if (oldVersion <= 21) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductPackageBarcode.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductSeries.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCheck.OrmPackageBarcodeItem.class);

					Class[] classes = new Class[]{
						OrmCheck.OrmProductItem.class,
						OrmCustomerOrder.OrmProductItem.class,
						OrmMovementOfProducts.OrmProductItem.class,
						OrmPostingOfProducts.OrmProductItem.class,
						OrmReceiptOfProducts.OrmProductItem.class,
						OrmRecountOfProducts.OrmProductItem.class,
						OrmRefundOfProducts.OrmProductItem.class,
						OrmSaleOfProducts.OrmProductItem.class,
						OrmSalesReport.OrmProductItem.class,
						OrmWriteOffOfProducts.OrmProductItem.class,
						OrmProductBarcode.class,
						OrmProductInStock.class,
						OrmSerialNumberInStock.class
					};

					// The raw Class array is looked up one class at a time. A class whose DAO is
					// not registered is skipped instead of failing.
					for (Class clazz : classes) {
						ModelDao<?> dao = (ModelDao<?>) helper.getDao(clazz);
						if (dao != null) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();
							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "series")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `series` VARCHAR;", tableInfo.getTableName()));
							}
						}
					}
				}

				// Creates package barcode item tables for receipts, refunds, sales of products and
				// sales reports.
				if (oldVersion <= 22) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmReceiptOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmRefundOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSalesReport.OrmPackageBarcodeItem.class);
				}

				// Adds the barcode type column with a default, so barcodes stored before this
				// version read back with that default type.
				if (oldVersion <= 23) {
					ProductBarcodeDao productBarcodeDao = helper.getDao(OrmProductBarcode.class);
					if (productBarcodeDao != null) {
						TableInfo<OrmProductBarcode, UUID> productBarcodeTableInfo = productBarcodeDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, productBarcodeTableInfo.getTableName(), "type")) {
							productBarcodeDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `type` VARCHAR DEFAULT 'barcode_types.ean13';", productBarcodeTableInfo.getTableName()));
						}
					}
				}

				// Creates warehouse slot tables, adds use_storage_option with a default to
				// warehouses, and adds slot and author to assembly states.
				if (oldVersion <= 24) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmWarehouseSlot.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductWarehouseSlot.class);

					WarehouseDao warehouseDao = helper.getDao(OrmWarehouse.class);
					if (warehouseDao != null) {
						TableInfo<OrmWarehouse, UUID> warehouseTableInfo = warehouseDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, warehouseTableInfo.getTableName(), "use_storage_option")) {
							warehouseDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `use_storage_option` VARCHAR DEFAULT 'warehouse_storage_use_options.not_used';", warehouseTableInfo.getTableName()));
						}
					}

					AssemblyStateDao assemblyStateDao = helper.getDao(OrmAssemblyState.class);
					if (assemblyStateDao != null) {
						TableInfo<OrmAssemblyState, UUID> assemblyStateTableInfo = assemblyStateDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, assemblyStateTableInfo.getTableName(), "slot")) {
							assemblyStateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `slot` VARCHAR;", assemblyStateTableInfo.getTableName()));
						}

						if (!helper.getDatabaseHelper().isColumnExists(database, assemblyStateTableInfo.getTableName(), "author")) {
							assemblyStateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `author` VARCHAR;", assemblyStateTableInfo.getTableName()));
						}
					}
				}

				// Removes the partner settlement repository's lastFullSyncAt and lastSyncAt
				// preference keys, named by its class name plus a suffix. The removals are written
				// with apply, which saves asynchronously. After that, 30 is passed as a number of
				// days to the partner settlement DAO together with the helper.
				if (oldVersion <= 25) {
					SharedPreferences.Editor editor = helper.getPreferences().edit();

					PartnerSettlementRepository partnerSettlementRepository = helper.getRepository(OrmPartnerSettlement.class);
					if (partnerSettlementRepository != null) {
						editor.remove(partnerSettlementRepository.getClassName() + ".lastFullSyncAt");
						editor.remove(partnerSettlementRepository.getClassName() + ".lastSyncAt");
					}
					editor.apply();

					PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
					if (partnerSettlementDao != null) {
						partnerSettlementDao.setNumberOfDaysOfStorageRecordsByOwner(helper, 30);
					}
				}

				// For every register DAO, adds raw_id and removes that repository's two sync time
				// keys. Each key is built the same way as in the version-25 step. One editor
				// collects every removal and a single apply writes them.
				if (oldVersion <= 26) {
					SharedPreferences.Editor editor = helper.getPreferences().edit();

					for (ModelController controller : helper.getControllerList()) {
						ModelDao dao = controller.getDao();
						if (dao != null && OrmRegister.class.isAssignableFrom(dao.getDataClass())) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();
							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "raw_id")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `raw_id` VARCHAR;", tableInfo.getTableName()));
							}

							//noinspection unchecked
							RegisterRepository repository = (RegisterRepository) controller.getRepository();
							if (repository != null) {
								editor.remove(repository.getClassName() + ".lastFullSyncAt");
								editor.remove(repository.getClassName() + ".lastSyncAt");
							}
						}
					}
					editor.apply();
				}

				// Adds detail_address and detail_phone_number to contact information, each checked
				// separately.
				if (oldVersion <= 27) {
					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
					if (contactInformationDao != null) {
						TableInfo<OrmContactInformation, UUID> contactInformationTableInfo = contactInformationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "detail_address")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_address` VARCHAR;", contactInformationTableInfo.getTableName()));
						}
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "detail_phone_number")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_phone_number` VARCHAR;", contactInformationTableInfo.getTableName()));
						}
					}
				}

				// Creates the income cash order specification item table and adds organization to
				// the product items of customer orders and of sales of products.
				if (oldVersion <= 28) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmIncomeCashOrder.OrmSpecificationItem.class);

					CustomerOrderProductItemDao customerOrderProductItemDao = helper.getDao(OrmCustomerOrder.OrmProductItem.class);
					if (customerOrderProductItemDao != null) {
						TableInfo<OrmCustomerOrder.OrmProductItem, UUID> customerOrderProductItemTableInfo = customerOrderProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderProductItemTableInfo.getTableName(), "organization")) {
							customerOrderProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `organization` VARCHAR;", customerOrderProductItemTableInfo.getTableName()));
						}
					}

					SaleOfProductsProductItemDao saleOfProductsProductItemDao = helper.getDao(OrmSaleOfProducts.OrmProductItem.class);
					if (saleOfProductsProductItemDao != null) {
						TableInfo<OrmSaleOfProducts.OrmProductItem, UUID> saleOfProductsProductItemTableInfo = saleOfProductsProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsProductItemTableInfo.getTableName(), "organization")) {
							saleOfProductsProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `organization` VARCHAR;", saleOfProductsProductItemTableInfo.getTableName()));
						}
					}
				}

				// Adds vat_rate to the income cash order specification items created in the
				// previous step.
				if (oldVersion <= 29) {
					IncomeCashOrderSpecificationItemDao incomeCashOrderSpecificationItemDao = helper.getDao(OrmIncomeCashOrder.OrmSpecificationItem.class);
					if (incomeCashOrderSpecificationItemDao != null) {
						TableInfo<OrmIncomeCashOrder.OrmSpecificationItem, UUID> incomeCashOrderSpecificationItemTableInfo = incomeCashOrderSpecificationItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, incomeCashOrderSpecificationItemTableInfo.getTableName(), "vat_rate")) {
							incomeCashOrderSpecificationItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `vat_rate` VARCHAR;", incomeCashOrderSpecificationItemTableInfo.getTableName()));
						}
					}
				}

				// Rebuilds both prepay item tables. dropTable with ignoreErrors true does not fail
				// on a missing table, and the rows in these two tables are lost. There is no step
				// for version 30, so a database at 30 starts at this step.
				if (oldVersion <= 31) {
					TableUtils.dropTable(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class, true);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					TableUtils.dropTable(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPrepayItem.class, true);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPrepayItem.class);
				}

				// Last step: adds owner_name to partner settlements.
				if (oldVersion <= 32) {
					PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
					if (partnerSettlementDao != null) {
						TableInfo<OrmPartnerSettlement, UUID> partnerSettlementTableInfo = partnerSettlementDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, partnerSettlementTableInfo.getTableName(), "owner_name")) {
							partnerSettlementDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `owner_name` VARCHAR;", partnerSettlementTableInfo.getTableName()));
						}
					}
				}
			}

			@Override
			public int getDatabaseVersion(PlatformHelper helper) {
				// Schema version this observer expects for the platform database. The upgrade
				// steps above are keyed to versions below it.
				return 33;
			}
		});

		// Observer for the per-account project database opened by openAccount. It registers the
		// account's catalogs, documents, registers and local item models, wires adapters to the
		// account's tenant server, sets up the image loader, and runs the project schema upgrades.
		ProjectHelper.registerObserver(new ProjectHelper.Observer() {
			@Override
			public String getPrefix(ProjectHelper helper) throws SQLException {
				OrmEmployee employee = ((EmployeeDao) helper.getDao(OrmEmployee.class)).fetchEmployee();
				if (employee != null) {
					return employee.getPrefix();
				}

				return null;
			}

			@Override
			public void onDatabaseConfigure(ProjectHelper helper, SQLiteDatabase database) throws SQLException {
				ConnectionSource connectionSource = helper.getDatabaseHelper().getConnectionSource();

				// Employee catalog for the account. Its prefix column comes from the version-5
				// step of this observer's upgrade, and getPrefix above reads it.
				EmployeeDao daoE = DaoManager.createDao(connectionSource, OrmEmployee.class);
				EmployeeRepository repositoryE = new EmployeeRepository(OrmEmployee.class, "employees");
				repositoryE.setConverter(new EmployeeConverter(helper));
				helper.registerController(new EmployeeController(helper, OrmEmployee.class, daoE, repositoryE));

				CashBoxDao daoCBox = DaoManager.createDao(connectionSource, OrmCashBox.class);
				CashBoxRepository repositoryCBox = new CashBoxRepository(OrmCashBox.class, "cashBoxs");
				repositoryCBox.setConverter(new CashBoxConverter(helper));
				helper.registerController(new CashBoxController(helper, OrmCashBox.class, daoCBox, repositoryCBox));

				CashRegisterDao daoCR = DaoManager.createDao(connectionSource, OrmCashRegister.class);
				CashRegisterRepository repositoryCR = new CashRegisterRepository(OrmCashRegister.class, "cashRegisters");
				repositoryCR.setConverter(new CashRegisterConverter(helper));
				helper.registerController(new CashRegisterController(helper, OrmCashRegister.class, daoCR, repositoryCR));

				// Cash register distribution product kind items are again registered before their
				// owner.
				CashRegisterDistributionProductKindItemDao daoCRDPKI = DaoManager.createDao(connectionSource, OrmCashRegisterDistribution.OrmProductKindItem.class);
				helper.registerController(new CashRegisterDistributionProductKindItemController(helper, OrmCashRegisterDistribution.class, OrmCashRegisterDistribution.OrmProductKindItem.class, daoCRDPKI));

				CashRegisterDistributionDao daoCRD = DaoManager.createDao(connectionSource, OrmCashRegisterDistribution.class);
				CashRegisterDistributionRepository repositoryCRD = new CashRegisterDistributionRepository(OrmCashRegisterDistribution.class, "cashRegisterDistributions");
				repositoryCRD.setConverter(new CashRegisterDistributionConverter(helper));
				helper.registerController(new CashRegisterDistributionController(helper, OrmCashRegisterDistribution.class, daoCRD, repositoryCRD));

				// Contact kind catalog; its controller is registered after a blank line but in the
				// same way as the others.
				ContactKindDao daoCK = DaoManager.createDao(connectionSource, OrmContactKind.class);
				ContactKindRepository repositoryCK = new ContactKindRepository(OrmContactKind.class, "contactKinds");
				repositoryCK.setConverter(new ContactKindConverter(helper));

				helper.registerController(new ContactKindController(helper, OrmContactKind.class, daoCK, repositoryCK));

				CouponKindDao daoCouK = DaoManager.createDao(connectionSource, OrmCouponKind.class);
				CouponKindRepository repositoryCouK = new CouponKindRepository(OrmCouponKind.class, "couponKinds");
				repositoryCouK.setConverter(new CouponKindConverter(helper));
				helper.registerController(new CouponKindController(helper, OrmCouponKind.class, daoCouK, repositoryCouK));

				CouponDao daoCou = DaoManager.createDao(connectionSource, OrmCoupon.class);
				CouponRepository repositoryCou = new CouponRepository(OrmCoupon.class, "coupons");
				repositoryCou.setConverter(new CouponConverter(helper));
				helper.registerController(new CouponController(helper, OrmCoupon.class, daoCou, repositoryCou));

				CurrencyDao daoCur = DaoManager.createDao(connectionSource, OrmCurrency.class);
				CurrencyRepository repositoryCur = new CurrencyRepository(OrmCurrency.class, "currencies");
				repositoryCur.setConverter(new CurrencyConverter(helper));
				helper.registerController(new CurrencyController(helper, OrmCurrency.class, daoCur, repositoryCur));

				FormFieldItemDao daoF_FII = DaoManager.createDao(connectionSource, OrmForm.OrmFieldItem.class);
				helper.registerController(new FormFieldItemController(helper, OrmForm.class, OrmForm.OrmFieldItem.class, daoF_FII));

				FormDao daoForm = DaoManager.createDao(connectionSource, OrmForm.class);
				FormRepository repositoryForm = new FormRepository(OrmForm.class, "forms");
				repositoryForm.setConverter(new FormConverter(helper));
				helper.registerController(new FormController(helper, OrmForm.class, daoForm, repositoryForm));

				// File controller for the project database. onDatabaseOpen looks this controller
				// up by OrmFile.class, so it must stay registered with a repository: Picasso's
				// downloader takes its HTTP client from that repository's adapter.
				FileDao daoFile = DaoManager.createDao(connectionSource, OrmFile.class);
				daoFile.registerValidator(new FileValidator());
				FileRepository repositoryFile = new FileRepository(OrmFile.class, "files");
				repositoryFile.setConverter(new FileConverter(helper));
				helper.registerController(new FileController(helper, OrmFile.class, daoFile, repositoryFile));

				IdentityCardDao daoIdeC = DaoManager.createDao(connectionSource, OrmIdentityCard.class);
				IdentityCardRepository repositoryIdeC = new IdentityCardRepository(OrmIdentityCard.class, "identityCards");
				repositoryIdeC.setConverter(new IdentityCardConverter(helper));
				helper.registerController(new IdentityCardController(helper, OrmIdentityCard.class, daoIdeC, repositoryIdeC));

				// Layout templates are registered here but not in the platform configure step. The
				// version-13 upgrade of this observer adds their template_file column.
				LayoutTemplateDao daoLT = DaoManager.createDao(connectionSource, OrmLayoutTemplate.class);
				LayoutTemplateRepository repositoryLT = new LayoutTemplateRepository(OrmLayoutTemplate.class, "layoutTemplates");
				repositoryLT.setConverter(new LayoutTemplateConverter(helper));
				helper.registerController(new LayoutTemplateController(helper, OrmLayoutTemplate.class, daoLT, repositoryLT));

				LocaleDao daoLocale = DaoManager.createDao(connectionSource, OrmLocale.class);
				LocaleRepository repositoryLocale = new LocaleRepository(OrmLocale.class, "locales");
				repositoryLocale.setConverter(new LocaleConverter(helper));
				helper.registerController(new LocaleController(helper, OrmLocale.class, daoLocale, repositoryLocale));

				LoyaltyCardDao daoLC = DaoManager.createDao(connectionSource, OrmLoyaltyCard.class);
				daoLC.registerValidator(new LoyaltyCardValidator());
				LoyaltyCardRepository repositoryLC = new LoyaltyCardRepository(OrmLoyaltyCard.class, "loyaltyCards");
				repositoryLC.setConverter(new LoyaltyCardConverter(helper));
				helper.registerController(new LoyaltyCardController(helper, OrmLoyaltyCard.class, daoLC, repositoryLC));

				LoyaltyCardKindDao daoLCK = DaoManager.createDao(connectionSource, OrmLoyaltyCardKind.class);
				LoyaltyCardKindRepository repositoryLCK = new LoyaltyCardKindRepository(OrmLoyaltyCardKind.class, "loyaltyCardKinds");
				repositoryLCK.setConverter(new LoyaltyCardKindConverter(helper));
				helper.registerController(new LoyaltyCardKindController(helper, OrmLoyaltyCardKind.class, daoLCK, repositoryLCK));

				LoyaltyPolicyDao daoLP = DaoManager.createDao(connectionSource, OrmLoyaltyPolicy.class);
				LoyaltyPolicyRepository repositoryLP = new LoyaltyPolicyRepository(OrmLoyaltyPolicy.class, "loyaltyPolicies");
				repositoryLP.setConverter(new LoyaltyPolicyConverter(helper));
				helper.registerController(new LoyaltyPolicyController(helper, OrmLoyaltyPolicy.class, daoLP, repositoryLP));

				LoyaltyProgramDao daoLPr = DaoManager.createDao(connectionSource, OrmLoyaltyProgram.class);
				LoyaltyProgramRepository repositoryLPr = new LoyaltyProgramRepository(OrmLoyaltyProgram.class, "loyaltyPrograms");
				repositoryLPr.setConverter(new LoyaltyProgramConverter(helper));
				helper.registerController(new LoyaltyProgramController(helper, OrmLoyaltyProgram.class, daoLPr, repositoryLPr));

				OrganizationDao daoInc = DaoManager.createDao(connectionSource, OrmOrganization.class);
				OrganizationRepository repositoryInc = new OrganizationRepository(OrmOrganization.class, "organizations");
				repositoryInc.setConverter(new OrganizationConverter(helper));
				helper.registerController(new OrganizationController(helper, OrmOrganization.class, daoInc, repositoryInc));

				PartnerContractDao daoPC = DaoManager.createDao(connectionSource, OrmPartnerContract.class);
				PartnerContractRepository repositoryPC = new PartnerContractRepository(OrmPartnerContract.class, "partnerContracts");
				repositoryPC.setConverter(new PartnerContractConverter(helper));
				helper.registerController(new PartnerContractController(helper, OrmPartnerContract.class, daoPC, repositoryPC));

				PartnerDao daoPa = DaoManager.createDao(connectionSource, OrmPartner.class);
				daoPa.registerValidator(new PartnerValidator());
				PartnerRepository repositoryPa = new PartnerRepository(OrmPartner.class, "partners");
				repositoryPa.setConverter(new PartnerConverter(helper));
				helper.registerController(new PartnerController(helper, OrmPartner.class, daoPa, repositoryPa));

				PaymentOptionDao daoPOp = DaoManager.createDao(connectionSource, OrmPaymentOption.class);
				PaymentOptionRepository repositoryPOp = new PaymentOptionRepository(OrmPaymentOption.class, "paymentOptions");
				repositoryPOp.setConverter(new PaymentOptionConverter(helper));
				helper.registerController(new PaymentOptionController(helper, OrmPaymentOption.class, daoPOp, repositoryPOp));

				PriceTypeDao daoPT = DaoManager.createDao(connectionSource, OrmPriceType.class);
				PriceTypeRepository repositoryPT = new PriceTypeRepository(OrmPriceType.class, "priceTypes");
				repositoryPT.setConverter(new PriceTypeConverter(helper));
				helper.registerController(new PriceTypeController(helper, OrmPriceType.class, daoPT, repositoryPT));

				// The product DAO, again kept in daoP for the check product item observer created
				// later in this method.
				ProductDao daoP = DaoManager.createDao(connectionSource, OrmProduct.class);
				daoP.registerValidator(new ProductValidator());
				ProductRepository repositoryP = new ProductRepository(OrmProduct.class, "products");
				repositoryP.setConverter(new ProductConverter(helper));
				helper.registerController(new ProductController(helper, OrmProduct.class, daoP, repositoryP));

				ProductFeatureDao daoPF = DaoManager.createDao(connectionSource, OrmProductFeature.class);
				ProductFeatureRepository repositoryPF = new ProductFeatureRepository(OrmProductFeature.class, "productFeatures");
				repositoryPF.setConverter(new ProductFeatureConverter(helper));
				helper.registerController(new ProductFeatureController(helper, OrmProductFeature.class, daoPF, repositoryPF));

				ProductKindDao daoPK = DaoManager.createDao(connectionSource, OrmProductKind.class);
				ProductKindRepository repositoryPK = new ProductKindRepository(OrmProductKind.class, "productKinds");
				repositoryPK.setConverter(new ProductKindConverter(helper));
				helper.registerController(new ProductKindController(helper, OrmProductKind.class, daoPK, repositoryPK));

				ProductPackageBarcodeDao daoPPBa = DaoManager.createDao(connectionSource, OrmProductPackageBarcode.class);
				ProductPackageBarcodeRepository repositoryPPBa = new ProductPackageBarcodeRepository(OrmProductPackageBarcode.class, "productPackageBarcodes");
				repositoryPPBa.setConverter(new ProductPackageBarcodeConverter(helper));
				helper.registerController(new ProductPackageBarcodeController(helper, OrmProductPackageBarcode.class, daoPPBa, repositoryPPBa));

				ProductSeriesDao daoPSer = DaoManager.createDao(connectionSource, OrmProductSeries.class);
				ProductSeriesRepository repositoryPSer = new ProductSeriesRepository(OrmProductSeries.class, "productSeries");
				repositoryPSer.setConverter(new ProductSeriesConverter(helper));
				helper.registerController(new ProductSeriesController(helper, OrmProductSeries.class, daoPSer, repositoryPSer));

				ProductUnitDao daoPU = DaoManager.createDao(connectionSource, OrmProductUnit.class);
				ProductUnitRepository repositoryPU = new ProductUnitRepository(OrmProductUnit.class, "productUnits");
				repositoryPU.setConverter(new ProductUnitConverter(helper));
				helper.registerController(new ProductUnitController(helper, OrmProductUnit.class, daoPU, repositoryPU));

				ProductUnitPackageSetDao daoPUPS = DaoManager.createDao(connectionSource, OrmProductUnitPackageSet.class);
				ProductUnitPackageSetRepository repositoryPUPS = new ProductUnitPackageSetRepository(OrmProductUnitPackageSet.class, "productUnitPackageSets");
				repositoryPUPS.setConverter(new ProductUnitPackageSetConverter(helper));
				helper.registerController(new ProductUnitPackageSetController(helper, OrmProductUnitPackageSet.class, daoPUPS, repositoryPUPS));

				GiftCardKindDao daoGiftCardK = DaoManager.createDao(connectionSource, OrmGiftCardKind.class);
				GiftCardKindRepository repositoryGiftCardK = new GiftCardKindRepository(OrmGiftCardKind.class, "giftCardKinds");
				repositoryGiftCardK.setConverter(new GiftCardKindConverter(helper));
				helper.registerController(new GiftCardKindController(helper, OrmGiftCardKind.class, daoGiftCardK, repositoryGiftCardK));

				SerialNumberDao daoSN = DaoManager.createDao(connectionSource, OrmSerialNumber.class);
				SerialNumberRepository repositorySN = new SerialNumberRepository(OrmSerialNumber.class, "serialNumbers");
				repositorySN.setConverter(new SerialNumberConverter(helper));
				helper.registerController(new SerialNumberController(helper, OrmSerialNumber.class, daoSN, repositorySN));

				// Warehouses, warehouse slots and product warehouse slots are registered as in the
				// platform helper.
				WarehouseDao daoWarehouse = DaoManager.createDao(connectionSource, OrmWarehouse.class);
				WarehouseRepository repositoryWarehouse = new WarehouseRepository(OrmWarehouse.class, "warehouses");
				repositoryWarehouse.setConverter(new WarehouseConverter(helper));
				helper.registerController(new WarehouseController(helper, OrmWarehouse.class, daoWarehouse, repositoryWarehouse));

				WarehouseSlotDao daoWarehouseS = DaoManager.createDao(connectionSource, OrmWarehouseSlot.class);
				WarehouseSlotRepository repositoryWarehouseS = new WarehouseSlotRepository(OrmWarehouseSlot.class, "warehouseSlots");
				repositoryWarehouseS.setConverter(new WarehouseSlotConverter(helper));
				helper.registerController(new WarehouseSlotController(helper, OrmWarehouseSlot.class, daoWarehouseS, repositoryWarehouseS));

				ProductWarehouseSlotDao daoProductWS = DaoManager.createDao(connectionSource, OrmProductWarehouseSlot.class);
				ProductWarehouseSlotRepository repositoryProductWS = new ProductWarehouseSlotRepository(OrmProductWarehouseSlot.class, "productWarehouseSlots");
				repositoryProductWS.setConverter(new ProductWarehouseSlotConverter(helper));
				helper.registerController(new ProductWarehouseSlotController(helper, OrmProductWarehouseSlot.class, daoProductWS, repositoryProductWS));

				// Cash register cash orders get a controller with a DAO and an explicit null
				// repository, so the adapter loop in onDatabaseOpen skips them.
				CashRegisterCashOrderDao daoCRCO = DaoManager.createDao(connectionSource, OrmCashRegisterCashOrder.class);
				helper.registerController(new CashRegisterCashOrderController(helper, OrmCashRegisterCashOrder.class, daoCRCO, null));

				CashRegisterShiftDao daoCSh = DaoManager.createDao(connectionSource, OrmCashRegisterShift.class);
				CashRegisterShiftRepository repositoryCSh = new CashRegisterShiftRepository(OrmCashRegisterShift.class, "cashRegisterShifts");
				repositoryCSh.setConverter(new CashRegisterShiftConverter(helper));
				helper.registerController(new CashRegisterShiftController(helper, OrmCashRegisterShift.class, daoCSh, repositoryCSh));

				CheckBonusPointIncomeItemDao daoCBPII = DaoManager.createDao(connectionSource, OrmCheck.OrmBonusPointIncomeItem.class);
				helper.registerController(new CheckBonusPointIncomeItemController(helper, OrmCheck.class, OrmCheck.OrmBonusPointIncomeItem.class, daoCBPII));

				CheckLoyaltyPolicyItemDao daoCLPI = DaoManager.createDao(connectionSource, OrmCheck.OrmLoyaltyPolicyItem.class);
				helper.registerController(new CheckLoyaltyPolicyItemController(helper, OrmCheck.class, OrmCheck.OrmLoyaltyPolicyItem.class, daoCLPI));

				CheckPackageBarcodeItemDao daoCPBI = DaoManager.createDao(connectionSource, OrmCheck.OrmPackageBarcodeItem.class);
				helper.registerController(new CheckPackageBarcodeItemController(helper, OrmCheck.class, OrmCheck.OrmPackageBarcodeItem.class, daoCPBI));

				CheckPaymentItemDao daoCPI = DaoManager.createDao(connectionSource, OrmCheck.OrmPaymentItem.class);
				helper.registerController(new CheckPaymentItemController(helper, OrmCheck.class, OrmCheck.OrmPaymentItem.class, daoCPI));

				CheckPrepayItemDao daoCPPr = DaoManager.createDao(connectionSource, OrmCheck.OrmPrepayItem.class);
				helper.registerController(new CheckPrepayItemController(helper, OrmCheck.class, OrmCheck.OrmPrepayItem.class, daoCPPr));

				CheckProductItemDao daoCProt = DaoManager.createDao(connectionSource, OrmCheck.OrmProductItem.class);
				daoCProt.registerObserver(new CheckProductItemDaoObserver(daoP));
				helper.registerController(new CheckProductItemController(helper, OrmCheck.class, OrmCheck.OrmProductItem.class, daoCProt));

				// Check DAO with validator and observer, shared by the check controller and the
				// refund controller. They are told apart by the string keys "OrmCheck" and
				// "OrmCheckRefund".
				CheckDao daoC = DaoManager.createDao(connectionSource, OrmCheck.class);
				daoC.registerValidator(new CheckValidator());
				daoC.registerObserver(new CheckDaoObserver());
				CheckRepository repositoryC = new CheckRepository("OrmCheck", "checks");
				repositoryC.setConverter(new CheckConverter(helper));
				helper.registerController(new CheckController(helper, OrmCheck.class, daoC, repositoryC), "OrmCheck");
				CheckRefundRepository repositoryCRefund = new CheckRefundRepository("OrmCheckRefund", "checkRefunds");
				repositoryCRefund.setConverter(new CheckConverter(helper));
				helper.registerController(new CheckRefundController(helper, OrmCheck.class, daoC, repositoryCRefund), "OrmCheckRefund");

				CustomerOrderBonusPointIncomeItemDao daoCOrBI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmBonusPointIncomeItem.class);
				helper.registerController(new CustomerOrderBonusPointIncomeItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmBonusPointIncomeItem.class, daoCOrBI));

				CustomerOrderLoyaltyPolicyItemDao daoCOrLPI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
				helper.registerController(new CustomerOrderLoyaltyPolicyItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmLoyaltyPolicyItem.class, daoCOrLPI));

				CustomerOrderPrepayItemDao daoCOrPI = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmPrepayItem.class);
				helper.registerController(new CustomerOrderPrepayItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmPrepayItem.class, daoCOrPI));

				CustomerOrderProductItemDao daoCOrPII = DaoManager.createDao(connectionSource, OrmCustomerOrder.OrmProductItem.class);
				helper.registerController(new CustomerOrderProductItemController(helper, OrmCustomerOrder.class, OrmCustomerOrder.OrmProductItem.class, daoCOrPII));

				CustomerOrderDao daoCO = DaoManager.createDao(connectionSource, OrmCustomerOrder.class);
				daoCO.registerValidator(new CustomerOrderValidator());
				CustomerOrderRepository repositoryCO = new CustomerOrderRepository(OrmCustomerOrder.class, "customerOrders");
				repositoryCO.setConverter(new CustomerOrderConverter(helper));
				helper.registerController(new CustomerOrderController(helper, OrmCustomerOrder.class, daoCO, repositoryCO));

				FormAnswerFieldItemDao daoFA_FII = DaoManager.createDao(connectionSource, OrmFormAnswer.OrmFieldItem.class);
				helper.registerController(new FormAnswerFieldItemController(helper, OrmFormAnswer.class, OrmFormAnswer.OrmFieldItem.class, daoFA_FII));

				FormAnswerDao daoFA = DaoManager.createDao(connectionSource, OrmFormAnswer.class);
				daoFA.registerValidator(new FormAnswerValidator());
				FormAnswerRepository repositoryFA = new FormAnswerRepository(OrmFormAnswer.class, "formAnswers");
				repositoryFA.setConverter(new FormAnswerConverter(helper));
				helper.registerController(new FormAnswerController(helper, OrmFormAnswer.class, daoFA, repositoryFA));

				IncomeCashOrderSpecificationItemDao daoICOrSI = DaoManager.createDao(connectionSource, OrmIncomeCashOrder.OrmSpecificationItem.class);
				helper.registerController(new IncomeCashOrderSpecificationItemController(helper, OrmIncomeCashOrder.class, OrmIncomeCashOrder.OrmSpecificationItem.class, daoICOrSI));

				IncomeCashOrderDao daoICOr = DaoManager.createDao(connectionSource, OrmIncomeCashOrder.class);
				daoICOr.registerValidator(new IncomeCashOrderValidator());
				IncomeCashOrderRepository repositoryICOr = new IncomeCashOrderRepository(OrmIncomeCashOrder.class, "incomeCashOrders");
				repositoryICOr.setConverter(new IncomeCashOrderConverter(helper));
				helper.registerController(new IncomeCashOrderController(helper, OrmIncomeCashOrder.class, daoICOr, repositoryICOr));

				MovementOfProductsProductItemDao daoMoOfProPI = DaoManager.createDao(connectionSource, OrmMovementOfProducts.OrmProductItem.class);
				helper.registerController(new MovementOfProductsProductItemController(helper, OrmMovementOfProducts.class, OrmMovementOfProducts.OrmProductItem.class, daoMoOfProPI));

				MovementOfProductsDao daoMoProO = DaoManager.createDao(connectionSource, OrmMovementOfProducts.class);
				daoMoProO.registerValidator(new MovementOfProductsValidator());
				MovementOfProductsRepository repositoryMoProO = new MovementOfProductsRepository(OrmMovementOfProducts.class, "movementOfProducts");
				repositoryMoProO.setConverter(new MovementOfProductsConverter(helper));
				helper.registerController(new MovementOfProductsController(helper, OrmMovementOfProducts.class, daoMoProO, repositoryMoProO));

				PostingOfProductsProductItemDao daoPoOfProPrI = DaoManager.createDao(connectionSource, OrmPostingOfProducts.OrmProductItem.class);
				helper.registerController(new PostingOfProductsProductItemController(helper, OrmPostingOfProducts.class, OrmPostingOfProducts.OrmProductItem.class, daoPoOfProPrI));

				PostingOfProductsDao daoPoProOf = DaoManager.createDao(connectionSource, OrmPostingOfProducts.class);
				daoPoProOf.registerValidator(new PostingOfProductsValidator());
				PostingOfProductsRepository repositoryPoProOf = new PostingOfProductsRepository(OrmPostingOfProducts.class, "postingOfProducts");
				repositoryPoProOf.setConverter(new PostingOfProductsConverter(helper));
				helper.registerController(new PostingOfProductsController(helper, OrmPostingOfProducts.class, daoPoProOf, repositoryPoProOf));

				ReceiptOfProductsProductItemDao daoReOfProPI = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.OrmProductItem.class);
				helper.registerController(new ReceiptOfProductsProductItemController(helper, OrmReceiptOfProducts.class, OrmReceiptOfProducts.OrmProductItem.class, daoReOfProPI));

				ReceiptOfProductsPackageBarcodeItemDao daoReOfProPBI = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new ReceiptOfProductsPackageBarcodeItemController(helper, OrmReceiptOfProducts.class, OrmReceiptOfProducts.OrmPackageBarcodeItem.class, daoReOfProPBI));

				ReceiptOfProductsDao daoReOfProdu = DaoManager.createDao(connectionSource, OrmReceiptOfProducts.class);
				daoReOfProdu.registerValidator(new ReceiptOfProductsValidator());
				ReceiptOfProductsRepository repositoryReOfProdu = new ReceiptOfProductsRepository(OrmReceiptOfProducts.class, "receiptOfProducts");
				repositoryReOfProdu.setConverter(new ReceiptOfProductsConverter(helper));
				helper.registerController(new ReceiptOfProductsController(helper, OrmReceiptOfProducts.class, daoReOfProdu, repositoryReOfProdu));

				RecountOfProductsProductItemDao daoRecOfProPI = DaoManager.createDao(connectionSource, OrmRecountOfProducts.OrmProductItem.class);
				helper.registerController(new RecountOfProductsProductItemController(helper, OrmRecountOfProducts.class, OrmRecountOfProducts.OrmProductItem.class, daoRecOfProPI));

				RecountOfProductsDao daoRecOfProdu = DaoManager.createDao(connectionSource, OrmRecountOfProducts.class);
				daoRecOfProdu.registerValidator(new RecountOfProductsValidator());
				RecountOfProductsRepository repositoryRecOfProdu = new RecountOfProductsRepository(OrmRecountOfProducts.class, "recountOfProducts");
				repositoryRecOfProdu.setConverter(new RecountOfProductsConverter(helper));
				helper.registerController(new RecountOfProductsController(helper, OrmRecountOfProducts.class, daoRecOfProdu, repositoryRecOfProdu));

				RefundOfProductsProductItemDao daoRefOfProPI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmProductItem.class);
				helper.registerController(new RefundOfProductsProductItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmProductItem.class, daoRefOfProPI));

				RefundOfProductsPackageBarcodeItemDao daoRefOfProPBI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new RefundOfProductsPackageBarcodeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmPackageBarcodeItem.class, daoRefOfProPBI));

				RefundOfProductsGiftCardItemDao daoReOfProGCI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmGiftCardItem.class);
				helper.registerController(new RefundOfProductsGiftCardItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmGiftCardItem.class, daoReOfProGCI));

				RefundOfProductsBonusPointOutcomeDao daoRefOfProBPOI = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmBonusPointOutcomeItem.class);
				helper.registerController(new RefundOfProductsBonusPointOutcomeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmBonusPointOutcomeItem.class, daoRefOfProBPOI));

				RefundOfProductsBonusPointIncomeDao daoRefOfProBPII = DaoManager.createDao(connectionSource, OrmRefundOfProducts.OrmBonusPointIncomeItem.class);
				helper.registerController(new RefundOfProductsBonusPointIncomeItemController(helper, OrmRefundOfProducts.class, OrmRefundOfProducts.OrmBonusPointIncomeItem.class, daoRefOfProBPII));

				RefundOfProductsDao daoRefOfPro = DaoManager.createDao(connectionSource, OrmRefundOfProducts.class);
				daoRefOfPro.registerValidator(new RefundOfProductsValidator());
				RefundOfProductsRepository repositoryRefOfPro = new RefundOfProductsRepository(OrmRefundOfProducts.class, "refundOfProducts");
				repositoryRefOfPro.setConverter(new RefundOfProductsConverter(helper));
				helper.registerController(new RefundOfProductsController(helper, OrmRefundOfProducts.class, daoRefOfPro, repositoryRefOfPro));

				SaleOfProductsBonusPointIncomeItemDao daoSaOfProBPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmBonusPointIncomeItem.class);
				helper.registerController(new SaleOfProductsBonusPointIncomeItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmBonusPointIncomeItem.class, daoSaOfProBPII));

				SaleOfProductsLoyaltyPolicyItemDao daoSaleOfProductsLPI = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmLoyaltyPolicyItem.class);
				helper.registerController(new SaleOfProductsLoyaltyPolicyItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmLoyaltyPolicyItem.class, daoSaleOfProductsLPI));

				SaleOfProductsPrepayItemDao daoSaOfProP_SaPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmPrepayItem.class);
				helper.registerController(new SaleOfProductsPrepayItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmPrepayItem.class, daoSaOfProP_SaPII));

				SaleOfProductsProductItemDao daoSaOfProPII = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmProductItem.class);
				helper.registerController(new SaleOfProductsProductItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmProductItem.class, daoSaOfProPII));

				SaleOfProductsPackageBarcodeItemDao daoSaOfProPBI = DaoManager.createDao(connectionSource, OrmSaleOfProducts.OrmPackageBarcodeItem.class);
				helper.registerController(new SaleOfProductsPackageBarcodeItemController(helper, OrmSaleOfProducts.class, OrmSaleOfProducts.OrmPackageBarcodeItem.class, daoSaOfProPBI));

				SaleOfProductsDao daoSaOfPro = DaoManager.createDao(connectionSource, OrmSaleOfProducts.class);
				daoSaOfPro.registerValidator(new SaleOfProductsValidator());
				SaleOfProductsRepository repositorySaOfPro = new SaleOfProductsRepository(OrmSaleOfProducts.class, "saleOfProducts");
				repositorySaOfPro.setConverter(new SaleOfProductsConverter(helper));
				helper.registerController(new SaleOfProductsController(helper, OrmSaleOfProducts.class, daoSaOfPro, repositorySaOfPro));

				SalesReportBonusPointIncomeItemDao daoSalesReportBPII = DaoManager.createDao(connectionSource, OrmSalesReport.OrmBonusPointIncomeItem.class);
				helper.registerController(new SalesReportBonusPointIncomeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmBonusPointIncomeItem.class, daoSalesReportBPII));

				SalesReportBonusPointOutcomeItemDao daoSalesReportBPOI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmBonusPointOutcomeItem.class);
				helper.registerController(new SalesReportBonusPointOutcomeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmBonusPointOutcomeItem.class, daoSalesReportBPOI));

				SalesReportPaymentItemDao daoSRP = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPaymentItem.class);
				helper.registerController(new SalesReportPaymentItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPaymentItem.class, daoSRP));

				SalesReportPrepayItemDao daoSRPr = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPrepayItem.class);
				helper.registerController(new SalesReportPrepayItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPrepayItem.class, daoSRPr));

				SalesReportProductItemDao daoSRProI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmProductItem.class);
				helper.registerController(new SalesReportProductItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmProductItem.class, daoSRProI));

				SalesReportPackageBarcodeItemDao daoSRPBI = DaoManager.createDao(connectionSource, OrmSalesReport.OrmPackageBarcodeItem.class);
				helper.registerController(new SalesReportPackageBarcodeItemController(helper, OrmSalesReport.class, OrmSalesReport.OrmPackageBarcodeItem.class, daoSRPBI));

				SalesReportDao daoSReport = DaoManager.createDao(connectionSource, OrmSalesReport.class);
				daoSReport.registerValidator(new SalesReportValidator());
				SalesReportRepository repositorySalesReport = new SalesReportRepository(OrmSalesReport.class, "salesReports");
				repositorySalesReport.setConverter(new SalesReportConverter(helper));
				helper.registerController(new SalesReportController(helper, OrmSalesReport.class, daoSReport, repositorySalesReport));

				SettingPricesOfProductsPriceTypeItemDao daoSePOPTII = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.OrmPriceTypeItem.class);
				helper.registerController(new SettingPricesOfProductsPriceTypeItemController(helper, OrmSettingPricesOfProducts.class, OrmSettingPricesOfProducts.OrmPriceTypeItem.class, daoSePOPTII));

				SettingPricesOfProductsProductItemDao daoSePOfProPI = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.OrmProductItem.class);
				helper.registerController(new SettingPricesOfProductsProductItemController(helper, OrmSettingPricesOfProducts.class, OrmSettingPricesOfProducts.OrmProductItem.class, daoSePOfProPI));

				SettingPricesOfProductsDao daoSePOfPro = DaoManager.createDao(connectionSource, OrmSettingPricesOfProducts.class);
				daoSePOfPro.registerValidator(new SettingPricesOfProductsValidator());
				SettingPricesOfProductsRepository repositorySePOfPro = new SettingPricesOfProductsRepository(OrmSettingPricesOfProducts.class, "settingPricesOfProducts");
				repositorySePOfPro.setConverter(new SettingPricesOfProductsConverter(helper));
				helper.registerController(new SettingPricesOfProductsController(helper, OrmSettingPricesOfProducts.class, daoSePOfPro, repositorySePOfPro));

				WriteOffOfProductsProductItemDao daoWrOfProPI = DaoManager.createDao(connectionSource, OrmWriteOffOfProducts.OrmProductItem.class);
				helper.registerController(new WriteOffOfProductsProductItemController(helper, OrmWriteOffOfProducts.class, OrmWriteOffOfProducts.OrmProductItem.class, daoWrOfProPI));

				WriteOffOfProductsDao daoWriOfPr = DaoManager.createDao(connectionSource, OrmWriteOffOfProducts.class);
				daoWriOfPr.registerValidator(new WriteOffOfProductsValidator());
				WriteOffOfProductsRepository repositoryWriOfPr = new WriteOffOfProductsRepository(OrmWriteOffOfProducts.class, "writeOffOfProducts");
				repositoryWriOfPr.setConverter(new WriteOffOfProductsConverter(helper));
				helper.registerController(new WriteOffOfProductsController(helper, OrmWriteOffOfProducts.class, daoWriOfPr, repositoryWriOfPr));

				AssemblyStateDao daoAS = DaoManager.createDao(connectionSource, OrmAssemblyState.class);
				AssemblyStateRepository repositoryAS = new AssemblyStateRepository(OrmAssemblyState.class, "assemblyStates");
				repositoryAS.setConverter(new AssemblyStateConverter(helper));
				helper.registerController(new AssemblyStateController(helper, OrmAssemblyState.class, daoAS, repositoryAS));

				BonusPointDao daoBP = DaoManager.createDao(connectionSource, OrmBonusPoint.class);
				BonusPointRepository repositoryBP = new BonusPointRepository(OrmBonusPoint.class, "bonusPoints");
				repositoryBP.setConverter(new BonusPointConverter(helper));
				helper.registerController(new BonusPointController(helper, OrmBonusPoint.class, daoBP, repositoryBP));

				// Cash register cash also has a null repository. Its currency column is added by
				// the version-4 step of this observer.
				CashRegisterCashDao daoCRC = DaoManager.createDao(connectionSource, OrmCashRegisterCash.class);
				helper.registerController(new CashRegisterCashController(helper, OrmCashRegisterCash.class, daoCRC, null));

				CurrencyRateDao daoCRate = DaoManager.createDao(connectionSource, OrmCurrencyRate.class);
				CurrencyRateRepository repositoryCRate = new CurrencyRateRepository(OrmCurrencyRate.class, "currencyRates");
				repositoryCRate.setConverter(new CurrencyRateConverter(helper));
				helper.registerController(new CurrencyRateController(helper, OrmCurrencyRate.class, daoCRate, repositoryCRate));

				DeliveryStateDao daoDeS = DaoManager.createDao(connectionSource, OrmDeliveryState.class);
				DeliveryStateRepository repositoryDeS = new DeliveryStateRepository(OrmDeliveryState.class, "deliveryStates");
				repositoryDeS.setConverter(new DeliveryStateConverter(helper));
				helper.registerController(new DeliveryStateController(helper, OrmDeliveryState.class, daoDeS, repositoryDeS));

				FiscalOperationDao daoFO = DaoManager.createDao(connectionSource, OrmFiscalOperation.class);
				FiscalOperationRepository repositoryFO = new FiscalOperationRepository(OrmFiscalOperation.class, "fiscalOperations");
				repositoryFO.setConverter(new FiscalOperationConverter(helper));
				helper.registerController(new FiscalOperationController(helper, OrmFiscalOperation.class, daoFO, repositoryFO));

				GiftCardPaymentDao daoGCP = DaoManager.createDao(connectionSource, OrmGiftCardPayment.class);
				GiftCardPaymentRepository repositoryGCP = new GiftCardPaymentRepository(OrmGiftCardPayment.class, "giftCardPayments");
				repositoryGCP.setConverter(new GiftCardPaymentConverter(helper));
				helper.registerController(new GiftCardPaymentController(helper, OrmGiftCardPayment.class, daoGCP, repositoryGCP));

				GiftCardValueDao daoGCV = DaoManager.createDao(connectionSource, OrmGiftCardValue.class);
				GiftCardValueRepository repositoryGCV = new GiftCardValueRepository(OrmGiftCardValue.class, "giftCardValues");
				repositoryGCV.setConverter(new GiftCardValueConverter(helper));
				helper.registerController(new GiftCardValueController(helper, OrmGiftCardValue.class, daoGCV, repositoryGCV));

				ContactInformationDao daoCI = DaoManager.createDao(connectionSource, OrmContactInformation.class);
				daoCI.registerValidator(new ContactInformationValidator());
				ContactInformationRepository repositoryCI = new ContactInformationRepository(OrmContactInformation.class, "contactInformations");
				repositoryCI.setConverter(new ContactInformationConverter(helper));
				helper.registerController(new ContactInformationController(helper, OrmContactInformation.class, daoCI, repositoryCI));

				PartnerSettlementDao daoPS = DaoManager.createDao(connectionSource, OrmPartnerSettlement.class);
				PartnerSettlementRepository repositoryPS = new PartnerSettlementRepository(OrmPartnerSettlement.class, "partnerSettlements");
				repositoryPS.setConverter(new PartnerSettlementConverter(helper));
				helper.registerController(new PartnerSettlementController(helper, OrmPartnerSettlement.class, daoPS, repositoryPS));

				ProductBarcodeDao daoProdB = DaoManager.createDao(connectionSource, OrmProductBarcode.class);
				ProductBarcodeRepository repositoryProdB = new ProductBarcodeRepository(OrmProductBarcode.class, "productBarcodes");
				repositoryProdB.setConverter(new ProductBarcodeConverter(helper));
				helper.registerController(new ProductBarcodeController(helper, OrmProductBarcode.class, daoProdB, repositoryProdB));

				ProductInStockDao daoPInS = DaoManager.createDao(connectionSource, OrmProductInStock.class);
				ProductInStockRepository repositoryPInS = new ProductInStockRepository(OrmProductInStock.class, "productInStocks");
				repositoryPInS.setConverter(new ProductInStockConverter(helper));
				helper.registerController(new ProductInStockController(helper, OrmProductInStock.class, daoPInS, repositoryPInS));

				ProductPriceDao daoPP = DaoManager.createDao(connectionSource, OrmProductPrice.class);
				ProductPriceRepository repositoryPP = new ProductPriceRepository(OrmProductPrice.class, "productPrices");
				repositoryPP.setConverter(new ProductPriceConverter(helper));
				helper.registerController(new ProductPriceController(helper, OrmProductPrice.class, daoPP, repositoryPP));

				SaleDao daoS = DaoManager.createDao(connectionSource, OrmSale.class);
				SaleRepository repositoryS = new SaleRepository(OrmSale.class, "sales");
				repositoryS.setConverter(new SaleConverter(helper));
				helper.registerController(new SaleController(helper, OrmSale.class, daoS, repositoryS));

				SerialNumberInStockDao daoSNS = DaoManager.createDao(connectionSource, OrmSerialNumberInStock.class);
				SerialNumberInStockRepository repositorySNS = new SerialNumberInStockRepository(OrmSerialNumberInStock.class, "serialNumberInStocks");
				repositorySNS.setConverter(new SerialNumberInStockConverter(helper));
				helper.registerController(new SerialNumberInStockController(helper, OrmSerialNumberInStock.class, daoSNS, repositorySNS));

				// Access token DAO for this account. The project interceptor reads tokens through
				// it and the 401 handler clears them through it.
				AccessTokenDao daoAT = DaoManager.createDao(connectionSource, OrmAccessToken.class);
				AccessTokenRepository repositoryAT = new AccessTokenRepository(OrmAccessToken.class, "accessTokens");
				repositoryAT.setConverter(new AccessTokenConverter(helper));
				helper.registerController(new AccessTokenController(helper, OrmAccessToken.class, daoAT, repositoryAT));

				ConstantDao daoConst = DaoManager.createDao(connectionSource, OrmConstant.class);
				ConstantRepository repositoryConst = new ConstantRepository(OrmConstant.class, "constants");
				repositoryConst.setConverter(new ConstantConverter(helper));
				helper.registerController(new ConstantController(helper, OrmConstant.class, daoConst, repositoryConst));

				UserDao daoU = DaoManager.createDao(connectionSource, OrmUser.class);
				UserRepository repositoryU = new UserRepository(OrmUser.class, "users");
				repositoryU.setConverter(new UserConverter(helper));
				helper.registerController(new UserController(helper, OrmUser.class, daoU, repositoryU));

				NumeratorDao daoN = DaoManager.createDao(connectionSource, OrmNumerator.class);
				NumeratorRepository repositoryN = new NumeratorRepository(OrmNumerator.class, "numerators");
				repositoryN.setConverter(new NumeratorConverter(helper));
				helper.registerController(new NumeratorController(helper, OrmNumerator.class, daoN, repositoryN));

				NumeratorSequenceDao daoNS = DaoManager.createDao(connectionSource, OrmNumeratorSequence.class);
				NumeratorSequenceRepository repositoryNS = new NumeratorSequenceRepository(OrmNumeratorSequence.class, "numeratorSequences");
				repositoryNS.setConverter(new NumeratorSequenceConverter(helper));
				helper.registerController(new NumeratorSequenceController(helper, OrmNumeratorSequence.class, daoNS, repositoryNS));

				// Sync job controller with only a DAO, registered only for project databases.
				SyncJobDao daoSyncJob = DaoManager.createDao(connectionSource, OrmSyncJob.class);
				helper.registerController(new SyncJobController(helper, OrmSyncJob.class, daoSyncJob));

				// Product and slot selection items are created through DaoManager and registered
				// with controllers that take no repository.
				ProductSelectionItemDao daoPSI = DaoManager.createDao(connectionSource, ProductSelectionItem.class);
				helper.registerController(new ProductSelectionItemController(helper, ProductSelectionItem.class, daoPSI));

				SlotSelectionItemDao daoSSI = DaoManager.createDao(connectionSource, SlotSelectionItem.class);
				helper.registerController(new SlotSelectionItemController(helper, SlotSelectionItem.class, daoSSI));

				// The product, slot, address, phone number, package barcode and payment item DAOs
				// are built with their constructors, not DaoManager. ORMLite's DaoManager cache
				// therefore does not hold them, and each configure call builds new instances.
				ProductItemDao daoGI = new ProductItemDao(connectionSource, ProductItem.class);
				helper.registerController(new ProductItemController(helper, ProductItem.class, daoGI));

				SlotItemDao daoSLI = new SlotItemDao(connectionSource, SlotItem.class);
				helper.registerController(new SlotItemController(helper, SlotItem.class, daoSLI));

				// The address and phone number item types are the same OrmAddressItem and
				// OrmPhoneNumberItem models whose persisters were passed to initializeApp.
				AddressItemDao daoAI = new AddressItemDao(connectionSource, OrmAddressItem.class);
				helper.registerController(new AddressItemController(helper, OrmAddressItem.class, daoAI));

				PhoneNumberItemDao daoPNI = new PhoneNumberItemDao(connectionSource, OrmPhoneNumberItem.class);
				helper.registerController(new PhoneNumberItemController(helper, OrmPhoneNumberItem.class, daoPNI));

				PackageBarcodeItemDao daoPBI = new PackageBarcodeItemDao(connectionSource, PackageBarcodeItem.class);
				helper.registerController(new PackageBarcodeItemController(helper, PackageBarcodeItem.class, daoPBI));

				PaymentItemDao daoPI = new PaymentItemDao(connectionSource, PaymentItem.class);
				helper.registerController(new PaymentItemController(helper, PaymentItem.class, daoPI));

				// getController returns the controllers registered above for these classes. These
				// calls must come after those registrations, since getController would otherwise
				// have nothing registered for the class.
				helper.getController(OrmUser.class).setSynchronize(true);
				helper.getController(OrmNumerator.class).setSynchronize(true);
				helper.getController(OrmNumeratorSequence.class).setSynchronize(true);
			}

			@Override
			public void onDatabaseOpen(ProjectHelper helper, SQLiteDatabase database) throws SQLException {
				super.onDatabaseOpen(helper, database);

				// The account's access token DAO, captured for both the header lookup and the 401
				// handler.
				final AccessTokenDao dao = helper.getDao(OrmAccessToken.class);

				List<Interceptor> interceptors = new ArrayList<>();
				// Adds up to two headers before sending: x-tenant-client, from the platform
				// account's tenant client, and x-access-token, from this database's token. It then
				// watches the response for 401.
				interceptors.add(chain -> {
					Request originalRequest = chain.request();

					try {
						// The tenant client header comes from the platform helper's current
						// account, not from this project helper's account. openAccount sets the
						// platform account before opening the project helper so that both refer to
						// the same account.
						PlatformHelper platformHelper = PlatformHelper.instance();
						Request.Builder builder = originalRequest.newBuilder();

						OrmTenantAccount account = (OrmTenantAccount) platformHelper.getAccount();
						if (account != null) {
							OrmTenantClient tenantClient = account.getTenantClient();
							if (tenantClient != null) {
								// OrmHelper.extractStringId converts the tenant client to the
								// string sent in the header.
								builder.addHeader("x-tenant-client", OrmHelper.extractStringId(tenantClient));
							}
						}

						// Unlike the platform interceptor, this lookup takes no user, and the
						// header is added only for a non-null, non-empty token. An empty token
						// string therefore sends no x-access-token header.
						OrmAccessToken accessToken = dao.fetchAccessToken();
						if (accessToken != null && accessToken.getToken() != null && !accessToken.getToken().isEmpty()) {
							builder.addHeader("x-access-token", accessToken.getToken());
						}

						// Reassigning originalRequest makes the single proceed call below send the
						// modified copy. If the lookup throws, the builder is discarded and the
						// unchanged request is sent instead.
						originalRequest = builder.build();
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// Sent exactly once, whether or not the header lookup failed.
					Response response = chain.proceed(originalRequest);

					// An unauthorized answer drops the stored tokens and closes the current account
					if (!response.isSuccessful() && response.code() == 401) {
						// The cleanup is posted to the platform handler and runs later; this
						// interceptor returns the 401 response without waiting for it.
						ElderenPlatform.instance().getHandler().post(() -> {
							try {
								// Tokens are cleared before the account check below, so they are
								// removed even when the account has changed by the time the posted
								// task runs.
								dao.clearUserAccessTokens(null);
								// The account is closed only if this helper's account is still
								// the current platform account when the posted task runs. Any
								// failure here is only logged, and the 401 response has already
								// gone back to the caller.
								OrmTenantAccount requestAccount = (OrmTenantAccount) helper.getAccount();
								if (requestAccount != null && requestAccount.equals(PlatformHelper.instance().getAccount())) {
									// closeAccount stops sync, clears tokens again, closes the
									// helper, resets the platform account and posts
									// OnAccountClosed, which the subscriber at the end of this
									// class answers by opening the account list.
									NatiwatorApp.this.closeAccount(helper, requestAccount);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					}

					return response;
				});

				// Persistent cookie store tied to this project helper, shared by every adapter of
				// this account.
				CookieManager cookieManager = new CookieManager(new PersistentCookieStore(helper), CookiePolicy.ACCEPT_ALL);

				// Base URL is chosen per repository from this helper's account. A null or empty
				// tenant_server_url falls back to the platform tenant URL. For example, an account
				// with an empty tenant_server_url ends up with the platform tenant URL followed by
				// "/api/". Repositories of the same account always get the same base URL.
				for (ModelController controller : helper.getControllerList()) {
					ModelRepository repository = (ModelRepository) controller.getRepository();
					if (repository != null) {
						OrmTenantAccount account = (OrmTenantAccount) helper.getAccount();
						String tenantServerUrl = account != null ? account.getTenantServerUrl() : null;
						if (tenantServerUrl == null || tenantServerUrl.isEmpty()) {
							tenantServerUrl = ElderenPlatform.instance().getTenantUrl();
						}

						String url = tenantServerUrl + "/api/";

						RestAdapter adapter = new RestAdapter(helper, url, cookieManager, interceptors);
						adapter.setContract(repository.createContract());
						repository.setAdapter(adapter);
					}
				}

				// Fetches the file controller, whose repository onDatabaseOpen has just given an
				// adapter in the loop above; the downloader below depends on that order.
				FileController controller = helper.getController(OrmFile.class);

				// Built with the application context, so the image loader does not hold on to an
				// activity.
				Picasso.Builder builder = new Picasso.Builder(NatiwatorApp.this.getApplicationContext());
				// Image downloads use the file repository adapter's HTTP client, which was built
				// in the loop above with the shared cookie manager and interceptors.
				builder.downloader(new OkHttp3Downloader(controller.getRepository().getRestAdapter().getClient()));
				// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap
				// memory at the cost of transparency.
				builder.defaultBitmapConfig(Bitmap.Config.RGB_565);
				builder.loggingEnabled(false);
				builder.indicatorsEnabled(false);
				// Replaces the platform's Picasso instance on each project open, so images are
				// loaded with the most recently opened account's client.
				ElderenPlatform.instance().setPicasso(builder.build());
			}

			@Override
			public void onDatabaseUpgrade(ProjectHelper helper, SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
				if (oldVersion <= 2) {
					ModelDao<?> dao;
					for (ModelController controller : helper.getControllerList()) {
						dao = controller.getDao();
						// Only DAOs whose data class extends OrmDocument get the responsible type
						// and id columns.
						if (dao != null && OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();

							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "responsible_type")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_type` VARCHAR;", tableInfo.getTableName()));
							}

							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "responsible_id")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `responsible_id` VARCHAR;", tableInfo.getTableName()));
							}
						}
					}
				}

				// Adds currency to the cash register cash table. This DAO is registered only in
				// the project configure step.
				if (oldVersion <= 4) {
					CashRegisterCashDao cashRegisterCashDao = helper.getDao(OrmCashRegisterCash.class);
					TableInfo<OrmCashRegisterCash, UUID> cashRegisterCashTableInfo = cashRegisterCashDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, cashRegisterCashTableInfo.getTableName(), "currency")) {
						cashRegisterCashDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `currency` VARCHAR;", cashRegisterCashTableInfo.getTableName()));
					}
				}

				// Adds the employee prefix at version 5 here, where the platform observer does it
				// at version 4.
				if (oldVersion <= 5) {
					EmployeeDao employeeDao = helper.getDao(OrmEmployee.class);
					TableInfo<OrmEmployee, UUID> employeeTableInfo = employeeDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, employeeTableInfo.getTableName(), "prefix")) {
						employeeDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `prefix` VARCHAR;", employeeTableInfo.getTableName()));
					}
				}

				// Creates the gift card kind table and adds the same product, product kind, check
				// product item and fiscal operation columns as the platform step 6.
				if (oldVersion <= 6) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmGiftCardKind.class);

					ProductDao productDao = helper.getDao(OrmProduct.class);
					TableInfo<OrmProduct, UUID> productTableInfo = productDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, productTableInfo.getTableName(), "gift_card_kind")) {
						productDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `gift_card_kind` VARCHAR;", productTableInfo.getTableName()));
					}

					if (!helper.getDatabaseHelper().isColumnExists(database, productTableInfo.getTableName(), "taxation_type")) {
						productDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", productTableInfo.getTableName()));
					}

					ProductKindDao productKindDao = helper.getDao(OrmProductKind.class);
					TableInfo<OrmProductKind, UUID> productKindTableInfo = productKindDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, productKindTableInfo.getTableName(), "taxation_type")) {
						productKindDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", productKindTableInfo.getTableName()));
					}

					CheckProductItemDao checkProductItemDao = helper.getDao(OrmCheck.OrmProductItem.class);
					TableInfo<OrmCheck.OrmProductItem, UUID> checkProductItemTableInfo = checkProductItemDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, checkProductItemTableInfo.getTableName(), "taxation_type")) {
						checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", checkProductItemTableInfo.getTableName()));
					}

					FiscalOperationDao fiscalOperationDao = helper.getDao(OrmFiscalOperation.class);
					TableInfo<OrmFiscalOperation, UUID> fiscalOperationTableInfo = fiscalOperationDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, fiscalOperationTableInfo.getTableName(), "taxation_type")) {
						fiscalOperationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `taxation_type` VARCHAR;", fiscalOperationTableInfo.getTableName()));
					}
				}

				// Adds imc_params and info_check_result to check package barcode items.
				if (oldVersion <= 7) {
					CheckPackageBarcodeItemDao checkPackageBarcodeItemDao = helper.getDao(OrmCheck.OrmPackageBarcodeItem.class);
					TableInfo<OrmCheck.OrmPackageBarcodeItem, UUID> checkPackageBarcodeItemTableInfo = checkPackageBarcodeItemDao.getTableInfo();
					if (!helper.getDatabaseHelper().isColumnExists(database, checkPackageBarcodeItemTableInfo.getTableName(), "imc_params")) {
						checkPackageBarcodeItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `imc_params` VARCHAR;", checkPackageBarcodeItemTableInfo.getTableName()));
					}

					if (!helper.getDatabaseHelper().isColumnExists(database, checkPackageBarcodeItemTableInfo.getTableName(), "info_check_result")) {
						checkPackageBarcodeItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `info_check_result` VARCHAR;", checkPackageBarcodeItemTableInfo.getTableName()));
					}
				}

				// VAT flags for organizations, and amount_include_vat for the document tables,
				// with existing rows defaulting to 0.
				if (oldVersion <= 8) {
					OrganizationDao organizationDao = helper.getDao(OrmOrganization.class);
					if (organizationDao != null) {
						TableInfo<OrmOrganization, UUID> organizationTableInfo = organizationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, organizationTableInfo.getTableName(), "use_vat")) {
							organizationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `use_vat` BOOLEAN DEFAULT 0;", organizationTableInfo.getTableName()));
						}

						if (!helper.getDatabaseHelper().isColumnExists(database, organizationTableInfo.getTableName(), "amount_include_vat")) {
							organizationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", organizationTableInfo.getTableName()));
						}
					}

					CheckDao checkDao = helper.getDao(OrmCheck.class);
					if (checkDao != null) {
						TableInfo<OrmCheck, UUID> checkTableInfo = checkDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkTableInfo.getTableName(), "amount_include_vat")) {
							checkDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", checkTableInfo.getTableName()));
						}
					}

					CustomerOrderDao customerOrderDao = helper.getDao(OrmCustomerOrder.class);
					if (customerOrderDao != null) {
						// The customer order table is created before its table info is used, so
						// the ALTER TABLE below targets a table that exists even in a database
						// that never had one.
						TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.class);
						TableInfo<OrmCustomerOrder, UUID> customerOrderTableInfo = customerOrderDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderTableInfo.getTableName(), "amount_include_vat")) {
							customerOrderDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", customerOrderTableInfo.getTableName()));
						}
					}

					ReceiptOfProductsDao receiptOfProductsDao = helper.getDao(OrmReceiptOfProducts.class);
					if (receiptOfProductsDao != null) {
						TableInfo<OrmReceiptOfProducts, UUID> receiptOfProductsTableInfo = receiptOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, receiptOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							receiptOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", receiptOfProductsTableInfo.getTableName()));
						}
					}

					RefundOfProductsDao refundOfProductsDao = helper.getDao(OrmRefundOfProducts.class);
					if (refundOfProductsDao != null) {
						TableInfo<OrmRefundOfProducts, UUID> refundOfProductsTableInfo = refundOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, refundOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							refundOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", refundOfProductsTableInfo.getTableName()));
						}
					}

					SaleOfProductsDao saleOfProductsDao = helper.getDao(OrmSaleOfProducts.class);
					if (saleOfProductsDao != null) {
						TableInfo<OrmSaleOfProducts, UUID> saleOfProductsTableInfo = saleOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsTableInfo.getTableName(), "amount_include_vat")) {
							saleOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", saleOfProductsTableInfo.getTableName()));
						}
					}

					SalesReportDao salesReportDao = helper.getDao(OrmSalesReport.class);
					if (salesReportDao != null) {
						TableInfo<OrmSalesReport, UUID> salesReportTableInfo = salesReportDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, salesReportTableInfo.getTableName(), "amount_include_vat")) {
							salesReportDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `amount_include_vat` BOOLEAN DEFAULT 0;", salesReportTableInfo.getTableName()));
						}
					}
				}

				// Contact migration as in the platform step 9: copy from each old table that
				// exists, then drop both old tables.
				if (oldVersion <= 9) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmContactInformation.class);

					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);

					if (helper.getDatabaseHelper().isTableExists(database, "partner_contact")) {
						contactInformationDao.executeRaw("INSERT INTO 'contact_information' ( id, period, owner_type, owner_id, kind, type, view ) SELECT id, period, 'OrmPartnerContact', partner, kind, type, view FROM 'partner_contact';");
					}

					if (helper.getDatabaseHelper().isTableExists(database, "organization_contact")) {
						contactInformationDao.executeRaw("INSERT INTO 'contact_information' ( id, period, owner_type, owner_id, kind, type, view ) SELECT id, period, 'OrmOrganization', organization, kind, type, view FROM 'organization_contact';");
					}

					database.execSQL("DROP TABLE IF EXISTS 'partner_contact';");
					database.execSQL("DROP TABLE IF EXISTS 'organization_contact';");
				}

				if (oldVersion <= 10) {
					SaleDao saleDao = helper.getDao(OrmSale.class);
					if (saleDao != null) {
						TableInfo<OrmSale, UUID> saleTableInfo = saleDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleTableInfo.getTableName(), "warehouse")) {
							saleDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `warehouse` VARCHAR;", saleTableInfo.getTableName()));
						}
					}
				}

				// Creates the customer order tables, drops the old order_of_products tables, and
				// adds customer_order with a one-time copy from the old order column on checks and
				// product items.
				if (oldVersion <= 11) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmProductItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmBonusPointIncomeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					database.execSQL("DROP TABLE IF EXISTS 'order_of_products';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.product_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.prepay_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.loyalty_policy_item';");
					database.execSQL("DROP TABLE IF EXISTS 'order_of_products.bonus_point_income_item';");

					CheckDao checkDao = helper.getDao(OrmCheck.class);
					if (checkDao != null) {
						TableInfo<OrmCheck, UUID> checkTableInfo = checkDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkTableInfo.getTableName(), "customer_order")) {
							checkDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", checkTableInfo.getTableName()));
							checkDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `orderOfProducts`;", checkTableInfo.getTableName()));
						}
					}

					CheckProductItemDao checkProductItemDao = helper.getDao(OrmCheck.OrmProductItem.class);
					if (checkDao != null) {
						TableInfo<OrmCheck.OrmProductItem, UUID> checkProductItemTableInfo = checkProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, checkProductItemTableInfo.getTableName(), "customer_order")) {
							checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", checkProductItemTableInfo.getTableName()));
							checkProductItemDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `order_of_products`;", checkProductItemTableInfo.getTableName()));
						}
					}

					SalesReportProductItemDao salesReportProductItemDao = helper.getDao(OrmSalesReport.OrmProductItem.class);
					if (checkDao != null) {
						TableInfo<OrmSalesReport.OrmProductItem, UUID> salesReportProductItemTableInfo = salesReportProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, salesReportProductItemTableInfo.getTableName(), "customer_order")) {
							salesReportProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `customer_order` VARCHAR;", salesReportProductItemTableInfo.getTableName()));
							salesReportProductItemDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `customer_order` = `order_of_products`;", salesReportProductItemTableInfo.getTableName()));
						}
					}
				}

				// search_view is built from view with spaces removed, once, when the column is
				// added.
				if (oldVersion <= 12) {
					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
					if (contactInformationDao != null) {
						TableInfo<OrmContactInformation, UUID> contactInformationTableInfo = contactInformationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "search_view")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `search_view` VARCHAR;", contactInformationTableInfo.getTableName()));
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "UPDATE `%s` SET `search_view` = REPLACE(`view`, ' ', '');", contactInformationTableInfo.getTableName()));
						}
					}
				}

				// Adds template_file to layout templates, which this project observer does
				// register.
				if (oldVersion <= 13) {
					LayoutTemplateDao layoutTemplateDao = helper.getDao(OrmLayoutTemplate.class);
					if (layoutTemplateDao != null) {
						TableInfo<OrmLayoutTemplate, UUID> layoutTemplateTableInfo = layoutTemplateDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, layoutTemplateTableInfo.getTableName(), "template_file")) {
							layoutTemplateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `template_file` VARCHAR;", layoutTemplateTableInfo.getTableName()));
						}
					}
				}

				// Ensures the customer order tables exist for databases starting at versions 12 to
				// 14, and adds currency to write-offs.
				if (oldVersion <= 14) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmProductItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmBonusPointIncomeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					WriteOffOfProductsDao writeOffOfProductsDao = helper.getDao(OrmWriteOffOfProducts.class);
					if (writeOffOfProductsDao != null) {
						TableInfo<OrmWriteOffOfProducts, UUID> writeOffOfProductsTableInfo = writeOffOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, writeOffOfProductsTableInfo.getTableName(), "currency")) {
							writeOffOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `currency` VARCHAR;", writeOffOfProductsTableInfo.getTableName()));
						}
					}
				}

				// Creates the package barcode, series and check package barcode item tables, then
				// adds series to the thirteen tables listed below.
				if (oldVersion <= 21) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductPackageBarcode.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductSeries.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCheck.OrmPackageBarcodeItem.class);

					Class[] classes = new Class[]{
						OrmCheck.OrmProductItem.class,
						OrmCustomerOrder.OrmProductItem.class,
						OrmMovementOfProducts.OrmProductItem.class,
						OrmPostingOfProducts.OrmProductItem.class,
						OrmReceiptOfProducts.OrmProductItem.class,
						OrmRecountOfProducts.OrmProductItem.class,
						OrmRefundOfProducts.OrmProductItem.class,
						OrmSaleOfProducts.OrmProductItem.class,
						OrmSalesReport.OrmProductItem.class,
						OrmWriteOffOfProducts.OrmProductItem.class,
						OrmProductBarcode.class,
						OrmProductInStock.class,
						OrmSerialNumberInStock.class
					};

					for (Class clazz : classes) {
						ModelDao<?> dao = (ModelDao<?>) helper.getDao(clazz);
						if (dao != null) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();
							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "series")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `series` VARCHAR;", tableInfo.getTableName()));
							}
						}
					}
				}

				// Creates package barcode item tables for receipts, refunds, sales of products and
				// sales reports.
				if (oldVersion <= 22) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmReceiptOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmRefundOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPackageBarcodeItem.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSalesReport.OrmPackageBarcodeItem.class);
				}

				// Adds the barcode type column with its default.
				if (oldVersion <= 23) {
					ProductBarcodeDao productBarcodeDao = helper.getDao(OrmProductBarcode.class);
					if (productBarcodeDao != null) {
						TableInfo<OrmProductBarcode, UUID> productBarcodeTableInfo = productBarcodeDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, productBarcodeTableInfo.getTableName(), "type")) {
							productBarcodeDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `type` VARCHAR DEFAULT 'barcode_types.ean13';", productBarcodeTableInfo.getTableName()));
						}
					}
				}

				// Creates warehouse slot tables, adds use_storage_option, and adds slot and author
				// to assembly states.
				if (oldVersion <= 24) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmWarehouseSlot.class);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmProductWarehouseSlot.class);

					WarehouseDao warehouseDao = helper.getDao(OrmWarehouse.class);
					if (warehouseDao != null) {
						TableInfo<OrmWarehouse, UUID> warehouseTableInfo = warehouseDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, warehouseTableInfo.getTableName(), "use_storage_option")) {
							warehouseDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `use_storage_option` VARCHAR DEFAULT 'warehouse_storage_use_options.not_used';", warehouseTableInfo.getTableName()));
						}
					}

					AssemblyStateDao assemblyStateDao = helper.getDao(OrmAssemblyState.class);
					if (assemblyStateDao != null) {
						TableInfo<OrmAssemblyState, UUID> assemblyStateTableInfo = assemblyStateDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, assemblyStateTableInfo.getTableName(), "slot")) {
							assemblyStateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `slot` VARCHAR;", assemblyStateTableInfo.getTableName()));
						}

						if (!helper.getDatabaseHelper().isColumnExists(database, assemblyStateTableInfo.getTableName(), "author")) {
							assemblyStateDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `author` VARCHAR;", assemblyStateTableInfo.getTableName()));
						}
					}
				}

				// Removes the partner settlement sync time keys from this account's preferences,
				// then passes 30 days to the partner settlement DAO.
				if (oldVersion <= 25) {
					SharedPreferences.Editor editor = helper.getPreferences().edit();

					PartnerSettlementRepository partnerSettlementRepository = helper.getRepository(OrmPartnerSettlement.class);
					if (partnerSettlementRepository != null) {
						editor.remove(partnerSettlementRepository.getClassName() + ".lastFullSyncAt");
						editor.remove(partnerSettlementRepository.getClassName() + ".lastSyncAt");
					}
					editor.apply();

					PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
					if (partnerSettlementDao != null) {
						partnerSettlementDao.setNumberOfDaysOfStorageRecordsByOwner(helper, 30);
					}
				}

				// Adds raw_id to every register table and removes each register repository's sync
				// time keys, written with a single apply.
				if (oldVersion <= 26) {
					SharedPreferences.Editor editor = helper.getPreferences().edit();

					for (ModelController controller : helper.getControllerList()) {
						ModelDao dao = controller.getDao();
						if (dao != null && OrmRegister.class.isAssignableFrom(dao.getDataClass())) {
							TableInfo<?, ?> tableInfo = dao.getTableInfo();
							if (!helper.getDatabaseHelper().isColumnExists(database, tableInfo.getTableName(), "raw_id")) {
								dao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `raw_id` VARCHAR;", tableInfo.getTableName()));
							}

							//noinspection unchecked
							RegisterRepository repository = (RegisterRepository) controller.getRepository();
							if (repository != null) {
								editor.remove(repository.getClassName() + ".lastFullSyncAt");
								editor.remove(repository.getClassName() + ".lastSyncAt");
							}
						}
					}
					editor.apply();
				}

				// Beyond the contact detail columns, this step adds delivery_address and
				// detail_delivery_address to customer orders and sales of products. The platform
				// step 27 does not add those two.
				if (oldVersion <= 27) {
					ContactInformationDao contactInformationDao = helper.getDao(OrmContactInformation.class);
					if (contactInformationDao != null) {
						TableInfo<OrmContactInformation, UUID> contactInformationTableInfo = contactInformationDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "detail_address")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_address` VARCHAR;", contactInformationTableInfo.getTableName()));
						}
						if (!helper.getDatabaseHelper().isColumnExists(database, contactInformationTableInfo.getTableName(), "detail_phone_number")) {
							contactInformationDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_phone_number` VARCHAR;", contactInformationTableInfo.getTableName()));
						}
					}

					CustomerOrderDao customerOrderDao = helper.getDao(OrmCustomerOrder.class);
					if (customerOrderDao != null) {
						TableInfo<OrmCustomerOrder, UUID> customerOrderTableInfo = customerOrderDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderTableInfo.getTableName(), "delivery_address")) {
							customerOrderDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `delivery_address` VARCHAR;", customerOrderTableInfo.getTableName()));
						}
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderTableInfo.getTableName(), "detail_delivery_address")) {
							customerOrderDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_delivery_address` VARCHAR;", customerOrderTableInfo.getTableName()));
						}
					}

					SaleOfProductsDao saleOfProductsDao = helper.getDao(OrmSaleOfProducts.class);
					if (saleOfProductsDao != null) {
						TableInfo<OrmSaleOfProducts, UUID> saleOfProductsTableInfo = saleOfProductsDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsTableInfo.getTableName(), "delivery_address")) {
							saleOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `delivery_address` VARCHAR;", saleOfProductsTableInfo.getTableName()));
						}
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsTableInfo.getTableName(), "detail_delivery_address")) {
							saleOfProductsDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `detail_delivery_address` VARCHAR;", saleOfProductsTableInfo.getTableName()));
						}
					}
				}

				// Creates the specification item table and adds organization to customer order and
				// sale product items.
				if (oldVersion <= 28) {
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmIncomeCashOrder.OrmSpecificationItem.class);

					CustomerOrderProductItemDao customerOrderProductItemDao = helper.getDao(OrmCustomerOrder.OrmProductItem.class);
					if (customerOrderProductItemDao != null) {
						TableInfo<OrmCustomerOrder.OrmProductItem, UUID> customerOrderProductItemTableInfo = customerOrderProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, customerOrderProductItemTableInfo.getTableName(), "organization")) {
							customerOrderProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `organization` VARCHAR;", customerOrderProductItemTableInfo.getTableName()));
						}
					}

					SaleOfProductsProductItemDao saleOfProductsProductItemDao = helper.getDao(OrmSaleOfProducts.OrmProductItem.class);
					if (saleOfProductsProductItemDao != null) {
						TableInfo<OrmSaleOfProducts.OrmProductItem, UUID> saleOfProductsProductItemTableInfo = saleOfProductsProductItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, saleOfProductsProductItemTableInfo.getTableName(), "organization")) {
							saleOfProductsProductItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `organization` VARCHAR;", saleOfProductsProductItemTableInfo.getTableName()));
						}
					}
				}

				// Adds vat_rate to income cash order specification items.
				if (oldVersion <= 29) {
					IncomeCashOrderSpecificationItemDao incomeCashOrderSpecificationItemDao = helper.getDao(OrmIncomeCashOrder.OrmSpecificationItem.class);
					if (incomeCashOrderSpecificationItemDao != null) {
						TableInfo<OrmIncomeCashOrder.OrmSpecificationItem, UUID> incomeCashOrderSpecificationItemTableInfo = incomeCashOrderSpecificationItemDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, incomeCashOrderSpecificationItemTableInfo.getTableName(), "vat_rate")) {
							incomeCashOrderSpecificationItemDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `vat_rate` VARCHAR;", incomeCashOrderSpecificationItemTableInfo.getTableName()));
						}
					}
				}

				// Drops and recreates both prepay item tables, discarding their rows.
				if (oldVersion <= 31) {
					TableUtils.dropTable(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class, true);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmCustomerOrder.OrmPrepayItem.class);

					TableUtils.dropTable(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPrepayItem.class, true);
					TableUtils.createTableIfNotExists(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmPrepayItem.class);
				}

				// Adds owner_name to partner settlements.
				if (oldVersion <= 32) {
					PartnerSettlementDao partnerSettlementDao = helper.getDao(OrmPartnerSettlement.class);
					if (partnerSettlementDao != null) {
						TableInfo<OrmPartnerSettlement, UUID> partnerSettlementTableInfo = partnerSettlementDao.getTableInfo();
						if (!helper.getDatabaseHelper().isColumnExists(database, partnerSettlementTableInfo.getTableName(), "owner_name")) {
							partnerSettlementDao.executeRaw(String.format(Locale.getDefault(), "ALTER TABLE `%s` ADD COLUMN `owner_name` VARCHAR;", partnerSettlementTableInfo.getTableName()));
						}
					}
				}
			}

			@Override
			public int getDatabaseVersion(ProjectHelper helper) {
				// Project schema version; the upgrade steps above are keyed to versions below it.
				return 33;
			}
		});

		// First access to the platform helper, made only after both observers and the persisters
		// are in place.
		PlatformHelper.instance();

		// JobManager.create must run before any JobManager.instance() call in the account methods;
		// the library throws from instance() when create has not been called.
		JobManager.create(context);
		// No sync job runs after start-up until startAccount is called for an account.
		SyncJob.stopSyncJob();
	}


    @Override
    public ProjectHelper openAccount(OrmTenantAccount tenantAccount) throws Exception {

        // Closing first ensures at most one project helper is open when the new one is created.
        ProjectHelper.closeHelper();
        // The platform account is set before the helper opens, because the project interceptor
        // reads PlatformHelper.instance().getAccount() for its tenant header.
        PlatformHelper.instance().setAccount(tenantAccount);

        ProjectHelper projectHelper = ProjectHelper.openHelper(getApplicationContext(), tenantAccount);
        // Registering before posting means the new helper can receive OnAccountOpened itself,
        // along with any other subscribers.
        ElderenPlatform.instance().getEventBus().register(projectHelper);
        ElderenPlatform.instance().getEventBus().post(new OnAccountOpened(projectHelper, tenantAccount));

        // Removes the last registered job creator, if any, and stops the sync job. This keeps sync
        // off between opening an account and starting it.
        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        return projectHelper;

    }

    @Override
    public void startAccount(ProjectHelper projectHelper) throws Exception {
        ElderenPlatform.instance().getEventBus().post(new OnAccountStarted(projectHelper, projectHelper.getAccount()));

        // A new creator each time; the field now refers to it, so the later removals unregister
        // this one.
        syncJobCreator = new SyncJobCreator();
        JobManager.instance().addJobCreator( syncJobCreator );
        SyncJob.startSyncJob();

    }

    @Override
    public void closeAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception {

        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        // A null helper skips the token cleanup; the helper is still closed and the event still
        // posted.
        if (projectHelper!=null)
        {
            final AccessTokenDao dao = projectHelper.getDao(OrmAccessToken.class);
            // A database failure while clearing tokens is only logged, so the close continues.
            try { dao.clearUserAccessTokens( null ); } catch (SQLException e) { e.printStackTrace(); }
        }

        // Closes whatever project helper is open, even when the helper passed in is null.
        ProjectHelper.closeHelper();

        // Reads the account from the helper object after closing it. The platform account stays
        // set when there is no helper, or when its account differs from the one being closed.
        if (projectHelper!=null && projectHelper.getAccount()!=null && projectHelper.getAccount().equals( tenantAccount ))
            PlatformHelper.instance().setAccount(null);

        // Posted in every case, including when tenantAccount is null. The subscriber below sends
        // the user to the account list.
        ElderenPlatform.instance().getEventBus().post(new OnAccountClosed(tenantAccount));

    }


    @Override
    public void dropAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception {

        // The helper is closed only when it belongs to the account being dropped. Otherwise an
        // unrelated open account stays open.
        if (projectHelper!=null && projectHelper.getAccount()!=null && projectHelper.getAccount().equals( tenantAccount ))
        {
            ProjectHelper.closeHelper();
            PlatformHelper.instance().setAccount(null);
        }

        // A null account returns here, after the helper check, without stopping sync or posting an
        // event.
        if (tenantAccount==null) return;

        // Removes the job creator and stops sync before the database file is deleted.
        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        // Remove the account's database and its preferences
        deleteDatabase(tenantAccount.getDatabaseFilename());
        // The preferences file shares the database filename.
        getSharedPreferences(tenantAccount.getDatabaseFilename(), MODE_PRIVATE ).edit().clear().apply();

        // Uses the platform helper's DAO, registered in the platform configure step, because
        // tenant accounts live in the platform database.
        TenantAccountDao tenantAccountDao = PlatformHelper.instance().getDao(OrmTenantAccount.class);
        // Deleting the row last leaves the account listed until its files are gone.
        tenantAccountDao.delete(tenantAccount);

        // Posted only for a non-null account; the subscriber below opens the account list.
        ElderenPlatform.instance().getEventBus().post(new OnAccountDropped(tenantAccount));

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        ProjectHelper.unregisterObservers();
        PlatformHelper.unregisterObservers();
    }

    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {

        AppCompatActivity appCompatActivity = ElderenPlatform.instance().getCurrentActivity();
        if (appCompatActivity instanceof PlatformActivity) return;
        if (appCompatActivity != null) appCompatActivity.finish();
        Intent intent = new Intent(getApplicationContext(), TenantAccountListActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Subscribe
    public void OnAccountDropped(OnAccountDropped event) {

        AppCompatActivity appCompatActivity = ElderenPlatform.instance().getCurrentActivity();
        if (appCompatActivity instanceof PlatformActivity) return;
        if (appCompatActivity != null) appCompatActivity.finish();
        Intent intent = new Intent(getApplicationContext(), TenantAccountListActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }
}
