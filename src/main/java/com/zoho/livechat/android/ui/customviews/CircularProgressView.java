/*
 * Draws a ring arc with a stroke 3 dp wide. In indeterminate mode a looping ValueAnimator moves
 * the start of a fixed 90° arc around the ring once a second. Otherwise a sweep is drawn from the
 * top, sized by the progress. setIndeterminate creates or cancels the animator, and every setter
 * invalidates so that onDraw reads the new state.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring-shaped progress for uploads and downloads: a spinning arc while indeterminate, otherwise
 * an arc of progress out of 100.
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate;
    private int progress;
    /**
     * Canvas angles start at three o'clock and run clockwise, so -90° is the top of the ring.
     */
    private float startAngle = -90f;
    private ValueAnimator spinner;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp converted to pixels; for example, a density of 2.0 gives a 6 px stroke.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    // Whether the spinner is shown instead of a progress value
    public boolean isIndeterminate() {
        return indeterminate;
    }

    // Stops the spinner's animation and starts the arc again from the top
    public void resetSpinner() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        startAngle = -90f;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) {
            // Without this guard, calling setIndeterminate(true) twice would start a second
            // animator, and the first could no longer be cancelled.
            if (spinner == null) {
                spinner = ValueAnimator.ofFloat(0f, 360f);
                spinner.setDuration(1000);
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.setInterpolator(new LinearInterpolator());
                spinner.addUpdateListener(animation -> {
                    // An animated value of 180 gives a start angle of 90°, so the arc runs from
                    // six o'clock to nine o'clock.
                    startAngle = (float) animation.getAnimatedValue() - 90f;
                    invalidate();
                });
                spinner.start();
            }
        } else {
            resetSpinner();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0–100; for example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator would keep invalidating a detached view. The indeterminate flag stays set,
        // and only a later setIndeterminate(true) creates a new animator.
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the ring
        // from being clipped at the view's bounds.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (indeterminate) {
            canvas.drawArc(bounds, startAngle, 90f, false, paint);
        } else {
            // Each percent is 3.6°; for example, progress 25 sweeps 90°, a quarter ring clockwise
            // from the top.
            canvas.drawArc(bounds, -90f, progress * 3.6f, false, paint);
        }
    }
}
