/*
 * Extends PinActivity: reads the launch extras into fields, binds the PIN screen's views once the
 * layout is set, and hooks each button to a PinActivity method. onCreate registers this activity
 * as a view listener, loads the extras, runs the parent onCreate and then sets activity_pin. Every
 * setContentView overload fires onViewChangedNotifier_, which calls onViewChanged to fill the view
 * fields, attach click listeners and refresh the screen. PinActivityBuilder writes the same extra
 * keys into an Intent for launching it.
 */
package com.lanveria.unity.ui.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class PinActivity_
    extends PinActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Belongs to this activity; the setContentView overloads notify it directly.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PinActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while state is injected, so the
        // registration in injectState attaches to it; the previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so creating, title and subtitle already hold the extras when
        // the parent's onCreate runs.
        injectState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; it still reaches onViewChanged because
        // setContentView notifies onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_pin);
    }

    private void injectState(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        // With no extras the fields keep the values PinActivity gave them.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each field changes only when its key is present, so a missing key keeps the earlier
            // value instead of resetting it.
            if (extras_.containsKey("com.lanveria.unity.ui.util.EXTRA_SET_MODE")) {
                creating = extras_.getBoolean("com.lanveria.unity.ui.util.EXTRA_SET_MODE");
            }
            if (extras_.containsKey("com.lanveria.unity.ui.util.EXTRA_PIN_TITLE")) {
                title = extras_.getString("com.lanveria.unity.ui.util.EXTRA_PIN_TITLE");
            }
            if (extras_.containsKey("com.lanveria.unity.ui.util.EXTRA_PIN_SUBTITLE")) {
                subtitle = extras_.getString("com.lanveria.unity.ui.util.EXTRA_PIN_SUBTITLE");
            }
        }
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The lookup that onViewChanged uses through the HasViews interface.
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each layout change binds views and listeners again and reruns resetEntry and
        // updateLabels.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent) {
        // Extras from the new intent overwrite the fields, but the screen text changes only when
        // updateLabels runs again, which happens in onViewChanged.
        super.setIntent(intent);
        loadExtras();
    }

    /**
     * Typical launch: builder(context).setTitle(...).setMode(true).startForResult(code).
     */
    public static PinActivity_.PinActivityBuilder builder(Context context) {
        return new PinActivity_.PinActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup gives null when the layout lacks that id; the casts expect those ids to be a
        // TextView, Button or ImageView.
        titleText = ((TextView) hasViews.internalFindViewById(R.id.titleTextView));
        subtitleText = ((TextView) hasViews.internalFindViewById(R.id.subtitleTextView));
        cancelButton = ((Button) hasViews.internalFindViewById(R.id.cancelButton));
        dot1 = ((ImageView) hasViews.internalFindViewById(R.id.pin1));
        dot2 = ((ImageView) hasViews.internalFindViewById(R.id.pin2));
        dot3 = ((ImageView) hasViews.internalFindViewById(R.id.pin3));
        dot4 = ((ImageView) hasViews.internalFindViewById(R.id.pin4));
        // The clear and digit buttons are needed only to attach listeners, so they stay local.
        View view_ = hasViews.internalFindViewById(R.id.clearButton);
        View view0 = hasViews.internalFindViewById(R.id.button0);
        View view1 = hasViews.internalFindViewById(R.id.button1);
        View view2 = hasViews.internalFindViewById(R.id.button2);
        View view3 = hasViews.internalFindViewById(R.id.button3);
        View view4 = hasViews.internalFindViewById(R.id.button4);
        View view5 = hasViews.internalFindViewById(R.id.button5);
        View view6 = hasViews.internalFindViewById(R.id.button6);
        View view7 = hasViews.internalFindViewById(R.id.button7);
        View view8 = hasViews.internalFindViewById(R.id.button8);
        View view9 = hasViews.internalFindViewById(R.id.button9);
        // A view missing from the layout is skipped, leaving that action unwired instead of
        // failing.
        if (cancelButton!= null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.cancel();
                }

            }
            );
        }
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The clear button calls resetEntry, the same method run at the end of
                    // binding.
                    PinActivity_.this.resetEntry();
                }

            }
            );
        }
        if (view0!= null) {
            view0.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // All ten digit buttons share onDigitEntered and pass the clicked view, so
                    // that method must tell the digits apart from the view itself.
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view1!= null) {
            view1 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view2!= null) {
            view2 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view3!= null) {
            view3 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view4!= null) {
            view4 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view5!= null) {
            view5 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view6!= null) {
            view6 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view7!= null) {
            view7 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view8!= null) {
            view8 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        if (view9!= null) {
            view9 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PinActivity_.this.onDigitEntered(view);
                }

            }
            );
        }
        // Runs only after every view field and listener is set, so both methods can use titleText,
        // subtitleText and the dots.
        resetEntry();
        updateLabels();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Sends the same notification as the resource-id overload, so views get bound however the
        // content is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builds the Intent with the extra keys that loadExtras reads; each setter returns the builder
     * for chaining.
     */
    public static class PinActivityBuilder
        extends ActivityIntentBuilder<PinActivity_.PinActivityBuilder>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public PinActivityBuilder(Context context) {
            super(context, PinActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order of choice is support fragment, framework fragment, then an Activity
            // context, so a fragment that is set receives the result in its own onActivityResult;
            // any other context falls back to startActivity, which returns no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public PinActivity_.PinActivityBuilder setMode(boolean mode) {
            // Fills the key that loadExtras copies into creating.
            super.extra("com.lanveria.unity.ui.util.EXTRA_SET_MODE", mode);
            return this;
        }

        public PinActivity_.PinActivityBuilder setSubtitle(String subtitle) {
            super.extra("com.lanveria.unity.ui.util.EXTRA_PIN_SUBTITLE", subtitle);
            return this;
        }

        public PinActivity_.PinActivityBuilder setTitle(String title) {
            super.extra("com.lanveria.unity.ui.util.EXTRA_PIN_TITLE", title);
            return this;
        }

    }

}
