package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.unity.R;

import java.util.HashMap;

/**
 * Inflates the safety check layout. It has no receiver and only one button.
 */
public final class SafetyCheckCard extends SafetyCheckCardBase implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 onViewChangedNotifier = new e.a.a.d.c_2();

    public SafetyCheckCard() {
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
        View contentView = this.contentView;
        // Returns null before q0 sets contentView and after t0 clears it.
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
            contentView = inflater.inflate(R.layout.fragment_card_safety_check, container, false);
        }
        return contentView;
    }

    @Override
    public void t0() {
        super.t0();
        // The button is not kept in a field, so only the content view needs clearing.
        contentView = null;
    }

    @Override
    public void z(e.a.a.d.a_2 views) {
        View safetyCheckButton = views.l(R.id.safetyCheckButton);
        // Without the button, the card has no action.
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
