/*
 * Maps one row of the tenant_client table through ORMLite, holding per-tenant settings on top of
 * OrmCatalog's state. These settings cover a realm, database credentials, mail server settings,
 * object storage keys and paths, a test flag and a reference to an OrmTenantServer row. The parcel
 * constructor and writeToParcel move the parent's state first and then the seventeen fields in one
 * fixed order, including the nested server object. Every setter keeps the previous value and
 * reports the field key with old and new values through notifyFieldChanged. Singular and plural
 * display names come from string resources of the platform context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.TenantClientDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * ORMLite stores instances in the tenant_client table and builds TenantClientDao as the DAO for
 * this class.
 */
@DatabaseTable(daoClass = TenantClientDao.class, tableName = "tenant_client")
public class OrmTenantClient extends OrmCatalog {

    /**
     * Field names
     */
    public static final String FIELD_REALM = "realm";
    /**
     * Each constant is both the ORMLite column name and the key passed to notifyFieldChanged, so
     * renaming one changes the stored schema and what change listeners receive.
     */
    public static final String FIELD_DATABASE_NAME = "database_name";
    public static final String FIELD_DATABASE_USERNAME = "database_username";
    public static final String FIELD_DATABASE_PASSWORD = "database_password";
    public static final String FIELD_MAIL_TYPE = "mail_type";
    public static final String FIELD_MAIL_HOST = "mail_host";
    public static final String FIELD_MAIL_SECURE = "mail_secure";
    public static final String FIELD_MAIL_PORT = "mail_port";
    public static final String FIELD_MAIL_USERNAME = "mail_username";
    public static final String FIELD_MAIL_PASSWORD = "mail_password";
    public static final String FIELD_STORAGE_ACCESS_KEY_ID = "storage_access_key_id";
    public static final String FIELD_STORAGE_SECRET_ACCESS_KEY = "storage_secret_access_key";
    public static final String FIELD_STORAGE_BUCKET = "storage_bucket";
    public static final String FIELD_STORAGE_ROOT = "storage_root";
    public static final String FIELD_STORAGE_DELIMITER = "storage_delimiter";
    public static final String FIELD_TENANT_SERVER = "tenant_server";
    public static final String FIELD_TEST_MODE = "test_mode";

    /**
     * Creator for parcelable object
     */
    public static final Parcelable.Creator<OrmTenantClient> CREATOR = new Parcelable.Creator<OrmTenantClient>() {
        @Override
        public OrmTenantClient createFromParcel(Parcel source) {
            // Delegates to the parcel constructor, so the read order stays defined in one place.
            return new OrmTenantClient(source);
        }

        @Override
        public OrmTenantClient[] newArray(int size) {
            // The array comes back filled with nulls; the framework fills the slots later.
            return new OrmTenantClient[size];
        }
    };

    /**
     * Realm
     */
    @DatabaseField(columnName = FIELD_REALM)
    private String realm;

    /**
     * Database name
     */
    @DatabaseField(columnName = FIELD_DATABASE_NAME)
    private String databaseName;
    /**
     * The tenant database's username and password are separate string columns next to
     * databaseName, and both travel in the parcel with it.
     */
    @DatabaseField(columnName = FIELD_DATABASE_USERNAME)
    private String databaseUsername;
    @DatabaseField(columnName = FIELD_DATABASE_PASSWORD)
    private String databasePassword;

    /**
     * Mail type
     */
    @DatabaseField(columnName = FIELD_MAIL_TYPE)
    private String mailType;

    /**
     * Mail host
     */
    @DatabaseField(columnName = FIELD_MAIL_HOST)
    private String mailHost;

    /**
     * Mail secure
     */
    @DatabaseField(columnName = FIELD_MAIL_SECURE)
    private boolean mailSecure;

    /**
     * Mail port
     */
    @DatabaseField(columnName = FIELD_MAIL_PORT)
    private OrmDecimal mailPort = OrmDecimal.ZERO;

    /**
     * Mail username
     */
    @DatabaseField(columnName = FIELD_MAIL_USERNAME)
    private String mailUsername;

    /**
     * Mail password
     */
    @DatabaseField(columnName = FIELD_MAIL_PASSWORD)
    private String mailPassword;

    /**
     * Storage access key ID
     */
    @DatabaseField(columnName = FIELD_STORAGE_ACCESS_KEY_ID)
    private String storageAccessKeyId;

    /**
     * Storage secret access key
     */
    @DatabaseField(columnName = FIELD_STORAGE_SECRET_ACCESS_KEY)
    private String storageSecretAccessKey;

   /**
    * Storage bucket
    */
    @DatabaseField(columnName = FIELD_STORAGE_BUCKET)
    private String storageBucket;

    /**
     * Storage root
     */
    @DatabaseField(columnName = FIELD_STORAGE_ROOT)
    private String storageRoot;

    /**
     * Storage delimiter
     */
    @DatabaseField(columnName = FIELD_STORAGE_DELIMITER)
    private String storageDelimiter;

    /**
     * Tenant server
     */
    @DatabaseField(columnName = FIELD_TENANT_SERVER, foreign = true, foreignAutoRefresh = true)
    private OrmTenantServer tenantServer;

    /**
     * Test Mode
     */
    @DatabaseField(columnName = FIELD_TEST_MODE)
    private boolean testMode;

    /**
     * Default constructor
     */
    public OrmTenantClient() {
    }

    /**
     * Creates object from parcel
     * @param in parcel
     */
    public OrmTenantClient(Parcel in) {
        // The parent's state must be read before any field here, mirroring writeToParcel; reading
        // out of order would misalign every later value.
        super(in);

        this.realm = ParcelableHelper.readString(in);
        this.databaseName = ParcelableHelper.readString(in);
        this.databaseUsername = ParcelableHelper.readString(in);
        this.databasePassword = ParcelableHelper.readString(in);
        this.mailType = ParcelableHelper.readString(in);
        this.mailHost = ParcelableHelper.readString(in);
        // Booleans go through their own helper overload, and the read type must match the write
        // type, or later fields are misread.
        this.mailSecure = ParcelableHelper.readBoolean(in);
        // The ZERO initializer only applies to objects built with the no-argument constructor;
        // here mailPort takes whatever readDecimal returns for the value that was written.
        this.mailPort = ParcelableHelper.readDecimal(in);
        this.mailUsername = ParcelableHelper.readString(in);
        this.mailPassword = ParcelableHelper.readString(in);
        this.storageAccessKeyId = ParcelableHelper.readString(in);
        this.storageSecretAccessKey = ParcelableHelper.readString(in);
        this.storageBucket = ParcelableHelper.readString(in);
        this.storageRoot = ParcelableHelper.readString(in);
        this.storageDelimiter = ParcelableHelper.readString(in);
        // The OrmTenantServer class loader is passed so the nested parcelable can be rebuilt as
        // that class; this must stay at the same position as its write.
        this.tenantServer = ParcelableHelper.readParcelable(in, OrmTenantServer.class.getClassLoader());
        // testMode is read last because it is written last; a new field must be added at the same
        // position in both methods.
        this.testMode = ParcelableHelper.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's state is written first, because the parcel constructor reads it back first.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, this.realm);
        ParcelableHelper.write(dest, this.databaseName);
        ParcelableHelper.write(dest, this.databaseUsername);
        ParcelableHelper.write(dest, this.databasePassword);
        ParcelableHelper.write(dest, this.mailType);
        ParcelableHelper.write(dest, this.mailHost);
        // Takes the boolean overload of write, matching the readBoolean call at the same position
        // when reading.
        ParcelableHelper.write(dest, this.mailSecure);
        // Writes the current mailPort, which may no longer be ZERO if a setter replaced it.
        ParcelableHelper.write(dest, this.mailPort);
        ParcelableHelper.write(dest, this.mailUsername);
        ParcelableHelper.write(dest, this.mailPassword);
        ParcelableHelper.write(dest, this.storageAccessKeyId);
        ParcelableHelper.write(dest, this.storageSecretAccessKey);
        ParcelableHelper.write(dest, this.storageBucket);
        ParcelableHelper.write(dest, this.storageRoot);
        ParcelableHelper.write(dest, this.storageDelimiter);
        // The caller's flags are passed on, so the nested server is written with the same flags as
        // this object.
        ParcelableHelper.write(dest, this.tenantServer, flags);
        ParcelableHelper.write(dest, this.testMode);
    }

    /**
     * Getter for realm
     * @return realm
     */
    public String getRealm() {
        return realm;
    }

    /**
     * Setter for realm
     * @param realm realm
     */
    public void setRealm(String realm) {
        String oldValue = this.realm;

        this.realm = realm;

        // The old value is captured before the assignment so listeners get both; no equality check
        // is made here, so calling with the current value still notifies.
        notifyFieldChanged(FIELD_REALM, oldValue, realm);
    }

    /**
     * Getter for databaseName
     * @return databaseName
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Setter for databaseName
     * @param databaseName databaseName
     */
    public void setDatabaseName(String databaseName) {
        String oldValue = this.databaseName;

        this.databaseName = databaseName;

        // Same pattern as setRealm: the old value is captured, the field is assigned, then the
        // change is reported under the column key.
        notifyFieldChanged(FIELD_DATABASE_NAME, oldValue, databaseName);
    }

    /**
     * Getter for databaseUsername
     * @return databaseUsername
     */
    public String getDatabaseUsername() {
        return databaseUsername;
    }

    /**
     * Setter for databaseUsername
     * @param databaseUsername databaseUsername
     */
    public void setDatabaseUsername(String databaseUsername) {
        String oldValue = this.databaseUsername;

        this.databaseUsername = databaseUsername;

        notifyFieldChanged(FIELD_DATABASE_USERNAME, oldValue, databaseUsername);
    }

    /**
     * Getter for databasePassword
     * @return databasePassword
     */
    public String getDatabasePassword() {
        return databasePassword;
    }

    /**
     * Setter for databasePassword
     * @param databasePassword databasePassword
     */
    public void setDatabasePassword(String databasePassword) {
        String oldValue = this.databasePassword;

        this.databasePassword = databasePassword;

        // Reports under FIELD_DATABASE_PASSWORD, the same key as the column, like every setter in
        // this class.
        notifyFieldChanged(FIELD_DATABASE_PASSWORD, oldValue, databasePassword);
    }

    /**
     * Getter for mailType
     * @return mailType
     */
    public String getMailType() {
        return mailType;
    }

    /**
     * Setter for mailType
     * @param mailType mailType
     */
    public void setMailType(String mailType) {
        String oldValue = this.mailType;

        this.mailType = mailType;

        notifyFieldChanged(FIELD_MAIL_TYPE, oldValue, mailType);
    }

    /**
     * Getter for mailHost
     * @return mailHost
     */
    public String getMailHost() {
        return mailHost;
    }

    /**
     * Setter for mailHost
     * @param mailHost mailHost
     */
    public void setMailHost(String mailHost) {
        String oldValue = this.mailHost;

        this.mailHost = mailHost;

        notifyFieldChanged(FIELD_MAIL_HOST, oldValue, mailHost);
    }

    /**
     * Getter for mailSecure
     * @return mailSecure
     */
    public boolean isMailSecure() {
        return mailSecure;
    }

    /**
     * Setter for mailSecure
     * @param mailSecure mailSecure
     */
    public void setMailSecure(boolean mailSecure) {
        boolean oldValue = this.mailSecure;

        this.mailSecure = mailSecure;

        // Primitive old and new values are passed to notifyFieldChanged the same way as the string
        // fields.
        notifyFieldChanged(FIELD_MAIL_SECURE, oldValue, mailSecure);
    }

    /**
     * Getter for mailPort
     * @return mailPort
     */
    public OrmDecimal getMailPort() {
        return mailPort;
    }

    /**
     * Setter for mailPort
     * @param mailPort mailPort
     */
    public void setMailPort(OrmDecimal mailPort) {
        OrmDecimal oldValue = this.mailPort;

        this.mailPort = mailPort;

        // No null check is made, so passing null replaces the ZERO default and listeners receive
        // null as the new value.
        notifyFieldChanged(FIELD_MAIL_PORT, oldValue, mailPort);
    }

    /**
     * Getter for mailUsername
     * @return mailUsername
     */
    public String getMailUsername() {
        return mailUsername;
    }

    /**
     * Setter for mailUsername
     * @param mailUsername mailUsername
     */
    public void setMailUsername(String mailUsername) {
        String oldValue = this.mailUsername;

        this.mailUsername = mailUsername;

        notifyFieldChanged(FIELD_MAIL_USERNAME, oldValue, mailUsername);
    }

    /**
     * Getter for mailPassword
     * @return mailPassword
     */
    public String getMailPassword() {
        return mailPassword;
    }

    /**
     * Setter for mailPassword
     * @param mailPassword mailPassword
     */
    public void setMailPassword(String mailPassword) {
        String oldValue = this.mailPassword;

        this.mailPassword = mailPassword;

        notifyFieldChanged(FIELD_MAIL_PASSWORD, oldValue, mailPassword);
    }

    /**
     * Getter for storageAccessKeyId
     * @return storageAccessKeyId
     */
    public String getStorageAccessKeyId() {
        return storageAccessKeyId;
    }

    /**
     * Setter for storageAccessKeyId
     * @param storageAccessKeyId storageAccessKeyId
     */
    public void setStorageAccessKeyId(String storageAccessKeyId) {
        String oldValue = this.storageAccessKeyId;

        this.storageAccessKeyId = storageAccessKeyId;

        notifyFieldChanged(FIELD_STORAGE_ACCESS_KEY_ID, oldValue, storageAccessKeyId);
    }

    /**
     * Getter for storageSecretAccessKey
     * @return storageSecretAccessKey
     */
    public String getStorageSecretAccessKey() {
        return storageSecretAccessKey;
    }

    /**
     * Setter for storageSecretAccessKey
     * @param storageSecretAccessKey storageSecretAccessKey
     */
    public void setStorageSecretAccessKey(String storageSecretAccessKey) {
        String oldValue = this.storageSecretAccessKey;

        this.storageSecretAccessKey = storageSecretAccessKey;

        // Like the other storage setters, it only replaces the local value; nothing is stored
        // until the object is saved through its DAO.
        notifyFieldChanged(FIELD_STORAGE_SECRET_ACCESS_KEY, oldValue, storageSecretAccessKey);
    }

    /**
     * Getter for storageBucket
     * @return storageBucket
     */
    public String getStorageBucket() {
        return storageBucket;
    }

    /**
     * Setter for storageBucket
     * @param storageBucket storageBucket
     */
    public void setStorageBucket(String storageBucket) {
        String oldValue = this.storageBucket;

        this.storageBucket = storageBucket;

        notifyFieldChanged(FIELD_STORAGE_BUCKET, oldValue, storageBucket);
    }

    /**
     * Getter for storageRoot
     * @return storageRoot
     */
    public String getStorageRoot() {
        return storageRoot;
    }

    /**
     * Setter for storageRoot
     * @param storageRoot storageRoot
     */
    public void setStorageRoot(String storageRoot) {
        String oldValue = this.storageRoot;

        this.storageRoot = storageRoot;

        notifyFieldChanged(FIELD_STORAGE_ROOT, oldValue, storageRoot);
    }

    /**
     * Getter for storageDelimiter
     * @return storageDelimiter
     */
    public String getStorageDelimiter() {
        return storageDelimiter;
    }

    /**
     * Setter for storageDelimiter
     * @param storageDelimiter storageDelimiter
     */
    public void setStorageDelimiter(String storageDelimiter) {
        String oldValue = this.storageDelimiter;

        this.storageDelimiter = storageDelimiter;

        notifyFieldChanged(FIELD_STORAGE_DELIMITER, oldValue, storageDelimiter);
    }

    /**
     * Getter for tenantServer
     * @return tenantServer
     */
    public OrmTenantServer getTenantServer() {
        return tenantServer;
    }

    /**
     * Setter for tenantServer
     * @param tenantServer tenantServer
     */
    public void setTenantServer(OrmTenantServer tenantServer) {
        OrmTenantServer oldValue = this.tenantServer;

        this.tenantServer = tenantServer;

        // Only the reference changes here; for a foreign field, ORMLite stores the server's id in
        // the tenant_server column when this row is saved. Because foreignAutoRefresh is set,
        // loading a client also loads the server row.
        notifyFieldChanged(FIELD_TENANT_SERVER, oldValue, tenantServer);
    }

    /**
     * Getter for testMode
     * @return testMode
     */
    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Setter for testMode
     * @param testMode testMode
     */
    public void setTestMode(boolean testMode) {
        boolean oldValue = this.testMode;

        this.testMode = testMode;

        // Follows the same capture, assign and notify order as the other setters.
        notifyFieldChanged(FIELD_TEST_MODE, oldValue, testMode);
    }

    @Override
    public String getCanonicalName() {
        // Looked up on every call through the platform's context, so the platform instance must
        // already hold one when a display name is requested.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_tenant_client);
    }

    @Override
    public String getCanonicalPluralName() {
        // The plural counterpart of getCanonicalName, looked up the same way from its own string
        // resource.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_tenant_client_plural);
    }
}
