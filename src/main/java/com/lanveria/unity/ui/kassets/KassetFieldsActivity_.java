package com.lanveria.unity.ui.kassets;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.unity.R;

import e.a.a.d.a_2;

import java.util.HashMap;

public final class KassetFieldsActivity_ extends KassetFieldsActivity
    implements a_2, e.a.a.d.b_2 {

  private final e.a.a.d.c_2 onViewChangedNotifier_ = new e.a.a.d.c_2();

  public KassetFieldsActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value from c_2.c is handed back to c_2.c once super.onCreate returns, so this class's
    // notifier is swapped in only around injection and the parent onCreate.
    e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(onViewChangedNotifier_);
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    e.a.a.d.c_2.c(previousNotifier);
    setContentView(R.layout.activity_kasset_fields);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    e.a.a.d.c_2.b(this);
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
    // Home is consumed here and closes the activity; every other item falls through to the parent
    // handler.
    switch (item.getItemId()) {
      case android.R.id.home:
        closeActivity();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void z(a_2 hasViews) {
    setUpTitle();
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }
}
