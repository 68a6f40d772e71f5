/*
 * Subclass of XKassetsActivity that supplies intent extras, view binding, menu handling and
 * threading. onCreate reads the extras through injectExtras_ before super.onCreate, then sets the
 * layout. That triggers onViewChanged, which binds the list and the loading panel, attaches the
 * row click handler and runs handleAutoAdd. loadKassets is moved onto a BackgroundExecutor task,
 * while showLoading and updateKassetList are posted to the UI thread, so the base loading code can
 * touch views while running in the background. The nested builder writes the same extra keys that
 * readIntentExtras reads.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import org.androidannotations.api.view.HasViews;

import java.util.HashMap;

public final class XKassetsActivity_
    extends XKassetsActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

    public XKassetsActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the listener registration in injectExtras_
        // attaches to it; the previous notifier is restored after super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectExtras_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_x_kassets);
    }

    private void injectExtras_(Bundle extras) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate and before the layout is set, so handleAutoAdd and
        // loadKassets already see jobId, caseId and the filters.
        readIntentExtras();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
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
        kassetsListView = ((ListView) hasViews.internalFindViewById(R.id.kassetsListView));
        loadingLinearLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.loadingLinearLayout));
        AdapterView view = kassetsListView;
        if (view!= null) {
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position indexes the currently loaded job or case list.
                    XKassetsActivity_.this.showEditKassetDialog(position);
                }

            }
            );
        }
        // Runs on every view change, so each setContentView call can open the group picker again
        // when an auto-add group is set.
        handleAutoAdd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.x_kassets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                close();
                return true;
            case R.id.addItem:
                openKassetGroup();
                return true;
            case R.id.scanKassetQrCode:
                startBarcodeScan();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadKassets(final boolean reload, final boolean showLoading) {
        org.androidannotations.api.BackgroundExecutor.Task task_ = new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The base implementation runs on the background thread. Its calls to
                    // showLoading and updateKassetList reach the overrides below, which move them
                    // back to the UI thread.
                    XKassetsActivity_.super.loadKassets(reload, showLoading);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught-exception handler instead of
                    // ending silently inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        };
        org.androidannotations.api.BackgroundExecutor.execute(task_);
    }

    @Override
    void showLoading(final boolean loading) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Views can only be changed on the UI thread, so the base visibility toggle runs
                // there.
                XKassetsActivity_.super.showLoading(loading);
            }

        }, 0L);
    }

    @Override
    void updateKassetList() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The adapter is built and set on the UI thread from the lists that the background
                // load filled.
                XKassetsActivity_.super.updateKassetList();
            }

        }, 0L);
    }

    public static XKassetsIntentBuilder createIntentBuilder(Context context) {
        return new XKassetsIntentBuilder(context);
    }

    public static XKassetsIntentBuilder createFragmentIntentBuilder(Fragment fragment) {
        return new XKassetsIntentBuilder(fragment);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A newly set intent re-reads extras. Keys absent from it leave jobId, caseId and the
        // auto-add fields unchanged, while the three filters keep their current values as
        // defaults.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // With no extras at all, every field keeps its declared default.
        if (extras == null) {
            return ;
        }
        if (extras.containsKey("jobId")) {
            jobId = extras.getString("jobId");
        }
        if (extras.containsKey("caseId")) {
            caseId = extras.getString("caseId");
        }
        if (extras.containsKey("autoAddFromKassetGroupId")) {
            autoAddFromKassetGroupId = extras.getInt("autoAddFromKassetGroupId");
        }
        if (extras.containsKey("autoAddKassetId")) {
            autoAddKassetId = extras.getInt("autoAddKassetId");
        }
        if (extras.containsKey("onlineSearch")) {
            onlineSearch = extras.getBoolean("onlineSearch");
        }
        // Example: without statusFilter or jobStepFilter extras, statusFilter stays 0 and
        // jobStepFilter stays -1, so no case filtering happens.
        includeSubAssets = extras.getBoolean("includeSubAssets", includeSubAssets);
        statusFilter = extras.getInt("statusFilter", statusFilter);
        jobStepFilter = extras.getInt("jobStepFilter", jobStepFilter);
    }

    public static class XKassetsIntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<XKassetsActivity_.XKassetsIntentBuilder>
    {

        private android.app.Fragment fragment;
        private Fragment supportFragment;

        public XKassetsIntentBuilder(Context context) {
            super(context, XKassetsActivity_.class);
        }

        /**
         * The support fragment is kept so startForResult starts the activity from it and the result returns to
         * that fragment.
         */
        public XKassetsIntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), XKassetsActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes priority, so the result is delivered to that fragment.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // A non-activity context cannot receive results, so the code falls back to
                    // startActivity and the request code is dropped.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the exact key readIntentExtras looks up; changing a
         * key on one side breaks the other.
         */
        public XKassetsActivity_.XKassetsIntentBuilder setAutoAddFromKassetGroupId(int autoAddFromKassetGroupId) {
            super.extra("autoAddFromKassetGroupId", autoAddFromKassetGroupId);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder setAutoAddKassetId(int autoAddKassetId) {
            super.extra("autoAddKassetId", autoAddKassetId);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder setCaseId(String caseId) {
            super.extra("caseId", caseId);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder setJobId(String jobId) {
            super.extra("jobId", jobId);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder setOnlineSearch(boolean onlineSearch) {
            super.extra("onlineSearch", onlineSearch);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder includeSubAssets(boolean includeSubAssets) {
            super.extra("includeSubAssets", includeSubAssets);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder statusFilter(int statusFilter) {
            super.extra("statusFilter", statusFilter);
            return this;
        }

        public XKassetsActivity_.XKassetsIntentBuilder jobStepFilter(int jobStepFilter) {
            super.extra("jobStepFilter", jobStepFilter);
            return this;
        }

    }

}
