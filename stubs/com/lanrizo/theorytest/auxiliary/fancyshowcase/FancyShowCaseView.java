// Stand-in for the FancyShowCaseView library: an overlay over the activity that dims all but the focused view and shows a custom view.
package com.lanrizo.theorytest.auxiliary.fancyshowcase;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws the dimmed layer and its focus hole itself, and show() inflates the custom view on its
 * first call and attaches the overlay to the window's decor view; the Builder writes straight into
 * the view, and a queue chains showcases through afterDismiss.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final RectF focusRect = new RectF();
    private final int[] location = new int[2];
    private final float density;
    private View focusView;
    private int customViewLayout;
    private OnViewInflateListener viewInflateListener;
    private View customView;
    private FocusShape focusShape = FocusShape.CIRCLE;
    private boolean outsideTouchDisabled;
    private boolean focusAnimated = true;
    private boolean closeOnTouch = true;
    private int focusGravity;
    private FancyShowCaseListener dismissListener;
    private float reveal = 1f;
    Runnable afterDismiss;

    private FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0xCC000000);
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
    }

    public void show() {
        if (getParent() != null) return;
        if (customView == null && customViewLayout != 0) {
            customView = LayoutInflater.from(activity).inflate(customViewLayout, this, false);
            if (focusGravity != 0) ((LayoutParams) customView.getLayoutParams()).gravity = focusGravity;
            addView(customView);
            if (viewInflateListener != null) viewInflateListener.onViewInflate(this, customView);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (focusAnimated) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
            animator.addUpdateListener(animation -> {
                reveal = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    /** Removes the overlay, tells the dismiss listener and lets a queue show its next showcase. */
    public void dismiss() {
        if (!detach()) return;
        // The id passed is always null here, where the library passes the id given with showOnce.
        if (dismissListener != null) dismissListener.onDismiss(null);
        if (afterDismiss != null) afterDismiss.run();
    }

    /** Removes the overlay without telling anyone. */
    public void removeView() {
        detach();
    }

    void skip() {
        // The id is null here as well.
        if (detach() && dismissListener != null) dismissListener.onSkipped(null);
    }

    private boolean detach() {
        if (getParent() == null) return false;
        ((ViewGroup) getParent()).removeView(this);
        return true;
    }

    public void setDismissListener(FancyShowCaseListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /** The focused view's bounds in this overlay's coordinates (empty when there is none). */
    private void updateFocusRect() {
        if (focusView != null && focusView.isShown()) {
            getLocationInWindow(location);
            float left = -location[0], top = -location[1];
            focusView.getLocationInWindow(location);
            left += location[0];
            top += location[1];
            focusRect.set(left, top, left + focusView.getWidth(), top + focusView.getHeight());
        } else {
            focusRect.setEmpty();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        updateFocusRect();
        if (!focusRect.isEmpty()) {
            float centerX = focusRect.centerX(), centerY = focusRect.centerY();
            if (focusShape == FocusShape.CIRCLE) {
                dimPath.addCircle(centerX, centerY, reveal * (float) Math.hypot(focusRect.width(), focusRect.height()) / 2, Path.Direction.CW);
            } else {
                float halfWidth = reveal * (focusRect.width() / 2 + 8 * density), halfHeight = reveal * (focusRect.height() / 2 + 8 * density);
                dimPath.addRoundRect(new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight),
                        12 * density, 12 * density, Path.Direction.CW);
            }
        }
        canvas.drawPath(dimPath, dimPaint);
    }

    /** Outside the focus, touches are blocked when outside touch is disabled; else a tap closes it, or touches pass on. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateFocusRect();
        boolean inFocus = focusRect.contains(event.getX(), event.getY());
        if (outsideTouchDisabled && !inFocus) return true;
        if (!closeOnTouch) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    public static class Builder {
        private final FancyShowCaseView view;

        public Builder(Activity activity) {
            view = new FancyShowCaseView(activity);
        }

        public Builder focusOn(View focusView) {
            view.focusView = focusView;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            view.customViewLayout = layoutResource;
            view.viewInflateListener = listener;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            view.focusShape = focusShape;
            return this;
        }

        public Builder disableOutsideTouch() {
            view.outsideTouchDisabled = true;
            return this;
        }

        public Builder focusAnimated(boolean focusAnimated) {
            view.focusAnimated = focusAnimated;
            return this;
        }

        /** Where the custom view sits in the overlay (its layout gravity). */
        public Builder focusGravity(int gravity) {
            view.focusGravity = gravity;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            view.closeOnTouch = closeOnTouch;
            return this;
        }

        public Builder fitSystemWindows(boolean fitSystemWindows) {
            view.setFitsSystemWindows(fitSystemWindows);
            return this;
        }

        public Builder dismissListener(FancyShowCaseListener listener) {
            view.dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return view;
        }
    }
}
