/*
 * Animates a view turning through 180 degrees, about its vertical axis for LEFT and RIGHT or its
 * horizontal axis for UP and DOWN, using a Camera and pivoting on the view's centre.
 * getFlipAnimations pairs an accelerating half that leaves 0 degrees with a decelerating half that
 * arrives at 0. Duration, interpolator and angles are applied in initialize, so they take effect
 * only once the framework initializes the animation.
 */
package com.sellero.teendopanch;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class Rotate3DAnimation extends Animation {

    private static final float DEPTH_Z = 250.0f;
    private static final float ROTATE_DEGREES = 180.0f;

    private final Rotate rotate;
    private final Angle angle;
    private final int duration;
    private final boolean accelerate;
    private Camera camera;

    private float centerX;
    private float centerY;
    private float fromDegrees;
    private float toDegrees;

    /**
     * Ensures onHalfReached runs at most once per instance, since nothing here resets the flag.
     */
    private boolean halfReachedInformed = false;
    private Runnable onHalfReached;

    public Rotate3DAnimation(Rotate rotate, Angle angle, int duration, boolean accelerate, Runnable onHalfReached) {
        this.rotate = rotate;
        this.angle = angle;
        this.duration = duration;
        this.accelerate = accelerate;
        this.onHalfReached = onHalfReached;
    }

    /**
     * The first animation starts at 0 and the second ends at 0, with signs chosen so both turn the
     * same way; for RIGHT these are 0 to 180 and -180 to 0. Neither half has a half-way callback.
     */
    public static AnimationPair getFlipAnimations(Rotate rotate, int duration) {
        return new AnimationPair(
                new Rotate3DAnimation(rotate, Angle.FROM_DEGREES_0, duration, true, null),
                new Rotate3DAnimation(rotate, Angle.TO_DEGREES_0, duration, false, null));
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        super.setDuration(duration);
        super.setInterpolator(accelerate ? new AccelerateInterpolator() : new DecelerateInterpolator());
        camera = new Camera();
        centerX = width / 2.0f;
        centerY = height / 2.0f;

        // Angle values other than FROM_DEGREES_0 and TO_DEGREES_0 leave both angles at 0, so no
        // rotation is drawn.
        if (angle == Angle.FROM_DEGREES_0) {
            fromDegrees = 0.0f;
            switch (rotate) {
                case RIGHT:
                case UP:
                    toDegrees = ROTATE_DEGREES;
                    break;
                case LEFT:
                case DOWN:
                    toDegrees = -ROTATE_DEGREES;
                    break;
            }
        } else if (angle == Angle.TO_DEGREES_0) {
            toDegrees = 0.0f;
            switch (rotate) {
                case RIGHT:
                case UP:
                    fromDegrees = -ROTATE_DEGREES;
                    break;
                case LEFT:
                case DOWN:
                    fromDegrees = ROTATE_DEGREES;
                    break;
            }
        }
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Saving and restoring keeps each frame's rotation from accumulating on the camera.
        camera.save();
        // during the animation, interpolatedTime moves from 0 to 1.0
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        // For example, going from -180 to 0 at interpolated time 0.25 gives -135.
        switch (rotate) {
            case RIGHT:
            case LEFT:
                // rotate on the Y coordinate
                camera.rotateY(degrees);
                break;
            case UP:
            case DOWN:
                // rotate on the X coordinate
                camera.rotateX(degrees);
                break;
        }

        final Matrix matrix = t.getMatrix();
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin before the camera matrix and back afterwards makes the
        // rotation pivot on the view's centre rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        // Fires on the first frame where degrees exceeds 90. A RIGHT or UP run from 0 crosses it
        // part way, a LEFT or DOWN run from 180 fires on its first frame, and runs that stay at or
        // below 90 never fire.
        if (!halfReachedInformed && (degrees > 90.0f)) {
            halfReachedInformed = true;
            if (onHalfReached != null) {
                onHalfReached.run();
            }
        }
    }

    //region ENUMS
    public enum Rotate {
        UP, DOWN, LEFT, RIGHT
    }

    public enum Angle {
        FROM_DEGREES_0, TO_DEGREES_0,
        TO_DEGREES_180, TO_DEGREES_360
    }
    //endregion

    public static class AnimationPair {
        private final Animation first;
        private final Animation second;

        AnimationPair(Animation first, Animation second) {
            this.first = first;
            this.second = second;
        }

        public Animation first() {
            return first;
        }

        public Animation second() {
            return second;
        }
    }


}
