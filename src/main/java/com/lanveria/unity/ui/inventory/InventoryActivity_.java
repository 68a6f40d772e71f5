/*
 * Wires InventoryActivity to its layout, intent extras and menu, and moves its work onto the right
 * threads. onCreate swaps in this class's view notifier, reads the jobId extra, runs the parent
 * onCreate, restores the notifier and only then sets the content view. That content view call
 * triggers onViewChanged, which binds the view fields, the list click handler and the toolbar.
 * loadItems runs the parent's loading on a background executor, while setListLoading, showItems
 * and updateProgressDialog post the parent's versions to the UI thread. As a result the item
 * search stays off the UI thread and view changes stay on it. InventoryIntentBuilder starts the
 * screen with an optional jobId extra.
 */
package com.lanveria.unity.ui.inventory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class InventoryActivity_ extends InventoryActivity implements HasViews, OnViewChangedListener {
    /**
     * Notifier that calls onViewChanged each time a setContentView overload runs.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public InventoryActivity_() {
        super();
        new HashMap();
    }

    private void initInjection(Bundle savedInstanceState) {
        // Registers this as the listener on the notifier that onCreate swapped in.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.readJobIdExtra();
    }

    private void readJobIdExtra() {
        Bundle extras = this.getIntent().getExtras();
        // Only overwrites jobId when the key is present, so a later intent without the key keeps
        // the previous job.
        if(extras != null && extras.containsKey("jobId")) {
            this.jobId = extras.getString("jobId");
        }

    }

    public static InventoryActivity_.InventoryIntentBuilder intentBuilder(Context context) {
        return new InventoryActivity_.InventoryIntentBuilder(context);
    }

    @Override
    public void loadItems(final boolean animate, final boolean showLoading) {
        // Runs the parent loadItems off the UI thread. Its view updates come back through the
        // UI-thread overrides below.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    InventoryActivity_.super.loadItems(animate, showLoading);
                    return;
                } catch (Throwable throwable) {
                    // Failures go to the default uncaught-exception handler instead of being lost
                    // on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    void showItems() {
        // Posted to the UI thread with no delay because it touches views and is reached from the
        // background load.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InventoryActivity_.super.showItems();
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view fields are still null while the parent onCreate runs, because they are only
        // bound after setContentView below.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Triggers onViewChanged, so the view fields are set before onResume calls loadItems.
        this.setContentView(R.layout.activity_inventory);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to one action, and unknown ids go to the parent.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.closeActivity();
            return true;
        }
        if (itemId == R.id.search) {
            this.startSearch();
            return true;
        }
        if (itemId == R.id.cancelSearch) {
            this.clearSearch();
            return true;
        }
        if (itemId == R.id.downloadNewInventory) {
            this.startInventoryDownload();
            return true;
        }
        if (itemId == R.id.addInventoryItem) {
            this.openAddItem();
            return true;
        }
        if (itemId == R.id.sortByName) {
            this.sortByName();
            return true;
        }
        if (itemId == R.id.sortByCode) {
            this.sortByCode();
            return true;
        }
        if (itemId == R.id.sortByIdentifier) {
            this.sortByIdentifier();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateProgressDialog(final String message, final int max, final int progress) {
        // Posted to the UI thread so the dialog is only touched there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InventoryActivity_.super.updateProgressDialog(message, max, progress);
            }
        }, 0L);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps jobId in step with onNewIntent, which calls setIntent before handling the search.
        this.readJobIdExtra();
    }

    @Override
    void setListLoading(final boolean loading) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InventoryActivity_.super.setListLoading(loading);
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews holder) {
        // Views are bound by id. A missing view stays null, which the list check below allows.
        this.inventoryListView = (ListView)holder.internalFindViewById(R.id.inventoryListView);
        this.loadingLinearLayout = (LinearLayout)holder.internalFindViewById(R.id.loadingLinearLayout);
        this.searchHintLinearLayout = (LinearLayout)holder.internalFindViewById(R.id.searchHintLinearLayout);
        this.noResultsTextView = (TextView)holder.internalFindViewById(R.id.noResultsTextView);
        if(this.inventoryListView != null) {
            this.inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the row position, which openItem uses as an index into items.
                    InventoryActivity_.this.openItem(position);
                }
            });
        }

        // Runs after the views are bound.
        this.setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }

    public static class InventoryIntentBuilder extends ActivityIntentBuilder<InventoryIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public InventoryIntentBuilder(Context context) {
            super(context, InventoryActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the support fragment, the plain fragment or the activity, whichever is
            // available first, so the result returns there. A non-activity context falls back to
            // startActivity, where no result is delivered.
            if(this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else if(this.fragment != null) {
                this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
            } else if(this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
            } else {
                this.context.startActivity(this.intent, this.lastOptions);
            }

            return new PostActivityStarter(this.context);
        }

        public InventoryActivity_.InventoryIntentBuilder setJobId(String jobId) {
            // The key matches the one readJobIdExtra reads.
            super.extra("jobId", jobId);
            return this;
        }
    }
}
