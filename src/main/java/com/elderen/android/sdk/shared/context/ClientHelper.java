/*
 * Context for one client database. It opens an SQLite database and a SharedPreferences file under
 * the same name, and keeps a registry of ModelControllers that can be looked up by model class or
 * by model name. The constructor builds a DatabaseHelper, passing itself in, and opens the
 * database straight away. DAOs and repositories are not stored here: getDao and getRepository find
 * the controller for a class and ask it for them. After close, getDatabaseHelper returns null.
 */
package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract because subclasses supply the database version and the configure, create, upgrade and
 * open hooks declared at the end.
 */
public abstract class ClientHelper {

    /* -------------------------------------------------------------------------------------------
                                                        Variables
    ------------------------------------------------------------------------------------------- */
    private Context context;
    /**
     * Set to null by close and never rebuilt, so a closed instance cannot reopen its database.
     */
    private DatabaseHelper databaseHelper;
    private SharedPreferences preferences;
    /**
     * Null when the object was built from a bare database filename.
     */
    protected OrmAccount account;

    /**
     * Maps a derived model name to its class. The name is the simple class name, prefixed by the
     * enclosing class name for nested classes. Both registerController overloads fill it, and
     * parseModelName reads it.
     */
    private final Map<String, Class<? extends OrmModel>> modelClassByModelName;
    /**
     * Keyed by exact class. getController walks up superclasses to reach controllers registered
     * for a parent model.
     */
    private final Map<Class<? extends OrmModel>, ModelController<? extends OrmModel>> controllerByModelClass;
    /**
     * Insertion-ordered, so getControllerList returns controllers in first-registration order.
     * Registering again under an existing name replaces the controller but keeps its place.
     */
    private final Map<String, ModelController<? extends OrmModel>> controllerByModelName;

    /*----------------------------------------------------------------------------------------------
                                                                 ClientHelper
    ----------------------------------------------------------------------------------------------*/
    public ClientHelper(Context context, OrmAccount account) {
        // The maps are created before the DatabaseHelper, so they already exist if the helper
        // calls back into this object while the database opens. Because this runs inside the base
        // constructor, any such callback sees subclass fields that are not yet initialised.
        this.context = context;
        this.account = account;
        modelClassByModelName = new LinkedHashMap<>();
        controllerByModelClass = new LinkedHashMap<>();
        controllerByModelName = new LinkedHashMap<>();
        // Preferences and database share the account's database filename, so each account gets its
        // own preference file and database.
        this.preferences = context.getSharedPreferences(account.getDatabaseFilename(), Context.MODE_PRIVATE);
        this.databaseHelper = new DatabaseHelper(context, this, account.getDatabaseFilename());
        // force creation
        this.databaseHelper.getWritableDatabase();
    }

    /**
     * Variant without an account: getAccount returns null, and the given filename names both the
     * preferences file and the database.
     */
    public ClientHelper(Context context, String databaseFilename) {
        this.context = context;
        this.account = null;
        modelClassByModelName = new LinkedHashMap<>();
        controllerByModelClass = new LinkedHashMap<>();
        controllerByModelName = new LinkedHashMap<>();
        this.preferences = context.getSharedPreferences(databaseFilename, Context.MODE_PRIVATE);
        this.databaseHelper = new DatabaseHelper(context, this, databaseFilename);
        // force creation
        this.databaseHelper.getWritableDatabase();
    }

    /*----------------------------------------------------------------------------------------------
                                                                 close
    ----------------------------------------------------------------------------------------------*/
    public void close() throws SQLException {
        // The null check makes repeated calls harmless; only the first one closes the helper.
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getDatabaseHelper
    ----------------------------------------------------------------------------------------------*/
    public DatabaseHelper getDatabaseHelper() {
        // Null after close.
        return this.databaseHelper;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getPreferences
    ----------------------------------------------------------------------------------------------*/
    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    /* -------------------------------------------------------------------------------------------
                                                        getAccount
    ------------------------------------------------------------------------------------------- */
    public OrmAccount getAccount() {
        return this.account;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getContext
    ----------------------------------------------------------------------------------------------*/
    public Context getContext() {
        return this.context;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 registerController
    ----------------------------------------------------------------------------------------------*/
     /**
     * Register a {@link ModelController} that controls a Class.
     * @param <T> The type of the argument of the Class
     * @param controller The controller you wish to register
     */
    public <D extends ModelController<T>, T extends OrmModel> void registerController(D controller) {
        // A controller whose getModelClass returns null is not registered at all by this overload.
        Class<T> modelClass = controller.getModelClass();
        if (modelClass != null) {
            controllerByModelClass.put(modelClass, controller);
            String modelName = modelClass.getSimpleName();
            Class<?> enclosingClass = modelClass.getEnclosingClass();
            // Only one level of nesting is reflected. A top-level Item gives "Item", Item nested
            // in Catalog gives "Catalog.Item", and C inside B inside A gives "B.C".
            if (enclosingClass != null) modelName = enclosingClass.getSimpleName() + "." + modelName;
            controllerByModelName.put(modelName, controller);
            modelClassByModelName.put(modelName, modelClass);
        }
    }

    /**
     * The controller is stored under the caller's modelName even when getModelClass is null. The
     * class-derived name goes only into the name-to-class map, so the controller can be found by
     * its custom name and also, through parseModelName and the class lookup, by its derived name.
     */
    public <D extends ModelController<T>, T extends OrmModel> void registerController(D controller, String modelName) {
        controllerByModelName.put(modelName, controller);
        Class<T> modelClass = controller.getModelClass();
        if (modelClass != null) {
            controllerByModelClass.put(controller.getModelClass(), controller);
            String name = modelClass.getSimpleName();
            Class<?> enclosingClass = modelClass.getEnclosingClass();
            if (enclosingClass != null) name = enclosingClass.getSimpleName() + "." + name;
            modelClassByModelName.put(name, modelClass);
        }
    }

    /* -------------------------------------------------------------------------------------------
                                                        getController
    ------------------------------------------------------------------------------------------- */
    /**
     * Retrieve a {@link ModelController} that is controlling a Class.
     * @param modelClass The Class that the ModelController is controlling
     * @param <T> The type of the argument of the Class
     * @return A registered {@link ModelController} if found, otherwise null
     */
    public <D extends ModelController<T>, T extends OrmModel> D getController(Class<T> modelClass) {
        ModelController<T> result = null;
        // Walks up the superclass chain until a controller is found, so a controller registered
        // for a base model also serves its subclasses, and the closest registered class wins. If
        // nothing matches, the loop ends when getSuperclass returns null above Object, and the
        // result is null; a null modelClass also gives null.
        while (modelClass != null && result == null) {
            result = (ModelController<T>) controllerByModelClass.get(modelClass);
            modelClass = (Class<T>) modelClass.getSuperclass();
        }
        // The cast to D is unchecked here, so asking for the wrong controller type fails with
        // ClassCastException only where the caller uses the result.
        return (D) result;
    }

    public <D extends ModelController<T>, T extends OrmModel> D getController(String modelName) {
        // The exact registered name is tried first. The fallback goes through the name-to-class
        // map to the class lookup, which also reaches controllers registered for superclasses.
        D result = (D) controllerByModelName.get(modelName);
        if (result == null) {
            Class<T> modelClass = parseModelName(modelName);
            if (modelClass != null) result = getController(modelClass);
        }
        return result;
    }

    /**
     * Returns the live values view of the name map. It reflects later registrations, and a
     * controller registered under two names appears twice.
     */
    public Collection<ModelController<? extends OrmModel>> getControllerList() {
        return this.controllerByModelName.values();
    }

    /**
     * Returns null for any name not recorded by registerController.
     */
    public <T extends OrmModel> Class<T> parseModelName(String modelName) {
        return (Class<T>) this.modelClassByModelName.get(modelName);
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getDao
    ----------------------------------------------------------------------------------------------*/
     /**
     * Get the Dao that manages the Class.
     * @param modelClass The Class that the Dao is for
     * @return A {@link com.j256.ormlite.dao.Dao} if found, otherwise null
     * @throws SQLException
     */
    public <D extends Dao<?, ?>> D getDao(Class<?> modelClass) throws SQLException {
        // The raw cast lets any Class be passed in. The superclass walk in getController still
        // applies, and the result is null when no controller is found.
        ModelController<?> controller = this.getController((Class) modelClass);
        if (controller != null) return (D) controller.getDao();
        else return null;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 getRepository
    ----------------------------------------------------------------------------------------------*/
     /**
     * Get the local repository element that manages the data of the class.
     * @param modelClass The Class that the repository is for
     * @param <T> The type of the argument of the Class
     * @return A {@link T} Repository if found, otherwise null
     */
    public <D extends ModelRepository<T>, T extends OrmModel> D getRepository(Class<T> modelClass) {
        // Same lookup as getDao, but returns the controller's repository.
        ModelController<T> controller = this.getController(modelClass);
        if (controller != null) return (D) controller.getRepository();
        else return null;
    }

    /* ---------------------------------------------------------------------------------------------
                                                        onDatabaseConfigure
    ----------------------------------------------------------------------------------------------*/
    abstract void onDatabaseConfigure(SQLiteDatabase db) throws SQLException;

    /* ---------------------------------------------------------------------------------------------
                                                        onDatabaseCreate
    ----------------------------------------------------------------------------------------------*/
    abstract void onDatabaseCreate(SQLiteDatabase db) throws SQLException;

    /* ---------------------------------------------------------------------------------------------
                                                        onDatabaseUpgrade
    ----------------------------------------------------------------------------------------------*/
    abstract int getDatabaseVersion();

    /**
     * Receives the old and new version numbers. Like the other hooks and getDatabaseVersion, it is
     * package-private, so a concrete subclass has to be declared in this package to implement it.
     */
    abstract void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException;

    /* ---------------------------------------------------------------------------------------------
                                                        onDatabaseOpen
    ----------------------------------------------------------------------------------------------*/
    abstract void onDatabaseOpen(SQLiteDatabase db) throws SQLException;
}
