// Stand-in for achartengine's SimpleSeriesRenderer in this project: the colour of one slice or bar series.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int color;

    public void setColor(int color) { this.color = color; }

    /**
     * Unset colour is 0 here, unlike achartengine's blue.
     */
    public int getColor() { return color; }
}
