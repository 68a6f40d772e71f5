/*
 * Opens the asset list for a case of the asset whose guid is parameter 0. execute looks up that
 * asset and the case named by parameter 1. With a usable name it opens the list directly;
 * otherwise it starts the case picker for a result, and handleResult opens the list for the
 * returned case. The fields carry the asset, case, name, status filter and sub-asset flag from
 * execute to openAssetList, so execute must run first.
 */
package com.lanveria.unity.jobs.functions;

import android.content.Intent;

import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.jobs.steps.ActivityResultStep;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.Parameter;
import com.lanveria.unity.ui.kassets.CasesActivity_;
import com.lanveria.unity.ui.kassets.KassetGroupActivity;
import com.lanveria.unity.ui.kassets.XKassetsActivity_;

import java.util.List;

/**
 * Opens the case window, related to the Primary Asset
 */
public class AssetCaseStep extends ActivityResultStep {

    private Kasset asset;
    /**
     * Stays true unless a fifth parameter is given.
     */
    private boolean includeSubAssets = true;
    private Case caseRecord;
    private String caseName;
    /**
     * Parameter 2 truncated to an int and passed to the asset list as its status filter.
     */
    private int statusFilter = 0;

    private void openAssetList() {
        if(caseRecord != null) {
            // Without a fourth parameter no list opens, even when the case was found.
            if(parameters.size() >= 4) {
                // Stays -1 when parameter 3 fails to convert with a NumberFormatException.
                int jobStepFilter = -1;
                try {
                    // The double is truncated toward zero, e.g. 2.9 gives filter 2.
                    jobStepFilter = (int) resolveParameter(parameters.get(3)).toDouble().doubleValue();
                } catch(NumberFormatException ex) {
                    // keep the default filter
                }
                XKassetsActivity_.createIntentBuilder(activity)
                        .setCaseId(caseRecord.id)
                        .includeSubAssets(this.includeSubAssets)
                        .statusFilter(statusFilter)
                        .jobStepFilter(jobStepFilter)
                        .start();
            }
        } else {
            // Logged when no case record is set, e.g. a non-blank name that matches none of the
            // asset's cases.
            showDebugMessage(AssetCaseStep.class.getName() + " couldn't find case with name : " + caseName);
        }
    }

    @Override
    public void deliverResult(Object... args) {

        // Only checks that the returned asset exists; nothing is stored or opened from here.
        if(args.length >= 1) {

            KassetGroupActivity.callback = null;

            String assetId = (String) args[0];
            if(Kasset.getById(activity, assetId) == null) {
                showDebugMessage(AssetCaseStep.class.getName() + " couldn't find asset with id : " + assetId);
            }
        }
    }

    @Override
    public FormulaValue execute() {
        if(parameters.size() >= 3) {
            // This local shadows the field, and both refer to the same list.
            List<Parameter> parameters = this.parameters;
            String primaryAssetKey = resolveParameter(parameters.get(0)).asString();
            if(primaryAssetKey == null || primaryAssetKey.length() == 0) {
                showDebugMessage(AssetCaseStep.class.getName() + " kassetGuid is null or of zero length");
            }
            caseName = resolveParameter(parameters.get(1)).asString();
            statusFilter = resolveParameter(parameters.get(2)).toDouble().intValue();
            if(parameters.size() >= 5) {
                this.includeSubAssets = resolveParameter(parameters.get(4)).getValue() == Boolean.TRUE;
            }
            asset = Kasset.getByGuid(activity, primaryAssetKey);
            if(asset == null) {
                showDebugMessage(AssetCaseStep.class.getName() + " couldn't find primary asset with guid : " + primaryAssetKey);
                // A missing asset still returns true, so the formula goes on without opening
                // anything.
                return new FormulaValue(true);
            }
            caseRecord = Case.getByAssetIdAndName(activity, asset.id, caseName);
            // A non-blank name always goes to openAssetList, which only logs if no case matched. A
            // blank name with a matching case also opens the list. A null name, or a blank one
            // with no match, falls to the picker.
            if(caseName != null && (caseName.trim().length() != 0 || caseRecord != null)) {
                openAssetList();
            } else {
                // Registers this step as the value request handler for the picker's result;
                // handleResult clears it again.
                activity.setValueRequestHandler(this);
                CasesActivity_.intentBuilder(activity)
                        .withKassetId(asset.id)
                        .withCustomerId(asset.customerId)
                        .withOperatingMode(1)
                        .startForResult(requestCode);
            }
        }
        return new FormulaValue(true);
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent intent) {

        try {
            // returned from case selection activity

            if(intent.hasExtra("com.lanveria.unity.ui.kassets.EXTRA_CASE_ID")) {
                String caseId = intent.getStringExtra("com.lanveria.unity.ui.kassets.EXTRA_CASE_ID");
                caseRecord = Case.getById(activity, caseId);
                openAssetList();
            }
        } catch(Exception ex) {
            // ignored, the request handler is cleared below
        } finally {
            // The handler is cleared on every path, exceptions included, so later results are not
            // routed to this step.
            if(activity != null) {
                activity.setValueRequestHandler(null);
            }
        }
    }

}
