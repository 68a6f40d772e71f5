/*
 * Concrete cases screen. It reads kassetId, operatingMode and customerId from the intent, wires
 * the list and loading views, inflates the cases menu and routes its items. It also moves work
 * between threads: loadCases runs its query in the background, while showList and populateList are
 * posted to the UI thread. A nested builder creates launch intents carrying the same three extras.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class CasesActivity_ extends CasesActivity implements HasViews, OnViewChangedListener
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
		// init_ runs before the base onCreate while this notifier is current. The listener
		// therefore registers on this instance, and the extras are read before any base setup.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_cases);
	}

	private void init_(Bundle savedInstanceState)
	{
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		readExtras();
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

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		readExtras();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cases, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * addCase opens the add dialog with the current asset and customer ids. downloadCases deletes
	 * local cases and downloads them again, and home finishes the activity. Any other id goes to
	 * the parent class, and the parent's result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.addCase) {
			showAddCaseDialog();
		} else if (id == R.id.downloadCases) {
			redownloadCases();
		} else if (id == android.R.id.home) {
			closeActivity();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	/**
	 * Runs after setContentView. It binds the two views, makes a row tap call openCase with that
	 * row's position, then loads the asset and its cases and sets the title.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		listView = (ListView) hasViews.internalFindViewById(R.id.casesListView);
		loadingLayout = (LinearLayout) hasViews.internalFindViewById(R.id.loadingLinearLayout);
		{
			View view = this.listView;
			if (view != null) {
				if (view instanceof AdapterView) {
					((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CasesActivity_.this.openCase(position);
						}

					});
				}
			}
		}
		loadKasset();
		showTitle();
	}

	public static CasesActivity_.IntentBuilder intentBuilder(Context context) {
		return new CasesActivity_.IntentBuilder(context);
	}

	/**
	 * Only keys that are present overwrite fields. Absent ones keep their defaults (kassetId null,
	 * operatingMode -1, customerId 0), or their earlier values when called from setIntent.
	 */
	private void readExtras() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			if (extras_.containsKey("kassetId")) {
				this.kassetId = extras_.getString("kassetId");
			}
			if (extras_.containsKey("operatingMode")) {
				this.operatingMode = extras_.getInt("operatingMode");
			}
			if (extras_.containsKey("customerId")) {
				this.customerId = extras_.getInt("customerId");
			}
		}
	}
	/**
	 * Posted to the UI thread with no delay because showList changes view visibility and may be
	 * reached from a non-UI thread.
	 */
	@Override
	public void showList()
	{
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CasesActivity_.super.showList();
			}
		}, 0);
	}

	/**
	 * The query runs on a background thread. When reloadView is true, populateList then posts the
	 * adapter binding back to the UI thread. Any throwable is handed to the default
	 * uncaught-exception handler.
	 */
	@Override
	public void loadCases(final boolean forceRefresh, final boolean reloadView)
	{
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0,  "") {
			@Override
			public void execute() {
				try {
					CasesActivity_.super.loadCases(forceRefresh, reloadView);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void populateList()
	{
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CasesActivity_.super.populateList();
			}
		}, 0);
	}

	public static class IntentBuilder
	extends ActivityIntentBuilder<CasesActivity_.IntentBuilder>
	{

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;


		public IntentBuilder(Context context) {
			super(context, CasesActivity_.class);
		}


		/**
		 * Starts through the support fragment if one is set, otherwise through the platform
		 * fragment, otherwise through the context. An Activity context gets a result callback. Any
		 * other context just starts the activity, and the request code goes unused.
		 */
		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (supportFragment!= null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else {
				if (fragment!= null) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

		/**
		 * Each with-method stores one extra under the key that readExtras looks up, and returns
		 * the builder for chaining.
		 */
		public CasesActivity_.IntentBuilder withCustomerId(int customerId) {
			super.extra("customerId", customerId);
			return this;
		}
		public CasesActivity_.IntentBuilder withKassetId(String kassetId){
			super.extra("kassetId", kassetId);
			return this;
		}

		public CasesActivity_.IntentBuilder withOperatingMode(int operatingMode){
			super.extra("operatingMode", operatingMode);
			return this;
		}

	}
}
