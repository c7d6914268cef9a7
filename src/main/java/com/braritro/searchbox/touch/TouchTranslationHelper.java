package com.braritro.searchbox.touch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Moves the target along translationY as the finger drags and, on release, settles it at the max
 * bound or at 0. Only the two vertical orientations move it, and the constructor fixes the
 * orientation to VERTICAL_INVERSE.
 */
public class TouchTranslationHelper {

    public enum Orientation {
        HORIZON, VERTICAL, HORIZON_INVERSE, VERTICAL_INVERSE
    }

    public interface TranslationBounds {

        float getMaxTranslation(View view);

        float getMinTranslation(View view);

    }

    public interface OverscrollCallback {

        boolean canOverscrollMax();
        boolean canOverscrollMin();

    }

    public interface TouchInterceptor {

        boolean shouldIntercept(MotionEvent event);

    }

    private float lastY = 0, lastX = 0;

    private Orientation orientation;

    private int touchSlop, direction;
    private boolean intercepted, directionLocked;

    private View target;
    private Animator animator;

    private TranslationBounds bounds;
    private OverscrollCallback overscrollCallback;
    private TouchInterceptor interceptor;

    public TouchTranslationHelper(@NonNull View target) {
        this.target = target;
        /*
         *  TODO: The script of translation animation is assumed to Orientation.VERTICAL_INVERSE.
         *  What about the others.
         */
        this.orientation = Orientation.VERTICAL_INVERSE;
        // Minimum distance a move must cover to count as a slide.
        this.touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    }

    /**
     * `other` is the current translation. The result always lies within [min, max], except that
     * the position may be held at a bound that the callback allows.
     */
    private float clampTranslation(float translation, float other) {

        // No defined range.
        if (bounds == null) {
            return translation;
        } else {

            // Over range.
            float max = bounds.getMaxTranslation(target);
            if (translation >= max) {
                return max;
            }

            // Over range.
            float min = bounds.getMinTranslation(target);
            if (translation <= min) {
                return min;
            }

            // Over scroll.
            if (overscrollCallback != null) {

                // Reached only when min < translation < max. If the view already sits at or past a
                // bound and overscroll is allowed there, the current position is kept. Example:
                // max=100, other=100, translation=90 returns 100.
                if (other >= max && overscrollCallback.canOverscrollMax()) {
                    return other;
                }
                if (other <= min && overscrollCallback.canOverscrollMin()) {
                    return other;
                }

            }

            // Normal translation.
            return translation;

        }

    }

    /**
     * Callers reach this only when bounds is non-null. A running animation is left alone, so
     * repeated releases do not restart it.
     */
    private void animateToMaxTranslation() {

        // Return if it is animating.
        if (animator != null && animator.isRunning()) {
            return;
        }

        // Construct the animator.
        animator = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y, target.getTranslationY(), bounds.getMaxTranslation(target)
        ));

        // Configure the animator.
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel(), so a cancel on ACTION_DOWN clears this
                // too.
                animator = null;
            }

        });

        // Start the animation.
        animator.start();

    }

    /**
     * Animates to 0 rather than to the min bound.
     */
    private void animateToOrigin() {

        // Return if it is animating.
        if (animator != null && animator.isRunning()) {
            return;
        }

        // Construct the animator.
        animator = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y, target.getTranslationY(), 0
        ));

        // Configure the animator.
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

        });

        // Start the animation.
        animator.start();

    }

    /**
     * Only DOWN, MOVE and UP change state; CANCEL settles like UP. Other actions are ignored.
     */
    public void onTouchEvent(@NonNull MotionEvent event) {

        // Get coordinates.
        float x = event.getX(), y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;

            // Interceptor.
            if (interceptor == null) {
                intercepted = false;
            } else {
                intercepted = interceptor.shouldIntercept(event);
            }

            // Stops a settle animation so the drag continues from the current position. An
            // intercepted gesture leaves it running.
            if (!intercepted && animator != null && animator.isRunning()) {
                animator.cancel();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Intercepted.
            if (intercepted) {
                return;
            }

            switch (orientation) {
                case VERTICAL_INVERSE: {
                    // Calculate the translation to be applied.
                    float translation = -(y - lastY) + target.getTranslationY();

                    // Clamp translation.
                    translation = clampTranslation(translation, target.getTranslationY());

                    // Apply translation.
                    target.setTranslationY(translation);

                    // The slop is measured per event, not over the whole gesture, because lastY
                    // advances on every move. Direction is tracked only while locked. A same-sign
                    // move, or a first move from 0, sets direction to ±1.
                    if (Math.abs(lastY - event.getY()) > touchSlop) {
                        int delta = (int)Math.signum(lastY - event.getY());
                        if (delta == 0) {
                            break;
                        }
                        if (directionLocked) {
                            // A reversal of direction releases the lock.
                            if (direction + delta < 0) {
                                direction = delta;
                            } else if (direction + delta > 0) {
                                direction = delta;
                            } else {
                                direction = 0;
                                directionLocked = false;
                            }
                        }
                    }
                    break;
                }
                case VERTICAL: {
                    // Calculate the translation to be applied.
                    float translation = y - lastY + target.getTranslationY();

                    // Clamp translation.
                    translation = clampTranslation(translation, target.getTranslationY());

                    // Apply translation.
                    target.setTranslationY(translation);
                    break;
                }
                case HORIZON:
                    break;
                case HORIZON_INVERSE:
                    break;
            }
            // Updating every move means each event applies only its own increment.
            lastY = y;
            lastX = x;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // Intercepted.
            if (intercepted) {
                return;
            }

            // Get translation.
            float translation = target.getTranslationY();

            // Settle at one end.
            if (bounds != null) {
                // While locked, the last fast move decides the end (positive moves toward max).
                // Otherwise, or with no fast move in this gesture, the threshold is half of
                // (max − min), measured from 0. Example: min=50, max=250 gives threshold 100.
                if (directionLocked && direction != 0 ?
                        direction > 0 : translation > (bounds.getMaxTranslation(target) - bounds.getMinTranslation(target)) / 2) {
                    animateToMaxTranslation();
                } else {
                    animateToOrigin();
                }
                // Re-arms the lock with no direction for the next gesture.
                directionLocked = true;
                direction = 0;
            }

            // Reset the motion states.
            lastY = event.getY();
            lastX = event.getX();
            intercepted = false;
        }
    }

    public void setInterceptor(TouchInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setTranslationBounds(TranslationBounds bounds) {
        this.bounds = bounds;
    }

}
