package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.types.OrmObservable;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Klasa [ProjectHelper].
 * Pomocniczy interfejs danych projektowych.
 */
public class ProjectHelper extends ClientHelper {

    /**
     * Oserwator dla klasy.
     */
    private static final OrmObservable<Observer> observable = new OrmObservable<>();

    /**
     * Instancja klasy.
     */
    private static volatile ProjectHelper instance;

    /**
     * Konstruktor obiektu.
     *
     * @param context Kontekst aplikacji.
     * @param account Obiekt konta.
     */
    public ProjectHelper(Context context, OrmAccount account) {
        // The account is passed to ClientHelper here, where PlatformHelper passes a fixed database
        // name.
        super(context, account);
    }

    /**
     * Metoda registerObserver.
     *
     * @param observer Obserwator.
     */
    public static void registerObserver(Observer observer) {
        observable.registerObserver(observer);
    }

    /**
     * Metoda unregisterObserver.
     *
     * @param observer Obserwator.
     */
    public static void unregisterObserver(Observer observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Metoda unregisterObservers.
     */
    public static void unregisterObservers() {
        observable.unregisterAll();
    }

    /**
     * Metoda do generowania i pobierania instancji klasy.
     *
     * @return Obiekt klasy ProjectHelper.
     */
    public static ProjectHelper instance() {
        // This returns null while the platform helper has no current account, because no project
        // helper is opened then.
        if (instance == null) {
            synchronized (ProjectHelper.class) {
                try {
                    OrmAccount account = PlatformHelper.instance().getAccount();
                    if (account != null && instance == null) {
                        // The return value is not used. openHelper assigns the static field, and
                        // that field is what is returned below.
                        openHelper(ElderenPlatform.instance().getContext(), account);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /**
     * Metoda openHelper.
     *
     * @param context Kontekst aplikacji.
     * @param account Obiekt konta.
     * @return Obiekt klasy ProjectHelper.
     */
    public static ProjectHelper openHelper(Context context, OrmAccount account) throws SQLException {
        synchronized (ProjectHelper.class) {
            // The previous project helper is closed before the new one is assigned, all under the
            // class lock. Opening a helper for another account therefore replaces the current one.
            closeHelper();

            instance = new ProjectHelper(context, account);

            // Koniec inicjalizacji:
            try {
                // Every DAO of the new instance is set up once here. The first SQLException stops
                // the remaining setups, but the instance is still returned.
                for (ModelController controller : instance.getControllerList()) {
                    ModelDao dao = controller.getDao();
                    if (dao != null) {
                        dao.setup();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Metoda closeHelper.
     */
    public static void closeHelper() throws SQLException {
        // This method is not synchronized itself. openHelper calls it while holding the class
        // lock.
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Metoda getPrefix.
     * Pobranie prefiksu bazy danych.
     */
    public String getPrefix() throws SQLException {
        // Each observer's prefix is passed to Utils.firstNonNull after the current value. With no
        // observers the result is null. An SQLException from any observer propagates to the
        // caller.
        String prefix = null;
        // Pobranie obserwatorów.
        Collection<Observer> observers = observable.getObservers();
        if (observers != null && !observers.isEmpty()) {
            for (Observer observer : observers) {
                prefix = Utils.firstNonNull(prefix, observer.getPrefix(this));
            }
        }
        return prefix;
    }

    /**
     * Metoda getDatabaseVersion.
     * Pobranie wersji bazy danych.
     */
    @Override
    int getDatabaseVersion() {
        // The version is the highest value reported by the observers, and never less than 1. For
        // example, observers reporting 2 and 4 give 4, and no observers give 1. A throwing
        // observer ends the loop, and the maximum found so far is kept.
        int version = 1;
        try {
            // Pobranie obserwatorów.
            Collection<Observer> observers = observable.getObservers();
            if (observers != null && !observers.isEmpty()) {
                for (Observer observer : observers) {
                    version = Math.max(version, observer.getDatabaseVersion(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Metoda onDatabaseConfigure.
     * Sygnał dla odbiorców konfiguracji bazy danych.
     */
    @Override
    void onDatabaseConfigure(SQLiteDatabase database) throws SQLException {

        // Pobranie obserwatorów.
        Collection<Observer> observers = observable.getObservers();
        if (observers != null && !observers.isEmpty()) {
            for (Observer observer : observers) {
                // An SQLException from an observer skips the observers after it. DatabaseHelper
                // catches and prints it.
                observer.onDatabaseConfigure(this, database);
            }
        }
    }

    /**
     * Metoda onDatabaseCreate.
     * Sygnał dla odbiorców tworzenia bazy danych.
     */
    @Override
    void onDatabaseCreate(SQLiteDatabase database) throws SQLException {

        // Pobranie obserwatorów.
        Collection<Observer> observers = observable.getObservers();
        if (observers != null && !observers.isEmpty()) {
            for (Observer observer : observers) {
                observer.onDatabaseCreate(this, database);
            }
        }
    }

    /**
     * Metoda onDatabaseOpen.
     * Sygnał dla odbiorców otwarcia bazy danych.
     */
    @Override
    void onDatabaseOpen(SQLiteDatabase database) throws SQLException {

        // Pobranie obserwatorów.
        Collection<Observer> observers = observable.getObservers();
        if (observers != null && !observers.isEmpty()) {
            for (Observer observer : observers) {
                observer.onDatabaseOpen(this, database);
            }
        }
    }

    /**
     * Metoda onDatabaseUpgrade.
     * Sygnał dla odbiorców aktualizacji bazy danych.
     */
    @Override
    void onDatabaseUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        try {
            // Pobranie obserwatorów.
            Collection<Observer> observers = observable.getObservers();
            if (observers != null && !observers.isEmpty()) {
                for (Observer observer : observers) {
                    observer.onDatabaseUpgrade(this, database, oldVersion, newVersion);
                }
            }
        } catch (SQLException e) {
            // The failure is reported to Crashlytics and rethrown. DatabaseHelper.onUpgrade then
            // catches and prints it.
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Klasa abstrakcyjna Observer.
     * Obserwator danych projektowych.
     */
    public static abstract class Observer {

        /**
         * Metoda getDatabaseVersion.
         *
         * @return Wersja bazy danych.
         */
        public abstract int getDatabaseVersion(ProjectHelper instance);

        /**
         * Metoda getPrefix.
         * Pobranie prefiksu.
         *
         * @return Prefiks bazy danych.
         */
        public String getPrefix(ProjectHelper instance) throws SQLException {
            // By default this returns null, so an observer that does not override it leaves the
            // prefix to the other observers.
            return null;
        }

        /**
         * Metoda onDatabaseConfigure.
         * Callback konfiguracji bazy danych.
         */
        public void onDatabaseConfigure(ProjectHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseCreate.
         * Callback rozpoczęcia tworzenia bazy danych.
         */
        public void onDatabaseCreate(ProjectHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseOpen.
         * Callback otwarcia bazy danych.
         */
        public void onDatabaseOpen(ProjectHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseUpgrade.
         * Callback aktualizacji bazy danych.
         */
        public void onDatabaseUpgrade(ProjectHelper instance, SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        }
    }
}
