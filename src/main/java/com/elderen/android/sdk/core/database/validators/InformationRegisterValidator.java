/*
 * Abstract RegisterValidator narrowed to OrmInformationRegister values, with no members of its
 * own.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmInformationRegister;

public abstract class InformationRegisterValidator<T extends OrmInformationRegister> extends RegisterValidator<T> {
}
