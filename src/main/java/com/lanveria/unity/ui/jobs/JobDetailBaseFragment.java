/*
 * Shows one job's details, lets the user act on it (call, email, reject, start travel, start,
 * pause or delete), and draws a route on an embedded map from the device's last recorded location
 * fix to the job. setJob stores the job and calls updateViews, which fills every view and then
 * calls updateMapRoute. updateMapRoute asks DirectionsApiUtils for a route, and the result returns
 * through onDirectionsLoaded. The shared preference "StateWorkingOnJobId" marks the job being
 * worked on: startTravel and startJob write it, stopJob and deleteJob clear it, and updateViews
 * reads it. setupMap must create mapFragment before updateMapRoute reaches its route branch.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanveria.unity.R;
import com.lanveria.unity.directions.DirectionsApiUtils;
import com.lanveria.unity.directions.DirectionsCallback;
import com.lanveria.unity.directions.model.Leg;
import com.lanveria.unity.directions.model.Route;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobLogEntry;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.jobs.navigation.WorkflowValueStepNavigator;
import com.lanveria.unity.ui.kassets.XKassetsActivity_;
import com.lanveria.unity.ui.media.NotesActivity_;
import com.lanveria.unity.ui.util.ReceiverFragment;

import java.util.List;

public class JobDetailBaseFragment extends ReceiverFragment implements DirectionsCallback
{
    /**
     * The displayed job; null before setJob and after deleteJob, in which case updateViews hides
     * the content instead of filling it.
     */
    private Job job;

    LinearLayout jobContentLayout;

    LinearLayout calloutLayout;

    TextView customerNameText;

    TextView subtitleText;

    RelativeLayout durationLayout;

    TextView durationText;

    TextView scheduleText;

    TextView distanceText;

    ImageView priorityIcon;

    Button rejectButton;

    LinearLayout workingLayout;

    Button startTravelButton;

    Button continueButton;

    Button calloutButton;

    Button email1Button;

    Button email2Button;

    Button call1Button;

    Button call2Button;

    TextView notesText;

    TextView directionsText;

    TextView addressText;

    Button directionsButton;

    LinearLayout accessNotesLayout;

    TextView accessNotesText;

    WebView extraWebView;

    private SupportMapFragment mapFragment;

    /**
     * Non-null only while a directions fetch is in flight; showRoute refuses to start another
     * while it is set.
     */
    private DirectionsApiUtils.DirectionsTask routeTask;
    /**
     * Last non-empty directions result, read by the map callback in onDirectionsLoaded.
     */
    private List<Route> routes;

    /**
     * Set only while deleteJob's background task runs, and cleared when it finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * Becomes true once any directions result arrives, even an empty one, so later updateViews
     * calls do not look the route up again.
     */
    private boolean routeFetched;

    /**
     * Cancelling here keeps the directions callback from arriving while paused; nulling the task
     * lets the next updateViews start a fresh fetch, since routeFetched is still false.
     */
    @Override
    public void onPause() {
        if(routeTask != null)
        {
            routeTask.cancel(true);
            routeTask = null;
        }

        super.onPause();
    }

    /**
     * Only the revoked-job action registered in onResume reaches this receiver.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // Once we're here, we know that the job has been revoked.
        showRevokedDialog();
    }

    /**
     * The receiver is registered on each resume, and updateViews then re-reads the job and the
     * working-job preference so the views match the current state.
     */
    @Override
    public void onResume()
    {
        final IntentFilter jobRevokedFilter = new IntentFilter();
        jobRevokedFilter.addAction("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED");

        registerReceiver(jobRevokedFilter);
        super.onResume();

        updateViews();
    }

    /**
     * Pressing OK closes the dialog and finishes the host activity, so the revoked job cannot be
     * acted on further; it needs the fragment to be attached.
     */
    public void showRevokedDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.job_deleted));
        alertDialogBuilder.setMessage(getString(R.string.job_has_been_revoked));
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                getActivity().finish();
            }
        });

        alertDialogBuilder.show();
    }

    void callContact1()
    {
        callNumber(job.contactNumber1);
    }

    void callContact2()
    {
        callNumber(job.contactNumber2);
    }

    /**
     * Blank or null numbers are ignored. ACTION_CALL dials immediately rather than opening the
     * dialer, which requires the call-phone permission.
     */
    private void callNumber(final String number)
    {
        if (number == null || number.length() == 0) return;

        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows a blocking progress dialog, deletes the job off the main thread, then refreshes the UI
     * on the main thread.
     */
    void deleteJob()
    {
        final Activity activity = getActivity();

        // Indeterminate and not cancelable, so the user cannot interact until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(
                activity,
                getString(R.string.please_wait),
                getString(R.string.please_wait),
                true, false);

        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                // Clearing the working-job id first means no screen keeps pointing at a job that
                // is about to be removed.
                PreferenceStore.put(getActivity(), "StateWorkingOnJobId", null);
                job.delete(activity);
                job = null;
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // onPostExecute runs on the main thread, so the dialog can be dismissed here.
                if ((progressDialog != null)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // With job now null, updateViews hides the content. The branch below reloads the
                // list if it is laid out beside this fragment, and otherwise finishes the
                // activity.
                updateViews();

                // If we're deleting from the Jobs list fragment, refresh the list
                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.jobsListFragment) != null &&
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.jobsListFragment).isInLayout() == true) {
                    ((JobsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.jobsListFragment)).reload(true);
                } else {
                    // If we're deleting from the Job activity, return to the
                    // list so the user cannot access the deleted job
                    getActivity().finish();
                }
            }
        };

        task.execute();
    }

    /**
     * With pause true, a "paused" log entry is broadcast and the job status is set before leaving.
     * In either case the working-job id is cleared and the activity is finished.
     */
    void stopJob(boolean pause)
    {
        if (pause == true)
        {
            // Broadcast a log entry
            JobLogEntry pauseEntry = new JobLogEntry(job, "paused", "");
            pauseEntry.broadcast(getActivity());

            // Pause the job
            job.setNewJobStatus(getContext(), "paused");
        }

        PreferenceStore.put(getActivity(), "StateWorkingOnJobId", null);
        getActivity().finish();
    }

    void editJob()
    {
        EditJobActivity_.getIntentBuilderFromFragment(this).withJobId(job.id).start();
    }

    void emailContact1()
    {
        sendEmail(job.email1);
    }

    void emailContact2()
    {
        sendEmail(job.email2);
    }

    /**
     * Blank addresses are ignored. The subject and the body are the same string, formatted with
     * the job identifier.
     */
    private void sendEmail(final String email)
    {
        if (email == null || email.length() == 0) return;

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.job_action_email_message), job.jobIdentifier));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.job_action_email_message), job.jobIdentifier));
        // If no app can handle the chooser, the exception is swallowed and nothing happens.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.email)));
        } catch (final android.content.ActivityNotFoundException activityNotFoundException) {
            // Do nothing
        }
    }

    /**
     * Requires the host activity to be an AppCompatActivity, or the cast throws.
     */
    private ActionBar getSupportActionBar()
    {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Only one fetch may be in flight. Results come back through onDirectionsLoaded, because this
     * fragment is passed as the DirectionsCallback.
     */
    void showRoute(final LatLng source, final LatLng destination)
    {
        if(routeTask != null)
            return;

        routeTask = DirectionsApiUtils.fetchRoute(
                this,
                source,
                destination,
                "driving");
    }

    /**
     * Three cases. Without job coordinates, the map is removed and directions are disabled. With a
     * location fix and no fetched route, the map is drawn and a route is requested. With no fix,
     * the map is left unchanged.
     */
    private void updateMapRoute()
    {
        if(JobUtils.isNotBlank(job.address))
            addressText.setText(job.address);

        // A timestamp of 0 means no location fix has been recorded yet.
        long lastFixTime = PreferenceStore.get(getActivity(), "StateLastLocationFixTimestamp", 0L);

        // A coordinate of exactly 0 on either axis is treated as "no location".
        if(job.latitude == 0 || job.longitude == 0)
        {
            // Remove the map fragment.

            if(mapFragment != null)
            {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(mapFragment);
                transaction.commit();
            }

            // Passing null as the validator disables the button unconditionally.
            disableButton(directionsButton, null);
        }
        else if(lastFixTime != 0 && routeFetched == false)
        {
            // Reaching this point needs mapFragment to be set, which setupMap does.
            directionsText.setText(R.string.job_looking_up_route);

            // Map work waits for the map to be ready. The route request is made inside the
            // callback, so it starts only after the markers are drawn.
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(final GoogleMap googleMap)
                {
                    final LatLng jobLocation = new LatLng(job.latitude, job.longitude);

                    // Centres on the job at zoom 14, tilted 60 degrees. clear() then removes
                    // markers and routes left from an earlier draw.
                    final CameraPosition.Builder cameraPositionBuilder = CameraPosition.builder();
                    cameraPositionBuilder.target(jobLocation);
                    cameraPositionBuilder.tilt(60);
                    cameraPositionBuilder.zoom(14);

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
                    googleMap.clear();

                    final MarkerOptions jobMarker = new MarkerOptions();
                    jobMarker.position(jobLocation);
                    jobMarker.title(job.address);
                    // The job marker and the device marker use different hues so the two can be
                    // told apart.
                    jobMarker.icon(BitmapDescriptorFactory.defaultMarker(0));
                    googleMap.addMarker(jobMarker);

                    // The fix is stored as the raw bits of each double in a long preference, and
                    // longBitsToDouble turns it back into degrees.
                    final long state_latitude = PreferenceStore.get(getActivity(), "StateLastLocationFixLatitude", 0L);
                    final long state_longitude = PreferenceStore.get(getActivity(), "StateLastLocationFixLongitude", 0L);

                    final LatLng yourLocation = new LatLng(Double.longBitsToDouble(state_latitude),
                            Double.longBitsToDouble(state_longitude));

                    final MarkerOptions yourMarker = new MarkerOptions();
                    yourMarker.position(yourLocation);
                    yourMarker.title(getString(R.string.card_tracking_map_your_position));
                    yourMarker.icon(BitmapDescriptorFactory.defaultMarker(120));
                    googleMap.addMarker(yourMarker);

                    // The route runs from the device position to the job.
                    showRoute(yourLocation, jobLocation);
                }
            });
        }
    }

    /**
     * Reuses a map fragment already in the container, such as one restored by the child fragment
     * manager. Otherwise it creates one in which scrolling is the only enabled gesture.
     */
    void setupMap()
    {
        final FragmentManager manager = getChildFragmentManager();

        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.mapFragmentContainer);

        if(mapFragment == null)
        {
            final GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(true);
            options.zoomGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.tiltGesturesEnabled(false);

            // commit() is asynchronous, but getMapAsync on this instance works before the
            // transaction runs.
            mapFragment = SupportMapFragment.newInstance(options);

            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.mapFragmentContainer, mapFragment);
            transaction.commit();
        }
    }

    void openAttachments()
    {
        JobAttachmentsActivity_.intentFor(this).withJobId(job.id).start();
    }

    void openKassets()
    {
        XKassetsActivity_.createFragmentIntentBuilder(this).setJobId(job.id).start();
    }

    /**
     * Targets the maps activity by class name, with the job address as the driving destination.
     */
    void openMapsApp()
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + job.address));
        intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    // Reloads the job from the datastore
    public void refreshJob() {
        // Reloads the job by id and passes the result through setJob, so a job no longer in the
        // store becomes null and the content is hidden.
        if (job != null) {
            setJob(Job.getById(getActivity(), job.id));
        }
    }

    /**
     * Disables the button only when validator is blank. For example, a job with email1 set leaves
     * email1Button enabled. Nothing here re-enables a button, so a disabled button stays disabled.
     */
    private void disableButton(final Button button, final String validator)
    {
        if(JobUtils.isNotBlank(validator))
            return;

        button.setEnabled(false);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.lighter_grey));

        // getCompoundDrawables gives the four side drawables, with null entries for sides that
        // have none.
        if(button.getCompoundDrawables() != null)
        {
            for(Drawable d : button.getCompoundDrawables())
                if(d != null)
                {
                    // mutate() gives this button its own drawable state, so the grey tint does not
                    // spread to other uses of the same resource.
                    d.mutate();
                    d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP));
                }
        }
    }

    /**
     * Red is the default. Only "medium" (yellow) and "low" (green) change it, so null or any other
     * priority, such as "high", stays red.
     */
    private void applyCalloutStyle()
    {
        final String priority = job.calloutPriority;

        Drawable calloutBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.red_rounded_corners);
        Drawable calloutButtonDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.white_button_for_red_card);

        if(priority != null)
        {
            if(priority.equals("medium"))
            {
                calloutBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yellow_rounded_corners);
                calloutButtonDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.white_button_for_yellow_card);
            }
            else if(priority.equals("low"))
            {
                calloutBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.green_rounded_corners);
                calloutButtonDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.white_button_for_green_card);
            }
        }

        calloutButton.setBackground(calloutButtonDrawable);
        calloutButton.setTextColor(Color.WHITE);

        calloutLayout.setBackground(calloutBackgroundDrawable);
    }

    /**
     * Returning false lets the WebView load tapped links itself rather than passing them to
     * another app.
     */
    private class JobWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
    }

    /**
     * Called from lifecycle methods and from async callbacks, so it must cope with being detached
     * and with a null job.
     */
    void updateViews() {
        // Views and the activity may be gone when an async task finishes, so nothing is touched
        // unless the fragment is added.
        if (!isAdded()) return;

        if (job == null) {
            // Hide the layout and finish the activity
            jobContentLayout.setVisibility(View.GONE);
            // Finishes only inside JobActivity. In other hosts, such as a two-pane layout, the
            // empty pane stays.
            if(getActivity() != null &&
               !getActivity().isFinishing() &&
               getActivity() instanceof JobActivity) {
                getActivity().finish();
            }

            return;
        }
        else {
            jobContentLayout.setVisibility(View.VISIBLE);
        }

        // updateViews fills each view from the job in turn. The callout layout and the disabled
        // buttons are never reset here, so they keep their state for this fragment's lifetime.
        getSupportActionBar().setTitle("#" + job.jobIdentifier);

        customerNameText.setText(job.customerName);

        String subtitle = String.format(getString(R.string.job_list_subtitle), job.workflowName, JobUtils.getAddressLine(getActivity(), job));
        subtitleText.setText(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY));

        durationText.setText(JobUtils.formatDuration(job));
        durationLayout.setBackgroundResource(JobUtils.getDurationColor(job));

        scheduleText.setText(JobUtils.getScheduleText(getContext(), job));
        distanceText.setText(JobUtils.getDistanceText(getActivity(), job));
        priorityIcon.setImageResource(JobUtils.getPriorityIcon(job));

        // Disable the Reject button if the job was not created on the device and rejections are not allowed
        if (job.isDeviceCreated() == false &&
            PreferenceStore.get(getActivity(), "profile-job-allow-job-rejections", "Yes").equals("No"))
        {
            // A missing preference defaults to "Yes", meaning rejections are allowed.
            disableButton(rejectButton, null);
        }

        // The working layout shows only when this job is the one marked as being worked on. An
        // unset preference reads as "" and matches no job.
        final String workingJobId = PreferenceStore.get(getActivity(), "StateWorkingOnJobId", "");
        workingLayout.setVisibility(workingJobId.equals(job.id) ? View.VISIBLE : View.GONE);

        String calloutMessage = job.calloutMessage;

        // The callout appears only when there is a message. An empty message leaves the layout's
        // existing visibility unchanged.
        if(calloutMessage != null && calloutMessage.length() > 0)
        {
            calloutButton.setText(job.calloutMessage);
            applyCalloutStyle();

            calloutLayout.setVisibility(View.VISIBLE);
        }

        // Each button is disabled only if its matching contact field is blank.
        disableButton(email1Button, job.email1);
        disableButton(email2Button, job.email2);

        disableButton(call1Button, job.contactNumber1);
        disableButton(call2Button, job.contactNumber2);

        notesText.setText(HtmlCompat.fromHtml(JobUtils.getNotesHtml(getActivity(), job), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Blank access notes hide the whole section rather than showing empty text.
        if(JobUtils.isNotBlank(job.accessNotes))
        {
            accessNotesText.setText(job.accessNotes);
        }
        else
        {
            accessNotesLayout.setVisibility(View.GONE);
        }

        if(JobUtils.isNotBlank(job.extraHtml))
        {
            // The extra HTML runs with JavaScript enabled and opens links inside the view through
            // JobWebViewClient.
            extraWebView.getSettings().setJavaScriptEnabled(true);

            final WebViewClient webViewClient = new JobWebViewClient();
            extraWebView.setWebViewClient(webViewClient);

            // A null base URL loads the HTML as inline data with no origin.
            extraWebView.loadDataWithBaseURL(null, job.extraHtml, "text/html", "UTF-8", null);
        }
        else
        {
            extraWebView.setVisibility(View.GONE);
        }

        // Show correct buttons

        if (job.jobStatus != null)
        {
            // Any non-null status, meaning the job has been started before, relabels the button as
            // continue.
            continueButton.setText(R.string.job_continue);
        }

        // Runs last, so the address text it may set overrides nothing filled earlier.
        updateMapRoute();
    }

    /**
     * Device-created jobs are deleted at once. Other jobs first collect a rejection note, and
     * onActivityResult handles the result under request code 1.
     */
    void onRejectClicked()
    {
        // Only ask for note if the user did not create the job on the device
        if (job.isDeviceCreated() == true)
        {
            deleteJob();
        }
        else
        {
            NotesActivity_.intent(this).title(getString(R.string.reject_title)).subtitle(getString(R.string.reject_subtitle)).startForResult(1);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 1 is the rejection note from onRejectClicked. A cancelled result deletes
        // nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // Notes text returned from the user
            String notes = data.getStringExtra(Intent.EXTRA_TEXT);

            // Broadcast a log entry and delete the job
            JobLogEntry deleteEntry = new JobLogEntry(job, "rejected", notes);
            deleteEntry.broadcast(getActivity());

            deleteJob();
        }
        else
        {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the job menu.
        setHasOptionsMenu(true);
    }

    /**
     * The menu is added only once a job is set; setJob invalidates the menu so that this runs
     * again.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if(job != null)
            inflater.inflate(R.menu.job, menu);
    }

    /**
     * Cancels any in-flight fetch so its callback does not touch a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if(routeTask != null)
            routeTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onDirectionsLoaded(List<Route> routes)
    {
        // Set before the empty-result check, so a route with no legs is not requested again.
        routeFetched = true;
        routeTask = null;

        // A usable result needs at least one route whose first route has at least one leg.
        if(routes == null || routes.isEmpty() || routes.get(0).getLegs() == null || routes.get(0).getLegs().isEmpty())
        {
            directionsText.setText(R.string.job_map_no_directions);
            return;
        }

        // Stored in the field so the map callback reads the latest result.
        this.routes = routes;

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                final Route overviewRoute = JobDetailBaseFragment.this.routes.get(0);
                // The camera is framed to the first route's bounding box.
                final LatLngBounds backgroundAreaBounds = new LatLngBounds(overviewRoute.getSouthwest(), overviewRoute.getNortheast());

                if(overviewRoute != null && googleMap != null)
                {
                    DirectionsApiUtils.drawRoute(overviewRoute, googleMap);

                    // The bounds are fitted with 80 pixels of padding, then the camera is shifted
                    // 50 pixels vertically.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(backgroundAreaBounds, 80));
                    googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, -50));
                }

                // Only the first leg is shown. For a single origin and destination, the first leg
                // covers the whole trip.
                if(overviewRoute.getLegs() != null && !overviewRoute.getLegs().isEmpty())
                {
                    final Leg leg = overviewRoute.getLegs().get(0);

                    directionsText.setText(HtmlCompat.fromHtml(
                            JobUtils.getDirectionsTitle(getActivity(),
                                    leg.getDurationValue(),
                                    leg.getDistanceValue()), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    distanceText.setText(String.format(getString(R.string.job_distance),
                            JobUtils.metersToMiles(leg.getDistanceValue())));

                    // The address line is replaced with the leg's own duration and distance text
                    // once a route is known.
                    addressText.setText(String.format(getString(R.string.job_directions_subtitle),
                            leg.getDurationText(),
                            leg.getDistanceText()));
                }
            }
        });
    }

    /**
     * Marks this job as being worked on, logs "travelling", and saves the flag. updateViews then
     * shows the working layout, because the working id now matches.
     */
    void startTravel()
    {
        PreferenceStore.put(getActivity(), "StateWorkingOnJobId", job.id);

        JobLogEntry travelEntry = new JobLogEntry(job, "travelling", "");
        travelEntry.broadcast(getActivity());

        // Saved before updateViews, so a later refreshJob reloads the same state.
        job.hasStartedTravelling = true;
        job.save(getActivity());

        disableButton(startTravelButton, null);
        updateViews();
    }

    /**
     * At most one job is worked on at a time. Any other job marked as working is logged and set to
     * "paused" before this job becomes the working one, is set to "in_progress", and its workflow
     * is opened at its current step.
     */
    void startJob()
    {
        // If there is an existing job in progress, pause it
        final String workingJobId = PreferenceStore.get(getActivity(), "StateWorkingOnJobId", null);
        // If the old id no longer resolves to a job, the pause step is skipped, but the id is
        // still overwritten below.
        if (workingJobId != null && workingJobId.equals(job.id) == false)
        {
            Job oldWorkingJob = Job.getById(getContext(), workingJobId);
            if (oldWorkingJob != null)
            {
                // Auto-broadcast a pause entry
                JobLogEntry pauseEntry = new JobLogEntry(oldWorkingJob, "paused", "");
                pauseEntry.broadcast(getActivity());

                oldWorkingJob.setNewJobStatus(getContext(), "paused");
            }
        }

        PreferenceStore.put(getActivity(), "StateWorkingOnJobId", job.id);

        // Broadcast a continue/start entry
        JobLogEntry inProgressEntry = new JobLogEntry(job, "in_progress", "");
        inProgressEntry.broadcast(getActivity());

        job.setNewJobStatus(getContext(), "in_progress");

        // The navigator is built from this job and shows whatever step the workflow is on.
        final WorkflowValueStepNavigator navigator = new WorkflowValueStepNavigator(getActivity(), job, null, 0, 0);
        navigator.showCurrentStep();
    }

    void pauseJob()
    {
        stopJob(true);
    }

    /**
     * Needs an attached activity, both to rebuild the options menu for the new job and for
     * updateViews to fill the views.
     */
    public void setJob(Job job) {
        this.job = job;

        getActivity().invalidateOptionsMenu();

        updateViews();
    }
}
