package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.dao.core.ObjectDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmRegister;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Klasa [DatabaseHelper].
 * Obsługa metod inicjalizacyjnych.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Obiekt typu [ClientHelper].
     */
    private ClientHelper clientHelper;

    /**
     * Konstruktor obiektu.
     *
     * @param context      Kontekst aplikacji.
     * @param clientHelper Klasa generująca.
     * @param databaseName Nazwa bazy danych.
     */
    public DatabaseHelper(Context context, ClientHelper clientHelper, String databaseName) {
        // The schema version is read from the client helper once, when this object is built.
        // Observers registered later do not change the version this helper opens with.
        super(context, databaseName, null, clientHelper.getDatabaseVersion());

        // Przypisanie klasy generującej.
        this.clientHelper = clientHelper;
    }

    /**
     * Metoda transaction.
     *
     * @param callable Wywołanie zwrotne.
     * @return Sukces transakcji.
     * @throws SQLException Wyjątek SQL.
     */
    public boolean transaction(Callable<Boolean> callable) throws SQLException {
        // Transakcja:
        return TransactionManager.callInTransaction(this.connectionSource, callable);
    }

    /**
     * Metoda close.
     */
    @Override
    public void close() {
        // The parent is closed first, and then the client helper reference is dropped. Any
        // lifecycle callback or clear method that runs after close dereferences a null
        // clientHelper.
        super.close();

        // Zwolnienie obiektu klasy generującej.
        this.clientHelper = null;
    }

    /**
     * Callback wywoływany po zainicjowaniu bazy.
     *
     * @param database         Obiekt bazy danych.
     * @param connectionSource Źródło połączenia.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Utworzenie bazy danych.
        this.createDatabase();

        // Tables are created before the client helper's create hook runs, so the hook can expect
        // every persisted model table to exist. An SQLException from the hook is rethrown, so
        // creation does not count as finished.
        try {
            // Klasa generująca:
            this.clientHelper.onDatabaseCreate(database);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Callback wywoływany po aktualizacji struktury bazy danych.
     *
     * @param database         Obiekt bazy danych.
     * @param connectionSource Źródło połączenia.
     * @param oldVersion       Nr starej wersji struktury.
     * @param newVersion       Nr nowej wersji struktury.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Upgrade only forwards to the client helper and creates or alters no tables here. Any
        // schema change for a new version has to come from the hook. Exceptions are rethrown, so
        // the open fails and the old version is kept.
        try {
            // Klasa generująca:
            this.clientHelper.onDatabaseUpgrade(database, oldVersion, newVersion);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This empty override lets a database with a higher stored version open without any schema
     * change. The platform default would throw instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * onConfigure runs before onCreate, onUpgrade and onOpen, so settings applied by the hook are
     * already in place for them.
     */
    @Override
    public void onConfigure(SQLiteDatabase database) {
        try {
            // Klasa generująca:
            this.clientHelper.onDatabaseConfigure(database);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs on every open, after any create or upgrade has finished.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        try {
            // Klasa generująca:
            this.clientHelper.onDatabaseOpen(database);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda createDatabase.
     * Utworzenie bazy danych.
     */
    public void createDatabase() {
        try {
            // All tables are created in one transaction, so a failure keeps none of the tables
            // made in this pass. The error is rethrown.
            this.transaction(() -> {
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        // A model without a ModelConfig annotation is treated as persisted. Only
                        // virtual or non-persisted models are skipped, here and in every clear
                        // method below.
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        // Because of IfNotExists, running this again on an existing database
                        // leaves present tables and their rows untouched.
                        TableUtils.createTableIfNotExists(this.connectionSource, dao.getDataClass());
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Metoda clearCatalogs.
     * Czyszczenie bazy danych z katalogów.
     */
    public void clearCatalogs() {
        clearCatalogs(false);
    }

    /**
     * Metoda clearCatalogs.
     * Czyszczenie bazy danych z katalogów.
     */
    public void clearCatalogs(boolean forceClean) {
        try {
            // Dropping and then recreating a table empties it and also rebuilds it to the current
            // model definition. The true flag ignores errors while dropping, such as a missing
            // table.
            this.transaction(() -> {
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        // Only catalog models are cleared here, and their DAO is cast to
                        // ObjectDao.
                        if (OrmCatalog.class.isAssignableFrom(dao.getDataClass())) {
                            ObjectDao objectDao = (ObjectDao) dao;
                            // Without forceClean, only the DAOs that report clearOnSync are
                            // emptied.
                            if (forceClean || objectDao.clearOnSync()) {
                                TableUtils.dropTable(this.connectionSource, objectDao.getDataClass(), true);
                                TableUtils.createTable(this.connectionSource, objectDao.getDataClass());
                            }
                        }
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda clearDocuments.
     * Czyszczenie bazy danych z dokumentów.
     */
    public void clearDocuments() {
        clearDocuments(false);
    }

    /**
     * Metoda clearDocuments.
     * Czyszczenie bazy danych z dokumentów.
     */
    public void clearDocuments(boolean forceClean) {
        try {
            this.transaction(() -> {
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        // The document check and the item check below are independent. A data
                        // class that matches both is cleared by each rule in turn.
                        if (OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
                            DocumentDao documentDao = (DocumentDao) dao;
                            if (forceClean || documentDao.clearOnSync()) {
                                TableUtils.dropTable(this.connectionSource, documentDao.getDataClass(), true);
                                TableUtils.createTable(this.connectionSource, documentDao.getDataClass());
                            }
                        }
                        if (OrmDocumentItem.class.isAssignableFrom(dao.getDataClass())) {
                            DocumentItemDao documentItemDao = (DocumentItemDao) dao;
                            // Item tables follow their parent DAO's clearOnSync flag, so items are
                            // cleared together with their document table. When forceClean is
                            // false, the parent DAO must exist, because its clearOnSync is called.
                            DocumentDao parentDao = (DocumentDao) this.getDao(documentItemDao.getParentDataClass());
                            if (forceClean || parentDao.clearOnSync()) {
                                TableUtils.dropTable(this.connectionSource, documentItemDao.getDataClass(), true);
                                TableUtils.createTable(this.connectionSource, documentItemDao.getDataClass());
                            }
                        }
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda clearNotLocalDocuments.
     * Czyszczenie bazy danych z dokumentów innych niż lokalne.
     */
    public void clearNotLocalDocuments() {
        try {
            this.transaction(() -> {
                // First pass: item rows are deleted while their parent rows still exist. The
                // owner_id subquery selects the ids of parent rows that are not LOCAL. If the
                // parents were deleted first, that subquery would be empty and the items would
                // stay.
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        // Items are selected by OrmDocumentItem and cast to DocumentItemDao.
                        if (OrmDocumentItem.class.isAssignableFrom(dao.getDataClass())) {
                            DocumentItemDao documentItemDao = (DocumentItemDao) dao;
                            ObjectDao parentDao = (ObjectDao) this.getDao(documentItemDao.getParentDataClass());
                            // Unlike clearDocuments, a missing parent DAO is skipped here, and
                            // forceClean is not available.
                            if (parentDao != null && parentDao.clearOnSync()) {
                                QueryBuilder queryBuilder = parentDao.queryBuilder();
                                queryBuilder.selectColumns("id");
                                // This builds a subquery of the form: select id from parent where
                                // not sync_state = LOCAL.
                                queryBuilder.where().not().eq("sync_state", OrmModel.SyncState.LOCAL);

                                DeleteBuilder deleteBuilder = documentItemDao.deleteBuilder();
                                deleteBuilder.where().in("owner_id", queryBuilder);
                                deleteBuilder.delete();
                            }
                        }
                    }
                }
                // Second pass: parent rows are removed only after every item pointing at them has
                // been deleted. LOCAL rows are kept.
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        if (OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
                            ObjectDao objectDao = (ObjectDao) dao;
                            if (objectDao.clearOnSync()) {
                                DeleteBuilder deleteBuilder = objectDao.deleteBuilder();
                                deleteBuilder.where().not().eq("sync_state", OrmModel.SyncState.LOCAL);
                                deleteBuilder.delete();
                            }
                        }
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda clearRegisters.
     * Czyszczenie bazy danych z rejestrów.
     */
    public void clearRegisters() {
        try {
            this.transaction(() -> {
                for (ModelController controller : this.clientHelper.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        ModelConfig modelConfig = (ModelConfig) dao.getDataClass().getAnnotation(ModelConfig.class);
                        if (modelConfig != null) {
                            if (modelConfig.virtual() || !modelConfig.persist()) {
                                continue;
                            }
                        }
                        // Register tables are always dropped and recreated. No clearOnSync flag is
                        // checked, and forceClean does not apply.
                        if (OrmRegister.class.isAssignableFrom(dao.getDataClass())) {
                            TableUtils.dropTable(this.connectionSource, dao.getDataClass(), true);
                            TableUtils.createTable(this.connectionSource, dao.getDataClass());
                        }
                    }
                }
                return true;
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda clearDatabase.
     * Czyszczenie bazy danych.
     */
    public void clearDatabase() {
        clearDatabase(false);
    }

    /**
     * Metoda clearDatabase.
     * Czyszczenie bazy danych.
     */
    public void clearDatabase(boolean forceClean) {
        try {
            this.transaction(() -> {
                // Each clear method opens its own transaction and prints its own SQLException. A
                // failure in one clear does not stop the next, and it never reaches the catch
                // below. Registers are cleared regardless of forceClean.
                this.clearCatalogs(forceClean);
                this.clearDocuments(forceClean);
                this.clearRegisters();
                return true;
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metoda isTableExists.
     * Sprawdzenie czy tabela istnieje w bazie.
     *
     * @return Sukces wykonania.
     */
    public <T extends OrmModel> boolean isTableExists(SQLiteDatabase db, ModelDao<T> dao) {
        return this.isTableExists(db, dao.getTableInfo().getTableName());
    }

    /**
     * Metoda isTableExists.
     * Sprawdzenie czy tabela istnieje w bazie.
     *
     * @return Sukces wykonania.
     */
    public <T extends OrmModel> boolean isTableExists(ModelDao<T> dao) {
        return this.isTableExists(dao.getTableInfo().getTableName());
    }

    /**
     * Metoda isTableExists.
     * Sprawdzenie czy tabela istnieje w bazie.
     *
     * @return Sukces wykonania.
     */
    public boolean isTableExists(String tableName) {
        // getReadableDatabase opens the database, creating or upgrading it if needed. Inside the
        // create, upgrade, configure or open hooks, call the overloads that take a SQLiteDatabase
        // instead, because the helper rejects a recursive open.
        SQLiteDatabase db = this.getReadableDatabase();
        return this.isTableExists(db, tableName);
    }

    /**
     * Metoda isTableExists.
     * Sprawdzenie czy tabela istnieje w bazie.
     *
     * @param db        Obiekt bazy danych.
     * @param tableName Nazwa tabeli.
     * @return Sukces wykonania.
     */
    public boolean isTableExists(SQLiteDatabase db, String tableName) {
        // The name is bound as a parameter. String.valueOf turns a null name into the text "null",
        // so no null is ever bound. The comparison is exact and case-sensitive. sqlite_master also
        // lists indexes and triggers under their table's name, which is why DISTINCT is used.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        try {
            if (cursor != null) {
                // Any returned row means the table exists.
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Metoda isColumnExists.
     * Sprawdza czy istnieje kolumna w tabeli.
     *
     * @param db         Obiekt bazy danych.
     * @param dao        Dao.
     * @param columnName Nazwa kolumny.
     * @return Sukces wykonania.
     */
    public <T extends OrmModel> boolean isColumnExists(SQLiteDatabase db, ModelDao<T> dao, String columnName) {
        return this.isColumnExists(db, dao.getTableInfo().getTableName(), columnName);
    }

    /**
     * Metoda isColumnExists.
     * Sprawdza czy istnieje kolumna w tabeli.
     *
     * @param dao        Dao.
     * @param columnName Nazwa kolumny.
     * @return Sukces wykonania.
     */
    public <T extends OrmModel> boolean isColumnExists(ModelDao<T> dao, String columnName) {
        return this.isColumnExists(dao.getTableInfo().getTableName(), columnName);
    }

    /**
     * Metoda isColumnExists.
     * Sprawdza czy istnieje kolumna w tabeli.
     *
     * @param tableName  Nazwa tabeli.
     * @param columnName Nazwa kolumny.
     * @return Sukces wykonania.
     */
    public boolean isColumnExists(String tableName, String columnName) {
        SQLiteDatabase db = this.getReadableDatabase();
        return this.isColumnExists(db, tableName, columnName);
    }

    /**
     * Metoda isColumnExists.
     * Sprawdza czy istnieje kolumna w tabeli.
     *
     * @param db         Obiekt bazy danych.
     * @param tableName  Nazwa tabeli.
     * @param columnName Nazwa kolumny.
     * @return Sukces wykonania.
     */
    public boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        // PRAGMA nie przyjmuje parametrów, więc apostrofy w nazwie tabeli są podwajane.
        String escapedTableName = String.valueOf(tableName).replace("'", "''");
        try (Cursor cursor = db.rawQuery("PRAGMA table_info('" + escapedTableName + "')", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                // Names are compared exactly, so "ID" does not match a column declared as "id",
                // even though SQLite itself treats column names case-insensitively.
                if (name.equals(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
