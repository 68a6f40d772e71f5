package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Wraps LoginFragment so that submitting goes through BackgroundExecutor.execute, and keeps the inflated root view
 * for id lookups.
 */
public final class SafeStatusFragment extends LoginFragment implements HasViews {
	private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
	private View rootView;

	public SafeStatusFragment() {
		new HashMap<>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.lifecycleHelper.notifyViewChanged(this);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Before onCreateView has run, or after onDestroyView has cleared the root, there is no view, so every lookup
		// returns null.
		if ((rootView == null)) {
			return null;
		}

		return rootView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper is current only while super.onCreate runs; the previous one is put back afterwards.
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
		injectArguments(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previous);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	private void injectArguments(Bundle savedInstanceState) {
	}

	@Override
	public void submitLogin(final String username, final String password) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")   {
			@Override
			public void execute() {
				try {

					SafeStatusFragment.super.submitLogin(username, password);
				} catch (Throwable e) {
					// Any failure goes to the default uncaught handler on whichever thread runs
					// execute().
					Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
					handler.uncaughtException(Thread.currentThread(), e);
				}

			}

		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

}
