package com.lanveria.unity.ui.inventory;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.ui.util.NavDrawerActivity;

/**
 * Creates a new inventory item on the device. The item belongs to no job, is saved locally and
 * sent to the server as a NewItem event.
 */
public class AddItemActivity extends NavDrawerActivity {
    /**
     * The spinner position indexes this array, so it must list the same types, in the same order,
     * as R.array.item_types. These are the types ItemDisplayHelper has icons for.
     */
    private static final String[] itemTypes = new String[] { "nfc_tag", "file", "url", "other" };

    EditText nameEditText;

    EditText codeEditText;

    EditText identifierEditText;

    EditText descriptionEditText;

    EditText locationEditText;

    EditText notesEditText;

    EditText urlEditText;

    Spinner itemTypeSpinner;

    void setupForm() {
        setTitle(R.string.item_add_title);
        setupDrawer(false);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.item_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemTypeSpinner.setAdapter(adapter);
        itemTypeSpinner.setSelection(itemTypes.length - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    void saveItem() {
        Item item = new Item();
        item.name = nameEditText.getText().toString();
        item.code = codeEditText.getText().toString();
        item.identifier = identifierEditText.getText().toString();
        item.description = descriptionEditText.getText().toString();
        item.location = locationEditText.getText().toString();
        item.notes = notesEditText.getText().toString();
        item.url = urlEditText.getText().toString();
        item.itemType = itemTypes[itemTypeSpinner.getSelectedItemPosition()];
        item.deviceCreated = true;

        // Saved before sending, so the item stays stored even when the send fails.
        item.save(this);

        if (!item.send(this)) {
            Toast.makeText(this, R.string.item_problem_adding, Toast.LENGTH_LONG).show();
        }

        finish();
    }

    void closeScreen() {
        finish();
    }
}
