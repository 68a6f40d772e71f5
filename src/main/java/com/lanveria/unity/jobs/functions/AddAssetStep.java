/*
 * Runs in two phases around the asset group picker: execute opens it in add-to mode and makes this
 * object KassetGroupActivity's static callback, and the picker later calls deliverResult with the
 * chosen asset id. deliverResult clears that callback and creates a job asset record from the
 * chosen asset. It then stores the asset's group id, guid and identifier in the memory fragment
 * under the keys given by parameters 2 to 4. It can also make the asset the job's primary asset,
 * and it finally resolves parameter 5 as the after-add handler.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.ui.kassets.KassetGroupActivity;
import com.lanveria.unity.ui.kassets.KassetGroupActivity_;

public class AddAssetStep extends BaseFunction {

	@Override
	public void deliverResult(Object... args) {

		// With no arguments nothing happens, and the after-add handler does not run.
		if(args.length >= 1) {

			// Cleared first, so the picker no longer refers to this step once a result arrives,
			// even if the asset lookup below fails.
			KassetGroupActivity.callback = null;

			// args[0] must be a String id; any other type throws a ClassCastException.
			String kassetId = (String) args[0];
			
			Kasset kasset = Kasset.getById(activity, kassetId);
			
			// An unknown id stops here, so no job asset is saved and parameter 5 is never
			// resolved.
			if(kasset == null) {
				showDebugMessage(AddAssetStep.class.getName() + " couldn't find kasset with id " + kassetId);
				return;
			}

			// create a new Job Kasset using the provided kasset as a template
			JobKasset jobKasset = new JobKasset();
			jobKasset.kassetId = kasset.id;
			jobKasset.name = kasset.name;
			jobKasset.kassetGuid = kasset.guid;
			// The new record always starts with quantity 1.
			jobKasset.quantity = 1.0d;
			jobKasset.deviceCreated = true;
			jobKasset.jobId = activity.getJob().id;
			jobKasset.save(activity, true);

			if(kasset != null) {
				
				FormulaValue keyForKassetGroupIdValue = resolveParameter(parameters.get(2));
				FormulaValue keyForKassetGuidValue = resolveParameter(parameters.get(3));
				FormulaValue keyForKassetIdentifierValue = resolveParameter(parameters.get(4));
				String keyForKassetGroupId;
				String keyForKassetGuid;
				String keyForKassetIdentifier;
				// All three keys must resolve to Strings, or no memory entries are written at all;
				// an empty key is only reported and is still used below.
				if(keyForKassetGroupIdValue.getValue() instanceof String && keyForKassetGuidValue.getValue() instanceof String && keyForKassetIdentifierValue.getValue() instanceof String) {
					keyForKassetGroupId = (String) keyForKassetGroupIdValue.getValue();
					keyForKassetGuid = (String) keyForKassetGuidValue.getValue();
					keyForKassetIdentifier = (String) keyForKassetIdentifierValue.getValue();
					
					if(keyForKassetGroupId == null || keyForKassetGroupId.length() == 0) {
						showDebugMessage(AddAssetStep.class.getName() + " keyForKassetGroupId is null or of zero length");
					}
					if(keyForKassetGuid == null || keyForKassetGuid.length() == 0) {
						showDebugMessage(AddAssetStep.class.getName() + " keyForKassetGuid is null or of zero length");
					}
					if(keyForKassetIdentifier == null || keyForKassetIdentifier.length() == 0) {
						showDebugMessage(AddAssetStep.class.getName() + " keyForKassetIdentifier is null or of zero length");
					}
					
					activity.getMemoryFragment().registerStep(keyForKassetGroupId, new FormulaValue(kasset.kassetGroupId));
					activity.getMemoryFragment().registerStep(keyForKassetGuid, new FormulaValue(kasset.guid));
					activity.getMemoryFragment().registerStep(keyForKassetIdentifier, new FormulaValue(kasset.identifier));
				}

				
				
				// set the primary asset if requested to do so
				FormulaValue isPrimaryValue = parameters.size() >= 7 ? resolveParameter(parameters.get(6)) : null;
				// Parameter 6 is optional; when present, its value is cast to boolean, so a value
				// that is not a Boolean throws.
				if(isPrimaryValue != null && (boolean) isPrimaryValue.getValue()) {
					Job job = activity.getJob();
					job.primaryKasset = kasset;
					job.save(activity);
				}
				
			}
						
			// Runs the after-add handler only after the job asset and the memory entries are
			// saved, so the handler can read them.
			resolveParameter(parameters.get(5));
		}
	}

	@Override
	public FormulaValue execute() {

		// Parameters are 0 customer id, 1 prompt, 2-4 memory keys for group id, guid and
		// identifier, 5 the after-add handler, 6 the primary flag and 7 an optional exclude flag.
		// deliverResult reads up to index 6.
		if(parameters.size() >= 6) {

			// The customer id is evaluated as a number and truncated, e.g. 12.7 gives 12.
			int customerId = resolveParameter(parameters.get(0)).toDouble().intValue();
			String prompt = resolveParameter(parameters.get(1)).asString();
			
			// Defaults to true; when parameter 7 is given, only a value identical to Boolean.TRUE
			// keeps it true, and any other value turns exclusion off.
			boolean excludePrimaryKasset = true;
			
			if(parameters.size() >= 8) {
				excludePrimaryKasset = resolveParameter(parameters.get(7)).getValue() == Boolean.TRUE;
			}

			// Set before the picker starts so its result is routed back to deliverResult; the
			// field is static, so only one such callback is held at a time.
			KassetGroupActivity.callback = this;

			KassetGroupActivity_.newBuilder(activity).addToMode(true).excludePrimaryKasset(excludePrimaryKasset).prompt(prompt).customerId(customerId).start();
		}
		
		// Returns true whether or not the picker opened; with fewer than 6 parameters nothing is
		// started.
		return new FormulaValue(true);
	}

}
