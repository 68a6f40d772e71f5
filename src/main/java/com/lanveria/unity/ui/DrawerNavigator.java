/*
 * Maps a navigation-drawer position to a destination: onNavigate passes the activity and position
 * to navigateToDrawerItem, whose switch starts one of five activities for positions 1 to 5 or, for
 * 6 to 8, opens settings, the help dialog or the sign-out dialog. Those last three are refused
 * with a long toast while the stored StateRedAlertActive flag is true.
 */
package com.lanveria.unity.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.help.HelpDialogFragment;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.kassets.KassetGroupActivity_;
import com.lanveria.unity.ui.media.TagActivity_;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.ui.status.SettingsActivity;
import com.lanveria.unity.ui.status.SignOutDialogFragment;
import com.lanveria.unity.ui.util.NavigationDrawerFragment;

public class DrawerNavigator implements NavigationDrawerFragment.NavigationListener {

    @Override
    public void onNavigate(FragmentActivity activity, int position) {
            navigateToDrawerItem(activity, position);
    }

    private void navigateToDrawerItem(FragmentActivity activity, int position) {
        // Positions with no case, such as 0 or anything above 8, fall through the switch and do
        // nothing.
        switch(position) {
            case 1:
                HomeActivity_.intent(activity).start();
                break;
            case 2:
                SafetyActivity_.intentBuilder(activity).start();
                break;
            case 3:
                JobsActivity_.createIntentBuilder(activity).start();
                break;
            case 4:
                KassetGroupActivity_.newBuilder(activity).start();
                break;
            case 5:
                TagActivity_.intentBuilder(activity).start();
                break;
            case 6:
                // The flag defaults to false when it was never stored, so settings open unless a
                // red alert was recorded; return rather than break skips the start below.
                if(PreferenceStore.get(activity, "StateRedAlertActive", false)) {
                    Toast.makeText(activity, R.string.not_in_red_alert, Toast.LENGTH_LONG).show();
                    return;
                }
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case 7:
                if(PreferenceStore.get(activity, "StateRedAlertActive", false)) {
                    Toast.makeText(activity, R.string.not_in_red_alert, Toast.LENGTH_LONG).show();
                    return;
                }
                HelpDialogFragment helpDialog = new HelpDialogFragment();
                // The tag passed to show lets the fragment manager find this dialog later; the
                // sign-out dialog below uses its own tag.
                helpDialog.show(activity.getSupportFragmentManager(), "help_alert");
                break;
            case 8:
                if(PreferenceStore.get(activity, "StateRedAlertActive", false)) {
                    Toast.makeText(activity, R.string.not_in_red_alert, Toast.LENGTH_LONG).show();
                    return;
                }
                SignOutDialogFragment dialog = new SignOutDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "sign_out_alert");
                break;

        }
    }

}
