/*
 * Subclass of SignupFragment that sends each sign-up through a BackgroundExecutor task and keeps
 * the inflated root view so HasViews id lookups can work. During onCreate its own
 * OnViewChangedNotifier is made current, and onViewCreated notifies it once the view exists.
 * rootView is set in onCreateView and cleared in onDestroyView, so lookups only find views between
 * those two calls.
 */
package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SafeSignupFragment extends SignupFragment implements HasViews {
	/**
	 * Made current only for the length of onCreate, then told of the view in onViewCreated.
	 */
	private final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
	private View rootView;

	public SafeSignupFragment() {
		new HashMap<>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.lifecycleHelper.notifyViewChanged(this);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Before onCreateView or after onDestroyView there is no root, so every lookup gives null.
		if ((rootView == null)) {
			return null;
		}

		return rootView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate is also where SignupFragment calls submitSignup, so that call happens while
		// this helper is current.
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.lifecycleHelper);
		injectArguments(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Putting the previous notifier back limits the swap to this one creation.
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

	public void submitSignup(final String name, final String company, final String phone, final String email, final String password, final String passwordConfirm) {
		// SignupFragment.onCreate calls submitSignup, so the sign-up started at creation also runs
		// through BackgroundExecutor.execute instead of directly.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")   {
			@Override
			public void execute() {
				try{

					// SafeSignupFragment.super reaches SignupFragment's version, which calls the
					// controller directly; calling submitSignup on this would only queue another
					// task.
					SafeSignupFragment.super.submitSignup(name, company, phone, email, password, passwordConfirm);
				}
				catch (Throwable e)
				{
					// Failures go to the default uncaught handler on whichever thread runs execute().
					Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
					handler.uncaughtException(Thread.currentThread(), e);
				}

			}

		});
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so later lookups return null instead of reaching a destroyed view hierarchy.
		rootView = null;
	}

}
