/*
 * Animator listener that sets the BottomAppBar's a0 field to null when the animation ends.
 * Animator calls onAnimationEnd after cancellation too.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomAppBarAnimatorListener extends AnimatorListenerAdapter {
    public BottomAppBarAnimatorListener(BottomAppBar bottomAppBar) {
        this.bottomAppBar = bottomAppBar;
    }

    public final BottomAppBar bottomAppBar;

    @Override
    public void onAnimationEnd(Animator animator) {
        bottomAppBar.a0 = null;
    }
}
