/*
 * Declares seven employee roles as register-wrapped instances of an OrmEnumeration subclass, each
 * built from a code, a prefixed key, a compact name and a spaced name. The class can also be
 * rebuilt from an Android Parcel, with the superclass doing the reading.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmEmployeeType extends OrmEnumeration {

    /**
     * Each code matches its field name, and its key repeats that code in snake case under
     * employee_types. For example, ChiefAccountant pairs with employee_types.chief_accountant,
     * name ГлавныйБухгалтер and fullName Главный бухгалтер.
     */
    public static final OrmEmployeeType Director = register(new OrmEmployeeType("Director", "employee_types.director", "Директор", "Директор"));
    public static final OrmEmployeeType ChiefAccountant = register(new OrmEmployeeType("ChiefAccountant", "employee_types.chief_accountant", "ГлавныйБухгалтер", "Главный бухгалтер"));
    public static final OrmEmployeeType Administrator = register(new OrmEmployeeType("Administrator", "employee_types.administrator", "Администратор", "Администратор"));
    public static final OrmEmployeeType Cashier = register(new OrmEmployeeType("Cashier", "employee_types.cashier", "Кассир", "Кассир"));
    public static final OrmEmployeeType Warehouseman = register(new OrmEmployeeType("Warehouseman", "employee_types.warehouseman", "Кладовщик", "Кладовщик"));
    public static final OrmEmployeeType TradingAgent = register(new OrmEmployeeType("TradingAgent", "employee_types.trading_agent", "ТорговыйАгент", "Торговый агент"));
    public static final OrmEmployeeType Other = register(new OrmEmployeeType("Other", "employee_types.other", "Другое", "Другое"));

    /**
     * The class is final, so this protected constructor is reachable only from code in this
     * package.
     */
    protected OrmEmployeeType(String code, String key, String name, String fullName) {
        super(code, key, name, fullName);
    }

    public OrmEmployeeType(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling creates a new instance each time rather than returning one of the seven
     * constants above, so comparing a received value with == against them fails.
     */
    public static final Parcelable.Creator<OrmEmployeeType> CREATOR = new Parcelable.Creator<OrmEmployeeType>() {
        @Override
        public OrmEmployeeType createFromParcel(Parcel in) {
            return new OrmEmployeeType(in);
        }

        @Override
        public OrmEmployeeType[] newArray(int size) {
            return new OrmEmployeeType[size];
        }
    };
}
