package com.lanveria.unity.ui.safety;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanveria.unity.R;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.ui.amberalert.AmberAlertTimerCardFragment;
import com.lanveria.unity.ui.amberalert.ManDownCard;
import com.lanveria.unity.ui.amberalert.RedAlertCard;
import com.lanveria.unity.ui.amberalert.SafetyCheckCard;
import com.lanveria.unity.ui.util.NavDrawerActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "Safety" screen: the red alert, amber alert timer, man down and safety check cards. It is
 * shown when a red alert is raised, and the cards ask it to cancel a red or amber alert through
 * the cancelRedAlert and cancelAmberAlert extras.
 */
public class SafetyActivity extends NavDrawerActivity {

    private Logger logger = LoggerFactory.getLogger(SafetyActivity.class);

    // Extras, loaded by SafetyActivity_
    boolean cancelRedAlert;
    boolean cancelAmberAlert;

    private SafetyService safetyService;
    private ServiceConnection connection;

    // Adds every safety card that is not attached yet
    void addSafetyCards() {
        setTitle(R.string.safety_title);
        setupDrawer(false);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction trans = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag("red_alert_card") == null) trans.add(R.id.safetyLinearLayout, new RedAlertCard(), "red_alert_card");
        if (fragmentManager.findFragmentByTag("amber_alert_timer_card") == null) trans.add(R.id.safetyLinearLayout, new AmberAlertTimerCardFragment(), "amber_alert_timer_card");
        if (fragmentManager.findFragmentByTag("mandown_card") == null) trans.add(R.id.safetyLinearLayout, new ManDownCard(), "mandown_card");
        if (fragmentManager.findFragmentByTag("safety_check_card") == null) trans.add(R.id.safetyLinearLayout, new SafetyCheckCard(), "safety_check_card");
        trans.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags 0: the service is used only while it runs; it is not started from here.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                safetyService = ((SafetyService.SafetyBinder) service).getService();
                handleCancelRequests();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                safetyService = null;
            }
        };
        bindService(new Intent(this, SafetyService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Carries out the cancel requests this screen was started with, once the service is bound.
     */
    void handleCancelRequests() {
        if (safetyService == null) return;
        if (cancelRedAlert) {
            cancelRedAlert = false;
            logger.info("Cancelling the red alert");
            // Advancing the red alert state ends the alert and returns to lone-worker monitoring.
            safetyService.getSafetyMode().advance();
        }
        if (cancelAmberAlert) {
            cancelAmberAlert = false;
            logger.info("Cancelling the amber alert");
            safetyService.getSafetyMode().dismissAmberAlert();
        }
    }

}
