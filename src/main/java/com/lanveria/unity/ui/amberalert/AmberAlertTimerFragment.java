/*
 * Lets the user start an amber alert countdown by dragging a seek bar, and shows the countdown
 * while one runs. Releasing the bar maps its progress to one of ten durations, sends that through
 * the safety service and animates the bar back to zero; dragging only rewrites the blurb. On
 * resume the fragment listens for timer ticked, activated and deactivated broadcasts, and each of
 * them re-reads the stored flag and remaining seconds to swap panels. The view fields are never
 * assigned here; AmberAlertTimerCardFragment fills them.
 */
package com.lanveria.unity.ui.amberalert;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.ui.util.SafetyServiceFragment;

import java.util.HashMap;
import java.util.Map;

public class AmberAlertTimerFragment extends SafetyServiceFragment {

    LinearLayout timerActiveLayout;
    LinearLayout timerInactiveLayout;
    TextView timeText;
    SeekBar timerSeekBar;
    TextView statusText;

    /**
     * Durations in seconds at indices 0 to 9; index 0 sends 0.
     */
    private static int[] timerSecondsOptions = { 0, 300, 600, 900, 1800, 2700, 3600, 4500, 5400, 7200 };
    private static Map<Integer, Integer> progressToIndexMap = new HashMap<Integer, Integer>();
    static {
        // Progress 0 and 10 both select the first timer option
        progressToIndexMap.put(0, 0);
        progressToIndexMap.put(10, 0);
        // Keys 20 to 100 in steps of 10 get indices 1 to 9, so the map holds eleven keys and every
        // index of timerSecondsOptions can be reached.
        for(int i = 20, j = 1; i <= 100; i += 10, ++j) {
            progressToIndexMap.put(i, j);
        }
    }

    private String[] timerLabels;
    boolean seekBarTracking;

    void cancelAmberAlert() {
        SafetyActivity_.intentBuilder(getActivity()).cancelAmberAlert(true).start();
    }

    int indexForProgress(int progress) {
        // progress / 10 is integer division, so it truncates before Math.round sees it: 57 gives
        // 5, then 50, then index 4, which is 1800 seconds. Only progress from 0 to 109 reaches a
        // key; any other rounded value gets null from the map, and unboxing it throws.
        int rounded = Math.round(progress / 10) * 10;
        return progressToIndexMap.get(rounded);
    }

    void updateBlurb(int index) {
        // timerLabels needs at least ten entries so that every index from indexForProgress is
        // valid.
        statusText.setText(String.format(getString(R.string.card_amber_alert_blurb), timerLabels[index]));
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        updateTimerVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timerLabels = getResources().getStringArray(R.array.amber_alert_timers);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_TICKED");
        filters.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_ACTIVATED");
        filters.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_DEACTIVATED");
        registerReceiver(filters);
        updateTimerVisibility();
    }

    void updateTimerVisibility() {
        boolean active = PreferenceStore.get(getActivity(), "StateAmberAlertTimerActive", false);
        if(active) {
            timerActiveLayout.setVisibility(View.VISIBLE);
            timerInactiveLayout.setVisibility(View.GONE);
            timeText.setText(formatRemainingTime());
        } else {
            timerActiveLayout.setVisibility(View.GONE);
            timerInactiveLayout.setVisibility(View.VISIBLE);
        }
    }

    void setupSeekBar() {
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The flag is true only between touch start and stop, so progress set by the
                // animation in resetSeekBar leaves the instructions text alone.
                if (seekBarTracking) {
                    updateBlurb(indexForProgress(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTracking = false;
                // Reads the final progress; a release below 20 picks index 0 and sends 0 seconds,
                // the same value that resetAmberAlertTimer sends.
                int amberAlertSeconds = timerSecondsOptions[indexForProgress(seekBar.getProgress())];
                if (safetyService != null) {
                    safetyService.getSafetyMode().sendAmberAlert(amberAlertSeconds);
                }
                resetSeekBar();
            }
        });
    }

    private String formatRemainingTime() {

        int seconds = PreferenceStore.get(getActivity(), "StateAmberAlertTimerSecondsRemaining", 0);
        // Example: 3725 s gives 0 days, 1 hour, 2 minutes and 5 seconds, shown as 01:02:05. Days
        // are subtracted but not printed, so 90061 s also shows 01:01:01.
        int days = seconds / 86400;
        seconds -= days * 86400;
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetSeekBar() {
        statusText.setText(R.string.card_amber_alert_instructions);
        // Before Honeycomb there is no ValueAnimator, so the bar jumps to 0; otherwise it slides
        // from its current progress to 0 over 250 ms.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            timerSeekBar.setProgress(0);
        } else {
            ValueAnimator animator = ValueAnimator.ofInt(timerSeekBar.getProgress(), 0);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int)valueAnimator.getAnimatedValue();
                    timerSeekBar.setProgress(value);
                }
            });
            animator.start();
        }
    }

}
