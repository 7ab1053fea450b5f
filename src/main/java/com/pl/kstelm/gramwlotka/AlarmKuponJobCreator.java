/*
 * Maps job tags to job instances for the job library. Only the tag "AlarmKuponSyncJob" produces a
 * job, and it is a new AlarmKuponSyncJob on each call. Any other tag returns null. The nested
 * receiver's addJobCreator body is empty, so it adds no creator to the JobManager.
 */
package com.pl.kstelm.gramwlotka;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.JobManager;

public class AlarmKuponJobCreator implements com.evernote.android.job.JobCreator {

    @Nullable
    @Override
    public com.evernote.android.job.Job create(@NonNull String tag) {
        switch (tag) {
            case "AlarmKuponSyncJob":
                return new AlarmKuponSyncJob();
            default:
                return null;
        }
    }

    public static final class AddReceiver extends com.evernote.android.job.JobCreator.AddJobCreatorReceiver {
        @Override
        public void addJobCreator(@NonNull Context context, @NonNull JobManager jobManager) {

        }
    }
}
