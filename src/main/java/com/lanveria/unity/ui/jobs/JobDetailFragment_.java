/*
 * Adds view lookup, click wiring, menu dispatch and thread dispatch to JobDetailBaseFragment. The
 * view is created in onCreateView, using the parent's view if it returns one and otherwise
 * inflating fragment_job_detail. onViewCreated then notifies onViewChanged, which fills every view
 * field, attaches the button listeners and ends with setupMap. onDestroyView nulls all those
 * fields. showRoute runs on a background thread, while onDirectionsLoaded and updateViews are
 * posted to the UI thread.
 */
package com.lanveria.unity.ui.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import com.lanveria.unity.R;
import com.lanveria.unity.directions.model.Route;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.List;

public final class JobDetailFragment_ extends JobDetailBaseFragment
    implements HasViews, OnViewChangedListener {

  /**
   * Root of the current view hierarchy; internalFindViewById searches under it, and it is null
   * before onCreateView and after onDestroyView.
   */
  private View rootView;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public JobDetailFragment_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this fragment's notifier for the duration of onCreate so init_ registers the
    // fragment with it, then restores the previous one.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A non-null view from the parent takes precedence; otherwise the layout is inflated without
    // attaching, because the fragment manager adds the returned view to the container itself.
    View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
    if (fragmentView == null) {
      fragmentView = inflater.inflate(R.layout.fragment_job_detail, container, false);
    }
    this.rootView = fragmentView;
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Notifies only after the parent's onViewCreated, so binding happens once rootView is set and
    // the parent has finished its own setup.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id_ = item.getItemId();
    // Edit, inventory and attachments items are consumed here; any other id goes to the parent.
    if (id_ == R.id.editJob) {
      editJob();
      return true;
    }
    if (id_ == R.id.jobInventory) {
      openKassets();
      return true;
    }
    if (id_ == R.id.jobAttachments) {
      openAttachments();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroyView() {
    // Drops every bound view after the hierarchy is destroyed; code that touches these fields
    // before the next onViewChanged sees null.
    super.onDestroyView();
    rootView = null;
    durationText = null;
    customerNameText = null;
    subtitleText = null;
    scheduleText = null;
    distanceText = null;
    notesText = null;
    directionsText = null;
    addressText = null;
    accessNotesText = null;
    priorityIcon = null;
    extraWebView = null;
    rejectButton = null;
    continueButton = null;
    call1Button = null;
    email1Button = null;
    call2Button = null;
    email2Button = null;
    directionsButton = null;
    startTravelButton = null;
    calloutButton = null;
    durationLayout = null;
    accessNotesLayout = null;
    workingLayout = null;
    jobContentLayout = null;
    calloutLayout = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    View view_ = rootView;
    // Returns null instead of throwing when there is no root view, for example after
    // onDestroyView.
    return ((T) ((view_ == null)?null: view_.findViewById(id)));
  }

  @Override
  void showRoute(final LatLng start, final LatLng end) {
    // Returns at once; the parent's showRoute runs on a background thread, and any Throwable goes
    // to the default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          JobDetailFragment_.super.showRoute(start, end);
        } catch (Throwable exception) {
          Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
          handler.uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void onDirectionsLoaded(final List<Route> routes) {
    // Posts the parent's handler to the UI thread, so the route list may be delivered from any
    // thread.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobDetailFragment_.super.onDirectionsLoaded(routes);
      }

    }
    , 0);

  }

  @Override
  void updateViews() {
    // Same UI-thread posting, so view updates may be requested from a background thread.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobDetailFragment_.super.updateViews();
      }

    }
    , 0);

  }

  @Override
  public void onViewChanged(HasViews provider) {
    // These untyped lookups rely on the generic return type being inferred from each field's
    // declared type.
    durationText = provider.internalFindViewById(R.id.durationTextView);
    customerNameText = provider.internalFindViewById(R.id.titleTextView);
    subtitleText = provider.internalFindViewById(R.id.subtitleTextView);
    scheduleText = provider.internalFindViewById(R.id.dateTimeTextView);
    distanceText = provider.internalFindViewById(R.id.distanceTextView);
    notesText = provider.internalFindViewById(R.id.notesTextView);
    directionsText = provider.internalFindViewById(R.id.mapTitleTextView);
    addressText = provider.internalFindViewById(R.id.mapSubtitleTextView);
    accessNotesText = provider.internalFindViewById(R.id.accessNotesTextView);
    priorityIcon = provider.internalFindViewById(R.id.priorityImageView);
    extraWebView = ((WebView) provider.internalFindViewById(R.id.webView));
    rejectButton = ((Button) provider.internalFindViewById(R.id.rejectButton));
    continueButton = ((Button) provider.internalFindViewById(R.id.startContinueButton));
    call1Button = ((Button) provider.internalFindViewById(R.id.callFirstButton));
    email1Button = ((Button) provider.internalFindViewById(R.id.emailFirstButton));
    call2Button = ((Button) provider.internalFindViewById(R.id.callSecondButton));
    email2Button = ((Button) provider.internalFindViewById(R.id.emailSecondButton));
    directionsButton = ((Button) provider.internalFindViewById(R.id.navigateToJobButton));
    startTravelButton = ((Button) provider.internalFindViewById(R.id.markTravellingButton));
    calloutButton = ((Button) provider.internalFindViewById(R.id.calloutButton));
    durationLayout = ((RelativeLayout) provider.internalFindViewById(R.id.leftRelativeLayout));
    accessNotesLayout = ((LinearLayout) provider.internalFindViewById(R.id.accessNotesLinearLayout));
    workingLayout = ((LinearLayout) provider.internalFindViewById(R.id.jobWorkingOnLinearLayout));
    jobContentLayout = ((LinearLayout) provider.internalFindViewById(R.id.jobLinearLayout));
    calloutLayout = ((LinearLayout) provider.internalFindViewById(R.id.jobCalloutLinearLayout));
    // The stop-working button is not stored in a field; only its click listener is attached.
    View view_ = provider.internalFindViewById(R.id.stopWorkingOnJobButton);
    if (view_!= null) {
      view_.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          pauseJob();
        }

      }
      );
    }
    // Each listener is guarded because a view missing from the layout is returned as null.
    if (rejectButton != null) {
      rejectButton .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          onRejectClicked();
        }

      }
      );
    }
    if (continueButton != null) {
      continueButton .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          startJob();
        }

      }
      );
    }
    if (startTravelButton != null) {
      startTravelButton .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          startTravel();
        }

      }
      );
    }
    if (directionsButton != null) {
      directionsButton .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          openMapsApp();
        }

      }
      );
    }
    if (email1Button != null) {
      email1Button .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          emailContact1();
        }

      }
      );
    }
    if (email2Button != null) {
      email2Button .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          emailContact2();
        }

      }
      );
    }
    if (call1Button != null) {
      call1Button .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          callContact1();
        }

      }
      );
    }
    if (call2Button != null) {
      call2Button .setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          callContact2();
        }

      }
      );
    }
    // Called last, after every field is bound and every listener is set.
    setupMap();
  }

}
