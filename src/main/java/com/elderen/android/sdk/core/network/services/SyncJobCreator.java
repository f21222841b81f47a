/*
 * Creates a new SyncJob for SyncJob.TAG and returns null for any other tag.
 */
package com.elderen.android.sdk.core.network.services;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case SyncJob.TAG:
                return new SyncJob();
            default:
                return null;
        }
    }
}
