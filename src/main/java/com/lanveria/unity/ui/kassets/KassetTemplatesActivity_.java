/*
 * Connects KassetTemplatesActivity to intent extras, its list view, the options menu and threads.
 * onCreate reads kassetGroupId and customerId, then sets activity_kasset_templates. The resulting
 * view change wires item clicks to the add dialog and sets the title. loadTemplates runs on a
 * background executor, while populateList is handed to the UI thread executor, so a reload reads
 * templates off the main thread and binds the adapter on the UI thread. The menu offers a template
 * download, and KassetTemplatesActivityBuilder starts the activity from a fragment.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import org.androidannotations.api.view.HasViews;

import java.util.HashMap;

public final class KassetTemplatesActivity_ extends KassetTemplatesActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener {

  private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

  public KassetTemplatesActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_kasset_templates);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Extras are read before super.onCreate, so kassetGroupId and customerId are set before any
    // dialog can open.
    readIntentExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Only keys present in the new intent overwrite the fields.
    readIntentExtras();
  }

  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    // Without extras both ids keep their default of 0.
    if (extras_!= null) {
      if (extras_.containsKey("kassetGroupId")) {
        kassetGroupId = (extras_.getInt("kassetGroupId"));
      }
      if (extras_.containsKey("customerId")) {
        customerId = (extras_.getInt("customerId"));
      }
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    templatesListView = ((ListView) hasViews.internalFindViewById(R.id.kassetTemplatesListView));
    // Clicks are wired only if the layout has the list; the title is set either way.
    if (templatesListView!= null) {
      templatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // position indexes the templates list the adapter was given.
          KassetTemplatesActivity_.this.openAddKassetDialog(position);
        }
      });
    }
    initTitle();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  public static KassetTemplatesActivityBuilder newBuilder(Fragment fragment) {
    return new KassetTemplatesActivityBuilder(fragment);
  }

  @Override
  public void loadTemplates(final boolean refresh, final boolean populate) {
      // The parent load runs inside a BackgroundExecutor task; any Throwable goes to the default uncaught
      // exception handler instead of being thrown to the caller, so callers see no error.
      org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
    
        @Override
        public void execute() {
          try {
            // With populate set, the parent calls populateList, which this class hands to the UI
            // thread, so the adapter is not touched from this background thread. The templates
            // field is assigned on this thread and read later on the UI thread.
            KassetTemplatesActivity_.super.loadTemplates(refresh, populate);
          } catch (Throwable e) {
            // The throwable goes to the default uncaught exception handler instead of propagating
            // to the executor.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
          }
        }
    
      });
  }

  @Override
  void populateList() {
      // List population is wrapped in a Runnable passed to UiThreadExecutor.runTask with 0L, apart from the load, so
      // the adapter may be set after loadTemplates returns.
      org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

        @Override
        public void run() {
          KassetTemplatesActivity_.super.populateList();
        }

      }, 0L);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The kasset_templates menu holds the downloadKassetTemplates item handled below.
    getMenuInflater().inflate(R.menu.kasset_templates, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.downloadKassetTemplates) {
      // Starts KassetTemplateDownloader. The list refreshes when the templates-changed broadcast
      // arrives, if the activity is registered for it.
      downloadTemplates();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class KassetTemplatesActivityBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<KassetTemplatesActivityBuilder> {

    private android.app.Fragment platformFragment;
    private androidx.fragment.app.Fragment supportFragment;

    public KassetTemplatesActivityBuilder(Context context) {
      super(context, KassetTemplatesActivity_.class);
    }

    public KassetTemplatesActivityBuilder(Fragment fragment) {
      // The fragment is kept so startForResult starts the activity from it, delivering the result to that
      // fragment.
      super(fragment.getActivity(), KassetTemplatesActivity_.class);
      supportFragment = fragment;
    }

    /**
     * Each setter stores one extra under the key readIntentExtras reads and returns the builder
     * for chaining.
     */
    public KassetTemplatesActivityBuilder kassetGroupId(int kassetGroupId) {
      super.extra("kassetGroupId", kassetGroupId);
      return this;
    }

    public KassetTemplatesActivityBuilder customerId(int customerId) {
      super.extra("customerId", customerId);
      return this;
    }

    @Override
    public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
      if (supportFragment != null) {
        // The fragment branch passes no options bundle, unlike the branches below.
        supportFragment.startActivityForResult(intent, requestCode);
      } else if (platformFragment!= null) {
        platformFragment.startActivityForResult(intent, requestCode, lastOptions);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        // Without a fragment or an Activity context, the request code is dropped and no result is
        // delivered.
        context.startActivity(intent, lastOptions);
      }
      return new org.androidannotations.api.builder.PostActivityStarter(context);
    }

  }

}
