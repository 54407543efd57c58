// Stand-in for achartengine's XYMultipleSeriesRenderer in this project: keeps the bar chart settings the app gives;
// GraphicalView reads the axis range, bar width, text labels, titles and label colours.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    /** Bars stand upright on the horizontal x axis. */
    public enum Orientation { HORIZONTAL }

    /**
     * Only HORIZONTAL exists and the value is never read; achartengine also offers VERTICAL.
     */
    private Orientation orientation = Orientation.HORIZONTAL;
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12;
    private double barSpacing;
    private float barWidth = -1;
    /**
     * Stored only; the margins are never painted in this colour here.
     */
    private int marginsColor;
    private boolean panX;
    private boolean panY;
    private boolean zoomX;
    private boolean zoomY;
    private float pointSize;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    /**
     * Stored only; no numeric x labels are drawn here.
     */
    private int xLabels = 5;
    private int xLabelsColor = 0xFF888888;
    private int yLabelsColor = 0xFF888888;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float xLabelsPadding;
    private float yLabelsPadding;

    public void setOrientation(Orientation orientation) { this.orientation = orientation; }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }

    public Map<Double, String> getXTextLabels() { return xTextLabels; }

    public void setXTitle(String title) { xTitle = title; }

    public String getXTitle() { return xTitle; }

    public void setYTitle(String title) { yTitle = title; }

    public String getYTitle() { return yTitle; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }

    public float getAxisTitleTextSize() { return axisTitleTextSize; }

    /** Space between the bars of one x value, as a fraction of the bar width. */
    public void setBarSpacing(double spacing) { barSpacing = spacing; }

    public double getBarSpacing() { return barSpacing; }

    public void setBarWidth(float width) { barWidth = width; }

    public float getBarWidth() { return barWidth; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void setPointSize(float size) { pointSize = size; }

    public void setXAxisMin(double min) { xAxisMin = min; }

    public double getXAxisMin() { return xAxisMin; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public double getXAxisMax() { return xAxisMax; }

    public void setXLabels(int count) { xLabels = count; }

    public void setXLabelsColor(int color) { xLabelsColor = color; }

    public int getXLabelsColor() { return xLabelsColor; }

    /**
     * The scale argument is ignored; achartengine keeps a colour per scale.
     */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }

    public int getYLabelsColor() { return yLabelsColor; }

    /**
     * Stored only; y labels here are always right-aligned whatever is set.
     */
    public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign = align; }

    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }

    public float getXLabelsPadding() { return xLabelsPadding; }

    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }

    public float getYLabelsPadding() { return yLabelsPadding; }
}
