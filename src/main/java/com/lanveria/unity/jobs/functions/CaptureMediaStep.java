/*
 * Starts a media capture for the current job step through the job's MediaCaptureSession, choosing
 * the intent action from a single type parameter. Before capturing, the session is released and
 * tagged with the step's guid and name and with the workflow's maximum image dimension.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.WorkflowQualityResolver;
import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.media.MediaCaptureSession;
import com.lanveria.unity.orm.JobStep;

public class CaptureMediaStep extends BaseFunction {

	@Override
	public FormulaValue execute() {

		// Without an activity or a capture session nothing is done and the base result is
		// returned.
		if(activity != null) {

            JobStep jobStep = activity.getStep();

            String jobId = activity.getJob().id;
            MediaCaptureSession jobSession = activity.getJobSession();

            if(jobSession != null) {
                // Released before the step guid, name and maximum image dimension are set for the
                // next capture.
                jobSession.release();

                jobSession.setJobStepGuid(jobStep.guid);
                jobSession.setJobStepName(jobStep.name);
                // workflowId is passed in its string form to look up the quality setting.
                jobSession.setMaxImageDimension(WorkflowQualityResolver.getWorkflowQuality(activity, String.valueOf(activity.getJob().workflowId)));

				// Exactly one parameter is needed; otherwise the session is prepared but no
				// capture starts.
				if(parameters.size() == 1) {

                    // Type of media can be 'Video', 'Photo' or 'Gallery'
                    String mediaTypeLabel = resolveParameter(parameters.get(0)).asString();

                    // Labels match case-insensitively, e.g. "Photo" or "PHOTO"; any unrecognised
                    // label falls back to image capture.
                    if(mediaTypeLabel.equalsIgnoreCase("gallery")) {
                        jobSession.capture(activity, "android.intent.action.GET_CONTENT");
                    }
                    else if(mediaTypeLabel.equalsIgnoreCase("photo")) {
                        jobSession.capture(activity, "android.media.action.IMAGE_CAPTURE");
                    }
                    else if(mediaTypeLabel.equalsIgnoreCase("video")) {
                        jobSession.capture(activity, "android.media.action.VIDEO_CAPTURE");
                    }
                    else {
						// Photo is default if nothing is specified
						jobSession.capture(activity, "android.media.action.IMAGE_CAPTURE");
                    }

                }
			}
		}
		
		return super.execute();
	}

}
