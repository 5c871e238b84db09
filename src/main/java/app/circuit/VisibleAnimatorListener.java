/*
 * Makes the activity's action text visible as soon as an animation starts; HideAnimatorListener
 * sets it back to INVISIBLE when an animation ends.
 */
package app.circuit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;

public class VisibleAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public VisibleAnimatorListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        super.onAnimationStart(animation);
        this.activity.actionText.setVisibility(View.VISIBLE);
    }
}
