package com.elderen.android.sdk.core.network.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches commands to {@link SyncServiceExecutor} and notifies listeners of their results.
 */
public class SyncService {

	/**
	 * Built once when the class loads, using the context ElderenPlatform returns at that moment.
	 */
	private static final SyncService helper = new SyncService(ElderenPlatform.instance().getContext());

	private final ConcurrentLinkedQueue<SyncServiceCallbackListener> currentListeners = new ConcurrentLinkedQueue<SyncServiceCallbackListener>();
	private AtomicInteger idCounter = new AtomicInteger();
	/**
	 * Maps request id to the intent sent for it. An id counts as pending while it has an entry
	 * here.
	 */
	private SparseArray<Intent> pendingActivities = new SparseArray<Intent>();
	private Context context;

	public SyncService(final Context context) {
		super();
		this.context = context;
	}

	public static SyncService instance() {
		synchronized (helper) {
			return helper;
		}
	}

	public void addListener(SyncServiceCallbackListener listener) {
		currentListeners.add(listener);
	}

	public void removeListener(SyncServiceCallbackListener listener) {
		currentListeners.remove(listener);
	}

	/**
	 * Performs a generic request using a {@link GetCommand}.
	 * @return the request id
	 */
	public int performGet() {
		int id = createId();
		Intent intent = createIntent(context, new GetCommand(), id);
		return runRequest(id, intent);
	}

	/**
	 * performs a command using the specified baseCommand object
	 * @param baseCommand command object.
	 * @return the request id
	 */
	public int performCommand(BaseCommand baseCommand) {
		int id = createId();
		Intent intent = createIntent(context, baseCommand, id);
		return runRequest(id, intent);
	}

	/**
	 * prints out a toast message
	 * @param msg the message to show
	 * @return the request id
	 */
	public int performToast(String msg) {
		int id = createId();
		// Toast intents carry no command and no result receiver. Only cancelCommand removes their
		// id from the pending set.
		Intent intent = new Intent(context, SyncServiceExecutor.class);
		intent.setAction(SyncServiceExecutor.ACTION_TOAST_COMMAND);
		intent.putExtra(SyncServiceExecutor.EXTRA_MSG, msg);
		return runRequest(id, intent);
	}

	/**
	 * prints out a toast message stored in a resource.
	 * @param res string resource id of the message
	 * @return the request id
	 */
	public int performToast(int res) {
		int id = createId();
		Intent intent = new Intent(context, SyncServiceExecutor.class);
		intent.setAction(SyncServiceExecutor.ACTION_TOAST_COMMAND);
		intent.putExtra(SyncServiceExecutor.EXTRA_MSG, context.getString(res));
		return runRequest(id, intent);
	}

	/**
	 * cancel a command identified by its id
	 * @param commandId id of the command to cancel
	 */
	public void cancelCommand(int commandId) {
		Intent intent = new Intent(context, SyncServiceExecutor.class);
		intent.setAction(SyncServiceExecutor.ACTION_CANCEL_COMMAND);
		intent.putExtra(SyncServiceExecutor.EXTRA_REQUEST_ID, commandId);
		// The local entry is removed right away, so isPending turns false at once and any later
		// result for this id is ignored by the receiver.
		context.startService(intent);
		pendingActivities.remove(commandId);
	}

	public boolean isPending(int requestId) {
		return pendingActivities.get(requestId) != null;
	}

	public boolean isPendingCommandType(Class<? extends BaseCommand> cls) {

		for (int i = 0; i < pendingActivities.size(); i++) {
			// Compares the exact runtime class, so subclasses of cls do not match.
			if (check(pendingActivities.valueAt(i), cls))
				return true;
		}

		return false;

	}

	public boolean check(Intent intent, Class<? extends BaseCommand> cls) {

		if (intent == null)
			return false;

		if (!intent.hasExtra(SyncServiceExecutor.EXTRA_COMMAND))
			return false;

		Parcelable parcelableExtra = intent.getParcelableExtra(SyncServiceExecutor.EXTRA_COMMAND);

		return (parcelableExtra != null && parcelableExtra.getClass().equals(cls));
	}

	private int createId() {
		// Ids start at 0 and go up by one per request. getAndIncrement keeps them unique across
		// threads.
		return idCounter.getAndIncrement();
	}

	private int runRequest(int id, Intent intent) {
		// Handle Intent
		pendingActivities.append(id, intent);
		context.startService(intent);
		return id;
	}

	private Intent createIntent(Context context, BaseCommand baseCommand, final int requestId) {
		// Handle Intent
		Intent intent = new Intent(context, SyncServiceExecutor.class);
		intent.setAction(SyncServiceExecutor.ACTION_EXECUTE_COMMAND);
		intent.putExtra(SyncServiceExecutor.EXTRA_COMMAND, baseCommand);
		intent.putExtra(SyncServiceExecutor.EXTRA_REQUEST_ID, requestId);

		// Handle Callback
		ResultReceiver receiver = new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {

				// Read before any removal, so listeners still get the original intent with the
				// final result.
				Intent pendingIntent = pendingActivities.get(requestId);

				// Results for ids that are no longer pending, whether cancelled or already
				// finished, are dropped.
				if (isPending(requestId)) {

					// Any result code other than 2 unregisters the request id.
					if (resultCode != BaseCommand.RESULT_PROGRESS) {
						pendingActivities.remove(requestId);
					}

					// The removal has already happened here, so isPending(requestId) is false
					// inside the final callback.
					for (SyncServiceCallbackListener listener : currentListeners) {
						if (listener != null) {
							listener.onServiceCallback(requestId, pendingIntent, resultCode, resultData);
						}
					}
				}

			}
		};
		intent.putExtra(SyncServiceExecutor.EXTRA_STATUS_RECEIVER, receiver);
		return intent;
	}
}
