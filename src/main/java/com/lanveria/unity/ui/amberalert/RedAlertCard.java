/*
 * Runs the red-alert card's view side: onCreateView supplies the root view, and onViewChanged
 * binds the active layout, inactive layout and seek bar into RedAlertCardBase's fields. onCreate
 * registers this fragment with its own AndroidAnnotations notifier, and onViewCreated fires it so
 * that onViewChanged runs once the view exists. There the cancel button is wired to
 * cancelRedAlert, setupSeekBar attaches the slide listener, and updateVisibility shows the
 * matching layout. onDestroyView drops all view references, so those base methods must not run
 * again until the views are rebound.
 */
package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanveria.unity.R;

import java.util.HashMap;

public final class RedAlertCard extends RedAlertCardBase implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public RedAlertCard() {
        new HashMap<>();
    }

    /**
     * The static registration targets the notifier that onCreate has temporarily installed, which
     * is this fragment's own.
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
        // Returns null before onCreateView sets contentView and after onDestroyView clears it.
        View contentView = this.contentView;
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
        // The superclass's view wins if it returns one; otherwise the red-alert layout is inflated
        // without attaching it to the container.
        if ((contentView = super.onCreateView(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_red_alert, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        activeLayout = null;
        inactiveLayout = null;
        seekBar = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews views) {
        activeLayout = (LinearLayout) views.internalFindViewById(R.id.redAlertActiveLinearLayout);
        inactiveLayout = (LinearLayout) views.internalFindViewById(R.id.redAlertInactiveLinearLayout);
        seekBar = (SeekBar) views.internalFindViewById(R.id.redAlertSeekBar);
        // The cancel button is used only for its click listener, so it stays in a local instead of
        // a field and needs no clearing in onDestroyView.
        View cancelButton = views.internalFindViewById(R.id.cancelRedAlertButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedAlertCard.this.cancelRedAlert();
                }
            });
        }
        // Both calls dereference the bound fields: setupSeekBar uses seekBar and updateVisibility
        // uses both layouts, so they run only after all three lookups.
        setupSeekBar();
        updateVisibility();
    }

}
