/*
 * Binds the jobs card layout to JobsCardBaseFragment's fields and buttons. onCreate registers the
 * fragment with its own notifier, onCreateView keeps the root, and onViewCreated fires the
 * notifier. onViewChanged then looks up the count text, the working-on text and the button, wires
 * jobsButton to openJobs and the working-on button to openWorkingOnJob, and fills the texts.
 * onDestroyView clears the root and those fields.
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

public final class JobsCardFragment extends JobsCardBaseFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier viewChangedNotifier = new org.androidannotations.api.view.OnViewChangedNotifier();

    public JobsCardFragment() {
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
        // fragment_card_jobs is inflated only if the superclass returned no view; attachToRoot is
        // false because the fragment manager attaches the view itself.
        if ((contentView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            contentView = inflater.inflate(R.layout.fragment_card_jobs, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Cleared together with the root so the fragment holds no views of the destroyed layout;
        // updateJobsStatus would meet null until onViewChanged runs again.
        jobsCountText = null;
        workingOnJobText = null;
        goToWorkingOnJobButton = null;
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        jobsCountText = (TextView) hasViews.internalFindViewById(R.id.jobsCountTextView);
        workingOnJobText = (TextView) hasViews.internalFindViewById(R.id.workingOnJobTextView);
        goToWorkingOnJobButton = (Button) hasViews.internalFindViewById(R.id.goToWorkingOnJobButton);
        View view = hasViews.internalFindViewById(R.id.jobsButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJobs();
                }
            });
        }
        if (goToWorkingOnJobButton != null) {
            goToWorkingOnJobButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWorkingOnJob();
                }
            });
        }
        // Fills the card right away from stored state; onResume does it again once the receiver is
        // registered.
        updateJobsStatus();
    }
}
