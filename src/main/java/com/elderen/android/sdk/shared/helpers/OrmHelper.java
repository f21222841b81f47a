/*
 * Small conversions around ORM ids and queries: parsing UUID strings, pulling ids off enumeration
 * and model objects with null handling, and reading a prepared query's result columns through
 * reflection.
 */
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.mapped.BaseMappedQuery;

import java.lang.reflect.Field;
import java.util.UUID;

public final class OrmHelper {
	
	/**
	 * Null, empty and malformed strings all yield null; a parse failure prints its stack trace
	 * instead of throwing.
	 */
	public static UUID idFromString(final String id) {
		if ((id != null) && (id.isEmpty() == false)) {
			// a valid id was given, parse the uuid
			try {
				return UUID.fromString(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static <T extends OrmEnumeration> String extractId(T item) {
		return (item != null) ? item.getId() : null;
	}
	
	public static <T extends OrmEnumeration> String extractStringId(T item) {
		return ((item != null) && (item.getId() != null)) ? item.getId() : null;
	}
	
	public static <T extends OrmModel> String extractStringId(T item) {
		return extractStringId(item, null);
	}
	
	/**
	 * Model ids are UUIDs and are returned in their string form; a null item or a null id gives
	 * defaultValue.
	 */
	public static <T extends OrmModel> String extractStringId(T item, String defaultValue) {
		return ((item != null) && (item.getId() != null)) ? item.getId().toString() : defaultValue;
	}
	
	public static <T extends OrmModel> UUID extractId(T item) {
		return (item != null) ? item.getId() : null;
	}

	/**
	 * The columns a prepared query returns, in their order; ORMLite keeps them in a protected
	 * field with no getter.
	 */
	public static FieldType[] getResultsFieldTypes(BaseMappedQuery<?, ?> query) {
		try {
			Field field = BaseMappedQuery.class.getDeclaredField("resultsFieldTypes");
			field.setAccessible(true);
			// Any reflective failure is rethrown as an IllegalStateException, so the problem
			// surfaces at the first call and not as a null array.
			return (FieldType[]) field.get(query);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
