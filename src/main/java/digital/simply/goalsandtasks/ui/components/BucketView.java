/*
 * Draws a bucket as a filled, outlined path with an oval rim lip, packs a grid of balls inside it,
 * and shows lifted balls in a centered row hovering at the top edge. Setters store counts, color
 * and fill fractions and call invalidate, and onDraw recomputes every position from the current
 * size on each pass. onDraw paints in layers: body, filled lip, packed balls, lip outline, then
 * lifted balls, so later layers cover earlier ones. A partial ball is a dark circle whose lower
 * part is filled in proportion to a fraction. Taps are reported with the stored goal index.
 */
package digital.simply.goalsandtasks.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import digital.simply.goalsandtasks.utils.Utils;

/**
 * Custom view that draws a bucket shape (Canvas paths) holding balls.
 * - Rim lip oval at the top
 * - Body filled with the bucket color
 * - Single-tap reports the goal index to the listener
 */
public class BucketView extends View {

    public interface OnBucketTapListener {
        void onBucketTapped(int goalIndex);
    }

    /**
     * Pixel versions of the dp constants are computed once in init, while the fraction constants
     * scale with the view's current width and height in onDraw.
     */
    private static final float RIM_STROKE_DP = 3f;
    private static final float RIM_LIP_HEIGHT_DP = 8f;
    private static final float SIDE_INSET_FRACTION = 0.10f;
    private static final float BOTTOM_CURVE_FRACTION = 0.15f;
    private static final float MAX_BALL_RADIUS_DP = 12f;
    private static final float MIN_BALL_RADIUS_DP = 3f;
    private static final float BALL_PADDING_DP = 2f;
    /**
     * 16.8dp equals BallPoolView's 14dp ball radius times its 1.2 lifted scale, so lifted balls
     * have the same size in both views.
     */
    private static final float LIFTED_BALL_RADIUS_DP = 16.8f;
    private static final float LIFTED_Y_OFFSET_DP = -10f;

    private OnBucketTapListener listener;
    private GestureDetector gestureDetector;
    /**
     * -1 means no goal is set, and taps are ignored until setGoalIndex gives 0 or more.
     */
    private int goalIndex = -1;

    private float rimStroke;
    private float rimLipHeight;
    private float maxBallRadius;
    private float minBallRadius;
    private float ballPadding;

    private int bucketColor = 0xFF888888;
    private int rimColor = 0xFF666666;
    private int ballCount = 0;
    private int liftedCount = 0;
    private double partialFraction = 0;
    // When true, a partial ball is drawn among the lifted balls
    private boolean liftedIncludesPartial = false;
    private double liftedPartialFraction = 0;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint liftedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partialBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partialFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bucketPath = new Path();

    public BucketView(Context context) { super(context); init(); }
    public BucketView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public BucketView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        rimStroke = dpToPx(RIM_STROKE_DP);
        rimLipHeight = dpToPx(RIM_LIP_HEIGHT_DP);
        maxBallRadius = dpToPx(MAX_BALL_RADIUS_DP);
        minBallRadius = dpToPx(MIN_BALL_RADIUS_DP);
        ballPadding = dpToPx(BALL_PADDING_DP);

        fillPaint.setStyle(Paint.Style.FILL);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimStroke);
        rimPaint.setStrokeJoin(Paint.Join.ROUND);

        ballPaint.setColor(0xFFFFFFFF);
        ballPaint.setStyle(Paint.Style.FILL);

        liftedPaint.setColor(0xFFFFFFFF);
        liftedPaint.setStyle(Paint.Style.FILL);

        shadowPaint.setColor(0x40000000);
        shadowPaint.setStyle(Paint.Style.FILL);

        partialBasePaint.setColor(0xFF444444);
        partialBasePaint.setStyle(Paint.Style.FILL);

        partialFillPaint.setColor(0xFFFFFFFF);
        partialFillPaint.setStyle(Paint.Style.FILL);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null && goalIndex >= 0) listener.onBucketTapped(goalIndex);
                return true;
            }
        });
    }

    public void setOnBucketTapListener(OnBucketTapListener listener) { this.listener = listener; }

    public void setGoalIndex(int index) { this.goalIndex = index; }

    public void setBucketColor(int color) {
        this.bucketColor = color;
        // Both paints are updated here because onDraw never sets colors, so the rim and lip only
        // follow the bucket color through this setter.
        this.rimColor = Utils.getDarkerColor(color);
        fillPaint.setColor(bucketColor);
        rimPaint.setColor(rimColor);
        invalidate();
    }

    public void setBallCount(int count) {
        this.ballCount = Math.max(0, count);
        invalidate();
    }

    public int getBallCount() { return ballCount; }

    public void setLiftedCount(int count) {
        // Only negative counts are raised to 0, and the count is not limited by ballCount, because
        // lifted balls are drawn in their own row apart from the bucket's contents.
        this.liftedCount = Math.max(0, count);
        invalidate();
    }

    /** Set the fill fraction for the partial ball drawn in this bucket's grid. */
    public void setPartialFraction(double fraction) {
        // Fractions below 0.01 become 0, which hides the partial ball: 0.005 is stored as 0, and
        // onDraw then treats the bucket as having no partial.
        this.partialFraction = fraction >= 0.01 ? fraction : 0;
        invalidate();
    }

    /** When true, a partial ball is drawn lifted in addition to the liftedCount balls. */
    public void setLiftedIncludesPartial(boolean includes) {
        // The lifted partial is drawn whenever this is true, even when the lifted fraction is 0,
        // in which case it shows as an unfilled dark ball.
        this.liftedIncludesPartial = includes;
        invalidate();
    }

    /** Set the fill fraction for the partial lifted ball (when liftedIncludesPartial is true). */
    public void setLiftedPartialFraction(double fraction) {
        this.liftedPartialFraction = fraction >= 0.01 ? fraction : 0;
        invalidate();
    }

    /** Returns the Y position where lifted balls should hover. */
    public float getLiftedBallCenterY() {
        // This uses the same formula as the row center in drawLiftedBalls. With -10dp and 16.8dp
        // the center is 6.8dp below the view's top, so the upper part of the ball extends past the
        // top edge.
        float yOffset = dpToPx(LIFTED_Y_OFFSET_DP);
        return yOffset + dpToPx(LIFTED_BALL_RADIUS_DP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Before layout, or at zero size, nothing is drawn, so no path is built from zero
        // dimensions.
        if (w == 0 || h == 0) return;

        float inset = w * SIDE_INSET_FRACTION;
        float left = inset;
        float right = w - inset;
        float bottom = h;
        float topLip = rimLipHeight;
        // Example: w=100 and h=200 give left 10, right 90 and a 30px bottom curve.
        float bottomCurve = h * BOTTOM_CURVE_FRACTION;

        bucketPath.reset();
        bucketPath.moveTo(left, topLip);
        bucketPath.lineTo(left, bottom - bottomCurve);
        RectF bottomOval = new RectF(left, bottom - bottomCurve * 2, right, bottom);
        // The arc starts at the oval's left point (180°) and sweeps -180° through its lowest point
        // to its right point, which rounds the bottom. With h=200 the oval spans y 140 to 200.
        bucketPath.arcTo(bottomOval, 180, -180, false);
        bucketPath.lineTo(right, topLip);
        bucketPath.close();

        canvas.drawPath(bucketPath, fillPaint);
        canvas.drawPath(bucketPath, rimPaint);

        // The lip oval is 2*topLip tall, so its lower half reaches down to topLip, where the
        // body's side lines begin.
        RectF lipOval = new RectF(left, 0, right, topLip * 2);
        canvas.drawOval(lipOval, fillPaint);

        boolean hasPartial = partialFraction >= 0.01;
        if (ballCount > 0 || hasPartial) {
            // Balls are drawn after the filled lip but before its outline, so the rim stroke stays
            // visible over any balls near the top.
            drawBallsInBucket(canvas, w, h, bottomCurve, topLip, left, right);
        }

        canvas.drawOval(lipOval, rimPaint);

        // Lifted balls come last so they paint over the bucket and its rim.
        if (liftedCount > 0 || liftedIncludesPartial) {
            drawLiftedBalls(canvas, w);
        }
    }

    private void drawLiftedBalls(Canvas canvas, int viewWidth) {
        float liftedRadius = dpToPx(LIFTED_BALL_RADIUS_DP);
        float liftedYOffset = dpToPx(LIFTED_Y_OFFSET_DP);
        float spacing = dpToPx(BALL_PADDING_DP);

        float diameter = liftedRadius * 2;
        // onDraw only calls this method when there is at least one lifted ball or a flagged
        // partial, so the count is at least 1. Example: two lifted balls plus a partial make
        // three, 3*33.6 + 2*2 = 104.8dp wide, centered by startX.
        int totalBalls = liftedCount + (liftedIncludesPartial ? 1 : 0);
        float totalWidth = totalBalls * diameter + (totalBalls - 1) * spacing;
        float startX = (viewWidth - totalWidth) / 2 + liftedRadius;
        float cy = liftedYOffset + liftedRadius;

        int drawn = 0;
        // The lifted partial always takes the leftmost slot, and full balls follow to its right.
        if (liftedIncludesPartial) {
            float cx = startX + drawn * (diameter + spacing);
            float shadowRadius = liftedRadius * 0.9f;
            // The shadow is slightly smaller and shifted down by the padding, so it shows just
            // below the ball.
            canvas.drawCircle(cx, cy + dpToPx(BALL_PADDING_DP), shadowRadius, shadowPaint);
            drawPartialBall(canvas, cx, cy, liftedRadius, liftedPartialFraction);
            drawn++;
        }

        for (int i = 0; i < liftedCount; i++) {
            float cx = startX + drawn * (diameter + spacing);
            float shadowRadius = liftedRadius * 0.9f;
            canvas.drawCircle(cx, cy + dpToPx(BALL_PADDING_DP), shadowRadius, shadowPaint);
            canvas.drawCircle(cx, cy, liftedRadius, liftedPaint);
            drawn++;
        }
    }

    private void drawBallsInBucket(Canvas canvas, int viewWidth, int viewHeight,
            float bottomCurve, float topLip, float left, float right) {
        boolean hasPartial = partialFraction >= 0.01;
        int totalBalls = ballCount + (hasPartial ? 1 : 0);
        if (totalBalls <= 0) return;

        // The inner box keeps balls clear of the rim stroke, and its bottom stops above the curved
        // part of the body.
        float innerLeft = left + rimStroke + ballPadding;
        float innerRight = right - rimStroke - ballPadding;
        float innerWidth = innerRight - innerLeft;
        float innerTop = topLip;
        float innerBottom = viewHeight - bottomCurve - rimStroke - ballPadding * 2;
        float innerHeight = innerBottom - innerTop;

        float radius = maxBallRadius;
        float diameter = radius * 2;
        // Balls per row is how many diameters plus padding fit the inner width, never fewer than
        // 1: innerWidth 70, padding 2 and diameter 24 give 72/26, which truncates to 2.
        int ballsPerRow = Math.max(1, (int) ((innerWidth + ballPadding) / (diameter + ballPadding)));

        int neededRows = (int) Math.ceil((double) totalBalls / ballsPerRow);
        float totalHeightNeeded = neededRows * diameter + (neededRows - 1) * ballPadding;
        // A smaller radius is tried when the rows at full radius are taller than the inner area,
        // or when there are more balls than three full rows hold.
        if (totalHeightNeeded > innerHeight || totalBalls > ballsPerRow * 3) {
            // Shrink the radius until the rows fit; otherwise keep the smallest radius tried
            for (float r = maxBallRadius; r >= minBallRadius; r -= 0.5f) {
                // The radius steps down by 0.5px, and the loop exits at the first radius whose
                // rows fit the inner height.
                radius = r;
                diameter = r * 2;
                ballsPerRow = Math.max(1, (int) ((innerWidth + ballPadding) / (diameter + ballPadding)));
                neededRows = (int) Math.ceil((double) totalBalls / ballsPerRow);
                totalHeightNeeded = neededRows * diameter + (neededRows - 1) * ballPadding;
                if (totalHeightNeeded <= innerHeight) {
                    break;
                }
            }
            // The layout is recomputed from the radius the loop left, so the values used below
            // match it.
            diameter = radius * 2;
            ballsPerRow = Math.max(1, (int) ((innerWidth + ballPadding) / (diameter + ballPadding)));
            neededRows = (int) Math.ceil((double) totalBalls / ballsPerRow);
        } else {
            radius = maxBallRadius;
            diameter = radius * 2;
            ballsPerRow = Math.max(1, (int) ((innerWidth + ballPadding) / (diameter + ballPadding)));
            neededRows = (int) Math.ceil((double) totalBalls / ballsPerRow);
        }

        // A remainder of 0 means every row is full; otherwise the top row holds the remainder.
        // Example: 7 balls at 3 per row give rows of 1, 3 and 3 from the top.
        int itemsInLastRow = totalBalls % ballsPerRow;

        // The bottom row's base sits halfway into the bottom curve, so the lowest balls rest in
        // the rounded part.
        float bottomY = viewHeight - bottomCurve * 0.5f - rimStroke;

        int drawn = 0;
        // Row 0 is the lowest on screen because rowCenterY decreases as row grows, so this loop
        // starts with the top row.
        for (int row = neededRows - 1; row >= 0; row--) {
            int ballsInThisRow = (row == neededRows - 1 && itemsInLastRow > 0)
                    ? itemsInLastRow : ballsPerRow;

            float rowCenterY = bottomY - radius - row * (diameter + ballPadding);
            float rowWidth = ballsInThisRow * diameter + (ballsInThisRow - 1) * ballPadding;
            // Each row is centered in the inner width, so a shorter top row sits in the middle.
            float startX = innerLeft + (innerWidth - rowWidth) / 2 + radius;

            for (int col = 0; col < ballsInThisRow; col++) {
                if (drawn >= totalBalls) break;
                float cx = startX + col * (diameter + ballPadding);
                // The partial ball is the first one drawn, which makes it the leftmost ball of the
                // top row.
                boolean isPartial = hasPartial && (drawn == 0);
                drawn++;

                if (isPartial) {
                    drawPartialBall(canvas, cx, rowCenterY, radius, partialFraction);
                } else {
                    canvas.drawCircle(cx, rowCenterY, radius, ballPaint);
                }
            }
        }
    }

    private void drawPartialBall(Canvas canvas, float cx, float cy, float radius, double fraction) {
        canvas.drawCircle(cx, cy, radius, partialBasePaint);
        float bottom = cy + radius;
        // The fill rises from the bottom by a fraction of the diameter: fraction 0.25 with radius
        // 12 gives a 6px band.
        float fillTop = bottom - (float)(fraction * 2 * radius);
        // save and restore limit the clip to this ball; without them all later drawing would be
        // clipped as well.
        canvas.save();
        canvas.clipRect(cx - radius, fillTop, cx + radius, bottom);
        canvas.drawCircle(cx, cy, radius, partialFillPaint);
        canvas.restore();
    }

    /**
     * Returns the center coordinates of the bucket in view coordinates.
     */
    public float[] getBucketCenter() {
        // This is the center of the view bounds, not of the drawn body, which is inset at the
        // sides and has the lip at the top.
        return new float[]{getWidth() / 2f, getHeight() / 2f};
    }

    private float dpToPx(float dp) {
        // Converts dp to pixels using the display's density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
