/*
 * Keeps a colour and a state for each of the 12 slices in two arrays. The setters take 1-based
 * slice numbers and call invalidate, so the next draw shows the change. onDraw fits a centred
 * square inside the padding, shrunk by the stroke width. It draws each slice as a 30-degree pie
 * wedge, filling it when FILLED and then outlining every slice.
 */
package digital.simply.goalsandtasks.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A wheel of 12 pie slices, numbered 1 to 12 clockwise from the top. Each slice has a colour and
 * is drawn filled, outlined in its colour, or (until set) as a thin grey outline.
 */
public class WheelOfLifeView extends View {

    public enum SliceState { EMPTY, OUTLINED, FILLED }

    private static final int SLICES = 12;
    /**
     * 360 / 12 gives 30 degrees per slice.
     */
    private static final float SWEEP = 360f / SLICES;
    private static final int EMPTY_COLOR = 0xFFBDBDBD;

    private final int[] colors = new int[SLICES];
    private final SliceState[] states = new SliceState[SLICES];
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * 3 dp converted to pixels, for example 9 px at a density of 3. EMPTY slices are outlined at a
     * third of this width.
     */
    private float strokeWidth;

    public WheelOfLifeView(Context context) { super(context); init(); }
    public WheelOfLifeView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        for (int i = 0; i < SLICES; i++) {
            colors[i] = EMPTY_COLOR;
            states[i] = SliceState.EMPTY;
        }
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f,
                getResources().getDisplayMetrics());
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The slice number runs from 1 to 12; any other value falls outside the array and throws.
     */
    public void setSliceColor(int slice, int color) {
        colors[slice - 1] = color;
        invalidate();
    }

    public void setSliceState(int slice, SliceState state) {
        states[slice - 1] = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is taken off because half of each outline falls outside the arc's
        // bounds. For example, a 300×200 area with no padding and a 9 px stroke gives a size of
        // 191.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - strokeWidth;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        bounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);

        for (int i = 0; i < SLICES; i++) {
            // Canvas angles start at 3 o'clock and run clockwise, so -90 is the top. Slice 1 (i =
            // 0) therefore spans -90 to -60 degrees, and each later slice follows clockwise.
            float start = -90f + i * SWEEP;
            if (states[i] == SliceState.FILLED) {
                fillPaint.setColor(colors[i]);
                canvas.drawArc(bounds, start, SWEEP, true, fillPaint);
            }
            // An EMPTY slice is outlined thin and grey whatever colour it was given; the OUTLINED
            // and FILLED states use the slice's colour at full width.
            strokePaint.setColor(states[i] == SliceState.EMPTY ? EMPTY_COLOR : colors[i]);
            strokePaint.setStrokeWidth(states[i] == SliceState.EMPTY ? strokeWidth / 3f : strokeWidth);
            // Drawn slightly inside the slice, so neighbouring outlines don't cover each other.
            canvas.drawArc(bounds, start + 1f, SWEEP - 2f, true, strokePaint);
        }
    }
}
