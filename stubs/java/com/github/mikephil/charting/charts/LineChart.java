// Stand-in for MPAndroidChart 2.1.x com.github.mikephil.charting.charts.LineChart (not available
// here). A plain View holding a LineData. onDraw scales all entries to their common min/max and
// draws each data set as a polyline with circles in its colours, the x labels, the left/right
// axis labels and the legend (one coloured box and label per data set); without data it draws
// nothing. Touch gestures, zoom, animations and the description are not reproduced: their
// settings are not kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 6;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private int gridBackgroundColor;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String desc) {
    }

    public void setNoDataTextDescription(String text) {
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** Resets zoom and drag; the stand-in never zooms, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    /**
     * The real chart reveals the data over the given durations; here the whole chart is simply
     * redrawn at once on the next frame, and the durations are not used.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float sd = getResources().getDisplayMetrics().scaledDensity;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        textPaint.setColor(Color.BLACK);

        List<String> xVals = data.getXVals();
        List<LineDataSet> sets = data.getDataSets();

        // Value ranges over every entry of every set.
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        int xMin = 0;
        int xMax = Math.max(0, xVals.size() - 1);
        for (LineDataSet set : sets) {
            for (Entry e : set.getYVals()) {
                yMin = Math.min(yMin, e.getVal());
                yMax = Math.max(yMax, e.getVal());
                xMin = Math.min(xMin, e.getXIndex());
                xMax = Math.max(xMax, e.getXIndex());
            }
        }
        if (yMin > yMax) {
            yMin = 0f;
            yMax = 1f;
        }
        if (yMin == yMax) {
            yMin -= 1f;
            yMax += 1f;
        }
        float ySpace = (yMax - yMin) * 0.05f;
        yMin -= ySpace;
        yMax += ySpace;
        if (xMin == xMax) {
            xMax = xMin + 1;
        }

        // Legend rows at the bottom.
        float legendText = 11 * sd;
        float box = 8 * d;
        float legendRow = legendText * 1.6f;
        textPaint.setTextSize(legendText);
        float usable = right - left;
        int rows = 1;
        float x = 0;
        for (LineDataSet set : sets) {
            float w = box + 4 * d + textPaint.measureText(label(set)) + 12 * d;
            if (x > 0 && x + w > usable) {
                rows++;
                x = 0;
            }
            x += w;
        }
        float legendTop = bottom - rows * legendRow;

        // Axis label space.
        float labelText = 10 * sd;
        textPaint.setTextSize(labelText);
        float xLabelHeight = xAxis.isDrawLabelsEnabled() ? labelText * 1.6f : 0f;
        float leftLabelWidth = axisLeft.isDrawLabelsEnabled() ? maxLabelWidth(yMin, yMax) + 6 * d : 0f;
        float rightLabelWidth = axisRight.isDrawLabelsEnabled() ? maxLabelWidth(yMin, yMax) + 6 * d : 0f;

        RectF content = new RectF(left + leftLabelWidth + 4 * d, top + 4 * d + xLabelHeight,
                right - rightLabelWidth - 4 * d, legendTop - 4 * d);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        fillPaint.setColor(gridBackgroundColor);
        canvas.drawRect(content, fillPaint);

        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1 * d);

        // X grid lines and labels.
        int step = xAxis.getLabelsToSkip() + 1;
        textPaint.setTextSize(labelText);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float xLabelY = content.top - labelText * 0.5f;
        for (int i = 0; i < xVals.size(); i += step) {
            float px = scaleX(i, xMin, xMax, content);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, content.top, px, content.bottom, gridPaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xVals.get(i), px, xLabelY, textPaint);
            }
        }

        // Y grid lines and labels.
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float v = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            float py = scaleY(v, yMin, yMax, content);
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, py, content.right, py, gridPaint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(formatY(v), content.left - 4 * d, py + labelText / 3f, textPaint);
            }
            if (axisRight.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(formatY(v), content.right + 4 * d, py + labelText / 3f, textPaint);
            }
        }

        // Axis lines.
        gridPaint.setColor(Color.GRAY);
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.right, content.top, gridPaint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, gridPaint);
        }
        if (axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, gridPaint);
        }

        // Data sets, in order: line then circles.
        for (LineDataSet set : sets) {
            List<Entry> entries = set.getYVals();
            if (set.getLineWidth() > 0f && entries.size() > 1) {
                Path path = new Path();
                for (int i = 0; i < entries.size(); i++) {
                    Entry e = entries.get(i);
                    float px = scaleX(e.getXIndex(), xMin, xMax, content);
                    float py = scaleY(e.getVal(), yMin, yMax, content);
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                linePaint.setColor(set.getColor());
                linePaint.setStrokeWidth(set.getLineWidth() * d);
                canvas.drawPath(path, linePaint);
            }
            float radius = set.getCircleSize() * d;
            if (radius > 0f) {
                for (Entry e : entries) {
                    float px = scaleX(e.getXIndex(), xMin, xMax, content);
                    float py = scaleY(e.getVal(), yMin, yMax, content);
                    fillPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(px, py, radius, fillPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        fillPaint.setColor(Color.WHITE);
                        canvas.drawCircle(px, py, radius / 2f, fillPaint);
                    }
                }
            }
        }

        // Legend.
        textPaint.setTextSize(legendText);
        textPaint.setTextAlign(Paint.Align.LEFT);
        x = 0;
        float rowTop = legendTop;
        for (LineDataSet set : sets) {
            String text = label(set);
            float w = box + 4 * d + textPaint.measureText(text) + 12 * d;
            if (x > 0 && x + w > usable) {
                rowTop += legendRow;
                x = 0;
            }
            float bx = left + x;
            float by = rowTop + (legendRow - box) / 2f;
            fillPaint.setColor(set.getColor());
            canvas.drawRect(bx, by, bx + box, by + box, fillPaint);
            canvas.drawText(text, bx + box + 4 * d, rowTop + legendRow / 2f + legendText / 3f, textPaint);
            x += w;
        }
    }

    private static String label(LineDataSet set) {
        return set.getLabel() != null ? set.getLabel() : "";
    }

    private float maxLabelWidth(float yMin, float yMax) {
        float w = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            w = Math.max(w, textPaint.measureText(formatY(yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1))));
        }
        return w;
    }

    private static String formatY(float v) {
        return String.format(java.util.Locale.US, "%.1f", v);
    }

    private static float scaleX(int xIndex, int xMin, int xMax, RectF content) {
        return content.left + content.width() * (xIndex - xMin) / (float) (xMax - xMin);
    }

    private static float scaleY(float val, float yMin, float yMax, RectF content) {
        return content.bottom - content.height() * (val - yMin) / (yMax - yMin);
    }
}
