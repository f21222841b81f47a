package com.elderen.android.sdk.shared.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

/**
 * A progress dialog that will be hidden when its service request is no longer pending
 * 
 */
public class SyncProgressDialogFragment extends ProgressDialogFragment implements SyncServiceCallbackListener {
	
	/**
	 * Pass -1 for either resource id to leave that title or message null.
	 */
	public static SyncProgressDialogFragment newInstance(int resIdTitle, int resIdMessage, int requestId) {
		String title = (resIdTitle != -1) ? ElderenPlatform.instance().getContext().getString(resIdTitle) : null;
		String message = (resIdMessage != -1) ? ElderenPlatform.instance().getContext().getString(resIdMessage) : null;
		return newInstance(title, message, requestId);
	}
	
	public static SyncProgressDialogFragment newInstance(String title, String message, int requestId) {
		Bundle bundle = new Bundle();
		BundleHelper.put(null, bundle, "dialogTitle", title);
		BundleHelper.put(null, bundle, "dialogMessage", message);
		BundleHelper.put(null, bundle, "requestId", requestId);
		SyncProgressDialogFragment fragment = new SyncProgressDialogFragment();
		// Not cancelable, so the dialog closes only once its request is no longer pending.
		fragment.setCancelable(false);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private int getRequestId() {
		return getValue("requestId", -1);
	}
	
	private void setRequestId(int requestId) {
		setValue("requestId", requestId);
	}
	
	/**
	 * Callbacks arrive only between onResume and onPause. A request that finished while paused is
	 * caught by the isPending check below. A request id of -1 means no request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SyncService.instance().addListener(this);
		
		int requestId = getRequestId();
		if (requestId >= 0) {
			// request id was set. Check, if the request is still pending
			if ((SyncService.instance().isPending(requestId) == false)) {
				// no request is pending with this request id
				// reset the request id and dismiss the dialog
				setRequestId(-1);
				dismiss();
			}
			
		} else {
			// no request was sent
			dismiss();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SyncService.instance().removeListener(this);
	}
	
	/**
	 * Callbacks for other requests are ignored. The id is reset before dismissing so that a later
	 * onResume does not check it again.
	 */
	@Override
	public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle data) {
		if (requestId == getRequestId()) {
			setRequestId(-1);
			dismiss();
		}
	}
	
}
