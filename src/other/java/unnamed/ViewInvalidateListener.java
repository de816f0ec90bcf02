/*
 * Animator update listener that invalidates the given view on every frame so it is redrawn. The
 * FabTransformationBehavior argument is not kept.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

public class ViewInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public ViewInvalidateListener(FabTransformationBehavior transformationBehavior, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.invalidate();
    }
}
