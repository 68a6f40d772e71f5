/*
 * Base for the field editors: saveValue sends the value to KassetActivity.updateField under the
 * kasset_field_id argument, and does nothing under any other host.
 */
package com.lanveria.unity.ui.kassets.dialog;

import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.ui.kassets.KassetActivity;

public class KassetFieldDialogFragment extends DialogFragment {

    public void saveValue(String valueString) {
        if (this.getActivity() instanceof KassetActivity)
            ((KassetActivity) this.getActivity()).updateField(getArguments().getString("kasset_field_id"), valueString);
    }
}
