/*
 * Shows the user's goals as an AChartEngine pie chart, then moves on to the tasks introduction.
 * Goals are read once in onCreate, and onResume builds the chart the first time and only repaints
 * it afterwards. When at least one goal has weekly hours, slices are sized by hours; otherwise
 * every goal gets an equal slice. Tapping a slice shows its name, plus its hours when hours were
 * used. mSeries and mRenderer are filled in the same loop, so slice i takes the color of the i-th
 * series renderer.
 */
package digital.simply.goalsandtasks.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * OnboardingFinishGoalsActivity displays the goal pie chart
 * after the goals have been set.
 */
public class OnboardingFinishGoalsActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingFinishGoals";

    private LinearLayout chartContainer;
    private TextView buttonContinue;
    private TextView buttonBack;

    /**
     * Series and renderer live as long as the activity, so data added once is kept across later
     * createChart calls.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();
    private GraphicalView mChartView;
    private List<Goal> goalsList;
    /**
     * Decided once, when the series is first filled. The click listener reads it to decide whether
     * to show hours.
     */
    private boolean usingEqualDistribution = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_finish_goals);
        applyThemeBackground(R.id.onboarding_finish_goals_root);

        saveCurrentStep(STEP_FINISH_GOALS);

        chartContainer = findViewById(R.id.chart_container);

        // Back button
        buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // Continue button
        buttonContinue = findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });

        // Load goals; the chart is created in onResume
        loadGoals();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The chart view is built only on the first resume and reused afterwards. If there were no
        // goals, createChart leaves mChartView null and is tried again on every resume.
        if (mChartView != null) {
            mChartView.repaint();
        } else {
            createChart();
        }
    }

    private void loadGoals() {
        goalsList = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        Log.i(TAG, "Loaded " + goalsList.size() + " goals");
    }

    private void createChart() {
        // With no goals, the method returns before touching the container or creating a view.
        if (goalsList == null || goalsList.isEmpty()) {
            Log.w(TAG, "No goals to display in chart");
            return;
        }

        // Check if any goals have hours assigned (for hour-based chart)
        boolean hasHourBasedGoals = false;
        for (Goal goal : goalsList) {
            if (goal.getHoursPerWeek() > 0) {
                hasHourBasedGoals = true;
                break;
            }
        }

        // Use equal distribution if no goals have hours
        if (mSeries.getItemCount() == 0) {
            usingEqualDistribution = !hasHourBasedGoals;
            setUpChartData(usingEqualDistribution);
        }

        styleChart();
        // styleChart runs first, so the renderer is configured when the view is created.
        mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
        // Clears the container so that any earlier chart view is replaced rather than stacked.
        chartContainer.removeAllViews();
        chartContainer.addView(mChartView);

        addChartClickListener();
    }

    private void setUpChartData(boolean useEqualDistribution) {
        for (Goal goal : goalsList) {
            String name = goal.getName();
            double value;

            // With equal distribution each goal is worth 1, so four goals give four quarter
            // slices.
            if (useEqualDistribution) {
                // Equal distribution - each goal gets value of 1
                value = 1;
            } else {
                value = goal.getHoursPerWeek();
            }

            int color = goal.getColor();

            // Only add to chart if there's something to show
            if (value > 0) {
                // Goals whose value is zero or negative get neither a slice nor a renderer, which
                // keeps the two lists in step. For example, hours of 10, 0 and 5 give two slices,
                // 10 and 5, colored like the first and third goals.
                mSeries.add(name, value);

                SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
                seriesRenderer.setColor(color);
                mRenderer.addSeriesRenderer(seriesRenderer);
            }
        }
    }

    private void styleChart() {
        // Label size is given as 18dp and converted to pixels for the current screen.
        mRenderer.setLabelsTextSize(dpToPx(18));
        mRenderer.setLabelsColor(getResources().getColor(android.R.color.white));
        mRenderer.setShowLegend(false);
        mRenderer.setLegendTextSize(40);
        mRenderer.setMargins(new int[]{20, 30, 15, 30});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setStartAngle(90);
        mRenderer.setPanEnabled(false);
        mRenderer.setClickEnabled(true);
        mRenderer.setSelectableBuffer(10);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.TRANSPARENT);
    }

    private void addChartClickListener() {
        mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the tap missed every slice, in which case nothing is shown.
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();

                if (seriesSelection != null) {
                    int index = seriesSelection.getPointIndex();
                    // Slices are in series order, so the point index gives the tapped goal's name.
                    String categoryName = mSeries.getCategory(index);

                    String message;
                    if (usingEqualDistribution) {
                        message = categoryName;
                    } else {
                        double numHours = seriesSelection.getValue();
                        String hours;
                        // Uses as few decimals as needed: 5.0 shows as 5, 7.5 shows as 7.5 because
                        // 10×7.5 is whole, and 2.25 shows as 2.25. The 0.01 tolerance absorbs
                        // floating-point error just above a whole value.
                        if (numHours % 1.0 < .01) {
                            hours = String.valueOf((int) numHours);
                        } else if (10 * numHours % 1.0 < .01) {
                            hours = String.format(Locale.getDefault(), "%.1f", numHours);
                        } else {
                            hours = String.format(Locale.getDefault(), "%.2f", numHours);
                        }
                        message = categoryName + ": " + hours + " " + getString(R.string.hrs_per_wk);
                    }

                    Snackbar snackbar = Snackbar.make(chartContainer, message, Snackbar.LENGTH_SHORT);
                    snackbar.setAnchorView(findViewById(R.id.button_section));
                    snackbar.show();
                }
            }
        });
    }

    private int dpToPx(float dp) {
        // Converts density-independent pixels to rounded device pixels. For example, 18dp at
        // density 2.0 gives 36.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void onContinueClick() {
        Analytics.logEventOnboardingPiechartCompleted();

        // Stores the next step before navigating to the tasks introduction.
        saveCurrentStep(STEP_INTRO_TASKS);
        navigateToNext(OnboardingIntroTasksActivity.class);
    }
}
