/*
 * Defines four check types as shared static constants: income and outcome, each with its own
 * refund. Every constant is built by the protected constructor and passed through register. Parcel
 * support hands all state to OrmEnumeration.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmCheckType extends OrmEnumeration {
    protected OrmCheckType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public static final OrmCheckType Income = register(new OrmCheckType("Income", "check_types.income", "Приход", "Приход"));
    /**
     * The refund keys use snake case, for example IncomeRefund becomes income_refund, and the
     * short names join the words that the full names keep apart.
     */
    public static final OrmCheckType IncomeRefund = register(new OrmCheckType("IncomeRefund", "check_types.income_refund", "ВозвратПрихода", "Возврат прихода"));
    public static final OrmCheckType Outcome = register(new OrmCheckType("Outcome", "check_types.outcome", "Расход", "Расход"));
    public static final OrmCheckType OutcomeRefund = register(new OrmCheckType("OutcomeRefund", "check_types.outcome_refund", "ВозвратРасхода", "Возврат расхода"));

    /**
     * createFromParcel always allocates a new object, never one of the four constants, so identity
     * checks against them fail for a value read from a parcel.
     */
    public static final Parcelable.Creator<OrmCheckType> CREATOR = new Parcelable.Creator<OrmCheckType>() {
        public OrmCheckType createFromParcel(Parcel in) {
            return new OrmCheckType(in);
        }

        public OrmCheckType[] newArray(int size) {
            return new OrmCheckType[size];
        }
    };

    public OrmCheckType(Parcel in) {
        super(in);
    }
}
