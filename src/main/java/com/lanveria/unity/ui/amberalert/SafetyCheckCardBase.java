/*
 * Launches SafetyCheckActivity_ from the hosting activity when the subclass's button is clicked;
 * it keeps no state of its own.
 */
package com.lanveria.unity.ui.amberalert;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.ui.safety.SafetyCheckActivity_;

public class SafetyCheckCardBase extends Fragment {

    void startSafetyCheck() {
        SafetyCheckActivity_.intentBuilder(getActivity()).start();
    }

}
