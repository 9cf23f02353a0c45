/*
 * Runs widget data syncs as JobScheduler jobs, either once right away after a push or every six
 * hours. Both kinds are queued only while auto-sync is connected. Each job's work runs on one
 * shared background thread through WidgetSyncClient.refreshBlocking, and a failed run asks the
 * scheduler to retry.
 */
package kr.co.mivato.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs widget data syncs off the main thread. */
public class WidgetSyncJobService extends JobService {
    /**
     * The two jobs have separate IDs, so scheduling an immediate sync does not replace the pending
     * periodic one.
     */
    private static final int IMMEDIATE_JOB_ID = 4107;
    private static final int PERIODIC_JOB_ID = 4108;
    /**
     * A single static thread makes overlapping immediate and periodic runs execute one after
     * another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    static void scheduleImmediate(Context context) {
        // Nothing to sync unless auto-sync is connected.
        if (!WidgetDataStore.isAutoSyncConnected(context)) return;
        JobInfo job = new JobInfo.Builder(IMMEDIATE_JOB_ID, new ComponentName(context, WidgetSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(5000)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    static void schedulePeriodic(Context context) {
        if (!WidgetDataStore.isAutoSyncConnected(context)) return; // see scheduleImmediate
        // The period is 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours. Because the job is
        // not persisted, it does not survive a reboot.
        JobInfo job = new JobInfo.Builder(PERIODIC_JOB_ID, new ComponentName(context, WidgetSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .setPeriodic(6 * 60 * 60 * 1000L)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        EXECUTOR.execute(() -> {
            boolean success = WidgetSyncClient.refreshBlocking(this);
            // Passing !success requests a backoff retry only when the refresh failed.
            jobFinished(params, !success);
        });
        // Returning true keeps the job open until jobFinished is called from the executor.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks for a reschedule, but nothing here stops a refresh that is already
        // running.
        return true;
    }
}
