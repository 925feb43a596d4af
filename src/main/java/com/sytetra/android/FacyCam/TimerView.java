/*
 * Counts seconds down on screen, using a Handler on the thread that created the view. start shows
 * the view, reports the first value and schedules tick. Each tick decrements the count, then shows
 * and reports the new value. When the count reaches zero it hides the view and calls onFinish
 * instead of onTick. stop cancels the pending tick and hides the view without calling the
 * listener.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a countdown of whole seconds, ticking once a second, and tells its listener each tick
 * and the end.
 */
public class TimerView extends TextView {
    public interface TimerListener {
        void onTick(int second);
        void onFinish();
    }

    /**
     * Bound to the looper of the creating thread, normally the UI thread, so ticks run there.
     */
    private final Handler handler = new Handler();
    private TimerListener listener = null;
    private int secondsLeft = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            // For start(3), the listener sees 3, 2 and 1, then onFinish one second after 1; zero
            // is never shown. For start(0) or less, the first tick finishes at once, one second
            // later.
            if (secondsLeft > 0) {
                setText(String.valueOf(secondsLeft));
                if (listener != null) {
                    listener.onTick(secondsLeft);
                }
                handler.postDelayed(this, 1000);
            }
            else {
                setVisibility(View.GONE);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }
    };

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setVisibility(View.GONE);
    }

    public void setTimerListener(TimerListener listener) {
        this.listener = listener;
    }

    /** Counts down from the given seconds, restarting a running countdown. */
    public void start(int seconds) {
        // Drops any pending tick, so a restart does not run two countdowns.
        handler.removeCallbacks(tick);
        secondsLeft = seconds;
        setText(String.valueOf(seconds));
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onTick(seconds);
        }
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        setVisibility(View.GONE);
    }
}
