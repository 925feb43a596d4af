/*
 * Plays short one-shot view animations that fade a view in or out or slide it in from, or out to,
 * the left, right or bottom by one view-size. The fly methods share one translation builder that
 * only swaps the start and end points. Only fadeOut changes visibility after it ends, and it does
 * so only if no newer animation has replaced it.
 */
package com.sytetra.android.FacyCam;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Short view animations: fading a view in or out, and flying it in from or out to a side.
 */
public class AnimLib {
    public enum Direction {
        LEFT, RIGHT, BOTTOM
    }

    /** Shows the view and fades it in. */
    public static void fadeIn(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration);
        view.startAnimation(anim);
    }

    /** Shows the view, fades it out and then hides it (unless another animation took over). */
    public static void fadeOut(final View view, long duration) {
        // The view is made visible first, so a view that starts hidden can still be seen while it
        // fades.
        view.setVisibility(View.VISIBLE);
        final Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A later startAnimation replaces the view's animation, so a stale end callback
                // must not hide a view that has since been faded or flown back in.
                if (view.getAnimation() == anim) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /** Moves the view in from the given side to its place. */
    public static void flyIn(View view, long duration, Direction from) {
        fly(view, duration, from, true);
    }

    /** Moves the view from its place out to the given side. */
    public static void flyOut(View view, long duration, Direction to) {
        fly(view, duration, to, false);
    }

    private static void fly(View view, long duration, Direction side, boolean in) {
        // The offsets are in view-sizes: LEFT gives dx = -1, RIGHT gives +1 and BOTTOM gives dy =
        // +1, and the other axis stays 0.
        float dx = (side == Direction.LEFT) ? -1.0f : (side == Direction.RIGHT ? 1.0f : 0.0f);
        float dy = (side == Direction.BOTTOM) ? 1.0f : 0.0f;
        // Each value is relative to the view's own size, so for a 200 px wide view, flyIn from
        // LEFT runs from x = -200 px to 0, and flyOut to LEFT runs from 0 to -200 px; fillAfter is
        // not set, so the view shows back in place once the animation ends.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, in ? dx : 0, Animation.RELATIVE_TO_SELF, in ? 0 : dx,
                Animation.RELATIVE_TO_SELF, in ? dy : 0, Animation.RELATIVE_TO_SELF, in ? 0 : dy);
        anim.setDuration(duration);
        view.startAnimation(anim);
    }
}
