package com.dornetix.cda.Utils;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotationAnimator {

    /**
     * Turns the view from the angle from by the given degrees (negative turns back).
     */
    public static void startRotation(View view, int from, int by) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, from, from + by);
        animator.setDuration(300);
        animator.start();
    }
}
