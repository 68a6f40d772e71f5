/*
 * Downloads the activity's primary asset by its group id and guid, then resolves parameter 0 on
 * success or parameter 1 on failure. The syncFailed field stops onFinished from running the
 * success handler once an error has been reported.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.sync.SingleKassetDownloader;

public class SyncPrimaryAssetStep extends BaseFunction {

	/**
	 * Once set, it stays true for this step instance.
	 */
	private boolean syncFailed = false;

	@Override
	public FormulaValue execute() {

		activity.getJob();
		Kasset kasset = activity.getPrimaryKasset();
		if(kasset != null) {
			new SingleKassetDownloader() {

				@Override
				public void onFinished() {
					super.onFinished();
					if(!syncFailed) {
						reportResult(true);
					}
				}

				@Override
				public void onError(Exception e) {
					super.onError(e);
					reportResult(false);
					syncFailed = true;
				}

			}.startOne(activity, kasset.kassetGroupId, kasset.guid);
		}
		else {
			// With no primary asset the failure handler runs at once, before the message is
			// logged.
			reportResult(false);
			showDebugMessage(SyncPrimaryAssetStep.class.getName() + " cant sync primary asset as it is not set!");
		}
		return new FormulaValue(true);
	}
	
	protected void reportResult(Boolean result) {
		// evaluate the true or false handler
		if(result) {
			this.resolveParameter(parameters.get(0));
		} else {
			this.resolveParameter(parameters.get(1));
		}
	}

}
