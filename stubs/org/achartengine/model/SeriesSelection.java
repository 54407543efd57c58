// Stand-in for achartengine's SeriesSelection in this project: the slice or bar under the last touch of a GraphicalView.
package org.achartengine.model;

/**
 * Lacks getSeriesIndex, getXValue.
 */
public class SeriesSelection {
    private final int pointIndex;
    private final double value;

    public SeriesSelection(int pointIndex, double value) {
        this.pointIndex = pointIndex;
        this.value = value;
    }

    public int getPointIndex() { return pointIndex; }

    public double getValue() { return value; }
}
