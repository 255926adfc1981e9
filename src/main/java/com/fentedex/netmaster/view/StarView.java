/*
 * Animates ten twinkling four-point stars. startStarsTwinkle clears the stopped flag and starts a
 * thread that requests a redraw about every 30 ms. Each onDraw advances every star, draws the ones
 * inside their visible age window, and respawns the ones that have aged out. stopStarsTwinkle sets
 * the flag, which ends the thread loop and leaves onDraw drawing only the base view. Stars are
 * created lazily inside onDraw, after width and height are read, because they position themselves
 * from those values.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class StarView extends View {
    private boolean stopped = true;
    private Star[] stars = new Star[10];
    private Path starPath = new Path();
    Paint paint;
    Thread twinkleThread;
    private float width;
    private static final int[] starColors = {0xff157fa0, 0xff4babc9,
            0xffa5cdd6};
    private float height;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
        if (stopped) {
            super.onDraw(canvas);
        } else {
            for (int i = 0; i < stars.length; i++) {
                if (stars[i] == null) {
                    stars[i] = new Star();
                }
                // Age starts between -99 and 0, so each new star waits a random number of frames.
                // It is then drawn for ages 1 through 19 only.
                if (stars[i].age > 0 && stars[i].age < stars[i].lifetime) {

                    starPath.reset();
                    // The outline has four tips at full radius on the axes, joined through inner
                    // points at radius/3 on the diagonals.
                    starPath.moveTo(stars[i].x, stars[i].y - stars[i].radius);
                    starPath.lineTo(stars[i].x - stars[i].radius / 3, stars[i].y - stars[i].radius / 3);
                    starPath.lineTo(stars[i].x - stars[i].radius, stars[i].y);
                    starPath.lineTo(stars[i].x - stars[i].radius / 3, stars[i].y + stars[i].radius / 3);
                    starPath.lineTo(stars[i].x, stars[i].y + stars[i].radius);
                    starPath.lineTo(stars[i].x + stars[i].radius / 3, stars[i].y + stars[i].radius / 3);
                    starPath.lineTo(stars[i].x + stars[i].radius, stars[i].y);
                    starPath.lineTo(stars[i].x + stars[i].radius / 3, stars[i].y - stars[i].radius / 3);
                    starPath.close();
                    paint.setColor(stars[i].color);

                    canvas.drawPath(starPath, paint);

                }
                stars[i].upDate();
                // upDate has already incremented age, so a star resets once its age reaches 21.
                if (stars[i].age > stars[i].lifetime) {
                    stars[i].reset();
                }
            }
        }

    }

    public void startStarsTwinkle() {
        stopped = false;
        // A thread that is still running is reused, so repeated calls do not start a second redraw
        // loop.
        if (twinkleThread == null || !twinkleThread.isAlive()) {
            twinkleThread = new Thread() {

                public void run() {
                    try {
                        while (!stopped) {
                            Thread.sleep(30);
                            postInvalidate();
                        }
                        // One last redraw after the loop ends lets onDraw clear the stars.
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            twinkleThread.start();
        }

    }

    public void stopStarsTwinkle() {
        stopped = true;
        invalidate();
    }

    class Star {
        float x, y;
        float size, brightness;
        int lifetime = 20;
        int age, color, radius = 10;

        public Star() {
            reset();
        }

        public void upDate() {

            if (age > 0) {

                // Brightness rises and falls in a triangle over the lifetime: 0 at age 0, 1 at age
                // 10, and 0 again at 20. For example, age 5 gives 1 - |0.5 - 1| = 0.5, so the
                // radius is size x 0.5 + 1.
                brightness = (float) (1 - (Math.abs((2.0f * age / lifetime) - 1)));
                radius = (int) (size * brightness + 1);
            }

            age++;
        }

        public void reset() {
            // Math.random() is below 1, so the index is always 0, 1 or 2.
            color = starColors[(int) (Math.random() * (starColors.length))];
            // Size ranges from width/60 up to width/60 + width/30. The distance on the next line
            // keeps the star's centre at most half the width minus half its size from the view
            // centre.
            size = (float) (width / 60 + Math.random() * width / 30);
            float distance = (float) (Math.random() * (width / 2 - size / 2));
            float angle = (float) (Math.random() * (360));

            x = (float) (width / 2 - distance * (Math.cos(angle)));
            y = (float) (height / 2 - distance * (Math.sin(angle)));

            age = (int) (-Math.random() * 100);
        }
    }

}
