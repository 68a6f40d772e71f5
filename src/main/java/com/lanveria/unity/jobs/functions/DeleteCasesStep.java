/*
 * Deletes an asset's cases and then runs a case download for its customer, resolving parameter 2
 * on success or parameter 3 on failure. execute finds the asset by guid and starts an anonymous
 * CaseDownloader whose importCases deletes the local cases before delegating. Its finish and error
 * callbacks both go through reportResult, where the finished flag lets only the first outcome run
 * a handler.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.sync.CaseDownloader;

import java.util.List;

/**
 * Deletes all cases linked to an asset
 */
public class DeleteCasesStep extends BaseFunction {

    // Track if the result has been returned to prevent multiple handling
    protected boolean finished;

    @Override
    public FormulaValue execute() {

        if(parameters.size() >= 2) {
            // The customer id is truncated to an int and turned into a string, e.g. 42.0 becomes
            // "42".
            String customerId = String.valueOf(resolveParameter(parameters.get(0)).toDouble().intValue());
            String kassetGuid = resolveParameter(parameters.get(1)).asString();
            if(customerId == null || customerId.length() == 0) {
                showDebugMessage(DeleteCasesStep.class.getName() + " kassetGroupId is null or of zero length");
            }
            if(kassetGuid == null || kassetGuid.length() == 0) {
                showDebugMessage(DeleteCasesStep.class.getName() + " kassetGuid is null or of zero length");
            }

            Kasset asset = Kasset.getByGuid(activity, kassetGuid);
            if(asset == null) {
                showDebugMessage(DeleteCasesStep.class.getName() + " could not find kasset with guid " + kassetGuid);
                // A missing asset reports failure at once, running the false handler before
                // execute returns false.
                reportResult(false);
                return new FormulaValue(false);
            }

            final String assetId = asset.id;

            // setup the callback
            finished = false;
            // finished is reset just above, before each run, so a reused step can report again.
            new CaseDownloader() {

                @Override
                public void onFinished() {
                    // running belongs to CaseDownloader; the outcome is reported only while it is
                    // true.
                    if(running) {
                        super.onFinished();
                        reportResult(true);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if(running) {
                        super.onError(e);
                        reportResult(false);
                    }
                }

                @Override
                protected void importCases() {

                    // Delete all cases for this asset

                    List<Case> cases = Case.getAllByAssetId(DeleteCasesStep.this.activity, assetId);
                    // The asset's local cases are deleted before the inherited import runs.
                    for(Case caseRecord:cases) {
                        caseRecord.delete(DeleteCasesStep.this.activity);
                    }

                    super.importCases();
                }

            }.start(activity, customerId, asset);
        }
        // Returns true as soon as the download starts; the outcome arrives later through
        // reportResult.
        return new FormulaValue(true);
    }

    protected void reportResult(Boolean result) {

        // Second and later calls do nothing, so an error after a finish cannot also run the false
        // handler.
        if(finished) return;
        finished = true;

        // evaluate the true or false handler
        if(result) {
            // Handlers are optional: with only two parameters the outcome is recorded but nothing
            // runs.
            if(parameters.size() > 2) this.resolveParameter(parameters.get(2));
        } else {
            if(parameters.size() > 3) this.resolveParameter(parameters.get(3));
        }
    }

}
