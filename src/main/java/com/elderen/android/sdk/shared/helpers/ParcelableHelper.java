/*
 * Writes values to an Android Parcel and reads them back in matched pairs, so the readers must be
 * called in the same order and with the same types as the writers. Nullable single values are
 * framed by a presence byte: 1 followed by the payload, or 0 alone. Lists, sets and string arrays
 * carry a leading int count, with -1 for null, while maps and byte arrays use 0 for both null and
 * empty. Item lists and sets clear each OrmObjectItem's owner before writing, and the readers that
 * take an owner set it again on every item.
 */
package com.elderen.android.sdk.shared.helpers;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

public final class ParcelableHelper {
	
	public static void write(Parcel dest, UUID item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeString(item.toString());
		}
	}
	
	public static UUID readUuid(Parcel in) {
		UUID retval = null;
		if (in.readByte() == 1) {
			String id = in.readString();
			// The string goes through idFromString, so a malformed string reads back as null
			// instead of throwing.
			retval = OrmHelper.idFromString(id);
		}
		return retval;
	}
	
	public static void write(Parcel dest, String item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeString(item);
		}
	}
	
	public static String readString(Parcel in) {
		return (in.readByte() == 1) ? in.readString() : null;
	}
	
	public static void write(Parcel dest, byte[] item) {
		// An empty array is written as count 0 with no payload, so it reads back as null, the same
		// as a null array.
		dest.writeInt((item == null) ? 0 : item.length);
		if (item != null && item.length > 0) {
			dest.writeByteArray(item);
		}
	}
	
	public static byte[] readByteArray(Parcel in) {
		int len = in.readInt();
		
		if (len > 0) {
			byte[] bytes = new byte[len];
			// The array sized from the leading count is filled by Parcel.readByteArray, which
			// reads the length-prefixed block that writeByteArray wrote.
			in.readByteArray(bytes);
			return bytes;
		} else {
			return null;
		}
	}
	
	public static void write(Parcel dest, Parcelable item, int flags) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeParcelable(item, flags);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T readParcelable(Parcel in, ClassLoader loader) {
		return (in.readByte() == 1) ? in.<T>readParcelable(loader) : null;
	}
	
	public static void write(Parcel dest, Uri item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeString(item.toString());
		}
	}

	public static Uri readUri(Parcel in) {
		return (in.readByte() == 1) ? Uri.parse(in.readString()) : null;
	}
	
	public static void write(Parcel dest, Map<String, String> item) {
		// Count 0 stands for both null and empty, and the reader returns null for either; each
		// entry is written as a key string followed by its value string.
		dest.writeInt((item == null) ? 0 : item.size());
		if (item != null) {
			for (String key : item.keySet()) {
				dest.writeString(key);
				dest.writeString(item.get(key));
			}
		}
	}
	
	public static Map<String, String> readStringMap(Parcel in) {
		int size = in.readInt();
		if (size > 0) {
			HashMap<String, String> retval = new HashMap<String, String>();
			for (int i = 0; i < size; i++) {
				String key = in.readString();
				String value = in.readString();
				retval.put(key, value);
			}
			return retval;
		}
		return null;
	}
	
	public static void write(Parcel dest, DateTime item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			// Only the instant in milliseconds is stored; readDate rebuilds it in the default time
			// zone, so the original zone is not kept.
			dest.writeLong(item.getMillis());
		}
	}
	
	public static DateTime readDate(Parcel in) {
		return (in.readByte() == 1) ? new DateTime(in.readLong()) : null;
	}
	
	public static <T extends Enum<T>> void write(Parcel dest, Enum<T> item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			// Enums travel by name, so the reader needs a constant with that name; Enum.valueOf
			// throws IllegalArgumentException for an unknown name.
			dest.writeString(item.name());
		}
	}
	
	public static <T extends Enum<T>> T readEnum(Parcel in, Class<T> clazz) {
		int presence = in.readInt();
		if (presence == 1) {
			String name = in.readString();
			return Enum.valueOf(clazz, name);
		} else {
			return null;
		}
	}
	
	public static <T extends Enum<T>> void write(Parcel dest, Set<T> items) {
		// An empty set writes 0 and reads back as an empty set, unlike null, which writes -1 and
		// reads back as null.
		dest.writeInt((items == null) ? -1 : items.size());
		if (items != null) {
			for (T item : items) {
				dest.writeString(item.name());
			}
		}
	}
	
	public static <T extends Enum<T>> Set<T> readEnumSet(Parcel in, Class<T> clazz) {
		int size = in.readInt();
		if (size == -1) {
			// the set is null
			return null;
			
		} else {
			// A LinkedHashSet keeps the constants in the order they were written.
			Set<T> set = new LinkedHashSet<T>(size);
			
			// get all items from the parcel
			for (int i = 0; i < size; i++) {
				String name = in.readString();
				T item = Enum.valueOf(clazz, name);
				set.add(item);
			}
			return set;
			
		}
	}
	
	public static void write(Parcel dest, Serializable item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeSerializable(item);
		}
	}
	
	public static <T> T readSerializable(Parcel in) {
		if (in.readByte() == 1) {
			@SuppressWarnings("unchecked")
			T item = (T)in.readSerializable();
			return item;
		} else {
			return null;
		}
	}
	
	public static void write(Parcel dest, Bundle item) {
		dest.writeByte((item == null) ? (byte)0 : (byte)1);
		if (item != null) {
			dest.writeBundle(item);
		}
	}
	
	public static <T> T readBundle(Parcel in) {
		if (in.readByte() == 1) {
			@SuppressWarnings("unchecked")
			T item = (T)in.readBundle();
			return item;
		} else {
			return null;
		}
	}
	
	/**
	 * Primitives are written raw, with no presence byte.
	 */
	public static void write(Parcel dest, int item) {
		dest.writeInt(item);
	}
	
	public static int readInt(Parcel in) {
		return in.readInt();
	}
	
	public static long readLong(Parcel in) {
		return in.readLong();
	}
	
	public static void write(Parcel dest, double item) {
		dest.writeDouble(item);
	}
	
	public static void write(Parcel dest, long item) {
		dest.writeLong(item);
	}
	
	public static double readDouble(Parcel in) {
		return in.readDouble();
	}
	
	public static BigDecimal readBigDecimal(Parcel in) {
		// BigDecimal travels in its string form, which keeps both the digits and the scale, so
		// 1.50 reads back as 1.50 and not as 1.5.
		return (in.readByte() == 1) ? new BigDecimal(in.readString()) : null;
	}
	
	public static void write(Parcel dest, BigDecimal value) {
		dest.writeByte((value == null) ? (byte)0 : (byte)1);
		if (value != null) {
			dest.writeString(value.toString());
		}
	}
	
	public static OrmDecimal readDecimal(Parcel in) {
		// OrmDecimal and OrmCurrencyNumber use the same presence byte plus toString form and are
		// rebuilt by their own valueOf methods.
		return (in.readByte() == 1) ? OrmDecimal.valueOf(in.readString()) : null;
	}
	
	public static void write(Parcel dest, OrmDecimal value) {
		dest.writeByte((value == null) ? (byte)0 : (byte)1);
		if (value != null) {
			dest.writeString(value.toString());
		}
	}
	
	public static OrmCurrencyNumber readCurrency(Parcel in) {
		return (in.readByte() == 1) ? OrmCurrencyNumber.valueOf(in.readString()) : null;
	}
	
	public static void write(Parcel dest, OrmCurrencyNumber value) {
		dest.writeByte((value == null) ? (byte)0 : (byte)1);
		if (value != null) {
			dest.writeString(value.toString());
		}
	}
	
	public static void write(Parcel dest, boolean item) {
		// true is written as byte 1 and false as byte 0; readBoolean treats any byte other than 1
		// as false.
		dest.writeByte((byte)(item ? 1 : 0));
	}
	
	public static boolean readBoolean(Parcel in) {
		return (in.readByte() == 1);
	}
	
	public static <T extends Parcelable> void write(Parcel dest, List<T> items, int flags) {
		dest.writeInt((items == null) ? -1 : items.size());
		if (items != null) {
			for (Parcelable item : items) {
				// Clearing the owner changes the caller's own items, and it stays null after
				// writing; the owner-taking reader sets it again on the reading side.
				if (OrmObjectItem.class.isAssignableFrom(item.getClass())) {
					((OrmObjectItem)item).setOwner(null);
				}
				dest.writeParcelable(item, flags);
			}
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <K extends OrmObject, T extends OrmObjectItem> OrmCollection<T> readParcelableList(Parcel in, ClassLoader loader, K owner) {
		// The plain list reader decodes the items and OrmCollection.fromParcelable wraps them; a
		// null result skips the owner loop and is returned as it is.
		OrmCollection objectItems = OrmCollection.fromParcelable(readParcelableList(in, loader));
		if (objectItems != null) {
			for (OrmObjectItem objectItem : (OrmCollection<OrmObjectItem>) objectItems) {
				objectItem.setOwner(owner);
			}
		}
		return objectItems;
	}
	
	public static <T extends Parcelable> List<T> readParcelableList(Parcel in, ClassLoader loader) {
		int size = in.readInt();
		if (size == -1) {
			return null;
		} else {
			List<T> items = new ArrayList<T>(size);
			// Each item is read with the given class loader, which must be able to load the
			// classes of the items.
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				T item = (T) in.readParcelable(loader);
				items.add(item);
			}
			return items;
		}
	}
	
	public static <T extends Parcelable> void write(Parcel dest, Set<T> items, int flags) {
		dest.writeInt((items == null) ? -1 : items.size());
		if (items != null) {
			for (Parcelable item : items) {
				if (OrmObjectItem.class.isAssignableFrom(item.getClass())) {
					((OrmObjectItem)item).setOwner(null);
				}
				dest.writeParcelable(item, flags);
			}
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <K extends OrmObject, T extends OrmObjectItem> Set<T> readParcelableSet(Parcel in, ClassLoader loader, K owner) {
		Set objectItems = readParcelableSet(in, loader);
		if (objectItems != null) {
			for (OrmObjectItem objectItem : (Set<OrmObjectItem>) objectItems) {
				objectItem.setOwner(owner);
			}
		}
		return objectItems;
	}
	
	public static <T extends Parcelable> Set<T> readParcelableSet(Parcel in, ClassLoader loader) {
		int size = in.readInt();
		if (size == -1) {
			return null;
		} else {
			// A LinkedHashSet keeps write order; an item equal to an earlier one collapses into
			// it, so the result can be smaller than the count that was read.
			Set<T> items = new LinkedHashSet<T>(size);
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				T item = (T) in.readParcelable(loader);
				items.add(item);
			}
			return items;
		}
	}
	
	public static void write(Parcel dest, List<String> items) {
		// writeStringList adds its own count after this one, so the count appears twice in the
		// parcel.
		dest.writeInt((items == null) ? -1 : items.size());
		if (items != null) {
			dest.writeStringList(items);
		}
	}
	
	public static List<String> readStringList(Parcel in) {
		int size = in.readInt();
		if (size == -1) {
			return null;
		} else {
			List<String> items = new ArrayList<String>(size);
			// readStringList fills the empty list that was presized from the leading count.
			in.readStringList(items);
			return items;
		}
	}
	
	public static void write(Parcel dest, String[] items) {
		dest.writeInt((items == null) ? -1 : items.length);
		if (items != null) {
			dest.writeStringArray(items);
		}
	}
	
	public static String[] readStringArray(Parcel in) {
		int size = in.readInt();
		if (size == -1) {
			return null;
		} else {
			// The array length comes from the leading count, so it matches the length that
			// readStringArray expects from writeStringArray's own prefix.
			String[] items = new String[size];
			in.readStringArray(items);
			return items;
		}
	}
}
