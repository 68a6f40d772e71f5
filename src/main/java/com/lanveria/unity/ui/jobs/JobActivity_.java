/*
 * Subclass of JobActivity that reads the job id from the launch intent, inflates the job layout
 * and then configures the toolbar. onCreate makes this instance's notifier current while init_
 * registers it, so the setContentView call at the end triggers onViewChanged. No views are bound
 * here; the layout's detail fragment is found later in onResume. The builder stores the job id
 * under the key loadExtras reads.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class JobActivity_ extends JobActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  public JobActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier swap must surround init_ so the registration attaches to this activity; it is
    // restored after super.onCreate, and setContentView then fires onViewChanged.
    OnViewChangedNotifier previousInjector_ = OnViewChangedNotifier.replaceNotifier(injector);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector_);
    setContentView(R.layout.activity_job);
  }

  private void init_(final Bundle savedInstanceState) {

    loadExtras();
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /**
   * jobId changes only when the key is present, so it stays null if the intent has no job id.
   */
  private void loadExtras() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      return;
    }

    if (extras.containsKey("jobId")) {
      this.jobId = extras.getString("jobId");
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // A replacement intent re-reads the job id; the next onResume then shows that job.
    super.setIntent(newIntent);
    loadExtras();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(android.view.View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // Runs once the layout is set, so the drawer can find its views.
    configureToolbar();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  public static JobActivityBuilder getIntentBuilder(Context context) {
    return new JobActivityBuilder(context);
  }

  public static class JobActivityBuilder
      extends ActivityIntentBuilder<JobActivityBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public JobActivityBuilder(Context context) {
      super(context, JobActivity_.class);
    }

    public JobActivityBuilder withJobId(String jobId) {
      super.extra("jobId", jobId);
      return this;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
