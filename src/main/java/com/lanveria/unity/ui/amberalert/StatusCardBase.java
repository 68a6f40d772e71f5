/*
 * Shows whether the user is checked in and switches that state. updateStatusText reads
 * StateCheckedIn and UserName and sets the greeting text and the button label. It runs on each
 * resume and on every check-in or check-out broadcast. toggleCheckIn only calls Provisioner and
 * writes no preference itself, so the label changes through those broadcasts or on the next
 * resume.
 */
package com.lanveria.unity.ui.amberalert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobLogEntry;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.status.Provisioner;
import com.lanveria.unity.ui.util.ReceiverFragment;

public class StatusCardBase extends ReceiverFragment {

    TextView statusTextView;
    Button toggleButton;

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        updateStatusText();
    }

    void updateStatusText() {
        // Only the text before the first comma is shown: a stored "a,b" gives "a", and a missing
        // or empty name gives "".
        String userName = PreferenceStore.get(getActivity(), "UserName", "").split(",")[0];
        if (PreferenceStore.get(getActivity(), "StateCheckedIn", false)) {
            // The resource is a format string, and the first name is its argument.
            statusTextView.setText(String.format(getString(R.string.card_status_checked_in), userName));
            toggleButton.setText(R.string.card_status_check_out);
        } else {
            statusTextView.setText(String.format(getString(R.string.card_status_checked_out), userName));
            toggleButton.setText(R.string.card_status_check_in);
        }
    }

    @Override
    public void onResume() {
		super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.lanveria.unity.status.ACTION_CHECK_IN");
        f.addAction("com.lanveria.unity.status.ACTION_CHECK_OUT");
        this.registerReceiver(f);
        updateStatusText();
	}

    void toggleCheckIn() {
        if (PreferenceStore.get(getActivity(), "StateCheckedIn", false)) {
            // pause the current job before we check out
            String jobId = PreferenceStore.get(getActivity(), "StateWorkingOnJobId", null);
            // With no job in progress, checking out skips the pause step. Otherwise the pause is
            // broadcast as a log entry and saved to the job before checkOut runs.
            if (jobId != null) {
                Job j = Job.getById(getActivity(), jobId);
                new JobLogEntry(j, "paused", jobId).broadcast(getActivity());
                j.setNewJobStatus(getContext(), "paused");
            }
            Provisioner.checkOut(getActivity());
        } else {
            Provisioner.checkIn(getActivity());
        }
    }

}
