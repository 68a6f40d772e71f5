/*
 * Connects KassetGroupActivity to intent extras, layout views, the up button and a start builder.
 * onCreate reads the extras into the parent's fields before the parent onCreate runs, then sets
 * activity_kasset_group. The resulting view change finds the pager, tabs and banner views, then
 * runs setUpViewPager and updateAddingToBanner. refreshFragments is handed to the UI thread
 * executor rather than run inline. KassetGroupActivityBuilder puts into the start intent the same
 * extra keys that readIntentExtras reads.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanveria.unity.R;

import java.util.HashMap;

public final class KassetGroupActivity_ extends KassetGroupActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

  private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

  public KassetGroupActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Extras are read before super.onCreate, so flags like performSearchMode and addToMode hold
    // their intent values when setUpViewPager runs.
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout triggers onViewChanged; the view fields are null before this line.
    setContentView(R.layout.activity_kasset_group);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Each field is set only when its key is present, so keys missing from the new intent keep
    // their earlier values, and the views are not rebuilt.
    readIntentExtras();
  }

  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    // With no extras, every field keeps its default, such as parentId -1 and addToMode false.
    if (extras_!= null) {
      if (extras_.containsKey("parentId")) {
        parentId = (extras_.getInt("parentId"));
      }
      if (extras_.containsKey("assetId")) {
        assetId = (extras_.getInt("assetId"));
      }
      if (extras_.containsKey("addToMode")) {
        addToMode = (extras_.getBoolean("addToMode"));
      }
      if (extras_.containsKey("performSearchMode")) {
        performSearchMode = (extras_.getBoolean("performSearchMode"));
      }
      if (extras_.containsKey("onlineSearch")) {
        onlineSearch = (extras_.getBoolean("onlineSearch"));
      }
      if (extras_.containsKey("addToCaseId")) {
        addToCaseId = (extras_.getString("addToCaseId"));
      }
      if (extras_.containsKey("addToJobId")) {
        addToJobId = (extras_.getString("addToJobId"));
      }
      if (extras_.containsKey("searchIdentifier")) {
        searchIdentifier = (extras_.getString("searchIdentifier"));
      }
      if (extras_.containsKey("prompt")) {
        prompt = (extras_.getString("prompt"));
      }
      if (extras_.containsKey("excludePrimaryKasset")) {
        excludePrimaryKasset = (extras_.getBoolean("excludePrimaryKasset"));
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
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up goes through navigateUp, which may move to the parent group instead of finishing.
        navigateUp();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
    viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewPager));
    tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
    addingToLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.addingToLinearLayout));
    addingToTextView = ((TextView) hasViews.internalFindViewById(R.id.addingToTextView));
    // The views are assigned first because setUpViewPager and updateAddingToBanner use them
    // directly.
    setUpViewPager();
    updateAddingToBanner();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  public static KassetGroupActivityBuilder newBuilder(Context context) {
    return new KassetGroupActivityBuilder(context);
  }

  @Override
  public void refreshFragments() {
      // The parent work is wrapped in a Runnable passed to UiThreadExecutor.runTask with 0L, so callers should not
      // assume the group or lists are reloaded when this returns.
      org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

        @Override
        public void run() {
          // Calls the KassetGroupActivity version explicitly, so this override is not entered
          // again.
          KassetGroupActivity_.super.refreshFragments();
        }

      }, 0L);
  }

  public static class KassetGroupActivityBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<KassetGroupActivityBuilder> {

    private android.app.Fragment platformFragment;
    private androidx.fragment.app.Fragment supportFragment;

    public KassetGroupActivityBuilder(Context context) {
      super(context, KassetGroupActivity_.class);
    }

    /**
     * Each setter stores one extra under the key readIntentExtras looks for and returns the
     * builder for chaining.
     */
    public KassetGroupActivityBuilder parentId(int parentId) {
      super.extra("parentId", parentId);
      return this;
    }

    public KassetGroupActivityBuilder assetId(int assetId) {
      super.extra("assetId", assetId);
      return this;
    }

    public KassetGroupActivityBuilder addToMode(boolean addToMode) {
      super.extra("addToMode", addToMode);
      return this;
    }

    public KassetGroupActivityBuilder performSearchMode(boolean performSearchMode) {
      super.extra("performSearchMode", performSearchMode);
      return this;
    }

    public KassetGroupActivityBuilder onlineSearch(boolean onlineSearch) {
      super.extra("onlineSearch", onlineSearch);
      return this;
    }

    public KassetGroupActivityBuilder addToCaseId(String addToCaseId) {
      super.extra("addToCaseId", addToCaseId);
      return this;
    }

    public KassetGroupActivityBuilder addToJobId(String addToJobId) {
      super.extra("addToJobId", addToJobId);
      return this;
    }

    public KassetGroupActivityBuilder searchIdentifier(String searchIdentifier) {
      super.extra("searchIdentifier", searchIdentifier);
      return this;
    }

    /**
     * The prompt shows in the banner only when neither addToCaseId nor addToJobId is set and
     * addToMode is true.
     */
    public KassetGroupActivityBuilder prompt(String prompt) {
      super.extra("prompt", prompt);
      return this;
    }

    public KassetGroupActivityBuilder excludePrimaryKasset(boolean excludePrimaryKasset) {
      super.extra("excludePrimaryKasset", excludePrimaryKasset);
      return this;
    }

    public KassetGroupActivityBuilder customerId(int customerId) {
      super.extra("customerId", customerId);
      return this;
    }

    /**
     * Chooses the starter in order: support fragment, platform fragment, then an Activity context
     * with the request code. Otherwise it falls back to plain startActivity, where the request
     * code is dropped and no result comes back.
     */
    @Override
    public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else if (platformFragment!= null) {
        platformFragment.startActivityForResult(intent, requestCode, lastOptions);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new org.androidannotations.api.builder.PostActivityStarter(context);
    }

  }

}
