package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

/**
 * Base of information registers: rows that hold the last known values for their dimensions,
 * replaced rather than accumulated (see InformationRegisterDao.bulkUpsert).
 */
public abstract class OrmInformationRegister extends OrmRegister {

    /**
     * Create new instance with default parameters.
     */
    public OrmInformationRegister() { super(); }

    /**
     * Create new instance read from parcel.
     *
     * @param in source parcel
     */
    public OrmInformationRegister(Parcel in) {
        super(in);
    }
}
