// Stand-in for achartengine's ChartFactory in this project: hands out the plain GraphicalView charts of this stand-in.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {}

    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
        // Unlike achartengine, which throws IllegalArgumentException on a null series or renderer
        // or when the item and renderer counts differ, nothing is checked here.
        return new GraphicalView(context, series, renderer);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer);
    }
}
