package com.lanveria.unity.jobs;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.lanveria.unity.background.SingletonWorker;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically downloads jobs, then their attachments and workflow updates.
 */
public class JobsWorker extends SingletonWorker {
	private JobSyncManager downloader = new JobSyncManager();
	private Logger logger = LoggerFactory.getLogger(JobsWorker.class);

	/**
	 * Interval is in seconds!
	 */
	public static PeriodicWorkRequest createWorkRequest(int interval) {
		Constraints.Builder builder = new Constraints.Builder();
		builder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraints = builder.build();
		// The interval is in seconds, and the run waits for a connected network.
		return new PeriodicWorkRequest.Builder(JobsWorker.class, interval, TimeUnit.SECONDS).addTag("Unity:JobsWorker")
						.setConstraints(constraints)
								.build();
	}

	public JobsWorker(Context context, WorkerParameters params) {
		super("Unity:JobsWorker", context, params);
	}

	/**
	 * When isStopped() is true, attachments and workflows are skipped and only a warning is logged.
	 */
	private void downloadAttachmentsAndWorkflows() {
		if (isStopped()) {
			LoggerFactory.getLogger(JobsWorker.class).warn("Job worker: " + getId() + " cancelled early!");
		} else {
			// Attachments are fetched before workflows are refreshed.
			downloader.downloadAttachments(getApplicationContext());
			downloader.refreshWorkflows(getApplicationContext());
		}
	}

	/**
	 * Repeats while downloadJobs returns true and isStopped() is false. An exception ends the loop and is
	 * only logged, so the attachment and workflow step still runs.
	 */
	private void downloadJobs() {
		try {
			// Keeps downloading until stopped or nothing more is downloaded
			while (!isStopped() && downloader.downloadJobs(getApplicationContext())) {
			};
		} catch (Exception e) {
			LoggerFactory.getLogger(JobsWorker.class).error("Jobs download failed for worker " + getId() + " Exception was :" + e);
		}
	}

	@Override
	public ListenableWorker.Result runWork() {
		logger.info("Starting new job worker: " + getId());

		logger.info("Attempting to download new jobs.......");
		// Jobs are downloaded before attachments and workflows, so that step sees the jobs just
		// fetched.
		downloadJobs();
		logger.info("Finished downloading jobs.......");
		logger.info("Attempting to get attachments and update workflows.......");
		downloadAttachmentsAndWorkflows();
		logger.info("Finished attachments and workflows.......");

		// The same result is returned whatever the steps did.
		return ListenableWorker.Result.success();
	}
}
