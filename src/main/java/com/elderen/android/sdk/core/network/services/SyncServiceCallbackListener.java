package com.elderen.android.sdk.core.network.services;

import android.content.Intent;
import android.os.Bundle;

/**
 * This is the callback interface method that are used as callback by
 * {@link SyncService} to notify changes during the execution.
 */
public interface SyncServiceCallbackListener {

	/**
	 * requestId is the value returned by the perform call. Result code 2 keeps the request
	 * pending.
	 */
	void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData);

}
