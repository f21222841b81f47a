package com.elderen.tradeagent.shared.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two views.
 */
public class FlipHorizontalAnimation extends Animation {
    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;
    private boolean forward = true;
    private Camera camera;

    /**
     * Creates a 3D flip between two views.
     * @param fromView First view in the animation sequence.
     * @param toView Second view in the animation sequence.
     */
    public FlipHorizontalAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Reverse the animation to revert to the original view.
     */
    public FlipHorizontalAnimation reverse() {
        // Swaps the two views and turns off the angle negation. Calling it twice swaps the views
        // back, but forward stays false.
        forward = false;
        View switchView = toView;

        toView = fromView;
        fromView = switchView;

        return this;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Integer division happens before widening, so a width of 101 gives a centre of 50, not
        // 50.5.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The radian round trip reduces to 180 * interpolatedTime. For example, 0.25 gives 45
        // degrees.
        final double radians = Math.PI * interpolatedTime;
        float degrees = (float) (180.0 * radians / Math.PI);

        // From halfway on, the angle is shifted by -180 so the incoming view turns from edge-on
        // (-90) back to flat (0). The swap of visibility runs on every frame past halfway.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward) degrees = -degrees;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // The view is pushed back in proportion to the angle, up to 270 units at 90 degrees, so it
        // shrinks mid-flip.
        camera.translate(0.0f, 0.0f, Math.abs(degrees) * 3.f);
        camera.getMatrix(matrix);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Rotation pivots about the view centre: the centre is moved to the origin first and moved
        // back afterwards.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
