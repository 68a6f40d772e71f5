/*
 * Lists the rows of a table-type workflow value, one list item per row, and lets the user add,
 * open or delete rows. reloadRows loads the value by id. For each row it collects the values of
 * the row's steps whose tag appears in the value's comma-separated tagNames, and shows the first
 * two tags as title and subtitle. Adding imports a sub-workflow into a new row, and both adding
 * and opening a row start the step screen in row mode with request code 1; the result triggers a
 * reload. The editing flag switches the menu and turns a row tap into a delete.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.orm.WorkflowValueRow;
import com.lanveria.unity.ui.jobs.JobStepActivity_;
import com.lanveria.unity.xmlimport.WorkflowImporter;

import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowValueUiTableActivity extends AppCompatActivity {

    private static Logger logger = LoggerFactory.getLogger(WorkflowValueUiTableActivity.class);

    ListView rowsListView;

    String jobId;

    String workflowValueId;

    /**
     * Read by the adapter each time a row is drawn and by onRowClicked, so toggling it needs a
     * reload to take effect.
     */
    private boolean editing;

    WorkflowValue workflowValue;

    /**
     * Exact, case-sensitive match with no trimming; for example tagNames "a, b" yields " b", which
     * does not match a tag "b".
     */
    private boolean containsTag(String[] tags, String tag) {

        for (String t : tags) {
            if (t.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    void finishActivity() {
        finish();
    }

    void openSubWorkflow() {
        // The sub-workflow id is turned into a string to find its cached file.
        CachedFile cachedFile = CachedFileStore.findCachedFile(this, "" + workflowValue.subworkflowId);
        try {
            // The import creates a new row for this value, and step 1 of that row opens with
            // request code 1, which the subclass maps back to onSubWorkflowResult.
            WorkflowValueRow newRow = WorkflowImporter.importWorkflowValues(this, cachedFile.localPath, workflowValue);
            JobStepActivity_.createIntentBuilder(this).setJobId(jobId)
                    .setWorkflowValueRow(newRow.id).setPosition(1).startForResult(1);
        } catch (Exception e) {
            // Any failure, including a missing cached file, is logged and shown to the user.
            logger.error("Couldn't parse sub workflow for table" + e.getMessage());
            Toast.makeText(this, "Couldn't open sub workflow for table", Toast.LENGTH_LONG).show();
        }
    }

    void startEditing() {
        editing = true;
        // Rebuilding the menu reruns onCreateOptionsMenu, which picks the items from the flag.
        this.invalidateOptionsMenu();
        reloadRows();
    }

    void stopEditing() {
        editing = false;
        this.invalidateOptionsMenu();
        reloadRows();
    }

    /**
     * The result code and data are ignored; any return just refreshes the list.
     */
    protected void onSubWorkflowResult(int resultCode, Intent data) {
        reloadRows();
    }

    void reloadRows() {

        workflowValue = WorkflowValue.getById(this, workflowValueId);
        // Rows are re-read from storage so added and deleted rows show up.
        workflowValue.refreshWorkflowValueRows(this);

        // With blank tagNames no tag matches, so rows are still listed but with empty text.
        String[] keys = new String[0];
        if (workflowValue.tagNames.trim().length() > 0) {
            keys = workflowValue.tagNames.split(",");
        }

        ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
        if (workflowValue.wiqWordRows != null) {
            if (workflowValue.wiqWordRows.isEmpty() == false) {

                for (WorkflowValueRow wfr : workflowValue.wiqWordRows) {
                    Hashtable<String, String> values = new Hashtable<String, String>();
                    // The map is added before it is filled, so a row whose steps carry no listed
                    // tag still appears as a blank item.
                    rows.add(values);
                    for (final JobStep jsForRow : wfr.jobSteps) {
                        jsForRow.refreshWorkflowValues(this);
                        for (WorkflowValue wv : jsForRow.workflowValues) {
                            if (containsTag(keys, wv.tag)) {
                                // If several steps carry the same tag, the later one overwrites
                                // the earlier one in this row's map.
                                values.put(wv.tag, wv.value);
                            }
                        }
                    }

                }
            }
        }

        final Activity activity = this;

        // The array follows wiqWordRows order, which onRowClicked relies on to map a list position
        // back to a row.
        final Object[] rowsArray = rows.toArray();

        final String titleKey;
        final String subtitleKey;

        // Example: tagNames "name,city,zip" gives title key name and subtitle key city, while zip
        // is collected but not shown. With only "name", the subtitle key is "", lookup returns
        // null, and the subtitle is empty.
        if (keys.length >= 1 && keys[0].length() > 0) {
            titleKey = keys[0];
        } else {
            titleKey = "";
        }

        if (keys.length >= 2 && keys[1].length() > 0) {
            subtitleKey = keys[1];
        } else {
            subtitleKey = "";
        }

        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.list_item_2_with_delete, android.R.id.text1, rowsArray) {

            // Recycles row views instead of inflating a new one each time
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View rowView = convertView;

                // Recycled views are reused; a new one is inflated only when none is offered.
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) (activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.list_item_2_with_delete, null);
                }

                @SuppressWarnings("unchecked")
                Hashtable<String, String> values = (Hashtable<String, String>) rowsArray[position];

                TextView text1 = (TextView) (rowView.findViewById(R.id.titleTextView));
                text1.setText(values.get(titleKey));

                TextView text2 = (TextView) (rowView.findViewById(R.id.subtitleTextView));
                text2.setText(values.get(subtitleKey));

                View deleteImageView = rowView.findViewById(R.id.deleteImageView);
                // Set on every bind, because a recycled view keeps the visibility of its previous
                // row.
                deleteImageView.setVisibility(editing ? View.VISIBLE : View.GONE);

                return rowView;
            }
        };
        rowsListView.setAdapter(adapter);
    }

    public void onRowClicked(int rowPos) {

        WorkflowValueRow row = null;
        int rowInd = 0;
        // Walks wiqWordRows up to the clicked index, in the same order the list was built.
        for (WorkflowValueRow r : workflowValue.wiqWordRows) {
            if (rowInd == rowPos) {
                row = r;
                break;
            }
            rowInd = rowInd + 1;
        }

        // In edit mode a tap deletes the row at once and reloads the list.
        if (editing) {
            WorkflowValueRow.deleteById(this, row.id);
            reloadRows();
        } else {
            try {
                // Opening an existing row starts at its step 1 in row mode, with the same request
                // code as adding.
                JobStepActivity_.createIntentBuilder(this).setJobId(jobId)
                        .setWorkflowValueRow(row.id).setPosition(1).startForResult(1);
            } catch (Exception e) {
                logger.error("Couldn't parse sub workflow for table" + e.getMessage());
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.table, menu);

        // Editing leaves only the done item; otherwise add and edit are shown without done.
        if (editing) {
            menu.removeItem(R.id.addRow);
            menu.removeItem(R.id.editRow);
        } else {
            menu.removeItem(R.id.doneEditing);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume also picks up values changed in the step screens.
        reloadRows();

    }
}
