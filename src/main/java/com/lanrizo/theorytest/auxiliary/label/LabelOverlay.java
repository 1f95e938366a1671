/*
 * Draws one thick, accent-coloured diagonal line across the top-left corner of the canvas it is
 * given, unless setVisible(false) has hidden it. All sizes are fixed once in init from dp values,
 * and draw rebuilds the single Path on every call.
 */
package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.lanrizo.theorytest.moto.R;

import androidx.core.content.ContextCompat;

public class LabelOverlay {
  private int labelSize;
  private int strokeWidth;
  private float startX;
  private float startY;
  private float endX;
  private float endY;
  private boolean visible;

  private Context context;
  private Paint paint;
  private Path path;

  public LabelOverlay(Context context) {
    visible = true;
    init(context);
  }

  /**
   * Rounds to the nearest pixel: at density 2.0, 18 dp gives 36.5, which is cast to 36.
   */
  private int dpToPx(float dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  private void init(Context context) {
    this.context = context;
    labelSize = dpToPx(18);
    strokeWidth = dpToPx(10);
    // Diagonal stroke across the top-left corner
    startX = 0f;
    // This uses integer division. With labelSize 36 and strokeWidth 20, both endpoints sit 46 px
    // from the corner, so the line runs from (0, 46) to (46, 0).
    startY = labelSize + strokeWidth/2;
    endX = labelSize + strokeWidth/2;
    endY = 0f;
    paint = new Paint();
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    path = new Path();
    path.reset();
    paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    paint.setStrokeWidth(strokeWidth);
  }

  protected void draw(Canvas canvas) {
    if (!visible) return;
    // The Path is cleared first so that repeated draws do not pile up extra segments.
    path.reset();
    path.moveTo(startX, startY);
    path.lineTo(endX, endY);
    canvas.drawPath(path, paint);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
