/*
 * Builds a dialog that collects seven text fields for a new Kasset and combines them with group,
 * template and customer ids taken from the fragment arguments. The positive button then saves the
 * record and sends it. On a successful send it creates the kasset's fields, opens KassetActivity_
 * for the new id and finishes the hosting activity. On failure it only shows a toast and the host
 * stays open. Arguments must be set before the dialog is shown, since the handler reads them
 * unconditionally.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Kasset;

public class AddKassetDialogFragment extends DialogFragment {

    EditText nameEditText;
    EditText typeEditText;
    EditText descriptionEditText;
    EditText identifierEditText;
    EditText nfcIdentifierEditText;
    EditText addressEditText;
    EditText postcodeZipEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_add_kasset, null);

        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        typeEditText = (EditText) view.findViewById(R.id.typeEditText);
        descriptionEditText = (EditText) view.findViewById(R.id.descriptionEditText);
        identifierEditText = (EditText) view.findViewById(R.id.identifierEditText);
        nfcIdentifierEditText = (EditText) view.findViewById(R.id.nfcIdentifierEditText);
        addressEditText = (EditText) view.findViewById(R.id.addressEditText);
        postcodeZipEditText = (EditText) view.findViewById(R.id.postcodeZipEditText);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        builder.setMessage(R.string.kasset_add)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Every text field is copied as entered, including empty strings; no field
                        // is checked before saving.
                        Kasset k = new Kasset();

                        k.name = nameEditText.getText().toString();
                        k.kassetType = typeEditText.getText().toString();
                        k.description = descriptionEditText.getText().toString();
                        k.identifier = identifierEditText.getText().toString();
                        k.nfcTagIdentifier = nfcIdentifierEditText.getText().toString();
                        k.address = addressEditText.getText().toString();
                        k.postcodeZip= postcodeZipEditText.getText().toString();
                        // getInt returns 0 for any of these three keys that is absent, so a
                        // missing argument becomes id 0 rather than an error.
                        k.kassetGroupId = getArguments().getInt("kasset_group_id");
                        k.kassetTemplateId = getArguments().getInt("kasset_template_id");
                        k.customerId = getArguments().getInt("customerId");

                        // The save runs whatever the later send returns; only the send result
                        // decides which branch runs below.
                        k.save(getActivity());

                        boolean result = k.send(getActivity(), true);

                        if (!result) {
                            Toast.makeText(getActivity(), R.string.kasset_problem_adding, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Runs only after a successful send. k.id is then passed to the detail
                            // screen, so it must be set by this point.
                            k.createKassetFields(getActivity());

                            KassetActivity_.intentBuilder(getActivity())
                                    .withKassetId(k.id).start();

                            // Finishing the host after starting the detail activity removes it
                            // from the back stack, so Back from the new screen does not return to
                            // it.
                            getActivity().finish();
                        }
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
}
