// Stand-in for achartengine's XYSeriesRenderer in this project: a bar series' colour and how its values are shown.
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean displayChartValues;
    private int displayChartValuesDistance;
    private Paint.Align chartValuesTextAlign;
    private float chartValuesTextSize = 10;
    private boolean fillPoints;

    public void setDisplayChartValues(boolean display) { displayChartValues = display; }

    public boolean isDisplayChartValues() { return displayChartValues; }

    public void setDisplayChartValuesDistance(int distance) { displayChartValuesDistance = distance; }

    public int getDisplayChartValuesDistance() { return displayChartValuesDistance; }

    /**
     * Stored only: value labels here are always centred over their bar.
     */
    public void setChartValuesTextAlign(Paint.Align align) { chartValuesTextAlign = align; }

    public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }

    public float getChartValuesTextSize() { return chartValuesTextSize; }

    public void setFillPoints(boolean fill) { fillPoints = fill; }
}
