/*
 * Base class for ORMLite-persisted models, holding a UUID primary key, a sync state and an
 * in-memory dirty flag. Subclass setters pass old and new values to notifyFieldChanged, which sets
 * the dirty flag when the values differ and posts delivery to observers on the main thread,
 * filtered by each observer's key. equals, hashCode and both orderings derive from the id, and a
 * model without an id counts as new and dirty. Parcelling carries the id, the sync state and the
 * dirty flag, but not the observers, the hook context or the handler.
 */
package com.elderen.android.sdk.core.models.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.types.OrmObservable;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

/*
 * Object: 基础模型类
 * Extend Properties:
 *      id          唯一标识符字段
 *      dirty       脏数据标志字段
 *      syncState   同步状态字段
 */
public abstract class OrmModel extends OrmObservable<OrmKeyValueObserver<?, ?>> implements Parcelable, Serializable, Comparable<OrmModel>, Comparator<OrmModel> {
	/*******************************************************************************************************************
	 * Field definitions and constants
	 ******************************************************************************************************************/
	public static final String FIELD_ID = "id";
	public static final String FIELD_SYNC_STATE = "sync_state";
	/**
	 * notifyFieldChanged sets this when a value actually changes, and resetDirty clears it. It is
	 * parcelled with the model but is not a database column.
	 */
	boolean dirty = false;

	/*******************************************************************************************************************
	 * Model Enumerations Definitions
	 ******************************************************************************************************************/
	public enum SyncState {
		/**
		 * writeToParcel stores these numbers and parse maps them back, so renumbering breaks
		 * reading any parcel written earlier.
		 */
		LOCAL(0),
		UNVERIFIED(1),
		VERIFIED(2);

		final int value;
		SyncState(final int value) {
			this.value = value;
		}

		/**
		 * Linear search over the constants. Any other number, such as 3, gives null.
		 */
		public static SyncState parse(int value) {
			for(SyncState result : SyncState.values()) {
				if (result.value == value)
					return result;
			}

			return null;
		}

		@Override
		public String toString() {
			// The labels come from localized resources through the platform context. The return
			// after the switch only satisfies the compiler, because every constant is handled
			// inside the switch.
			final Context context = ElderenPlatform.instance().getContext();
			switch(this) {
				case LOCAL:
					return context.getString(R.string.enum_sync_state_local);

				case UNVERIFIED:
					return context.getString(R.string.enum_sync_state_unverified);

				case VERIFIED:
					return context.getString(R.string.enum_sync_state_verified);
			}

			return context.getString(R.string.enum_sync_state_local);
		}
	}

	/*******************************************************************************************************************
	 * Model properties and fields
	 ******************************************************************************************************************/
	@DatabaseField(
			columnName = FIELD_ID,
			  canBeNull = false,
			     unique = true,
			         id = true,
			dataType=DataType.UUID,
			      index = true
	)
	@Property(standart = true)
	private UUID id;

	/**
	 * New instances start as LOCAL. The Parcel constructor replaces this with whatever parse
	 * returns.
	 */
	@Property(standart = true)
	@DatabaseField(columnName = FIELD_SYNC_STATE)
	private SyncState syncState = SyncState.LOCAL;

	/*******************************************************************************************************************
	 * Support fields
	 ******************************************************************************************************************/
	transient HookContext hookContext;
	/**
	 * Created lazily on the main looper the first time a change has to be delivered. It is
	 * transient, so it is never serialized.
	 */
	private transient Handler handler;

	/*******************************************************************************************************************
	 * Parcelable implementation
	 ******************************************************************************************************************/
	public OrmModel() {

	}

	/**
	 * Reads the id, the sync-state number and the dirty flag in the order writeToParcel writes
	 * them. Subclasses call this first and then read their own fields.
	 */
	public OrmModel(Parcel parcel) {
		super();

		this.id = ParcelableHelper.readUuid(parcel);
		this.syncState = SyncState.parse(ParcelableHelper.readInt(parcel));
		this.dirty = ParcelableHelper.readBoolean(parcel);
	}

	public HookContext getHookContext() {
		return hookContext;
	}

	public void setHookContext(HookContext hookContext) {
		this.hookContext = hookContext;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableHelper.write(dest, this.id);
		ParcelableHelper.write(dest, this.syncState.value);
		ParcelableHelper.write(dest, this.dirty);
	}

	/*******************************************************************************************************************
	 * Object  getters and setters
	 ******************************************************************************************************************/
	public UUID getId() {
		return this.id;
	}

	/**
	 * A non-null string becomes a UUID through OrmHelper.idFromString, and null clears the id,
	 * which makes isNew true again. Observers receive the stored UUID, not the string.
	 */
	public void setId(String value) {
		UUID oldValue = this.id;
		if (value != null)
			this.id = OrmHelper.idFromString(value);
		else
			this.id = null;

		notifyFieldChanged(FIELD_ID, oldValue, this.id);
	}

	public void setId(UUID value) {
		UUID oldValue = this.id;
		this.id = value;
		notifyFieldChanged(FIELD_ID, oldValue, value);
	}

	public SyncState getSyncState() {
		return this.syncState;
	}

	public void setSyncState(SyncState value) {
		SyncState oldValue = this.syncState;
		this.syncState = value;
		notifyFieldChanged(FIELD_SYNC_STATE, oldValue, value);
	}

	public String getTableName() {
		DatabaseTable annotation = this.getClass().getAnnotation(DatabaseTable.class);
		return annotation.tableName();
	}

	public boolean isNew() {
		return this.id == null;
	}

	/**
	 * A model without an id reports dirty even after resetDirty, because resetDirty only clears
	 * the flag.
	 */
	public boolean isDirty() {
		return this.dirty || this.isNew();
	}

	public void setDirty(boolean value) {
		this.dirty = value;
	}

	public void resetDirty() {
		this.setDirty(false);
	}

	/*******************************************************************************************************************
	 * OVERRIDED OBJECT/COMPARATOR STANDART METHODS
	 ******************************************************************************************************************/

	@Override
	public int hashCode() {
		// Hashes only the id, which matches equals. A model with a null id hashes to 31, the value
		// Guava's Objects.hashCode gives for a single null element.
		return Objects.hashCode(
				this.id
		);
	}

	@Override
	public String toString() {
		Context context = ElderenPlatform.instance().getContext();
		Resources resources = context.getResources();
		// The (*) marker reflects only the dirty field. A new model that has not been changed
		// shows no marker even though isDirty returns true.
		return resources.getString(R.string.format_model, StringHelper.toString(id, R.string.unavailable)) + (dirty ? "(*)" : "");
	}

	@Override
	public boolean equals(Object o) {
		// Equal when o's class is this class or a subclass of it and the ids match. An unsaved
		// model is equal only to itself.
		return o == this || (o != null &&
				this.getClass().isAssignableFrom(o.getClass()) &&
				this.id != null && this.id.equals(((OrmModel) o).id));
	}

	@Override
	public int compareTo(OrmModel another) {
		// Orders by hash value, not by id order or content. With this hashCode, all models without
		// an id hash to 31 and compare as 0.
		return ComparisonChain.start()
				.compare(this.hashCode(), another.hashCode())
				.result();
	}

	@Override
	public int compare(OrmModel lhs, OrmModel rhs) {
		// A null argument counts as hash -1. Comparing null with a model that has no id compares
		// -1 against 31, so null sorts first.
		int leftHash = (lhs != null ? lhs.hashCode() : -1);
		int rightHash = (rhs != null ? rhs.hashCode() : -1);
		return ComparisonChain.start()
				.compare(leftHash, rightHash)
				.result();
	}

	/*******************************************************************************************************************
	 * SUPPORT METHODS
	 ******************************************************************************************************************/
	public <K> void notifyFieldChanged(final String fieldName, final K oldValue, final K newValue) {
		this.notifyFieldChanged(fieldName, oldValue, newValue, false);
	}

	/**
	 * Equal values, where Objects.equal treats two nulls as equal, skip all of this unless
	 * notifyForForce is set. A forced call with equal values notifies observers but does not mark
	 * the model dirty.
	 */
	public <K> void notifyFieldChanged(final String fieldName, final K oldValue, final K newValue, boolean notifyForForce) {
		final boolean isEqualsValues = Objects.equal(oldValue, newValue);
		if (
				isEqualsValues == false ||
				notifyForForce
		) {
			if (!isEqualsValues)
				this.dirty = true;

			if (
					this.getObservers() != null &&
					this.getObservers().size() > 0
			) {
				// Delivery is always posted, even when the call comes from the main thread, so
				// observers run later and never inside the setter call.
				if (handler == null)
					handler = new Handler(Looper.getMainLooper());

				handler.post(() -> {
					Log.i(
							ElderenPlatform.instance().getPackageName(),
							String.format(
									"field '%1$s' - new value '%2$s'",
									StringHelper.toString(fieldName),
									StringHelper.toString(newValue, "null")
							)
					);

					// The observer list is read when the posted task runs, not when the change is
					// made. An observer with a null key receives every field, and any other
					// observer receives only the field whose name matches its key.
					for(OrmKeyValueObserver observer : getObservers()) {
						String key = observer.getKey();
						if (key == null || key.equals(fieldName))
							observer.onChange(this, fieldName, oldValue, newValue);
					}
				});
			}
		}
	}


	/**
	 * Holds two flags and two numerator references, which default to false and null. The model
	 * only stores this object and returns it.
	 */
	public static class HookContext {
		private boolean synchronization = false;
		private boolean load = false;
		private OrmNumerator numerator;
		private OrmNumeratorSequence numeratorSequence;

		public boolean isSynchronization() {
			return synchronization;
		}

		public void setSynchronization(boolean synchronization) {
			this.synchronization = synchronization;
		}

		public boolean isLoad() {
			return load;
		}

		public void setLoad(boolean load) {
			this.load = load;
		}

		public OrmNumerator getNumerator() {
			return numerator;
		}

		public void setNumerator(OrmNumerator numerator) {
			this.numerator = numerator;
		}

		public OrmNumeratorSequence getNumeratorSequence() {
			return numeratorSequence;
		}

		public void setNumeratorSequence(OrmNumeratorSequence numeratorSequence) {
			this.numeratorSequence = numeratorSequence;
		}
	}

	/**
	 * Looks up the controller registered for the runtime class and casts it, unchecked, to
	 * whatever type the caller expects. OrmFile.getUri checks the result for null before using it.
	 */
	public <D extends OrmModel, T extends ModelController<D>> T getController() {
		return (T) ProjectHelper.instance().getController(this.getClass());
	}

	/**
	 * Localized singular and plural display names that each concrete model supplies.
	 */
	public abstract  String getCanonicalName();
	public abstract  String getCanonicalPluralName();
}
