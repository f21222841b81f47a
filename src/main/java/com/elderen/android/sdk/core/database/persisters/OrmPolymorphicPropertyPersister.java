/*
 * Stores an OrmPolymorphicProperty in one LONG_STRING column as three colon-separated parts: the
 * value type's id, the value and the relation type. javaToSqlArg always writes both colons. Arrays
 * are printed as their elements joined with ", ", and other values go through
 * StringHelper.toString. resultToSqlArg splits the string back, resolves the type id through
 * OrmValueMetadataType.enumById and parses the value according to that type. Any failure while
 * reading surfaces as an SQLException carrying the column and the stored string.
 */
package com.elderen.android.sdk.core.database.persisters;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Custom ORM persister dealing with {@link OrmPolymorphicProperty}.
 * Values are stored as "valueType:value:relationType".
 */
public class OrmPolymorphicPropertyPersister extends BaseDataType {
	
	private static final OrmPolymorphicPropertyPersister singleton =
		new OrmPolymorphicPropertyPersister();
	
	public static OrmPolymorphicPropertyPersister getSingleton() {
		return singleton;
	}
	
	private OrmPolymorphicPropertyPersister() {
		//we need something big enough for the Array case
		super(SqlType.LONG_STRING, new Class[]{OrmPolymorphicProperty.class});
	}
	
	protected OrmPolymorphicPropertyPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
		throws SQLException {
		String polymorphicPropertyString = results.getString(columnPos);
		
		try {
			OrmPolymorphicProperty polymorphicProperty = new OrmPolymorphicProperty();
			// The type ends at the first ':' and the relation type starts after the last one, so
			// the value between them may hold ':' (as a date's time does). Missing or empty parts
			// are skipped by the checks below.
			String[]               split               = polymorphicPropertyString.split(":", 2);
			// Example: T:a:b:R first splits into T and a:b:R, and the last colon then gives T, a:b
			// and R; T:x stays two parts, leaving no relation type.
			if (split.length > 1 && split[1].contains(":")) {
				int relationStart = split[1].lastIndexOf(':');
				split = new String[]{split[0], split[1].substring(0, relationStart), split[1].substring(relationStart + 1)};
			}
			String                 valueTypeId         = split.length > 0 ? split[0] : null;
			// An empty type id, as written when the value type was null, leaves the property's
			// type unset.
			if (valueTypeId != null && !valueTypeId.isEmpty()) {
				OrmValueMetadataType valueType =
					OrmValueMetadataType.enumById(OrmValueMetadataType.class,
						valueTypeId);
				polymorphicProperty.setValueType(valueType);
			}
			
			String serialValue = split.length > 1 ? split[1] : null;
			if (serialValue != null && !serialValue.isEmpty()) {
				OrmValueMetadataType valueType = polymorphicProperty.getValueType();
				// Without a value type the value cannot be interpreted and stays unset, and a type
				// not matched below also leaves it unset.
				if (valueType != null) {
					if (valueType.equals(OrmValueMetadataType.Relation)) {
						// Relation values become an id through OrmHelper.idFromString instead of
						// being kept as text.
						polymorphicProperty.setValueId(OrmHelper.idFromString(serialValue));
					} else if (valueType.equals(OrmValueMetadataType.String)) {
						polymorphicProperty.setValueId(serialValue);
					} else if (valueType.equals(OrmValueMetadataType.Number)) {
						// Numbers are read with '.' as the decimal point, as toString wrote them.
						polymorphicProperty.setValueId(NumberFormat.getInstance(Locale.US).parse(serialValue));
					} else if (valueType.equals(OrmValueMetadataType.Boolean)) {
						// Any text other than true, ignoring case, reads as false.
						polymorphicProperty.setValueId(Boolean.parseBoolean(serialValue));
					} else if (valueType.equals(OrmValueMetadataType.Array)) {
						// Splits on ", ", the separator Arrays.toString places between elements on
						// the write side.
						String[] actualValue = Iterators.toArray(
							Splitter.on(", ").split(serialValue).iterator(),
							String.class);
						polymorphicProperty.setValueId(actualValue);
					} else if (valueType.equals(OrmValueMetadataType.Date)) {
						polymorphicProperty.setValueId(DateTime.parse(serialValue));
					}
				}
			}

			String relationId = split.length > 2 ? split[2] : null;
			if (relationId != null && !relationId.isEmpty()) {
				polymorphicProperty.setValueRelationType(relationId);
			}
			return polymorphicProperty;
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Problems with column " + columnPos
										  + " parsing polymorphic-string '"
										  + polymorphicPropertyString + "'", e);
		}
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr)
		throws SQLException {
		return defaultStr;
	}
	
	@Override public Object makeConfigObject(FieldType fieldType) throws SQLException {
		return super.makeConfigObject(fieldType);
	}
	
	@Override public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		OrmPolymorphicProperty polymorphicProperty = ((OrmPolymorphicProperty)javaObject);
		StringBuilder          builder             = new StringBuilder();
		// A null value type writes nothing before the first colon, which the reader treats as an
		// unset type.
		if (polymorphicProperty.getValueType() != null) {
			builder.append(polymorphicProperty.getValueType().getId());
		}
		builder.append(":");
		
		if (polymorphicProperty.getValueType() != null && polymorphicProperty.getValueType()
																			 .equals(
																				 OrmValueMetadataType.Array)) {
			String[] valueIdArray     = (String[])polymorphicProperty.getValueId();
			// Arrays.toString gives [a, b], and dropping the first and last characters leaves a, b
			// for the reader to split on ", ". An empty array becomes an empty value, which is
			// read back with no value set.
			String   arrayInnerString = Arrays.toString(valueIdArray);
			arrayInnerString = arrayInnerString.substring(1, arrayInnerString.length() - 1); //cutoff
			builder.append(arrayInnerString);
		} else {
			builder.append(StringHelper.toString(polymorphicProperty.getValueId()));
		}
		// The relation type follows the second colon, and the reader takes everything after the
		// last colon as the relation type.
		return builder.append(":").append(
			StringHelper.toString(polymorphicProperty.getValueRelationType()))
					  .toString();
	}
}
