/*
 * Non-periodic information register DAO for contact details attached to arbitrary owner objects.
 * Each query keys rows by the owner's id together with the owner's simple class name, then narrows
 * them by contact type, contact kind, or lists of either. The list and map lookups replace a null
 * query result with an empty collection. findContactInformation filters an already loaded list in
 * memory, so callers can fetch once and pick several entries from it.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.google.common.base.Objects;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContactInformationDao extends InformationRegisterDao<OrmContactInformation> {
    public ContactInformationDao(Class<OrmContactInformation> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactInformationDao(ConnectionSource connectionSource, Class<OrmContactInformation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The object itself must not be null, because its id is read first; an unsaved object with no
     * id yields an empty list without touching the database.
     */
    public <T extends OrmObject> List<OrmContactInformation> fetchContactInformationList(T object, OrmContactType contactType, OrmContactKind contactKind) throws SQLException {
        if (object.getId() == null) {
            return new ArrayList<>();
        }
        QueryBuilder<OrmContactInformation, UUID> qb = queryBuilder();
        Where<OrmContactInformation, UUID> where = qb.where();
        where.eq("owner_id", object.getId()).and().
                eq("owner_type", object.getClass().getSimpleName());
        // Type and kind filters are appended only when they are given, so passing null for both
        // returns every contact row of the owner.
        if (contactType != null) {
            where.and().eq("type", contactType);
        }
        if (contactKind != null) {
            where.and().eq("kind", contactKind);
        }
        // Ascending order by type keeps rows of the same type next to each other in the returned
        // list.
        qb.orderBy("type", true);
        List<OrmContactInformation> query = qb.query();
        return query != null ? query : new ArrayList<OrmContactInformation>();
    }

    public <T extends OrmObject> List<OrmContactInformation> fetchContactInformationList(T object) throws SQLException {
        return fetchContactInformationList(object, null, null);
    }

    /**
     * Builds a map keyed by contact type; if the owner has several rows of one type, whichever
     * comes last in the query result replaces the earlier ones.
     */
    public <T extends OrmObject> HashMap<OrmContactType, OrmContactInformation> fetchContactInformationMapByTypeList(T object, OrmContactType[] contactTypes) throws SQLException {
        if (object == null) {
            return new HashMap<>();
        }
        QueryBuilder<OrmContactInformation, UUID> qb = queryBuilder();
        qb.where().eq("owner_id", object.getId()).and()
                .eq("owner_type", object.getClass().getSimpleName()).and()
                .in("type", (Object[]) contactTypes);
        List<OrmContactInformation> queryList = qb.query();
        if (queryList == null) {
            return new HashMap<>();
        }
        HashMap<OrmContactType, OrmContactInformation> contactInformationsMap = new HashMap<>(queryList.size());
        for (OrmContactInformation contactInformation : queryList) {
            contactInformationsMap.put(contactInformation.getType(), contactInformation);
        }
        return contactInformationsMap;
    }

    public <T extends OrmObject> OrmContactInformation fetchContactInformationByType(T object, OrmContactType contactType) throws SQLException {
        // Wraps the single type in an array; since the map holds at most one entry per key and
        // only one type was requested, the first value is the only value.
        Map<OrmContactType, OrmContactInformation> contactInformationsMap = fetchContactInformationMapByTypeList(object, new OrmContactType[]{contactType});
        if (contactInformationsMap == null || contactInformationsMap.isEmpty()) {
            return null;
        }
        return contactInformationsMap.values().iterator().next();
    }

    /**
     * Kinds are matched by their ids; a null or empty kind list drops the kind filter and returns
     * every contact row of the owner. Unlike fetchContactInformationList, a non-null object with a
     * null id still runs the query.
     */
    public <T extends OrmObject> List<OrmContactInformation> fetchContactInformationListByKindList(T object, List<OrmContactKind> contactKinds) throws SQLException {
        if (object == null) {
            return new ArrayList<>();
        }
        QueryBuilder<OrmContactInformation, UUID> qb = queryBuilder();
        Where<OrmContactInformation, UUID> where = qb.where();
        where.eq("owner_id", object.getId()).and()
                .eq("owner_type", object.getClass().getSimpleName());
        if (contactKinds != null && !contactKinds.isEmpty()) {
            UUID[] contactKindIdList = new UUID[contactKinds.size()];
            for (int i = 0; i < contactKinds.size(); i++) {
                contactKindIdList[i] = contactKinds.get(i).getId();
            }
            where.and().in("kind", (Object[]) contactKindIdList);
        }
        List<OrmContactInformation> queryList = qb.query();
        return queryList != null ? queryList : new ArrayList<OrmContactInformation>();
    }

    /**
     * Linear scan that returns the first entry whose type and kind both equal the arguments;
     * Objects.equal treats two nulls as equal, so null arguments match entries that lack a type or
     * kind. The list must not be null.
     */
    public OrmContactInformation findContactInformation(List<OrmContactInformation> contactInformations, OrmContactType contactType, OrmContactKind contactKind) {
        for (OrmContactInformation contactInfo : contactInformations) {
            if (Objects.equal(contactInfo.getType(), contactType) && Objects.equal(contactInfo.getKind(), contactKind)) {
                return contactInfo;
            }
        }
        return null;
    }

    @Override
    public boolean isPeriodical() {
        return false;
    }

    @Override
    public boolean isSubordinate() {
        return false;
    }

}
