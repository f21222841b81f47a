/*
 * Merges a second query filter into a first one, mutating and returning the first. Conditions from
 * both are combined under an "and", includes are combined keeping the new filter's entry for a
 * repeated relation, fields and order entries are added, and limit and skip are replaced when the
 * new filter sets them.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;
import java.util.List;

public class LBUtils {

    /**
     * A null newFilter returns mainFilter unchanged, and a null mainFilter returns newFilter
     * itself rather than a copy. Otherwise the getter calls also create empty containers on
     * mainFilter as a side effect.
     */
    public static LBFilter mergeFilter(LBFilter mainFilter, LBFilter newFilter) {
        if (newFilter != null) {
            if (mainFilter == null) {
                return newFilter;
            }

            if (newFilter.getWhere() != null && !newFilter.getWhere().isEmpty()) {

                if (mainFilter.getWhere() == null || mainFilter.getWhere().isEmpty()) {
                    mainFilter.setWhere(newFilter.getWhere());
                } else {
                    // Example: main {a:1} and new {b:2} become {and:[{a:1},{b:2}]}, nesting both
                    // original maps without copying.
                    LBFilterWhere where = new LBFilterWhere();
                    LBOperatorAnd and = new LBOperatorAnd();
                    and.add(mainFilter.getWhere());
                    and.add(newFilter.getWhere());
                    where.put(and);
                    mainFilter.setWhere(where);
                }
            }
            if (newFilter.getInclude() != null) {
                if (mainFilter.getInclude() == null) {
                    mainFilter.setInclude(newFilter.getInclude());
                } else {
                    mainFilter.setInclude(mergeFilterInclude(mainFilter.getInclude(), newFilter.getInclude()));
                }
            }
            if (newFilter.getFields() != null && !newFilter.getFields().isEmpty()) {
                if (mainFilter.getFields() == null || mainFilter.getFields().isEmpty()) {
                    mainFilter.setFields(newFilter.getFields());
                } else {
                    // On a shared key the new filter's flag wins.
                    mainFilter.getFields().putAll(newFilter.getFields());
                }
            }
            if (newFilter.getOrder() != null && !newFilter.getOrder().isEmpty()) {
                if (mainFilter.getOrder() == null || mainFilter.getOrder().isEmpty()) {
                    // The list is shared with newFilter, so later appends to mainFilter's order
                    // also change newFilter's; otherwise main's entries stay first and new ones
                    // follow.
                    mainFilter.setOrder(newFilter.getOrder());
                } else {
                    mainFilter.getOrder().addAll(newFilter.getOrder());
                }
            }
            if (newFilter.getLimit() != null) {
                mainFilter.setLimit(newFilter.getLimit());
            }
            if (newFilter.getSkip() != null) {
                mainFilter.setSkip(newFilter.getSkip());
            }
            if (newFilter.getLimit() != null) {
                mainFilter.setLimit(newFilter.getLimit());
            }
        }
        return mainFilter;
    }


    private static List<LBFilterInclude> mergeFilterInclude(List<LBFilterInclude> mainInclude, List<LBFilterInclude> newInclude) {
        if (mainInclude.isEmpty()) {
            return newInclude;
        } else if (newInclude.isEmpty()) {
            return mainInclude;
        } else {
            // Example: main [owner, items] and new [items with scope] give [items with scope,
            // owner]; new entries come first and a main entry survives only if its relation is
            // unseen.
            List<String> uniqueStrings = new ArrayList<>();
            List<LBFilterInclude> result = new ArrayList<>();
            for (LBFilterInclude filterInclude : newInclude) {
                uniqueStrings.add(filterInclude.getRelation());
                result.add(filterInclude);
            }
            for (LBFilterInclude filterInclude : mainInclude) {
                if (!uniqueStrings.contains(filterInclude.getRelation())) {
                    result.add(filterInclude);
                }
            }
            return result;
        }
    }
}
