package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantServerDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Table of tenant servers. A server either works as a pool with a tenant pool size or as a
 * dedicated server.
 */
@DatabaseTable(daoClass = TenantServerDao.class, tableName = "tenant_server")
public class OrmTenantServer
    extends OrmCatalog {
    /**
     * Column of {@link #enabled}.
     */
    public static final String           FIELD_ENABLED                  = "enabled";
    /**
     * Column of {@link #tenantPool}.
     */
    public static final String           FIELD_TENANT_POOL              = "tenant_pool";
    /**
     * Column of {@link #tenantPoolSize}.
     */
    public static final String           FIELD_TENANT_POOL_SIZE         = "tenant_pool_size";
    /**
     * Column names below are also the field keys passed to notifyFieldChanged, so renaming one
     * changes both the mapped column and the reported field name. As compile-time constants they
     * are inlined into other classes, which must be rebuilt after a change.
     */
    public static final String           FIELD_SERVER_HOST              = "server_host";
    public static final String           FIELD_SERVER_PORT              = "server_port";
    /**
     * Server transport protocol.
     */
    public static final String           FIELD_SERVER_PROTOCOL          = "server_protocol";
    /**
     * Connection settings of the tenant database. The port is an OrmDecimal column, not an int,
     * and none of these values is checked for format here.
     */
    public static final String           FIELD_DATABASE_HOST            = "database_host";
    public static final String           FIELD_DATABASE_PORT            = "database_port";
    public static final String           FIELD_DATABASE_USERNAME        = "database_username";
    public static final String           FIELD_DATABASE_PASSWORD        = "database_password";
    /**
     * Object storage settings. Each is a plain string column, and this class checks none of them.
     */
    public static final String           FIELD_STORAGE_REGION           = "storage_region";
    public static final String           FIELD_STORAGE_ENDPOINT         = "storage_endpoint";
    public static final String           FIELD_STORAGE_ACCESS_KEY_ID    = "storage_access_key_id";
    public static final String           FIELD_STORAGE_SECRET_ACCESS_KEY
                                                                        = "storage_secret_access_key";
    public static final String           FIELD_STORAGE_BUCKET           = "storage_bucket";
    public static final String           FIELD_STORAGE_DELIMITER        = "storage_delimiter";
    /**
     * Realm of tenants, its name.
     */
    public static final String           FIELD_REALM                    = "realm";
    /**
     * Queue name of tenants of certain realm.
     */
    public static final String           FIELD_QUEUE_NAME               = "queue_name";
    /**
     * Number of instances.
     */
    public static final String           FIELD_INSTANCE_COUNT           = "instance_count";
    /**
     * Master key of the server.
     */
    public static final String           FIELD_MASTER_KEY               = "master_key";
    /**
     * Android rebuilds instances from a parcel through this static CREATOR. newArray only
     * allocates, so every slot of the returned array is null.
     */
    public static final Parcelable.Creator<OrmTenantServer> CREATOR
                                                                        = new Parcelable.Creator<OrmTenantServer>() {
        public OrmTenantServer createFromParcel(Parcel parcel) {
            return new OrmTenantServer(parcel);
        }

        public OrmTenantServer[] newArray(int size) {
            return new OrmTenantServer[size];
        }
    };
    /** Master key of the server. */
    @DatabaseField(columnName = FIELD_MASTER_KEY)
    private                              String                  masterKey;
    /**
     * Number of instances that service uses or should be used for the realm.
     */
    @DatabaseField(columnName = FIELD_INSTANCE_COUNT)
    private OrmDecimal instanceCount = OrmDecimal.ZERO;
    /**
     * Storage delimiter.
     */
    @DatabaseField(columnName = FIELD_STORAGE_DELIMITER)
    private String  storageDelimiter;
    /**
     * Storage bucket name.
     */
    @DatabaseField(columnName = FIELD_STORAGE_BUCKET)
    private String  storageBucket;
    /**
     * Storage access key secret.
     */
    @DatabaseField(columnName = FIELD_STORAGE_SECRET_ACCESS_KEY)
    private String  storageSecretAccessKey;
    /**
     * Storage access key id.
     */
    @DatabaseField(columnName = FIELD_STORAGE_ACCESS_KEY_ID)
    private String  storageAccessKeyId;
    /**
     * Storage access endpoint.
     */
    @DatabaseField(columnName = FIELD_STORAGE_ENDPOINT)
    private String  storageEndpoint;
    /**
     * Storage region.
     */
    @DatabaseField(columnName = FIELD_STORAGE_REGION)
    private String  storageRegion;
    /**
     * Database password.
     */
    @DatabaseField(columnName = FIELD_DATABASE_PASSWORD)
    private String  databasePassword;
    /**
     * Database username.
     */
    @DatabaseField(columnName = FIELD_DATABASE_USERNAME)
    private String  databaseUsername;
    /**
     * Database exposed port address.
     */
    @DatabaseField(columnName = FIELD_DATABASE_PORT)
    private OrmDecimal databasePort = OrmDecimal.ZERO;
    /**
     * Database exposed host address.
     */
    @DatabaseField(columnName = FIELD_DATABASE_HOST)
    private String        databaseHost;
    /**
     * Protocol is kept as free text, and no set of allowed values is checked here.
     */
    @DatabaseField(columnName = FIELD_SERVER_PROTOCOL)
    private String        serverProtocol;
    /**
     * Server exposed port address.
     */
    @DatabaseField(columnName = FIELD_SERVER_PORT)
    private OrmDecimal serverPort = OrmDecimal.ZERO;
    /**
     * Server exposed host address.
     */
    @DatabaseField(columnName = FIELD_SERVER_HOST)
    private String        serverHost;
    /**
     * Queue name of tenants of certain realm.
     */
    @DatabaseField(columnName = FIELD_QUEUE_NAME)
    private String        queueName;
    /**
     * Number of tenants the pool can hold.
     */
    @DatabaseField(columnName = FIELD_TENANT_POOL_SIZE)
    private  OrmDecimal         tenantPoolSize = OrmDecimal.ZERO;
    /**
     * Whether this server is a pool; otherwise it is dedicated.
     */
    @DatabaseField(columnName = FIELD_TENANT_POOL)
    private boolean          tenantPool;
    /**
     * Realm of tenants, its name.
     */
    @DatabaseField(columnName = FIELD_REALM)
    private String           realm;
    /**
     * Whether this server is enabled.
     */
    @DatabaseField(columnName = FIELD_ENABLED)
    private boolean          enabled;

    /**
     * No-argument constructor for ORMLite, which creates the object and then sets the columns.
     * Until then the OrmDecimal fields hold ZERO and the others null or false.
     */
    public OrmTenantServer()
    {

    }

    /**
     * Fields are read by position in the exact order writeToParcel writes them. Adding, removing
     * or reordering a field must be done in both methods, or every later field gets another
     * field's value.
     */
    public OrmTenantServer(Parcel parcel)
    {
        // Superclass state comes first in the parcel, matching super.writeToParcel being called
        // before the fields of this class are written.
        super(parcel);

        realm = ParcelableHelper.readString(parcel);
        enabled = ParcelableHelper.readBoolean(parcel);
        tenantPool = ParcelableHelper.readBoolean(parcel);
        // Overwrites the ZERO initializer with whatever readDecimal returns for the written value.
        tenantPoolSize = ParcelableHelper.readDecimal(parcel);
        queueName = ParcelableHelper.readString(parcel);
        serverHost = ParcelableHelper.readString(parcel);
        serverPort = ParcelableHelper.readDecimal(parcel);
        serverProtocol = ParcelableHelper.readString(parcel);
        databaseHost = ParcelableHelper.readString(parcel);
        databasePort = ParcelableHelper.readDecimal(parcel);
        databaseUsername = ParcelableHelper.readString(parcel);
        databasePassword = ParcelableHelper.readString(parcel);
        storageRegion = ParcelableHelper.readString(parcel);
        storageEndpoint = ParcelableHelper.readString(parcel);
        storageAccessKeyId = ParcelableHelper.readString(parcel);
        storageSecretAccessKey = ParcelableHelper.readString(parcel);
        storageBucket = ParcelableHelper.readString(parcel);
        storageDelimiter = ParcelableHelper.readString(parcel);
        instanceCount = ParcelableHelper.readDecimal(parcel);
        masterKey = ParcelableHelper.readString(parcel);
    }

    /**
     * Write order is the contract for the parcel constructor: superclass block, then realm first
     * and masterKey last.
     */
    public void writeToParcel(Parcel parcel,
                              int flags)
    {
        super.writeToParcel(parcel, flags);

        ParcelableHelper.write(parcel, realm);
        ParcelableHelper.write(parcel, enabled);
        ParcelableHelper.write(parcel, tenantPool);
        ParcelableHelper.write(parcel, tenantPoolSize);
        ParcelableHelper.write(parcel, queueName);
        ParcelableHelper.write(parcel, serverHost);
        ParcelableHelper.write(parcel, serverPort);
        ParcelableHelper.write(parcel, serverProtocol);
        ParcelableHelper.write(parcel, databaseHost);
        ParcelableHelper.write(parcel, databasePort);
        ParcelableHelper.write(parcel, databaseUsername);
        ParcelableHelper.write(parcel, databasePassword);
        ParcelableHelper.write(parcel, storageRegion);
        ParcelableHelper.write(parcel, storageEndpoint);
        ParcelableHelper.write(parcel, storageAccessKeyId);
        ParcelableHelper.write(parcel, storageSecretAccessKey);
        ParcelableHelper.write(parcel, storageBucket);
        ParcelableHelper.write(parcel, storageDelimiter);
        ParcelableHelper.write(parcel, instanceCount);
        ParcelableHelper.write(parcel, masterKey);
    }

    /**
     * Gets the value of {@link #realm}.
     *
     * @return Value of {@link #realm}
     */
    public String getRealm()
    {
        return realm;
    }

    /**
     * Sets the value of {@link #realm}.
     *
     * @param realm New value of {@link #realm}
     */
    public void setRealm(String realm)
    {
        // The old value is captured before assignment so notifyFieldChanged gets both values. The
        // call happens even when the value does not change, since nothing compares them here.
        final String oldRealm = this.realm;
        this.realm = realm;
        notifyFieldChanged(FIELD_REALM, oldRealm, realm);
    }

    /**
     * Gets the value of {@link #enabled}.
     *
     * @return Value of {@link #enabled}
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets the value of {@link #enabled}.
     *
     * @param enabled New value of {@link #enabled}
     */
    public void setEnabled(boolean enabled)
    {
        final boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        notifyFieldChanged(FIELD_ENABLED, oldEnabled, enabled);
    }

    /**
     * Gets the value of {@link #tenantPool}.
     *
     * @return Value of {@link #tenantPool}
     */
    public boolean isTenantPool()
    {
        return tenantPool;
    }

    /**
     * Sets the value of {@link #tenantPool}.
     *
     * @param tenantPool New value of {@link #tenantPool}
     */
    public void setTenantPool(boolean tenantPool)
    {
        // Switching between pool and dedicated mode leaves tenantPoolSize untouched, so the two
        // must be kept consistent by the caller.
        final boolean oldTenantPool = this.tenantPool;
        this.tenantPool = tenantPool;
        notifyFieldChanged(FIELD_TENANT_POOL, oldTenantPool, tenantPool);
    }

    /**
     * Gets the value of {@link #tenantPoolSize}.
     *
     * @return Value of {@link #tenantPoolSize}
     */
    public OrmDecimal getTenantPoolSize()
    {
        return tenantPoolSize;
    }

    /**
     * Sets the value of {@link #tenantPoolSize}.
     *
     * @param tenantPoolSize New value of {@link #tenantPoolSize}
     */
    public void setTenantPoolSize(OrmDecimal tenantPoolSize)
    {
        // A null argument is stored as is and replaces the ZERO default. Nothing here checks that
        // the size is positive or that tenantPool is set.
        final OrmDecimal oldTenantPoolSize = this.tenantPoolSize;
        this.tenantPoolSize = tenantPoolSize;
        notifyFieldChanged(FIELD_TENANT_POOL_SIZE, oldTenantPoolSize, tenantPoolSize);
    }

    /**
     * Gets the value of {@link #queueName}.
     *
     * @return Value of {@link #queueName}
     */
    public String getQueueName()
    {
        return queueName;
    }

    /**
     * Sets the value of {@link #queueName}.
     *
     * @param queueName New value of {@link #queueName}
     */
    public void setQueueName(String queueName)
    {
        // Queue name is not derived from realm here, so changing realm leaves it unchanged.
        final String oldQueueName = this.queueName;
        this.queueName = queueName;
        notifyFieldChanged(FIELD_QUEUE_NAME, oldQueueName, queueName);
    }

    /**
     * Gets the value of {@link #serverHost}.
     *
     * @return Value of {@link #serverHost}
     */
    public String getServerHost()
    {
        return serverHost;
    }

    /**
     * Sets the value of {@link #serverHost}.
     *
     * @param serverHost New value of {@link #serverHost}
     */
    public void setServerHost(String serverHost)
    {
        final String oldServerHost = this.serverHost;
        this.serverHost = serverHost;
        notifyFieldChanged(FIELD_SERVER_HOST, oldServerHost, serverHost);
    }

    /**
     * Gets the value of {@link #serverPort}.
     *
     * @return Value of {@link #serverPort}
     */
    public OrmDecimal getServerPort()
    {
        return serverPort;
    }

    /**
     * Sets the value of {@link #serverPort}.
     *
     * @param serverPort New value of {@link #serverPort}
     */
    public void setServerPort(OrmDecimal serverPort)
    {
        // Port is not range-checked; any OrmDecimal, including null, is stored.
        final OrmDecimal oldServerPort = this.serverPort;
        this.serverPort = serverPort;
        notifyFieldChanged(FIELD_SERVER_PORT, oldServerPort, serverPort);
    }

    /**
     * Gets the value of {@link #serverProtocol}.
     *
     * @return Value of {@link #serverProtocol}
     */
    public String getServerProtocol()
    {
        return serverProtocol;
    }

    /**
     * Sets the value of {@link #serverProtocol}.
     *
     * @param serverProtocol New value of {@link #serverProtocol}
     */
    public void setServerProtocol(String serverProtocol)
    {
        final String oldServerProtocol = this.serverProtocol;
        this.serverProtocol = serverProtocol;
        notifyFieldChanged(FIELD_SERVER_PROTOCOL, oldServerProtocol, serverProtocol);
    }

    /**
     * Gets the value of {@link #databaseHost}.
     *
     * @return Value of {@link #databaseHost}
     */
    public String getDatabaseHost()
    {
        return databaseHost;
    }

    /**
     * Sets the value of {@link #databaseHost}.
     *
     * @param databaseHost New value of {@link #databaseHost}
     */
    public void setDatabaseHost(String databaseHost)
    {
        final String oldDatabaseHost = this.databaseHost;
        this.databaseHost = databaseHost;
        notifyFieldChanged(FIELD_DATABASE_HOST, oldDatabaseHost, databaseHost);
    }

    /**
     * Gets the value of {@link #databasePort}.
     *
     * @return Value of {@link #databasePort}
     */
    public OrmDecimal getDatabasePort()
    {
        return databasePort;
    }

    /**
     * Sets the value of {@link #databasePort}.
     *
     * @param databasePort New value of {@link #databasePort}
     */
    public void setDatabasePort(OrmDecimal databasePort)
    {
        // Same rule as the server port: no range check, and null replaces the ZERO default.
        final OrmDecimal oldDatabasePort = this.databasePort;
        this.databasePort = databasePort;
        notifyFieldChanged(FIELD_DATABASE_PORT, oldDatabasePort, databasePort);
    }

    /**
     * Gets the value of {@link #databaseUsername}.
     *
     * @return Value of {@link #databaseUsername}
     */
    public String getDatabaseUsername()
    {
        return databaseUsername;
    }

    /**
     * Sets the value of {@link #databaseUsername}.
     *
     * @param databaseUsername New value of {@link #databaseUsername}
     */
    public void setDatabaseUsername(String databaseUsername)
    {
        final String oldDatabaseUsername = this.databaseUsername;
        this.databaseUsername = databaseUsername;
        notifyFieldChanged(FIELD_DATABASE_USERNAME, oldDatabaseUsername, databaseUsername);
    }

    /**
     * Gets the value of {@link #databasePassword}.
     *
     * @return Value of {@link #databasePassword}
     */
    public String getDatabasePassword()
    {
        return databasePassword;
    }

    /**
     * Sets the value of {@link #databasePassword}.
     *
     * @param databasePassword New value of {@link #databasePassword}
     */
    public void setDatabasePassword(String databasePassword)
    {
        final String oldDatabasePassword = this.databasePassword;
        this.databasePassword = databasePassword;
        notifyFieldChanged(FIELD_DATABASE_PASSWORD, oldDatabasePassword, databasePassword);
    }

    /**
     * Gets the value of {@link #storageRegion}.
     *
     * @return Value of {@link #storageRegion}
     */
    public String getStorageRegion()
    {
        return storageRegion;
    }

    /**
     * Sets the value of {@link #storageRegion}.
     *
     * @param storageRegion New value of {@link #storageRegion}
     */
    public void setStorageRegion(String storageRegion)
    {
        final String oldStorageRegion = this.storageRegion;
        this.storageRegion = storageRegion;
        notifyFieldChanged(FIELD_STORAGE_REGION, oldStorageRegion, storageRegion);
    }

    /**
     * Gets the value of {@link #storageEndpoint}.
     *
     * @return Value of {@link #storageEndpoint}
     */
    public String getStorageEndpoint()
    {
        return storageEndpoint;
    }

    /**
     * Sets the value of {@link #storageEndpoint}.
     *
     * @param storageEndpoint New value of {@link #storageEndpoint}
     */
    public void setStorageEndpoint(String storageEndpoint)
    {
        final String oldStorageEndpoint = this.storageEndpoint;
        this.storageEndpoint = storageEndpoint;
        notifyFieldChanged(FIELD_STORAGE_ENDPOINT, oldStorageEndpoint, storageEndpoint);
    }

    /**
     * Gets the value of {@link #storageAccessKeyId}.
     *
     * @return Value of {@link #storageAccessKeyId}
     */
    public String getStorageAccessKeyId()
    {
        return storageAccessKeyId;
    }

    /**
     * Sets the value of {@link #storageAccessKeyId}.
     *
     * @param storageAccessKeyId New value of {@link #storageAccessKeyId}
     */
    public void setStorageAccessKeyId(String storageAccessKeyId)
    {
        final String oldStorageAccessKeyId = this.storageAccessKeyId;
        this.storageAccessKeyId = storageAccessKeyId;
        notifyFieldChanged(FIELD_STORAGE_ACCESS_KEY_ID, oldStorageAccessKeyId, storageAccessKeyId);
    }

    /**
     * Gets the value of {@link #storageSecretAccessKey}.
     *
     * @return Value of {@link #storageSecretAccessKey}
     */
    public String getStorageSecretAccessKey()
    {
        return storageSecretAccessKey;
    }

    /**
     * Sets the value of {@link #storageSecretAccessKey}.
     *
     * @param storageSecretAccessKey New value of {@link #storageSecretAccessKey}
     */
    public void setStorageSecretAccessKey(String storageSecretAccessKey)
    {
        final String oldStorageSecretAccessKey = this.storageSecretAccessKey;
        this.storageSecretAccessKey = storageSecretAccessKey;
        // Arguments are field name, old value, new value, the same order as in every other setter.
        notifyFieldChanged(FIELD_STORAGE_SECRET_ACCESS_KEY,
                           oldStorageSecretAccessKey,
                           storageSecretAccessKey);
    }

    /**
     * Gets the value of {@link #storageBucket}.
     *
     * @return Value of {@link #storageBucket}
     */
    public String getStorageBucket()
    {
        return storageBucket;
    }

    /**
     * Sets the value of {@link #storageBucket}.
     *
     * @param storageBucket New value of {@link #storageBucket}
     */
    public void setStorageBucket(String storageBucket)
    {
        final String oldStorageBucket = this.storageBucket;
        this.storageBucket = storageBucket;
        notifyFieldChanged(FIELD_STORAGE_BUCKET, oldStorageBucket, storageBucket);
    }

    /**
     * Gets the value of {@link #storageDelimiter}.
     *
     * @return Value of {@link #storageDelimiter}
     */
    public String getStorageDelimiter()
    {
        return storageDelimiter;
    }

    /**
     * Sets the value of {@link #storageDelimiter}.
     *
     * @param storageDelimiter New value of {@link #storageDelimiter}
     */
    public void setStorageDelimiter(String storageDelimiter)
    {
        final String oldStorageDelimiter = this.storageDelimiter;
        this.storageDelimiter = storageDelimiter;
        notifyFieldChanged(FIELD_STORAGE_DELIMITER, oldStorageDelimiter, storageDelimiter);
    }

    /**
     * Gets the value of {@link #instanceCount}.
     *
     * @return Value of {@link #instanceCount}
     */
    public OrmDecimal getInstanceCount()
    {
        return instanceCount;
    }

    /**
     * Sets the value of {@link #instanceCount}.
     *
     * @param instanceCount New value of {@link #instanceCount}
     */
    public void setInstanceCount(OrmDecimal instanceCount)
    {
        // Stored without a check that the count is whole or non-negative.
        final OrmDecimal oldInstanceCount = this.instanceCount;
        this.instanceCount = instanceCount;
        notifyFieldChanged(FIELD_INSTANCE_COUNT, oldInstanceCount, instanceCount);
    }

    /**
     * Gets the value of {@link #masterKey}.
     *
     * @return Value of {@link #masterKey}
     */
    public String getMasterKey()
    {
        return masterKey;
    }

    /**
     * Sets the value of {@link #masterKey}.
     *
     * @param masterKey New value of {@link #masterKey}
     */
    public void setMasterKey(String masterKey)
    {
        final String oldMasterKey = this.masterKey;
        this.masterKey = masterKey;
        notifyFieldChanged(FIELD_MASTER_KEY, oldMasterKey, masterKey);
    }

    @Override
    public String getCanonicalName()
    {
        // Looked up on each call through the platform context, so ElderenPlatform must hold a
        // context before this runs. The text follows that context's resource configuration.
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_tenant_server);
    }

    @Override
    public String getCanonicalPluralName()
    {
        // Plural form of the same label, resolved the same way on each call.
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_tenant_server_plural);
    }
}
