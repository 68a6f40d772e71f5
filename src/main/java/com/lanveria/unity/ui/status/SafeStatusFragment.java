package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Wraps LoginFragment so that submitting goes through e.a.a.a_2, and keeps the inflated root view
 * for id lookups.
 */
public final class SafeStatusFragment extends LoginFragment implements e.a.a.d.a_2 {
	private final e.a.a.d.c_2 lifecycleHelper = new e.a.a.d.c_2();
	private View rootView;

	public SafeStatusFragment() {
		new HashMap<>();
	}

	@Override
	public void K0(View view, Bundle savedInstanceState) {
		super.K0(view, savedInstanceState);
		this.lifecycleHelper.a(this);
	}

	@Override
	public <T extends View> T l(int id) {
		// Before q0 has run, or after t0 has cleared the root, there is no view, so every lookup
		// returns null.
		if ((rootView == null)) {
			return null;
		}

		return rootView.findViewById(id);
	}

	@Override
	public void m0(Bundle savedInstanceState) {
		// The helper is current only while super.m0 runs; the previous one is put back afterwards.
		e.a.a.d.c_2 previous = e.a.a.d.c_2.c(this.lifecycleHelper);
		injectArguments(savedInstanceState);
		super.m0(savedInstanceState);
		e.a.a.d.c_2.c(previous);
	}
	
	@Override
	public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.q0(inflater, container, savedInstanceState);
		return rootView;
	}

	private void injectArguments(Bundle savedInstanceState) {
	}

	@Override
	public void submitSafely(final String username, final String password) {
		e.a.a.a_2.e(new e.a.a.a_2.b_2("", 0L, "")   {
			@Override
			public void g() {
				try {

					SafeStatusFragment.super.submitSafely(username, password);
				} catch (Throwable e) {
					// Any failure goes to the default uncaught handler on whichever thread runs
					// g().
					Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
					handler.uncaughtException(Thread.currentThread(), e);
				}

			}

		});
	}
	
	@Override
	public void t0() {
		super.t0();
		rootView = null;
	}

}
