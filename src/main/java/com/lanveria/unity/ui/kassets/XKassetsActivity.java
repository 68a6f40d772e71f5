/*
 * Lists the kassets attached to a job or to a case, depending on whether jobId or caseId was
 * supplied. loadKassets fetches JobKasset or CaseKasset rows into fields and filters case rows by
 * the sub-asset, status and job-step options. showLoading and updateKassetList then swap the
 * loading panel for a list adapter over those rows. Tapping a row, picking from the kasset group
 * screen (request 2) or scanning a code (request 3) opens an EditKassetDialogFragment carrying the
 * kasset and its job or case context. handleAutoAdd opens the group picker straight away when the
 * activity is launched with an auto-add group.
 */
package com.lanveria.unity.ui.kassets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.CaseKasset;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.ui.util.NavDrawerActivity;
import com.lanveria.unity.util.hardware.vision.BarcodeScannerPreviewActivity_;

import java.util.Iterator;
import java.util.List;

public class XKassetsActivity extends NavDrawerActivity {

    String jobId;

    String caseId;

    /**
     * -1 means no auto-add; any other value makes handleAutoAdd open the group picker with this as
     * parentId.
     */
    int autoAddFromKassetGroupId = -1;

    /**
     * Passed on as assetId only when both this and autoAddFromKassetGroupId are set.
     */
    int autoAddKassetId = -1;

    boolean onlineSearch;

    /**
     * When false, a case list keeps only rows whose kasset is the case's own kasset.
     */
    boolean includeSubAssets = true;

    /**
     * 0 disables the status filter; otherwise case rows keep only kassets whose kassetStatusId
     * equals this value.
     */
    int statusFilter;

    /**
     * -1 disables the filter; otherwise a case row stays only if its case's job has
     * currentSequenceNumber equal to this value.
     */
    int jobStepFilter = -1;

    ListView kassetsListView;

    LinearLayout loadingLinearLayout;

    private Job job;
    /**
     * Filled by loadKassets and read by the list adapters and by showEditKassetDialog, whose
     * position index refers to these lists.
     */
    private List<JobKasset> jobKassets;
    private List<CaseKasset> caseKassets;

    /**
     * Request code 2 is handled in onActivityResult, which reads the selected kasset id from the
     * returned intent.
     */
    void openKassetGroup() {
        KassetGroupActivity_
                .newBuilder(this)
                .addToMode(true)
                .addToCaseId(caseId)
                .addToJobId(jobId)
                .startForResult(2);
    }

    /**
     * Request code 3 returns the scanned text, which onActivityResult matches against kassets' NFC
     * tag identifiers.
     */
    void startBarcodeScan() {
        BarcodeScannerPreviewActivity_
                .createIntentBuilder(this)
                .startForResult(3);
    }

    void close() {
        finish();
    }

    /**
     * The job branch passes kasset_id plus the JobKasset row type and id, while the case branch
     * passes only the CaseKasset row type and id. With neither id set, an empty bundle is passed.
     */
    public void showEditKassetDialog(int position) {
        Bundle kwargs = new Bundle();

        // if we're doing a job or a case, pick the appropriate list
        // then get the entity in that position and modify relevant
        // fields from there.
        if (jobId != null) {
            JobKasset jobKasset = jobKassets.get(position);

            kwargs.putString("kasset_id", jobKasset.kassetId);
            kwargs.putString("x_type", JobKasset.class.getCanonicalName());
            kwargs.putString("x_id", jobKasset.id);
        }
        else if (caseId != null) {
            CaseKasset caseKasset = caseKassets.get(position);

            kwargs.putString("x_type", CaseKasset.class.getCanonicalName());
            kwargs.putString("x_id", caseKasset.id);
        }

        EditKassetDialogFragment dialogFragment = new EditKassetDialogFragment();
        dialogFragment.setArguments(kwargs);
        dialogFragment.show(getSupportFragmentManager(), "edit_x_kasset");
    }

    /**
     * reload forces a fresh fetch even when a list is already loaded. The loading panel is toggled
     * and the adapter rebuilt only when showLoading is true, so a call with false updates the
     * fields but leaves the list on screen unchanged.
     */
    public void loadKassets(boolean reload, boolean showLoading) {
        if (showLoading) {
            showLoading(true);
        }

        if (jobId != null && (jobKassets == null || reload)) {
            // The job itself is loaded alongside its rows because the job adapter reads
            // job.primaryKasset.
            job = Job.getById(this, jobId);
            jobKassets = JobKasset.getAllByJobId(this, jobId);
        }
        else if (caseId != null && (caseKassets == null || reload)) {
            caseKassets = CaseKasset.getAllByCaseId(this, caseId);
            // Without sub-assets only the case's own kasset stays; 0 and -1 mean no status / job step filter.
            for (Iterator<CaseKasset> it = caseKassets.iterator(); it.hasNext(); ) {
                // Rows are removed through the iterator, which keeps the loop valid while the list
                // shrinks.
                CaseKasset caseKasset = it.next();
                Kasset k = Kasset.getByGuid(this, caseKasset.kassetGuid);
                Case kase = Case.getById(this, caseKasset.caseId);
                // The job lookup is skipped unless a job-step filter is set; the case's jobId is
                // turned into a string id for Job.getById.
                Job caseJob = jobStepFilter == -1 ? null : Job.getById(this, "" + kase.jobId);
                // Example: with includeSubAssets true, statusFilter 3 and jobStepFilter -1, a row
                // is removed only when its kasset is missing or its kassetStatusId is not 3.
                if ((!includeSubAssets && (k == null || !k.id.equals(kase.kassetId))) || (statusFilter != 0 && (k == null || k.kassetStatusId != statusFilter))
                        || (jobStepFilter != -1 && (caseJob == null || caseJob.currentSequenceNumber != jobStepFilter))) it.remove();
            }
        }

        if (showLoading) {
            showLoading(false);
            updateKassetList();
        }
    }

    void showLoading(boolean loading) {
        // Exactly one of the list and the loading panel is visible at a time.
        kassetsListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingLinearLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    void refreshKassets(boolean reload) {
        loadKassets(reload, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads from storage, so changes made in dialogs or other
        // screens appear in the list.
        refreshKassets(true);
    }

    void updateKassetList() {
        if (jobId != null) {
            kassetsListView.setAdapter(new ArrayAdapter<JobKasset>(this, android.R.layout.simple_list_item_2, android.R.id.text1, jobKassets) {
                @Override
                public View getView(final int position , View convertView, ViewGroup parent) {
                    if(convertView == null) {
                        convertView = (( LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(android.R.layout.simple_list_item_2,null);
                    }
                    TextView name = (TextView)convertView.findViewById(android.R.id.text1);
                    TextView description = (TextView)convertView.findViewById(android.R.id.text2);
                    JobKasset jobKasset = jobKassets.get(position);
                    // quantity is cast to int, so a quantity of 2.5 is shown as "2 x " followed by
                    // the name.
                    name.setText((int)jobKasset.quantity + " x " + jobKasset.name);

                    // if primary kasset of job...
                    if (job.primaryKasset != null && job.primaryKasset.id.equals(jobKasset.kassetId)) {
                        description.setText("(Primary Asset)  " + jobKasset.description);
                    }
                    else {
                        description.setText(jobKasset.description);
                    }

                    return convertView;
                }
            });
        }
        else if (caseId != null) {
            kassetsListView.setAdapter(new ArrayAdapter<CaseKasset>(this, android.R.layout.simple_list_item_2, android.R.id.text1, caseKassets) {
                @Override
                public View getView(final int position , View convertView, ViewGroup parent) {
                    if(convertView == null) {
                        convertView = (( LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(android.R.layout.simple_list_item_2,null);
                    }
                    TextView name = (TextView)convertView.findViewById(android.R.id.text1);
                    TextView description = (TextView)convertView.findViewById(android.R.id.text2);
                    CaseKasset caseKasset = caseKassets.get(position);
                    // Case quantities are printed as stored, with a dash, unlike the truncated job
                    // quantity.
                    name.setText(caseKasset.quantity + " - " + caseKasset.name);
                    description.setText(caseKasset.description);
                    return convertView;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                showKassetFragment(data.getStringExtra("com.lanveria.unity.ui.kassets.EXTRA_SELECTED_KASSET"));
            }
        }
        else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Only a non-empty scan result is looked up, by NFC tag identifier; if no kasset
            // matches, the not-found dialog is shown instead.
            String resultQrCode = data.getStringExtra("com.lanveria.unity.util.hardware.vision.EXTRA_BARCODE_SCAN_RESULT");
            if (resultQrCode != null && resultQrCode.length() > 0) {
                Kasset k = Kasset.getByNfcTagIdentifier(this, resultQrCode);

                if (k != null) {
                    showKassetFragment(k.id);
                }
                else {
                    // kasset not found
                    showKassetNotFoundDialog();
                }
            }
        }
    }

    public void showKassetNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.scanned_asset_not_found)
                .setTitle(R.string.could_not_find_asset)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Unlike showEditKassetDialog, this passes the owning job or case id rather than an existing
     * row's id.
     */
    private void showKassetFragment(String kassetId) {
        Bundle kwargs = new Bundle();

        // both job and case kassets carry an x_type
        kwargs.putString("kasset_id", kassetId);

        if (jobId != null) {
            kwargs.putString("x_type", JobKasset.class.getCanonicalName());
            kwargs.putString("job_id", jobId);
        } else if (caseId != null) {
            kwargs.putString("x_type", CaseKasset.class.getCanonicalName());
            kwargs.putString("case_id", caseId);
        }

        // create fragment
        EditKassetDialogFragment dialogFragment = new EditKassetDialogFragment();
        dialogFragment.setArguments(kwargs);

        // show fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, null);
        // This can run from onActivityResult, before the activity has resumed, when a plain commit
        // may throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Sets the title and the drawer on every call, and opens the group picker only when an
     * auto-add group was supplied. The two builder chains differ only in whether assetId is
     * passed.
     */
    void handleAutoAdd() {
        setTitle(R.string.kassets);
        this.setupDrawer(false);

        // started with a group to auto-add from: open the kasset group picker right away
        if (autoAddFromKassetGroupId != -1) {
            if (autoAddKassetId != -1) {
                KassetGroupActivity_
                        .newBuilder(this)
                        .addToMode(true)
                        .performSearchMode(true)
                        .onlineSearch(onlineSearch)
                        .searchIdentifier("")
                        .addToCaseId(caseId)
                        .addToJobId(jobId)
                        .parentId(autoAddFromKassetGroupId)
                        .assetId(autoAddKassetId)
                        .startForResult(2);
            } else {
                KassetGroupActivity_
                        .newBuilder(this)
                        .addToMode(true)
                        .performSearchMode(true)
                        .onlineSearch(onlineSearch)
                        .searchIdentifier("")
                        .addToCaseId(caseId)
                        .addToJobId(jobId)
                        .parentId(autoAddFromKassetGroupId)
                        .startForResult(2);
            }
        }
    }
}
