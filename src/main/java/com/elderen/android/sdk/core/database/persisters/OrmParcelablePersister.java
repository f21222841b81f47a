/*
 * Persists Parcelable objects in a LONG_STRING column. Writing marshals the object into a Parcel,
 * gzips the bytes and Base64-encodes them; reading reverses those steps and hands the rebuilt
 * Parcel to the field type's public constructor taking a Parcel. serializeParcel recycles the
 * Parcel it is given, and the read path recycles its Parcel after construction or on a decoding
 * failure. Default-value strings are returned as given, without decoding.
 */
package com.elderen.android.sdk.core.database.persisters;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Persister dealing with {@link Parcelable} models.
 */
public class OrmParcelablePersister extends BaseDataType {
	
	private static final OrmParcelablePersister singleton = new OrmParcelablePersister();
	
	public static OrmParcelablePersister getSingleton() {
		return singleton;
	}
	
	private OrmParcelablePersister() {
		// we need something big enough
		super(SqlType.LONG_STRING, new Class[]{Parcel.class});
	}
	
	protected OrmParcelablePersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType type, DatabaseResults results, int columnPos) throws SQLException {
		String parcelString = results.getString(columnPos);
		Parcel parcel = null;
		
		try {
			parcel = deserializeParcel(parcelString);
			// The field's declared type must have a public constructor taking a Parcel; otherwise
			// getConstructor fails and the error is rethrown as an SQLException naming the column
			// and the stored string.
			Constructor<?> parcelableConstructor =
				type.getType().getConstructor(Parcel.class);
			return parcelableConstructor.newInstance(parcel);
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Problems with column " + columnPos
										  + " parsing parcelable-string '" + parcelString + "'", e);
		} finally {
			if (parcel != null) {
				// Recycled only after the constructor has read from it, whether construction
				// succeeded or failed.
				parcel.recycle();
			}
		}
	}
	
	@Override public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		Parcel parcel = Parcel.obtain();
		((Parcelable)javaObject).writeToParcel(parcel, 0);
		return serializeParcel(parcel);
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr)
		throws SQLException {
		return defaultStr;
	}
	
	private String serializeParcel(Parcel parcel) {
		try {
			ByteArrayOutputStream     stream = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutputStream =
				new GZIPOutputStream(new BufferedOutputStream(stream));
			gzipOutputStream.write(parcel.marshall());
			// close must come before toByteArray because it writes the remaining compressed data
			// and the gzip trailer; reading the stream earlier would give truncated gzip data.
			gzipOutputStream.close();
			return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			parcel.recycle();
		}
	}
	
	private Parcel deserializeParcel(String parcelString) {
		Parcel parcel = Parcel.obtain();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[]                   buf = new byte[1024];
			GZIPInputStream gzipInputStream =
				new GZIPInputStream(new ByteArrayInputStream(
					Base64.decode(parcelString, Base64.DEFAULT)));
			
			// Decompresses in 1024-byte chunks until read returns -1, collecting the full
			// marshalled bytes.
			while (true) {
				int length = gzipInputStream.read(buf);
				if (length != -1) {
					stream.write(buf, 0, length);
				} else {
					break;
				}
			}
			gzipInputStream.close();
			parcel.unmarshall(stream.toByteArray(), 0, stream.size());
			// unmarshall leaves the read position at the end of the data, so it is rewound for the
			// constructor to read from the start.
			parcel.setDataPosition(0);
			return parcel;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// On a decoding failure the parcel is recycled and the error is thrown.
			parcel.recycle();
			throw new IllegalStateException(e);
		}
	}
}
