/*
 * Draws a row of rising signal bars, coloring the first state bars with the fill color and the
 * rest with the back color. The bar geometry is sized on the first draw to fit a 1.5:1 box centred
 * in the view. Each bar is a thick vertical line drawn up from the bottom of that box.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 信号强度
 */
public class SignalView extends View {
    private float viewWidth;
    private float viewHeight;
    /**
     * View高度比率
     */
    private final float ratio = 1.5f;
    /**
     * 线宽比率
     */
    private final float gapRatio = 0.8888889f;
    /**
     * 最短柱子高度比率
     */
    private final float offsetRatio = 2 / 6f;
    private int barCount = 3;

    private int state = 0;
    private float barSize;
    private int backColor = Color.GRAY;
    private int fillColor = Color.GREEN;

    Paint paint = new Paint();

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Sizing runs only while barSize is 0, so the box and stroke width stay as computed on the
        // first draw even if the view size or barCount changes later.
        if (barSize == 0) {// 计算控件最大尺寸
            // Picks the largest 1.5:1 box that fits: a 90 by 60 view gives barSize 90, and a 120
            // by 60 view also gives 90 because it is limited by height.
            if (viewWidth / ratio > viewHeight) {
                barSize = viewHeight * ratio;
            } else {
                barSize = viewWidth;
            }

            paint.setStrokeWidth(barSize / barCount / (1 + gapRatio));
        }

        for (int i = 0; i < barCount; i++) {
            if (i < state) {
                paint.setColor(fillColor);
            } else {
                paint.setColor(backColor);
            }
            float startX = (barSize / barCount) * i + (viewWidth / 2 - barSize / 2 + barSize / barCount / (1 + gapRatio) / 2);
            float startY = viewHeight / 2 + barSize / ratio / 2;
            float endX = (barSize / barCount) * i + (viewWidth / 2 - barSize / 2 + barSize / barCount / (1 + gapRatio) / 2);

            // With barSize 90, a 60 px tall view and three bars, the tops land at 40, 20 and 0
            // from a bottom of 60, so the bar heights are 20, 40 and 60.
            float endY = viewHeight / 2 + barSize / ratio / 2 - barSize / ratio * offsetRatio - barSize / ratio / (barCount - 1) * 0.6666666f * i;
            canvas.drawLine(startX, startY, endX, endY, paint);
       }
    }

    /**
     * 填充颜色
     */
    public void setFillColor(int fill) {
        this.fillColor = fill;
    }

    /**
     * 灰色背景色
     */
    public void setBackColor(int back) {
        this.backColor = back;
    }

    /**
     * 柱子的数量
     *
     * @param number 默认3
     */
    public void setNUMBER(int number) {
        this.barCount = number;
    }

    /**
     * 设置信号状态
     */
    public void setState(int state) {
        // Bars with an index below state are filled: 0 fills none, and barCount or more fills all.
        this.state = state;
        invalidate();
    }

}
