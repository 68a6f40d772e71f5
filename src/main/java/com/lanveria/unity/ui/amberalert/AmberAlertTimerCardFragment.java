package com.lanveria.unity.ui.amberalert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanveria.unity.R;

import java.util.HashMap;

/**
 * Binds the timer card's views and cancel button, then shows the current timer state and installs
 * the seek bar listener.
 */
public final class AmberAlertTimerCardFragment extends AmberAlertTimerFragment implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 viewChangedNotifier = new e.a.a.d.c_2();

    public AmberAlertTimerCardFragment() {
        new HashMap<>();
    }

    private void init_(Bundle savedInstanceState) {
        e.a.a.d.c_2.b(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        // Null before onCreateView and after onDestroyView.
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install this fragment's notifier while initialising, then restore the previous one
        e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        e.a.a.d.c_2.c(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((contentView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_amber_alert_timer, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All view fields are cleared with the hierarchy. updateTimerVisibility and the seek bar
        // code dereference them, so they need a live view.
        contentView = null;
        timeText = null;
        statusText = null;
        timerActiveLayout = null;
        timerInactiveLayout = null;
        timerSeekBar = null;
    }

    @Override
    public void z(e.a.a.d.a_2 hasViews) {
        timeText = (TextView) hasViews.l(R.id.timeTextView);
        statusText = (TextView) hasViews.l(R.id.sliderStatusTextView);
        timerActiveLayout = (LinearLayout) hasViews.l(R.id.amberAlertTimerActiveLinearLayout);
        timerInactiveLayout = (LinearLayout) hasViews.l(R.id.amberAlertTimerInactiveLinearLayout);
        timerSeekBar = (SeekBar) hasViews.l(R.id.amberAlertSeekBar);
        View view = hasViews.l(R.id.cancelAmberAlertButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelAmberAlert();
                }
            });
        }
        // Both calls dereference the fields assigned above, so they must stay after the lookups.
        updateTimerVisibility();
        setupSeekBar();
    }
}
