// Stand-in for achartengine's BarChart in this project: only the Type that ChartFactory.getBarChartView is given.
package org.achartengine.chart;

public class BarChart {
    /**
     * No STACKED here.
     */
    public enum Type { DEFAULT }
}
