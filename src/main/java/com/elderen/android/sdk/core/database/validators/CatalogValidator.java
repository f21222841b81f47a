/*
 * Abstract ObjectValidator for OrmObject values that adds no members of its own.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmObject;

public abstract class CatalogValidator<T extends OrmObject> extends ObjectValidator<T> {


}
