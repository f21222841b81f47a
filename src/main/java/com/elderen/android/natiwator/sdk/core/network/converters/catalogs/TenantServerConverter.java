/*
 * Converts tenant-server catalog records between Gson JsonObject and OrmTenantServer, on top of
 * the common catalog conversion that OrmCatalogConverter performs. Both directions run the
 * superclass first. They add realm, pool, server, database and storage settings only when the
 * record's element type is ELEMENT. The twenty JSON keys read in deserialize are exactly the keys
 * written in serialize, so a record keeps the same field names in both directions.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantServer;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class TenantServerConverter extends OrmCatalogConverter<OrmTenantServer> {
    /**
     * The model class handed to the base converter must match the generic type, because
     * deserialize works on the instance returned by super.deserialize.
     */
    public TenantServerConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmTenantServer.class);
    }

    @Override
    public OrmTenantServer deserialize(JsonObject source) {
        // The base converter must run first: it builds the model and fills the shared catalog
        // fields, including the element type tested on the next line.
        OrmTenantServer model = super.deserialize(source);
        ClientHelper clientHelper = getClientHelper();
        // Only ELEMENT records carry tenant-server settings; any other element type comes back
        // with just the base catalog data.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setRealm(ConverterHelper.deserializeString(clientHelper, source, "realm"));
            // The freshly built model's own flag is passed as the fallback, so that value stands
            // whenever the helper uses the default; the same pattern applies to tenantPool below.
            model.setEnabled(ConverterHelper.deserializeBoolean(clientHelper, source, "enabled", model.isEnabled()));
            model.setTenantPool(ConverterHelper.deserializeBoolean(clientHelper, source, "tenantPool", model.isTenantPool()));
            // Pool size, both ports and instanceCount are read as decimals here, and serialize
            // writes them back as integers.
            model.setTenantPoolSize(ConverterHelper.deserializeDecimal(clientHelper, source, "tenantPoolSize"));
            model.setQueueName(ConverterHelper.deserializeString(clientHelper, source, "queueName"));
            model.setServerHost(ConverterHelper.deserializeString(clientHelper, source, "serverHost"));
            model.setServerPort(ConverterHelper.deserializeDecimal(clientHelper, source, "serverPort"));
            model.setServerProtocol(ConverterHelper.deserializeString(clientHelper, source, "serverProtocol"));
            model.setDatabaseHost(ConverterHelper.deserializeString(clientHelper, source, "databaseHost"));
            model.setDatabasePort(ConverterHelper.deserializeDecimal(clientHelper, source, "databasePort"));
            model.setDatabaseUsername(ConverterHelper.deserializeString(clientHelper, source, "databaseUsername"));
            model.setDatabasePassword(ConverterHelper.deserializeString(clientHelper, source, "databasePassword"));
            model.setStorageRegion(ConverterHelper.deserializeString(clientHelper, source, "storageRegion"));
            model.setStorageEndpoint(ConverterHelper.deserializeString(clientHelper, source, "storageEndpoint"));
            model.setStorageAccessKeyId(ConverterHelper.deserializeString(clientHelper, source, "storageAccessKeyId"));
            model.setStorageSecretAccessKey(ConverterHelper.deserializeString(clientHelper, source, "storageSecretAccessKey"));
            model.setStorageBucket(ConverterHelper.deserializeString(clientHelper, source, "storageBucket"));
            model.setStorageDelimiter(ConverterHelper.deserializeString(clientHelper, source, "storageDelimiter"));
            model.setInstanceCount(ConverterHelper.deserializeDecimal(clientHelper, source, "instanceCount"));
            model.setMasterKey(ConverterHelper.deserializeString(clientHelper, source, "masterKey"));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmTenantServer model) {
        // The tenant-server properties are added to the object the base converter already filled,
        // mirroring the order used in deserialize.
        JsonObject target = super.serialize(model);
        // Non-ELEMENT models produce only the base properties, matching what deserialize reads for
        // them.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            target.addProperty("realm", model.getRealm());
            target.addProperty("enabled", model.isEnabled());
            target.addProperty("tenantPool", model.isTenantPool());
            // intValue() requires a non-null value and sends a whole number, so a pool size of 10
            // goes out as 10. The same holds for serverPort, databasePort and instanceCount below.
            target.addProperty("tenantPoolSize", model.getTenantPoolSize().intValue());
            target.addProperty("queueName", model.getQueueName());
            target.addProperty("serverHost", model.getServerHost());
            target.addProperty("serverPort", model.getServerPort().intValue());
            target.addProperty("serverProtocol", model.getServerProtocol());
            target.addProperty("databaseHost", model.getDatabaseHost());
            target.addProperty("databasePort", model.getDatabasePort().intValue());
            target.addProperty("databaseUsername", model.getDatabaseUsername());
            target.addProperty("databasePassword", model.getDatabasePassword());
            target.addProperty("storageRegion", model.getStorageRegion());
            target.addProperty("storageEndpoint", model.getStorageEndpoint());
            target.addProperty("storageAccessKeyId", model.getStorageAccessKeyId());
            target.addProperty("storageSecretAccessKey", model.getStorageSecretAccessKey());
            target.addProperty("storageBucket", model.getStorageBucket());
            target.addProperty("storageDelimiter", model.getStorageDelimiter());
            target.addProperty("instanceCount", model.getInstanceCount().intValue());
            target.addProperty("masterKey", model.getMasterKey());
        }
        return target;
    }
}
