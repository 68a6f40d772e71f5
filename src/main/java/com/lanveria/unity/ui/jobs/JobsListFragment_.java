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

import e.a.a.d.a_2;
import e.a.a.d.b_2;
import e.a.a.d.c_2;

import java.util.HashMap;

/**
 * Views are looked up in rootView, which is non-null only between onCreateView and t0.
 */
public final class JobsListFragment_ extends JobsFragment implements a_2, b_2 {

  private View rootView;

  private final c_2 viewInjector = new c_2();

  public JobsListFragment_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    c_2.b(this);
  }

  /**
   * Returns true for the listed menu ids. Any other id goes to the superclass A0.
   */
  @Override
  public boolean A0(MenuItem item) {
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
    return super.A0(item);
  }

  @Override
  void dismissProgress() {
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.dismissProgress();
      }
    }, 0);
  }

  @Override
  public void openAttachment(final Attachment attachment) {
    // Any Throwable from the superclass call goes to the current thread's default
    // uncaught-exception handler instead of propagating out of g().
    e.a.a.a_2.e((new e.a.a.a_2.b_2("", 0, "") {

      @Override
      public void g() {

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
    super.onViewCreated(view, savedInstanceState);
    viewInjector.a(this);
  }

  /**
   * Throwables are forwarded the same way as in openAttachment.
   */
  @Override
  void reloadJobs(final boolean fromLoadJobs, final boolean forceRefresh) {
    e.a.a.a_2.e((new e.a.a.a_2.b_2("", 0, "") {

      @Override
      public void g() {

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
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.rebuildList();
      }
    }, 0);
  }

  @Override
  void showProgress() {
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.showProgress();
      }
    }, 0);
  }

  @Override
  void setEmptyState(final boolean empty) {
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        JobsListFragment_.super.setEmptyState(empty);
      }
    }, 0);
  }

  /**
   * Returns null before onCreateView and after t0, so callers must handle a missing view.
   */
  @Override
  public <T extends View> T l(int id) {
    if (rootView!= null) {
      return rootView.findViewById(id);
    }
    return null;
  }

  @Override
  public void m0(Bundle savedInstanceState) {
    c_2 previousInjectionHelper = c_2.c(viewInjector);
    initInjector(savedInstanceState);
    super.m0(savedInstanceState);
    c_2.c(previousInjectionHelper);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The superclass view takes precedence. fragment_jobs_list is inflated only when the
    // superclass returns null, with attachToRoot false because the fragment manager adds the view
    // to the container.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_jobs_list, container, false);
    }
    return rootView;
  }

  @Override
  public void t0() {
    // Clears the view references after super.t0, so l returns null and the old listView and
    // emptyStateLayout are not reused.
    super.t0();
    rootView = null;
    listView = null;
    emptyStateLayout = null;
  }

  @Override
  public void z(a_2 resolver) {
    this.listView = (ListView) resolver.l(R.id.jobsListView);
    this.emptyStateLayout = (LinearLayout) resolver.l(R.id.loadingLinearLayout);
    // Only the adapter position reaches onJobClicked; the row view and id are ignored.
    if (listView!= null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<? > parent, View view, int position, long id) {
          JobsListFragment_.this.onJobClicked(position);
        }
      }
      );
    }
  }

}
