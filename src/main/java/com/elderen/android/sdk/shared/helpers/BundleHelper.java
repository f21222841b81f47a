/*
 * Saves a map of named values into an Android Bundle and restores it, using a registered
 * TypeWrapper that knows how to write and read each value's type. packBundle writes each value
 * through its wrapper and records, in a nested index bundle, which wrapper class handled each key.
 * The unpack methods read that index and call the same wrappers to rebuild the map, either whole
 * or filtered by type. Plain values go straight into the bundle, and fragments go through the
 * host's FragmentManager. ORM models and collections are serialized into a binary preferences
 * store, with only a random key kept in the bundle, and those bytes are removed when they are read
 * back.
 */
package com.elderen.android.sdk.shared.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ironz.binaryprefs.BinaryPreferencesBuilder;
import com.ironz.binaryprefs.Preferences;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.utils.FastByteArrayOutputStream;
import com.elderen.android.sdk.shared.utils.FragmentCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.joda.time.DateTime;

/**
 * Holds only static members; the maps below are shared by every caller, and nothing here is
 * synchronized.
 */
public final class BundleHelper {

	/**
	 * Key of the nested index bundle. Each entry in it maps a caller key to the class name of the
	 * wrapper that packed it, and the unpack methods read only the keys listed there.
	 */
	private static final String BUNDLE_HELPER_KEY = "BUNDLE_HELPER_CONTAINER";
	/**
	 * Wrappers by class name, in registration order. Unpacking looks up wrappers here by the
	 * recorded name, and choosing a wrapper for a new class scans this map in order.
	 */
	private static final Map<String, TypeWrapper> CACHE_TYPE_WRAPPER_BY_STRING = new LinkedHashMap<>();
	/**
	 * Remembers the wrapper chosen for each value class, so the first scan's answer is kept even
	 * if a wrapper registered later could also handle that class.
	 */
	private static final Map<Class, TypeWrapper> CACHE_TYPE_WRAPPER_BY_CLASS = new LinkedHashMap<>();
	/**
	 * Holds a caller-supplied unpacked map for each bundle; this class only stores, returns and
	 * removes entries here when asked.
	 */
	private static final Map<Bundle, Map<String, Object>> unpackedBundleCache = new LinkedHashMap<>();
	/**
	 * The last state bundle packBundle wrote for each host. A newer save of the same host replaces
	 * it, so the models and collections it stored outside the bundle are released then.
	 */
	private static final Map<Object, Bundle> lastPackedBundle = new WeakHashMap<>();

	static {
		// Order matters: getValidTypeWrapper takes the first wrapper whose canHandle accepts the
		// class, so the broad Parcelable and Serializable wrappers come last as fallbacks. A
		// String is also Serializable, but StringTypeWrapper is found first. A Bundle is
		// Parcelable, yet it goes to BundleTypeWrapper. The model and collection wrappers build
		// their preference stores here, when the class is loaded.
		registerType(new EnumerationArrayTypeWrapper());
		registerType(new OrmCurrencyTypeWrapper());
		registerType(new OrmDecimalTypeWrapper());
		registerType(new BigDecimalTypeWrapper());
		registerType(new StringTypeWrapper());
		registerType(new StringArrayTypeWrapper());
		registerType(new IntegerTypeWrapper());
		registerType(new IntegerArrayTypeWrapper());
		registerType(new ShortTypeWrapper());
		registerType(new ShortArrayTypeWrapper());
		registerType(new LongTypeWrapper());
		registerType(new LongArrayTypeWrapper());
		registerType(new FloatTypeWrapper());
		registerType(new FloatArrayTypeWrapper());
		registerType(new DoubleTypeWrapper());
		registerType(new DoubleArrayTypeWrapper());
		registerType(new BooleanTypeWrapper());
		registerType(new BooleanArrayTypeWrapper());
		registerType(new DateTypeWrapper());
		registerType(new DateTimeTypeWrapper());
		registerType(new FragmentTypeWrapper());
		registerType(new FragmentArrayTypeWrapper());
		registerType(new BundleTypeWrapper());
		registerType(new FragmentCacheTypeWrapper());
		registerType(new ModelTypeWrapper<>());
		registerType(new OrmCollectionTypeWrapper<>());
		registerType(new ParcelableTypeWrapper());
		registerType(new SerializableTypeWrapper());
	}

	/**
	 * Replaces any map cached earlier for the same bundle; the entry stays until
	 * flushUnpackedBundleCache removes it.
	 */
	public static void cacheUnpackedBundle(Bundle bundle, Map<String, Object> container) {
		unpackedBundleCache.put(bundle, container);
	}

	@Nullable
	public static Map<String, Object> getCachedUnpackedBundle(Bundle bundle) {
		return unpackedBundleCache.get(bundle);
	}

	public static void flushUnpackedBundleCache(Bundle bundle) {
		unpackedBundleCache.remove(bundle);
	}

	/**
	 * Rebuilds every recorded value into target under the key it was packed with. A key whose
	 * recorded wrapper class name is not registered is skipped. A null result is left out of
	 * target rather than stored as null. Unpacking model or collection entries removes their
	 * stored bytes, so a second call on the same bundle no longer gets their contents.
	 */
	public static void unpackBundle(Object that, Bundle bundle, Map<String, Object> target) {
		if(bundle != null && bundle.containsKey(BUNDLE_HELPER_KEY)) {
			Bundle cs = bundle.getBundle(BUNDLE_HELPER_KEY);

			if(cs != null) {
				for(String cacheKey : cs.keySet()) {
					TypeWrapper tw = CACHE_TYPE_WRAPPER_BY_STRING.get(cs.getString(cacheKey));

					if(tw != null) {
						Object result = tw.unpack(that, bundle, cacheKey);

						if(result != null) {
							target.put(cacheKey, result);
						}
					}
				}
			}
		}
	}

	/**
	 * Unpacks only the entries whose recorded wrapper matches the wrapper chosen for one of the
	 * given types. The test tw.getClass().isInstance(ctw) passes when the wrapper resolved for a
	 * type is an instance of the recorded wrapper's class. Passing a type therefore selects the
	 * entries packed by the wrapper that type would itself be packed with. A type that no wrapper
	 * accepts resolves to null and selects nothing. Unlike unpackBundle, a null result is still
	 * put into target.
	 */
	public static void unpackBundleByIncludeTypes(Object that, Bundle bundle, Map<String, Object> target, Class<?> types[]) {
		if(bundle != null && bundle.containsKey(BUNDLE_HELPER_KEY)) {
			Bundle cs = bundle.getBundle(BUNDLE_HELPER_KEY);

			if(cs != null) {
				for(String cacheKey : cs.keySet()) {
					TypeWrapper tw = CACHE_TYPE_WRAPPER_BY_STRING.get(cs.getString(cacheKey));

					if(tw != null) {

						for(Class<?> type : types) {
							TypeWrapper ctw = getValidTypeWrapper(type);

							if(ctw != null && tw.getClass().isInstance(ctw)) {
								target.put(cacheKey, tw.unpack(that, bundle, cacheKey));
								break;
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Works as the inverse of unpackBundleByIncludeTypes. An entry is skipped when its wrapper
	 * matches the wrapper chosen for any given type, and every other registered entry is unpacked,
	 * null results included. The labelled continue moves straight to the next key once one type
	 * matches.
	 */
	public static void unpackBundleByExcludeTypes(Object that, Bundle bundle, Map<String, Object> target, Class<?> types[]) {
		if(bundle != null && bundle.containsKey(BUNDLE_HELPER_KEY)) {
			Bundle cs = bundle.getBundle(BUNDLE_HELPER_KEY);

			if(cs != null) {
				ck:
				for(String cacheKey : cs.keySet()) {
					TypeWrapper tw = CACHE_TYPE_WRAPPER_BY_STRING.get(cs.getString(cacheKey));

					if(tw != null) {

						for(Class<?> type : types) {
							TypeWrapper ctw = getValidTypeWrapper(type);

							if(ctw != null && tw.getClass().isInstance(ctw)) {
								continue ck;
							}
						}

						target.put(cacheKey, tw.unpack(that, bundle, cacheKey));
					}
				}
			}
		}
	}

	/**
	 * Writes each source value through its wrapper, then stores the index. A null value finds no
	 * wrapper and is dropped. A value whose pack returns false is left out of the index, so no
	 * unpack reads it, although that wrapper may already have written some of its derived keys.
	 */
	public static void packBundle(Object that, Bundle bundle, Map<String, Object> source) {
		// Unpacking the host's previous state removes its stored bytes, which nothing reads again.
		Bundle previous = lastPackedBundle.put(that, bundle);
		if(previous != null && previous != bundle) {
			unpackBundleByIncludeTypes(that, previous, new LinkedHashMap<>(), new Class<?>[] {OrmModel.class, OrmCollection.class});
		}
		// A fresh index is built on each call, so keys packed into this bundle by an earlier call
		// drop out of the index unless source holds them again.
		Bundle cs = new Bundle();

		for(Map.Entry<String, Object> entry : source.entrySet()) {
			TypeWrapper tw = getValidTypeWrapper(entry.getValue());

			if(tw != null) {
				if(tw.pack(that, bundle, entry.getKey(), entry.getValue())) {
					// Derived keys written by wrappers, such as key plus "_size", "_class" or an
					// index, share the bundle with the caller's keys. Caller keys must therefore
					// stay distinct from those names.
					cs.putString(entry.getKey(), tw.getClass().getName());
				}
			}
		}

		bundle.putBundle(BUNDLE_HELPER_KEY, cs);
	}

	/**
	 * Reads one value through the wrapper named in the index, passing context as the host.
	 * Fragment wrappers therefore find a manager only when the context is an AppCompatActivity.
	 * Returns null when the bundle, its index or the key is absent. A model or collection read
	 * this way has its stored bytes removed.
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T get(Context context, Bundle bundle, String key) {
		if(bundle != null && bundle.containsKey(BUNDLE_HELPER_KEY)) {
			Bundle cs = bundle.getBundle(BUNDLE_HELPER_KEY);

			if(cs != null && cs.containsKey(key)) {
				TypeWrapper tw = CACHE_TYPE_WRAPPER_BY_STRING.get(cs.getString(key));
				return (T) tw.unpack(context, bundle, key);
			}
		}

		return null;
	}

	/**
	 * Adds one value outside packBundle. The index is created if the bundle has none, and the
	 * index's other entries are kept. A null bundle, key or value, or a value no wrapper accepts,
	 * changes nothing.
	 */
	public static <T> void put(Context context, Bundle bundle, String key, T value) {
		if(bundle == null || key == null || value == null) return;
		TypeWrapper tw = getValidTypeWrapper(value);
		if(tw == null) return;

		Bundle cs;

		if(bundle.containsKey(BUNDLE_HELPER_KEY)) {
			cs = bundle.getBundle(BUNDLE_HELPER_KEY);
		} else {
			cs = new Bundle();
			bundle.putBundle(BUNDLE_HELPER_KEY, cs);
		}

		// If the bundle holds the index key with a value that is not a bundle, getBundle gives
		// null. The value is then packed without being recorded, so the unpack methods will not
		// find it.
		if(cs != null) {
			cs.putString(key, tw.getClass().getName());
		}
    	// Unlike packBundle, the key is recorded before pack runs and stays recorded even when
    	// pack returns false.
    	tw.pack(context, bundle, key, value);
	}

	/**
	 * Registers the wrapper under its class name. A second wrapper of the same class replaces the
	 * first but keeps its place in the scan order. A new class goes to the end, behind the
	 * Serializable fallback, so it is chosen only for classes no earlier wrapper accepts. Classes
	 * already resolved keep their cached wrapper.
	 */
	public static void registerType(TypeWrapper tw) {
		CACHE_TYPE_WRAPPER_BY_STRING.put(tw.getClass().getName(), tw);
	}

	@Nullable
	@SuppressWarnings("unchecked")
	private static <T> TypeWrapper getValidTypeWrapper(T object) {
		if(object == null) return null;
		return getValidTypeWrapper(object.getClass());
	}

	@Nullable
	private static <T> TypeWrapper getValidTypeWrapper(Class<T> clazz) {
		TypeWrapper tw = CACHE_TYPE_WRAPPER_BY_CLASS.get(clazz);

		if(tw == null) {
			for(Map.Entry<String, TypeWrapper> entry : CACHE_TYPE_WRAPPER_BY_STRING.entrySet()) {
				if(entry.getValue().canHandle(clazz)) {
					tw = entry.getValue();
					CACHE_TYPE_WRAPPER_BY_CLASS.put(clazz, tw);
					break;
				}
			}
		}

		return tw;
	}

	/**
	 * Contract for one family of types. canHandle receives a concrete class, and array wrappers
	 * test its component type. pack writes data under key and possibly under keys derived from it,
	 * and returns whether the entry belongs in the index. unpack reads those keys back. The host
	 * object is the activity or fragment doing the save or restore, and only the fragment wrappers
	 * use it, to reach a FragmentManager.
	 */
	public static abstract class TypeWrapper<T> {

		public abstract boolean canHandle(Class clazz);

		public abstract boolean pack(Object that, Bundle bundle, String key, T data);

		@Nullable
		public abstract T unpack(Object that, Bundle bundle, String key);

	}

	private static class StringTypeWrapper extends TypeWrapper<String> {

		@Override
		public boolean canHandle(Class clazz) {
			return String.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, String data) {
			bundle.putString(key, data);
			return true;
		}

		@Nullable
		@Override
		public String unpack(Object that, Bundle bundle, String key) {
			return bundle.getString(key);
		}

	}

	private static class StringArrayTypeWrapper extends TypeWrapper<String[]> {

		@Override
		public boolean canHandle(Class clazz) {
			// getComponentType is null for a class that is not an array, so only a String[] passes
			// here; the other array wrappers use the same test.
			clazz = clazz.getComponentType();
			return clazz != null && String.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, String[] data) {
			bundle.putStringArray(key, data);
			return true;
		}

		@Nullable
		@Override
		public String[] unpack(Object that, Bundle bundle, String key) {
			return bundle.getStringArray(key);
		}

	}

	private static class ShortTypeWrapper extends TypeWrapper<Short> {

		@Override
		public boolean canHandle(Class clazz) {
			return Short.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Short data) {
			bundle.putShort(key, data);
			return true;
		}

		@Nullable
		@Override
		public Short unpack(Object that, Bundle bundle, String key) {
			// Bundle.getShort returns 0 for a missing key, so this never returns null.
			return bundle.getShort(key);
		}

	}

	private static class ShortArrayTypeWrapper extends TypeWrapper<Short[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Short.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Short[] data) {
			// Unboxing each element requires every entry of data to be non-null.
			short unboxed[] = new short[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putShortArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Short[] unpack(Object that, Bundle bundle, String key) {
			// Expects key to hold the short[] written by pack; the boxed copy keeps the same
			// length and order.
			short[] unboxed = bundle.getShortArray(key);
			Short boxed[] = new Short[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class SerializableTypeWrapper extends TypeWrapper<Serializable> {

		@Override
		public boolean canHandle(Class clazz) {
			// Registered last, so it receives only Serializable values that no earlier wrapper
			// claims; the object goes into the bundle itself, not the preferences store.
			return Serializable.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Serializable data) {
			bundle.putSerializable(key, data);
			return true;
		}

		@Nullable
		@Override
		public Serializable unpack(Object that, Bundle bundle, String key) {
			return bundle.getSerializable(key);
		}

	}

	private static class ParcelableTypeWrapper extends TypeWrapper<Parcelable> {

		@Override
		public boolean canHandle(Class clazz) {
			// Catches Parcelable values that no earlier wrapper accepts.
			return Parcelable.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Parcelable data) {
			bundle.putParcelable(key, data);
			return true;
		}

		@Nullable
		@Override
		public Parcelable unpack(Object that, Bundle bundle, String key) {
			return bundle.getParcelable(key);
		}

	}

	private static class OrmDecimalTypeWrapper extends TypeWrapper<OrmDecimal> {

		@Override
		public boolean canHandle(Class clazz) {
			return OrmDecimal.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, OrmDecimal data) {
			// Kept as its string form and rebuilt with valueOf.
			bundle.putString(key, data.toString());
			return true;
		}

		@Nullable
		@Override
		public OrmDecimal unpack(Object that, Bundle bundle, String key) {
			String data = bundle.getString(key);
			// A missing string is read as "0", so unpack returns zero rather than null.
			return OrmDecimal.valueOf(data != null ? data : "0");
		}

	}

	private static class OrmCurrencyTypeWrapper extends TypeWrapper<OrmCurrencyNumber> {

		@Override
		public boolean canHandle(Class clazz) {
			return OrmCurrencyNumber.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, OrmCurrencyNumber data) {
			bundle.putString(key, data.toString());
			return true;
		}

		@Nullable
		@Override
		public OrmCurrencyNumber unpack(Object that, Bundle bundle, String key) {
			String data = bundle.getString(key);
			// As with OrmDecimal, a missing string gives a zero value instead of null.
			return OrmCurrencyNumber.valueOf(data != null ? data : "0");
		}

	}

	private static class OrmCollectionTypeWrapper<T extends OrmModel> extends TypeWrapper<OrmCollection<T>> {

		/**
		 * Byte store shared by all collection entries; each packed collection stays under its own
		 * random key until it is unpacked.
		 */
		private Preferences preferences;

		public OrmCollectionTypeWrapper() {
			// This runs from BundleHelper's static initializer, so ElderenPlatform must already
			// hold a context when BundleHelper is first loaded.
			this.preferences = new BinaryPreferencesBuilder(ElderenPlatform.instance().getContext()).name(OrmCollectionTypeWrapper.class.getName()).build();
		}

		@Override
		public boolean canHandle(Class clazz) {
			return OrmCollection.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, OrmCollection<T> collection) {
			OrmCollection<T> data = collection;
			// A new random key per pack, so two saves of the same collection never share stored
			// bytes.
			String cacheKey = UUID.randomUUID().toString();
			int count = 0;

			try {
				// A null or empty collection writes no bytes and no time array, only a size of 0
				// and an unused key. unpack answers that with an empty collection.
				if(data != null && !data.isEmpty()) {
					count = data.size();

					FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
					// All models go into one object stream, one writeObject each, so unpack must
					// read them back in the same order and number. A model that cannot be
					// serialized raises IOException, and then nothing goes into the bundle and
					// pack returns false.
					ObjectOutputStream oos = new ObjectOutputStream(bos);

					for(T model : data) {
						oos.writeObject(model);
					}

					oos.flush();
					oos.close();

					byte buffer[] = bos.getByteArray();
					// The bytes are stored before the key is placed in the bundle.
					preferences.edit().putByteArray(cacheKey, buffer).commit();

					// Update times are flattened to epoch milliseconds in the order
					// getUpdateMap().values() yields them. unpack pairs them with models by
					// position: with three models, updateMap[1] goes to the second model read.
					long[] updateMap = new long[data.getUpdateMap().size()];
					int c = 0;

					for(DateTime time : data.getUpdateMap().values()) {
						updateMap[c] = time.getMillis();
						c++;
					}

					bundle.putLongArray(key + "_updateMap", updateMap);
				}

    			bundle.putInt(key + "_size", count);
    			bundle.putString(key, cacheKey);
			} catch(IOException ex) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Nullable
		@Override
		@SuppressWarnings("unchecked")
		public OrmCollection<T> unpack(Object that, Bundle bundle, String key) {
			// A missing size reads as 0, which gives an empty collection.
			int size = bundle.getInt(key + "_size", 0);
			String cacheKey = bundle.getString(key);

			OrmCollection<T> collection = new OrmCollection<>();

			if(size > 0) {
				long[] updateMap = bundle.getLongArray(key + "_updateMap");
				byte[] buffer = preferences.getByteArray(cacheKey, null);

				if(buffer != null && buffer.length > 0) {
					try {
						ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer));

						// Reads exactly size objects. A read error stops the loop and leaves the
						// models read so far in the collection.
						for(int c = 0; c < size; c++) {
							// A model with no time at its position gets a null update time.
							DateTime updateTime = updateMap != null && updateMap.length > c ? new DateTime(updateMap[c]) : null;
							collection.add((T) ois.readObject(), updateTime);
						}
					} catch(IOException ex) {
						ex.printStackTrace();
					} catch(ClassNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}

			// The bytes are removed even when reading failed or size was 0, so each packed
			// collection can be read back only once.
			preferences.edit().remove(cacheKey).apply();
			return collection;
		}

	}

	private static class ModelTypeWrapper<T extends OrmModel> extends TypeWrapper<T> {

		private Preferences preferences;

		public ModelTypeWrapper() {
			this.preferences = new BinaryPreferencesBuilder(ElderenPlatform.instance().getContext()).name(ModelTypeWrapper.class.getName()).build();
		}

		@Override
		public boolean canHandle(Class clazz) {
			return OrmModel.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, T data) {
			// Each pack stores the serialized model under a new random key and puts only that key
			// in the bundle. A serialization error returns false and leaves the key out.
			String cacheKey = UUID.randomUUID().toString();

			try {
				FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);

				oos.writeObject(data);
				oos.flush();
				oos.close();

				byte[] buffer = bos.getByteArray();
				preferences.edit().putByteArray(cacheKey, buffer).commit();

    			bundle.putString(key, cacheKey);
			} catch(IOException ex) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Nullable
		@Override
		@SuppressWarnings("unchecked")
		public T unpack(Object that, Bundle bundle, String key) {
			T data = null;
			String cacheKey = null;
			cacheKey = bundle.getString(key);

			// When the stored bytes are already gone, for example after an earlier unpack, nothing
			// is read or removed and the result is null.
			if(preferences.contains(cacheKey)) {
				byte[] cached = preferences.getByteArray(cacheKey, null);

				if(cached != null && cached.length > 0) {
					try {
						data = (T) new ObjectInputStream(new ByteArrayInputStream(cached)).readObject();
					} catch(IOException ex) {
						ex.printStackTrace();
					} catch(ClassNotFoundException ex) {
						ex.printStackTrace();
					}
				}

				// Removal follows the read attempt whether or not it succeeded.
				preferences.edit().remove(cacheKey).apply();
			}

			return data;
		}

	}

	private static class LongTypeWrapper extends TypeWrapper<Long> {

		@Override
		public boolean canHandle(Class clazz) {
			return Long.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Long data) {
			bundle.putLong(key, data);
			return true;
		}

		@Nullable
		@Override
		public Long unpack(Object that, Bundle bundle, String key) {
			// A missing key reads as 0, never null; the Integer, Float, Double and Boolean
			// wrappers likewise give 0 or false.
			return bundle.getLong(key);
		}

	}

	private static class LongArrayTypeWrapper extends TypeWrapper<Long[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Long.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Long[] data) {
			// Every element must be non-null to unbox; the same holds for the other boxed-array
			// wrappers.
			long unboxed[] = new long[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putLongArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Long[] unpack(Object that, Bundle bundle, String key) {
			// Expects key to hold the long[] written by pack.
			long[] unboxed = bundle.getLongArray(key);
			Long boxed[] = new Long[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class IntegerTypeWrapper extends TypeWrapper<Integer> {

		@Override
		public boolean canHandle(Class clazz) {
			return Integer.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Integer data) {
        	bundle.putInt(key, data);
			return true;
		}

		@Nullable
		@Override
		public Integer unpack(Object that, Bundle bundle, String key) {
			return bundle.getInt(key);
		}

	}

	private static class IntegerArrayTypeWrapper extends TypeWrapper<Integer[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Integer.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Integer[] data) {
			int unboxed[] = new int[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putIntArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Integer[] unpack(Object that, Bundle bundle, String key) {
			int unboxed[] = bundle.getIntArray(key);
			Integer boxed[] = new Integer[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class FragmentTypeWrapper extends TypeWrapper<Fragment> {

		@Override
		public boolean canHandle(Class clazz) {
			return Fragment.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Fragment data) {
			// Only a fragment added to a manager is saved; otherwise pack returns false and the
			// key stays out of the index.
			if(data.isAdded()) {
    			FragmentManager fm = null;

    			// The manager is the host's own: an activity's support manager, or a parent
    			// fragment's child manager. putFragment records the fragment in the bundle so that
    			// getFragment on that manager can return it on restore.
    			if(that instanceof AppCompatActivity) {
    				fm = ((AppCompatActivity) that).getSupportFragmentManager();
    			} else if(that instanceof Fragment) {
    				fm = ((Fragment) that).getChildFragmentManager();
    			}

    			if(fm != null) {
    				fm.putFragment(bundle, key, data);
    				return true;
    			}
			}

			return false;
		}

		@Nullable
		@Override
		public Fragment unpack(Object that, Bundle bundle, String key) {
			// With a host that is neither an AppCompatActivity nor a Fragment, there is no manager
			// and the result is null.
			FragmentManager fm = null;

			if(that instanceof AppCompatActivity) {
				fm = ((AppCompatActivity) that).getSupportFragmentManager();
			} else if(that instanceof Fragment) {
				fm = ((Fragment) that).getChildFragmentManager();
			}

			if(fm != null) {
				return fm.getFragment(bundle, key);
			}

			return null;
		}

	}

	private static class FragmentCacheTypeWrapper extends TypeWrapper<FragmentCache> {

		@Override
		public boolean canHandle(Class clazz) {
			return FragmentCache.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, FragmentCache data) {
			boolean result = false;

			// Unlike the other fragment wrappers, a fragment host must be an OrmFragment to supply
			// a child manager.
			if(that != null) {
    			FragmentManager fm = null;

    			if(that instanceof AppCompatActivity) {
    				fm = ((AppCompatActivity) that).getSupportFragmentManager();
    			} else if(that instanceof OrmFragment) {
        			fm = ((OrmFragment) that).getChildFragmentManager();
    			}

    			if(fm != null) {
    				// The size written is the full cache size, but only added items get an entry
    				// under key plus their index. For example, key "tabs" with items 0 and 2 added
    				// out of three gives tabs_size 3 and entries tabs0 and tabs2.
    				bundle.putInt(key + "_size", data.size());

    				for(int c = 0; c < data.size(); c++) {
    					OrmFragment item = data.get(c);
    					if(item.isAdded()) fm.putFragment(bundle, key + c, item);
    				}

    				// Reports success for any non-empty cache, even when no item was added.
    				result = data.size() > 0;
    			}
			}

			return result;
		}

		@Nullable
		@Override
		public FragmentCache unpack(Object that, Bundle bundle, String key) {
			FragmentCache result = new FragmentCache();
			// Restores each index from 0 to size - 1 through the host's manager, so items keep
			// their positions. With no manager, or a size of 0, an empty cache is returned.
			int size = bundle.getInt(key + "_size");

			if(size > 0) {
    			FragmentManager fm = null;

    			if(that instanceof AppCompatActivity) {
    				fm = ((AppCompatActivity) that).getSupportFragmentManager();
    			} else if(that instanceof OrmFragment) {
        			fm = ((OrmFragment) that).getChildFragmentManager();
    			}

    			if(fm != null) {
    				for(int c = 0; c < size; c++) {
    					OrmFragment f = (OrmFragment) fm.getFragment(bundle, key + c);
    					result.add(f);
    				}
    			}
			}

			return result;
		}

	}

	private static class FragmentArrayTypeWrapper extends TypeWrapper<Fragment[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Fragment.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Fragment[] data) {
			boolean result = false;

			if(that != null) {
    			FragmentManager fm = null;

    			if(that instanceof AppCompatActivity) {
    				fm = ((AppCompatActivity) that).getSupportFragmentManager();
    			} else if(that instanceof Fragment) {
        			fm = ((Fragment) that).getChildFragmentManager();
    			}

    			if(fm != null) {
    				int added = 0;

    				for(int c = 0; c < data.length; c++) {
    					Fragment item = data[c];

    					if(item.isAdded()) {
    						fm.putFragment(bundle, key + c, item);
    						added++;
    					}
    				}

    				// The size and component class are written only if at least one fragment was
    				// added; the size counts every slot, added or not.
    				if(added > 0) {
        				bundle.putInt(key + "_size", data.length);
    					// Keeping the component class lets unpack rebuild an array of the original
    					// element type, such as an array of a fragment subclass, rather than a
    					// plain Fragment[].
    					Class clazz = data.getClass().getComponentType();
    					if(clazz != null) bundle.putString(key + "_class", clazz.getName());
    				}

    				result = added > 0;
    			}
			}

			return result;
		}

		@Nullable
		@Override
		public Fragment[] unpack(Object that, Bundle bundle, String key) {
			int size = bundle.getInt(key + "_size");
			// A size of 0, including a missing size key, yields an empty Fragment[].
			if(size > 0) {
				Class clazz = Fragment.class;
				String className = bundle.getString(key + "_class");

				if(className != null) {
					try {
						// If the saved class cannot be loaded, the array uses Fragment as its
						// component type.
						clazz = Class.forName(className);
					} catch(ClassNotFoundException e) {
						e.printStackTrace();
					}
				}

				// Allocated at the full saved size; without a manager every slot stays null.
				Fragment[] result = (Fragment[]) Array.newInstance(clazz, size);
    			FragmentManager fm = null;

    			if(that instanceof AppCompatActivity) {
    				fm = ((AppCompatActivity) that).getSupportFragmentManager();
    			} else if(that instanceof Fragment) {
        			fm = ((Fragment) that).getChildFragmentManager();
    			}

    			if(fm != null) {
    				for(int c = 0; c < size; c++) {
    					Fragment f = fm.getFragment(bundle, key + c);
    					result[c] = f;
    				}
    			}

				return result;
			}

			return new Fragment[] {};
		}

	}

	private static class FloatTypeWrapper extends TypeWrapper<Float> {

		@Override
		public boolean canHandle(Class clazz) {
			return Float.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Float data) {
			bundle.putFloat(key, data);
			return true;
		}

		@Nullable
		@Override
		public Float unpack(Object that, Bundle bundle, String key) {
			return bundle.getFloat(key);
		}

	}

	private static class FloatArrayTypeWrapper extends TypeWrapper<Float[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Float.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Float[] data) {
			float unboxed[] = new float[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putFloatArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Float[] unpack(Object that, Bundle bundle, String key) {
			float[] unboxed = bundle.getFloatArray(key);
			Float boxed[] = new Float[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class EnumerationArrayTypeWrapper extends TypeWrapper<OrmEnumeration[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && OrmEnumeration.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, OrmEnumeration[] data) {
			// The size is always written, 0 for a null or empty array, and pack always reports
			// success, so such an array unpacks as an empty array.
			bundle.putInt(key + "_size", data != null ? data.length : 0);

			if(data != null && data.length > 0) {
				Class clazz = data.getClass().getComponentType();

				if(clazz != null) {
					bundle.putString(key + "_class", clazz.getName());

	            	for(int c = 0; c < data.length; c++) {
	                	// Each element is saved by its id under key plus its index, so every
	                	// element must be non-null.
	                	bundle.putString(key + c, data[c].getId());
	            	}
				}
			}

			return true;
		}

		@NonNull
		@Override
		@SuppressWarnings("unchecked")
		public OrmEnumeration[] unpack(Object that, Bundle bundle, String key) {
    		// Rebuilds the array by loading the saved component class and looking up each id with
    		// OrmEnumeration.enumById. A missing class name, or any failure such as an unloadable
    		// class, gives an empty array instead of null.
    		int size = bundle.getInt(key + "_size");

    		if(size > 0) {
	        	try {
	        		String className = bundle.getString(key + "_class");
	        		Class clazz = null;

	        		if(className != null && !className.isEmpty()) {
	            		clazz = Class.forName(className);
	            	}

	            	if(clazz != null) {
	                	OrmEnumeration[] result = (OrmEnumeration[]) Array.newInstance(clazz, size);

	                	for(int c = 0; c < size; c++) {
	                		result[c] = OrmEnumeration.enumById(clazz, bundle.getString(key + c));
	                	}

	            		return result;
	            	}
	        	} catch(Exception e) {
        			e.printStackTrace();
	        	}
    		}

	    	return new OrmEnumeration[] {};
		}

	}

	private static class DoubleTypeWrapper extends TypeWrapper<Double> {

		@Override
		public boolean canHandle(Class clazz) {
			return Double.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Double data) {
			bundle.putDouble(key, data);
			return true;
		}

		@Nullable
		@Override
		public Double unpack(Object that, Bundle bundle, String key) {
			return bundle.getDouble(key);
		}

	}

	private static class DoubleArrayTypeWrapper extends TypeWrapper<Double[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Double.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Double[] data) {
			// Each element must be non-null to unbox.
			double unboxed[] = new double[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putDoubleArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Double[] unpack(Object that, Bundle bundle, String key) {
			// Expects key to hold the double[] written by pack.
			double[] unboxed = bundle.getDoubleArray(key);
			Double boxed[] = new Double[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class DateTypeWrapper extends TypeWrapper<Date> {

		@Override
		public boolean canHandle(Class clazz) {
			return java.util.Date.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Date data) {
			// Stored as epoch milliseconds. A missing key reads as 0, so unpack returns the epoch
			// itself rather than null.
			bundle.putLong(key, data.getTime());
			return true;
		}

		@Nullable
		@Override
		public Date unpack(Object that, Bundle bundle, String key) {
			return new Date(bundle.getLong(key));
		}

	}

	private static class DateTimeTypeWrapper extends TypeWrapper<DateTime> {

		@Override
		public boolean canHandle(Class clazz) {
			return org.joda.time.DateTime.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, DateTime data) {
			// Only the instant is kept. The rebuilt DateTime uses the default time zone and ISO
			// chronology, not the original ones.
			bundle.putLong(key, data.getMillis());
			return true;
		}

		@Nullable
		@Override
		public DateTime unpack(Object that, Bundle bundle, String key) {
			return new DateTime(bundle.getLong(key));
		}

	}

	private static class BundleTypeWrapper extends TypeWrapper<Bundle> {

		@Override
		public boolean canHandle(Class clazz) {
			return Bundle.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Bundle data) {
			// The nested bundle is stored as is, so its contents are not passed through these
			// wrappers.
			bundle.putBundle(key, data);
			return true;
		}

		@Nullable
		@Override
		public Bundle unpack(Object that, Bundle bundle, String key) {
			return bundle.getBundle(key);
		}

	}

	private static class BooleanTypeWrapper extends TypeWrapper<Boolean> {

		@Override
		public boolean canHandle(Class clazz) {
			return Boolean.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Boolean data) {
			bundle.putBoolean(key, data);
			return true;
		}

		@Nullable
		@Override
		public Boolean unpack(Object that, Bundle bundle, String key) {
			return bundle.getBoolean(key);
		}

	}

	private static class BooleanArrayTypeWrapper extends TypeWrapper<Boolean[]> {

		@Override
		public boolean canHandle(Class clazz) {
			clazz = clazz.getComponentType();
			return clazz != null && Boolean.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, Boolean[] data) {
			// Each element must be non-null to unbox.
			boolean unboxed[] = new boolean[data.length];

			for(int c = 0; c < unboxed.length; c++) {
				unboxed[c] = data[c];
			}

			bundle.putBooleanArray(key, unboxed);
			return true;
		}

		@Nullable
		@Override
		public Boolean[] unpack(Object that, Bundle bundle, String key) {
			// Expects key to hold the boolean[] written by pack.
			boolean[] unboxed = bundle.getBooleanArray(key);
			Boolean boxed[] = new Boolean[unboxed.length];

			for(int c = 0; c < unboxed.length; c++) {
				boxed[c] = unboxed[c];
			}

			return boxed;
		}

	}

	private static class BigDecimalTypeWrapper extends TypeWrapper<BigDecimal> {

		@Override
		public boolean canHandle(Class clazz) {
			return BigDecimal.class.isAssignableFrom(clazz);
		}

		@Override
		public boolean pack(Object that, Bundle bundle, String key, BigDecimal data) {
			// toString and the BigDecimal string constructor round-trip the value with its scale,
			// for example "1.50" comes back as 1.50. unpack needs that string to be present.
			bundle.putString(key, data.toString());
			return true;
		}

		@Nullable
		@Override
		public BigDecimal unpack(Object that, Bundle bundle, String key) {
			return new BigDecimal(bundle.getString(key));
		}

	}

}
