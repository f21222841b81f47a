/*
 * Abstract ObjectValidator bound to OrmObject values; subclasses supply validate.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.core.models.core.OrmObject;

public abstract class DocumentValidator<T extends OrmObject> extends ObjectValidator<T> {


}
