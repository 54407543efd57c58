// Stand-in for achartengine's CategorySeries in this project: the named values of a pie chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    /**
     * The title is kept but never readable here, unlike achartengine's getTitle.
     */
    public CategorySeries(String title) { this.title = title; }

    public void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public String getCategory(int index) { return categories.get(index); }

    public double getValue(int index) { return values.get(index); }

    public int getItemCount() { return categories.size(); }

    public void clear() {
        categories.clear();
        values.clear();
    }
}
