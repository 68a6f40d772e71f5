/*
 * Builds a dialog for entering a new case and, on the positive button, turns the form into a Case
 * that is saved and then sent. The text fields and switch are read when the button is pressed, but
 * status and due date are kept in fields that the spinner listener and the date picker update as
 * the user changes them. The nested date picker is shown as a child fragment and hands its chosen
 * date back through setDueDate, which updates both the stored Date and the button label. Arguments
 * holding "kasset_id" and "customerId" must be set before the dialog is shown, because the
 * positive handler reads them unconditionally.
 */
package com.lanveria.unity.ui.kassets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Case;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddCaseDialogFragment extends DialogFragment {

    /**
     * Maps spinner positions to the status strings stored on the case: 0 is "pending", 1 "open", 2
     * "closed". Its order has to match the entries of the case_statuses resource that the spinner
     * displays.
     */
    private static final String[] statuses = new String[] { "pending", "open", "closed" };

    EditText nameEditText;
    EditText typeEditText;
    EditText descriptionEditText;
    SwitchCompat linkJobStatusSwitch;
    Spinner statusSpinner;
    Button dueByButton;

    /**
     * Starts as statuses[0], so the case still carries a status if no selection callback has run.
     */
    private String status = "pending";
    /**
     * Defaults to the moment the fragment is instantiated; the picker replaces it with a date
     * whose time of day comes from the moment of picking.
     */
    private Date dueBy = Calendar.getInstance().getTime();
    /**
     * Used only to format the due date for the button label: four-digit year, two-digit month and
     * two-digit day, joined by hyphens.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public Dialog onCreateDialog(Bundle calledWith) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_add_case, null);

        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        typeEditText = (EditText) view.findViewById(R.id.typeEditText);
        descriptionEditText = (EditText) view.findViewById(R.id.descriptionEditText);
        linkJobStatusSwitch = (SwitchCompat) view.findViewById(R.id.linkJobStatus);
        statusSpinner = (Spinner) view.findViewById(R.id.statusSpinner);
        // dueByButton must be bound before the setDueDate call below, which writes the formatted
        // date into its label.
        dueByButton = (Button) view.findViewById(R.id.dueByButton);

        // set default value of due-by
        setDueDate(dueBy);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.case_statuses, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the selected row index into the status string. Any position outside
                // 0..2 throws ArrayIndexOutOfBoundsException, so the spinner must not list more
                // than three entries.
                status = statuses[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Captured because inside the anonymous listener "this" refers to the listener, not to the
        // enclosing fragment that the picker must call back.
        final AddCaseDialogFragment self = this;
        dueByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DueByDateDialogFragment dueByDateDialogFragment = new DueByDateDialogFragment();
                // Direct callback reference. If the framework recreates the picker this field is
                // lost, and onDateSet then falls back to getParentFragment. That works because the
                // picker is shown through this fragment's child fragment manager.
                dueByDateDialogFragment.caseFragment = self;
                dueByDateDialogFragment.show(getChildFragmentManager(), "due_by_date_dialog");
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        builder.setMessage(R.string.case_add)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Fields are copied from the widgets at click time. getArguments() must be
                        // non-null; a missing "customerId" reads as 0 and a missing "kasset_id"
                        // reads as null.
                        Case c = new Case();

                        c.name = nameEditText.getText().toString();
                        c.caseType = typeEditText.getText().toString();
                        c.description = descriptionEditText.getText().toString();
                        c.linkJobStatus = linkJobStatusSwitch.isChecked();
                        c.status = status;
                        c.dueBy = dueBy;
                        c.kassetId = getArguments().getString("kasset_id");
                        c.customerId = getArguments().getInt("customerId");

                        // Order is save, then refresh the host list if the host is a
                        // CasesActivity, then send. A failed send only shows a toast and leaves
                        // the save in place.
                        c.save(getActivity());

                        // Only a CasesActivity host is told to reload; any other host gets no
                        // refresh.
                        if (getActivity() instanceof CasesActivity) {
                            ((CasesActivity) getActivity()).reloadCases(true);
                        }

                        boolean result = c.send(getActivity());

                        if (!result)
                            Toast.makeText(getActivity(),
                                    R.string.case_problem_adding, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Called once from onCreateDialog and later from the picker's onDateSet. dueByButton must
     * already be bound, so a call before onCreateDialog throws NullPointerException.
     */
    public void setDueDate(Date due) {
        dueBy = due;
        dueByButton.setText(dateFormat.format(dueBy));
    }

    /**
     * Date picker that writes its result into caseFragment, or into the parent fragment that shows it.
     */
    public static class DueByDateDialogFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Set by the launching click handler. It is null after the picker is recreated, in which
         * case onDateSet uses the parent fragment instead.
         */
        AddCaseDialogFragment caseFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog
            // expects, so the value passes through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Starts from the current instant and overwrites only year, month and day, so the
            // resulting Date keeps the current time of day.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            if (caseFragment == null)
                caseFragment = (AddCaseDialogFragment) getParentFragment();
            caseFragment.setDueDate(c.getTime());
        }
    }
}
