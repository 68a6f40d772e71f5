package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;

import java.util.HashMap;

/**
 * Inflates the tracking map layout and binds its text views and three buttons for
 * TrackingMapCardBase.
 */
public final class TrackingMapCard extends TrackingMapCardBase implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 onViewChangedNotifier = new e.a.a.d.c_2();

    public TrackingMapCard() {
        new HashMap<>();
    }

    private void init(Bundle bundle) {
        e.a.a.d.c_2.b(this);
    }

    @Override
    public void K0(View view, Bundle bundle) {
        super.K0(view, bundle);
        onViewChangedNotifier.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        // Returns null before q0 sets contentView and after t0 clears it.
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public void m0(Bundle bundle) {
        // The notifier returned is restored afterwards, so the swap covers only init and super.m0.
        e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(onViewChangedNotifier);
        init(bundle);
        super.m0(bundle);
        e.a.a.d.c_2.c(previousNotifier);
    }

    @Override
    public View q0(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The layout is inflated only when the superclass returns no view.
        if ((contentView = super.q0(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_tracking_map, container, false);
        }
        return contentView;
    }

    @Override
    public void t0() {
        super.t0();
        // mapFragment is not cleared here, so updateTrackingView gets past its null check while
        // these views are null.
        contentView = null;
        titleTextView = null;
        subtitleTextView = null;
        toggleTrackingButton = null;
        refreshTrackingButton = null;
        openInMapsButton = null;
    }

    @Override
    public void z(e.a.a.d.a_2 views) {
        titleTextView = (TextView) views.l(R.id.titleTextView);
        subtitleTextView = (TextView) views.l(R.id.subtitleTextView);
        this.toggleTrackingButton = (Button) views.l(R.id.toggleTrackingButton);
        this.refreshTrackingButton = (Button) views.l(R.id.refreshTrackingButton);
        this.openInMapsButton = (Button) views.l(R.id.openInMapsButton);
        Button toggleTrackingButton = this.toggleTrackingButton;
        // Each listener is attached only when its button exists in the layout.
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
        // Runs after all views are bound, since updateTrackingView writes to the title, subtitle,
        // toggle button and maps button.
        updateTrackingView();
    }

}
