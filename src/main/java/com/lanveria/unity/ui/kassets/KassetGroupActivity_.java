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
    implements e.a.a.d.a_2, e.a.a.d.b_2 {

  private final e.a.a.d.c_2 onViewChangedNotifier_ = new e.a.a.d.c_2();

  public KassetGroupActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(onViewChangedNotifier_);
    // Extras are read before super.onCreate and before the layout is set, so parentId and the mode
    // flags hold their intent values when views are bound and the pager is built.
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    e.a.a.d.c_2.c(previousNotifier);
    setContentView(R.layout.activity_kasset_group);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    e.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading on a new intent only overwrites keys it contains; any flag or id missing from it
    // keeps the earlier value.
    readIntentExtras();
  }

  /**
   * Absent keys leave fields at their defaults, such as -1 for parentId and assetId and null for
   * the ids.
   */
  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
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
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.a(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.a(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        navigateUp();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void z(e.a.a.d.a_2 hasViews) {
    // Views must be assigned before setUpViewPager and updateAddingToBanner, which dereference
    // them.
    viewPager = ((ViewPager) hasViews.l(R.id.viewPager));
    tabLayout = ((TabLayout) hasViews.l(R.id.tabLayout));
    addingToLayout = ((LinearLayout) hasViews.l(R.id.addingToLinearLayout));
    addingToTextView = ((TextView) hasViews.l(R.id.addingToTextView));
    setUpViewPager();
    updateAddingToBanner();
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }

  public static KassetGroupActivityBuilder newBuilder(Context context) {
    return new KassetGroupActivityBuilder(context);
  }

  @Override
  public void refreshFragments() {
      // The parent work is wrapped in a Runnable passed to b_2.d with 0L, so callers should not
      // assume the group or lists are reloaded when this returns.
      e.a.a.b_2.d("", new Runnable() {

        @Override
        public void run() {
          KassetGroupActivity_.super.refreshFragments();
        }

      }, 0L);
  }

  public static class KassetGroupActivityBuilder extends e.a.a.c.a_2<KassetGroupActivityBuilder> {

    private android.app.Fragment platformFragment;
    private androidx.fragment.app.Fragment supportFragment;

    public KassetGroupActivityBuilder(Context context) {
      super(context, KassetGroupActivity_.class);
    }

    /**
     * Keys written by these setters must match the ones readIntentExtras looks for, or the value
     * is ignored on arrival.
     */
    public KassetGroupActivityBuilder parentId(int parentId) {
      super.a("parentId", parentId);
      return this;
    }

    public KassetGroupActivityBuilder assetId(int assetId) {
      super.a("assetId", assetId);
      return this;
    }

    public KassetGroupActivityBuilder addToMode(boolean addToMode) {
      super.d("addToMode", addToMode);
      return this;
    }

    public KassetGroupActivityBuilder performSearchMode(boolean performSearchMode) {
      super.d("performSearchMode", performSearchMode);
      return this;
    }

    public KassetGroupActivityBuilder onlineSearch(boolean onlineSearch) {
      super.d("onlineSearch", onlineSearch);
      return this;
    }

    public KassetGroupActivityBuilder addToCaseId(String addToCaseId) {
      super.c("addToCaseId", addToCaseId);
      return this;
    }

    public KassetGroupActivityBuilder addToJobId(String addToJobId) {
      super.c("addToJobId", addToJobId);
      return this;
    }

    public KassetGroupActivityBuilder searchIdentifier(String searchIdentifier) {
      super.c("searchIdentifier", searchIdentifier);
      return this;
    }

    @Override
    public e.a.a.c.d_2 g(int requestCode) {
      // A fragment is preferred so its own result handler gets the result; a non-Activity context
      // falls back to startActivity, where requestCode is dropped and no result returns.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else if (platformFragment!= null) {
        platformFragment.startActivityForResult(b, requestCode, c);
      } else if (a instanceof Activity) {
        ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
      } else {
        a.startActivity(b, c);
      }
      return new e.a.a.c.d_2(a);
    }

  }

}
