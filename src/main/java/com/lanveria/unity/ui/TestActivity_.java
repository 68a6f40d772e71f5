package com.lanveria.unity.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanveria.unity.R;

import java.util.HashMap;

/**
 * Activity showing R.layout.activity_test; z binds each test button to the TestActivity method of
 * the same purpose.
 */
public final class TestActivity_ extends TestActivity implements e.a.a.d.a_2, e.a.a.d.b_2 {

    private final e.a.a.d.c_2 viewChangedNotifier = new e.a.a.d.c_2();

    public TestActivity_() {
        new HashMap<>();
    }

    private void init_(Bundle savedInstanceState) {
        e.a.a.d.c_2.b(this);
    }

    /**
     * Unchecked cast: the caller's T decides the type, so a wrong T fails with ClassCastException
     * where the result is used. Returns null when the current content has no view with that id.
     */
    @Override
    public <T extends View> T l(int id) {
        return (T)findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install this activity's notifier while initialising, then restore the previous one
        e.a.a.d.c_2 previousNotifier = e.a.a.d.c_2.c(viewChangedNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        e.a.a.d.c_2.c(previousNotifier);
        // Runs only after the previous notifier is restored; the override below then calls
        // viewChangedNotifier.a(this) with this layout in place.
        setContentView(R.layout.activity_test);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Called after super so lookups through l see the new content.
        viewChangedNotifier.a(this);
    }

    @Override
    void initDeferred() {
        // The base call goes through TestActivity_.super; a plain initDeferred() here would
        // re-enter this override instead of running TestActivity's version.
        e.a.a.b_2.d("", new Runnable() {

            @Override
            public void run() {
                TestActivity_.super.initDeferred();
            }

        }
        , 0L);
    }

    /**
     * Any id absent from the layout gives null from l. statusTextView can be left null, and each
     * listener below is attached only when its view was found.
     */
    @Override
    public void z(e.a.a.d.a_2 hasViews) {
        statusTextView = (TextView) hasViews.l(R.id.statusTextView);
        View view_captureMedia = hasViews.l(R.id.captureMedia);
        View view_downloadWorkflows = hasViews.l(R.id.downloadWorkflows);
        View view_createJob = hasViews.l(R.id.createJob);
        View view_jobs = hasViews.l(R.id.jobs);
        View view_inventory = hasViews.l(R.id.inventory);
        View view_activateTracking = hasViews.l(R.id.activateTracking);
        View view_deactivateTracking = hasViews.l(R.id.deactivateTracking);
        View view_checkIn = hasViews.l(R.id.checkIn);
        View view_checkOut = hasViews.l(R.id.checkOut);
        View view_safetyCheck = hasViews.l(R.id.safetyCheck);
        View view_activateRedAlert = hasViews.l(R.id.activateRedAlert);
        View view_deactivateRedAlert = hasViews.l(R.id.deactivateRedAlert);
        View view_activateManDown = hasViews.l(R.id.activateManDown);
        View view_deactivateManDown = hasViews.l(R.id.deactivateManDown);
        View view_activateAmberAlertTimer = hasViews.l(R.id.activateAmberAlertTimer);
        View view_deactivateAmberAlertTimer = hasViews.l(R.id.deactivateAmberAlertTimer);
        View view_extendAmberAlertTimer = hasViews.l(R.id.extendAmberAlertTimer);
        View view_sendLog = hasViews.l(R.id.sendLog);
        View view_logout = hasViews.l(R.id.logout);
        if (view_captureMedia!= null) {
            view_captureMedia.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    captureMedia();
                }
            }
            );
        }
        if (view_downloadWorkflows!= null) {
            view_downloadWorkflows.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    downloadWorkflows();
                }
            }
            );
        }
        if (view_createJob!= null) {
            view_createJob.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    createJob();
                }
            }
            );
        }
        if (view_jobs!= null) {
            view_jobs.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    openJobs();
                }
            }
            );
        }
        if (view_inventory!= null) {
            view_inventory.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    openInventory();
                }
            }
            );
        }
        if (view_activateTracking!= null) {
            view_activateTracking.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    activateTracking();
                }
            }
            );
        }
        if (view_deactivateTracking!= null) {
            view_deactivateTracking.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    deactivateTracking();
                }
            }
            );
        }
        if (view_checkIn!= null) {
            view_checkIn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    checkIn();
                }
            }
            );
        }
        if (view_checkOut!= null) {
            view_checkOut.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    checkOut();
                }
            }
            );
        }
        if (view_safetyCheck!= null) {
            view_safetyCheck.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    safetyCheck();
                }
            }
            );
        }
        if (view_activateRedAlert!= null) {
            view_activateRedAlert.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    activateRedAlert();
                }
            }
            );
        }
        if (view_deactivateRedAlert!= null) {
            view_deactivateRedAlert.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    deactivateRedAlert();
                }
            }
            );
        }
        if (view_activateManDown!= null) {
            view_activateManDown.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    activateManDown();
                }
            }
            );
        }
        if (view_deactivateManDown!= null) {
            view_deactivateManDown.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    deactivateManDown();
                }
            }
            );
        }
        if (view_activateAmberAlertTimer!= null) {
            view_activateAmberAlertTimer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    activateAmberAlertTimer();
                }
            }
            );
        }
        if (view_deactivateAmberAlertTimer!= null) {
            view_deactivateAmberAlertTimer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    deactivateAmberAlertTimer();
                }
            }
            );
        }
        if (view_extendAmberAlertTimer!= null) {
            view_extendAmberAlertTimer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    extendAmberAlertTimer();
                }
            }
            );
        }
        if (view_sendLog!= null) {
            view_sendLog.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    sendLog();
                }
            }
            );
        }
        if (view_logout!= null) {
            view_logout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    logout();
                }
            }
            );
        }
        // Runs last, after statusTextView and every found button are wired.
        onViewsBound();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Same order as the int overload: superclass first, then the notifier.
        super.setContentView(view, params);
        viewChangedNotifier.a(this);
    }

    @Override
    public void setContentView(View view) {
        // Same order as the int overload: superclass first, then the notifier.
        super.setContentView(view);
        viewChangedNotifier.a(this);
    }

}
