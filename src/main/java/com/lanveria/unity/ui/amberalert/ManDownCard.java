/*
 * Runs the man-down card's view side: onCreateView supplies the root view, then onViewChanged
 * binds the status text, state text and toggle button into the fields declared in ManDownCardBase.
 * Binding goes through the AndroidAnnotations notifier. onCreate registers this fragment with its
 * own notifier, and onViewCreated fires that notifier, so onViewChanged runs once the view exists.
 * onViewChanged routes button clicks to toggleManDown and fills the views through refreshStatus.
 * onDestroyView drops every bound reference so none outlives its view.
 */
package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;

import java.util.HashMap;

public final class ManDownCard extends ManDownCardBase implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Root view set in onCreateView; internalFindViewById searches only inside it, so it must be
     * set before any lookup.
     */
    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public ManDownCard() {
        new HashMap<>();
    }

    /**
     * The static registration goes to whichever notifier is current; onCreate has just installed
     * this fragment's own, so notifyViewChanged in onViewCreated reaches onViewChanged.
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
        // The notifier returned here is put back afterwards, so the swap covers only init and
        // super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(bundle);
        super.onCreate(bundle);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // A non-null view from the superclass takes precedence; only when it returns null is the
        // card layout inflated, with attachToRoot false because the fragment machinery adds it to
        // the container.
        if ((contentView = super.onCreateView(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_mandown, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, refreshStatus must not run until onViewChanged binds the views again.
        contentView = null;
        statusTextView = null;
        stateTextView = null;
        toggleButton = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews views) {
        statusTextView = (TextView) views.internalFindViewById(R.id.statusTextView);
        stateTextView = (TextView) views.internalFindViewById(R.id.stateTextView);
        // The button lands in toggleButton, whose label refreshStatus sets; a missing button is
        // stored as null and simply gets no listener.
        Button button = (Button) views.internalFindViewById(R.id.toggleMandownButton);
        toggleButton = button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ManDownCard.this.toggleManDown();
                }
            });
        }
        // refreshStatus writes to all three bound views, so it must come after every lookup above.
        refreshStatus();
    }

}
