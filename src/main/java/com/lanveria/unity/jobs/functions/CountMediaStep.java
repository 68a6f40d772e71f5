/*
 * Counts the current job's media, filtered by a type label when one is given, and returns the
 * count as a string value.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Media;

public class CountMediaStep extends BaseFunction {

	@Override
	public FormulaValue execute() {
		
		if(parameters.size() == 1) {
			String mediaType = resolveParameter(parameters.get(0)).asString();
			long countMedia;

			// A null or empty label counts all media of the job.
			if(mediaType == null || mediaType.length() == 0) {
				countMedia = Media.countByJobId(activity, activity.getJob().id);
			} else {
				String mediaTypeFilter = MediaTypes.mediaTypeFilter(mediaType);
				countMedia = Media.countByJobIdAndMediaFileType(activity, activity.getJob().id, mediaTypeFilter);
			}

			// A count of -1 falls through to the base result instead of being returned.
			if(countMedia != -1) {
				return FormulaValue.fromString("" + countMedia);
			}
		}
		return super.execute();
	}

}
