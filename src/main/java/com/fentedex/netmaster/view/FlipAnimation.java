/*
 * Spins a view one full turn around its vertical axis over three seconds, slowing toward the end,
 * using a Camera to build each frame's 3D rotation matrix about the view's center.
 */
package com.fentedex.netmaster.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 *
 * 此类利用android.graphics.Camera类实现三维图像处理
 *
 */
public class FlipAnimation extends Animation {
    Camera camera = new Camera();
    int pivotX, pivotY;

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the view's own center, for example 100,50 for a 200 by 100 view.
        pivotX = width/2;
        pivotY = height/2;
        setDuration(3000);
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        Matrix matrix = transformation.getMatrix();
        camera.save();
        camera.rotateY(360*interpolatedTime);//按照Y轴旋转多少度，根据interpolatedTime的值来设置动画播放到第几帧 
        camera.getMatrix(matrix);
        // The camera rotates about the origin, so the matrix first shifts the center to the origin
        // and afterwards shifts it back, keeping the view in place while it turns.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
        camera.restore();
    }

}
