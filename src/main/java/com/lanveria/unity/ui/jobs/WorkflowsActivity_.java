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

import e.a.a.c.d_2;
import e.a.a.d.a_2;
import e.a.a.d.b_2;
import e.a.a.d.c_2;

import java.util.HashMap;

/**
 * Sends several WorkflowsActivity methods through e.a.a.a_2.e or e.a.a.b_2.d instead of calling
 * them directly, and binds views after each setContentView.
 */
public final class WorkflowsActivity_ extends WorkflowsActivity implements a_2, b_2 {

  private final c_2 viewInjector = new c_2();

  public WorkflowsActivity_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    c_2.b(this);
  }

  public static WorkflowsActivity_.WorkflowsActivityBuilder createIntentBuilder(Context context) {
    return new WorkflowsActivity_.WorkflowsActivityBuilder(context);
  }

  /**
   * Any Throwable from the superclass call goes to the default uncaught-exception handler rather
   * than out of g(). The base method's call to onJobCreateResult reaches the override below, which
   * goes through e.a.a.b_2.d.
   */
  @Override
  void createJobFromWorkflow(final Workflow workflow) {
    e.a.a.a_2.e((new e.a.a.a_2.b_2("", 0, "") {

      @Override
      public void g() {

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
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.onJobCreateResult(success);
      }
    }, 0);
  }

  /**
   * The load itself stays inside this g(). The base method's showLoading and populateList calls
   * reach the overrides below, which use e.a.a.b_2.d.
   */
  @Override
  void loadWorkflows(final boolean forceRefresh, final boolean reloadView) {
    e.a.a.a_2.e((new e.a.a.a_2.b_2("", 0, "") {

      @Override
      public void g() {

        try {
          WorkflowsActivity_.super.loadWorkflows(forceRefresh, reloadView);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }));
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }

  @Override
  void populateList() {
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.populateList();
      }
    }, 0);
  }

  @Override
  void showLoading(final boolean showLoader) {
    e.a.a.b_2.d("", new Runnable() {

      @Override
      public void run() {
        WorkflowsActivity_.super.showLoading(showLoader);
      }
    }, 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The c_2.c swap brackets only initInjector and the superclass onCreate; the layout is set
    // afterwards.
    c_2 previousInjectionHelper = c_2.c(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    c_2.c(previousInjectionHelper);
    setContentView(R.layout.activity_workflows);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu_) {
    // The workflows menu is inflated before the superclass adds its own items.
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
    viewInjector.a(this);
  }

  @Override
  public void z(a_2 resolver) {
    // l is findViewById, so activity_workflows must already be set. The click position indexes
    // workflows in onWorkflowClicked, the same list the adapter shows.
    this.workflowsListView = (ListView) resolver.l(R.id.workflowsListView);
    this.loadingLayout = (LinearLayout) resolver.l(R.id.loadingLinearLayout);
    if (workflowsListView!= null) {
      workflowsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<? > parent, View view, int position, long id) {
          WorkflowsActivity_.this.onWorkflowClicked(position);
        }
      }
      );
    }
    setupToolbar();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewInjector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewInjector.a(this);
  }

  public static class WorkflowsActivityBuilder extends e.a.a.c.a_2<WorkflowsActivity_.WorkflowsActivityBuilder> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment supportFragment;

    public WorkflowsActivityBuilder(Context context) {
      super(context, WorkflowsActivity_.class);
    }

    /**
     * Same launch order as the other builders. A context that is not an Activity gets plain
     * startActivity, with no result returned.
     */
    @Override
    public d_2 g(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(b, requestCode, c);
        } else {
          if (a instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }
      return new d_2(a);
    }

  }

}
