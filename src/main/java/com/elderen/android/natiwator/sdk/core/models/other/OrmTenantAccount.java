/*
 * Stores a tenant account in the tenant_account table through TenantAccountDao, extending the
 * platform account with a tenant server URL and links to a user and a tenant client. The user and
 * the client are foreign references, so the table keeps their keys and ORMLite refreshes the
 * linked objects when an account is read. Setters report each change through notifyFieldChanged.
 * The Parcel constructor reads fields in the order writeToParcel writes them, after the superclass
 * data.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = TenantAccountDao.class, tableName = "tenant_account")
public class OrmTenantAccount extends OrmAccount {

    //region Description
    public final static String FIELD_TENANT_SERVER_URL  = "tenant_server_url";

    public final static String FIELD_USER               = "user";
    public final static String FIELD_TENANT_CLIENT      = "tenant_client";

    //endregion

    //region Fields

    @DatabaseField(columnName = FIELD_TENANT_SERVER_URL)
    private String tenantServerUrl;

    /**
     * This foreign column holds the user's id; with foreignAutoRefresh, ORMLite queries the full
     * user row when an account is loaded instead of filling in only the id.
     */
    @DatabaseField(columnName = FIELD_USER,
            foreign = true,
            foreignAutoRefresh = true)
    private OrmUser user;

    @DatabaseField(columnName = FIELD_TENANT_CLIENT,
            foreign = true,
            foreignAutoRefresh = true)
    private OrmTenantClient tenantClient;

    //endregion

    //region Constructors
    public OrmTenantAccount() {
        super();
    }

    /**
     * Reads the URL, then the user, then the tenant client, matching writeToParcel; each nested
     * object is read with its own class's loader so that the right Parcel creator is found.
     */
    public OrmTenantAccount(Parcel source) {
        super(source);

        this.tenantServerUrl = ParcelableHelper.readString(source);

        this.user            = ParcelableHelper.readParcelable(source, OrmUser                  .class.getClassLoader());
        this.tenantClient    = ParcelableHelper.readParcelable(source, OrmTenantClient          .class.getClassLoader());
    }
    //endregion

    //region Creator
    public static final Parcelable.Creator<OrmTenantAccount> CREATOR = new Parcelable.Creator<OrmTenantAccount>() {
        @Override
        public OrmTenantAccount createFromParcel(Parcel source) {
            return new OrmTenantAccount(source);
        }

        @Override
        public OrmTenantAccount[] newArray(int size) {
            return new OrmTenantAccount[size];
        }
    };
    //endregion

    //region Parcelable Methods
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);

        ParcelableHelper.write(destination, this.tenantServerUrl);

        // Nested models are written with the flags passed in, and they must stay in the order user
        // then client to match the constructor.
        ParcelableHelper.write(destination, this.user,              flags);
        ParcelableHelper.write(destination, this.tenantClient,      flags);
    }
    //endregion

    //region Public Methods

    public String getTenantServerUrl() {
        return tenantServerUrl;
    }

    public void setTenantServerUrl(String value) {
        String oldValue = this.tenantServerUrl;
        this.tenantServerUrl = value;
        notifyFieldChanged(FIELD_TENANT_SERVER_URL, oldValue, value);
    }

    public OrmUser getUser() {
        return user;
    }

    /**
     * The change is reported under FIELD_USER with the old and new objects, not their ids.
     */
    public void setUser(OrmUser value) {
        OrmUser oldValue = this.user;
        this.user = value;
        notifyFieldChanged(FIELD_USER, oldValue, value);
    }

    public OrmTenantClient getTenantClient() {
        return tenantClient;
    }

    public void setTenantClient(OrmTenantClient value) {
        OrmTenantClient oldValue = this.tenantClient;
        this.tenantClient = value;
        notifyFieldChanged(FIELD_TENANT_CLIENT, oldValue, value);
    }
    //endregion

    //region Override Methods
    @Override
    public String getCanonicalName() {
        // The name comes from a string resource, so the platform must already hold a context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_tenant_account);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_tenant_account_plural);
    }
    //endregion
}
