/*
 * Lists the attachments of one job that are not tied to a pick list and opens the one tapped.
 * onResume forces a fresh load each time, which swaps the list for a loading view, fetches the
 * attachments and rebuilds the adapter. Opening goes through AttachmentOpener, which reports back
 * through onDownloadStarted, onDownloadFinished and onError to drive a progress dialog and error
 * toasts.
 */
package com.lanveria.unity.ui.jobs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.jobs.AttachmentOpener;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.ui.util.NavDrawerActivity;

import java.util.List;

import org.slf4j.LoggerFactory;

public class JobAttachmentsActivity extends NavDrawerActivity implements AttachmentOpener.AttachmentCallback {

    String jobId;

    /**
     * Cached result of the last load; null until loadAttachments first runs.
     */
    private List<Attachment> attachments;

    ListView attachmentList;

    LinearLayout loadingLayout;

    ProgressDialog progressDialog = null;

    static {
        LoggerFactory.getLogger(JobAttachmentsActivity.class);
    }

    public void attachmentListItemClicked(int position) {
        openAttachment(position);
    }

    /**
     * position indexes the current attachments list, so it must come from the adapter built over
     * that list.
     */
    public void openAttachment(int position) {
        AttachmentOpener attachmentOpener = new AttachmentOpener();
        attachmentOpener.openAttachment(this, attachments.get(position), this);
    }

    /**
     * Fetches again when nothing is cached or a refresh is forced. The loading view and the
     * adapter rebuild happen only when showLoading is true, so a silent call updates the list
     * field without refreshing the screen.
     */
    public void loadAttachments(boolean forceRedownload, boolean showLoading) {
        if (showLoading) setLoading(true);

        if (attachments == null || forceRedownload) {
            attachments = Attachment.getAllByJobIdNotAssociatedWithPickList(this, jobId);
        }

        if (showLoading) {
            setLoading(false);
            populateList();
        }
    }

    void closeButton() {
        finish();
    }

    void refreshAttachments(boolean forceRedownload) {
        loadAttachments(forceRedownload, true);
    }

    void populateList() {
        attachmentList.setAdapter(new ArrayAdapter<Attachment>(this, R.layout.list_item_job_attachment, android.R.id.text1, attachments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                // Reuses the recycled row when one is given and inflates a new row only otherwise.
                if (row == null) {
                    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = li.inflate(R.layout.list_item_job_attachment, null);
                }

                TextView titleView = (TextView) row.findViewById(R.id.titleTextView);
                TextView subtitleView = (TextView) row.findViewById(R.id.subtitleTextView);

                // The adapter holds the list it was built with, while this reads the current
                // field; if a reload left the field shorter, say 3 items against an adapter of 5,
                // positions 3 and 4 skip this block and show the recycled row as it was.
                if (position < attachments.size()) {
                    Attachment attachment = attachments.get(position);

                    titleView.setText(attachment.name);
                    // A null or empty description sets an empty subtitle, so a recycled row does
                    // not keep another attachment's text.
                    if (attachment.description != null && attachment.description.length() > 0) {
                        subtitleView.setText(attachment.description);
                    } else {
                        subtitleView.setText("");
                    }
                }

                return row;
            }
        });
    }

    @Override
    public void onError(AttachmentOpener.AttachmentStatus status) {
        // Each known failure shows its own toast; any other status is ignored.
        switch (status) {
            case FILE_NOT_FULLY_DOWNLOADED:
                AttachmentOpener.showNotFullyDownloadedToast(this);
                break;
            case NO_INTERNET:
                AttachmentOpener.showNoInternetToast(this);
                break;
            case NO_HANDLER:
                AttachmentOpener.showNoHandlerToast(this);
                break;
            case DOWNLOAD_FAILURE:
                AttachmentOpener.showDownloadFailedToast(this);
                break;
            default:
                break;
        }
    }

    void configureActionBar() {
        setTitle(R.string.attachments);
        setupDrawer(false);
    }

    void showProgress() {
        // Indeterminate dialog kept in a field so dismissProgress can close it.
        progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.downloading), true);
    }

    void dismissProgress() {
        // The null check lets dismissal run more than once, and clearing the field lets the next
        // download create a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void setLoading(boolean isLoading) {
        // Exactly one of the list and the loading view is visible at any time.
        attachmentList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a reload on every resume so attachments added while away show up.
        refreshAttachments(true);
    }

    @Override
    public void onDownloadStarted() {
        showProgress();
    }

    @Override
    public void onDownloadFinished() {
        dismissProgress();
    }
}
