/*
 * A LinearLayout that paints the LabelOverlay corner stroke over its children. setLabelVisible
 * toggles the stroke and invalidates the layout so the change shows on the next frame.
 */
package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LabeledLinearLayout extends LinearLayout {
  private LabelOverlay labelOverlay;

  public LabeledLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initLabel(context);
  }

  private void initLabel(Context context) {
    labelOverlay = new LabelOverlay(context);
    setWillNotDraw(false);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Children are drawn first, so the stroke lands on top of them.
    super.dispatchDraw(canvas);
    labelOverlay.draw(canvas);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  public void setLabelVisible(boolean visible) {
    labelOverlay.setVisible(visible);
    invalidate();
  }
}
