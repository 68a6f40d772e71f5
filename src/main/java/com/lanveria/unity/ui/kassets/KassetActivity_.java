/*
 * Concrete asset screen. It reads kassetId from the intent, wires the field list, inflates the
 * asset menu and routes its items. It splits work between threads: loadFields and updateField run
 * on a background thread, and showFields is posted to the UI thread. A field edit therefore saves,
 * queries again and rebinds without blocking the UI. A nested builder creates launch intents
 * carrying kassetId.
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
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.KassetField;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public final class KassetActivity_ extends KassetActivity implements HasViews, OnViewChangedListener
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
		// init_ runs while this notifier is current and before the base onCreate, so the listener
		// registers on this instance and kassetId is read before any view callback needs it.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_kasset);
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
		inflater.inflate(R.menu.kasset, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * cases opens the cases screen for this asset and its customer, sync downloads the asset
	 * again, and home finishes the activity. Other ids go to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.cases) {
			openCases();
		} else if (id == android.R.id.home) {
			closeActivity();
		} else if (id == R.id.sync) {
			syncKasset();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	/**
	 * Row taps pass the flat list position to openFieldEditor. loadKasset then sets the title on
	 * this thread before handing field loading to the background.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		listView = (ListView) hasViews.internalFindViewById(R.id.kassetFieldsListView);
		{
			View view = this.listView;
			if (view != null) {
				if (view instanceof AdapterView) {
					((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							KassetActivity_.this.openFieldEditor(position);
						}

					});
				}
			}
		}
		loadKasset();
	}

	public static KassetActivity_.IntentBuilder intentBuilder(Context context) {
		return new KassetActivity_.IntentBuilder(context);
	}

	/**
	 * Only a present kassetId key overwrites the field, so after setIntent with an intent lacking
	 * it the previous id stays.
	 */
	private void readExtras() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			if (extras_.containsKey("kassetId")) {
				this.kassetId = extras_.getString("kassetId");
			}
		}
	}
	/**
	 * Both the database write and the reload that follows it run on a background thread. Any
	 * throwable is passed to the default uncaught-exception handler.
	 */
	@Override
	public void updateField(final String fieldId, final String value)
	{
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0,  "") {
			@Override
			public void execute() {
				try {
					KassetActivity_.super.updateField(fieldId, value);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
	/**
	 * Posted to the UI thread because it is reached from the background loadFields task and
	 * replaces the list adapter.
	 */
	@Override
	void showFields(final HashMap<String, List<KassetField>> fieldsGroups) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				KassetActivity_.super.showFields(fieldsGroups);
			}
		}, 0);
	}
	/**
	 * Each call, whether from loadKasset, a finished sync or updateField, queues a new background
	 * task. Results reach the list only through showFields.
	 */
	@Override
	void loadFields() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0,  "") {
			@Override
			public void execute() {
				try {
					KassetActivity_.super.loadFields();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class IntentBuilder
	extends ActivityIntentBuilder<KassetActivity_.IntentBuilder>
	{

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;


		public IntentBuilder(Context context) {
			super(context, KassetActivity_.class);
		}


		/**
		 * Prefers the support fragment, then the platform fragment, then the context. Only an
		 * Activity context gets a result callback, and any other context simply starts the screen.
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
		 * Stores kassetId under the key that readExtras looks up and returns the builder for
		 * chaining.
		 */
		public KassetActivity_.IntentBuilder withKassetId(String kassetId){
			super.extra("kassetId", kassetId);
			return this;
		}

	}
}
