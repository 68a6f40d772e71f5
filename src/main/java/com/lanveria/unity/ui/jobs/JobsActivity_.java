/*
 * Adds view binding and launching to JobsActivity: onCreate swaps in its own
 * OnViewChangedNotifier, registers the activity as a listener, runs the superclass onCreate,
 * restores the previous notifier and then sets activity_jobs. Setting the layout fires
 * onViewChanged, which only sets up the toolbar, and JobsActivityBuilder starts this class with or
 * without a request code.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Unlike the step activity, this reads no intent extras, so initInjector only calls OnViewChangedNotifier.registerOnViewChangedListener.
 */
public final class JobsActivity_ extends JobsActivity implements HasViews, OnViewChangedListener {

  /**
   * Holds the listener registered in initInjector; notifyViewChanged on it is what runs
   * onViewChanged.
   */
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public JobsActivity_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  public static JobsActivity_.JobsActivityBuilder createIntentBuilder(Context context) {
    return new JobsActivity_.JobsActivityBuilder(context);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Looks views up in the activity's current layout; a missing id gives null.
    return findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned by OnViewChangedNotifier.replaceNotifier is handed back right after super.onCreate, bracketing only
    // initInjector and the superclass onCreate.
    OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
    // Setting the layout after the previous notifier is restored still reaches onViewChanged,
    // because the setContentView overrides notify viewInjector directly.
    setContentView(R.layout.activity_jobs);
  }

  /**
   * All three setContentView overloads call viewInjector.notifyViewChanged(this) after the superclass, whichever
   * overload is used.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    viewInjector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews resolver) {
    // Runs after each setContentView, so the title and drawer are set up again whenever the layout
    // changes.
    setupToolbar();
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
   * Builds the Intent that launches JobsActivity_; it defines no extra setters of its own.
   */
  public static class JobsActivityBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<JobsActivity_.JobsActivityBuilder> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment supportFragment;

    public JobsActivityBuilder(Context context) {
      super(context, JobsActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Launch target order is support fragment, then framework fragment, then the Activity
      // context; a plain Context uses startActivity, which drops requestCode, so no result is
      // delivered.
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
