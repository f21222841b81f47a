/*
 * Process-wide singleton built once by initializeApp from the Application, and read everywhere
 * else through instance(), which stays null until then. Construction wires everything up. It
 * tracks the current AppCompatActivity through activity lifecycle callbacks and creates a
 * main-thread Handler and an EventBus to which the application is subscribed. It also replaces
 * ORMLite's registered data persisters with the built-in ones plus any the caller passes. Being
 * registered as ComponentCallbacks on the application context lets onLowMemory clear ORMLite's DAO
 * caches.
 */
package com.elderen.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.common.eventbus.EventBus;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.DataPersisterManager;
import com.elderen.android.sdk.core.database.persisters.OrmCurrencyPersister;
import com.elderen.android.sdk.core.database.persisters.OrmDecimalPersister;
import com.elderen.android.sdk.core.database.persisters.OrmEnumerationPersister;
import com.elderen.android.sdk.core.database.persisters.OrmParcelablePersister;
import com.elderen.android.sdk.core.database.persisters.OrmPolymorphicPropertyPersister;
import com.elderen.android.sdk.core.database.persisters.OrmStringArrayPersister;
import com.elderen.android.sdk.core.database.persisters.OrmUriPersister;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Main platform class for global configuration
 */
public final class ElderenPlatform implements ComponentCallbacks {

	public static final String PACKAGE = "com.elderen.android.platform";

    /**
     * Written only by initializeApp; volatile so other threads reading through instance() see the
     * constructed object.
     */
    private static volatile ElderenPlatform instance;
	private Application application;
	private Context context;
	private Handler handler;

	private EventBus eventBus;

	/**
	 * Held weakly so the platform does not keep a finished activity alive.
	 */
	private WeakReference<AppCompatActivity> activity;
	private Picasso picasso;

    private ElderenPlatform(Application application, List<DataPersister> dataPersisters) {
        this.application = application;
		// Created, started and resumed all overwrite the current activity, so the
		// AppCompatActivity most recently brought forward wins; other activity types are ignored,
		// and the pause, stop and destroy callbacks leave the reference alone.
		this.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof AppCompatActivity) {
					ElderenPlatform.this.setCurrentActivity((AppCompatActivity) activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				if (activity instanceof AppCompatActivity) {
					ElderenPlatform.this.setCurrentActivity((AppCompatActivity) activity);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				if (activity instanceof AppCompatActivity) {
					ElderenPlatform.this.setCurrentActivity((AppCompatActivity) activity);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});

		// The application context is kept instead of an activity one, and registering this object
		// here is what delivers onLowMemory and onConfigurationChanged to it.
		this.context = application.getApplicationContext();
		this.context.registerComponentCallbacks(this);

		handler = new Handler(Looper.getMainLooper());
		eventBus = new EventBus();
		// The application is subscribed, so its EventBus handler methods receive events posted to
		// this bus.
		eventBus.register(application);

		OrmCollection<DataPersister> persisters = new OrmCollection<>();
		persisters.add(OrmParcelablePersister.getSingleton());
		persisters.add(OrmPolymorphicPropertyPersister.getSingleton());
		persisters.add(OrmUriPersister.getSingleton());
		persisters.add(OrmCurrencyPersister.getSingleton());
		persisters.add(OrmDecimalPersister.getSingleton());
		persisters.add(OrmEnumerationPersister.getSingleton());
		persisters.add(OrmStringArrayPersister.getSingleton());
		// Caller persisters are appended after the built-in ones; a null or empty list adds
		// nothing.
		if (dataPersisters != null && !dataPersisters.isEmpty()) {
			persisters.addAll(dataPersisters);
		}

		// Clearing first makes the registered set exactly this list, dropping whatever was
		// registered before.
		DataPersisterManager.clear();
		DataPersisterManager.registerDataPersisters(persisters.toArray(new DataPersister[persisters.size()]));
    }

    /**
     * Never constructs anything: it returns null until initializeApp has run.
     */
    public static ElderenPlatform instance() {
        if (instance == null) {
        	synchronized (ElderenPlatform.class) {
				return instance;
			}
        }
        return instance;
    }

	/**
	 * Only the first call builds the instance; later calls return it unchanged and ignore both
	 * arguments, so persisters passed then are not registered.
	 */
	public static ElderenPlatform initializeApp(Application application, List<DataPersister> dataPersisters) {
        if (instance == null) {
            instance = new ElderenPlatform(application, dataPersisters);
        }
        return instance;
    }

	public Picasso getPicasso() {
		return picasso;
	}

	public void setPicasso(Picasso picasso) {
		this.picasso = picasso;
	}

	public String getApplicationName() {
		ApplicationInfo applicationInfo = this.context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the label is not a resource, so the literal label from the
		// manifest is used.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);
	}

	public String getPackageName() {
		String packageName = null;
		try {
			packageName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException ignored) {}

		// Gives "" instead of null when the package lookup fails.
		return packageName == null ? "" : packageName;
	}

	public String getVersionName() {
		String versionName = null;
		try {
			versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {}

		return versionName == null ? "" : versionName;
	}

	/**
	 * Prefers Build.MODEL, falls back to Build.DEVICE, and uses "Unknown" when both are null or
	 * empty.
	 */
	public String getDeviceName() {
		final String model = android.os.Build.MODEL;
		if (model != null && model.length() != 0) {
			return model;
		}

		String deviceName = android.os.Build.DEVICE;
		if (deviceName != null && deviceName.length() != 0) {
			return deviceName;
		}

		return "Unknown";
	}

	/**
	 * Makes the window edge-to-edge: content draws behind transparent bars, the bars are hidden,
	 * and a swipe shows them briefly. A null window is a no-op.
	 */
	public void hideSystemUI(@Nullable Window window) {
		if (window != null) {
			View decorView = window.getDecorView();
			WindowCompat.setDecorFitsSystemWindows(window, false);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
			// setNavigationBarContrastEnforced exists only from API 29 (Q), hence the version
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				window.setNavigationBarContrastEnforced(false);
			}

			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		}
	}

	public String getMasterUrl() {
		return this.context.getString(R.string.master_url);
	}

	public String getTenantUrl() {
		return this.context.getString(R.string.tenant_url);
	}

	public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return context;
    }

	public Handler getHandler() {
		return handler;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Текущая активити, может быть изменена все временем,
	 * ее не стоит хранить, следует всегда получать с помощью этого метода
	 * @return Текущая активность
	 */
	public AppCompatActivity getCurrentActivity() {
		// Null before any AppCompatActivity was created, or once the last one has been garbage
		// collected.
		return (this.activity != null) ? activity.get() : null;
	}

	/**
	 * Задать текущую активити, может быть изменена все временем,
	 * ее не стоит хранить, следует всегда получать с помощью этого метода
	 * @param currentActivity Текущая активити
	 */
	public void setCurrentActivity(AppCompatActivity currentActivity) {
		this.activity = new WeakReference<>(currentActivity);
	}

	public boolean isHasCameraHardware() {
		return Camera.getNumberOfCameras() > 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
		// Drops ORMLite's cached DAOs, so later lookups rebuild them.
		DaoManager.clearCache();
		DaoManager.clearDaoCache();
	}

	/**
	 * Always false here.
	 */
	public boolean isDebug() {
		return false;
	}

	public boolean isPresentation() {
		return false;
	}
}
