/*
 * Lists kasset groups one level at a time. The activity's parentId selects the current group,
 * whose immediate children, or the root groups when there is no current group, fill the list.
 * Tapping an entry passes that group's id back to KassetGroupActivity. onStart registers for the
 * groups-changed broadcast and reloads; each such broadcast reloads again. loadGroups fills the
 * shared groups and currentGroup fields and showGroups binds them to the list, and the subclass
 * moves these two steps onto a background thread and the UI thread.
 */
package com.lanveria.unity.ui.kassets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.sync.KassetGroupDownloader;
import com.lanveria.unity.sync.KassetStatusDownloader;
import com.lanveria.unity.ui.util.ReceiverFragment;

import java.util.List;

public class KassetGroupsFragment extends ReceiverFragment {

	private List<KassetGroup> groups;
	private KassetGroup currentGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
		// The arguments must be present. In add-to mode, no options menu is offered.
		if (!args.getBoolean("add_to_mode")) {
			setHasOptionsMenu(true);
		}
    }

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The download and inventory menu appears only at the root level. currentGroup is null
		// before the first load, so the menu is inflated then too.
		if (currentGroup == null) {
			inflater.inflate(R.menu.kasset_groups, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
	public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanveria.unity.jobs.ACTION_KASSET_GROUPS_CHANGED");
        registerReceiver(filter);
        // Reloading on every start picks up changes made while the screen was away.
        reloadGroups(true);
        
    }

	@Override
    protected void handleBroadcast(Context context, Intent intent) {
		if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_KASSET_GROUPS_CHANGED")) {
			reloadGroups(true);
        } 
    }

	ListView groupsListView;

	void downloadKassetData() {
		// A missing stored inventory version leads to the download prompt instead of starting the
		// status and group downloaders.
		String storedStateInventory = com.lanveria.unity.date.PreferenceStore.get(getActivity(), "StateInventoryVersion", null);
		if (storedStateInventory == null) {
			showDownloadPrompt();
		} else {
			KassetStatusDownloader kassetStatusDownloader = new KassetStatusDownloader();
			kassetStatusDownloader.start(getActivity());
      
      KassetGroupDownloader kassetGroupDownloader = new KassetGroupDownloader();
      kassetGroupDownloader.start(getActivity());
		}
	}
    
    public void loadGroups(boolean dataChanged, boolean reloadUI) {
        KassetGroupActivity groupActivity = (KassetGroupActivity) getActivity();
        // Gone when the screen was left before this load ran; onStart loads again on return.
        if (groupActivity == null) return;
        currentGroup = KassetGroup.GetById(getActivity(),groupActivity.parentId);
        // With dataChanged false, a cached list is reused, but currentGroup is still read again.
        // For example, a parentId with no matching group yields null and the root groups.
        if (groups == null || dataChanged) {
        	if (currentGroup != null) {
        		groups = KassetGroup.GetImmediateChildren(getActivity(),currentGroup.id);
        	}
        	else {
        		groups = KassetGroup.GetRootGroups(getActivity());
        	}
        }
        if (reloadUI) {
        	showGroups();
        }
    }
    
	void showGroups() {
		// The view is gone when the screen was left while the groups loaded.
		if (groupsListView == null) return;
		String title = getString(R.string.kasset_groups);
		if (currentGroup != null) title = currentGroup.name;
		getActivity().setTitle(title);

        // getView is overridden so each row shows the group's name rather than the object's
        // toString.
        ArrayAdapter<KassetGroup> listAdapter = new ArrayAdapter<KassetGroup>(
				getActivity(),
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
				groups) {
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				View listItemView = convertView;
				if (null == convertView) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listItemView = layoutInflater.inflate(
							android.R.layout.simple_list_item_1, null);
				}
				TextView tv = (TextView) listItemView
						.findViewById(android.R.id.text1);
					// Guards against a position past the end of the list the adapter reads.
					if (position < groups.size()) {
						KassetGroup group = groups.get(position);
						tv.setText(group.name);
					}
				return listItemView;
			}
		};
        
        groupsListView.setAdapter(listAdapter);
    }

	public void showDownloadPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.mobile_inventory_none)
				.setMessage(R.string.mobile_inventory_try_download_new)
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								openMobileInventory();
							}
						})
				.setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

							}
						}).show();
	}

	void openMobileInventory() {
		MobileInventoryActivity_.createIntentBuilder(getActivity()).start();
	}

	void reloadGroups(boolean dataChanged) {
		loadGroups(dataChanged, true);
	}
	
	public void onGroupClicked(int position) {
        // The position indexes the same groups list that the adapter was given.
        KassetGroup group = groups.get(position);
        if (getActivity() instanceof KassetGroupActivity) {
			((KassetGroupActivity)getActivity()).setParentId(group.id);
		}
    }
}
