/*
 * Robolectric tests of the download side of sync against a stub server, which SignedIn.start signs
 * in to and fully syncs before each test. The main test checks that each listed model is flagged
 * for sync and seeds one record into any empty collection whose controller can sync. It then runs
 * SyncService.performGet and checks that every stub record's id exists locally, or for registers
 * only that the table has rows. The other tests each put one shaped record into a collection, run
 * a get and check that one value survives: a product kind's VAT rate, a fiscal operation once its
 * controller is switched on, and a date constant's exact instant.
 */
package com.elderen.android.natiwator.sdk.core.controllers;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.controllers.core.RegisterController;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.SignedIn;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Login and syncs run through SyncService as the login screen and the drawer run them: every model
 * NatiwatorZakazyApp marks for sync (and whose controller can sync) lands in its table, each
 * record the server stand-in holds for its collection (registers: their rows), from the seed on
 * the first sync and, where the seed has none, from a record added on the server before the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDownloadTest {

    /**
     * Each listed model must report isSynchronize; the first loop fails with the model's simple
     * name when one does not, before any sync runs.
     */
    private static final List<Class<? extends OrmModel>> MARKED_FOR_SYNC = Arrays.asList(
            OrmCashBox.class, OrmCashRegister.class, OrmCashRegisterDistribution.class, OrmContactKind.class,
            OrmCurrency.class, OrmEmployee.class, OrmOrganization.class, OrmPartner.class, OrmPartnerContract.class,
            OrmPriceType.class, OrmProduct.class, OrmProductFeature.class, OrmProductKind.class, OrmProductUnit.class,
            OrmProductUnitPackageSet.class, OrmGiftCardKind.class, OrmSerialNumber.class, OrmWarehouse.class, OrmFile.class,
            OrmCashRegisterShift.class, OrmIncomeCashOrder.class, OrmCustomerOrder.class, OrmSaleOfProducts.class,
            OrmConstant.class, OrmCurrencyRate.class, OrmContactInformation.class, OrmPartnerSettlement.class,
            OrmProductBarcode.class, OrmProductInStock.class, OrmProductPrice.class, OrmSale.class);

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // The demo login and the first, full sync, as the login screen runs them.
        stub = SignedIn.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void everyModelMarkedForSyncDownloadsIntoItsTable() throws Exception {
        ProjectHelper project = ProjectHelper.instance();
        // A collection the seed leaves empty gets one record, shaped by the controller's own sync
        // filter (its plain equalities, the first branch of an "or").
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(DateTime.class, new DateTimeTypeAdapter().nullSafe()).create();
        for (Class<? extends OrmModel> model : MARKED_FOR_SYNC) {
            ModelController<?> controller = project.getController(model);
            assertTrue(model.getSimpleName(), controller.isSynchronize());
            // Controllers that cannot sync must still be marked, but they get no seeded record and
            // no table check.
            if (!controller.canPerformSync())
                continue;
            // The repository's REST name is the collection key under which the stub stores
            // records.
            String collection = ((ModelRepository<?>) controller.getRepository()).getNameForRestUrl();
            if (stub.list(collection).isEmpty()) {
                JsonObject doc = new JsonObject();
                // A random id gives the record an identity that the second loop can look up
                // locally.
                doc.addProperty("id", UUID.randomUUID().toString());
                // With no filter the record carries only its id; otherwise the equalities of the
                // filter's where clause are copied in, so that the controller's own query would
                // match it.
                LBFilter filter = controller.getSynchronizeFilter(-1);
                if (filter != null)
                    copyEqualities(gson.toJsonTree(filter.getWhere()).getAsJsonObject(), doc);
                stub.put(collection, doc);
            }
        }

        // A single get sync covers all collections and must return 0 from SignedIn.run.
        assertEquals(0, SignedIn.run(SyncService.instance().performGet()));

        for (Class<? extends OrmModel> model : MARKED_FOR_SYNC) {
            ModelController<?> controller = project.getController(model);
            if (!controller.canPerformSync())
                continue;
            String collection = ((ModelRepository<?>) controller.getRepository()).getNameForRestUrl();
            // Registers keep their own row ids, and older movements or periods only as totals or
            // the last slice.
            if (controller instanceof RegisterController) {
                assertTrue(collection, controller.getDao().countOf() > 0);
                continue;
            }
            for (JsonObject doc : stub.list(collection))
                assertTrue(collection, controller.getDao().idExists(UUID.fromString(doc.get("id").getAsString())));
        }
    }

    @Test
    public void productKindKeepsItsVatRate() throws Exception {
        // The first product kind of the seed is reused, so the seed must hold at least one; it is
        // put back with the vatRateId of OrmVatRate.Vat10.
        JsonObject kind = stub.list("productKinds").get(0);
        kind.addProperty("vatRateId", OrmVatRate.Vat10.getId());
        stub.put("productKinds", kind);

        assertEquals(0, SignedIn.run(SyncService.instance().performGet()));

        ProductKindDao dao = ProjectHelper.instance().getDao(OrmProductKind.class);
        // The kind is read back by its id and its VAT rate is compared as the enum, so the stored
        // id must map back to Vat10.
        assertEquals(OrmVatRate.Vat10, dao.queryForId(UUID.fromString(kind.get("id").getAsString())).getVatRate());
    }

    @Test
    public void fiscalOperationsOfTheAgentsCashRegisterDownload() throws Exception {
        ModelController<OrmFiscalOperation> controller = ProjectHelper.instance().getController(OrmFiscalOperation.class);
        // Fiscal operations are not in MARKED_FOR_SYNC, so their controller is switched on here
        // before the record is added.
        controller.setSynchronize(true);
        JsonObject operation = new JsonObject();
        operation.addProperty("id", UUID.randomUUID().toString());
        operation.addProperty("period", StaticHelper.JSON_DATE_TIME_FORMATTER.print(new DateTime()));
        // The record points at a cash register by type name and a fixed id.
        operation.addProperty("operationObjectType", "OrmCashRegister");
        operation.addProperty("operationObjectId", "c7000000-0000-4000-8000-000000000001");
        stub.put("fiscalOperations", operation);

        assertEquals(0, SignedIn.run(SyncService.instance().performGet()));

        // Exactly one row is expected, so the table must hold no fiscal operations before this
        // get.
        assertEquals(1, controller.getDao().countOf());
    }

    @Test
    public void aDateConstantKeepsItsTimeInTheTable() throws Exception {
        JsonObject constant = new JsonObject();
        constant.addProperty("id", UUID.randomUUID().toString());
        constant.addProperty("predefined", true);
        constant.addProperty("predefinedName", ConstantDao.PREDEFINED_APPLICATION_INITIALISED);
        constant.addProperty("valueType", "value_types.date");
        // The date arrives in valueId as an ISO string with a Z offset.
        constant.addProperty("valueId", "2026-03-10T14:25:30.000Z");
        stub.put("constants", constant);

        assertEquals(0, SignedIn.run(SyncService.instance().performGet()));

        DateTime value = ConstantDao.getPredefinedConstant(ConstantDao.PREDEFINED_APPLICATION_INITIALISED);
        // Comparing milliseconds checks the full instant, so a lost time of day or a time zone
        // shift fails the test.
        assertEquals(new DateTime(2026, 3, 10, 14, 25, 30, DateTimeZone.UTC).getMillis(), value.getMillis());
    }

    /**
     * Walks a where clause and copies into doc what a match needs. An array, such as an "and" or
     * "or", contributes only its first element, recursively. An object with "eq" contributes that
     * value, and a primitive is copied as is. Any other shape, including JSON null and empty
     * arrays, is skipped. For example, {"deleted": false, "or": [{"kind": {"eq": 2}}, {"kind":
     * 3}]} adds deleted=false and kind=2. The first element of an array must be an object, or
     * getAsJsonObject throws.
     */
    private static void copyEqualities(JsonObject where, JsonObject doc) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement value = condition.getValue();
            if (value.isJsonArray() && value.getAsJsonArray().size() > 0)
                copyEqualities(value.getAsJsonArray().get(0).getAsJsonObject(), doc);
            else if (value.isJsonObject() && value.getAsJsonObject().has("eq"))
                doc.add(condition.getKey(), value.getAsJsonObject().get("eq"));
            else if (value.isJsonPrimitive())
                doc.add(condition.getKey(), value);
        }
    }
}
