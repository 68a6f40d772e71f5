/*
 * Ties KassetListBaseFragment to its layout and to background and UI threads through
 * AndroidAnnotations helpers. onCreate registers this fragment with its own OnViewChangedNotifier.
 * onViewCreated triggers onViewChanged, which finds the list and loading views and attaches the
 * tap and scroll listeners. loadKassets runs the base load on BackgroundExecutor, while the
 * showList and showCancelSearchButton steps that it reaches are posted to the UI thread.
 * onOptionsItemSelected sends the four menu ids to the base class actions.
 */
package com.lanveria.unity.ui.kassets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;

import java.util.HashMap;

public final class KassetListFragment extends KassetListBaseFragment
        implements HasViews, OnViewChangedListener {
    private final org.androidannotations.api.view.OnViewChangedNotifier injectionHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    private View rootView;

    public KassetListFragment() {
        new HashMap<>();
    }

    /**
     * Registers this fragment with the notifier that onCreate has made current at that moment.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Returns true for the four handled ids so the event stops here. Any other id goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (com.lanveria.unity.R.id.searchKassets == itemId) {
            this.showSearchDialog();
            return true;
        }
        if (com.lanveria.unity.R.id.searchCancel == itemId) {
            this.resetSearch();
            return true;
        }
        if (com.lanveria.unity.R.id.addKasset == itemId) {
            this.startAddKasset();
            return true;
        }
        if (com.lanveria.unity.R.id.mobileInventory == itemId) {
            this.openMobileInventory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injectionHelper.notifyViewChanged(this);
    }

    // Loads on a background thread
    @Override
    public void loadKassets(final boolean forceReload, final boolean updateList) {
        // Queued with no delay. Any Throwable from the load goes to the default uncaught exception
        // handler instead of ending silently on the worker thread.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    KassetListFragment.super.loadKassets(forceReload, updateList);
                    return;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showCancelSearchButton() {
        // Called from loadKassets, which the comment above says runs on a background thread. The
        // menu change is passed to UiThreadExecutor rather than run inline.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                KassetListFragment.super.showCancelSearchButton();
            }
        }, 0L);
    }

    @Override
    void showList() {
        // Posted with no delay, because the adapter and views may only be touched on the UI
        // thread, and loadKassets reaches this method from a worker.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                KassetListFragment.super.showList();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. onViewChanged finds its views
        // through this lookup.
        View rootView = this.rootView;
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes injectionHelper current only while injectDependencies and the superclass onCreate
        // run, then restores the previous notifier.
        org.androidannotations.api.view.OnViewChangedNotifier previousInjectionHelper = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injectionHelper);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousInjectionHelper);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A view from the superclass is used when there is one. Otherwise fragment_kassets_list is
        // inflated without attaching it to the container.
        rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (rootView == null) {
            rootView = layoutInflater.inflate(com.lanveria.unity.R.layout.fragment_kassets_list, viewGroup, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be released, and internalFindViewById returns
        // null afterwards.
        rootView = null;
        listView = null;
        this.loadingLayout = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs each time a view is created, so the fields point at the current hierarchy. The
        // click listener is set only when the list view was found.
        listView = (ListView) hasViews.internalFindViewById(com.lanveria.unity.R.id.kassetsListView);
        this.loadingLayout = (LinearLayout) hasViews.internalFindViewById(com.lanveria.unity.R.id.loadingLinearLayout);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // The row position goes straight to openKasset, which indexes kassets with it.
                    KassetListFragment.this.openKasset(position);
                }
            });
        }
        // Sets a new scroll listener on the fresh ListView each time the view is created.
        attachScrollLoader();
    }
}
