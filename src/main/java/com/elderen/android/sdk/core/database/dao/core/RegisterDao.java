/*
 * Base DAO for register rows, which by default are periodical and tied to owners. init reads the
 * allowed owner classes from the data class's ModelConfig when the register is subordinate, and
 * registers an observer that fills in a missing period on create. Owner queries match owner_id and
 * owner_type, the owner's simple class name, and refuse to run on a register that is not
 * subordinate. A per-class integer preference keeps the number of days that records are stored per
 * owner.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public abstract class RegisterDao<T extends OrmRegister> extends ModelDao<T> {

    /**
     * The key is built from the runtime DAO class name, so each concrete register DAO has its own
     * setting, with a default of 0.
     */
    private OrmPreference.OrmIntPreference NUMBER_OF_DAYS_OF_STORAGE_RECORDS_BY_OWNER
            = new OrmPreference.OrmIntPreference(this.getClass().getSimpleName() + ":numberOfDaysOfStorageRecordsByOwner", 0);

    /**
     * Owner classes allowed by ModelConfig; empty when the data class has no ModelConfig or the
     * register is not subordinate.
     */
    private List<Class<? extends OrmObject>> ownerList = new OrmCollection();

    public RegisterDao(ConnectionSource connectionSource, final Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        init();
    }

    public RegisterDao(final Class<T> dataClass) throws SQLException {
        super(dataClass);
        init();
    }

    /**
     * Runs from the constructors, so isSubordinate is called while the object is still being
     * built; subclasses that override it return a constant.
     */
    private void init() {

        if (isSubordinate()) {
            ModelConfig annotationConfig = getDataClass().getAnnotation(ModelConfig.class);
            if (annotationConfig != null) {
                Class<? extends OrmObject>[] owners = annotationConfig.owners();
                this.ownerList = OrmCollection.from(owners);
            }
            // Keeps ownerList non-null in case OrmCollection.from returns null.
            if (ownerList == null) {
                ownerList = new OrmCollection();
            }
        }

        OrmModelObserver beforeOnCreate = new OrmModelObserver<T>() {
            @Override
            public void beforeCreate(T object) throws SQLException {
                // Only a missing period is set, to the current time; a period the caller has set
                // is kept.
                if (object.getPeriod() == null) {
                    object.setPeriod(new DateTime());
                }
            }

            @Override
            public void afterCreate(T object) throws SQLException {

            }

            @Override
            public void afterUpdate(T object) throws SQLException {
            }

            @Override
            public void afterDelete(T object) throws SQLException {
            }

            @Override
            public void beforeUpdate(T object) throws SQLException {
            }

            @Override
            public void beforeUpdateId(T object, UUID newId) throws SQLException {
            }

            @Override
            public void afterUpdateId(T object, UUID newId) throws SQLException {
            }

            @Override
            public void beforeDelete(T object) throws SQLException {
            }
        };
        this.registerObserver(beforeOnCreate);
    }

    /**
     * Throws for a register that is not subordinate; returns an empty list for a null or unsaved
     * owner, or when the query gives null.
     */
    public List<T> queryByOwner(OrmObject owner) throws SQLException {
        if (!isSubordinate()) throw new SQLException("Register is independent");
        if (owner == null || owner.getId() == null) return new ArrayList<>();
        QueryBuilder<T, UUID> queryBuilder = this.queryBuilder();
        queryBuilder.where().eq("owner_id", owner.getId())
                .and()
                .eq("owner_type", owner.getClass().getSimpleName());
        PreparedQuery<T> preparedQuery = queryBuilder.prepare();
        List<T> list = this.query(preparedQuery);
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Same checks as queryByOwner, but the database counts the matching rows instead of loading
     * them.
     */
    public long countByOwner(OrmObject owner) throws SQLException {
        if (!isSubordinate()) throw new SQLException("Register is independent");
        if (owner == null || owner.getId() == null) return 0L;
        QueryBuilder<T, UUID> queryBuilder = this.queryBuilder();
        queryBuilder.where().eq("owner_id", owner.getId())
                .and()
                .eq("owner_type", owner.getClass().getSimpleName());
        return queryBuilder.countOf();
    }

    /**
     * Defaults for registers; subclasses override these to change how the register behaves.
     */
    public boolean isPeriodical() {
        return true;
    }

    public boolean isSubordinate() {
        return true;
    }

    /**
     * Throws a RuntimeException naming the data class when the register is not subordinate,
     * because no owner list applies then.
     */
    public List<Class<? extends OrmObject>> getOwners() {
        if (!isSubordinate()) {
            String message = String.format(Locale.getDefault(), "Регистр %s - независимый",
                    getDataClass().getSimpleName());
            throw new RuntimeException(message);
        }
        return ownerList;
    }

    /**
     * These read and write the per-class storage-days preference; the overload with a ClientHelper
     * passes it through to the preference.
     */
    public int getNumberOfDaysOfStorageRecordsByOwner() {
        return NUMBER_OF_DAYS_OF_STORAGE_RECORDS_BY_OWNER.get();
    }

    public void setNumberOfDaysOfStorageRecordsByOwner(int value) {
        NUMBER_OF_DAYS_OF_STORAGE_RECORDS_BY_OWNER.set(value);
    }

    public void setNumberOfDaysOfStorageRecordsByOwner(ClientHelper clientHelper, int value) {
        NUMBER_OF_DAYS_OF_STORAGE_RECORDS_BY_OWNER.set(clientHelper, value);
    }
}
