/*
 * Lists the recognized marking code formats and fixes three groups of them that MarkingCode's
 * tobacco builders test with containsAll. A format set matches a group only when it holds every
 * member, so each group is a required combination rather than a list of alternatives.
 */
package com.elderen.android.natiwator.sdk.markingcode.models.code;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum MarkingCodeFormat {
    TOBACCO_SINGLE_PACK_TYPE_1,
    TOBACCO_SINGLE_PACK_TYPE_2,
    TOBACCO_GROUP_PACK,
    OTP_SINGLE_PACK_TYPE_1,
    OTP_SINGLE_PACK_TYPE_2,
    OTP_GROUP_PACK,
    NCP_SINGLE_PACK,
    NCP_GROUP_PACK,
    BEER_ALCOHOL,
    BEER_ALCOHOL_WITH_VOLUME;

    /**
     * The getters return these shared HashSets directly, so changing a returned set changes
     * matching for every caller.
     */
    private static final Set<MarkingCodeFormat> tobaccoSinglePackType1 = new HashSet<>(Arrays.asList(
            TOBACCO_SINGLE_PACK_TYPE_1,
            OTP_SINGLE_PACK_TYPE_1,
            NCP_SINGLE_PACK
    ));

    public static Set<MarkingCodeFormat> getTobaccoSinglePackType1() {
        return tobaccoSinglePackType1;
    }

    private static final Set<MarkingCodeFormat> tobaccoSinglePackType2 = new HashSet<>(Arrays.asList(
            TOBACCO_SINGLE_PACK_TYPE_2,
            OTP_SINGLE_PACK_TYPE_2
    ));

    public static Set<MarkingCodeFormat> getTobaccoSinglePackType2() {
        return tobaccoSinglePackType2;
    }

    private static final Set<MarkingCodeFormat> tobaccoGroupPack = new HashSet<>(Arrays.asList(
            TOBACCO_GROUP_PACK,
            OTP_GROUP_PACK,
            NCP_GROUP_PACK
    ));

    public static Set<MarkingCodeFormat> getTobaccoGroupPack() {
        return tobaccoGroupPack;
    }
}
