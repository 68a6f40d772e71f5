/*
 * Shows the assets of one asset group in a list and hands a tapped row either back to the host
 * activity as a selection or on to the asset screen. onStart registers for two broadcasts, then
 * starts either a search or a full load. loadKassets fills the kassets list, strips excluded
 * assets and calls showList, which binds a new ArrayAdapter. The searchFilter field decides
 * whether full loads, reloads and paged loads run a search, and the search and cancel menu items
 * swap visibility to match it. An online search starts KassetDownloader and waits for a broadcast
 * before reloading. Several methods cast getActivity() to KassetGroupActivity without checking its
 * type.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.sync.KassetDownloader;
import com.lanveria.unity.ui.util.ConfirmDialogFragment;
import com.lanveria.unity.ui.util.EndlessScrollListener;
import com.lanveria.unity.ui.util.ReceiverFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KassetListBaseFragment extends ReceiverFragment implements KassetSearchDialogFragment.SearchListener {

    /**
     * Backs the adapter directly, because ArrayAdapter keeps the List it is given. The scroll
     * loader can therefore append in place and notify the adapter, while a forced load replaces
     * the object and needs a new adapter from showList.
     */
    private List<Kasset> kassets;
    private ArrayAdapter adapter;
    private MenuItem searchMenuItem;
    private MenuItem cancelSearchMenuItem;
    private KassetGroup group;
    /**
     * -1 means no single asset. loadGroup copies the host's assetId into it on each forced load.
     */
    private int pendingKassetId = -1;

    ListView listView;

    LinearLayout loadingLayout;
    /**
     * null means the whole group is browsed. When set, forced loads, reloads and paged loads use
     * its name, identifier and address.
     */
    private SearchCriteria searchFilter;

    /**
     * Reads parentId and assetId from the host. group stays null when no group is returned for the
     * id, and loadKassets then shows an empty list.
     */
    private void loadGroup() {
        KassetGroupActivity kgActivity = (KassetGroupActivity) this.getActivity();
        this.group = KassetGroup.GetById(getActivity(), kgActivity.parentId);
        pendingKassetId = kgActivity.assetId;
    }

    /**
     * Both actions end in a reload, and a failed download shows a dialog first. reloadKassets
     * reruns the current search with searchOnline cleared, so it queries the local store and
     * starts no new download.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanveria.unity.assets.ACTION_KASSETS_CHANGED")) {
            reloadKassets();
        } else if (intent.getAction().equals("com.lanveria.unity.assets.ACTION_KASSETS_DOWNLOAD_FAILED")) {
            ConfirmDialogFragment.create(R.string.asset_search_failed_title, String.format(context.getString(R.string.asset_search_failed))).show(getFragmentManager(), "DIALOG");
            reloadKassets();
        }
    }

    /**
     * The receiver is registered before any load starts, so the broadcast from a download started
     * here has a receiver. In search mode the host's identifier becomes a criteria that includes
     * subgroups.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanveria.unity.assets.ACTION_KASSETS_CHANGED");
        filter.addAction("com.lanveria.unity.assets.ACTION_KASSETS_DOWNLOAD_FAILED");
        super.registerReceiver(filter);

        KassetGroupActivity kgActivity = ((KassetGroupActivity) this.getActivity());
        if (kgActivity.performSearchMode) {
            loadGroup();
            SearchCriteria searchCriteria = new SearchCriteria();
            searchCriteria.identifier = kgActivity.searchIdentifier;
            searchCriteria.searchSubgroups = true;
            searchCriteria.searchOnline = kgActivity.onlineSearch;
            onSearch(searchCriteria);
        } else {
            reloadList(true);
        }
    }

    void startAddKasset() {
        KassetTemplatesActivity_.newBuilder(this)
                .kassetGroupId(group.id)
                .customerId(group.customerId)
                .start();
    }

    /**
     * Without forceReload the existing list is kept and only filtered again. The first call still
     * loads, because kassets starts out null. The last argument of SearchKassetsForGroup is a
     * page: 0 here, while attachScrollLoader passes later pages.
     */
    public void loadKassets(boolean forceReload, boolean updateList) {
        // Gone when the screen was left before this load ran; onStart loads again on return.
        if (getActivity() == null) return;
        if (kassets == null || forceReload) {
            loadGroup();
            if (group != null) {

                if (pendingKassetId != -1) {
                    // Locks on the fragment while the list is swapped for the single asset and the
                    // pending id is cleared.
                    synchronized (this) {
                        // load one asset
                        kassets = new ArrayList<>(1);
                        // The id is passed as text, so 42 becomes "42". If no asset is found, the
                        // list stays empty.
                        Kasset k = Kasset.getById(getActivity(), pendingKassetId + "");
                        pendingKassetId = -1;
                        if (k != null)
                            kassets.add(k);
                    }
                } else {
                    if (searchFilter == null) {   // load all assets for group
                        this.kassets = KassetGroup.SearchKassetsForGroup(getActivity(), this.group.id, null, null, null, "name", true, false, 0);
                    } else {    // search assets
                        this.kassets = KassetGroup.SearchKassetsForGroup(getActivity(), this.group.id, searchFilter.name, searchFilter.identifier, searchFilter.address, "name", true, searchFilter.searchSubgroups ,0);
                        // A search result swaps the search menu item for the cancel item.
                        this.showCancelSearchButton();
                    }
                }
            } else
                this.kassets = new ArrayList<>();
        }

        // Runs after every load, forced or not, so the rows follow the host's current customerId
        // and excludePrimaryKasset settings.
        removeExcludedKassets(this.kassets);

        if (updateList) {
            this.showList();
        }
    }

    /**
     * Drops the assets the host activity leaves out of a workflow's selection: those of another
     * customer when a customer id is set, and the primary asset of the job being worked on.
     */
    void removeExcludedKassets(List<Kasset> list) {
        KassetGroupActivity kgActivity = (KassetGroupActivity) getActivity();
        Kasset primaryKasset = null;
        if (kgActivity.excludePrimaryKasset) {
            // The job comes from the id stored under StateWorkingOnJobId. Without a job, no
            // primary asset is excluded.
            Job job = Job.getById(getActivity(), PreferenceStore.getString(getActivity(), "StateWorkingOnJobId", ""));
            if (job != null)
                primaryKasset = job.primaryKasset;
        }
        Iterator<Kasset> iterator = list.iterator();
        while (iterator.hasNext()) {
            Kasset kasset = iterator.next();
            // A host customerId of 0 or less turns the customer check off. With customerId 7, an
            // asset of customer 9 is dropped and one of customer 7 is kept. Iterator.remove avoids
            // the ConcurrentModificationException that removing during a for-each would throw.
            if ((kgActivity.customerId > 0 && kasset.customerId != kgActivity.customerId)
                    || (primaryKasset != null && primaryKasset.id.equals(kasset.id)))
                iterator.remove();
        }
    }

    void showCancelSearchButton() {
        // Returns early until onCreateOptionsMenu has assigned the items. That method calls this
        // again when a filter is already set.
        if (cancelSearchMenuItem == null || searchMenuItem == null)
            return;
        cancelSearchMenuItem.setVisible(true);
        searchMenuItem.setVisible(false);
    }

    void reloadKassets() {
        if (this.searchFilter == null) {
            loadKassets(true, true);
            return;
        }
        // This changes the stored filter itself, so later searches with the same filter also stay
        // local.
        this.searchFilter.searchOnline = false;
        onSearch(this.searchFilter);
    }

    /**
     * position indexes kassets directly, so the list must match what the adapter shows. A host of
     * any other type makes the tap do nothing.
     */
    void openKasset(int position) {

        if (getActivity() instanceof KassetGroupActivity) {

            KassetGroupActivity kgActivity = (KassetGroupActivity) getActivity();

            if (kgActivity.addToMode || kgActivity.performSearchMode) {
                // Selection Mode
                kgActivity.onKassetSelected(kassets.get(position).id);
            } else {

                // Regular Mode
                KassetActivity_.intentBuilder(getActivity())
                        .withKassetId(this.kassets.get(position).id)
                        .start();
            }
        }
    }

    void openMobileInventory() {
        MobileInventoryActivity_.createIntentBuilder(getActivity()).start();
    }

    void reloadList(final boolean forceReload) {
        loadKassets(forceReload, true);
    }

    void showList() {
        // The view is gone when the screen was left while the assets loaded.
        if (this.loadingLayout == null) return;
        this.loadingLayout.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);

        // A new adapter is built on every call, because a forced load replaces the kassets object
        // that the old adapter holds.
        this.adapter = new ArrayAdapter<Kasset>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, kassets) {


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = convertView;
                // A recycled row from the ListView is reused, and only its text is set.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                }
                TextView kassetText = (TextView) view.findViewById(android.R.id.text1);
                // Keeps get from reading past the end of the list. Such a row keeps whatever text
                // it had before.
                if (position < kassets.size()) {
                    kassetText.setText(kassets.get(position).name);
                }

                return view;
            }
        };

        this.listView.setAdapter(adapter);
    }

    /**
     * Needs both menu items to be set. onCreateOptionsMenu assigns them before it calls this
     * method.
     */
    void resetSearch() {
        searchFilter = null;
        loadKassets(true, true);
        cancelSearchMenuItem.setVisible(false);
        searchMenuItem.setVisible(true);
    }

    void showSearchDialog() {
        KassetSearchDialogFragment fragment = new KassetSearchDialogFragment();
        fragment.setCancelable(true);
        // The dialog reports the entered criteria back through onSearch.
        fragment.searchListener = this;

        fragment.show(getActivity().getSupportFragmentManager(), "search_kassets");
    }

    void attachScrollLoader() {
        // Each page passed to onLoadMore is appended to the current list. The whole list is
        // filtered again, and the adapter is notified so the bound rows refresh.
        this.listView.setOnScrollListener(new EndlessScrollListener(5) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (searchFilter == null)
                  kassets.addAll(KassetGroup.SearchKassetsForGroup(getActivity(), group.id, null, null, null, "name", true, false, page));
                else
                    kassets.addAll(KassetGroup.SearchKassetsForGroup(getActivity(), group.id, searchFilter.name, searchFilter.identifier, searchFilter.address, "name", true, false, page));
                removeExcludedKassets(kassets);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSearch(SearchCriteria criteria) {
        this.searchFilter = criteria;
        // An online search hides the list behind the loading view. The results come back as a
        // broadcast handled in handleBroadcast.
        if (criteria.searchOnline) {
            loadingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // A parentId of -1 leaves groupString empty. Any other id is sent as text, so 12
            // becomes "12".
            int groupId = ((KassetGroupActivity) getActivity()).parentId;
            String groupString = "";
            if (groupId != -1)
                groupString = String.valueOf(groupId);
            new KassetDownloader().start(getActivity(), groupString, criteria.identifier, "", criteria.address, criteria.name, criteria.searchSubgroups);
        } else {
            // A local search loads at once, and loadKassets also shows the cancel menu item.
            loadKassets(true, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This makes the framework call onCreateOptionsMenu, which starts the first full load when
        // no search is active.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.kassets, menu);
        this.searchMenuItem = menu.findItem(R.id.searchKassets);
        this.cancelSearchMenuItem = menu.findItem(R.id.searchCancel);
        // The menu items must be assigned before resetSearch, which toggles them. Without a search
        // filter, resetSearch also starts the first full load.
        if (searchFilter == null)
            resetSearch();
        else
            showCancelSearchButton();

        // The add and mobile inventory items are hidden when the add_to_mode argument is true.
        // getArguments must not be null here.
        menu.findItem(R.id.addKasset).setVisible(!getArguments().getBoolean("add_to_mode"));
        menu.findItem(R.id.mobileInventory).setVisible(!getArguments().getBoolean("add_to_mode"));

        super.onCreateOptionsMenu(menu, inflater);
    }
}
