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
 * Inflates the status layout and binds its views for StatusCardBase.
 */
public final class StatusCard extends StatusCardBase implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 onViewChangedNotifier = new e.a.a.d.c_2();

    public StatusCard() {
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
            contentView = inflater.inflate(R.layout.fragment_card_status, container, false);
        }
        return contentView;
    }

    @Override
    public void t0() {
        super.t0();
        // updateStatusText must not run after this until z binds the views again.
        contentView = null;
        statusTextView = null;
        toggleButton = null;
    }

    @Override
    public void z(e.a.a.d.a_2 views) {
        statusTextView = (TextView) views.l(R.id.statusTextView);
        Button button = (Button) views.l(R.id.checkInOutButton);
        toggleButton = button;
        // A missing button leaves toggleButton null, and updateStatusText still calls setText on
        // it.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatusCard.this.toggleCheckIn();
                }
            });
        }
        updateStatusText();
    }

}
