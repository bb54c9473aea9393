// Stand-in for the CircleProgressView library, which no registry here serves: only what Prealarm and BadgeSos call.
// A circle whose rim carries an arc for value / max value, and the value as text once a text mode is set.
package at.grabner.circleprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    public interface OnAnimationStateChangedListener {
        void onAnimationStateChanged(AnimationState animationState);
    }

    private float maxValue = 100;
    private float currentValue;
    private TextMode textMode;

    private final int barColor = 0xFF1E88E5;
    private final int textColor = Color.BLACK;
    private int rimColor = 0x33000000;
    private int fillCircleColor = Color.TRANSPARENT;
    private int innerContourColor = Color.TRANSPARENT;
    private int outerContourColor = Color.TRANSPARENT;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    private ValueAnimator animator;
    private AnimationState animationState = AnimationState.IDLE;

    private OnProgressChangedListener onProgressChangedListener;
    private OnAnimationStateChangedListener onAnimationStateChangedListener;

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    public void setOnAnimationStateChangedListener(OnAnimationStateChangedListener listener) {
        onAnimationStateChangedListener = listener;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setValue(float value) {
        stopAnimation();
        setCurrentValue(value);
    }

    // Moves from the current value to this one in durationMs, then goes back to IDLE
    public void setValueAnimated(float value, long durationMs) {
        stopAnimation();

        animator = ValueAnimator.ofFloat(currentValue, value);
        animator.setDuration(durationMs);
        animator.addUpdateListener(animation -> setCurrentValue((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == animator) {
                    animator = null;
                }
                setAnimationState(AnimationState.IDLE);
            }
        });
        setAnimationState(AnimationState.ANIMATING);
        animator.start();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    public void setFillCircleColor(int color) {
        fillCircleColor = color;
        invalidate();
    }

    public void setInnerContourColor(int color) {
        innerContourColor = color;
        invalidate();
    }

    public void setOuterContourColor(int color) {
        outerContourColor = color;
        invalidate();
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void setCurrentValue(float value) {
        if (value == currentValue) {
            return;
        }

        currentValue = value;
        if (onProgressChangedListener != null) {
            onProgressChangedListener.onProgressChanged(value);
        }
        invalidate();
    }

    private void setAnimationState(AnimationState state) {
        if (state == animationState) {
            return;
        }

        animationState = state;
        if (onAnimationStateChangedListener != null) {
            onAnimationStateChangedListener.onAnimationStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }

        float rimWidth = diameter / 10;
        float radius = (diameter - rimWidth) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillCircleColor);
        canvas.drawCircle(cx, cy, radius - rimWidth / 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(rimWidth);
        paint.setColor(rimColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(barColor);
        canvas.drawArc(circle, -90, 360 * currentValue / maxValue, false, paint);

        paint.setStrokeWidth(Math.max(1, rimWidth / 10));
        paint.setColor(outerContourColor);
        canvas.drawCircle(cx, cy, radius + rimWidth / 2, paint);
        paint.setColor(innerContourColor);
        canvas.drawCircle(cx, cy, radius - rimWidth / 2, paint);

        if (textMode == TextMode.VALUE) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * 0.6f);
            canvas.drawText(String.valueOf(Math.round(currentValue)), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
