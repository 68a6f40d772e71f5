/*
 * Wires JobInventoryActivity into the AndroidAnnotations runtime. It copies the jobId extra from
 * the intent, inflates the layout, binds the list and loading views, and connects list clicks and
 * menu items to the parent's actions. It also overrides loadItems to run on a background thread,
 * and showItems and setLoading to run on the UI thread. As a result, a load queries off the main
 * thread while every view change stays on it. The nested builder creates the intent that opens
 * this screen.
 */
package com.lanveria.unity.ui.inventory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.PostActivityStarter;

import java.util.HashMap;

public final class JobInventoryActivity_
    extends JobInventoryActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Collects the listeners registered during onCreate and calls them when setContentView
     * replaces the content, which leads to onViewChanged below.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier viewHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    public JobInventoryActivity_() {
        new HashMap<>();
    }

    private void initFromBundle(Bundle savedInstanceState) {
        // Registers with whichever notifier is current; onCreate has made viewHelper current
        // before this runs.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing extras bundle or missing key leaves jobId unchanged, which is null on a fresh
     * activity.
     */
    private void readExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("jobId")) {
                this.jobId = extras_.getString("jobId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper returned by replaceNotifier is restored once super.onCreate has run. The swap therefore
        // covers only initFromBundle and the parent's onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousHelper = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(viewHelper);
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Every setContentView overload below calls viewHelper.notifyViewChanged after the content is set.
        setContentView(com.lanveria.unity.R.layout.activity_job_inventory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent's result is still returned, so the parent can add its own entries to the same
        // menu.
        getMenuInflater().inflate(com.lanveria.unity.R.menu.job_inventory, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // addItem comes from the job_inventory menu inflated above, and home is the action
            // bar's up button.
            case com.lanveria.unity.R.id.addItem:
                startAddItem();
                return true;
            case android.R.id.home:
                closeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callers set the job with withJobId on the returned builder before starting it.
     */
    public static JobInventoryActivity_.JobInventoryIntentBuilder intentBuilder(Context context) {
        return new JobInventoryActivity_.JobInventoryIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Keeps jobId in step with the newest intent. The list is not reloaded here, only on the
        // next onResume.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews view) {
        // internalFindViewById calls findViewById on this activity, so these fields are null if the layout lacks the
        // ids.
        this.inventoryListView = ((ListView) view.internalFindViewById(com.lanveria.unity.R.id.inventoryListView));
        this.loadingLinearLayout = ((LinearLayout) view.internalFindViewById(com.lanveria.unity.R.id.loadingLinearLayout));
        {
            // The null check covers a layout without the list id; in that case no click listener
            // is set.
            AdapterView<?> view_ = ((AdapterView<?> ) this.inventoryListView);
            if (view_!= null) {
                view_.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JobInventoryActivity_.this.openItem(position);
                    }

                });
            }
        }
        // setupTitle runs only after the views are bound, and again on every content change.
        setupTitle();
    }

    @Override
    public void loadItems(final boolean forceReload, final boolean showLoading) {
        // The inherited loadItems runs inside execute() of the task handed to BackgroundExecutor, not inline. Because
        // showItems and setLoading are overridden below, its calls to them also go through those
        // Runnables.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {


            // Runs on a worker thread supplied by BackgroundExecutor.
            public void execute() {
                try {
                    // JobInventoryActivity_.super calls the parent's body directly. Calling
                    // loadItems here would only queue yet another task.
                    JobInventoryActivity_.super.loadItems(forceReload, showLoading);
                } catch (Throwable e) {
                    // Anything thrown during the load is handed to the process's default uncaught
                    // handler instead of ending silently on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void showItems() {
        // The inherited showItems runs from a Runnable passed to runTask rather than inline.
        org.androidannotations.api.UiThreadExecutor
            .runTask("", new Runnable() {


            @Override
            public void run() {
                // Building the adapter here keeps the view change on the UI thread even when the
                // load ran in the background.
                JobInventoryActivity_.super.showItems();
            }

        }
, 0);
    }

    @Override
    void setLoading(final boolean loading) {
        org.androidannotations.api.UiThreadExecutor
            .runTask("", new Runnable() {


            @Override
            public void run() {
                // The final parameter lets the Runnable read the flag after this method has
                // returned.
                JobInventoryActivity_.super.setLoading(loading);
            }

        }
, 0);
    }

    /**
     * Builds the intent for this activity; withJobId stores the id under "jobId", the key that
     * readExtras reads.
     */
    @SuppressWarnings("unchecked")
    public static class JobInventoryIntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<JobInventoryActivity_.JobInventoryIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public JobInventoryIntentBuilder(Context context) {
            super(context, JobInventoryActivity_.class);
        }

        public JobInventoryActivity_.JobInventoryIntentBuilder withJobId(String jobId) {
            return super.extra("jobId", jobId);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The caller is chosen in order: support fragment, then platform fragment, then the
            // context as an Activity. A context that is not an Activity can only start the screen
            // without a result, so requestCode goes unused in that branch.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
