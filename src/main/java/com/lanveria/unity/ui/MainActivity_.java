/*
 * Subclass of MainActivity that installs its own view-change notifier while MainActivity.onCreate
 * runs and fires it from every setContentView overload. restoreState registers nothing, so this
 * class adds no listener of its own to that notifier.
 */
package com.lanveria.unity.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class MainActivity_ extends MainActivity implements HasViews {
	private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
	{
		new HashMap<Class<?>, Object>();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate so the setContentView call inside MainActivity.onCreate
		// fires viewInjector.
		final OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier
				.replaceNotifier(viewInjector);
		restoreState(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Restores whichever notifier was installed before, leaving global state as it was found.
		OnViewChangedNotifier.replaceNotifier(previousViewInjector);
	}

	private void restoreState(Bundle bundle_) {
	}

	@Override
	public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
		viewInjector.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
		viewInjector.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
        super.setContentView(view);
		viewInjector.notifyViewChanged(this);
	}
}
