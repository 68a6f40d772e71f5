/*
 * Home screen that, once the pin check in onCreate has run, fills the main layout with one
 * fragment card per name in ProductFlavor.cardNames. onCreate only reads the stored pin and opens
 * the pin screen when none is set; addHomeCards has to be called after a layout containing
 * mainLinearLayout is in place.
 */
package com.lanveria.unity.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanveria.unity.ProductFlavor;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.amberalert.AmberAlertCardFragment;
import com.lanveria.unity.ui.amberalert.JobsCardFragment;
import com.lanveria.unity.ui.amberalert.RedAlertCard;
import com.lanveria.unity.ui.amberalert.StatusCard;
import com.lanveria.unity.ui.amberalert.TrackingMapCard;
import com.lanveria.unity.ui.util.NavDrawerActivity;
import com.lanveria.unity.ui.util.PinActivity_;

public class HomeActivity extends NavDrawerActivity {

	@Override
	public void setupActionBar() {
		getSupportActionBar();
	}

	// Adds every configured card that is not attached yet
	void addHomeCards() {
		// The fragment manager's existing tags are checked so that cards it already holds, such as
		// ones restored with the activity, are not added a second time.
		setTitle(R.string.home_welcome);
		attachDrawer(true, true);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction trans = fragmentManager.beginTransaction();

		// Cards are appended in cardNames order, and a name matching none of the five tags adds
		// nothing; one commit at the end applies them all together.
		for(String cardName : ProductFlavor.cardNames){
			if (fragmentManager.findFragmentByTag(cardName) == null) {
				if(cardName.equals("status_card")) trans.add(R.id.mainLinearLayout,new StatusCard(), "status_card");
				if(cardName.equals("red_alert_card")) trans.add(R.id.mainLinearLayout,new RedAlertCard(), "red_alert_card");
				if(cardName.equals("jobs_card")) trans.add(R.id.mainLinearLayout,new JobsCardFragment(), "jobs_card");
				if(cardName.equals("tracking_map_card")) trans.add(R.id.mainLinearLayout,new TrackingMapCard(), "tracking_map_card");
				if(cardName.equals("amber_alert_card")) trans.add(R.id.mainLinearLayout,new AmberAlertCardFragment(), "amber_alert_card");
			}
		}

		trans.commit();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing preference falls back to "", so an unset pin and a stored empty pin are
		// treated alike.
		final String pin = PreferenceStore.get(HomeActivity.this, "UserPin", "");

		//if they havent got a pin set, then load the PinActvitiy to let them set it
		if(pin.equals("")) {
			PinActivity_.builder(this).setMode(true).start();
		}
	}

}
