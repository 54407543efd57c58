// Stand-in for achartengine's GraphicalView in this project (the chart renderer can't be had): a plain View that draws
// the pie slices or upright bars from the series data in the series colours with a Canvas, and reports the slice or
// bar under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;
import java.util.Map;

public class GraphicalView extends View {
    private static final int Y_STEPS = 4;

    private final CategorySeries pieSeries;
    private final XYMultipleSeriesDataset dataset;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.pieSeries = series;
        this.dataset = null;
        this.renderer = renderer;
    }

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.pieSeries = null;
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    /** The slice or bar under the last touch, or null when the touch was on none. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (Float.isNaN(touchX)) return null;
        return pieSeries != null ? pieAt(touchX, touchY) : barAt(touchX, touchY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? Math.max(w, getSuggestedMinimumHeight()) : getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        // No legend is drawn here, whereas achartengine draws one when showLegend is true, which
        // is its default.
        if (pieSeries != null) drawPie(canvas);
        else drawBars(canvas);
    }

    private int seriesColor(int index) {
        int n = renderer.getSeriesRendererCount();
        return n == 0 ? 0xFF888888 : renderer.getSeriesRendererAt(index % n).getColor();
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.getDefault(), "%.1f", v);
    }

    // ----- pie -----

    private double pieTotal() {
        double total = 0;
        for (int i = 0; i < pieSeries.getItemCount(); i++) total += Math.max(0, pieSeries.getValue(i));
        return total;
    }

    /** Sets rect to the pie's bounding square; returns the radius. */
    private float pieBounds() {
        int[] m = renderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        float r = Math.max(0, Math.min(right - left, bottom - top) / 2);
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        rect.set(cx - r, cy - r, cx + r, cy + r);
        return r;
    }

    private void drawPie(Canvas canvas) {
        double total = pieTotal();
        float r = pieBounds();
        if (total <= 0 || r <= 0) return;
        float angle = renderer.getStartAngle();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            float sweep = (float) (Math.max(0, pieSeries.getValue(i)) / total * 360);
            paint.setColor(seriesColor(i));
            canvas.drawArc(rect, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        angle = renderer.getStartAngle();
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            float sweep = (float) (Math.max(0, pieSeries.getValue(i)) / total * 360);
            if (sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2);
                canvas.drawText(pieSeries.getCategory(i), rect.centerX() + (float) Math.cos(mid) * r * 0.6f,
                        rect.centerY() + (float) Math.sin(mid) * r * 0.6f, paint);
            }
            angle += sweep;
        }
    }

    private SeriesSelection pieAt(float x, float y) {
        double total = pieTotal();
        float r = pieBounds();
        float dx = x - rect.centerX(), dy = y - rect.centerY();
        if (total <= 0 || Math.hypot(dx, dy) > r + renderer.getSelectableBuffer()) return null;
        double angle = Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle();
        angle = ((angle % 360) + 360) % 360;
        double start = 0;
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            double sweep = Math.max(0, pieSeries.getValue(i)) / total * 360;
            if (sweep > 0 && angle < start + sweep) return new SeriesSelection(i, pieSeries.getValue(i));
            start += sweep;
        }
        return null;
    }

    // ----- bars -----

    private XYMultipleSeriesRenderer xyRenderer() {
        return (XYMultipleSeriesRenderer) renderer;
    }

    private double minX() {
        double min = xyRenderer().getXAxisMin();
        if (!Double.isNaN(min)) return min;
        min = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) min = Math.min(min, series.getX(i) - 1);
        }
        return min;
    }

    private double maxX() {
        double max = xyRenderer().getXAxisMax();
        if (!Double.isNaN(max)) return max;
        max = 1;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) max = Math.max(max, series.getX(i) + 1);
        }
        return max;
    }

    private double maxY() {
        double max = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) max = Math.max(max, series.getY(i));
        }
        return max > 0 ? max * 1.1 : 1;
    }

    private float xToPx(double x) {
        int[] m = renderer.getMargins();
        double min = minX(), range = Math.max(1e-9, maxX() - min);
        return (float) (m[1] + (x - min) / range * (getWidth() - m[1] - m[3]));
    }

    private float yToPx(double y) {
        int[] m = renderer.getMargins();
        float bottom = getHeight() - m[2];
        return (float) (bottom - y / maxY() * (bottom - m[0]));
    }

    /** Sets rect to bar i of series s and returns true, or returns false if that bar lies outside the axis range. */
    private boolean barRect(int s, int i) {
        XYMultipleSeriesRenderer r = xyRenderer();
        int n = dataset.getSeriesCount();
        double x = dataset.getSeriesAt(s).getX(i);
        if (x < minX() || x > maxX()) return false;
        float slot = xToPx(minX() + 1) - xToPx(minX());
        float spacing = (float) r.getBarSpacing();
        float fit = slot / (n + (n - 1) * spacing + 1);
        float w = r.getBarWidth() > 0 ? Math.min(r.getBarWidth(), fit) : fit;
        float group = n * w + (n - 1) * w * spacing;
        float left = xToPx(x) - group / 2 + s * w * (1 + spacing);
        float y = yToPx(Math.max(0, dataset.getSeriesAt(s).getY(i)));
        rect.set(left, y, left + w, yToPx(0));
        return true;
    }

    private void drawBars(Canvas canvas) {
        XYMultipleSeriesRenderer r = xyRenderer();
        int[] m = renderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) return;
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = s < r.getSeriesRendererCount() ? r.getSeriesRendererAt(s) : null;
            for (int i = 0; i < series.getItemCount(); i++) {
                if (!barRect(s, i)) continue;
                paint.setColor(seriesColor(s));
                canvas.drawRect(rect, paint);
                if (sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).isDisplayChartValues() && series.getY(i) != 0) {
                    XYSeriesRenderer xr = (XYSeriesRenderer) sr;
                    paint.setColor(r.getLabelsColor());
                    paint.setTextSize(xr.getChartValuesTextSize());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(series.getY(i)), rect.centerX(), rect.top - xr.getDisplayChartValuesDistance(), paint);
                }
            }
        }
        // Axes, labels and titles.
        paint.setColor(r.getLabelsColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setTextSize(r.getLabelsTextSize());
        paint.setColor(r.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // Only these text labels are drawn; the numeric x labels that achartengine spaces by the
        // setXLabels count never appear here.
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            if (label.getKey() < minX() || label.getKey() > maxX()) continue;
            canvas.drawText(label.getValue(), xToPx(label.getKey()), bottom + r.getXLabelsPadding() + r.getLabelsTextSize(), paint);
        }
        paint.setColor(r.getYLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        double maxY = maxY();
        for (int k = 0; k <= Y_STEPS; k++) {
            double v = maxY * k / Y_STEPS;
            canvas.drawText(format(Math.round(v * 10) / 10.0), left - r.getYLabelsPadding(),
                    yToPx(v) + r.getLabelsTextSize() / 3, paint);
        }
        paint.setColor(r.getLabelsColor());
        paint.setTextSize(r.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        // The x title is drawn above the plot area here, whereas achartengine places it below the
        // x labels.
        canvas.drawText(r.getXTitle(), (left + right) / 2, Math.max(top - 4, r.getAxisTitleTextSize()), paint);
        canvas.save();
        canvas.rotate(-90, r.getAxisTitleTextSize(), (top + bottom) / 2);
        canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), (top + bottom) / 2, paint);
        canvas.restore();
    }

    private SeriesSelection barAt(float x, float y) {
        int buffer = renderer.getSelectableBuffer();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                if (barRect(s, i) && x >= rect.left - buffer && x <= rect.right + buffer
                        && y >= rect.top - buffer && y <= rect.bottom + buffer) {
                    // The series index s is dropped: this SeriesSelection carries only the point
                    // index and value, whereas achartengine's also gives getSeriesIndex and
                    // getXValue.
                    return new SeriesSelection(i, series.getY(i));
                }
            }
        }
        return null;
    }
}
