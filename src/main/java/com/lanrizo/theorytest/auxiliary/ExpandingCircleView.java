package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the accent colour, centred in the view, drawn at the radius last set. The
 * largest radius fits the size the layout gives the view.
 */
public class ExpandingCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;

    public ExpandingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(AppHelper.getAccentColor(context));
    }

    public int getMaxRadius() {
        return Math.min(getLayoutParams().width, getLayoutParams().height) / 2;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
