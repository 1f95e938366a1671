/*
 * Draws a short radial tick and a two-line "PASS"/"mark" label marking where the pass percentage
 * falls on a circular results chart. The constructor sets up both paints from theme colours and
 * dimension resources and measures the two label words once. A one-shot layout listener then turns
 * the percentage into the tick's start and end points, which onDraw reads. Nothing is drawn until
 * that listener has run, and the geometry is not computed again afterwards.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;

public class PassMarkView extends View {
    /**
     * Percentage around the ring where the tick sits; the layout listener reads it only once, so a
     * value set after the first layout is not used.
     */
    private float passPercent = 86;
    private Paint linePaint;
    private TextPaint textPaint;
    private float lineStartX, lineStartY, lineEndX, lineEndY;
    private float passTextWidth, passTextHeight, markTextWidth, markTextHeight;
    /**
     * Set by the first layout callback; it keeps onDraw from using unset coordinates and stops the
     * geometry from being recomputed on later layouts.
     */
    private boolean layoutReady = false;
    /**
     * Reused for both label measurements, so its contents are overwritten by each getTextBounds
     * call.
     */
    private Rect textBounds = new Rect();

    public PassMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        float markLineWidth = getResources().getDimension(R.dimen.results_chart_line_width);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(markLineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(AppHelper.getThemeAttrColor(getContext(),R.attr.headerTextColor));
        linePaint.setStrokeCap(Paint.Cap.SQUARE);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(AppHelper.getThemeAttrColor(getContext(),R.attr.headerTextColor));
        textPaint.setTextSize(getResources().getDimension(R.dimen.results_chart_text_size));
        // Label sizes are measured here, once, because onDraw places the words relative to these
        // widths and heights.
        textPaint.getTextBounds("PASS", 0, 4, textBounds);
        passTextWidth = textBounds.width();
        passTextHeight = textBounds.height();
        String markText = "mark";
        textPaint.getTextBounds(markText, 0, markText.length(), textBounds);
        markTextWidth = textBounds.width();
        markTextHeight = textBounds.height();

        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (layoutReady) return;
                layoutReady = true;
                int width = PassMarkView.this.getWidth() - PassMarkView.this.getPaddingLeft() - PassMarkView.this.getPaddingRight();
                int height = PassMarkView.this.getHeight() - PassMarkView.this.getPaddingTop() - PassMarkView.this.getPaddingBottom();
                float centerX = width / 2.f;
                float centerY = height / 2.f;
                float chartDimen = PassMarkView.this.getResources().getDimension(R.dimen.results_chart_width);
                float chartLineWidth = PassMarkView.this.getResources().getDimension(R.dimen.results_chart_thickness);
                float markRadius = chartDimen / 2.f;
                float chartAuxiliaryDistance = getResources().getDimension(R.dimen.results_chart_auxiliary_distance);
                // 0% maps to -270°, which the subtraction below puts at the top of the ring, and
                // the angle grows clockwise: 25% gives -180°, the right side. The default 86 gives
                // 39.6°, which lands up and to the left of the centre.
                float rad = (float) Math.toRadians(passPercent * 360 / 100.f - 270.f);
                // The tick starts inside the ring at radius minus ring thickness, nudged up and
                // left by just under half the stroke width.
                lineStartX = centerX - (float) ((markRadius - chartLineWidth) * Math.cos(rad)) - markLineWidth * 0.9f / 2;
                lineStartY = centerY - (float) ((markRadius - chartLineWidth) * Math.sin(rad)) - markLineWidth * 0.9f / 2;
                // The tick ends outside the ring, at the auxiliary distance past the chart radius.
                lineEndX = centerX - (float) ((markRadius + chartAuxiliaryDistance) * Math.cos(rad));
                lineEndY = centerY - (float) ((markRadius + chartAuxiliaryDistance) * Math.sin(rad));
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!layoutReady) return;
        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);
        // Both words start 1.2 PASS-widths left of the tick's end. "PASS" sits above that point
        // and "mark" sits below it.
        canvas.drawText("PASS", (float) (lineEndX - passTextWidth * 1.2f), (float) (lineEndY - passTextHeight * 0.5f), textPaint);
        canvas.drawText("mark", (float) (lineEndX - passTextWidth * 1.2f), (float) (lineEndY  + markTextHeight * 0.9f), textPaint);
    }

    public void setColorToElements(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Stored only. A redraw or new geometry happens only if this is called before the first
     * layout.
     */
    public void setPassPercent(float passPercent) {
        this.passPercent = passPercent;
    }
}
