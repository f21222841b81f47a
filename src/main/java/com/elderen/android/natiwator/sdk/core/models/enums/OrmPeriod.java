/*
 * Names five reporting periods as registered constants: today, yesterday, week, month and an
 * arbitrary period. Each constant is created from four strings, passed through the inherited
 * register call and stored when the class initializes. The Parcel constructor and CREATOR support
 * Android parceling of these values.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmPeriod extends OrmEnumeration {
    /**
     * Restricted to this class and package; arguments are forwarded in the order name, id,
     * description, presentation.
     */
    protected OrmPeriod(String name, String id, String description, String presentation) {
        super(name, id, description, presentation);
    }

    /**
     * Ids follow the pattern "periods." plus the snake_case form of the system name, for example
     * "periods.today".
     */
    public static final OrmPeriod Today = register(new OrmPeriod(
            "Today",
            "periods.today",
            "ЗаСегодня",
            "За сегодня"));

    public static final OrmPeriod Yesterday = register(new OrmPeriod(
            "Yesterday",
            "periods.yesterday",
            "ЗаВчера",
            "За вчера"));

    public static final OrmPeriod Week = register(new OrmPeriod(
            "Week",
            "periods.week",
            "ЗаНеделю",
            "За неделю"));

    public static final OrmPeriod Month = register(new OrmPeriod(
            "Month",
            "periods.month",
            "ЗаМесяц",
            "За месяц"));

    /**
     * Unlike the other four values, this one names no fixed span; its strings alone carry no start
     * or end date.
     */
    public static final OrmPeriod Period = register(new OrmPeriod(
            "Period",
            "periods.period",
            "ЗаПериод",
            "За период"));

    /**
     * Unparceling builds a new object through the Parcel constructor, distinct from every constant
     * declared above.
     */
    public static final Parcelable.Creator<OrmPeriod> CREATOR = new Parcelable.Creator<OrmPeriod>() {
        @Override
        public OrmPeriod createFromParcel(Parcel in) {
            return new OrmPeriod(in);
        }

        @Override
        public OrmPeriod[] newArray(int size) {
            return new OrmPeriod[size];
        }
    };

    public OrmPeriod(Parcel in) {
        super(in);
    }
}
