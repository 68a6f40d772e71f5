/*
 * Tracks a user's place among a job's ordered steps and opens the step screen for a chosen
 * position, keeping progress in the job's JobStatus. The constructor makes sure a status exists
 * and holds a history string. loadJobStep looks up the step at stepPosition and records it as
 * current. The show and go methods start JobStepActivity with a position and a comma-separated
 * history of positions. goToStep appends the position being left, and goToPreviousStep removes the
 * last entry, so going back follows the path the user took.
 */
package com.lanveria.unity.ui.jobs.navigation;

import android.content.Context;

import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobStatus;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity_;

import java.util.List;

public class JobStepNavigator {

	/**
	 * 1-based position this navigator was created for; next, previous and the history entry
	 * written by goToStep are all computed from it.
	 */
	protected int stepPosition;
	protected Job job;
	protected Context context;
	protected JobStatus jobStatus;

	// Creates and saves a JobStatus for the job if it has none yet and
	// starts at the first step in that case. A history passed in that is
	// longer than one character replaces the stored one.
	public JobStepNavigator(Context c, Job j, String jobStepHistory, int p) {
		context = c;
		stepPosition = p;
		job = j;

		if (job.jobStatus == null) {
			jobStatus = new JobStatus();
			jobStatus.save(context);
			// A newly created status starts at step 1, whatever position was passed in.
			stepPosition = 1;
			job.jobStatus = jobStatus;
			job.save(context);
		}

		jobStatus = job.jobStatus;

		if (jobStepHistory != null && jobStepHistory.length() > 1) {
			jobStatus.jobStepHistory = jobStepHistory;

		}

		// goToStep concatenates onto this string, so a null history would otherwise become the
		// literal text null.
		if (jobStatus.jobStepHistory == null) {
			jobStatus.jobStepHistory = "";
		}
	}

	public JobStep loadJobStep() {

		// Positions below 1 are clamped; for example 0 or -3 both load step 1.
		if (stepPosition < 1) {
			stepPosition = 1;
		}

		JobStep js = JobStep.getByJobIdAndPosition(context, job.id, stepPosition);

		// The position is saved as current only when a step exists there; on a miss the stored
		// position is kept and null goes back to the caller.
		if (js != null) {
			jobStatus.currentJobStepPosition = stepPosition;
			jobStatus.save(context);
		}

		return js;
	}

	public WorkflowValue getWorkflowValue(String nameOrRelatedTag) {
		// The tag lookup runs first, so a value whose tag matches wins over another value with the
		// same name.
		WorkflowValue wv = WorkflowValue.getByJobIdAndTag(context, job.id, nameOrRelatedTag);
		if (wv == null) {
			wv = WorkflowValue.getByJobIdAndName(context, job.id, nameOrRelatedTag);
		}

		return wv;
	}

	public List<WorkflowValue> getWorkflowValues(String parentId) {
		return WorkflowValue.getByWorkflowValuesJobIdAndParentTag(context, job.id, parentId);
	}

	public void showCurrentStep() {

		JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
		// A current position of 0 or less means no step has been recorded, so nothing is started.
		if (jobStatus.currentJobStepPosition > 0) {
			builder
					.setJobId(job.id)
					.setPosition(jobStatus.currentJobStepPosition)
					.setJobStepHistory(jobStatus.jobStepHistory);
			builder.start();
		}
	}

	public void goToStep(int newPos) {
		JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
		// Targets of 0 or less are ignored.
		if (newPos > 0) {
			builder
					.setJobId(job.id)
					.setPosition(newPos)
					.setJobStepHistory(jobStatus.jobStepHistory + "," + stepPosition);
			builder.start();
		}

	}

	public void goToNextStep() {
		goToStep(stepPosition + 1);
	}

	public void goToPreviousStep() {

		JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
		String newHistory = "";

		int newPos = -1;
		if (stepPosition > 1) {
			// Find last step in job step history
			if (jobStatus.jobStepHistory != null && jobStatus.jobStepHistory.length() > 1) {
				try {
					String oldPosString = null;
					// Example: history "1,2,4" gives lastItemPos 3, oldPosString "4" and
					// newHistory "1,2", so step 4 opens with the shorter history. History ",3"
					// gives "3" and an empty newHistory. History "12" has no comma, so it is
					// parsed whole.
					int lastItemPos = jobStatus.jobStepHistory.lastIndexOf(',');
					if (lastItemPos > -1) {
						oldPosString = jobStatus.jobStepHistory.substring(lastItemPos + 1, jobStatus.jobStepHistory.length());
					} else {
						oldPosString = jobStatus.jobStepHistory;
					}

					if (lastItemPos > -1) {
						newHistory = jobStatus.jobStepHistory.substring(0, lastItemPos);
					}
					newPos = Integer.parseInt(oldPosString);

				} catch (NumberFormatException e) {
				}
			}
		}
		// Runs when the history gave no usable entry, for example an empty or unparsable history,
		// and steps back by number instead.
		if (newPos < 0) {
			newPos = stepPosition - 1;
		}

		// From position 1 the fallback gives 0, so the first step stays put and nothing is
		// started.
		if (newPos < 1) {
			return;
		}

		builder.setJobId(job.id).setPosition(newPos).setJobStepHistory(newHistory);
		builder.start();
	}

}
