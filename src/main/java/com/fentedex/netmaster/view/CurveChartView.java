/*
 * Draws a line chart of one value per day for the current month, with horizontal grid rows, day
 * labels along a baseline, a smoothed curve with a filled area beneath it, and a header showing
 * the date range, the formatted total and the formatted maximum. init reads screen density and
 * calls getXShowText, which sets month and daysInMonth and builds the labels. computeLayout turns
 * the measured size into rowHeight, dayWidth, label and dot positions, and then curve points.
 * setData stores the list, recomputes total and maxValue, then lays out and redraws. The height is
 * split into five bands of rowHeight, and zero values sit on the baseline at rowHeight * 4.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CurveChartView extends View {
    private int width;
    private int height;
    /**
     * 左边文字右边线之间的x坐标
     */
    private float leftMargin;
    /**
     * Daily values; index i is plotted at x = leftMargin + i * dayWidth. Only setData assigns it,
     * and only with a non-empty list.
     */
    private List<Long> data;
    /**
     * Number of equal bands the height is cut into; the band below the baseline holds the x
     * labels.
     */
    private final int segmentCount = 5;
    private int rowHeight;
    // 横坐标投影circle
    private PointF dotPoints[];
    // 横坐标时间点
    private PointF labelPoints[];
    private Paint solidPaint;
    private Paint dashPaint;
    private Context context;
    /**
     * 每一天的宽度
     */
    private float dayWidth;
    /**
     * Zero-based Calendar month set by getXShowText and passed to formatDate.
     */
    private int month;
    private int daysInMonth;
    private float density;
    private Paint textPaint;
    private Paint dotPaint;
    private Paint linePaint;
    private Paint fillPaint;
    /**
     * Sum and largest element of data, computed in setData; maxValue also sets the y scale in
     * yPositions.
     */
    private long total;
    private long maxValue;
    /**
     * Measured width minus 32dp on each side; it spans daysInMonth - 1 day gaps.
     */
    private float plotWidth;
    private List<String> xLabels;
    /**
     * Screen positions of data, built by computeCurvePoints; null until setData has stored a list
     * and layout has run.
     */
    private PointF[] curvePoints;

    public CurveChartView(Context context) {
        super(context);
        init(context);
    }

    public CurveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Positions depend on the measured size, so they are rebuilt on every measure pass.
        computeLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        computeLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawCurve(canvas);
        drawSummary(canvas);
        // drawGrid turns dotPaint white earlier in the same pass, so the color for the last point
        // is set again on each frame.
        dotPaint.setColor(Color.parseColor("#C4F60B"));
        if (curvePoints != null && curvePoints.length > 0) {
            // A larger dot marks the latest value and a small one marks where it meets the
            // baseline.
            canvas.drawCircle(curvePoints[curvePoints.length - 1].x, curvePoints[curvePoints.length - 1].y, 4 * density,
                    dotPaint);
            canvas.drawCircle(curvePoints[curvePoints.length - 1].x, rowHeight * 4, 2 * density, dotPaint);
        }
    }

    public void init(Context context) {
        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // getXShowText also sets month and daysInMonth, which computeLayout needs for dayWidth, so
        // it must run before the first measure.
        xLabels = getXShowText();

        initPaints();

    }

    private void initPaints() {
        solidPaint = new Paint();
        solidPaint.setAntiAlias(true);
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setColor(0x33ffffff);

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0x33ffffff);
        DashPathEffect effect = new DashPathEffect(new float[]{3 * density, 3 * density}, 1);
        dashPaint.setPathEffect(effect);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#C4F60B"));
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#ffc800"));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#15ffffff"));
        fillPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);

    }

    private void computeLayout() {
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        leftMargin = 32 * density;
        // 高度除以段数
        rowHeight = height / segmentCount;
        plotWidth = width - 64 * density;
        // For example, a 30-day month with plotWidth 300 gives 300 / 29 ≈ 10.34, so day 1 lands at
        // leftMargin and the last day lands at width - 32dp.
        dayWidth = plotWidth / (daysInMonth - 1);
        labelPoints = new PointF[xLabels.size()];
        dotPoints = new PointF[xLabels.size()];
        // This is a y value despite its name: the middle of the fifth band, for example 50 + 400 =
        // 450, with the text baseline 4dp lower.
        float x = rowHeight / 2 + rowHeight * 4;
        float y = x + 4 * density;
        // Labels fall on every fourth day, matching the i += 4 step in getXShowText, so label i
        // sits over day 1 + 4i.
        float offset = dayWidth * 4;
        for (int i = 0; i < xLabels.size(); i++) {
            labelPoints[i] = new PointF(leftMargin + i * offset, y);
            dotPoints[i] = new PointF(leftMargin + i * offset, rowHeight * 4);
        }
        // Curve points use the dayWidth and rowHeight just computed, so this call must come last.
        computeCurvePoints();
    }

    /**
     * 画线
     *
     * @param canvas
     */
    private void drawGrid(Canvas canvas) {
        if (canvas != null) {
            // Lines are drawn at rows 1 to 4; row 1 and the baseline row 4 are solid, and the two
            // between are dashed.
            for (int i = 0; i < 4; i++) {
                if (i == 0 || i == 3) {

                    canvas.drawPath(gridLine(i + 1), solidPaint);
                } else {
                    canvas.drawPath(gridLine(i + 1), dashPaint);
                }
            }
            dotPaint.setColor(Color.parseColor("#ffffff"));
            // drawSummary leaves textPaint left-aligned at 10dp, so the label style is restored
            // here on every frame.
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12 * density);
            for (int i = 0; i < xLabels.size(); i++) {
                canvas.drawText(xLabels.get(i), labelPoints[i].x, labelPoints[i].y, textPaint);
                canvas.drawCircle(dotPoints[i].x, dotPoints[i].y, 1 * density, dotPaint);
            }
        }
    }

    private void drawCurve(Canvas canvas) {
        Path linePath = new Path();
        Path fillPath = new Path();

        if (curvePoints != null && curvePoints.length > 0) {
            // 画线
            buildSmoothPath(linePath, curvePoints);
            // 如果数据只有一条，则画一条渐变的竖线
            if (curvePoints.length == 1) {
                int[] colors = {0xffcdff00, 0x7f95c843, 0x0044849e};
                LinearGradient shader = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);
                fillPaint.setStrokeWidth(2 * density);
                canvas.drawLine(curvePoints[0].x, curvePoints[0].y, curvePoints[0].x, rowHeight * 4, fillPaint);
            }
            // The fill is the curve, then drops to the baseline at the last x, runs back to the
            // first x, and rises to the first point, covering the area between curve and baseline.
            fillPath.addPath(linePath);
            fillPath.lineTo(curvePoints[curvePoints.length - 1].x, rowHeight * 4);
            fillPath.lineTo(curvePoints[0].x, rowHeight * 4);
            fillPath.lineTo(curvePoints[0].x, curvePoints[0].y);
            fillPath.close();
            canvas.drawPath(linePath, linePaint);
            canvas.drawPath(fillPath, fillPaint);
        }
    }

    private void drawSummary(Canvas canvas) {
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // For example, a 31-day March gives "3.1-3.31" through the "M.d" pattern.
        String timePaint = formatDate(month, 1) + "-" + formatDate(month, daysInMonth);
        // Half of the font height plus rowHeight, less 4dp, places the text near the middle of the
        // top band.
        float height = getFontHeight(textPaint) + rowHeight;
        canvas.drawText(timePaint, width - 16 * density, height / 2 - 4 * density, textPaint);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.LEFT);
        String totalUsage = context.getResources().getString(
                R.string.total_consumption,
                FileSizeUtils.formatFileSize(context, total, "0B"));
        float height2 = getFontHeight(textPaint) + rowHeight;
        canvas.drawText(totalUsage, 16 * density, height2 / 2 - 4 * density, textPaint);
        textPaint.setTextSize(10 * density);
        // textPaint is still left-aligned here, so the text starts at x = 16dp; y = rowHeight * 4
        // / 3 puts it just above the height where maxValue is plotted (1.5 * rowHeight).
        canvas.drawText(FileSizeUtils.formatFileSize(context, maxValue, "0B"),
                leftMargin - 16 * density, rowHeight + rowHeight / 3, textPaint);
    }

    /**
     * Both control points take the midpoint x of each pair and the y of their own end, so tangents
     * are flat at every data point and each segment stays within the y range of its two ends. For
     * example, (0,100) to (10,50) uses controls (5,100) and (5,50). The array must hold at least
     * one point.
     */
    private void buildSmoothPath(Path path, PointF[] chart1) {
        path.reset();
        int n = chart1.length;
        path.moveTo(chart1[0].x, chart1[0].y);
        for (int i = 0; i < n - 1; i++) {
            PointF start = chart1[i], end = chart1[i + 1];
            float t = (start.x + end.x) / 2;
            PointF control1 = new PointF();
            PointF control2 = new PointF();
            control1.y = start.y;
            control1.x = t;
            control2.y = end.y;
            control2.x = t;
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
        }
    }

    /**
     * 第index行的水平网格线
     *
     * @param index
     * @return
     */
    private Path gridLine(int index) {
        Path gridPath = new Path();
        // Grid lines run from 16dp to width - 16dp, wider than the plot's 32dp margins.
        float x = 16 * density;
        float y = rowHeight * index;
        gridPath.moveTo(x, y);
        gridPath.lineTo(width - 16 * density, y);
        return gridPath;
    }

    private void computeCurvePoints() {
        // Until setData stores a list, curvePoints stays null, and drawCurve and the last-point
        // dots draw nothing.
        if(data != null){
            List<Float> xs = xPositions(data.size());
            List<Float> ys = yPositions(data);
            // If the two lists differ in length, the previous curvePoints are kept.
            if ((xs == null && ys == null) || (xs.size() != ys.size())) {
                return;
            }
            int len = xs.size();

            curvePoints = new PointF[len];
            for (int i = 0; i < len; i++) {
                PointF p = new PointF(xs.get(i), ys.get(i));
                curvePoints[i] = p;
            }
        }
    }

    /**
     * 每个天的x值
     *
     * @param n
     * @return
     */
    private List<Float> xPositions(int n) {
        List<Float> list = new ArrayList<Float>();
        float offset = dayWidth;
        for (int i = 0; i < n; i++) {
            list.add(leftMargin + i * offset);
        }
        return list;
    }

    /**
     * Worked example of the scale: with rowHeight 100 and maxValue 1000, factor is (300 - 50) /
     * 1000 = 0.25, so 1000 plots at 400 - 250 = 150. With maxValue 0, every point sits on the
     * baseline.
     */
    private List<Float> yPositions(List<Long> data) {
        List<Float> list = new ArrayList<Float>();

        if (data.size() > 0) {

            float factor = maxValue == 0 ? 0f
                    : (float) ((rowHeight * (segmentCount - 2) - rowHeight / 2) * 1.0 / maxValue);

            for (int i = 0; i < data.size(); i++) {
                // Screen y grows downward, so values are subtracted from the baseline.
                float y = 0.0f - data.get(i) * factor;
                list.add(rowHeight * 4 + y);
            }
        }

        return list;
    }

    private List<String> getXShowText() {
        List<String> list = new ArrayList<String>();
        Calendar instance = Calendar.getInstance();
        month = instance.get(Calendar.MONTH);
        daysInMonth = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
        // For a 31-day month this yields days 1, 5, …, 29 (eight labels). The first label and the
        // last (where i + 4 passes daysInMonth) get the full M.d form, and the ones between get
        // only the day number.
        for (int i = 1; i < daysInMonth; i += 4) {
            if (i == 1) {
                list.add(formatDate(month, i));
            } else if (i + 4 > daysInMonth) {
                list.add(formatDate(month, i));
            } else {
                list.add(String.valueOf(i));
            }
        }
        return list;
    }

    private String formatDate(int month, int day) {
        // A new GregorianCalendar holds the current date, so only month and day are replaced and
        // the year stays the current one.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        SimpleDateFormat formatter = new SimpleDateFormat("M.d", Locale.getDefault());
        return formatter.format(calendar.getTimeInMillis());
    }

    /**
     * 对于给定的Paint求字体的高度
     *
     * @param paint
     * @return
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * 设置数据集
     *
     * @param data
     */
    public void setData(List<Long> data) {
        // A null or empty list keeps the previous data, total and maxValue, but layout and redraw
        // still run.
        if(data != null && data.size() > 0){
            this.data = data;
            total = 0;
            // maxValue starts at the first element; the loop then visits every element, raising
            // maxValue and adding each one to total.
            maxValue = this.data.get(0);

            for (int i = 0, len = this.data.size(); i < len; i++) {
                Long l = data.get(i);
                if (maxValue < l) {
                    maxValue = l;
                }
                total += l;
            }
        }
        computeLayout();
        invalidate();
    }
}
