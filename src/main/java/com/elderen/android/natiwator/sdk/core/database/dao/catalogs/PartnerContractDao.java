/*
 * Picks the partner contract that applies to a partner and organization, and offers the query and
 * checks that this choice is built on. fetchApplicableContract first tries the partner's own
 * stored contract through validateContractApplicability. If that contract fails, it falls back to
 * fetchAvailableContracts and resolves the result by count and by the "standart" flag. Both paths
 * apply the same filters: Valid status, a date window around the current time, organization,
 * partner, contract type and accounting method. The two helper methods build the contract type
 * lists that callers pass in as filters.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.collect.Collections2;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class PartnerContractDao extends CatalogDao<OrmPartnerContract> {

    // section constructors

    public PartnerContractDao(Class<OrmPartnerContract> type) throws SQLException {
        super(type);
    }

    public PartnerContractDao(ConnectionSource connectionSource, Class<OrmPartnerContract> type) throws SQLException {
        super(connectionSource, type);
    }

    // section contract search

    public OrmPartnerContract fetchApplicableContract(OrmPartner partner, OrmOrganization organization,
                                                      boolean applySampleContracts, List<OrmPartnerContractType> contractTypeList,
                                                      List<OrmPartnerSettlementAccountingMethod> settlementAccountingMethodList) throws SQLException {

        // Stays null unless one of the paths below settles on exactly one contract; null is the
        // answer for both "none found" and "ambiguous".
        OrmPartnerContract contractJustFound = null;

        // The partner's own contract is only tried when both partner and organization are given;
        // otherwise the lookup goes straight to the query.
        if (partner != null && organization != null) {

            if (validateContractApplicability(partner.getContract(), partner, organization,
                    contractTypeList, settlementAccountingMethodList)) {
                contractJustFound = partner.getContract();
            }

        }

        // Reached when the partner has no stored contract or it failed validation.
        if (contractJustFound == null) {

            List<OrmPartnerContract> availableContracts = fetchAvailableContracts(partner, organization,
                    applySampleContracts, contractTypeList, settlementAccountingMethodList);

            if (availableContracts != null && !availableContracts.isEmpty()) {

                // A single candidate is taken as it stands, whether it is a "standart" contract or
                // not.
                if (availableContracts.size() == 1) {
                    contractJustFound = availableContracts.get(0);
                } else {

                    // With several candidates, contracts with "standart" false take precedence.
                    // Exactly one such contract wins outright; two or more make the choice
                    // ambiguous and yield null; none lets the "standart" contracts decide.
                    Collection<OrmPartnerContract> nonSampleContracts = Collections2.filter(availableContracts, argument -> argument != null && !argument.isStandart());
                    OrmCollection<OrmPartnerContract> nonSampleContractsList = new OrmCollection<>(nonSampleContracts);

                    if (nonSampleContractsList.size() == 1) {
                        return nonSampleContractsList.get(0);
                    } else if (nonSampleContractsList.size() > 1) {
                        return null;
                    }

                    // Only reached when no non-"standart" contract exists. The same rule applies
                    // here: exactly one is chosen and more than one returns null.
                    Collection<OrmPartnerContract> sampleContracts = Collections2.filter(availableContracts, argument -> argument != null && argument.isStandart());
                    OrmCollection<OrmPartnerContract> sampleContractsList = new OrmCollection<>(sampleContracts);

                    if (sampleContractsList.size() == 1) {
                        contractJustFound = sampleContractsList.get(0);
                    } else if (sampleContractsList.size() > 1) {
                        return null;
                    }

                }

            }

        }

        // Null here means no stored contract passed validation and the query gave no usable single
        // match.
        return contractJustFound;
    }

    /**
     * Builds an ORMLite query over contracts that are Valid and inside their date window,
     * optionally narrowed by organization, type list and accounting method list. An empty or null
     * filter list means that filter is not applied.
     */
    public List<OrmPartnerContract> fetchAvailableContracts(OrmPartner partner, OrmOrganization organization,
                                                            boolean applySampleContracts, List<OrmPartnerContractType> contractTypeList,
                                                            List<OrmPartnerSettlementAccountingMethod> settlementAccountingMethodList) throws SQLException {

        // Without a partner nothing can match, so an empty list is returned rather than querying.
        if (partner == null) return new ArrayList<>();

        // Captured once so the start and expiry comparisons use the same instant.
        DateTime nowDate = DateTime.now();

        QueryBuilder<OrmPartnerContract, UUID> queryBuilder = queryBuilder();
        Where<OrmPartnerContract, UUID> where = queryBuilder.where();

        // Each optional clause is followed by and(), so the next clause is joined to it by AND.
        if (organization != null) {
            where.eq("organization", organization);
            where.and();
        }

        where.eq("status", OrmPartnerContractStatus.Valid);
        where.and();

        // Only non-empty type lists restrict the query; an empty list would otherwise exclude
        // every row.
        if (contractTypeList != null && !contractTypeList.isEmpty()) {
            where.in("type", contractTypeList);
            where.and();
        }

        if (settlementAccountingMethodList != null && !settlementAccountingMethodList.isEmpty()) {
            where.in("accounting_method", settlementAccountingMethodList);
            where.and();
        }

        // With applySampleContracts, contracts marked "standart" match any partner. Without it,
        // only the partner's own contracts match. In both cases started_at must be strictly before
        // now or null, and expired_at must be at or after now or null.
        if (applySampleContracts) {
            where.and(
                    where.or(where.eq("partner", partner), where.eq("standart", true)),
                    where.or(where.lt("started_at", nowDate), where.isNull("started_at")),
                    where.or(where.ge("expired_at", nowDate), where.isNull("expired_at")));
        } else {
            where.and(
                    where.eq("partner", partner),
                    where.or(where.lt("started_at", nowDate), where.isNull("started_at")),
                    where.or(where.ge("expired_at", nowDate), where.isNull("expired_at")));
        }

        // Lower priority values come first, and among equal priorities the non-"standart" (false)
        // rows come before the "standart" ones.
        queryBuilder.orderBy("priority", true);
        queryBuilder.orderBy("standart", true);

        return queryBuilder.query();

    }

    /**
     * Checks one contract in memory against the same rules the query uses, so a partner's stored
     * contract can be accepted without a database round trip. It returns false on a null contract
     * or partner, a non-Valid or null status, a start in the future, or an expiry in the past.
     */
    public boolean validateContractApplicability(OrmPartnerContract contract, OrmPartner partner, OrmOrganization organization,
                                                 List<OrmPartnerContractType> contractTypeList, List<OrmPartnerSettlementAccountingMethod> settlementAccountingMethodList) {

        if (contract == null) return false;
        if (partner == null) return false;

        if (contract.getStatus() != null && contract.getStatus().equals(OrmPartnerContractStatus.Valid)) {

            if (contract.getStartedAt() != null && contract.getStartedAt().isAfterNow()) {
                return false;
            }

            if (contract.getExpiredAt() != null && contract.getExpiredAt().isBeforeNow()) {
                return false;
            }

            // Organization and partner are compared by reference, so the contract must hold the
            // very same object instances as the arguments. A null organization skips the
            // organization check entirely.
            if (organization != null && organization != contract.getOrganization()) {
                return false;
            }

            if (partner != contract.getPartner()) return false;

            // Null or empty filter lists accept any type or accounting method, matching how
            // fetchAvailableContracts treats them.
            if (contractTypeList != null && !contractTypeList.isEmpty() && !contractTypeList.contains(contract.getType())) {
                return false;
            }

            if (settlementAccountingMethodList != null && !settlementAccountingMethodList.isEmpty() && !settlementAccountingMethodList.contains(contract.getAccountingMethod())) {
                return false;
            }

            return true;

        } else return false;

    }

    // section contract helper

    public List<OrmPartnerContractType> getContractTypeListForCustomer() {
        // A new list is built on every call, so callers may modify it. Other appears in both the
        // customer and supplier lists.
        List<OrmPartnerContractType> contractTypes = new OrmCollection<>();
        contractTypes.add(OrmPartnerContractType.WithCustomer);
        contractTypes.add(OrmPartnerContractType.WithCommissionAgent);
        contractTypes.add(OrmPartnerContractType.Other);
        return contractTypes;
    }

    /**
     * Supplier-side counterpart of the customer list: supplier and committent types plus Other.
     */
    public List<OrmPartnerContractType> getContractTypeListForSupplier() {
        List<OrmPartnerContractType> contractTypes = new OrmCollection<>();
        contractTypes.add(OrmPartnerContractType.WithSupplier);
        contractTypes.add(OrmPartnerContractType.WithCommittent);
        contractTypes.add(OrmPartnerContractType.Other);
        return contractTypes;
    }

}
