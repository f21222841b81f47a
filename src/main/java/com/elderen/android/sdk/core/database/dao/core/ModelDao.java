/*
 * A generic ORMLite DAO keyed by UUID that wraps each create, update, id change and delete in
 * before and after notifications to registered observers. It also adds value validation, edit and
 * create permission flags, and a recursive refresh of relation collections. Each write overload
 * with needNotify true calls notifyObservers with the before-hook, then the BaseDaoImpl write,
 * then the after-hook. With needNotify false no hooks run, and only create still assigns the id
 * itself. Both constructors register a built-in observer first, which gives new models a random
 * UUID and keeps the dirty flag in step with writes. Overloads without the flag pass true.
 */
package com.elderen.android.sdk.core.database.dao.core;

import android.database.Observable;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class ModelDao<T extends OrmModel> extends BaseDaoImpl<T, UUID> {

  /**
   * Checked by validate in registration order, and the first failing result is returned.
   */
  private final List<OrmValueValidator<T>> validators;
  /**
   * Holds the observers in registration order, and notifyObservers walks them through its
   * iterator, so the built-in observer from init runs before any observer added later.
   */
  private final OrmModelObservable<T> observable;

  /**
   * Both permission flags start false, so canEdit(data) and canCreate() deny until the setters are
   * called.
   */
  private boolean canEdit;
  private boolean canCreate;

  /**
   * An existing id is left alone, so a model keeps a preset key; only a null id is replaced with a
   * random UUID.
   */
  public void assignId(T item) {
    if (item.getId() == null) {
      item.setId(UUID.randomUUID());
    }
  }

  public ModelDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
    super(connectionSource, dataClass);
    validators = new ArrayList<>();
    observable = new OrmModelObservable<>();
    canEdit = false;
    canCreate = false;
    // Runs after the fields are set because it adds to observable; being first in the list, its
    // beforeCreate fills the id before other observers see the model.
    init();
  }

  public ModelDao(Class<T> dataClass) throws SQLException {
    super(dataClass);
    validators = new ArrayList<>();
    observable = new OrmModelObservable<>();
    canEdit = false;
    canCreate = false;
    init();
  }

  private void init() {
    registerObserver(new OrmModelObserver<T>() {
      @Override
      public void beforeCreate(T model) throws SQLException {
        assignId(model);
      }

      @Override
      public void afterCreate(T model) throws SQLException {
        if (model != null) {
          // A model just written matches its row, so it is marked clean; afterDelete below marks
          // it dirty again.
          model.setDirty(false);
        }
      }

      @Override
      public void beforeUpdate(T model) throws SQLException {
      }

      @Override
      public void afterUpdate(T model) throws SQLException {
        if (model != null) {
          model.setDirty(false);
        }
      }

      @Override
      public void beforeUpdateId(T model, UUID newId) throws SQLException {
      }

      @Override
      public void afterUpdateId(T model, UUID oldId) throws SQLException {
      }

      @Override
      public void beforeDelete(T model) throws SQLException {
      }

      @Override
      public void afterDelete(T model) throws SQLException {
        if (model != null) {
          model.setDirty(true);
        }
      }
    });
  }

  public void registerValidator(OrmValueValidator<T> validator) {
    validators.add(validator);
  }

  public void unregisterValidator(OrmValueValidator<T> validator) {
    validators.remove(validator);
  }

  /**
   * android.database.Observable throws if the observer is null or already registered, so each
   * observer instance can be added only once.
   */
  public void registerObserver(OrmModelObserver<T> observer) {
    observable.registerObserver(observer);
  }

  public void unregisterObserver(OrmModelObserver<T> observer) {
    observable.unregisterObserver(observer);
  }

  /**
   * This also removes the built-in observer from init, after which notified creates no longer
   * assign ids.
   */
  public void unregisterAll() {
    observable.unregisterAll();
  }

  public interface onObserverListener<T extends OrmModel> {
    void onObserver(OrmModelObserver<T> observer) throws SQLException;
  }

  /**
   * An SQLException from one observer reaches the caller. The observers after it are skipped, and
   * a write whose before-hook failed does not go ahead.
   */
  public void notifyObservers(onObserverListener<T> listener) throws SQLException {
    if (listener != null) {
      // This iterates the observable's live list, so a listener must not register or unregister
      // observers while it runs.
      for (OrmModelObserver<T> observer : observable) {
        listener.onObserver(observer);
      }
    }
  }

  @Override
  public T queryForId(UUID value) throws SQLException {
    // A null id gives null without querying.
    if (value == null) return null;
    return super.queryForId(value);
  }

  public T queryForId(String value) throws SQLException {
    if (value == null) return null;
    // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
    return super.queryForId(UUID.fromString(value));
  }

  @Override
  public int create(T data) throws SQLException {
    return create(data, true);
  }

  public int create(T data, boolean needNotify) throws SQLException {
    // A null model writes nothing and reports 0 rows, with no hooks run.
    if (data == null) return 0;
    if (needNotify) {
      notifyObservers(observer -> observer.beforeCreate(data));
    } else {
      // Without notification the built-in observer does not run, so the id is assigned here
      // directly.
      assignId(data);
    }
    int num = super.create(data);
    if (needNotify) {
      notifyObservers(observer -> observer.afterCreate(data));
    }
    return num;
  }

  @Override
  public int create(Collection<T> data) throws SQLException {
    return create(data, true);
  }

  public int create(Collection<T> data, boolean needNotify) throws SQLException {
    if (needNotify) {
      // Each observer sees every item before the next observer runs, so the built-in observer has
      // assigned ids to the whole batch before any other observer's beforeCreate.
      notifyObservers(observer -> {
        for (T item : data) {
          observer.beforeCreate(item);
        }
      });
    } else {
      for (T item : data) {
        assignId(item);
      }
    }
    int num = super.create(data);
    if (needNotify) {
      notifyObservers(observer -> {
        for (T item : data) {
          observer.afterCreate(item);
        }
      });
    }
    return num;
  }

  public T createIfNotExists(T data) throws SQLException {
    return createIfNotExists(data, true);
  }

  public T createIfNotExists(T data, boolean needNotify) throws SQLException {
    if (data == null) return null;
    // queryForSameId looks up by data's own id; a stored row found there is returned as it is, and
    // data is not written.
    T result = queryForSameId(data);
    if (result == null) {
      create(data, needNotify);
      // Returns the caller's object, which now carries the id given during create.
      return data;
    } else {
      return result;
    }
  }

  public void createOrUpdate(List<T> data) throws SQLException {
    createOrUpdate(data, true);
  }

  public void createOrUpdate(List<T> data, boolean needNotify) throws SQLException {
    // Items are written one by one through the single-item createOrUpdate, and an exception stops
    // the loop at that item.
    for (T item : data) {
      createOrUpdate(item, needNotify);
    }
  }

  @Override
  public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
    return createOrUpdate(data, true);
  }

  public CreateOrUpdateStatus createOrUpdate(T data, boolean needNotify) throws SQLException {
    if (data == null) return new CreateOrUpdateStatus(false, false, 0);
    // A null id goes to create, where the id is assigned. A set id updates only when that row
    // exists, so a model with a preset UUID that is not yet stored is created, not updated.
    UUID id = extractId(data);
    if (id != null && idExists(id)) {
      // CreateOrUpdateStatus takes created, updated and the changed row count.
      return new CreateOrUpdateStatus(false, true, update(data, needNotify));
    } else {
      return new CreateOrUpdateStatus(true, false, create(data, needNotify));
    }
  }

  @Override
  public int update(T data) throws SQLException {
    return update(data, true);
  }

  public int update(T data, boolean needNotify) throws SQLException {
    // A null model writes nothing and returns 0.
    if (data == null) return 0;
    if (needNotify) {
      notifyObservers(observer -> observer.beforeUpdate(data));
    }
    int num = super.update(data);
    if (needNotify) {
      notifyObservers(observer -> observer.afterUpdate(data));
    }
    return num;
  }

  @Override
  public int updateId(T data, UUID newId) throws SQLException {
    return updateId(data, newId, true);
  }

  public int updateId(T data, UUID newId, boolean needNotify) throws SQLException {
    if (data == null) return 0;
    // Read before the base call so that afterUpdateId gets the id the row had before the change.
    UUID oldId = data.getId();
    if (needNotify) {
      notifyObservers(observer -> observer.beforeUpdateId(data, newId));
    }
    int num = super.updateId(data, newId);
    if (needNotify) {
      notifyObservers(observer -> observer.afterUpdateId(data, oldId));
    }
    return num;
  }

  /**
   * Always throws, whatever the input.
   */
  public List<T> bulkUpsert(List<T> data) throws Exception {
    throw new RuntimeException("bulkUpsert for accumulation register forbidden");
  }

  @Override
  public int delete(T data) throws SQLException {
    return delete(data, true);
  }

  public int delete(T data, boolean needNotify) throws SQLException {
    int result;
    if (needNotify) {
      notifyObservers(observer -> observer.beforeDelete(data));
    }
    result = super.delete(data);
    if (needNotify) {
      notifyObservers(observer -> observer.afterDelete(data));
    }
    return result;
  }

  @Override
  public int deleteById(UUID id) throws SQLException {
    return deleteById(id, true);
  }

  public int deleteById(UUID id, boolean needNotify) throws SQLException {
    // The row is loaded first so the observers receive the full model instead of only an id.
    T data = queryForId(id);
    return delete(data, needNotify);
  }

  @Override
  public int delete(Collection<T> data) throws SQLException {
    return delete(data, true);
  }

  public int delete(Collection<T> data, boolean needNotify) throws SQLException {
    int result;
    if (needNotify) {
      notifyObservers(observer -> {
        for (T item : data) {
          observer.beforeDelete(item);
        }
      });
    }
    result = super.delete(data);
    if (needNotify) {
      notifyObservers(observer -> {
        for (T item : data) {
          observer.afterDelete(item);
        }
      });
    }
    return result;
  }

  @Override
  public int deleteIds(Collection<UUID> ids) throws SQLException {
    return deleteIds(ids, true);
  }

  public int deleteIds(Collection<UUID> ids, boolean needNotify) throws SQLException {
    QueryBuilder<T, UUID> queryBuilder = queryBuilder();
    // Rows are loaded and then deleted as a collection, so hooks fire for each row found; ids with
    // no row are ignored.
    PreparedQuery<T> preparedQuery = queryBuilder.where().in("id", ids).prepare();
    List<T> data = query(preparedQuery);
    return delete(data, needNotify);
  }

  @Override
  public int refresh(T data) throws SQLException {
    int result = super.refresh(data);
    // After the reload the model matches the database, so its dirty tracking is reset.
    data.resetDirty();
    return result;
  }

  /**
   * Rebinds foreign fields and walks relation collections recursively. It returns 1 whenever data
   * is not null, and an error while handling a relation is thrown as an SQLException.
   */
  public int refreshFields(T data) throws SQLException {
    checkForInitialized();
    if (data == null) return 0;
    FieldType[] fieldTypes = getTableInfo().getFieldTypes();
    for (FieldType fieldType : fieldTypes) {
      if (fieldType.isForeign()) {
        // The current value is read first, then the field is cleared and the same value is
        // assigned again through assignField with the DAO's object cache, so the value passes once
        // more through ORMLite's foreign-field assignment.
        Object newFieldObject = fieldType.extractJavaFieldValue(data);
        fieldType.assignField(connectionSource, data, null, false, getObjectCache());
        fieldType.assignField(connectionSource, data, newFieldObject, false, getObjectCache());
      }
    }
    // getDeclaredFields lists only the fields declared on the data class itself, so relation
    // fields inherited from a superclass are not walked.
    Field[] fields = getDataClass().getDeclaredFields();
    for (Field field : fields) {
      if (field.isAnnotationPresent(DatabaseRelation.class)) {
        if (field.getType().equals(OrmCollection.class)) {
          try {
            // The getter is resolved as ORMLite would resolve it for the field; passing false
            // yields null instead of throwing when there is none, and the collection is then
            // skipped.
            Method method = DatabaseFieldConfig.findGetMethod(field, getConnectionSource().getDatabaseType(), false);
            if (method != null) {
              Object fieldValue = method.invoke(data);
              if (fieldValue != null) {
                OrmCollection<OrmModel> collection = (OrmCollection<OrmModel>) fieldValue;
                if (!collection.isEmpty()) {
                  // The element DAO is chosen from the first element's runtime class and used for
                  // all elements, so every element is handled as that model type.
                  Class<?> modelType = collection.get(0).getClass();
                  ModelDao<OrmModel> modelDao = (ModelDao<OrmModel>) ProjectHelper.instance().getDao(modelType);
                  if (modelDao != null) {
                    for (int i = 0; i < collection.size(); i++) {
                      OrmModel collectionData = collection.get(i);
                      // Recursive step: each element's own foreign fields and relation collections
                      // are refreshed before its owner or line number is set.
                      modelDao.refreshFields(collectionData);
                      if (OrmObjectItem.class.isAssignableFrom(modelType)) {
                        OrmObjectItem item = (OrmObjectItem) collectionData;
                        item.setOwner((OrmObject) data);
                      }
                      if (OrmDocumentItem.class.isAssignableFrom(modelType)) {
                        OrmDocumentItem item = (OrmDocumentItem) collectionData;
                        // Line numbers follow list position from zero, so the third element gets
                        // 2.
                        item.setLineNumber(i);
                      }
                    }
                  }
                }
              }
            }
          } catch (Exception ex) {
            throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
          }
        }
      }
    }
    return 1;
  }

  public OrmValueValidator.ValidationResult validate(T data) throws Exception {
    // A null model fails with a null payload and runs no validators.
    if (data == null) return OrmValueValidator.ValidationResult.newInstance(false, null);
    for (OrmValueValidator<T> validator : validators) {
      OrmValueValidator.ValidationResult result = validator.validate(data);
      // Stops at the first failure, and later validators are not run.
      if (!result.isSuccess()) return result;
    }
    // With no validators registered, every non-null model passes.
    return OrmValueValidator.ValidationResult.newInstance(true, null);
  }

  @SuppressWarnings("unchecked")
  public T newElement() throws SQLException {
    return createObjectInstance();
  }

  public void setup() throws SQLException {

  }

  public void setCanEdit(boolean value) {
    canEdit = value;
  }

  public boolean canEdit(T data) {
    if (data == null) return false;
    // Any state other than VERIFIED and UNVERIFIED falls to default and uses the flag alone.
    switch (data.getSyncState()) {
      default: {
        return canEdit;
      }
      case VERIFIED: {
        // A verified model needs both this DAO's flag and the global switch.
        return canEdit && StaticHelper.AllowChangeVerifiedObjects.get();
      }
      case UNVERIFIED: {
        // Unverified models are never editable, whatever the flag.
        return false;
      }
    }
  }

  public void setCanCreate(boolean value) {
    canCreate = value;
  }

  public boolean canCreate() {
    return canCreate;
  }

  public boolean clearOnSync() {
    return true;
  }

  static class OrmModelObservable<T extends OrmModel> extends Observable<OrmModelObserver<T>> implements Iterable<OrmModelObserver<T>> {

    public boolean hasObservers() {
      // mObservers is the protected observer list of android.database.Observable.
      return mObservers != null && !mObservers.isEmpty();
    }

    @Override
    public Iterator<OrmModelObserver<T>> iterator() {
      // Returns the live list's iterator, which lets notifyObservers walk the observers with a
      // for-each loop.
      return mObservers.iterator();
    }
  }

  /**
   * Each write method pairs a before and an after call. beforeUpdateId receives the new id, while
   * afterUpdateId receives the previous one.
   */
  public interface OrmModelObserver<T extends OrmModel> {

    void beforeCreate(T model) throws SQLException;

    void afterCreate(T model) throws SQLException;

    void beforeUpdate(T model) throws SQLException;

    void afterUpdate(T model) throws SQLException;

    void beforeUpdateId(T model, UUID newId) throws SQLException;

    void afterUpdateId(T model, UUID oldId) throws SQLException;

    void beforeDelete(T model) throws SQLException;

    void afterDelete(T model) throws SQLException;

  }

}
