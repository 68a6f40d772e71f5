/*
 * Subclass of FailJobActivity that reads the three failure extras, inflates the fail-job layout,
 * binds its title, subtitle, button and progress bar, and maps Up navigation to navigateUp.
 * onCreate makes this instance's notifier current while init_ registers it, so setContentView
 * afterwards triggers onViewChanged, which binds views, wires the button to submitFailure and then
 * calls configureScreen. The builder writes each extra under the key loadExtras reads back.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class FailJobActivity_ extends FailJobActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  public FailJobActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping the notifier in before init_ makes the listener registration land on this
    // activity's injector; the previous one is restored after super.onCreate, and views are bound
    // only when setContentView runs last.
    OnViewChangedNotifier previousInjector_ = OnViewChangedNotifier.replaceNotifier(injector);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjector_);
    setContentView(R.layout.activity_fail_new_job);
  }

  private void init_(final Bundle savedInstanceState) {

    OnViewChangedNotifier.registerOnViewChangedListener(this);
    loadExtras();
  }

  /**
   * Each field changes only when its key is present; without an "isNewJob" entry the flag keeps
   * its value, false on first launch.
   */
  private void loadExtras() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      return;
    }

    if (extras.containsKey("jobId")) {
      this.jobId = extras.getString("jobId");
    }
    if (extras.containsKey("failureNotes")) {
      this.failureNotes = extras.getString("failureNotes");
    }
    if (extras.containsKey("isNewJob")) {
      this.isNewJob = extras.getBoolean("isNewJob");
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-reads extras so a replacement intent updates the job id, notes and flag.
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
    this.titleView = ((TextView) finder.internalFindViewById(R.id.titleTextView));
    this.subtitleView = ((TextView) finder.internalFindViewById(R.id.subtitleTextView));
    this.failButton = ((Button) finder.internalFindViewById(R.id.failButton));
    this.progressBar = ((ProgressBar) finder.internalFindViewById(R.id.progressBar));
    // The click handler is attached only if the layout contains the fail button.
    if (failButton!= null) {
      failButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          submitFailure();
        }

      }
      );
    }
    // Called after the views are bound, so the title and drawer are set up once the layout exists.
    configureScreen();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation calls navigateUp; all other items go to the superclass.
    if (item.getItemId() == android.R.id.home) {
      navigateUp();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static FailJobActivity_.FailJobActivityBuilder getIntentBuilder(Context context) {
    return new FailJobActivity_.FailJobActivityBuilder(context);
  }

  public static class FailJobActivityBuilder
      extends ActivityIntentBuilder<FailJobActivity_.FailJobActivityBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public FailJobActivityBuilder(Context context) {
      super(context, FailJobActivity_.class);
    }

    public FailJobActivity_.FailJobActivityBuilder withJobId(String jobId) {
      super.extra("jobId", jobId);
      return this;
    }

    /**
     * Stored under "failureNotes" and copied into the job's notes only when the job is new.
     */
    public FailJobActivity_.FailJobActivityBuilder withFailureNotes(String failureNotes) {
      super.extra("failureNotes", failureNotes);
      return this;
    }

    public FailJobActivity_.FailJobActivityBuilder withIsNewJob(boolean isNewJob) {
      super.extra("isNewJob", isNewJob);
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
