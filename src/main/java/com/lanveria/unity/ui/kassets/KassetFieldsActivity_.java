/*
 * Connects KassetFieldsActivity to its layout and options menu. onCreate registers this activity
 * as a view-change listener and runs the parent onCreate, then sets the activity_kasset_fields
 * layout. Each setContentView overload notifies the listener, so onViewChanged runs setUpTitle
 * once content is in place. The home item closes the activity through closeActivity, and other
 * items go to the parent handler.
 */
package com.lanveria.unity.ui.kassets;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.unity.R;

import org.androidannotations.api.view.HasViews;

import java.util.HashMap;

public final class KassetFieldsActivity_ extends KassetFieldsActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener {

  private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

  public KassetFieldsActivity_() {
    new HashMap<>();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value from replaceNotifier is handed back to replaceNotifier once super.onCreate returns, so this class's
    // notifier is swapped in only around injection and the parent onCreate.
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    injectDependencies(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set after the previous notifier is restored. The notification still reaches
    // this activity, because setContentView calls onViewChangedNotifier_ directly, and that
    // notifier holds the listener registered in injectDependencies.
    setContentView(R.layout.activity_kasset_fields);
  }

  private void injectDependencies(Bundle savedInstanceState) {
    // The static registration adds this listener to whichever notifier replaceNotifier last
    // installed. It must run inside the swap in onCreate, or it would land on another notifier.
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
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
        closeActivity();
        // Returning true marks the up press as handled, so the parent does not act on it too.
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    setUpTitle();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }
}
