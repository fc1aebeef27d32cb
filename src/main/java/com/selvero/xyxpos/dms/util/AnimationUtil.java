package com.selvero.xyxpos.dms.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * View animations for the progress spinners. They are view animations, so View.getAnimation()
 * returns the running one.
 */
public class AnimationUtil {

    /**
     * Turns the view once a second about its centre. A repeatCount of -1 turns it until stopped.
     */
    public static void startRotateAnimation(View view, int repeatCount, Animation.AnimationListener listener) {
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000L);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(repeatCount < 0 ? Animation.INFINITE : repeatCount);
        rotate.setAnimationListener(listener);
        view.startAnimation(rotate);
    }

    public static void stopAnimation(View view) {
        view.clearAnimation();
    }
}
