/*
 * Extends JobStepActivity with the wiring its plain methods rely on: it copies launch extras into
 * the step fields, inflates the step layout and menu, binds the title, subtitle and values views,
 * and routes toolbar items to the step actions. onCreate swaps in its own OnViewChangedNotifier so
 * initInjector can register the activity as a listener, and each setContentView overload then
 * notifies that notifier, which calls onViewChanged. bindStep and showFormulaAlert go through
 * UiThreadExecutor.runTask so the superclass versions run on the main thread.
 * JobStepActivityBuilder writes the same extra keys that readIntentExtras reads.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Job;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class JobStepActivity_ extends JobStepActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Holds the listener registered while it is the current notifier in onCreate; notifyViewChanged
   * on it is what leads to onViewChanged.
   */
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public JobStepActivity_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Extras are read before super.onCreate, so the superclass onCreate already sees jobId, job
    // and the other step fields.
    readIntentExtras();
  }

  /**
   * Copies each extra only when its key is present; a missing key leaves the field as it was. Keys
   * and fields differ in two places: position fills stepPosition and workflowValueRow fills
   * workflowValueRowId.
   */
  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    // getExtras returns null for an intent with no extras, and then no field changes.
    if (extras_!= null) {
      if (extras_.containsKey("jobId")) {
        jobId = extras_.getString("jobId");
      }
      if (extras_.containsKey("jobStepHistory")) {
        jobStepHistory = extras_.getString("jobStepHistory");
      }
      if (extras_.containsKey("position")) {
        stepPosition = extras_.getInt("position");
      }
      if (extras_.containsKey("workflowValueRow")) {
        workflowValueRowId = extras_.getInt("workflowValueRow");
      }
      if (extras_.containsKey("job")) {
        // The cast expects the job extra to hold a Job; any other Serializable throws
        // ClassCastException here.
        job = (Job) extras_.getSerializable("job");
      }
    }
  }

  public static JobStepActivity_.JobStepActivityBuilder createIntentBuilder(Context context) {
    return new JobStepActivity_.JobStepActivityBuilder(context);
  }

  @Override
  public void bindStep() {
    // Going through UiThreadExecutor.runTask lets bindStep be called from any thread while the
    // superclass bindStep runs on the main thread.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobStepActivity_.super.bindStep();
      }
    }, 0);
  }

  @Override
  public void showFormulaAlert(final String formula) {
    // formula is final so the Runnable can capture it; the alert is shown from the main thread
    // whichever thread calls this.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobStepActivity_.super.showFormulaAlert(formula);
      }
    }, 0);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null for an id absent from the current layout; the generic return is an unchecked
    // cast, so a wrong view type fails where the result is assigned.
    return findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned here is passed back to OnViewChangedNotifier.replaceNotifier after super.onCreate, so the swap covers
    // only initInjector and the superclass onCreate.
    OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
    // The layout is set only after super.onCreate returns, so internalFindViewById (findViewById) finds none of its
    // views during the superclass onCreate.
    setContentView(R.layout.activity_job_step);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu_) {
    // Inflates job_step before the superclass runs, so the superclass sees those items in menu_.
    getMenuInflater().inflate(R.menu.job_step, menu_);
    return super.onCreateOptionsMenu(menu_);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled id returns true to mark the click consumed; android.R.id.home, the toolbar's up
    // button, is routed to dismissStep.
    int id = item.getItemId();
    if (id == R.id.captureMedia) {
      openMediaCapture();
      return true;
    } else if (id == android.R.id.home) {
      dismissStep();
      return true;
    } else if (id == R.id.jobAssets) {
      openKassets();
      return true;
    } else if (id == R.id.jobAttachments) {
      openAttachments();
      return true;
    } else if (id == R.id.nextStep) {
      tryCompleteStep();
      return true;
    } else if (id == R.id.previousStep) {
      cancelStep();
      return true;
    } else if (id == R.id.failJob) {
      openNotes();
      return true;
    }
    // Ids not listed above are left to the superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after super.setContentView means the new layout is in place when onViewChanged
    // looks views up.
    viewInjector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reads extras so the step fields follow the new intent, under the same missing-key rule as
    // at creation.
    readIntentExtras();
  }

  /**
   * Views are looked up through resolver.internalFindViewById. setStepTitle runs last, after titleView and
   * stepNumberView have been assigned.
   */
  @Override
  public void onViewChanged(HasViews resolver) {
    this.titleView = (TextView) resolver.internalFindViewById(R.id.titleTextView);
    this.stepNumberView = (TextView) resolver.internalFindViewById(R.id.subtitleTextView);
    this.valuesContainer = (LinearLayout) resolver.internalFindViewById(R.id.mainLinearLayout);
    setStepTitle();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewInjector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewInjector.notifyViewChanged(this);
  }

  /**
   * Builds the launch Intent for JobStepActivity_; each setter stores one extra under the key
   * readIntentExtras expects and returns the builder for chaining.
   */
  public static class JobStepActivityBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<JobStepActivity_.JobStepActivityBuilder> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment supportFragment;

    public JobStepActivityBuilder(Context context) {
      super(context, JobStepActivity_.class);
    }

    public JobStepActivity_.JobStepActivityBuilder setJobId(String jobId) {
      super.extra("jobId", jobId);
      return this;
    }

    public JobStepActivity_.JobStepActivityBuilder setJobStepHistory(String jobStepHistory) {
      super.extra("jobStepHistory", jobStepHistory);
      return this;
    }

    public JobStepActivity_.JobStepActivityBuilder setPosition(int position) {
      super.extra("position", position);
      return this;
    }

    public JobStepActivity_.JobStepActivityBuilder setWorkflowValueRow(int workflowValueRow) {
      super.extra("workflowValueRow", workflowValueRow);
      return this;
    }

    /**
     * The launch target is chosen in this order: support fragment, framework fragment, Activity
     * context. A non-Activity context falls back to startActivity, which takes no request code, so
     * no result comes back. The support-fragment path does not pass lastOptions.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
