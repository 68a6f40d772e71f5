/*
 * Wraps JobsFragment to bind its list views, run list work on the right threads and map menu items
 * to list actions. onCreate registers the fragment with its own OnViewChangedNotifier;
 * onCreateView keeps the root view, and onViewCreated notifies so onViewChanged can find the list
 * and empty-state views inside it and attach the item click handler. reloadJobs and openAttachment
 * are sent to BackgroundExecutor, while showProgress, dismissProgress, rebuildList and
 * setEmptyState are sent to UiThreadExecutor, so they can be called from background tasks.
 * onDestroyView drops the view references.
 */
package com.lanveria.unity.ui.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Attachment;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Views are looked up in rootView, which is non-null only between onCreateView and onDestroyView.
 */
public final class JobsListFragment_ extends JobsFragment implements HasViews, OnViewChangedListener {

  private View rootView;

  private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

  public JobsListFragment_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    // Runs while viewInjector is the current notifier, so this fragment's onViewChanged is tied to
    // its own notifier.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /**
   * Returns true for the listed menu ids. Any other id goes to the superclass onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Menu ids and method names differ in two cases: sortByWorkflow runs sortByWorkflowName and
    // sortByName runs sortByCustomerName.
    int id = item.getItemId();
    if (id == R.id.search) {
      showSearchDialog();
      return true;
    } else if (id == R.id.cancelSearch) {
      resetSearch();
      return true;
    } else if (id == R.id.downloadNewJobs) {
      startJobsSync();
      return true;
    } else if (id == R.id.sortByScheduledStart) {
      sortByScheduledStart();
      return true;
    } else if (id == R.id.sortByPriority) {
      sortByPriority();
      return true;
    } else if (id == R.id.sortByWorkflow) {
      sortByWorkflowName();
      return true;
    } else if (id == R.id.sortByName) {
      sortByCustomerName();
      return true;
    } else if (id == R.id.addJob) {
      openWorkflows();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  void dismissProgress() {
    // Posts the superclass call through UiThreadExecutor.runTask so it runs on the main thread
    // even when requested from a background task.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.dismissProgress();
      }
    }, 0);
  }

  @Override
  public void openAttachment(final Attachment attachment) {
    // Any Throwable from the superclass call goes to the current thread's default
    // uncaught-exception handler instead of propagating out of execute().
    org.androidannotations.api.BackgroundExecutor.execute((new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {

        try {
          JobsListFragment_.super.openAttachment(attachment);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Notifies after the superclass has seen the view; by then onCreateView has stored rootView,
    // so lookups in onViewChanged search this fragment's layout.
    super.onViewCreated(view, savedInstanceState);
    viewInjector.notifyViewChanged(this);
  }

  @Override
  void reloadJobs(final boolean fromLoadJobs, final boolean forceRefresh) {
    // Both flags are final so the task can capture them; the superclass reloadJobs runs off the
    // main thread, and a failure reaches the default uncaught-exception handler as in
    // openAttachment.
    org.androidannotations.api.BackgroundExecutor.execute((new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {

        try {
          JobsListFragment_.super.reloadJobs(fromLoadJobs, forceRefresh);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }));
  }

  @Override
  void rebuildList() {
    // Runs the superclass rebuildList on the main thread, whichever thread asked.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.rebuildList();
      }
    }, 0);
  }

  @Override
  void showProgress() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.showProgress();
      }
    }, 0);
  }

  @Override
  void setEmptyState(final boolean empty) {
    // empty is captured as final; the superclass call runs on the main thread.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.setEmptyState(empty);
      }
    }, 0);
  }

  /**
   * Returns null before onCreateView and after onDestroyView, so callers must handle a missing view.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    if (rootView!= null) {
      return rootView.findViewById(id);
    }
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier swap covers only initInjector and super.onCreate; the previous notifier is put
    // back right after.
    OnViewChangedNotifier previousInjectionHelper = OnViewChangedNotifier.replaceNotifier(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A root view from the superclass is kept; only when it returns null is fragment_jobs_list
    // inflated, with attachToRoot false so the framework attaches it later.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_jobs_list, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Clears the view references after super.onDestroyView, so internalFindViewById returns null and the old listView and
    // emptyStateLayout are not reused.
    super.onDestroyView();
    rootView = null;
    listView = null;
    emptyStateLayout = null;
  }

  @Override
  public void onViewChanged(HasViews resolver) {
    // Either view is null if the layout lacks its id; the click listener is attached only when
    // listView was found.
    this.listView = (ListView) resolver.internalFindViewById(R.id.jobsListView);
    this.emptyStateLayout = (LinearLayout) resolver.internalFindViewById(R.id.loadingLinearLayout);
    if (listView!= null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<? > parent, View view, int position, long id) {
          // The adapter position is passed straight to onJobClicked; the row id argument is
          // ignored.
          JobsListFragment_.this.onJobClicked(position);
        }
      }
      );
    }
  }

}
