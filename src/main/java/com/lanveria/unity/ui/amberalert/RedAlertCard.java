package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanveria.unity.R;

import java.util.HashMap;

/**
 * Inflates the red alert layout and binds its views for RedAlertCardBase.
 */
public final class RedAlertCard extends RedAlertCardBase implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 onViewChangedNotifier = new e.a.a.d.c_2();

    public RedAlertCard() {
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
        // A view from the superclass wins. The card layout is inflated only when it returns null.
        if ((contentView = super.q0(inflater, container, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_red_alert, container, false);
        }
        return contentView;
    }

    @Override
    public void t0() {
        super.t0();
        contentView = null;
        activeLayout = null;
        inactiveLayout = null;
        seekBar = null;
    }

    @Override
    public void z(e.a.a.d.a_2 views) {
        activeLayout = (LinearLayout) views.l(R.id.redAlertActiveLinearLayout);
        inactiveLayout = (LinearLayout) views.l(R.id.redAlertInactiveLinearLayout);
        seekBar = (SeekBar) views.l(R.id.redAlertSeekBar);
        View cancelButton = views.l(R.id.cancelRedAlertButton);
        // Without the button, the card has no cancel action.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedAlertCard.this.cancelRedAlert();
                }
            });
        }
        // setupSeekBar runs only after seekBar is bound, and updateVisibility only after both
        // layouts are bound.
        setupSeekBar();
        updateVisibility();
    }

}
