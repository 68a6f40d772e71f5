package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Same wrapping as SafeStatusFragment, around SignupFragment's sign-up submit.
 */
public final class SafeSignupFragment extends SignupFragment implements e.a.a.d.a_2 {
	private final e.a.a.d.c_2 lifecycleHelper = new e.a.a.d.c_2();
	private View rootView;

	public SafeSignupFragment() {
		new HashMap<>();
	}

	@Override
	public void K0(View view, Bundle savedInstanceState) {
		super.K0(view, savedInstanceState);
		this.lifecycleHelper.a(this);
	}

	@Override
	public <T extends View> T l(int id) {
		if ((rootView == null)) {
			return null;
		}

		return rootView.findViewById(id);
	}

	@Override
	public void m0(Bundle savedInstanceState) {
		// super.m0 is also where SignupFragment calls submitSignup, so that call happens while
		// this helper is current.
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

	public void submitSignup(final String name, final String company, final String phone, final String email, final String password, final String passwordConfirm) {
		// SignupFragment.m0 calls submitSignup, so the sign-up started at creation also runs
		// through e.a.a.a_2 instead of directly.
		e.a.a.a_2.e(new e.a.a.a_2.b_2("", 0L, "")   {
			@Override
			public void g() {
				try{

					SafeSignupFragment.super.submitSignup(name, company, phone, email, password, passwordConfirm);
				}
				catch (Throwable e)
				{
					// Failures go to the default uncaught handler on whichever thread runs g().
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
