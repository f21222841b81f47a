/*
 * Abstract RegisterValidator narrowed to OrmAccumulationRegister values, declaring no members of
 * its own.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;

public abstract class AccumulationRegisterValidator<T extends OrmAccumulationRegister>  extends RegisterValidator<T> {
}
