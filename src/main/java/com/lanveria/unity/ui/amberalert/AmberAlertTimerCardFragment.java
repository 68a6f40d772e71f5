/*
 * Inflates the amber alert timer card and fills the view fields that AmberAlertTimerFragment works
 * on. After onCreate registers the fragment with its own notifier, onCreateView stores the root
 * and onViewCreated triggers onViewChanged. That method binds the five views and the cancel
 * button, then shows the matching panel and installs the seek-bar listener. onDestroyView clears
 * the root and those five fields together.
 */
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

public final class AmberAlertTimerCardFragment extends AmberAlertTimerFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier viewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public AmberAlertTimerCardFragment() {
        new HashMap<>();
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View contentView = this.contentView;
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install this fragment's notifier while initialising, then restore the previous one
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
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
        contentView = null;
        // Clearing the view references means the fragment holds nothing of the destroyed layout;
        // any method touching these fields before the next onViewChanged meets null.
        timeText = null;
        statusText = null;
        timerActiveLayout = null;
        timerInactiveLayout = null;
        timerSeekBar = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // These assignments come before updateTimerVisibility and setupSeekBar because both
        // dereference the fields, so the layout must contain both panels, the time text and the
        // seek bar, plus the status text that updateBlurb and resetSeekBar write to.
        timeText = (TextView) hasViews.internalFindViewById(R.id.timeTextView);
        statusText = (TextView) hasViews.internalFindViewById(R.id.sliderStatusTextView);
        timerActiveLayout = (LinearLayout) hasViews.internalFindViewById(R.id.amberAlertTimerActiveLinearLayout);
        timerInactiveLayout = (LinearLayout) hasViews.internalFindViewById(R.id.amberAlertTimerInactiveLinearLayout);
        timerSeekBar = (SeekBar) hasViews.internalFindViewById(R.id.amberAlertSeekBar);
        View view = hasViews.internalFindViewById(R.id.cancelAmberAlertButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelAmberAlert();
                }
            });
        }
        // onResume repeats this later; calling it here gives the new view the stored timer state
        // as soon as the view exists.
        updateTimerVisibility();
        setupSeekBar();
    }
}
