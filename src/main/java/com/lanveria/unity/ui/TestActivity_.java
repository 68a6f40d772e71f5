/*
 * Wires a test screen to its actions: onCreate registers the activity as listener on its own
 * notifier and then sets the layout, and every setContentView variant fires that notifier.
 * onViewChanged then looks up the status text and nineteen buttons, binds each found button to one
 * inherited method and ends with registerReceivers. refreshStatusText is rerouted so
 * TestActivity's version runs through UiThreadExecutor instead of directly on the calling thread.
 */
package com.lanveria.unity.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanveria.unity.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Activity showing R.layout.activity_test; onViewChanged binds each test button to the TestActivity method of
 * the same purpose.
 */
public final class TestActivity_ extends TestActivity implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; the listener is attached to it during onCreate, and each
     * setContentView override fires it, so onViewChanged runs once per content change.
     */
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public TestActivity_() {
        new HashMap<>();
    }

    /**
     * Registers on whichever notifier is current, which is viewChangedNotifier only because
     * onCreate installs it just before this call.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type raises ClassCastException at the
        // caller's assignment, as in the TextView cast in onViewChanged, not here.
        return (T)findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install this activity's notifier while initialising, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // init_ must run while viewChangedNotifier is installed; called after the restore, the
        // listener would go to the previous notifier and onViewChanged would never fire for this
        // activity.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs only after the previous notifier is restored; the override below then calls
        // viewChangedNotifier.notifyViewChanged(this) with this layout in place.
        setContentView(R.layout.activity_test);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Called after super so lookups through internalFindViewById see the new content.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    void refreshStatusText() {
        // The base call goes through TestActivity_.super; a plain refreshStatusText() here would
        // re-enter this override instead of running TestActivity's version.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TestActivity_.super.refreshStatusText();
            }

        }
        , 0L);
    }

    /**
     * Any id absent from the layout gives null from internalFindViewById. statusTextView can be left null, and each
     * listener below is attached only when its view was found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // statusText is a field inherited from TestActivity; it is reassigned on each content
        // change, so it refers to the current layout's view or null.
        statusText = (TextView) hasViews.internalFindViewById(R.id.statusTextView);
        View view_captureMedia = hasViews.internalFindViewById(R.id.captureMedia);
        View view_downloadWorkflows = hasViews.internalFindViewById(R.id.downloadWorkflows);
        View view_createJob = hasViews.internalFindViewById(R.id.createJob);
        View view_jobs = hasViews.internalFindViewById(R.id.jobs);
        View view_inventory = hasViews.internalFindViewById(R.id.inventory);
        View view_activateTracking = hasViews.internalFindViewById(R.id.activateTracking);
        View view_deactivateTracking = hasViews.internalFindViewById(R.id.deactivateTracking);
        View view_checkIn = hasViews.internalFindViewById(R.id.checkIn);
        View view_checkOut = hasViews.internalFindViewById(R.id.checkOut);
        View view_safetyCheck = hasViews.internalFindViewById(R.id.safetyCheck);
        View view_activateRedAlert = hasViews.internalFindViewById(R.id.activateRedAlert);
        View view_deactivateRedAlert = hasViews.internalFindViewById(R.id.deactivateRedAlert);
        View view_activateManDown = hasViews.internalFindViewById(R.id.activateManDown);
        View view_deactivateManDown = hasViews.internalFindViewById(R.id.deactivateManDown);
        View view_activateAmberAlertTimer = hasViews.internalFindViewById(R.id.activateAmberAlertTimer);
        View view_deactivateAmberAlertTimer = hasViews.internalFindViewById(R.id.deactivateAmberAlertTimer);
        View view_extendAmberAlertTimer = hasViews.internalFindViewById(R.id.extendAmberAlertTimer);
        View view_sendLog = hasViews.internalFindViewById(R.id.sendLog);
        View view_logout = hasViews.internalFindViewById(R.id.logout);
        // Each button below has the same shape: skipped when absent, otherwise its click calls one
        // TestActivity method. setOnClickListener replaces any earlier listener, so rebinding
        // after a later setContentView does not stack handlers.
        if (view_captureMedia!= null) {
            view_captureMedia.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    openMediaCapture();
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
                    createTestJob();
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
        // The tracking pair calls startBackground and stopBackground, and the man-down pair
        // further down calls startMotionDetection and stopMotionDetection, so trace these by
        // method name rather than by button id.
        if (view_activateTracking!= null) {
            view_activateTracking.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    startBackground();
                }
            }
            );
        }
        if (view_deactivateTracking!= null) {
            view_deactivateTracking.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    stopBackground();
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
                    runSafetyCheck();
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
                    cancelRedAlert();
                }
            }
            );
        }
        if (view_activateManDown!= null) {
            view_activateManDown.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    startMotionDetection();
                }
            }
            );
        }
        if (view_deactivateManDown!= null) {
            view_deactivateManDown.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    stopMotionDetection();
                }
            }
            );
        }
        if (view_activateAmberAlertTimer!= null) {
            view_activateAmberAlertTimer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    startAmberTimer();
                }
            }
            );
        }
        if (view_deactivateAmberAlertTimer!= null) {
            view_deactivateAmberAlertTimer.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    stopAmberTimer();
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
                    openSendLog();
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
        // Runs on every notification, so each setContentView call after onCreate calls
        // registerReceivers again as well as rebinding the listeners.
        registerReceivers();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Both View-based overloads notify after super, like the resource-id version, so all three
        // ways of setting content lead to the same bindings.
        super.setContentView(view, params);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier.notifyViewChanged(this);
    }

}
