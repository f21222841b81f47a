/*
 * Represents a user stored in the user table through UserDao, with a username, an email and a link
 * to a principal record of any catalog model. That link is kept as two indexed columns, the
 * principal's model name and its UUID, while the principal object itself is only cached in memory.
 * getPrincipal loads it lazily through the DAO that ProjectHelper finds for the model name. Both
 * setPrincipal overloads keep type, id and cache consistent and report type and id changes through
 * notifyFieldChanged. Parceling also writes the cached principal, and the Parcel constructor reads
 * fields in the same order.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.UserDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(daoClass = UserDao.class, tableName = "user")
public class OrmUser extends OrmModel {

    //region Description
    public final static String FIELD_USERNAME        = "username";
    public final static String FIELD_EMAIL           = "email";

    public final static String FIELD_PRINCIPAL_TYPE  = "principal_type";
    public final static String FIELD_PRINCIPAL_ID    = "principal_id";
    //endregion

    //region Fields
    @DatabaseField(columnName = FIELD_USERNAME)
    private String username;

    @DatabaseField(columnName = FIELD_EMAIL)
    private String email;

    @DatabaseField(columnName = FIELD_PRINCIPAL_TYPE, index = true)
    private String principalType;

    @DatabaseField(columnName = FIELD_PRINCIPAL_ID,
            dataType = DataType.UUID,
            index = true)
    private UUID principalId;

    /**
     * This field is not a database column: only principalType and principalId are stored, and it
     * caches the object they point to; null means not loaded yet or no principal.
     */
    private OrmCatalog principal;
    //endregion

    //region Constructors
    public OrmUser() {
        super();
    }

    public OrmUser(Parcel source) {
        super(source);

        this.username      = ParcelableHelper.readString(source);
        this.email         = ParcelableHelper.readString(source);

        this.principalType = ParcelableHelper.readString(source);
        this.principalId   = ParcelableHelper.readUuid(source);

        // If the type is null or ProjectHelper cannot resolve it, classLoader stays null and
        // readParcelable receives null as the loader.
        Class modelClass = null;
        ClassLoader classLoader = null;

        // The principal's class is resolved from its stored model name
        if(this.principalType != null &&
           (modelClass = ProjectHelper.instance().parseModelName(this.principalType)) != null) {
            classLoader = modelClass.getClassLoader();
        }

        // The principal is read last because writeToParcel writes it last, after the type and id.
        this.principal  = ParcelableHelper.readParcelable(source, classLoader);
    }
    //endregion

    //region Creator
    public static final Parcelable.Creator<OrmUser> CREATOR = new Parcelable.Creator<OrmUser>() {
        @Override
        public OrmUser createFromParcel(Parcel source) {
            return new OrmUser(source);
        }

        @Override
        public OrmUser[] newArray(int size) {
            return new OrmUser[size];
        }
    };
    //endregion

    //region Parcelable Methods
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);

        ParcelableHelper.write(destination, this.username);
        ParcelableHelper.write(destination, this.email);

        ParcelableHelper.write(destination, this.principalType);
        ParcelableHelper.write(destination, this.principalId);

        ParcelableHelper.write(destination, this.principal, flags);
    }
    //endregion

    //region Public Methods
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getPrincipalType() {
        return this.principalType;
    }

    public UUID getPrincipalId() {
        return this.principalId;
    }

    /**
     * Returns the cached principal when present. Otherwise, when both type and id are set, it
     * resolves the model class, asks ProjectHelper for its DAO, queries by id and caches the
     * result. It returns null when the type cannot be resolved, no DAO exists or no row matches,
     * and passes on any SQLException from the query. The cast to T is unchecked, so a caller
     * expecting the wrong catalog type gets a ClassCastException where it uses the result.
     */
    public <T extends OrmCatalog> T getPrincipal() throws SQLException {
        if(this.principal == null && this.principalType != null && this.principalId != null) {
            Class modelClass = ProjectHelper.instance().parseModelName(this.principalType);
            if(modelClass != null) {
                Dao dao = ProjectHelper.instance().getDao(modelClass);
                if(dao != null) {
                    this.principal = (OrmCatalog)dao.queryForId(this.principalId);
                }
            }
        }

        return (T)this.principal;
    }

    public <T extends OrmCatalog> void setPrincipal(T value) {
        String oldType = this.principalType;
        UUID oldValue = this.principalId;

        this.principal = value;

        if(this.principal != null) {
            // The simple class name becomes the stored type, which getPrincipal and the Parcel
            // constructor later pass to parseModelName to find the class again.
            this.principalType = this.principal.getClass().getSimpleName();
            this.principalId   = value.getId();
        } else {
            // Clearing the principal also clears both stored columns, so getPrincipal returns null
            // afterwards.
            this.principalType = null;
            this.principalId   = null;
        }

        // Type and id are reported as two separate changes, each with its own old value.
        notifyFieldChanged(FIELD_PRINCIPAL_TYPE, oldType,  this.principalType);
        notifyFieldChanged(FIELD_PRINCIPAL_ID,   oldValue, this.principalId);
    }

    public void setPrincipal(String principalType, UUID principalId) {
        String oldType = this.principalType;
        UUID oldValue = this.principalId;

        // The cache is dropped because the new type and id may point to another record; the next
        // getPrincipal call loads that record from the database.
        this.principal     = null;

        this.principalType = principalType;
        this.principalId   = principalId;

        notifyFieldChanged(FIELD_PRINCIPAL_TYPE, oldType,  principalType);
        notifyFieldChanged(FIELD_PRINCIPAL_ID,   oldValue, principalId);
    }
    //endregion

    //region Override Methods
    @Override
    public String toString() {
        return StringHelper.toString(this.username, this.email);
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_user);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_user_plural);
    }
    //endregion
}
