/*
 * Shows groups and items in two tabs and handles picking an item for a caller. The fields are
 * filled before onCreate, from intent extras in KassetGroupActivity_. setUpViewPager builds the
 * pager, whose adapter gives each tab fragment the add-to settings and keeps a reference to it.
 * setParentId and navigateUp change the shown group and call refreshFragments, which loads the
 * group and reloads the fragments it has. onKassetSelected hands the chosen id to the static
 * callback, to an edit dialog for a job, or back as an activity result.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

import org.slf4j.LoggerFactory;

public class KassetGroupActivity extends NavDrawerReceiverActivity {
    /**
     * -1 means no parent group; refreshFragments loads a group only when this is not -1.
     */
    int parentId = -1;
    int assetId = -1;
    boolean addToMode;
    boolean performSearchMode;
    boolean onlineSearch;
    String addToCaseId;
    String addToJobId;
    String searchIdentifier;
    /**
     * Set by a workflow's asset selection: the banner text, whether the working job's primary
     * asset is left out of the list, and the customer whose assets are listed (0 lists all).
     */
    String prompt;
    boolean excludePrimaryKasset;
    int customerId;
    /**
     * Static, so it is shared across instances and outlives any one activity. runCallback clears
     * it after one use, and while it is set onKassetSelected skips both the job dialog and the
     * activity result.
     */
    public static BaseFunction callback;
    
    ViewPager viewPager;
    
    TabLayout tabLayout;

    LinearLayout addingToLayout;

    TextView addingToTextView;
    
    private KassetGroupPagerAdapter pagerAdapter;
    
    private KassetGroupsFragment groupsFragment;
    private KassetListBaseFragment kassetsFragment;
    
    /**
     * Cached group for parentId. It stays null until refreshFragments loads it, and setParentId
     * resets it so the next refresh fetches the new parent.
     */
    private KassetGroup group;
    
    void setUpViewPager() {
        setSupportProgressBarIndeterminateVisibility(false);
        
        pagerAdapter = new KassetGroupPagerAdapter(getSupportFragmentManager(), this);
        
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        
        // The pager may not have created its fragments yet; in that case only the group is loaded
        // here.
        refreshFragments();
        
        if(performSearchMode) {
            // Search mode opens on position 1, the item list tab.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {

    }
    
    void updateAddingToBanner() {
        if(addToMode) {
            addingToLayout.setVisibility(View.VISIBLE);
            
            // A case id wins over a job id; with neither set, the prompt is shown if there is one.
            if(addToCaseId != null) {
                addingToTextView.setText(R.string.kassets_adding_to_case);
            } else if(addToJobId != null) {
                addingToTextView.setText(R.string.kassets_adding_to_job);
            } else if(prompt != null) {
                addingToTextView.setText(prompt);
            }
        } else {
            addingToLayout.setVisibility(View.GONE);
        }
    }
    
    private class KassetGroupPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        
        /**
         * Order must match the positions built in getItem: 0 is groups, 1 is kassets, and getCount returns 2 to
         * match this array's length.
         */
        private String[] titles = {
                getString(R.string.kasset_groups),
                getString(R.string.kassets)
        };
        private KassetGroupActivity activity;

        public KassetGroupPagerAdapter(FragmentManager fm, KassetGroupActivity activity) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            
            if(position == 0) {
                // Each call replaces the stored reference, so refreshFragments acts on the
                // fragment most recently created for each position.
                groupsFragment = new KassetGroupsListFragment();
                fragment = groupsFragment;
            } else {
                kassetsFragment = new KassetListFragment();
                fragment = kassetsFragment;
            }
            
            // Both positions get the same three add-to arguments; a null job or case id is stored
            // as a null value.
            Bundle b = new Bundle();
            b.putBoolean("add_to_mode", addToMode);
            b.putString("add_to_job_id", addToJobId);
            b.putString("add_to_case_id", addToCaseId);
            
            fragment.setArguments(b);
            
            return fragment;
        }
        
    }
    
    void navigateUp() {
        // With no loaded group, such as at the top level, or in search mode, up closes the
        // activity instead of moving up a level.
        if(group == null || performSearchMode) {
            finish();
        }
        else if(group.parentId != null && !group.parentId.equals("")) {
            setParentId(Integer.parseInt(group.parentId));
        } else {
            setParentId(-1);
        }
    }
    
    public void setParentId(int parentId) {
        this.parentId = parentId;
        this.group = null;
        refreshFragments();
    }
    
    /**
     * A pending callback wins. Next, a job id opens EditKassetDialogFragment with JobKasset as
     * x_type, and the activity stays open. Otherwise the id is returned under
     * EXTRA_SELECTED_KASSET and the activity finishes.
     */
    public void onKassetSelected(String id) {
        if(callback != null) {
            runCallback(id);
        } else {
            if(addToJobId != null) {
                Bundle b = new Bundle();
                b.putString("kasset_id", id);
                b.putString("x_type", JobKasset.class.getCanonicalName());
                b.putString("job_id", addToJobId);

                Fragment f = new EditKassetDialogFragment();
                f.setArguments(b);

                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

                trans.add(f, null);
                // commitAllowingStateLoss lets the dialog be added even after state was saved; the
                // transaction can then be lost if the activity is recreated.
                trans.commitAllowingStateLoss();
            } else {
                Intent result = new Intent();
                result.putExtra("com.lanveria.unity.ui.kassets.EXTRA_SELECTED_KASSET", id);
                
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }
    
    private void runCallback(String id) {
        // An exception from the callback is recorded to Crashlytics and logged as a warning, not
        // rethrown, and the activity finishes either way.
        try {
            callback.deliverResult(id);
        } catch(Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            LoggerFactory.getLogger(KassetGroupActivity.class).warn("Error running callback function: {}", ex);
        } finally {
            // the callback is used only once
            callback = null;
        }
        
        finish();
    }
    
    public void refreshFragments() {
        // The group is fetched once per parent; setParentId clears it so a new parent is looked
        // up.
        if(group == null && parentId != -1) {
            group = KassetGroup.GetById(this, parentId);
        }
        
        if(groupsFragment != null)
            groupsFragment.reloadGroups(true);
        // In search mode the item list is not reloaded here.
        if(kassetsFragment != null && !performSearchMode)
            kassetsFragment.reloadList(true);
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The support action bar gets the same title as the window.
        getSupportActionBar().setTitle(title);
    }
    
}
