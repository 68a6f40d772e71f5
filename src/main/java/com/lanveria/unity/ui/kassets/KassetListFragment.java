package com.lanveria.unity.ui.kassets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import e.a.a.d.a_2;
import e.a.a.d.b_2;

import java.util.HashMap;

/**
 * Concrete list fragment: it inflates fragment_kassets_list, binds the list and loading views, and
 * maps menu items to the base class actions.
 */
public final class KassetListFragment extends KassetListBaseFragment
        implements a_2, b_2 {
    private final e.a.a.d.c_2 injectionHelper = new e.a.a.d.c_2();

    private View rootView;

    public KassetListFragment() {
        new HashMap<>();
    }

    private void injectDependencies(Bundle savedInstanceState) {
        e.a.a.d.c_2.b(this);
    }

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
        injectionHelper.a(this);
    }

    // Loads on a background thread
    @Override
    public void loadKassets(final boolean forceReload, final boolean updateList) {
        // Errors from the load go to the default uncaught exception handler instead of leaving
        // this method.
        e.a.a.a_2.e(new e.a.a.a_2.b_2("", 0L, "") {
            @Override
            public void g() {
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
        // menu change is passed to e.a.a.b_2 rather than run inline.
        e.a.a.b_2.d("", new Runnable() {
            public void run() {
                KassetListFragment.super.showCancelSearchButton();
            }
        }, 0L);
    }

    @Override
    void showList() {
        // Called from loadKassets too. The view update is passed on in the same way as the menu
        // change.
        e.a.a.b_2.d("", new Runnable() {
            public void run() {
                KassetListFragment.super.showList();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T l(int id) {
        // Returns null before the view exists or after it is destroyed, so callers must check for
        // null.
        View rootView = this.rootView;
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned here is passed back after super.onCreate, so the change lasts only
        // for this call.
        e.a.a.d.c_2 previousInjectionHelper = e.a.a.d.c_2.c(injectionHelper);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        e.a.a.d.c_2.c(previousInjectionHelper);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The layout is inflated only when the superclass supplies no view.
        if (rootView == null) {
            rootView = layoutInflater.inflate(com.lanveria.unity.R.layout.fragment_kassets_list, viewGroup, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be released, and l returns
        // null afterwards.
        rootView = null;
        listView = null;
        this.loadingLayout = null;
    }

    @Override
    public void z(a_2 hasViews) {
        listView = (ListView) hasViews.l(com.lanveria.unity.R.id.kassetsListView);
        this.loadingLayout = (LinearLayout) hasViews.l(com.lanveria.unity.R.id.loadingLinearLayout);
        // The click listener is attached only when the layout contains the list view.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    KassetListFragment.this.openKasset(position);
                }
            });
        }
        attachScrollLoader();
    }
}
