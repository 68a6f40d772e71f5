/*
 * Runs the tracking-map card's view side: onCreateView supplies the root view, and onViewChanged
 * binds the title and subtitle text and three buttons into TrackingMapCardBase's fields. onCreate
 * registers this fragment with its own AndroidAnnotations notifier, and onViewCreated fires it, so
 * onViewChanged runs once the view exists. It wires the buttons to toggleTracking, refreshLocation
 * and openInMaps, then calls updateTrackingView. The map child fragment is not found here but in
 * the base class's onActivityCreated, so updateTrackingView returns without changes from this call
 * whenever mapFragment is still unset. onDestroyView clears every view reference together with
 * mapFragment.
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

public final class TrackingMapCard extends TrackingMapCardBase implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public TrackingMapCard() {
        new HashMap<>();
    }

    /**
     * The static registration lands on this fragment's notifier, which onCreate has installed just
     * before calling init.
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
        // The superclass's view wins when non-null; only otherwise is the tracking-map layout
        // inflated, unattached.
        if ((contentView = super.onCreateView(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_tracking_map, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mapFragment is cleared with the views, so updateTrackingView returns early until
        // onActivityCreated finds the map again.
        contentView = null;
        mapFragment = null;
        titleTextView = null;
        subtitleTextView = null;
        toggleTrackingButton = null;
        refreshTrackingButton = null;
        openInMapsButton = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews views) {
        titleTextView = (TextView) views.internalFindViewById(R.id.titleTextView);
        subtitleTextView = (TextView) views.internalFindViewById(R.id.subtitleTextView);
        this.toggleTrackingButton = (Button) views.internalFindViewById(R.id.toggleTrackingButton);
        this.refreshTrackingButton = (Button) views.internalFindViewById(R.id.refreshTrackingButton);
        this.openInMapsButton = (Button) views.internalFindViewById(R.id.openInMapsButton);
        // Each button is read into a local before the null check, so a missing button just gets no
        // listener and the others are still wired.
        Button toggleTrackingButton = this.toggleTrackingButton;
        if (toggleTrackingButton != null) {
            toggleTrackingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackingMapCard.this.toggleTracking();
                }
            });
        }
        Button refreshTrackingButton = this.refreshTrackingButton;
        if (refreshTrackingButton != null) {
            refreshTrackingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackingMapCard.this.refreshLocation();
                }
            });
        }
        Button openInMapsButton = this.openInMapsButton;
        if (openInMapsButton != null) {
            openInMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackingMapCard.this.openInMaps();
                }
            });
        }
        // updateTrackingView sets the text of toggleTrackingButton and the visibility of
        // openInMapsButton, so it runs after all five lookups.
        updateTrackingView();
    }

}
