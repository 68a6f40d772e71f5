/*
 * Concrete screen for a case's assets. It reads the caseId extra at creation and whenever a new
 * intent is set, then sets activity_case_kassets. Each setContentView overload notifies the view
 * listener, which calls showPlaceholder. The up arrow finishes the activity, and other menu items
 * go to the parent class.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.unity.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class CaseKassetsActivity_ extends CaseKassetsActivity implements HasViews, OnViewChangedListener
{
	private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> _injectedObjects = new HashMap<>();

	@Override 
	public <T extends View> T internalFindViewById (int id)
	{
		return (T) findViewById(id);
	}

	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		// The notifier swap brackets init_ and the base onCreate so the listener registered in
		// init_ lands on this instance's notifier. The content view is set only after the swap is
		// undone.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_case_kassets);
	}

	private void init_(Bundle savedInstanceState)
	{
		readCaseIdExtra();
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	/**
	 * Runs both from init_ and from setIntent. A missing extras bundle or a missing caseId key is
	 * skipped without error.
	 */
	private void readCaseIdExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("caseId")) {
			// the value is read but not kept
			extras.getString("caseId");
		}
	}

	@Override public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		this.viewNotifier.notifyViewChanged(this);
	}

	@Override public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		viewNotifier.notifyViewChanged(this);
	}

	@Override public void setContentView(View view)
	{
		super.setContentView(view);
		viewNotifier.notifyViewChanged(this);
	}

	/**
	 * Re-reads the extras so a replacement intent is checked the same way as the launch intent.
	 */
	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		readCaseIdExtra();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				closeActivity();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	public void onViewChanged(HasViews hasViews) {
		showPlaceholder();
	}
}
