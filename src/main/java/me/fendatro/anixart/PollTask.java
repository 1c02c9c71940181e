package me.fendatro.anixart;

import android.app.job.JobParameters;
import android.app.job.JobService;

import android.support.v4.media.session.SessionHelpers;

/**
 * The notification poll job's work, run off the main thread; the job is finished however the
 * poll ends.
 */
public final class PollTask implements Runnable {
    private final JobService service;
    private final JobParameters params;

    public PollTask(int kind, JobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            SessionHelpers.pollNotifications(service);
        } finally {
            service.jobFinished(params, false);
        }
    }
}
