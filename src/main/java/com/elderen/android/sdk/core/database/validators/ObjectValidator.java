/*
 * Abstract OrmValueValidator bound to OrmObject values; subclasses implement validate.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmObject;

public abstract class ObjectValidator<T extends OrmObject> extends OrmValueValidator<T> {
}
