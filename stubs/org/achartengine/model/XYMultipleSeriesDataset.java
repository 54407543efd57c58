// Stand-in for achartengine's XYMultipleSeriesDataset in this project: the series of a bar chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * No removeSeries here.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) { series.add(s); }

    public int getSeriesCount() { return series.size(); }

    public XYSeries getSeriesAt(int index) { return series.get(index); }
}
