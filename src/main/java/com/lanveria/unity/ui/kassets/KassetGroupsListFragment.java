/*
 * Adds androidannotations view injection and thread hopping to KassetGroupsFragment. loadGroups
 * runs on the BackgroundExecutor, and showGroups is posted to the UI thread, so database reads
 * happen off the main thread and list binding happens on it. onCreate temporarily installs this
 * fragment's notifier so that the listener registration lands on it. onViewCreated then fires the
 * notifier, and onViewChanged finds the list and attaches the click handler. onDestroyView clears
 * the view fields, which showGroups checks.
 */
package com.lanveria.unity.ui.kassets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanveria.unity.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class KassetGroupsListFragment extends KassetGroupsFragment implements HasViews, OnViewChangedListener {

public KassetGroupsListFragment() {
	new HashMap<>();
}

@Override
public boolean onOptionsItemSelected(MenuItem item){
	// Both menu entries are handled here and report the event as consumed. Anything else goes to
	// the superclass.
	if (item.getItemId() == R.id.downloadKassetGroups) {
		downloadKassetData();
		return true;
	}
	if (item.getItemId() == R.id.mobileInventory) {
		openMobileInventory();
		return true;
	}
	return super.onOptionsItemSelected(item);
}

// loads the groups on a background thread
@Override
public void loadGroups(final boolean dataChanged, final boolean reloadUI) {
	BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
		@Override
		public void execute() {
			try {
				// super runs the shared load, whose showGroups call comes back to this class and
				// is posted to the UI thread.
				KassetGroupsListFragment.super.loadGroups(dataChanged, reloadUI);
			} catch (Throwable e) {
				// Errors are handed to the default uncaught handler so a failure on the background
				// thread is not silently dropped.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}
	});
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	injectionHelper.notifyViewChanged(this);
}

// shows the groups on the UI thread
@Override
void showGroups() {
	UiThreadExecutor.runTask("", new Runnable() {
		@Override
		public void run() {
			KassetGroupsListFragment.super.showGroups();
		}
	},0L);

}

@Override public void onCreate(Bundle savedInstanceState) {
	// Order matters: the notifier is installed, the listener is registered on it, the superclass
	// onCreate runs, and the previous notifier is restored.
	OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);

	injectFragment(savedInstanceState);

	super.onCreate(savedInstanceState);
	OnViewChangedNotifier.replaceNotifier(previousNotifier);
}

@Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
	rootView = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
	if (rootView == null) {
		// The fragment's own layout is used when the superclass supplies no view.
		rootView = layoutInflater.inflate(R.layout.fragment_kasset_groups_list, viewGroup, false);
	}
	return rootView;
}

@Override public void onDestroyView() {
	super.onDestroyView();
	rootView = null;
	// With the list field null, a load that finishes after the view is gone returns early in
	// showGroups.
	groupsListView = null;
}

private void injectFragment(Bundle savedInstanceState) {
	OnViewChangedNotifier.registerOnViewChangedListener(this);
}

@Override public <T extends View> T internalFindViewById(int viewId) {
	// Returns null when no view exists, so onViewChanged then skips the click handler.
	return rootView == null ? null : (T) rootView.findViewById(viewId);
}

private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
private View rootView;

@Override public void onViewChanged(HasViews _target) {
	this.groupsListView = (ListView) _target.internalFindViewById(R.id.kassetGroupsListView);

	if (groupsListView != null) {
		// Clicks forward only the position, which onGroupClicked uses as an index into the loaded
		// groups.
		groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(android.widget.AdapterView<?> adaper, android.view.View view, final int position, long id) { onGroupClicked(position); } });
	}

}

}
