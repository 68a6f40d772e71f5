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
 * Binds the jobs card: count and working-on-job text, a button to the jobs list and one to the
 * current job.
 */
public final class JobsCardFragment extends JobsCardBaseFragment implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private View contentView;
    private final e.a.a.d.c_2 viewChangedNotifier = new e.a.a.d.c_2();

    public JobsCardFragment() {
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
        View contentView = this.contentView;
        // Null before onCreateView and after onDestroyView.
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
            contentView = inflater.inflate(R.layout.fragment_card_jobs, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        // Cleared with the view. updateJobsStatus dereferences them, so it needs a bound view.
        jobsCountText = null;
        workingOnJobText = null;
        goToWorkingOnJobButton = null;
    }

    @Override
    public void z(e.a.a.d.a_2 hasViews) {
        jobsCountText = (TextView) hasViews.l(R.id.jobsCountTextView);
        workingOnJobText = (TextView) hasViews.l(R.id.workingOnJobTextView);
        goToWorkingOnJobButton = (Button) hasViews.l(R.id.goToWorkingOnJobButton);
        View view = hasViews.l(R.id.jobsButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJobs();
                }
            });
        }
        // The listener goes on the same button that updateJobsStatus shows or hides.
        if (goToWorkingOnJobButton != null) {
            goToWorkingOnJobButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWorkingOnJob();
                }
            });
        }
        // Fills the card at bind time instead of waiting for onResume or a broadcast.
        updateJobsStatus();
    }
}
