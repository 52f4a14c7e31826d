/*
 * Starts an animation on a view later, as a queued Runnable. The view is held weakly so that a
 * pending task does not keep a discarded view alive.
 */
package com.SolsaZa.Ilissa;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Skips the call when the view has been collected, the animation is null or the view is
        // GONE.
        View view = (View) this.viewRef.get();
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
