package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanveria.unity.R;

import e.a.a.d.a_2;

import java.util.HashMap;

public final class KassetTemplatesActivity_ extends KassetTemplatesActivity
    implements a_2, e.a.a.d.b_2 {

  private final e.a.a.d.c_2 onViewChangedNotifier_ = new e.a.a.d.c_2();

  public KassetTemplatesActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(onViewChangedNotifier_);
    // Extras are read before super.onCreate and the layout, so kassetGroupId and customerId are
    // set before any template row can be clicked.
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    e.a.a.d.c_2.c(previousNotifier);
    setContentView(R.layout.activity_kasset_templates);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    e.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readIntentExtras();
  }

  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("kassetGroupId")) {
        kassetGroupId = (extras_.getInt("kassetGroupId"));
      }
      if (extras_.containsKey("customerId")) {
        customerId = (extras_.getInt("customerId"));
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
  public void z(a_2 hasViews) {
    templatesListView = ((ListView) hasViews.l(R.id.kassetTemplatesListView));
    // Without this list view in the layout no click handler is attached, but the title is still
    // set.
    if (templatesListView!= null) {
      templatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          KassetTemplatesActivity_.this.openAddKassetDialog(position);
        }
      });
    }
    initTitle();
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }

  public static KassetTemplatesActivityBuilder newBuilder(Fragment fragment) {
    return new KassetTemplatesActivityBuilder(fragment);
  }

  @Override
  public void loadTemplates(final boolean refresh, final boolean populate) {
      // The parent load runs inside an a_2.b_2 task; any Throwable goes to the default uncaught
      // exception handler instead of being thrown to the caller, so callers see no error.
      e.a.a.a_2.e(new e.a.a.a_2.b_2("", 0L, "") {
    
        @Override
        public void g() {
          try {
            KassetTemplatesActivity_.super.loadTemplates(refresh, populate);
          } catch (Throwable e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
          }
        }
    
      });
  }

  @Override
  void populateList() {
      // List population is wrapped in a Runnable passed to b_2.d with 0L, apart from the load, so
      // the adapter may be set after loadTemplates returns.
      e.a.a.b_2.d("", new Runnable() {

        @Override
        public void run() {
          KassetTemplatesActivity_.super.populateList();
        }

      }, 0L);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.kasset_templates, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the download item is consumed here; every other item goes to the parent handler.
    if (item.getItemId() == R.id.downloadKassetTemplates) {
      downloadTemplates();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class KassetTemplatesActivityBuilder extends e.a.a.c.a_2<KassetTemplatesActivityBuilder> {

    private android.app.Fragment platformFragment;
    private androidx.fragment.app.Fragment supportFragment;

    public KassetTemplatesActivityBuilder(Context context) {
      super(context, KassetTemplatesActivity_.class);
    }

    public KassetTemplatesActivityBuilder(Fragment fragment) {
      // The fragment is kept so g starts the activity from it, delivering the result to that
      // fragment.
      super(fragment.n(), KassetTemplatesActivity_.class);
      supportFragment = fragment;
    }

    public KassetTemplatesActivityBuilder kassetGroupId(int kassetGroupId) {
      super.a("kassetGroupId", kassetGroupId);
      return this;
    }

    public KassetTemplatesActivityBuilder customerId(int customerId) {
      super.a("customerId", customerId);
      return this;
    }

    @Override
    public e.a.a.c.d_2 g(int requestCode) {
      // Dispatch order is support fragment, platform fragment, then an Activity context; a plain
      // Context uses startActivity, which takes no request code, so no result comes back.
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
