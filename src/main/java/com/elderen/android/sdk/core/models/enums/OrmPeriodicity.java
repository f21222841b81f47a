/*
 * Lists ten predefined periodicity values as OrmEnumeration constants, each passed through
 * register when the class initializes, with keys under "periodicity." and identical long and short
 * display text. Static fields initialize in textual order, so the register calls run Second,
 * Minute, Hour, Day, Quarter, Year, Week, Month, TenDayPeriod, HalfYear, which is not sorted by
 * the length of the period. Both CREATOR and the Parcel constructor pass the Parcel straight to
 * the base class.
 */
package com.elderen.android.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Периодичность
 * <p>
 * Перечисление: Секунда, Минута, Час, День, Квартал, Год, Неделя, Месяц, Декада, Полгода
 * <p>
 * 10 записей
 */
public final class OrmPeriodicity extends OrmEnumeration {

    /**
     * Android needs this public static CREATOR to unparcel the type; each call builds a fresh
     * instance from the Parcel rather than returning a registered constant.
     */
    public static final Parcelable.Creator<OrmPeriodicity> CREATOR = new Parcelable.Creator<OrmPeriodicity>() {
        public OrmPeriodicity createFromParcel(Parcel source) {
            return new OrmPeriodicity(source);
        }

        public OrmPeriodicity[] newArray(int size) {
            return new OrmPeriodicity[size];
        }
    };
    /**
     * Имя предопределенного значения: Second
     */
    public static final OrmPeriodicity Second = register(new OrmPeriodicity("Second",
            "periodicity.second",
            "Секунда",
            "Секунда"));

    /**
     * Имя предопределенного значения: Minute
     */
    public static final OrmPeriodicity Minute = register(new OrmPeriodicity("Minute",
            "periodicity.minute",
            "Минута",
            "Минута"));

    /**
     * Имя предопределенного значения: Hour
     */
    public static final OrmPeriodicity Hour = register(new OrmPeriodicity("Hour",
            "periodicity.hour",
            "Час",
            "Час"));

    /**
     * Имя предопределенного значения: Day
     */
    public static final OrmPeriodicity Day = register(new OrmPeriodicity("Day",
            "periodicity.day",
            "День",
            "День"));

    /**
     * Имя предопределенного значения: Quarter
     */
    public static final OrmPeriodicity Quarter = register(new OrmPeriodicity("Quarter",
            "periodicity.quarter",
            "Квартал",
            "Квартал"));

    /**
     * Имя предопределенного значения: Year
     */
    public static final OrmPeriodicity Year = register(new OrmPeriodicity("Year",
            "periodicity.year",
            "Год",
            "Год"));

    /**
     * Имя предопределенного значения: Week
     */
    public static final OrmPeriodicity Week = register(new OrmPeriodicity("Week",
            "periodicity.week",
            "Неделя",
            "Неделя"));

    /**
     * Имя предопределенного значения: Month
     */
    public static final OrmPeriodicity Month = register(new OrmPeriodicity("Month",
            "periodicity.month",
            "Месяц",
            "Месяц"));

    /**
     * Имя предопределенного значения: TenDayPeriod
     */
    public static final OrmPeriodicity TenDayPeriod = register(new OrmPeriodicity("TenDayPeriod",
            "periodicity.ten_day_period",
            "Декада",
            "Декада"));

    /**
     * Имя предопределенного значения: HalfYear
     */
    public static final OrmPeriodicity HalfYear = register(new OrmPeriodicity("HalfYear",
            "periodicity.half_year",
            "Полгода",
            "Полгода"));

    /**
     * The key is the name in lower snake case under "periodicity.", so TenDayPeriod gives
     * "periodicity.ten_day_period" and HalfYear gives "periodicity.half_year"; the class is final
     * and this constructor is protected, so only this class and its package can make values.
     */
    protected OrmPeriodicity(String name, String key, String displayValue, String displayValueShort) {
        super(name, key, displayValue, displayValueShort);
    }

    /**
     * Reads nothing itself: the base constructor consumes the Parcel, so its read order must match
     * whatever the base writeToParcel wrote.
     */
    public OrmPeriodicity(Parcel in) {
        super(in);
    }
}
