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

import e.a.a.c.d_2;

import java.util.HashMap;

/**
 * Subclass that binds the views, the jobId extra and the menu actions for JobInventoryActivity.
 * Start it through intentBuilder so jobId is present.
 */
public final class JobInventoryActivity_
    extends JobInventoryActivity
    implements e.a.a.d.a_2, e.a.a.d.b_2
{

    private final e.a.a.d.c_2 viewHelper = new e.a.a.d.c_2();

    public JobInventoryActivity_() {
        new HashMap<>();
    }

    private void initFromBundle(Bundle savedInstanceState) {
        e.a.a.d.c_2.b(this);
        readExtras();
    }

    /**
     * Only a present "jobId" key overwrites jobId. When the key is missing, the previous value is
     * kept.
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
    public <T extends View> T l(int viewId) {
        return findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper returned by c is restored once super.onCreate has run. The swap therefore
        // covers only initFromBundle and the parent's onCreate.
        e.a.a.d.c_2 previousHelper = e.a.a.d.c_2.c(viewHelper);
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        e.a.a.d.c_2.c(previousHelper);
        // Every setContentView overload below calls viewHelper.a after the content is set.
        setContentView(com.lanveria.unity.R.layout.activity_job_inventory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.lanveria.unity.R.menu.job_inventory, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // addItem opens the add screen for this job, and home closes the activity. Other items
            // go to the parent.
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

    public static JobInventoryActivity_.JobInventoryIntentBuilder intentBuilder(Context context) {
        return new JobInventoryActivity_.JobInventoryIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.a(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading extras keeps jobId in step with a replaced intent. The next onResume then
        // reloads for that job.
        readExtras();
    }

    @Override
    public void z(e.a.a.d.a_2 view) {
        // l calls findViewById on this activity, so these fields are null if the layout lacks the
        // ids.
        this.inventoryListView = ((ListView) view.l(com.lanveria.unity.R.id.inventoryListView));
        this.loadingLinearLayout = ((LinearLayout) view.l(com.lanveria.unity.R.id.loadingLinearLayout));
        {
            AdapterView<?> view_ = ((AdapterView<?> ) this.inventoryListView);
            // The item-click listener is attached only when the list view was found.
            if (view_!= null) {
                view_.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JobInventoryActivity_.this.openItem(position);
                    }

                });
            }
        }
        // setupTitle runs after the view fields are assigned.
        setupTitle();
    }

    @Override
    public void loadItems(final boolean forceReload, final boolean showLoading) {
        // The inherited loadItems runs inside g() of the object handed to e, not inline. Because
        // showItems and setLoading are overridden below, its calls to them also go through those
        // Runnables.
        e.a.a.a_2.e(new e.a.a.a_2.b_2("", 0, "") {


            public void g() {
                try {
                    JobInventoryActivity_.super.loadItems(forceReload, showLoading);
                } catch (Throwable e) {
                    // Any Throwable from loading goes to the default uncaught-exception handler
                    // instead of reaching the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void showItems() {
        // The inherited showItems runs from a Runnable passed to d rather than inline.
        e.a.a.b_2
            .d("", new Runnable() {


            @Override
            public void run() {
                JobInventoryActivity_.super.showItems();
            }

        }
, 0);
    }

    @Override
    void setLoading(final boolean loading) {
        e.a.a.b_2
            .d("", new Runnable() {


            @Override
            public void run() {
                JobInventoryActivity_.super.setLoading(loading);
            }

        }
, 0);
    }

    /**
     * Puts jobId into the "jobId" extra that readExtras looks for.
     */
    @SuppressWarnings("unchecked")
    public static class JobInventoryIntentBuilder
        extends e.a.a.c.a_2<JobInventoryActivity_.JobInventoryIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public JobInventoryIntentBuilder(Context context) {
            super(context, JobInventoryActivity_.class);
        }

        public JobInventoryActivity_.JobInventoryIntentBuilder withJobId(String jobId) {
            return super.c("jobId", jobId);
        }

        @Override
        public d_2 g(int requestCode) {
            // The launcher is chosen in order: support fragment, framework fragment, Activity,
            // then plain Context.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(b, requestCode);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(b, requestCode, c);
                } else {
                    if (a instanceof Activity) {
                        Activity activity = ((Activity) a);
                        ActivityCompat.startActivityForResult(activity, b, requestCode, c);
                    } else {
                        // A non-Activity context cannot return a result, so requestCode is ignored
                        // here.
                        a.startActivity(b, c);
                    }
                }
            }
            return new d_2(a);
        }

    }

}
