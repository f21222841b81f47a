/*
 * Hooks the trade-agent application into the shared database lifecycle by registering a
 * ProjectHelper observer in onCreate. When the database is configured, the observer registers the
 * print-template controller and the order and sale validators, turns on synchronization for a
 * fixed set of models, and allows three document types to be created and edited. When the database
 * is opened it sets up preferences and equipment drivers, and when it is upgraded it migrates
 * older schemas. Event-bus handlers react to account start and close, and onTerminate shuts the
 * helpers down.
 */
package com.elderen.tradeagent;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.EmulatorCashRegister;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import com.elderen.tradeagent.core.controllers.PrintTemplateController;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.database.validators.CustomerOrderValidator;
import com.elderen.tradeagent.core.database.validators.SaleOfProductsValidator;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.equipment.UniversalAtolCashRegister;
import com.elderen.tradeagent.equipment.UniversalAtolCashRegisterService;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.activities.MainActivity;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NatiwatorZakazyApp extends NatiwatorApp {
    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationContext();

        // Nothing else happens in onCreate, so all database-dependent setup runs later, through
        // these callbacks, each of which receives the ProjectHelper and the raw SQLiteDatabase.
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            // Creation does no table work here; schema changes for existing installs happen in
            // onDatabaseUpgrade.
            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase database)
                    throws SQLException {
            }

            // Reports schema version 3. The thresholds in onDatabaseUpgrade are compared only with
            // the oldVersion passed in, not with this constant.
            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                return 3;
            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase database)
                    throws SQLException {
                // The DAO is built directly through ORMLite's DaoManager on the project connection
                // source because the controller takes it as a constructor argument. Once
                // registered, onDatabaseUpgrade fetches it with projectHelper.getDao and still
                // checks for null.
                PrintTemplateDao printTemplateDao = DaoManager.createDao(
                        projectHelper.getDatabaseHelper().getConnectionSource(),
                        OrmPrintTemplate.class);
                projectHelper.registerController(
                        new PrintTemplateController(projectHelper, OrmPrintTemplate.class,
                                printTemplateDao));

                // Validators are attached to the existing DAOs of customer orders and product
                // sales. getController must return a controller for these classes, or the chained
                // calls fail before the remaining configuration runs.
                projectHelper
                        .getController(OrmCustomerOrder.class)
                        .getDao()
                        .registerValidator(new CustomerOrderValidator());
                projectHelper
                        .getController(OrmSaleOfProducts.class)
                        .getDao()
                        .registerValidator(new SaleOfProductsValidator());

                // Each listed model's controller is flagged for synchronization. Catalogs and
                // OrmFile come first, then the four document types, then constants and registers.
                // A model missing from this list keeps whatever default its controller has.
                projectHelper.getController(OrmCashBox.class).setSynchronize(true);
                projectHelper.getController(OrmCashRegister.class).setSynchronize(true);
                projectHelper.getController(OrmCashRegisterDistribution.class)
                        .setSynchronize(true);
                projectHelper.getController(OrmContactKind.class).setSynchronize(true);
                projectHelper.getController(OrmCurrency.class).setSynchronize(true);
                projectHelper.getController(OrmEmployee.class).setSynchronize(true);
                projectHelper.getController(OrmOrganization.class).setSynchronize(true);
                projectHelper.getController(OrmPartner.class).setSynchronize(true);
                projectHelper.getController(OrmPartnerContract.class).setSynchronize(true);
                projectHelper.getController(OrmPriceType.class).setSynchronize(true);
                projectHelper.getController(OrmProduct.class).setSynchronize(true);
                projectHelper.getController(OrmProductFeature.class).setSynchronize(true);
                projectHelper.getController(OrmProductKind.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnit.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnitPackageSet.class)
                        .setSynchronize(true);
                projectHelper.getController(OrmGiftCardKind.class).setSynchronize(true);
                projectHelper.getController(OrmSerialNumber.class).setSynchronize(true);
                projectHelper.getController(OrmWarehouse.class).setSynchronize(true);
                projectHelper.getController(OrmFile.class).setSynchronize(true);

                // Cash register shifts are synchronized, but unlike the next three documents they
                // are not given create or edit rights below.
                projectHelper.getController(OrmCashRegisterShift.class).setSynchronize(true);
                projectHelper.getController(OrmIncomeCashOrder.class).setSynchronize(true);
                projectHelper.getController(OrmCustomerOrder.class).setSynchronize(true);
                projectHelper.getController(OrmSaleOfProducts.class).setSynchronize(true);

                projectHelper.getController(OrmConstant.class).setSynchronize(true);
                projectHelper.getController(OrmCurrencyRate.class).setSynchronize(true);
                projectHelper.getController(OrmContactInformation.class).setSynchronize(true);
                projectHelper.getController(OrmPartnerSettlement.class).setSynchronize(true);
                projectHelper.getController(OrmProductBarcode.class).setSynchronize(true);
                projectHelper.getController(OrmProductInStock.class).setSynchronize(true);
                projectHelper.getController(OrmProductPrice.class).setSynchronize(true);
                projectHelper.getController(OrmSale.class).setSynchronize(true);

                // Only income cash orders, customer orders and product sales are made creatable
                // and editable on the device. Both flags are set separately, so a type that gets
                // setCanCreate without setCanEdit would be creatable but not editable through its
                // DAO.
                projectHelper.getController(OrmIncomeCashOrder.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmCustomerOrder.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmSaleOfProducts.class).getDao().setCanCreate(true);

                projectHelper.getController(OrmIncomeCashOrder.class).getDao().setCanEdit(true);
                projectHelper.getController(OrmCustomerOrder.class).getDao().setCanEdit(true);
                projectHelper.getController(OrmSaleOfProducts.class).getDao().setCanEdit(true);
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase database)
                    throws SQLException {
                // The returned instance is discarded, so this line runs only for whatever
                // instance() sets up. It is done before the equipment drivers are opened.
                CashRegisterHelper.instance();

                // Preferences read and write through the projectHelper, so they are initialized
                // once the database is open rather than during configuration.
                OrmPreferences.init(projectHelper);

                // The raw List holds three cash-register drivers, which go to
                // EquipmentHelper.openHelper in this order. The emulator added here is the one
                // OnAccountStarted later looks up with getAvailableByClass.
                List equipmentList = new ArrayList<>();
                equipmentList.add(new UniversalAtolCashRegister(projectHelper));
                equipmentList.add(new UniversalAtolCashRegisterService(projectHelper));
                equipmentList.add(new EmulatorCashRegister(projectHelper));
                EquipmentHelper.openHelper(projectHelper, equipmentList);
            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase db,
                                          int oldVersion, int newVersion) throws SQLException {
                // Upgrade blocks are cumulative: each one runs when oldVersion is at or below its
                // threshold. For example, oldVersion 2 runs all three blocks, oldVersion 10 runs
                // only the last, and oldVersion 12 runs none. This block visits every registered
                // controller and skips those without a DAO.
                if (oldVersion <= 2) {    // обновление с версии 2 и ниже
                    for (ModelController modelController : projectHelper.getControllerList()) {
                        ModelDao modelDao = modelController.getDao();

                        if (modelDao != null) {
                            // Only models whose data class extends OrmDocument get the two
                            // responsible columns. Catalogs and registers are left untouched.
                            if (OrmDocument.class.isAssignableFrom(modelDao.getDataClass())) {
                                TableInfo<?, ?> tableInfo = modelDao.getTableInfo();

                                // The existence check makes the ALTER idempotent. A table that
                                // already has the column, for example from a partly completed
                                // earlier run, is skipped instead of failing with a
                                // duplicate-column error.
                                if (!projectHelper.getDatabaseHelper()
                                        .isColumnExists(db, tableInfo.getTableName(),
                                                "responsible_type")) {
                                    // The table name is wrapped in backticks inside the SQL. The
                                    // default locale has no effect on a plain %s substitution.
                                    modelDao.executeRaw(String.format(Locale.getDefault(),
                                            "ALTER TABLE `%s` ADD COLUMN `responsible_type` " +
                                                    "VARCHAR;",
                                            tableInfo.getTableName()));
                                }

                                if (!projectHelper.getDatabaseHelper()
                                        .isColumnExists(db, tableInfo.getTableName(),
                                                "responsible_id")) {
                                    modelDao.executeRaw(String.format(Locale.getDefault(),
                                            "ALTER TABLE `%s` ADD COLUMN `responsible_id` " +
                                                    "VARCHAR;",
                                            tableInfo.getTableName()));
                                }
                            }
                        }
                    }
                }

                // All print templates are deleted. The DAO may be null if the print-template model
                // is not registered, and in that case the step is skipped.
                if (oldVersion <= 8) {
                    PrintTemplateDao printTemplateDao =
                            projectHelper.getDao(OrmPrintTemplate.class);

                    if (printTemplateDao != null) {
                        printTemplateDao.deleteBuilder().delete();
                    }
                }

                // This repeats the same full delete under a higher threshold. When oldVersion is
                // 5, both blocks run and the second finds an empty table.
                if (oldVersion <= 11) {
                    PrintTemplateDao printTemplateDao =
                            projectHelper.getDao(OrmPrintTemplate.class);

                    if (printTemplateDao != null) {
                        printTemplateDao.deleteBuilder().delete();
                    }
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        // All four helpers close inside one try. A SQLException from one skips the closes after
        // it, and the exception is only printed, so super.onTerminate still runs.
        try {
            ProjectHelper.closeHelper();
            PlatformHelper.closeHelper();
            EquipmentHelper.closeHelper();
            CashRegisterHelper.closeHelper();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        super.onTerminate();
    }

    /**
     * Runs the base class's account-closed handling first, then closes the equipment helper opened
     * in onDatabaseOpen.
     */
    @Override
    @Subscribe
    public void OnAccountClosed(OnAccountClosed message) {
        super.OnAccountClosed(message);

        EquipmentHelper.closeHelper();
    }

    @Subscribe
    public void OnAccountStarted(OnAccountStarted message) {
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity. CLEAR_TASK discards any activities already in the task, leaving
        // MainActivity as the only one.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // The activity is started before the database work, so an exception below does not stop
        // navigation. Only SQLException is caught here.
        try {
            ProjectHelper projectHelper = message.getProjectHelper();

            // IF NOT EXISTS lets this run on every account start without error. The index serves
            // lookups of stock by product and warehouse together.
            ProductInStockDao productInStockDao =
                    projectHelper.getDao(OrmProductInStock.class);
            productInStockDao.executeRaw(
                    "CREATE INDEX IF NOT EXISTS " +
                               "product_in_stock_product_warehouse_idx ON product_in_stock " +
                    "(product, warehouse);");

            ProductPriceDao productPriceDao =
                    projectHelper.getDao(OrmProductPrice.class);
            // This index covers price lookups keyed by product, feature and price type, in that
            // column order.
            productPriceDao.executeRaw(
                    "CREATE INDEX IF NOT EXISTS product_price_product_feature_pricetype_idx" +
                    " ON " +
                               "product_price (" +
                               "product, feature, price_type);");

            // The account is cast to OrmTenantAccount. Test-mode handling is skipped when either
            // the account or its tenant client is null.
            OrmTenantAccount account = (OrmTenantAccount) projectHelper.getAccount();
            if (account != null) {
                OrmTenantClient tenantClient = account.getTenantClient();
                if (tenantClient != null) {
                    if (tenantClient.isTestMode()) {
                        // In test mode, price-type change, manual price change, manual discount
                        // and cash-register use are all switched on by writing the preferences
                        // through the projectHelper.
                        OrmPreferences.AllowProductItemChangePriceType.set(projectHelper, true);
                        OrmPreferences.AllowProductItemChangePrice.set(projectHelper, true);
                        OrmPreferences.AllowProductItemManualDiscount.set(projectHelper, true);
                        OrmPreferences.AllowCashRegister.set(projectHelper, true);

                        // The inner try catches only IOException from equipment handling, so the
                        // four preference writes above stay in effect even if enabling the
                        // emulator fails.
                        try {
                            EquipmentHelper equipmentHelper = EquipmentHelper.instance();

                            EmulatorCashRegister emulatorCashRegister =
                                    equipmentHelper
                                    .getAvailableByClass(EmulatorCashRegister.class);
                            // If no emulator driver is available, for example because the
                            // equipment helper was opened without one, no equipment is enabled and
                            // test mode still applies its preferences.
                            if (emulatorCashRegister != null) {
                                equipmentHelper.enableEquipment(emulatorCashRegister,
                                        projectHelper);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
