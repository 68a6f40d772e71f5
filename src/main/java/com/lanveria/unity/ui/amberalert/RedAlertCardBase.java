/*
 * Holds the red-alert card's behaviour. One of two layouts is shown according to the
 * StateRedAlertActive preference, which is re-read on each resume and on the activation and
 * deactivation broadcasts. To raise an alert, the user drags the seek bar past 75 and releases it;
 * the safety service is then asked to raise the alert, and the bar springs back to 0. Cancelling
 * opens SafetyActivity_ with cancelRedAlert(true) set on its intent builder instead of calling the
 * service directly.
 */
package com.lanveria.unity.ui.amberalert;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.ui.util.SafetyServiceFragment;

public class RedAlertCardBase extends SafetyServiceFragment {

    LinearLayout activeLayout;
    LinearLayout inactiveLayout;
    SeekBar seekBar;

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED");
        f.addAction("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED");
        this.registerReceiver(f);
        updateVisibility();
    }

    void cancelRedAlert() {
        // Needs an attached activity, because the intent builder is created from getActivity().
        SafetyActivity_.intentBuilder(getActivity()).cancelRedAlert(true).start();
    }

    void updateVisibility() {
        boolean active = PreferenceStore.get(getActivity(), "StateRedAlertActive", false);
        // Exactly one of the two layouts is visible; GONE also frees the hidden one's space.
        if (active) {
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);
        }
    }

    void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the position at release counts: released at 80, the alert is raised, and
                // released at 75, it is not. Either way the bar is reset, and without a bound
                // safety service a slide only resets.
                if (seekBar.getProgress() > 75 && safetyService != null) {
                    safetyService.getSafetyMode().raiseRedAlert(false);
                }
                resetSeekBar();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetSeekBar() {
        final int animationDuration = 250; // ms
        // ValueAnimator needs Honeycomb, so older devices jump straight to 0; newer ones animate
        // from the current progress down to 0 over 250 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            seekBar.setProgress(0);
        } else {
            ValueAnimator a = ValueAnimator.ofInt(seekBar.getProgress(), 0);
            a.setDuration(animationDuration);
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // ofInt yields Integer values, so the cast unboxes them; each frame writes to
                    // the seekBar field, not to the listener's parameter.
                    int value = (int) valueAnimator.getAnimatedValue();
                    seekBar.setProgress(value);
                }
            });
            a.start();
        }
    }

}
