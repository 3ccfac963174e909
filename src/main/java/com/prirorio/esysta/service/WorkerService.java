/*
 * Background work that, each time WorkManager runs it, calls a fixed series of SyncRequests: sync,
 * refresh, evaluation, profile, empowerment score, HbA1c as of now, doctor list, bonded devices
 * and connected devices.
 */
package com.prirorio.esysta.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.Logger;

import app.sync.SyncRequests;

/**
 * Worker for scheduled Work that requests the app's sync and refresh jobs.
 */

public class WorkerService extends Worker {

    public static final String TAG = WorkerService.class.getSimpleName();

    public WorkerService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {

        SyncRequests.performSync(getApplicationContext());

        SyncRequests.requestRefresh(getApplicationContext());

        SyncRequests.requestCurrentEvaluation(getApplicationContext());

        SyncRequests.requestProfile(getApplicationContext());

        SyncRequests.requestEmpowermentScore(getApplicationContext());

        SyncRequests.requestHba1c(getApplicationContext(), System.currentTimeMillis());

        SyncRequests.requestDoctorList(getApplicationContext());

        SyncRequests.requestBondedDevices(getApplicationContext());

        SyncRequests.syncConnectedDevices(getApplicationContext());

        Logger.debug(TAG, "Scheduled worker triggered");

        // Returning retry() rather than success() makes WorkManager reschedule this work under its
        // backoff policy, even when every request above went through.
        return ListenableWorker.Result.retry();
    }
}
