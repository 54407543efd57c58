/*
 * Draws a progress bar inside the view's padding. A track colour fills the whole area first, and
 * segments are then laid over it from left to right. Each segment's length is its share of max
 * times the width, and the last one is clamped at the right edge. The text is then drawn centred
 * both ways on top. Each setter replaces one piece of state and calls invalidate, so the next
 * onDraw shows it; that draw pass reuses one paint and one rect.
 */
package digital.simply.goalsandtasks.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar of coloured segments laid end to end, each as long as its value against the
 * maximum; segments past the maximum are cut off at the bar's end. A text is centred on the bar.
 */
public class SegmentedProgressBar extends View {

    public static class Segment {
        final float value;
        final int color;

        public Segment(float value, int color) {
            this.value = value;
            this.color = color;
        }
    }

    /**
     * Drawn under the segments across the full width, so it shows only where the segments stop
     * short of the right edge.
     */
    private static final int TRACK_COLOR = 0x55FFFFFF;

    private int max = 100;
    private List<Segment> segments = new ArrayList<>();
    private CharSequence text = "";
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SegmentedProgressBar(Context context) { super(context); init(); }
    public SegmentedProgressBar(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                getResources().getDisplayMetrics()));
        textPaint.setShadowLayer(2f, 0f, 1f, 0xFF000000);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setSegments(List<Segment> segments) {
        // Copied, so later changes to the caller's list don't change what is drawn until
        // setSegments is called again.
        this.segments = new ArrayList<>(segments);
        invalidate();
    }

    public void setText(CharSequence text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Twice the text size gives the centred label room. resolveSize keeps this height unless
        // the parent's spec forces a smaller or exact one.
        int minHeight = (int) (textPaint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float width = right - left;

        segmentPaint.setColor(TRACK_COLOR);
        rect.set(left, top, right, bottom);
        canvas.drawRect(rect, segmentPaint);

        // A max of zero or below would divide by zero or flip lengths, so then only the track and
        // the text are drawn.
        if (max > 0) {
            float x = left;
            for (Segment segment : segments) {
                if (x >= right) {
                    break;
                }
                // With left 0, width 200, max 100 and values 30, 50, 40, the segments span 0–60,
                // 60–160 and 160–200; the last is cut down from 240, and any later segment hits
                // the break above.
                float end = Math.min(right, x + width * segment.value / max);
                segmentPaint.setColor(segment.color);
                rect.set(x, top, end, bottom);
                canvas.drawRect(rect, segmentPaint);
                x = end;
            }
        }

        // Ascent is negative and descent positive, so subtracting their mean moves the baseline to
        // centre the glyphs. With ascent -13 and descent 3, the baseline sits 5 px below the
        // middle.
        float textY = (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, 0, text.length(), (left + right) / 2f, textY, textPaint);
    }
}
