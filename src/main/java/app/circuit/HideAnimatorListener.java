/*
 * Hides the activity's action text when an animation ends; INVISIBLE keeps its layout space, so
 * neighbouring views do not shift.
 */
package app.circuit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;

public class HideAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public HideAnimatorListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);
        this.activity.actionText.setVisibility(View.INVISIBLE);
    }
}
