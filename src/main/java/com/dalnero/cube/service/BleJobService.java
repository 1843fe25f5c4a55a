/*
 * Scheduled job that only starts BleProfileService in the foreground, then ends.
 */
package com.dalnero.cube.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class BleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent startServiceIntent = new Intent(this, BleProfileService.class);
        startForegroundService(startServiceIntent);
        // False means no work is still in progress, so the job is finished once the service start
        // is requested.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
