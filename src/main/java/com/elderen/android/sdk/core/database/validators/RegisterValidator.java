/*
 * Abstract OrmValueValidator bound to OrmRegister values; subclasses implement validate.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmRegister;

public abstract class RegisterValidator<T extends OrmRegister> extends OrmValueValidator<T> {

}
