/*
 * Joins several adapters into one list and puts a header row with the section's name before each.
 * Every lookup walks the sections in insertion order, subtracting each section's size (its rows
 * plus one header) from the flat position until the position falls inside one. Headers come from
 * headerAdapter and rows from the section's own adapter, with view types shifted so the two never
 * collide.
 */
package com.lanveria.unity.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.lanveria.unity.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter
    extends BaseAdapter
{

    /**
     * LinkedHashMap keeps sections in the order they were added, which must match the header list
     * order that getView indexes by section number.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headerAdapter;

    public SectionedAdapter(Context context) {
        headerAdapter = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    /**
     * A repeated name adds a second header string while the map keeps one entry holding the new
     * adapter, so the two stop lining up.
     */
    public void addSection(String section, Adapter adapter) {
        headerAdapter.add(section);
        sections.put(section, adapter);
    }

    // Each section takes one row for its header plus its own rows.
    @Override
    public int getCount() {
        int total = 0;
        for(Adapter adapter : sections.values())
            total += adapter.getCount()+ 1;

        return total;
    }

    @Override
    public Object getItem(int position) {
        // Example: section A with 2 rows and B with 3; position 4 skips A (size 3) and becomes 1
        // in B, which is B's row 0. A position past the end returns null.
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = (adapter.getCount()+ 1);
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem((position - 1));
            }
            position =(position - size);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Type 0 is the header; section types are offset after it.
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = (adapter.getCount()+ 1);
            if (position == 0) {
                return 0;
            }
            if (position < size) {
                // Example: if A has 2 view types, a B row of B's type 0 gets 1 + 2 + 0 = 3.
                return (type + adapter.getItemViewType((position - 1)));
            }
            position =(position - size);
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = (adapter.getCount()+ 1);
            if (position == 0) {
                // convertView comes from the list's recycler for the same view type, so headers
                // only receive header views and rows only views of their own section.
                return headerAdapter.getView(sectionnum, convertView, parent);
            }
            if (position < size) {
                return adapter.getView((position - 1), convertView, parent);
            }
            position =(position - size);
            sectionnum += 1;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for(Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();

        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 0) cannot be selected or clicked.
        return (getItemViewType(position)!= 0);
    }

}
