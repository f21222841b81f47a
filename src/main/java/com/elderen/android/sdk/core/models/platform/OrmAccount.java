/*
 * Maps an account row in the "account" table, read through AccountDao, and adds one column, the
 * database file name, to what OrmCatalog holds. The value travels through a Parcel after the base
 * fields, and its setter reports each change through notifyFieldChanged. Display names come from
 * Android string resources, fetched through the platform's context.
 */
package com.elderen.android.sdk.core.models.platform;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.platform.AccountDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Учетная запись
 */
@DatabaseTable(tableName = "account", daoClass = AccountDao.class)
public class OrmAccount extends OrmCatalog {

    public static final Parcelable.Creator<OrmAccount> CREATOR = new Parcelable.Creator<OrmAccount>() {
        public OrmAccount createFromParcel(Parcel source) {
            return new OrmAccount(source);
        }

        public OrmAccount[] newArray(int size) {
            return new OrmAccount[size];
        }
    };

    /**
     * Serves both as the ORMLite column name and as the field name passed to notifyFieldChanged,
     * so renaming it changes both.
     */
    public static final String FIELD_DATABASE_FILENAME = "database_filename";

    @DatabaseField(columnName = FIELD_DATABASE_FILENAME)
    private String databaseFilename;

    public OrmAccount() {
        super();
    }

    public OrmAccount(Parcel in) {
        super(in);
        // Must come after super(in) and mirror the write order in writeToParcel, or every field
        // read afterwards would be shifted.
        databaseFilename = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, databaseFilename);
    }

    /** Получает имя файла БД */
    public String getDatabaseFilename() {
        return databaseFilename;
    }

    /** Задает имя файла БД */
    public void setDatabaseFilename(String databaseFilename) {
        // The old value is captured before assignment so that the notification carries both the
        // previous and the new file name.
        String oldValue = this.databaseFilename;
        this.databaseFilename = databaseFilename;
        notifyFieldChanged(FIELD_DATABASE_FILENAME, oldValue, this.databaseFilename);
    }

    @Override
    public String getCanonicalName() {
        // Resolved from resources on every call through the platform's context, not cached, so
        // that context must be available whenever this is called.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_account);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_account_plural);
    }
}
