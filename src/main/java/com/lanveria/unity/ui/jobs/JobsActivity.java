/*
 * Hosts the jobs list and job detail fragments under the navigation drawer. A search intent
 * delivered to the running activity becomes a query on the list fragment, and each resume asks the
 * detail fragment, if present, to reload its job.
 */
package com.lanveria.unity.ui.jobs;

import android.app.SearchManager;
import android.content.Intent;

import com.lanveria.unity.R;
import com.lanveria.unity.ui.util.NavDrawerActivity;

public class JobsActivity extends NavDrawerActivity {

    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            JobsFragment fragment = (JobsFragment) getSupportFragmentManager().findFragmentById(R.id.jobsListFragment);
            fragment.onSearchQueryChanged(intent.getStringExtra(SearchManager.QUERY));
            invalidateOptionsMenu();
        }
    }

    void setupToolbar() {
        setTitle(R.string.nav_jobs);
        setupDrawer(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so later getIntent calls see the search intent rather than the
        // launch intent.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        JobDetailBaseFragment fragment = (JobDetailBaseFragment) getSupportFragmentManager().findFragmentById(R.id.jobDetailFragment);
        if (fragment != null) {
            fragment.refreshJob();
        }
    }
}
