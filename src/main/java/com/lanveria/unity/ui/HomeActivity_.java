/*
 * Subclass of HomeActivity that hooks view-change notification into the activity. During onCreate
 * it installs its own notifier, registers itself on it, runs HomeActivity.onCreate, puts the
 * previous notifier back and then sets the activity_home layout. Every setContentView overload
 * fires the notifier, and the resulting onViewChanged call runs addHomeCards, so cards are added
 * once the layout exists. A static builder creates intents that launch this class.
 */
package com.lanveria.unity.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class HomeActivity_ extends HomeActivity implements HasViews, OnViewChangedListener {
	/**
	 * Per-instance notifier; only listeners registered while it is the installed notifier are
	 * reached when it fires.
	 */
	private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
	{
		new HashMap<Class<?>, Object>();
	}

	private void restoreState(Bundle bundle_) {
		// Registration goes to whichever notifier is currently installed, so this must run after
		// replaceNotifier in onCreate to land on viewInjector.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	public static HomeActivityBuilder intent(Context context) {
		return new HomeActivityBuilder(context);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier
				.replaceNotifier(viewInjector);
		restoreState(savedInstanceState);
		super.onCreate(savedInstanceState);
		// The previous notifier is restored before the layout is set; notifyViewChanged is called
		// on the instance field, so this activity still receives it.
		OnViewChangedNotifier.replaceNotifier(previousViewInjector);
		// Setting the layout last makes addHomeCards run after HomeActivity.onCreate; any later
		// setContentView call runs it again, and the tag check there prevents duplicate cards.
		setContentView(R.layout.activity_home);
	}

	@Override
	public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
		viewInjector.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		final LinearLayout mainLinearLayout = (LinearLayout) hasViews.internalFindViewById(R.id.mainLinearLayout);
		addHomeCards();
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

	/**
	 * Builds intents aimed at HomeActivity_ rather than HomeActivity, so the notifier wiring above
	 * is part of every launch.
	 */
	public static class HomeActivityBuilder extends ActivityIntentBuilder<HomeActivityBuilder> {
		private Fragment fragment;
		private androidx.fragment.app.Fragment supportFragment;

		public HomeActivityBuilder(Context context) {
			        super(context, HomeActivity_.class);
        }

		/**
		 * Launcher is chosen in order: support fragment, platform fragment, activity context; a
		 * non-activity context can only start it without a result.
		 */
		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent, lastOptions);
				}
			}
			return new PostActivityStarter(context);
		}
	}
}
