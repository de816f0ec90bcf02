/*
 * Transition that animates a TextView's scale from its start value to its end value. Both capture
 * hooks, d and g, store getScaleX under one key. createAnimator reads the two stored values,
 * treats a missing one as 1.0, and returns a ValueAnimator that applies each frame's value to both
 * the X and Y scale.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;

import java.util.Map;

public class TextScaleTransition extends Transition {

    private final static String PROPNAME_SCALE = "android:textscale:scale";

    public final void captureTextScale(TransitionValues transitionValues) {
        View view = transitionValues.view;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Only the X scale is recorded, and it stands for both axes; views that are not
            // TextViews record nothing.
            transitionValues.values.put(PROPNAME_SCALE, textView.getScaleX());
        }
    }

    @Override
    public void d(TransitionValues transitionValues) {
        captureTextScale(transitionValues);
    }

    @Override
    public void g(TransitionValues transitionValues) {
        captureTextScale(transitionValues);
    }


    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        // No animator is returned (null) unless both states exist and both views are TextViews.
        if (startValues == null || endValues == null ||
                !(startValues.view instanceof TextView) ||
                !(endValues.view instanceof TextView)) {
            return null;
        }

        final TextView textView = (TextView) endValues.view;
        Map<String, Object> startVals = startValues.values;
        Map<String, Object> endVals = endValues.values;

        final float startScale = (startVals.get(PROPNAME_SCALE) != null)
                ? (float) startVals.get(PROPNAME_SCALE) : 1.0f;

        final float endScale = (endVals.get(PROPNAME_SCALE) != null) ?
                (float) endVals.get(PROPNAME_SCALE) : 1.0f;

        // Equal scales need no animation, so 1.0 to 1.0 returns null.
        if (startScale == endScale)
            return null;

        ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                // Both axes get the same value each frame, so a view whose X and Y scales differed
                // ends up uniform.
                textView.setScaleX(scale);
                textView.setScaleY(scale);
            }
        });

        return animator;
    }
}
