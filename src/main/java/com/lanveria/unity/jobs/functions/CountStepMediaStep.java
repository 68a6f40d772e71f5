/*
 * Counts the media of the job step at a given position, filtered by a type label when one is
 * given, and returns the count as a string value.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Media;

public class CountStepMediaStep extends BaseFunction {

	@Override
	public FormulaValue execute() {
		
		if(parameters.size() == 2) {
			int stepPosition = resolveParameter(parameters.get(0)).toDouble().intValue();
			String mediaType = resolveParameter(parameters.get(1)).asString();
			
			if(activity != null) {
				JobStep step;
				// The current step is reused when its position matches; otherwise the step is
				// loaded from the current job by position, e.g. position 3.
				if(activity.getStep().position == stepPosition) {
					step = activity.getStep();
				} else {
					step = JobStep.getByJobIdAndPosition(activity, activity.getJob().id, stepPosition);
				}

				long countMedia;

				// A null or empty type counts all of the step's media.
				if(mediaType == null || mediaType.length() == 0) {
					countMedia = Media.countByJobStepGuid(activity, step.guid);
				} else {
					String mediaTypeFilter = MediaTypes.mediaTypeFilter(mediaType);
					countMedia = Media.countByJobStepGuidAndMediaFileType(activity, step.guid, mediaTypeFilter);
				}

				// A count of -1 falls through to the base result instead of being returned.
				if(countMedia != -1) {
					return FormulaValue.fromString("" + countMedia);
				}
			}
		} 		
		return super.execute();
	}


}
