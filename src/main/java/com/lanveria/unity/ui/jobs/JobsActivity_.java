package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import e.a.a.c.d_2;
import e.a.a.d.a_2;
import e.a.a.d.b_2;
import e.a.a.d.c_2;

import java.util.HashMap;

/**
 * Unlike the step activity, this reads no intent extras, so initInjector only calls c_2.b.
 */
public final class JobsActivity_ extends JobsActivity implements a_2, b_2 {

  private final c_2 viewInjector = new c_2();

  public JobsActivity_() {
    new HashMap<>();
  }

  private void initInjector(Bundle savedInstanceState) {
    c_2.b(this);
  }

  public static JobsActivity_.JobsActivityBuilder createIntentBuilder(Context context) {
    return new JobsActivity_.JobsActivityBuilder(context);
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned by c_2.c is handed back right after super.onCreate, bracketing only
    // initInjector and the superclass onCreate.
    c_2 previousInjectionHelper = c_2.c(viewInjector);
    initInjector(savedInstanceState);
    super.onCreate(savedInstanceState);
    c_2.c(previousInjectionHelper);
    setContentView(R.layout.activity_jobs);
  }

  /**
   * All three setContentView overloads call viewInjector.a(this) after the superclass, whichever
   * overload is used.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    viewInjector.a(this);
  }

  /**
   * Assigns no views; only the toolbar is set up.
   */
  @Override
  public void z(a_2 resolver) {
    setupToolbar();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewInjector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewInjector.a(this);
  }

  public static class JobsActivityBuilder extends e.a.a.c.a_2<JobsActivity_.JobsActivityBuilder> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment supportFragment;

    public JobsActivityBuilder(Context context) {
      super(context, JobsActivity_.class);
    }

    /**
     * Same launch order as the other builders. A context that is not an Activity gets plain
     * startActivity, with no request code and no result.
     */
    @Override
    public d_2 g(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(b, requestCode, c);
        } else {
          if (a instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }
      return new d_2(a);
    }

  }

}
