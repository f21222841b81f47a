/*
 * Runs commands sent as started intents, dispatching on the intent action in onStartCommand. A
 * toast request is posted to a handler made on the main thread; an execute request is wrapped in a
 * RunningCommand, registered under its request id and handed to a four-thread pool; a cancel
 * request looks that id up and cancels the command if it is still registered. Each RunningCommand
 * calls the command's execute with the intent's ResultReceiver, then removes its own entry and
 * stops the service when none remain.
 */
package com.elderen.android.sdk.core.network.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.elderen.android.sdk.core.network.services.commands.BaseCommand;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that receives commands and executes them on a thread pool.
 */
public class SyncServiceExecutor extends Service {

	/**
	 * SyncService builds its intents with these same action and extra keys, so both sides must
	 * keep them identical.
	 */
	public static final String ACTION_TOAST_COMMAND = "com.elderen.android.platform".concat(".ACTION_TOAST_COMMAND");
	public static final String ACTION_EXECUTE_COMMAND = "com.elderen.android.platform".concat(".ACTION_EXECUTE_COMMAND");
	public static final String ACTION_CANCEL_COMMAND = "com.elderen.android.platform".concat(".ACTION_CANCEL_COMMAND");

	public static final String EXTRA_REQUEST_ID = "com.elderen.android.platform".concat(".EXTRA_REQUEST_ID");
	public static final String EXTRA_STATUS_RECEIVER = "com.elderen.android.platform".concat(".STATUS_RECEIVER");
	public static final String EXTRA_COMMAND = "com.elderen.android.platform".concat(".EXTRA_COMMAND");
	public static final String EXTRA_MSG = "com.elderen.android.platform".concat(".MSG");

	/**
	 * Keyed by request id and locked on itself, because pool threads remove entries while
	 * onStartCommand adds and reads them.
	 */
	private final SparseArray<RunningCommand> runningCommands = new SparseArray<RunningCommand>();

	private static final int NUM_THREADS = 4;

	/**
	 * At most four commands execute at once; later submissions wait in the pool's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

	private Handler handler;

	private class RunningCommand implements Runnable {

		private BaseCommand command;
		private Intent intent;

		public RunningCommand(Intent intent) {
			this.intent = intent;
			// Kept in a field so that cancel() reaches the same object that run() executes.
			command = getCommand(intent);
		}

		public void cancel() {
			command.cancel();
		}

		@Override
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// execute runs synchronously, so shutdown only happens after it returns or throws.
			try {
				command.execute(intent, getApplicationContext(), getReceiver(intent));
			} finally {
				// Running in finally removes the entry even when execute throws, so the service
				// can still stop.
				shutdown();
			}
		}

		private void shutdown() {
			// Stop the service once no command is left running
			synchronized (runningCommands) {
				runningCommands.remove(getCommandId(intent));
				// Example: with ids 3 and 5 registered, finishing 3 leaves size 1; finishing 5
				// leaves 0 and stops the service.
				if (runningCommands.size() == 0) {
					stopSelf();
				}
			}
		}
	}

	protected void onHandleIntent(Intent intent) {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (!TextUtils.isEmpty(intent.getAction())) {
			BaseCommand command = getCommand(intent);
			ResultReceiver receiver = getReceiver(intent);

			// Pass the Intent, a handler to send simple notifications to the UI main thread
			command.execute(intent, getApplicationContext(), receiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; callers reach it only by starting it
		// with intents.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts pool threads still executing commands.
		executor.shutdownNow();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so toast runnables posted to it run on the main thread.
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (ACTION_TOAST_COMMAND.equals(intent.getAction())) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SyncServiceExecutor.this, intent.getStringExtra(EXTRA_MSG), Toast.LENGTH_LONG).show();
				}
			});
		}

		if (ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
			RunningCommand command = new RunningCommand(intent);
			synchronized (runningCommands) {
				// Registered before submit, so the entry already exists when shutdown removes it.
				runningCommands.append(getCommandId(intent), command);
			}

			executor.submit(command);
		}

		if (ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
			RunningCommand command;
			synchronized (runningCommands) {
				// An id that has finished, is unknown or is -1 gives null, which makes the cancel
				// request a no-op.
				command = runningCommands.get(getCommandId(intent));
			}
			if (command != null) {
				command.cancel();
			}
		}

		// Tells the system to not try again if the service is killed.
		return Service.START_NOT_STICKY;
	}

	private ResultReceiver getReceiver(Intent intent) {
		return intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
	}

	private BaseCommand getCommand(Intent intent) {
		return (BaseCommand) intent.getParcelableExtra(EXTRA_COMMAND);
	}

	private int getCommandId(Intent intent) {
		return intent.getIntExtra(EXTRA_REQUEST_ID, -1);
	}
}
