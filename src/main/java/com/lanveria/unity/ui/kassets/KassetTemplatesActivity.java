/*
 * Lists templates and opens an add dialog for the chosen one. onResume registers for the
 * templates-changed broadcast and reloads, and that broadcast triggers the same reload.
 * loadTemplates fetches all templates ordered by name into the cached list, and populateList binds
 * that list to templatesListView. openAddKassetDialog passes the group id, the picked template's
 * id and customerId to AddKassetDialogFragment.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.KassetTemplate;
import com.lanveria.unity.sync.KassetTemplateDownloader;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

import java.util.List;

public class KassetTemplatesActivity extends NavDrawerReceiverActivity {
	
    int kassetGroupId;
    
    int customerId;
    
    /**
     * Cached list shared by the adapter and openAddKassetDialog; null until the first load.
     */
    private List<KassetTemplate> templates;
    
    ListView templatesListView;

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        if(intent.getAction().equals("com.lanveria.unity.jobs.ACTION_KASSET_TEMPLATES_CHANGED")) {
            reloadTemplates(true);
        }
    }

    void downloadTemplates() {
        new KassetTemplateDownloader().start(this);
    }
    
    public void loadTemplates(boolean refresh, boolean populate) {
        // Fetches only when nothing is cached or a refresh is asked for; otherwise the cached list
        // is reused.
        if(templates == null || refresh) {
            templates = KassetTemplate.getAllOrderedBy(this, "name", true);
        }
        
        if(populate) {
            populateList();
        }
    }
    
    void openAddKassetDialog(int pos) {
    	AddKassetDialogFragment fragment = new AddKassetDialogFragment();
    	
    	Bundle args = new Bundle();
    	args.putInt("kasset_group_id", kassetGroupId);
    	// pos is the clicked list position, so it indexes the same list the adapter was built
    	// from; each reload replaces that list.
    	args.putInt("kasset_template_id", templates.get(pos).id);
    	args.putInt("customerId", customerId);
    	
    	fragment.setArguments(args);
    	
        fragment.show(getSupportFragmentManager(), "add_kasset");
    }
    
    void reloadTemplates(boolean refresh) {
        loadTemplates(refresh, true);
    }
    
    void populateList() {
        templatesListView.setAdapter(new ArrayAdapter<KassetTemplate>(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                templates
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                if(convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The row is inflated with no parent, so the list's layout params are not
                    // applied.
                    view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                } else {
                    view = convertView;
                }

                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                // For a position past the list, the row keeps whatever text its recycled view
                // already had.
                if(position < templates.size()) {
                    KassetTemplate template = templates.get(position);

                    textView.setText(template.name);
                }

                return view;
            }
        });
    }
    
    void initTitle() {
        setTitle(R.string.kasset_templates);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.lanveria.unity.jobs.ACTION_KASSET_TEMPLATES_CHANGED");

        registerReceiver(filter);

        // Reloads on every resume, so changes made while the activity was away are shown.
        reloadTemplates(true);
    }

    
}
