/*
 * Adds view binding, intent handling and thread dispatch to JobAttachmentsActivity: onCreate reads
 * the "jobId" extra before the parent's onCreate, then sets the layout, which triggers
 * onViewChanged to bind the list and loading views and wire row taps. Four UI methods are posted
 * to the UI thread, while openAttachment and loadAttachments run on a background executor. The
 * nested builder creates launch intents whose "jobId" extra is the one read here.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class JobAttachmentsActivity_ extends JobAttachmentsActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Holds the listeners registered during onCreate; each setContentView override calls
   * notifyViewChanged on it, which in turn calls onViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public JobAttachmentsActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this notifier the static current one, so the registration in init_ lands here; the old
    // one is restored after super.onCreate so later registrations do not.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate so jobId is already set when the parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set after the notifier swap is undone; the override below still notifies this
    // activity, which binds the views.
    setContentView(R.layout.activity_job_attachments);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readJobIdExtra();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // All three setContentView overloads notify, so views are rebound whenever content is
    // replaced.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up/home button closes through closeButton and is consumed; every other item goes to
      // the parent.
      case android.R.id.home:
        closeButton();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onViewChanged(HasViews provider) {
    attachmentList = ((ListView) provider.internalFindViewById(R.id.attachmentsListView));
    loadingLayout = ((LinearLayout) provider.internalFindViewById(R.id.loadingLinearLayout));
    // findViewById returns null when the layout lacks the id, so the listener is only attached
    // when the list exists.
    if (attachmentList != null) {
      attachmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The tapped row's position is passed on and handled on a background thread, because
          // openAttachment is overridden below.
          openAttachment(position);
        }
      });
    }
    // This runs on every view change, so each setContentView call sets the title and drawer again.
    configureActionBar();
  }

  /**
   * If the intent has no extras or no "jobId" key, jobId keeps its previous value.
   */
  private void readJobIdExtra() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("jobId")) {
        jobId = extras_.getString("jobId");
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Rereads the extra so jobId follows whichever intent is set last.
    super.setIntent(newIntent);
    readJobIdExtra();
  }

  public static JobAttachmentsIntentBuilder intentFor(Context context) {
    return new JobAttachmentsIntentBuilder(context);
  }

  public static JobAttachmentsIntentBuilder intentFor(Fragment fragment) {
    return new JobAttachmentsIntentBuilder(fragment);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast; a wrong view type fails with ClassCastException where the result is
    // assigned.
    return ((T) findViewById(id));
  }

  @Override
  void dismissProgress() {
    // Posts the parent's call to the UI thread with no delay, so this and the next three methods
    // may be called from any thread, including the background tasks below.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobAttachmentsActivity_.super.dismissProgress();
      }

    }
    , 0);

  }

  @Override
  void showProgress() {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobAttachmentsActivity_.super.showProgress();
      }

    }
    , 0);

  }

  @Override
  void setLoading(final boolean busy) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobAttachmentsActivity_.super.setLoading(busy);
      }

    }
    , 0);

  }

  @Override
  void populateList() {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobAttachmentsActivity_.super.populateList();
      }

    }
    , 0);

  }

  @Override
  public void openAttachment(final int count) {
    // Returns at once; the parent's method runs on a background thread, and any Throwable is
    // handed to the default uncaught exception handler instead of being lost in the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          JobAttachmentsActivity_.super.openAttachment(count);
        } catch (Throwable exception) {
          Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
          handler.uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void loadAttachments(final boolean show, final boolean useAnimation) {
    // Same background dispatch as openAttachment, with both flags captured as finals for the task.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          JobAttachmentsActivity_.super.loadAttachments(show, useAnimation);
        } catch (Throwable exception) {
          Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
          handler.uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  /**
   * Builds launch intents for this activity; withJobId fills the extra that readJobIdExtra reads.
   */
  public static class JobAttachmentsIntentBuilder
      extends ActivityIntentBuilder<JobAttachmentsIntentBuilder> {

    private android.app.Fragment platformFragment;
    private Fragment supportFragment;

    public JobAttachmentsIntentBuilder(Context context) {
      super(context, JobAttachmentsActivity_.class);
    }

    public JobAttachmentsIntentBuilder(Fragment fragment) {
      // The fragment's activity serves as context, and the fragment is kept so startForResult
      // sends the result back to the fragment.
      super(fragment.getActivity(), JobAttachmentsActivity_.class);
      supportFragment = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Launch target order: support fragment, then platform fragment, then an Activity context; a
      // plain Context starts the activity without a result, so requestCode is ignored.
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(this.intent, requestCode);
      } else {
        if (platformFragment!= null) {
          platformFragment.startActivityForResult(this.intent, requestCode, lastOptions);
        } else {
          if ((context instanceof Activity)) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, this.intent, requestCode, lastOptions);
          } else {
            context.startActivity(this.intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public JobAttachmentsIntentBuilder withJobId(String jobId) {
      // Uses the same "jobId" key that readJobIdExtra checks.
      super.extra("jobId", jobId);
      return this;
    }

  }

}
