package digital.simply.goalsandtasks.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A horizontally scrollable row of balls showing the available count.
 * Tapping the pool notifies the listener.
 */
public class BallPoolView extends View {

    public interface OnBallPoolTapListener {
        void onPoolTapped();
    }

    private OnBallPoolTapListener listener;

    private static final float BALL_RADIUS_DP = 14f;
    private static final float BALL_SPACING_DP = 4f;
    private static final float LIFTED_Y_OFFSET_DP = -10f;
    private static final float HORIZONTAL_INSET_DP = 12f;
    private static final float LIFTED_SCALE = 1.2f;

    private int availableBalls = 0;
    private int liftedCount = 0;
    private double partialFraction = 0;
    // When true, the partial ball is drawn lifted at slot liftedCount
    private boolean partialIsLifted = false;
    private double liftedPartialFraction = 0;

    // Horizontal offset applied to all balls while the count-change animation runs;
    // animates from -delta ball pitches back to 0.
    private float shiftOffset = 0f;
    private android.animation.ValueAnimator shiftAnimator;

    private float scrollOffsetX = 0f;

    private float ballRadius;
    private float ballSpacing;
    private float liftedYOffset;
    private float horizontalInset;

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint liftedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partialBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partialFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector;

    public BallPoolView(Context context) { super(context); init(); }
    public BallPoolView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public BallPoolView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        ballRadius = dpToPx(BALL_RADIUS_DP);
        ballSpacing = dpToPx(BALL_SPACING_DP);
        liftedYOffset = dpToPx(LIFTED_Y_OFFSET_DP);
        horizontalInset = dpToPx(HORIZONTAL_INSET_DP);

        ballPaint.setColor(0xD9FFFFFF);
        ballPaint.setStyle(Paint.Style.FILL);

        liftedPaint.setColor(0xFFFFFFFF);
        liftedPaint.setStyle(Paint.Style.FILL);

        glowPaint.setColor(0x55FFFFFF);
        glowPaint.setStyle(Paint.Style.FILL);

        shadowPaint.setColor(0x40000000);
        shadowPaint.setStyle(Paint.Style.FILL);

        partialBasePaint.setColor(0xFF444444);
        partialBasePaint.setStyle(Paint.Style.FILL);

        partialFillPaint.setColor(0xD9FFFFFF);
        partialFillPaint.setStyle(Paint.Style.FILL);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) listener.onPoolTapped();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so adding it scrolls the
                // content toward its end.
                scrollOffsetX += distanceX;
                clampScroll();
                invalidate();
                return true;
            }
        });
    }

    public void setOnBallPoolTapListener(OnBallPoolTapListener listener) {
        this.listener = listener;
    }

    public void setAvailableBalls(int count) {
        // Negative counts are stored as 0.
        int clamped = Math.max(0, count);
        int delta = clamped - availableBalls;
        availableBalls = clamped;
        // Re-clamp after the count changes so a shrunk row cannot stay scrolled past its new end.
        clampScroll();
        // With zero width the view is not laid out yet, so the change is applied without
        // animating. An unchanged count also just redraws.
        if (delta != 0 && getWidth() > 0) {
            startShiftAnimation(delta);
        } else {
            invalidate();
        }
    }

    /**
     * Animate the balls from an offset of -delta*(ballPitch) back to 0.
     */
    private void startShiftAnimation(int delta) {
        // Cancelling first keeps two animators from writing shiftOffset at the same time. The new
        // animation starts from the new delta, not from wherever the old one had reached.
        if (shiftAnimator != null && shiftAnimator.isRunning()) shiftAnimator.cancel();
        float ballPitch = ballRadius * 2 + ballSpacing;
        // Starting at -delta pitches puts the balls back where they sat before the count changed,
        // then slides them to their new slots. For example, going from 3 to 5 balls starts at -2
        // pitches.
        shiftAnimator = android.animation.ValueAnimator.ofFloat(-delta * ballPitch, 0f);
        shiftAnimator.setDuration(250);
        shiftAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        shiftAnimator.addUpdateListener(animation -> {
            shiftOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        shiftAnimator.start();
    }

    /**
     * How many balls (from the left) are currently lifted.
     * The lifted balls are drawn raised by the lifted offset and at 120% scale.
     */
    public void setLiftedCount(int count) {
        // Kept within 0..availableBalls, so the lifted pass never draws slots beyond the row. This
        // uses the count at call time, so set the available count first.
        liftedCount = Math.max(0, Math.min(count, availableBalls));
        invalidate();
    }

    public int getAvailableBalls() {
        return availableBalls;
    }

    /** Set the fraction filled for the partial ball at slot index availableBalls. */
    public void setPartialFraction(double fraction) {
        // Fractions under 0.01, including negatives, count as no partial ball. hasPartial uses the
        // same threshold.
        partialFraction = fraction >= 0.01 ? fraction : 0;
        invalidate();
    }

    /** When true, the partial ball is drawn lifted (at slot liftedCount). */
    public void setPartialIsLifted(boolean lifted) {
        partialIsLifted = lifted;
        invalidate();
    }

    /** Set the fraction filled for the lifted partial ball (used when partialIsLifted=true). */
    public void setLiftedPartialFraction(double fraction) {
        // Uses the same 0.01 cutoff as the unlifted partial.
        liftedPartialFraction = fraction >= 0.01 ? fraction : 0;
        invalidate();
    }

    public boolean hasPartial() { return partialFraction >= 0.01; }

    /** Returns the center X of the partial ball at slot availableBalls. */
    public float getPartialBallCenterX() {
        // This leaves out shiftOffset, so during the shift animation it gives the resting position
        // rather than the drawn one.
        return horizontalInset + ballRadius + availableBalls * (ballRadius * 2 + ballSpacing) - scrollOffsetX;
    }

    private float getTotalContentWidth() {
        // The partial ball takes one extra slot after the full balls.
        int total = availableBalls + (hasPartial() ? 1 : 0);
        if (total <= 0) return 0;
        // Insets on both sides plus diameters plus the gaps between balls. For example, 3 balls
        // with r=14dp and spacing 4dp give 24 + 84 + 8 = 116dp.
        float width = horizontalInset * 2 + total * (ballRadius * 2) + (total - 1) * ballSpacing;
        return width;
    }

    private void clampScroll() {
        // When the content is narrower than the view, maxScroll is 0 and scrolling stays pinned at
        // the start.
        float maxScroll = Math.max(0, getTotalContentWidth() - getWidth());
        scrollOffsetX = Math.max(0, Math.min(scrollOffsetX, maxScroll));
    }

    /**
     * Returns the center X for a ball at the given index.
     */
    public float getBallCenterX(int index) {
        return horizontalInset + ballRadius + index * (ballRadius * 2 + ballSpacing) - scrollOffsetX;
    }

    /**
     * Returns the Y center for the ball row.
     */
    public float getBallCenterY() {
        // Bottom-aligned with a 2dp margin. Lifted balls rise above this line, so the view needs
        // headroom for the lift offset and the larger radius.
        return getHeight() - ballRadius - dpToPx(2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean hasPartial = hasPartial();
        if (availableBalls <= 0 && !hasPartial) return;

        float cy = getBallCenterY();
        float pitch = ballRadius * 2 + ballSpacing;

        // Draw balls that are not lifted
        for (int i = 0; i < availableBalls; i++) {
            float cx = horizontalInset + ballRadius + i * pitch - scrollOffsetX + shiftOffset;
            // Balls fully left of the view are skipped. Past the right edge every later ball is
            // off-screen too, so the loop ends there.
            if (cx + ballRadius < 0) continue;
            if (cx - ballRadius > getWidth()) break;
            // Lifted slots stay empty here. Drawing them now would leave a base ball visible under
            // the raised one.
            boolean isLifted = i < liftedCount;
            if (!isLifted) {
                canvas.drawCircle(cx, cy, ballRadius, ballPaint);
            }
            // Lifted slots are drawn raised in a later pass
        }

        // Draw partial ball at slot availableBalls when not lifted
        if (hasPartial && !partialIsLifted) {
            // The partial ball sits in the slot right after the last full ball.
            float partalCx = horizontalInset + ballRadius + availableBalls * pitch - scrollOffsetX + shiftOffset;
            drawPartialBall(canvas, partalCx, cy, ballRadius, partialFraction, false);
        }

        // Draw lifted balls raised and enlarged, with a shadow at their base position
        for (int i = 0; i < liftedCount; i++) {
            float cx = horizontalInset + ballRadius + i * pitch - scrollOffsetX + shiftOffset;
            if (cx + ballRadius < 0) continue;
            if (cx - ballRadius > getWidth()) break;
            float liftY = cy + liftedYOffset;
            float liftRadius = ballRadius * LIFTED_SCALE;
            // The shadow stays at the base row position to show where the raised ball came from.
            canvas.drawCircle(cx, cy, ballRadius * 0.9f, shadowPaint);
            canvas.drawCircle(cx, liftY, liftRadius, liftedPaint);
        }

        // Draw lifted partial ball right after the lifted balls
        if (partialIsLifted && liftedPartialFraction >= 0.01) {
            // A lifted partial follows the lifted balls at slot liftedCount, not at slot
            // availableBalls.
            float partalCx = horizontalInset + ballRadius + liftedCount * pitch - scrollOffsetX + shiftOffset;
            float liftY = cy + liftedYOffset;
            float liftRadius = ballRadius * LIFTED_SCALE;
            canvas.drawCircle(partalCx, cy, ballRadius * 0.9f, shadowPaint);
            drawPartialBall(canvas, partalCx, liftY, liftRadius, liftedPartialFraction, true);
        }
    }

    private void drawPartialBall(Canvas canvas, float cx, float cy, float radius, double fraction, boolean lifted) {
        canvas.drawCircle(cx, cy, radius, partialBasePaint);
        float bottom = cy + radius;
        // The fill rises from the bottom. For example, fraction 0.25 with radius 14 fills the
        // lowest 7px of the 28px height.
        float fillTop = bottom - (float) (fraction * 2 * radius);
        // save/restore keeps the clip from leaking into later draws.
        canvas.save();
        canvas.clipRect(cx - radius, fillTop, cx + radius, bottom);
        // A lifted partial uses the opaque lifted color so it matches the other raised balls.
        Paint fill = lifted ? liftedPaint : partialFillPaint;
        canvas.drawCircle(cx, cy, radius, fill);
        canvas.restore();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
