/*
 * Lists jobs, or search results, grouped into titled sections by the saved "StateSortJobsBy"
 * preference. reload calls reloadJobs, which loads all local jobs, runs a local name search, or
 * hands an online search to JobSearchDownloader; rebuildList then cuts the job list into
 * per-section adapters. searchFilter and showingSearchResults together record the current mode,
 * and they decide the options menu, the title and what a tap on a job does. displayedItems lines
 * list positions up with jobs for onJobClicked.
 */
package com.lanveria.unity.ui.jobs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.jobs.AttachmentOpener;
import com.lanveria.unity.jobs.JobSearchDownloader;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.status.LicenseFeatures;
import com.lanveria.unity.ui.util.ReceiverFragment;
import com.lanveria.unity.ui.util.SectionedAdapter;
import com.lanveria.unity.date.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class JobsFragment extends ReceiverFragment implements JobSearchDialogFragment.SearchListener, AttachmentOpener.AttachmentCallback {
    ListView listView;
    LinearLayout emptyStateLayout;

    /**
     * Non-null only between showProgress and dismissProgress.
     */
    ProgressDialog progressDialog = null;

    /**
     * The source list for rebuildList; it is replaced on a forced or first reload in the local
     * modes, or by onSearchResults.
     */
    private List<Job> jobs;
    /**
     * rebuildList puts a null before each section's jobs; keys X, X, Y for jobs A, B, C give
     * [null, A, B, null, C], and onJobClicked indexes it by position.
     */
    private List<Job> displayedItems;
    private String scrollToJobId;
    /**
     * Null means the normal job list; otherwise a search, local or online according to
     * searchOnline.
     */
    private JobSearchCriteria searchFilter;
    /**
     * True once online results are in jobs; reloadJobs then keeps them instead of downloading
     * again for the same filter.
     */
    private boolean showingSearchResults;

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Each section gets its own adapter over its own sublist, so position here is relative to that
     * section.
     */
    private ArrayAdapter<Job> createJobAdapter(final List<Job> jobs) {
        return new ArrayAdapter<Job>(getActivity(), R.layout.list_item_job, android.R.id.text1, jobs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                // Reuses a recycled row when offered, otherwise inflates list_item_job.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_job, null);
                } else {
                    view = convertView;
                }

                // A row past the end of the list is returned without being filled.
                if (position < jobs.size()) {
                    TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                    TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
                    RelativeLayout leftRelativeLayout = (RelativeLayout) view.findViewById(R.id.leftRelativeLayout);
                    TextView durationTextView = (TextView) view.findViewById(R.id.durationTextView);
                    TextView dateTimeTextView = (TextView) view.findViewById(R.id.dateTimeTextView);
                    TextView distanceTextView = (TextView) view.findViewById(R.id.distanceTextView);
                    ImageView priorityImageView = (ImageView) view.findViewById(R.id.priorityImageView);

                    Job job = jobs.get(position);

                    titleTextView.setText(job.customerName);

                    String addressLine = JobUtils.getAddressLine(getContext(), job);
                    String subtitle = String.format(getString(R.string.job_list_subtitle), job.workflowName, addressLine);
                    // The subtitle template may contain HTML markup, rendered in legacy mode.
                    subtitleTextView.setText(androidx.core.text.HtmlCompat.fromHtml(subtitle, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));

                    // A paused job shows two bar glyphs in place of a duration; a null status
                    // shows the duration.
                    if (job.getNewJobStatus() != null && job.getNewJobStatus().equals("paused")) {
                        durationTextView.setText("\u258C\u258C");
                    } else {
                        durationTextView.setText(JobUtils.formatDuration(job));
                    }
                    leftRelativeLayout.setBackgroundResource(JobUtils.getDurationColor(job));
                    dateTimeTextView.setText(JobUtils.getScheduleText(getContext(), job));
                    distanceTextView.setText(JobUtils.getDistanceText(getContext(), job));
                    priorityImageView.setImageResource(JobUtils.getPriorityIcon(job));
                }

                return view;
            }
        };
    }

    /**
     * Reads the sort preference for each job, with the same default as reloadJobs, so a section
     * key follows the field the list is ordered by. Customer names group by first character: a
     * name starting with "B" goes under "B". A null or empty name, or any unknown sort value, goes
     * under "".
     */
    private String getSectionKey(Job job) {
        String sortedBy = PreferenceStore.getString(getActivity(), "StateSortJobsBy", "scheduledStartMilliseconds");

        if (sortedBy.equals("scheduledStartMilliseconds")) {
            return JobUtils.getLongDate(getContext(), job);
        } else if (sortedBy.equals("priority")) {
            return JobUtils.getPriorityLabel(getActivity(), job);

        } else if (sortedBy.equals("workflowName")) {
            return job.workflowName;

        } else if (sortedBy.equals("customerName") && job.customerName != null && !job.customerName.equals("")) {
            return Character.toString(job.customerName.charAt(0));

        } else {
            return "";
        }
    }

    private void updateTitle() {
        if (searchFilter == null) {
            getActionBar().setTitle(R.string.nav_jobs);
        } else {
            getActionBar().setTitle(R.string.jobs_search_results);
        }
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // These actions must match the ones registered in onResume.
        if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED") || intent.getAction().equals("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED")) {
            // Forced so jobs is queried again; in online-search mode with results already shown,
            // no query branch applies and the current results are just redrawn.
            reload(true);
        }
    }

    @Override
    public void onDownloadFinished() {
        dismissProgress();
    }

    void openWorkflows() {
        // Returns without opening anything when ProfileFeatures reports the Jobs feature disabled.
        if (ProfileFeatures.isDisabled(getActivity(), LicenseFeatures.LicensedFeature.Jobs, true)) {
            return;
        }
        WorkflowsActivity_.createIntentBuilder(getActivity()).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Actions here must match those checked in handleBroadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED");
        intentFilter.addAction("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED");
        registerReceiver(intentFilter);

        // Forced on every resume so jobs changed while the fragment was paused appear.
        reload(true);

        if (getActivity() instanceof JobActivity) {
            scrollToJobId = ((JobActivity) getActivity()).jobId;
        }
    }

    public void onSearchQueryChanged(String query) {
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again with searchFilter null, bringing
     * back the normal actions.
     */
    void resetSearch() {
        searchFilter = null;
        showingSearchResults = false;
        getActivity().invalidateOptionsMenu();
        reload(true);
    }

    /**
     * Nulling the reference makes a second call do nothing.
     */
    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void openAttachment(Attachment attachment) {
        new AttachmentOpener().openAttachment(this, attachment, getContext());
    }

    /**
     * In search mode only cancelSearch survives of these items; in normal mode only cancelSearch
     * is removed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.jobs, menu);
        if (searchFilter != null) {
            menu.removeItem(R.id.downloadNewJobs);
            menu.removeItem(R.id.search);
            menu.removeItem(R.id.addJob);
            menu.removeItem(R.id.sortJobs);
        } else {
            menu.removeItem(R.id.cancelSearch);
        }
    }

    void startJobsSync() {
        // Nothing is scheduled when the Jobs feature is disabled.
        if (ProfileFeatures.isDisabled(getActivity(), LicenseFeatures.LicensedFeature.Jobs, true)) {
            return;
        }
        BackgroundOrchestrator.scheduleJobsWorker(getActivity(), true);
    }

    /**
     * A query runs only on the first load or when force is set. In online mode with results
     * already shown, the existing list is kept and redrawn.
     */
    void reloadJobs(boolean force, boolean updateList) {
        if (updateList) {
            // The list is hidden first; the early return for an online search leaves it hidden
            // until results arrive.
            setEmptyState(true);
        }

        if (jobs == null || force) {
            if (searchFilter == null) {
                jobs = Job.getAllOrderedBy(getActivity(), PreferenceStore.getString(getActivity(), "StateSortJobsBy", "scheduledStartMilliseconds"), true);

            } else if (!searchFilter.searchOnline) {
                // Only the name is used, over the full Long range, so identifier, address and
                // dates do not narrow a local search.
                jobs = Job.search(getActivity(), searchFilter.name, Long.MIN_VALUE, Long.MAX_VALUE, PreferenceStore.getString(getActivity(), "StateSortJobsBy", "scheduledStartMilliseconds"), true);

            } else if (!showingSearchResults) {
                // No rebuild happens here; jobs keeps its old value until onSearchResults replaces
                // it.
                new JobSearchDownloader().search(getActivity(), searchFilter, this);
                return;
            }
        }

        if (updateList) {
            setEmptyState(false);
            rebuildList();
        }
    }

    public void onJobClicked(int position) {
        if (ProfileFeatures.isDisabled(getActivity(), LicenseFeatures.LicensedFeature.Jobs, true)) {
            return;
        }
        // Positions map through displayedItems, which includes the header placeholders.
        Job job = this.displayedItems.get(position);

        // Online results open the job's first attachment instead of its details.
        if (showingSearchResults) {
            // A null or empty attachment list shows a toast instead.
            if (job.batchedSaver.attachments == null || job.batchedSaver.attachments.isEmpty()) {
                Toast.makeText(getActivity(), R.string.no_pdf_yet_for_job, Toast.LENGTH_LONG).show();
            } else {
                openAttachment(job.batchedSaver.attachments.get(0));
            }
        } else {
            Fragment jobDetailFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.jobDetailFragment);
            // The detail fragment is updated in place when present and isInLayout() holds; otherwise a
            // JobActivity starts for the job id.
            if (jobDetailFragment != null && jobDetailFragment.isInLayout()) {
                ((JobDetailBaseFragment) jobDetailFragment).setJob(job);
            } else {
                JobActivity_.getIntentBuilder(getActivity()).withJobId(job.id).start();
            }
        }
    }

    void showSearchDialog() {
        // initialFilter is not set, so the dialog always opens with blank fields.
        JobSearchDialogFragment newFragment = new JobSearchDialogFragment();
        newFragment.setCancelable(true);
        newFragment.listener = this;
        newFragment.show(getActivity().getSupportFragmentManager(), "search_jobs");
    }

    @Override
    public void onSearch(JobSearchCriteria filter) {
        // Cleared so that an online filter makes reloadJobs start a fresh download instead of
        // redrawing old results.
        showingSearchResults = false;
        this.searchFilter = filter;
        getActivity().invalidateOptionsMenu();
        reload(true);
    }

    public void onSearchResults(List<com.lanveria.unity.orm.Job> jobs) {
        this.jobs = jobs;
        showingSearchResults = true;
        // force is false, so reloadJobs skips every query branch and just redraws this list.
        reloadJobs(false, true);
    }

    @Override
    public void onDownloadStarted() {
        showProgress();
    }

    void showProgress() {
        // Indeterminate progress; the previous reference, if any, is overwritten without being
        // dismissed.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.downloading), true);
    }

    public void reload(boolean force) {
        reloadJobs(force, true);
    }

    void rebuildList() {
        // Nothing is built while isAdded() is false.
        if (!isAdded()) {
            return;
        }

        updateTitle();

        final SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity());
        displayedItems = new ArrayList<Job>();

        // Only consecutive jobs with equal keys share a section, so grouping depends on jobs being
        // ordered by the same preference. With keys X, Y, X the result is three sections, two of
        // them titled X.
        String sectionKey = "";
        List<Job> sectionJobs = new ArrayList<>();
        for (Job job : jobs) {
            String newSectionKey = getSectionKey(job);

            // The empty check makes the first job always open a section, even when its key equals
            // the initial "".
            if (sectionJobs.isEmpty() || !sectionKey.equals(newSectionKey)) {
                displayedItems.add(null);
                if (!sectionJobs.isEmpty()) {
                    sectionedAdapter.addSection(sectionKey, createJobAdapter(sectionJobs));
                }
                sectionJobs = new ArrayList<>();
            }
            sectionJobs.add(job);
            displayedItems.add(job);
            sectionKey = newSectionKey;
        }
        // The loop adds a section only when the key changes, so the last run of jobs is added
        // here.
        if (!sectionJobs.isEmpty()) {
            sectionedAdapter.addSection(sectionKey, createJobAdapter(sectionJobs));
        }

        for (Adapter adapter : sectionedAdapter.sections.values()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Job job = (Job) adapter.getItem(i);
                if (job.id.equals(scrollToJobId)) {
                    break;
                }
            }
        }

        listView.setAdapter(sectionedAdapter);
    }

    void sortByScheduledStart() {
        // Each sort method saves its key and then forces a reload, so the list is queried again in
        // the new order and regrouped.
        PreferenceStore.put(getActivity(), "StateSortJobsBy", "scheduledStartMilliseconds");
        reload(true);
    }

    void sortByPriority() {
        PreferenceStore.put(getActivity(), "StateSortJobsBy", "priority");
        reload(true);
    }

    void sortByWorkflowName() {
        PreferenceStore.put(getActivity(), "StateSortJobsBy", "workflowName");
        reload(true);
    }

    void sortByCustomerName() {
        PreferenceStore.put(getActivity(), "StateSortJobsBy", "customerName");
        reload(true);
    }

    void setEmptyState(boolean isEmpty) {
        // Exactly one of the list and the empty-state layout is visible.
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyStateLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(AttachmentOpener.AttachmentStatus result) {
        // Any status not listed here shows nothing.
        switch (result) {
            case NO_INTERNET:
                AttachmentOpener.showNoInternetToast(getActivity());
                break;
            case DOWNLOAD_FAILURE:
                AttachmentOpener.showDownloadFailedToast(getActivity());
                break;
            case FILE_NOT_FULLY_DOWNLOADED:
                AttachmentOpener.showNotFullyDownloadedToast(getActivity());
                break;
            case NO_HANDLER:
                AttachmentOpener.showNoHandlerToast(getActivity());
                break;
        }
    }
}
