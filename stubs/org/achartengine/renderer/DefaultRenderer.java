// Stand-in for achartengine's DefaultRenderer in this project: keeps the chart settings the app gives; GraphicalView
// reads those it draws with (series colours, labels, start angle, margins, background, touch buffer).
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private boolean clickEnabled;
    /**
     * Pan and zoom flags are stored only; nothing here pans or zooms.
     */
    private boolean panEnabled;
    private boolean zoomEnabled;
    private boolean externalZoomEnabled;
    private boolean zoomButtonsVisible;
    private int selectableBuffer = 15;
    private float legendTextSize;
    /**
     * Stored only: no legend is drawn here, though achartengine shows one by default.
     */
    private boolean showLegend = true;
    private float startAngle;
    private float labelsTextSize = 10;
    private int labelsColor = 0xFF888888;
    private int[] margins = {20, 30, 10, 20};
    private boolean applyBackgroundColor;
    private int backgroundColor;
    private boolean antialiasing = true;
    /**
     * Grid flags are stored only; no grid lines are drawn here, unlike achartengine.
     */
    private boolean showGrid;
    private boolean showGridX;
    private boolean showGridY;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }

    public void removeAllRenderers() { renderers.clear(); }

    public int getSeriesRendererCount() { return renderers.size(); }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }

    public void setPanEnabled(boolean enabled) { panEnabled = enabled; }

    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }

    public void setExternalZoomEnabled(boolean enabled) { externalZoomEnabled = enabled; }

    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }

    public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }

    public int getSelectableBuffer() { return selectableBuffer; }

    public void setLegendTextSize(float size) { legendTextSize = size; }

    public void setShowLegend(boolean show) { showLegend = show; }

    public void setStartAngle(float angle) { startAngle = angle; }

    public float getStartAngle() { return startAngle; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    public float getLabelsTextSize() { return labelsTextSize; }

    public void setLabelsColor(int color) { labelsColor = color; }

    public int getLabelsColor() { return labelsColor; }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) { this.margins = margins; }

    public int[] getMargins() { return margins; }

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }

    public boolean isAntialiasing() { return antialiasing; }

    public void setShowGrid(boolean show) { showGrid = show; }

    public void setShowGridX(boolean show) { showGridX = show; }

    public void setShowGridY(boolean show) { showGridY = show; }
}
