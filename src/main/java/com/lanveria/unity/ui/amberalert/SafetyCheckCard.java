/*
 * Runs the safety-check card, a fragment whose only behaviour is a button that opens the
 * safety-check screen. onCreateView inflates the safety-check layout unless the superclass returns
 * a view. onCreate registers the fragment with its own AndroidAnnotations notifier, and
 * onViewCreated fires it. That makes onViewChanged look up the button and route its clicks to
 * startSafetyCheck. No view besides contentView is kept in a field, so onDestroyView has only that
 * one to clear.
 */
package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.unity.R;

import java.util.HashMap;

public final class SafetyCheckCard extends SafetyCheckCardBase implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public SafetyCheckCard() {
        new HashMap<>();
    }

    /**
     * The static registration reaches this fragment's own notifier because onCreate installs it
     * just before calling init.
     */
    private void init(Bundle bundle) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        // Returns null before onCreateView sets contentView and after onDestroyView clears it.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The notifier returned is restored afterwards, so the swap covers only init and super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(bundle);
        super.onCreate(bundle);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The superclass's view takes precedence; the card layout is inflated only when it returns
        // null.
        if ((contentView = super.onCreateView(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_safety_check, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews views) {
        // If the button is missing, no listener is set and the card stays inert instead of
        // failing.
        View safetyCheckButton = views.internalFindViewById(R.id.safetyCheckButton);
        if (safetyCheckButton != null) {
            safetyCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SafetyCheckCard.this.startSafetyCheck();
                }
            });
        }
    }

}
