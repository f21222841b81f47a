/*
 * Abstract OrmValueValidator for OrmObject values, with no members beyond the inherited validate.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmObject;

public abstract class DocumentItemValidator<T extends OrmObject> extends OrmValueValidator<T> {
}
