/*
 * Exchanges assembly-state requests for warehouse slots with the server and applies the replies
 * locally. fetchAssemblyDocumentList reads a document list, while bulkBind, bulkUnbind and
 * bulkAssembled post document items together with a slot. Each method builds the same Gson setup,
 * turns its request into a JSON object, calls the matching AssemblyStateRepository method, and
 * parses the reply with that Gson. After a successful bulk reply, the non-null assembly states are
 * upserted into the local DAO. Every returned document is then passed to refreshFields on the DAO
 * that ProjectHelper gives for its class; fetchAssemblyDocumentList does only this refresh.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.WarehouseSlotConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.AssemblyStateConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.core.network.typeadapters.DateTimeTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.OrmDecimalTypeAdapter;
import com.elderen.android.sdk.core.network.typeadapters.UUIDTypeAdapter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class AssemblyStateController extends InformationRegisterController<OrmAssemblyState> {

    public AssemblyStateController(ClientHelper clientHelper, Class<OrmAssemblyState> modelClass, InformationRegisterDao<OrmAssemblyState> dao, InformationRegisterRepository<OrmAssemblyState> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /**
     * Posts the request and returns the parsed reply. Before returning, each item's document is
     * refreshed through its DAO; no assembly state is saved here.
     */
    public AssemblyStateRepository.ResponseFetchAssemblyDocumentList fetchAssemblyDocumentList(AssemblyStateRepository.RequestFetchAssemblyDocumentList request) throws Exception {
        ProjectHelper projectHelper = ProjectHelper.instance();

        AssemblyStateRepository repository = getRepository();

        // The adapters convert UUIDs, DateTimes, OrmDecimals, slots and assembly states. Each
        // ResponseDocumentItem is parsed by its own Deserializer built from the client helper.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
                .registerTypeAdapter(OrmWarehouseSlot.class, new WarehouseSlotConverter(getClientHelper()))
                .registerTypeAdapter(OrmAssemblyState.class, new AssemblyStateConverter(getClientHelper()))
                .registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, aType, context) -> {
                    // An LBFilterOrder becomes one string: the property, a space, then
                    // StringHelper.toString of the order. For example, property "createdAt" gives
                    // "createdAt " followed by that order text.
                    return new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder()));
                })
                .registerTypeAdapter(AssemblyStateRepository.ResponseDocumentItem.class, new AssemblyStateRepository.ResponseDocumentItem.Deserializer(getClientHelper()))
                .create();

        // toJsonTree must yield a JSON object: a null request becomes JsonNull, and
        // getAsJsonObject then throws IllegalStateException.
        JsonObject object = repository.fetchAssemblyDocumentList(gson.toJsonTree(request).getAsJsonObject());

        // The same Gson parses the reply, so ResponseDocumentItem entries go through their
        // Deserializer.
        AssemblyStateRepository.ResponseFetchAssemblyDocumentList response = gson.fromJson(object, AssemblyStateRepository.ResponseFetchAssemblyDocumentList.class);

        // Null or empty output skips the refresh. Items without a document, or whose document
        // class has no DAO, are passed over.
        List<AssemblyStateRepository.ResponseDocumentItem> items = response.getOutput();
        if (items != null && !items.isEmpty()) {
            for (AssemblyStateRepository.ResponseDocumentItem item : items) {
                OrmDocument document = item.getDocument();
                if (document != null) {
                    // The DAO is looked up by the document's runtime class, so each document
                    // subtype is refreshed by its own DAO.
                    DocumentDao documentDao = projectHelper.getDao(document.getClass());
                    if (documentDao != null) {
                        documentDao.refreshFields(document);
                    }
                }
            }
        }

        return response;
    }

    /**
     * Binds the given document items to the slot on the server. An empty list returns a false
     * result with an empty item list and sends no request. On success, non-null assembly states
     * from the reply are upserted and documents refreshed; on failure, the reply is returned
     * without local changes.
     */
    public AssemblyStateRepository.ResponseBulkBind bulkBind(List<AssemblyStateRepository.RequestDocumentItem> documentItemList, OrmWarehouseSlot slot) throws Exception {
        if (documentItemList.isEmpty()) {
            return new AssemblyStateRepository.ResponseBulkBind(false, new ArrayList<>());
        }

        ProjectHelper projectHelper = ProjectHelper.instance();

        AssemblyStateDao assemblyStateDao = getDao();
        AssemblyStateRepository assemblyStateRepository = getRepository();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
                .registerTypeAdapter(OrmWarehouseSlot.class, new WarehouseSlotConverter(getClientHelper()))
                .registerTypeAdapter(OrmAssemblyState.class, new AssemblyStateConverter(getClientHelper()))
                .registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, aType, context) -> {
                    return new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder()));
                })
                .registerTypeAdapter(AssemblyStateRepository.ResponseDocumentItem.class, new AssemblyStateRepository.ResponseDocumentItem.Deserializer(getClientHelper()))
                .create();

        // The body carries the document items and the slot; bulkUnbind and bulkAssembled send this
        // same RequestBulkBind type.
        AssemblyStateRepository.RequestBulkBind requestBulkBind = new AssemblyStateRepository.RequestBulkBind();
        requestBulkBind.setDocumentItemList(documentItemList);
        requestBulkBind.setSlot(slot);

        JsonObject object = assemblyStateRepository.bulkBind(gson.toJsonTree(requestBulkBind).getAsJsonObject());

        AssemblyStateRepository.ResponseBulkBind responseBulkBind = gson.fromJson(object, AssemblyStateRepository.ResponseBulkBind.class);

        if (responseBulkBind.isResult()) {
            // Maps each returned item to its assembly state and removes nulls, so items that came
            // back without a state are not passed to bulkUpsert. For example, items with states A,
            // null and B leave [A, B].
            List<OrmAssemblyState> assemblyStateList = new OrmCollection<>(Collections2.transform(responseBulkBind.getDocumentItemList(), AssemblyStateRepository.ResponseDocumentItem::getAssemblyState));
            Iterables.removeIf(assemblyStateList, Predicates.isNull());

            // With no states left, the DAO is not called.
            if (!assemblyStateList.isEmpty()) {
                assemblyStateDao.bulkUpsert(assemblyStateList);
            }

            // Documents are refreshed for every returned item, including those whose assembly
            // state was null.
            List<AssemblyStateRepository.ResponseDocumentItem> items = responseBulkBind.getDocumentItemList();
            if (items != null && !items.isEmpty()) {
                for (AssemblyStateRepository.ResponseDocumentItem item : items) {
                    OrmDocument document = item.getDocument();
                    if (document != null) {
                        DocumentDao documentDao = projectHelper.getDao(document.getClass());
                        if (documentDao != null) {
                            documentDao.refreshFields(document);
                        }
                    }
                }
            }
        }

        return responseBulkBind;
    }

    /**
     * Follows the bulkBind flow, but posts to the repository's unbind call and parses a
     * ResponseBulkUnbind. An empty list returns a false result without contacting the server.
     */
    public AssemblyStateRepository.ResponseBulkUnbind bulkUnbind(List<AssemblyStateRepository.RequestDocumentItem> documentItemList, OrmWarehouseSlot slot) throws Exception {
        if (documentItemList.isEmpty()) {
            return new AssemblyStateRepository.ResponseBulkUnbind(false, new ArrayList<>());
        }

        ProjectHelper projectHelper = ProjectHelper.instance();

        AssemblyStateRepository assemblyStateRepository = getRepository();
        AssemblyStateDao assemblyStateDao = getDao();

        // The adapter list is repeated in all four methods; a change to one must be made in each,
        // or requests and replies will be converted differently.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
                .registerTypeAdapter(OrmWarehouseSlot.class, new WarehouseSlotConverter(getClientHelper()))
                .registerTypeAdapter(OrmAssemblyState.class, new AssemblyStateConverter(getClientHelper()))
                .registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, aType, context) -> {
                    return new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder()));
                })
                .registerTypeAdapter(AssemblyStateRepository.ResponseDocumentItem.class, new AssemblyStateRepository.ResponseDocumentItem.Deserializer(getClientHelper()))
                .create();

        // Unbinding reuses the bind request type, so the body has the same item list and slot
        // fields.
        AssemblyStateRepository.RequestBulkBind requestBulkUnbind = new AssemblyStateRepository.RequestBulkBind();
        requestBulkUnbind.setDocumentItemList(documentItemList);
        requestBulkUnbind.setSlot(slot);

        JsonObject object = assemblyStateRepository.bulkUnbind(gson.toJsonTree(requestBulkUnbind).getAsJsonObject());

        AssemblyStateRepository.ResponseBulkUnbind responseBulkUnbind = gson.fromJson(object, AssemblyStateRepository.ResponseBulkUnbind.class);

        // A false result leaves local data untouched, and the reply is returned as parsed.
        if (responseBulkUnbind.isResult()) {
            List<OrmAssemblyState> assemblyStateList = new OrmCollection<>(Collections2.transform(responseBulkUnbind.getDocumentItemList(), AssemblyStateRepository.ResponseDocumentItem::getAssemblyState));
            Iterables.removeIf(assemblyStateList, Predicates.isNull());

            if (!assemblyStateList.isEmpty()) {
                assemblyStateDao.bulkUpsert(assemblyStateList);
            }

            List<AssemblyStateRepository.ResponseDocumentItem> items = responseBulkUnbind.getDocumentItemList();
            if (items != null && !items.isEmpty()) {
                for (AssemblyStateRepository.ResponseDocumentItem item : items) {
                    OrmDocument document = item.getDocument();
                    if (document != null) {
                        DocumentDao documentDao = projectHelper.getDao(document.getClass());
                        if (documentDao != null) {
                            documentDao.refreshFields(document);
                        }
                    }
                }
            }
        }

        return responseBulkUnbind;
    }

    /**
     * Marks the given items as assembled for the slot through the repository's bulkAssembled call,
     * following the bulkBind flow. Empty input returns false without a request, and a successful
     * reply updates local states and documents.
     */
    public AssemblyStateRepository.ResponseBulkAssembled bulkAssembled(List<AssemblyStateRepository.RequestDocumentItem> documentItemList, OrmWarehouseSlot slot) throws Exception {
        if (documentItemList.isEmpty()) {
            return new AssemblyStateRepository.ResponseBulkAssembled(false, new ArrayList<>());
        }

        ProjectHelper projectHelper = ProjectHelper.instance();

        AssemblyStateRepository assemblyStateRepository = getRepository();
        AssemblyStateDao assemblyStateDao = getDao();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(OrmDecimal.class, new OrmDecimalTypeAdapter())
                .registerTypeAdapter(OrmWarehouseSlot.class, new WarehouseSlotConverter(getClientHelper()))
                .registerTypeAdapter(OrmAssemblyState.class, new AssemblyStateConverter(getClientHelper()))
                .registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, aType, context) -> {
                    return new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder()));
                })
                .registerTypeAdapter(AssemblyStateRepository.ResponseDocumentItem.class, new AssemblyStateRepository.ResponseDocumentItem.Deserializer(getClientHelper()))
                .create();

        // The assembled request also uses RequestBulkBind, carrying the items and the slot.
        AssemblyStateRepository.RequestBulkBind requestBulkAssemble = new AssemblyStateRepository.RequestBulkBind();
        requestBulkAssemble.setDocumentItemList(documentItemList);
        requestBulkAssemble.setSlot(slot);

        JsonObject object = assemblyStateRepository.bulkAssembled(gson.toJsonTree(requestBulkAssemble).getAsJsonObject());

        AssemblyStateRepository.ResponseBulkAssembled responseBulkAssembled = gson.fromJson(object, AssemblyStateRepository.ResponseBulkAssembled.class);

        // Only a true result triggers the local upsert of non-null states and the document
        // refresh.
        if (responseBulkAssembled.isResult()) {
            List<OrmAssemblyState> assemblyStateList = new OrmCollection<>(Collections2.transform(responseBulkAssembled.getDocumentItemList(), AssemblyStateRepository.ResponseDocumentItem::getAssemblyState));
            Iterables.removeIf(assemblyStateList, Predicates.isNull());

            if (!assemblyStateList.isEmpty()) {
                assemblyStateDao.bulkUpsert(assemblyStateList);
            }

            List<AssemblyStateRepository.ResponseDocumentItem> items = responseBulkAssembled.getDocumentItemList();
            if (items != null && !items.isEmpty()) {
                for (AssemblyStateRepository.ResponseDocumentItem item : items) {
                    OrmDocument document = item.getDocument();
                    if (document != null) {
                        DocumentDao documentDao = projectHelper.getDao(document.getClass());
                        if (documentDao != null) {
                            documentDao.refreshFields(document);
                        }
                    }
                }
            }
        }

        return responseBulkAssembled;
    }

}
