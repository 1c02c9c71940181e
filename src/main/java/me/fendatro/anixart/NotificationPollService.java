/*
 * A periodic job service for the notification poll. Each start hands the work to a PollTask on a
 * new thread and returns true, which marks the job as still running; stopping returns true to ask
 * for a reschedule.
 */
package me.fendatro.anixart;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NotificationPollService extends JobService {
    public static final int ZERO;

    static {
        ZERO = 0;
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        new Thread(new PollTask(5, this, params)).start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
