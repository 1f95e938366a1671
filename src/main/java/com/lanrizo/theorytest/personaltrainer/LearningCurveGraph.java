/*
 * Draws a progress-over-time chart from values pushed in through setters: the span from the
 * earliest answer to now, the peak progress in percent, and points keyed by milliseconds since the
 * earliest answer with progress as a fraction. Each onDraw first recomputes the bottom inset and
 * the y-axis top that getPaddingBottom and valueToY rely on. It then draws the x axis with three
 * time labels, four dashed percent grid lines, a line from the zero point through every entry, and
 * a white box labelling the latest value. With no results, only the axis and a fixed 0–100% grid
 * appear.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;

import androidx.core.graphics.ColorUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LearningCurveGraph extends View {

    /**
     * Each key is milliseconds since the earliest date and each value is progress as a fraction,
     * multiplied by 100 when drawn. The list must be non-empty whenever noResults is false,
     * because onDraw reads its last entry.
     */
    List<Map.Entry<Long, Double>> pastProgressList;

    /**
     * Milliseconds from the earliest date to now. It scales every x position so that this span
     * ends at the third tick.
     */
    private long nowSinceMinimum;
    private float maxProgress;
    /**
     * Top of the y axis in percent, written in onDraw before the first valueToY call.
     */
    private float axisMax;
    private float textSize;
    private float textIndent;
    /**
     * Bottom space for the time labels, recomputed on each draw and added by getPaddingBottom.
     */
    private int bottomInset;

    private boolean noResults = false;

    private Paint gridPaint, textPaint, linePaint, pointPaint, axisPaint;

    private Path path;

    private Rect textBounds = new Rect();
    private RectF pointRect = new RectF();

    public LearningCurveGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Maps a percent linearly onto the padded height, with 0 at the bottom edge and axisMax at the
     * top. Example: height 1000, no view padding, inset 95 and axisMax 100 give yRange 905, so 50
     * maps to 452.5 and 0 maps to 905, near the x axis.
     */
    private float valueToY(float value) {
        float yRange = getHeight() - getPaddingTop() - getPaddingBottom();
        return (yRange - value / axisMax * yRange) + getPaddingTop();
    }

    private void initPaints() {
        float mainLineWidth = getResources().getDimension(R.dimen.graph_main_line_width);
        textSize = getResources().getDimension(R.dimen.graph_text_size);
        float secondaryLineWidth = getResources().getDimension(R.dimen.graph_horizontal_line_width);
        float dashRectWidth = getResources().getDimension(R.dimen.graph_dash_effect_first_value);
        float dashPathToRect = getResources().getDimension(R.dimen.graph_dash_effect_second_value);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(secondaryLineWidth);
        gridPaint.setAntiAlias(true);
        gridPaint.setPathEffect(new DashPathEffect(new float[] { dashRectWidth, dashPathToRect }, 0));

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(secondaryLineWidth);
        axisPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(mainLineWidth);
        linePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setColor(Color.WHITE);
        pointPaint.setAntiAlias(true);

        textIndent = getResources().getDimension(R.dimen.graph_text_indent);

        path = new Path();
    }

    /**
     * Picks the largest unit with a nonzero whole count, truncating: 90,000,000 ms is "1d ago",
     * 5,400,000 ms is "1h ago", and anything under a second is "0s ago".
     */
    public String formatElapsed(long elapsedMillis) {
        long days = TimeUnit.MILLISECONDS.toDays(elapsedMillis);
        if (days != 0) {
            return String.valueOf(days) + "d ago";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis);
        if (hours != 0) {
            return String.valueOf(hours) + "h ago";
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
        if (minutes != 0) {
            return String.valueOf(minutes) + "m ago";
        }
        return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)) + "s ago";
    }

    public String formatPercent(float value) {
        // Values of 1 and up drop their fraction (57.9 shows as 57%). Values above 0 but below 0.1
        // show as 0.1%, those between keep one decimal, and zero or less shows 0%.
        if (value >= 1) {
            return String.valueOf((int) value) + "%";
        } else if (value > 0) {
            return value < 0.1f ? "0.1%" : String.format(Locale.ENGLISH, "%.1f", value) + "%";
        } else {
            return "0%";
        }
    }

    /**
     * Adds the label inset so that valueToY maps zero up to the x axis instead of the bottom of
     * the view.
     */
    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + bottomInset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Use the gradient background when there are results
        if (!noResults) {
            setBackgroundResource(R.drawable.mock_test_graph_gradient);
        }

        int color = AppHelper.getThemeAttrColor(getContext(),
                R.attr.headerTextColor);
        color = ColorUtils.setAlphaComponent(color, 153);

        gridPaint.setColor(color);
        axisPaint.setColor(color);
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);

        // position the x axis so that there's some space in the bottom for the time labels
        bottomInset = (int) (getHeight() * 0.0952381f);
        // This fraction and the inset fraction above add up to one, so with no view padding
        // valueToY(0) lies on this axis line.
        float xAxisY = getHeight() * 0.9047619f;

        path.rewind();
        path.moveTo(getPaddingLeft(), xAxisY);
        path.lineTo(getWidth() - getPaddingRight(), xAxisY);
        canvas.drawPath(path, axisPaint);

        // The last 12% of the width is left to the right of the third tick for the value box. The
        // rest is split into thirds, and the third tick marks now.
        float xTickLength = getWidth() * 0.12f;
        float xTick1 = 0, xTick2 = 0, xTick3 = 0;
        if (!noResults) {
            xTick1 = (getWidth() - xTickLength) / 3;
            xTick2 = xTick1 * 2;
            xTick3 = xTick1 * 3;
            canvas.drawLine(xTick1, xAxisY, xTick1, xAxisY + xAxisY * 0.014f, axisPaint);
            canvas.drawLine(xTick2, xAxisY, xTick2, xAxisY + xAxisY * 0.014f, axisPaint);
            canvas.drawLine(xTick3, xAxisY, xTick3, xAxisY + xAxisY * 0.014f, axisPaint);
        }

        float horizontalOffset;
        float verticalOffset;
        float bottomMargin;
        long xTickInterval;
        String text;
        if (!noResults) {
            // show the x value on the bottom
            bottomMargin = getHeight() * 0.024f;
            // Ticks sit at thirds of the elapsed span, so the first is two intervals before now: a
            // span of 3 days gives "2d ago", "1d ago" and "Now".
            xTickInterval = nowSinceMinimum / 3;

            // draw the first tag on the x-axis
            text = formatElapsed(xTickInterval * 2);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            horizontalOffset = -textBounds.width() / 2.0f - textBounds.left;
            verticalOffset = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(text, xTick1 + horizontalOffset, getHeight() - verticalOffset * 2 - bottomMargin, textPaint);

            // draw the second tag on the x-axis
            text = formatElapsed(xTickInterval);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            horizontalOffset = -textBounds.width() / 2.0f - textBounds.left;
            verticalOffset = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(text, xTick2 + horizontalOffset, getHeight() - verticalOffset * 2 - bottomMargin, textPaint);

            // draw the third tag on the x-axis
            text = "Now";
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            horizontalOffset = -textBounds.width() / 2.0f - textBounds.left;
            canvas.drawText(text, xTick3 + horizontalOffset, getHeight() - verticalOffset * 2 - bottomMargin, textPaint);
        }

        // draw horizontal lines and vertical tags on the y-axis for the corresponding percent values
        int max = 100;
        if (!noResults) {
            // Rounds the peak up to a multiple of four so the quarter lines are whole percents:
            // 37.2 becomes 38 and then 40, giving lines at 10, 20, 30 and 40.
            max = (int) Math.ceil(maxProgress);
            while (max % 4 != 0) {
                max++;
            }
        }
        int[] gridLines = new int[4];
        // Set before the grid loop because valueToY divides by it.
        axisMax = max;
        gridLines[3] = max;
        int horizontalLine = max / 4;
        gridLines[0] = horizontalLine;
        gridLines[1] = horizontalLine * 2;
        gridLines[2] = horizontalLine * 3;
        for (int i = 0; i < 4; i++) {
            float y = valueToY(gridLines[i]);

            path.rewind();
            path.moveTo(getPaddingLeft(), y);
            path.lineTo(getWidth() - getPaddingRight(), y);
            canvas.drawPath(path, gridPaint);

            canvas.drawText(String.valueOf(gridLines[i]) + "%",
                    getPaddingLeft() + textIndent, y - textIndent, textPaint);
        }

        if (!noResults) {
            // draw a line with data points
            int lineColor = AppHelper.getThemeAttrColor(getContext(),
                    R.attr.mockGraphLineColor);
            linePaint.setColor(lineColor);
            path.rewind();
            // The line starts at the zero point on the left edge. Each entry then lies at its
            // share of the elapsed span times xTick3, so 1.5 days out of 3 with xTick3 at 600
            // gives x = 300.
            path.moveTo(getPaddingLeft(), valueToY(0));

            for (Map.Entry<Long, Double> entry : pastProgressList) {
                long elapsed = entry.getKey();
                double percent = entry.getValue() * 100.0;

                float xPos = (float) ((elapsed / (double) nowSinceMinimum)) * xTick3;
                float yPos = valueToY((float) percent);

                path.lineTo(xPos, yPos);
            }
            canvas.drawPath(path, linePaint);
        }

        float currentXPos = 0, currentYPos = 0, value = 0;
        if (!noResults) {
            // draw a round rectangle element and value that correspond to the most recent progress data point
            Map.Entry<Long, Double> entry = pastProgressList.get(pastProgressList.size() - 1);
            currentXPos = (float) ((entry.getKey() / (double) nowSinceMinimum)) * xTick3;
            value = (float) entry.getValue().doubleValue() * 100.0f;
            currentYPos = valueToY(value);
            // The box spans 10% to 90% of the tick gap to the right of the latest point, and a
            // third of that gap in height, centred on the point.
            pointRect.set(currentXPos + xTickLength * 0.1f, currentYPos - xTickLength / 6,
                    currentXPos + xTickLength * 0.9f, currentYPos + xTickLength / 6);
            canvas.drawRoundRect(pointRect, 10, 10, pointPaint);
        }

        if (!noResults) {
            // enter the formatted value on the most recent progress data point
            String pointText = formatPercent(value);
            // Switched to black so the label shows on the box, which is white in every theme. The
            // color is reset at the start of the next onDraw.
            textPaint.setColor(Color.BLACK);
            textPaint.getTextBounds(pointText, 0, pointText.length(), textBounds);
            float pointTextXOffset = -textBounds.width() / 2.0f - textBounds.left;
            float pointTextYOffset = textBounds.height() / 2.0f - textBounds.bottom;
            canvas.drawText(pointText, pointRect.centerX() + pointTextXOffset,
                    pointRect.centerY() + pointTextYOffset, textPaint);
        }
    }

    /**
     * None of the setters calls invalidate, so the caller must redraw after setting values.
     */
    public void setMaxProgress(double value) {
        this.maxProgress = (float)value;
    }

    /**
     * When true, onDraw skips the time labels, the line and the value box and uses a 0–100% grid,
     * so pastProgressList is never read.
     */
    public void setNoResultsCase(boolean noResults) {
        this.noResults = noResults;
    }

    public void setNowSinceMinimumDate(long time) {
        this.nowSinceMinimum = time;
    }

    public void setPastProgressList(List<Map.Entry<Long, Double>> value) {

        pastProgressList = value;
    }
}
