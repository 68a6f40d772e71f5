/*
 * Supplies the threading, view binding, menu and launch builder that WorkflowsActivity relies on.
 * Loading and job creation run as background tasks, while showLoading, populateList and
 * onJobCreateResult are posted to the main thread, so the superclass bodies can call them from the
 * background and their view work still lands on the main thread. onCreate swaps in this class's
 * OnViewChangedNotifier for initInjector and super.onCreate, then sets activity_workflows, whose
 * setContentView fires onViewChanged to bind the list and loading views, hook item clicks and set
 * up the toolbar.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Workflow;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Sends several WorkflowsActivity methods through BackgroundExecutor.execute or UiThreadExecutor.runTask instead of calling
 * them directly, and binds views after each setContentView.
 */
public final class WorkflowsActivity_ extends WorkflowsActivity implements HasViews, OnViewChangedListener {

  /**
   * Each setContentView overload notifies it after the superclass call.
   */
  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public WorkflowsActivity_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  public static WorkflowsActivity_.WorkflowsActivityBuilder createIntentBuilder(Context context) {
    return new WorkflowsActivity_.WorkflowsActivityBuilder(context);
  }

  /**
   * Any Throwable from the superclass call goes to the default uncaught-exception handler rather
   * than out of execute(). The base method's call to onJobCreateResult reaches the override below, which
   * goes through UiThreadExecutor.runTask.
   */
  @Override
  void createJobFromWorkflow(final Workflow workflow) {
    // Moves the whole superclass body, including Workflow.createJob and the activity starts, onto
    // a background task, so onWorkflowClicked returns right after the progress dialog is shown.
    org.androidannotations.api.BackgroundExecutor.execute((new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {

        try {
          WorkflowsActivity_.super.createJobFromWorkflow(workflow);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }));
  }

  @Override
  void onJobCreateResult(final boolean success) {
    // Posting keeps the Toast and the fragment transaction on the main thread even though
    // createJobFromWorkflow runs in the background.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.onJobCreateResult(success);
      }
    }, 0);
  }

  /**
   * The load itself stays inside this execute(). The base method's showLoading and populateList calls
   * reach the overrides below, which use UiThreadExecutor.runTask.
   */
  @Override
  void loadWorkflows(final boolean forceRefresh, final boolean reloadView) {
    // Example: onResume calls refreshWorkflows(true), which reaches here; the background task runs
    // Workflow.getAll, and the showLoading(true), showLoading(false) and populateList calls it
    // makes are each posted to the main thread in that order.
    org.androidannotations.api.BackgroundExecutor.execute((new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {

        try {
          WorkflowsActivity_.super.loadWorkflows(forceRefresh, reloadView);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }));
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Searches the activity's current layout and returns null for an id it lacks.
    return findViewById(id);
  }

  @Override
  void populateList() {
    // populateList reads workflows, which the background load assigns before this call, so the
    // posted task sees the new list.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.populateList();
      }
    }, 0);
  }

  @Override
  void showLoading(final boolean showLoader) {
    // Sent to the main thread because it changes view visibility, which the background load must
    // not do itself.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.showLoading(showLoader);
      }
    }, 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The OnViewChangedNotifier.replaceNotifier swap brackets only initInjector and the superclass onCreate; the layout is set
    // afterwards.
    OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
    setContentView(R.layout.activity_workflows);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu_) {
    // Adds the workflows menu before the superclass builds its own items.
    getMenuInflater().inflate(R.menu.workflows, menu_);
    return super.onCreateOptionsMenu(menu_);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only downloadWorkflows is handled here; other ids go to the superclass.
    if (id == R.id.downloadWorkflows) {
      downloadWorkflows();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after the layout is set is what binds the views; without it workflowsListView
    // stays null.
    viewInjector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews resolver) {
    // internalFindViewById is findViewById, so activity_workflows must already be set. The click position indexes
    // workflows in onWorkflowClicked, the same list the adapter shows.
    this.workflowsListView = (ListView) resolver.internalFindViewById(R.id.workflowsListView);
    this.loadingLayout = (LinearLayout) resolver.internalFindViewById(R.id.loadingLinearLayout);
    if (workflowsListView!= null) {
      workflowsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<? > parent, View view, int position, long id) {
          WorkflowsActivity_.this.onWorkflowClicked(position);
        }
      }
      );
    }
    // setupToolbar runs after the views are bound, on every layout change.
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
   * Launches WorkflowsActivity_ and defines no extra setters of its own.
   */
  public static class WorkflowsActivityBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<WorkflowsActivity_.WorkflowsActivityBuilder> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment supportFragment;

    public WorkflowsActivityBuilder(Context context) {
      super(context, WorkflowsActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Same order as the other builders: support fragment, framework fragment, then context; only
      // a fragment or an Activity context gets requestCode back in a result.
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
