package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.types.OrmObservable;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Klasa [PlatformHelper].
 * Pomocniczy interfejs danych platformowych.
 */
public class PlatformHelper extends ClientHelper {

    /**
     * Identyfikator zapisywania preferencji oraz danych.
     * Obiekt aktualnie uwierzytelnionego konta.
     */
    private static final String PREF_CURRENT_ACCOUNT_TYPE = "current_account_type";
    /**
     * Together with the type key, this stores the current account as a simple class name plus a
     * string id. getAccount reloads the account only when both keys are present.
     */
    private static final String PREF_CURRENT_ACCOUNT_ID = "current_account_id";

    /**
     * Kontekst aplikacji.
     */
    private Context context;

    /**
     * Oserwator dla klasy.
     */
    private static final OrmObservable<Observer> observable = new OrmObservable<>();

    /**
     * Instancja klasy.
     */
    private static volatile PlatformHelper instance;

    /**
     * Konstruktor obiektu.
     *
     * @param context Kontekst aplikacji.
     */
    public PlatformHelper(Context context) {
        // A fixed database name is passed here, whereas ProjectHelper passes the account instead.
        super(context, "platform.sqlite");

        // Kontekst aplikacji.
        this.context = context;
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
     * @return Obiekt klasy PlatformHelper.
     */
    public static PlatformHelper instance() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        PlatformHelper helper = PlatformHelper.instance;
        if (helper == null) {
            synchronized (PlatformHelper.class) {
                try {
                    // On the slow path openHelper builds a fresh instance. If it throws, the
                    // SQLException is printed and null is returned.
                    helper = openHelper(ElderenPlatform.instance().getContext());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return helper;
    }

    /**
     * Metoda openHelper.
     *
     * @param context Kontekst aplikacji.
     * @return Obiekt klasy PlatformHelper.
     */
    public static PlatformHelper openHelper(Context context) throws SQLException {
        synchronized (PlatformHelper.class) {
            // The old helper is closed before the new one is assigned, all under the class lock.
            // The static field never refers to a closed helper after this point.
            closeHelper();

            instance = new PlatformHelper(context);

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
     * Metoda getAccount.
     * Pobranie obiektu aktualnie uwierzytelnionego konta.
     *
     * @return Obiekt typu [OrmAccount].
     */
    @Override
    public OrmAccount getAccount() {
        // The account is loaded lazily from preferences and then cached. Later calls return the
        // cached object even if preferences change, until setAccount replaces it.
        if (this.account == null) {
            // Odczyt typu i identyfikatora konta z preferencji.
            String accountTypeString = this.getPreferences().getString(PREF_CURRENT_ACCOUNT_TYPE, null);
            String accountIdString = this.getPreferences().getString(PREF_CURRENT_ACCOUNT_ID, null);

            if (accountTypeString != null && accountIdString != null) {
                try {
                    // If the stored type name maps to no model class, no account is loaded and
                    // null is returned.
                    Class accountClass = this.parseModelName(accountTypeString);
                    if (accountClass != null) {
                        CatalogDao catalogDao = (CatalogDao) this.getDao(accountClass);
                        if (catalogDao != null) {
                            // When no row has the stored id, the result is null. The cache stays
                            // empty, so the lookup is repeated on the next call.
                            this.account = (OrmAccount) catalogDao.queryForId(accountIdString);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.account;
    }

    /**
     * Metoda setAccount.
     * Ustawienie obiektu aktualnie uwierzytelnionego konta.
     *
     * @param account Obiekt typu [OrmAccount].
     */
    public void setAccount(OrmAccount account) {
        // The cache is set first. Each key is written in its own apply(), and apply() persists
        // asynchronously. The type is stored as the simple class name, which getAccount parses
        // back.
        this.account = account;
        if (this.account != null) {
            this.getPreferences().edit().putString(PREF_CURRENT_ACCOUNT_TYPE, this.account.getClass().getSimpleName()).apply();
            this.getPreferences().edit().putString(PREF_CURRENT_ACCOUNT_ID, OrmHelper.extractStringId(this.account)).apply();
        } else {
            // With both keys removed, a later fresh load in getAccount yields null.
            this.getPreferences().edit().remove(PREF_CURRENT_ACCOUNT_TYPE).apply();
            this.getPreferences().edit().remove(PREF_CURRENT_ACCOUNT_ID).apply();
        }
    }

    /**
     * Metoda getDatabaseVersion.
     * Pobranie wersji bazy danych.
     */
    @Override
    int getDatabaseVersion() {
        // The version is the highest value reported by the observers, and never less than 1. For
        // example, observers reporting 3 and 5 give 5, and no observers give 1. A throwing
        // observer stops the loop, and the maximum found so far is returned.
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
                // An SQLException from an observer skips the observers after it.
                // DatabaseHelper.onConfigure then catches and prints it.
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
            // catches and prints it, so the remaining observers are skipped but the open goes on.
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Klasa abstrakcyjna Observer.
     * Obserwator danych platformowych.
     */
    public static abstract class Observer {

        /**
         * Metoda getDatabaseVersion.
         *
         * @return Wersja bazy danych.
         */
        public abstract int getDatabaseVersion(PlatformHelper instance);

        /**
         * Metoda onDatabaseConfigure.
         * Callback konfiguracji bazy danych.
         */
        public void onDatabaseConfigure(PlatformHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseCreate.
         * Callback rozpoczęcia tworzenia bazy danych.
         */
        public void onDatabaseCreate(PlatformHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseOpen.
         * Callback otwarcia bazy danych.
         */
        public void onDatabaseOpen(PlatformHelper instance, SQLiteDatabase database) throws SQLException {
        }

        /**
         * Metoda onDatabaseUpgrade.
         * Callback aktualizacji bazy danych.
         */
        public void onDatabaseUpgrade(PlatformHelper instance, SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        }
    }
}
