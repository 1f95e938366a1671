/*
 * Draws a number of flag icons from left to right, each in a square cell whose side is the view's
 * height. addFlag and setNumberOfFlagsToShow change the count and call invalidate, so the row is
 * redrawn with the new count.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanrizo.hptlibrary.R;

/**
 * A row of flags, one per tap, each as high as the view; flags beyond its width are not drawn.
 */
public class FlagsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int numberOfFlagsToShow;

    public FlagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.flag_color));
    }

    public void addFlag() {
        setNumberOfFlagsToShow(numberOfFlagsToShow + 1);
    }

    public void setNumberOfFlagsToShow(int numberOfFlagsToShow) {
        this.numberOfFlagsToShow = numberOfFlagsToShow;
        invalidate();
    }

    public int getNumberOfFlagsToShow() {
        return numberOfFlagsToShow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = getHeight();
        // A flag is drawn only if its whole cell fits. With height 40 and width 130 the cells end
        // at 40, 80 and 120, so a fourth cell, ending at 160, is left out. A count of zero or less
        // draws nothing.
        for (int i = 0; i < numberOfFlagsToShow && (i + 1) * size <= getWidth(); i++) {
            float left = i * size;
            // The pole spans 0.2 to 0.3 of the cell width at full height. The pennant runs from
            // the top of the pole to 0.9 of the width at a quarter of the height, then back to the
            // pole at half the height; the shared path is reset for each flag.
            canvas.drawRect(left + size * 0.2f, 0, left + size * 0.3f, size, paint);
            path.reset();
            path.moveTo(left + size * 0.3f, 0);
            path.lineTo(left + size * 0.9f, size * 0.25f);
            path.lineTo(left + size * 0.3f, size * 0.5f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
