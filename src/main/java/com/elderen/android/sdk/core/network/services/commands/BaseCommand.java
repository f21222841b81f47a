package com.elderen.android.sdk.core.network.services.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * A command that {@link com.elderen.android.sdk.core.network.services.SyncServiceExecutor} runs on
 * a background thread. It reports to the receiver handed to execute: result code 0 on success,
 * 1 on failure (both end the request) and 2 for progress, with the percentage under
 * {@link #EXTRA_PROGRESS}. After cancel nothing more is reported.
 */
public abstract class BaseCommand implements Parcelable {

    public static final String EXTRA_PROGRESS = "com.elderen.android.platform".concat(".EXTRA_PROGRESS");

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_PROGRESS = 2;

    private ResultReceiver receiver;
    private volatile boolean cancelled;

    public void execute(Intent intent, Context context, ResultReceiver receiver) {
        this.receiver = receiver;
        doExecute(intent, context, receiver);
    }

    protected abstract void doExecute(Intent intent, Context context, ResultReceiver receiver);

    public void cancel() {
        cancelled = true;
    }

    protected void notifySuccess(Bundle data) {
        send(RESULT_SUCCESS, data);
    }

    protected void notifyFailure(Bundle data) {
        send(RESULT_FAILURE, data);
    }

    protected void sendProgress(int progress, Bundle data) {
        Bundle bundle = data != null ? data : new Bundle();
        bundle.putInt(EXTRA_PROGRESS, progress);
        send(RESULT_PROGRESS, bundle);
    }

    private void send(int resultCode, Bundle data) {
        if (receiver != null && !cancelled) {
            receiver.send(resultCode, data);
        }
    }
}
