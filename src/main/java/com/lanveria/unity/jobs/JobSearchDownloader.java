/*
 * Runs a job search against the server and hands the parsed jobs to a JobsFragment. search builds
 * the query URL from the criteria and the stored credentials, then starts a download with no
 * target file. handleStream pulls each job element out of the response and calls onSearchResults
 * once with the list. A class-wide running flag, set in search and cleared in onFinished, lets
 * only one search run at a time.
 */
package com.lanveria.unity.jobs;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.jobs.JobSearchCriteria;
import com.lanveria.unity.ui.jobs.JobsFragment;
import com.lanveria.unity.xmlimport.JobParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JobSearchDownloader extends ElementSplitDownloader
{
    /**
     * Protected so that subclasses share the same flag; it is guarded by the class lock.
     */
    protected static boolean running = false;

    protected JobsFragment callback;

    @Override
    public void handleStream(InputStream is) throws IOException, ParseException, XmlPullParserException
    {
        List<Job> jobs = new ArrayList<>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(is, null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    {
                        // Only job elements at depth 3, nested two levels below the document root,
                        // are collected; job elements at other depths are ignored.
                        if (parser.getName().equals("job") && parser.getDepth() == 3)
                        {
                            // Each job gets its own BatchedSaver, set to the job type and attached
                            // to the job that is passed on in the results.
                            BatchedSaver saver = new BatchedSaver();
                            saver.setType(BatchedSaver.TYPE_JOB);
                            Job job = JobParser.parseJob(ctx, parser, saver);
                            // A null from parseJob drops that element without stopping the scan,
                            // so the list may end up empty.
                            if (job != null) job.batchedSaver = saver;
                            if (job != null) jobs.add(job);
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }

        // Call the JobsFragment back with the jobs found
        callback.onSearchResults(jobs);
    }

    @Override
    public void onFinished()
    {
        // Process already running?
        synchronized (JobSearchDownloader.class) {
            // Only the first onFinished after a search clears the flag. onSearchFinished runs under the
            // class lock before the flag is cleared.
            if (!running) return;
            onSearchFinished();

            running = false;
        }
    }

    @Override
    public void onError(Exception e)
    {
    }

    /**
     * Empty hook that subclasses override to react when a search ends.
     */
    protected void onSearchFinished()
    {
    }

    public void search(Context context, JobSearchCriteria criteria, JobsFragment callback)
    {
        synchronized (JobSearchDownloader.class) {
            // If a search is already in progress, this call returns silently and the fragment is
            // not called back.
            if (running) return;
            running = true;
        }

        this.callback = callback;
        this.ctx = context;

        String urlPrefix = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String secretToken = PreferenceStore.get(context, "UserSecretToken", null);

        // Invalid settings end the search through onFinished, which clears running; the fragment
        // gets no results call.
        if (urlPrefix == null || urlPrefix.length() == 0 || email == null || email.length() == 0 || secretToken == null || secretToken.length() == 0) {
            onError(new Exception("URL not set correctly"));
            onFinished();
            return;
        }

        // URLEncoder.encode throws on a null criteria field. That exception takes the catch path
        // and ends the search like a setup error.
        try {
            String url = String.format("%sjobs/search.xml?by_identifier=%s&by_customer_name=%s&by_address=%s&scheduled_start=%s&scheduled_finish=%s&email=%s&secret_token=%s",
                    urlPrefix, URLEncoder.encode(criteria.identifier, "UTF-8"),
                    URLEncoder.encode(criteria.name, "UTF-8"),
                    URLEncoder.encode(criteria.address, "UTF-8"),
                    URLEncoder.encode(criteria.startDate, "UTF-8"),
                    URLEncoder.encode(criteria.endDate, "UTF-8"),
                    URLEncoder.encode(email, "UTF-8"),
                    URLEncoder.encode(secretToken, "UTF-8"));

            start(context, null, url, null, 0, true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }
    }

    public JobSearchDownloader() { }
}
